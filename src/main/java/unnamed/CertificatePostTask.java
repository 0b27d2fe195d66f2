/*
 * Sends one JSON POST on a background thread and returns the response body as a string.
 * doInBackground joins encryptedBaseUrl with params[0], wraps params[1] as {"input": ...} and
 * loads three X.509 certificates from the assets into an in-memory KeyStore. That store backs the
 * SSLContext only when AppConfig.sslEnabled is set. A Bearer header is added for a non-empty
 * AppConfig.accessToken, and only HTTP 200 returns a body; other statuses and caught exceptions
 * give null.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class CertificatePostTask extends AsyncTask<String, Void, String>{

    /**
     * url, requestBody and fullUrl are reassigned on every run and keep the values of the last
     * request.
     */
    public URL url;
    /**
     * Must be set before execute(); a null context makes the asset read throw a
     * NullPointerException, which no catch clause handles, so the task fails instead of returning
     * null.
     */
    public Context context;
    public String requestBody = "";
    public String fullUrl = "";

    // posts {"input": params[1]} as JSON to the endpoint params[0], trusting the bundled certificates..
    @Override
    public String doInBackground(String... params) {

        fullUrl = AppConstants.encryptedBaseUrl.concat(params[0]);
        String inputString = params[1];

        try {
            url = new URL(fullUrl);
            // inputString goes between the quotes unchanged: params[1] = "abc" gives
            // {"input":"abc"}.
            requestBody = "{\"input\":\"" + inputString + "\"}";

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream testInput = null;
            InputStream rootInput = null;
            InputStream intermediateInput = null;
            HttpsURLConnection connection = null;

            try {
                // Streams are held in the outer variables so the finally block closes whichever
                // were opened if a later step throws.
                testInput = new BufferedInputStream(context.getAssets().open("rom_production.cer"));
                Certificate testCert = cf.generateCertificate(testInput);

                rootInput = new BufferedInputStream(context.getAssets().open("root.cer"));
                Certificate rootCert = cf.generateCertificate(rootInput);

                intermediateInput = new BufferedInputStream(context.getAssets().open("intermediate.cer"));
                Certificate intermediateCert = cf.generateCertificate(intermediateInput);

                System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());

                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty store, so the three certificates are its only
                // entries and the trust managers built from it trust only server chains that lead
                // to one of them.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", rootCert);
                keyStore.setCertificateEntry("intermediateCert", intermediateCert);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The store holds only certificate entries, no private keys, so these key managers
                // present no client certificate.
                kmf.init(keyStore, null);

                KeyManager[] kma = kmf.getKeyManagers();

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);

                SSLContext sc = SSLContext.getInstance("TLS");
                TrustManager[] trustManagers = tmf.getTrustManagers();

                sc.init(kma, trustManagers, null);

                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(true);

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // AppConfig.accessToken must be non-null for equals(). The header is sent only when the token
                // is non-empty.
                if(!AppConfig.accessToken.equals("")) {
                    connection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                }

                // This must run before connect(), since the factory is used when the socket opens;
                // without the flag the default factory and the system trust store apply.
                if (AppConfig.sslEnabled)
                {
                    connection.setSSLSocketFactory(sc.getSocketFactory());
                }

                connection.connect();

                OutputStream out = connection.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                try {
                    // Newlines are stripped from the body before it is written as UTF-8; closing
                    // the writer also closes the request stream.
                    writer.write(requestBody.replace("\n",""));
                    writer.flush();
                } finally {
                    writer.close();
                }

                StringBuilder sb = new StringBuilder();

                // Only 200 counts as success, so a 201 or 204 response also returns null.
                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    InputStreamReader in = new InputStreamReader(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(in);

                    try {
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            // Each line, the last included, gets a "\n", so a one-line body
                            // {"a":1} returns "{\"a\":1}\n".
                            sb.append(line + "\n");
                        }
                    } finally {
                        reader.close();
                    }
                    // The finally block still runs after this return, closing the asset streams
                    // and disconnecting.
                    return sb.toString();
                }
                else
                {
                    Log.e("Sample-ResponseMessage", connection.getResponseMessage());
                    return null;
                }
            }
            finally {
                if (testInput != null) {
                    testInput.close();
                }
                if (rootInput != null) {
                    rootInput.close();
                }
                if (intermediateInput != null) {
                    intermediateInput.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // Reached only after a caught exception, so the caller cannot tell this null from a
        // non-200 response.
        return null;
    }

    // this is executed on the UI thread..
    @Override
    public void onPostExecute(String result) {
        // Does nothing with the result beyond the base class behaviour.
        super.onPostExecute(result);
    }

    // this is executed on the UI thread..
    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
