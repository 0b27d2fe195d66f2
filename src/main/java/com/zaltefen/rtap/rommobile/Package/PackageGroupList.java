/*
 * Shows the package groups passed in by the starting intent as a list. When one is tapped, it
 * posts that group's code with the system type, payment mode and network type to the package-list
 * endpoint over HTTPS, then opens PackageList with the parsed packages. onCreate reads the extras,
 * setupList fills the ListView, and onItemClick shows a wait dialog and starts PackageFetchTask.
 * That task's doInBackground makes the network call, and its onPostExecute parses the reply on the
 * main thread and dismisses the dialog. The task reads groups, bNumber and progressDialog from the
 * enclosing activity, so onItemClick must set progressDialog before starting the task.
 */
package com.zaltefen.rtap.rommobile.Package;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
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
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PackageGroupAdapter;
import unnamed.CryptoHelper;
import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.CategoryList;
import unnamed.PackageCategory;
import unnamed.PackageInfo;

public class PackageGroupList extends MasterActivity implements AdapterView.OnItemClickListener {
    public String bNumber;
    public String systemType;
    public String paymentMode;
    public String networkType;
    /**
     * Delegates to the platform's default verifier but passes the name from
     * CryptoHelper.getHostName() instead of the argument s, so the session certificate is matched
     * against that configured name whatever host the URL names; it is attached only when
     * AppConfig.verifyHostname is set.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(new CryptoHelper().getHostName(), sslSession);
        }
    };
    public CategoryList categories;
    /**
     * Filled in setupList from categories; its order is the row order of the list, so a click
     * position indexes it directly.
     */
    public ArrayList<PackageCategory> groups;
    public ListView groupListView;
    /**
     * Created anew on each click and dismissed in PackageFetchTask.onPostExecute on both the null
     * and non-null result paths.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_group_list);

        // The starting intent must carry these extras, and categories must be a non-null
        // CategoryList because setupList dereferences it straight away; b_number is only passed on
        // to PackageList.
        Bundle extra = this.getIntent().getExtras();
        this.bNumber = extra.getString("b_number");
        this.categories = (CategoryList) extra.getSerializable("categories");
        this.systemType = extra.getString("system_type");
        this.paymentMode = extra.getString("payment_mode");
        this.networkType = extra.getString("network_type");

        setActionBarTitle(R.string.main_menu_sell_package);
        initActionBar();

        setupList();
    }

    public final void setupList() {
        this.groupListView = (ListView) findViewById(R.id.list_package_group);

        groups = categories.getItems();

        // Row labels are built index for index from groups, so row i shows groups.get(i).getName()
        // and onItemClick can map a position back to the same group; an empty list gives an empty
        // array and no rows.
        String[] itemArray = new String[groups.size()];
        for (int i = 0; i < itemArray.length; i++) {
            itemArray[i] = this.groups.get(i).getName();
        }

        PackageGroupAdapter itemAdapter = new PackageGroupAdapter(PackageGroupList.this, itemArray);
        this.groupListView.setAdapter(itemAdapter);
        this.groupListView.setDivider(null);

        this.groupListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The request carries the group's code as categorycode, not its displayed name.
        String item = groups.get(position).getCode();

        progressDialog = new ProgressDialog(PackageGroupList.this, R.style.full_screen_dialog);
        String message = "กรุณารอสักครู่ระบบกำลังทำรายการ";
        progressDialog.setMessage(message);
        // The wait dialog stays up until onPostExecute dismisses it.
        progressDialog.show();

        // The argument order is fixed: doInBackground reads index 0 as category code, 1 as system
        // type, 2 as payment mode and 3 as network type.
        new PackageFetchTask().execute(new String[]{item, systemType, paymentMode, networkType});
    }

    /**
     * Runs the request off the main thread. doInBackground returns the raw response body, or null
     * on a non-200 reply or a caught exception, and onPostExecute only closes the dialog on null.
     */
    public class PackageFetchTask extends AsyncTask<String, Void, String> {
        /**
         * Set in doInBackground, where the plain base URL is chosen first and replaced by the
         * encrypted base URL when encryption is on.
         */
        public URL url;

