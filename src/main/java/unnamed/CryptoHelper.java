/*
 * Turns outgoing text into one Base64 string and turns replies back into text. encrypt writes the
 * IV followed by the cipher text, and decrypt reads that same layout back, so both must agree on
 * keySpec and IV_LENGTH. Both methods wrap any failure in a RuntimeException, so callers handle no
 * checked exceptions.
 */
package unnamed;

import android.util.Base64;

import java.net.URL;
import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the request bodies and decrypts the replies of the service: AES/CBC/PKCS5Padding with the
 * key AppConstants.cryptoKey, a random 16-byte IV in front of the cipher text, Base64 on one line.
 */
public class CryptoHelper {

    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    public static final int IV_LENGTH = 16;
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public CryptoHelper() {
    }

    public SecretKeySpec keySpec() {
        // The key is the UTF-8 bytes of the constant string. AES accepts it only when that comes
        // to 16, 24 or 32 bytes; any other length makes init throw, which surfaces as the wrapped
        // failure.
        return new SecretKeySpec(AppConstants.cryptoKey.getBytes(UTF_8), "AES");
    }

    public String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on every call makes the same plain text encrypt to different output each
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec(), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(plainText.getBytes(UTF_8));
            // For example, 5 bytes of plain text pad to one 16-byte block, so all is 16 + 16 = 32
            // bytes before Base64.
            byte[] all = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(data, 0, all, iv.length, data.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException("encrypt failed", e);
        }
    }

    public String decrypt(String cipherText) {
        try {
            // trim drops whitespace or a trailing newline around the reply. Decoded input shorter
            // than 16 bytes makes IvParameterSpec throw, which becomes the decrypt failure.
            byte[] all = Base64.decode(cipherText.trim(), Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec(), new IvParameterSpec(all, 0, IV_LENGTH));
            byte[] data = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(data, UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("decrypt failed", e);
        }
    }

    /** The host the server's certificate is checked against: the host of AppConstants.baseUrl. */
    public String getHostName() {
        try {
            return new URL(AppConstants.baseUrl).getHost();
        } catch (Exception e) {
            // An unparsable base URL gives an empty host instead of an exception.
            return "";
        }
    }
}
