package unnamed;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes the PIN kept in the preferences (Base64 of the UTF-8 bytes); decode is the inverse.
 */
public class StringCodec {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String encoded) {
        if (encoded == null) {
            return "";
        }
        return new String(Base64.decode(encoded, Base64.DEFAULT), UTF_8);
    }
}