        @Override
        public String doInBackground(String... strings) {
            // The plain body nests the four values under data, e.g. code A1, system S, payment P
            // and network N give
            // {"data":{"categorycode":"A1","systemtype":"S","paymentmode":"P","networktype":"N"}}.
            String json = "{ \"data\":{\"categorycode\":\"" + strings[0] + "\",\"systemtype\":\"" + strings[1] + "\",\"paymentmode\":\"" + strings[2] + "\",\"networktype\":\"" + strings[3] + "\"}}";

            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.packageListPath));
                // With encryption on, both URL and body change: the four fields form a flat object
                // without the data wrapper, CryptoHelper encrypts that text, and the result is
                // sent as the value of input; onPostExecute then expects the reply wrapped under
                // output.
                if (AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.packageListPath));
                    json = "{\"categorycode\":\"" + strings[0] + "\",\"systemtype\":\"" + strings[1] + "\",\"paymentmode\":\"" + strings[2] + "\",\"networktype\":\"" + strings[3] + "\"}";

                    CryptoHelper ch = new CryptoHelper();
                    json = "{\"input\":\"" + ch.encrypt(json) + "\"}";
                }

                // Loads three certificates from the app assets into one keystore as trusted
                // entries; an unparseable file makes generateCertificate throw
                // CertificateException, which is caught below and ends the task with null.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream inputStream = null;
                InputStream testCAInput = null;
                InputStream testIntermediateCaInput = null;
                Certificate testCa;
                Certificate testIntermCa;
                Certificate ca;
                // The finally closes whichever streams were opened; each is null-checked because
                // an asset open can fail before the later streams exist, and that IOException then
                // reaches the outer catch.
                try {
                    testCAInput = new BufferedInputStream(getAssets()
                            .open("rom_production.cer"));
                    testCa = cf.generateCertificate(testCAInput);

                    testIntermediateCaInput = new BufferedInputStream(getAssets()
                            .open("root.cer"));
                    testIntermCa = cf.generateCertificate(testIntermediateCaInput);

                    inputStream = new BufferedInputStream(getAssets()
                            .open("intermediate.cer"));
                    ca = cf.generateCertificate(inputStream);

                    // Writes the first certificate's subject to standard output; it has no effect
                    // on the request.
                    System.out.println("testCert=" + ((X509Certificate) testCa).getSubjectDN());

                } finally {
                    if (testCAInput != null) testCAInput.close();
                    if (testIntermediateCaInput != null) testIntermediateCaInput.close();
                    if (inputStream != null) inputStream.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with a null stream creates an empty keystore; without this call
                // setCertificateEntry throws KeyStoreException because the store is not
                // initialised.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCa);
                keyStore.setCertificateEntry("rootCert", testIntermCa);
                keyStore.setCertificateEntry("intermediateCert", ca);

                // Create a KeyManager that uses our trusted KeyStore
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                // The store holds only certificate entries, so there is no private key for the
                // null password to unlock.
                keyManagerFactory.init(keyStore, null);
                KeyManager[] km = keyManagerFactory.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                // A null SecureRandom lets the provider use its default source. This context
                // affects a connection only through setSSLSocketFactory, which runs only when
                // AppConfig.useCustomSocketFactory is set; otherwise the connection keeps the
                // default socket factory.
                context.init(km, tmf.getTrustManagers(), null);

                // The two branches differ only in that this one sets the custom hostname verifier.
                // Headers, body and response handling are identical in
                // both, so keep changes in step.
                if (AppConfig.verifyHostname) {
                    HttpsURLConnection myConnection =
                            (HttpsURLConnection) url.openConnection();

                    if (AppConfig.useCustomSocketFactory) {
                        myConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    myConnection.setHostnameVerifier(hostnameVerifier);
                    myConnection.setDoOutput(true);

                    myConnection.setRequestMethod("POST");
                    myConnection.setRequestProperty("Content-Type", "application/json");
                    myConnection.setRequestProperty("Accept", "application/json");
                    // Requires AppConfig.accessToken to be non-null, since String.concat throws on
                    // a null argument.
                    myConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useCustomSocketFactory) {
                        myConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    // The request method and headers must be set before connect, because
                    // HttpURLConnection rejects them with IllegalStateException once connected.
                    myConnection.connect();

                    OutputStream output = myConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(output, StandardCharsets.UTF_8);
                    // Line breaks are stripped from the whole body, including any inside the
                    // encrypted string, before it is written as UTF-8; closing the writer ends the
                    // request body.
                    osw.write(json.replace("\n", ""));
                    osw.flush();
                    osw.close();
                    StringBuilder result = new StringBuilder();

                    // Only status 200 counts as success; any other status logs the server's reason
                    // phrase and returns null. getResponseCode also throws IOException on a
                    // network failure, which is caught below.
                    if (myConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        InputStream responseBody = myConnection.getInputStream();
                        InputStreamReader responseBodyReader =
                                new InputStreamReader(responseBody);

                        BufferedReader bufReader = new BufferedReader(responseBodyReader);
                        String line = null;
                        // Each line is re-appended with a newline; an empty body returns an empty
                        // string, which JSONObject rejects with JSONException in onPostExecute.
                        while ((line = bufReader.readLine()) != null) {
                            result.append(line + "\n");
                        }
                        bufReader.close();
                        return result.toString();
                    } else {
                        Log.e("GET PackageCat", myConnection.getResponseMessage());
                        return null;
                    }
                } else {
                    HttpsURLConnection myConnection =
                            (HttpsURLConnection) url.openConnection();
                    myConnection.setDoOutput(true);
                    myConnection.setRequestMethod("POST");
                    myConnection.setRequestProperty("Content-Type", "application/json");
                    myConnection.setRequestProperty("Accept", "application/json");
                    myConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useCustomSocketFactory) {
                        myConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    myConnection.connect();

                    OutputStream output = myConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(output, StandardCharsets.UTF_8);
                    osw.write(json.replace("\n", ""));
                    osw.flush();
                    osw.close();
                    StringBuilder result = new StringBuilder();

                    if (myConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        InputStream responseBody = myConnection.getInputStream();
                        InputStreamReader responseBodyReader =
                                new InputStreamReader(responseBody);

                        BufferedReader bufReader = new BufferedReader(responseBodyReader);
                        String line = null;
                        while ((line = bufReader.readLine()) != null) {
                            result.append(line + "\n");
                        }
                        bufReader.close();
                        return result.toString();
                    } else {
                        Log.e("GET PackageCat", myConnection.getResponseMessage());
                        return null;
                    }
                }
            } catch (MalformedURLException e) {
                // Every caught exception is printed and falls through to the final return null, so
                // the user only sees the dialog close.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (result != null) {
                try {
                    // This first parse checks that the outer reply is JSON; with encryption on,
                    // the reply is {"output":"<ciphertext>"}, and the decrypted text is parsed
                    // again to become the response actually inspected.
                    JSONObject resultJson = new JSONObject(result);
                    if (AppConfig.encryptionEnabled) {
                        result = new JSONObject(result).getString("output");
                        CryptoHelper ch = new CryptoHelper();
                        String nresult = ch.decrypt(result);
                        resultJson = new JSONObject(nresult);
                    }

                    // A missing status, package array or package field makes getString or
                    // getJSONArray throw JSONException, which skips navigation and leaves only the
                    // dismissal in finally.
                    if (resultJson.getString("status").equals("success")) {
                        CategoryList packages = new CategoryList();

                        JSONArray packageList = resultJson.getJSONArray("package");
                        for (int i = 0; i < packageList.length(); i++) {
                            JSONObject packageObject = packageList.getJSONObject(i);
                            // All seven fields are required strings for each package; one bad
                            // entry discards the whole list, because the exception leaves the loop
                            // before startActivity.
                            String packageKey = packageObject.getString("package_key");
                            String packageCode = packageObject.getString("package_code");
                            String packageName = packageObject.getString("package_title");
                            String packageDescription = packageObject.getString("package_desc_short");
                            String packageExtraDescription = packageObject.getString("package_desc_display");
                            String packageDisplayCode = packageObject.getString("package_name_display");
                            String packagePrice = packageObject.getString("package_price");

                            // setDetails takes code, display code, title, short description,
                            // display description, key and price in that order, so package_title
                            // fills the name slot and package_name_display fills the display code
                            // slot.
                            PackageInfo item = new PackageInfo(packageCode);
                            item.setDetails(packageCode, packageDisplayCode,
                                    packageName, packageDescription, packageExtraDescription, packageKey, packagePrice);

                            packages.add(item);
                        }

                        // The packages go over as a serializable extra under the key packages,
                        // which PackageList reads back, and b_number is passed through unchanged.
                        Intent intent = new Intent(PackageGroupList.this, PackageList.class);

                        intent.putExtra("b_number", bNumber);
                        intent.putExtra("packages", packages);

                        startActivity(intent);
                    } else if (resultJson.getString("response_code").equalsIgnoreCase("BTWS137")) {
                        showActionDialog(resultJson.getString("message"), ACTION_EXIT_APP);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path through the try, including after a successful startActivity.
                    progressDialog.dismiss();
                }
            } else {
                // A null result comes from a non-200 reply or a caught exception in
                // doInBackground; nothing is shown besides closing the dialog.
                progressDialog.dismiss();
            }
        }
    }
}
