/*
 * Shows the outcome of a mobile top-up and offers follow-up packages. onCreate reads the receipt
 * fields from the launching Intent, initViews fills and styles the receipt views, and
 * fetchTopupResult starts a TopupResultTask that POSTs to the backend over HTTPS and renders a
 * recommended package plus a paged strip of other packages. Each request shows a dialog held in
 * the shared progressDialog field, and the task's onPostExecute dismisses it. It then unwraps an
 * optional encrypted "output" and either updates the views or opens another screen. The
 * currentPage and totalPage fields are shared between the fetch and the "load more" image, which
 * calls fetchTopupResult again. Tapping "more packages" runs PackageCategoryTask, which loads the
 * package categories and opens PackageGroupList.
 */
package com.zaltefen.rtap.rommobile.Topup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.Package.PackageDetail;
import com.zaltefen.rtap.rommobile.Package.PackageGroupList;
import com.zaltefen.rtap.rommobile.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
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
import java.text.DecimalFormat;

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

import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.CategoryList;
import unnamed.CryptoHelper;
import unnamed.InputValidator;
import unnamed.PackageCategory;
import unnamed.PackageInfo;
import unnamed.TextFormatter;

/**
 * The activity is its own click listener for btn_ok and tv_more_packages; initViews registers
 * both. Every network call is done in one of the two inner AsyncTask classes, which read and write
 * this activity's fields directly.
 */
public class TopupResult extends MasterActivity implements View.OnClickListener {

    /**
     * Created in initViews. It supplies the typefaces and the grouped phone number text used on
     * the receipt.
     */
    public TextFormatter typefaceHelper;

    /**
     * Holds the dialog for the request currently in flight. Both onPostExecute methods and
     * onDestroy dismiss whatever dialog this field refers to at that moment.
     */
    public ProgressDialog progressDialog;
    /**
     * Recipient number from the "b_number" extra, already passed through
     * InputValidator.cleanNumber. It is sent as mobileno_b or mobile_no and forwarded to
     * PackageDetail and PackageGroupList.
     */
    public String phoneNumber;
    /**
     * Sent as "transid" on every page request and shown on the receipt.
     */
    public String transactionId;
    public String resultMessage;
    public String transactionDate;
    /**
     * Shown as-is in tv_recommend_benefit; it is not parsed.
     */
    public String recommendBenefit;
    /**
     * Raw amount text from the extras; initViews parses it with Double.valueOf, so it must hold a
     * decimal number.
     */
    public String topupAmount;
    /**
     * Set only when a response carries a package_offer whose code is not the text "null". The
     * click listener on img_recommend_pack reads this field when it is tapped, so a later page
     * with a new offer changes what that image opens.
     */
    public PackageInfo recommendedPackage;
    public CategoryList otherPackages;
    public LinearLayout topSellPackageLayout;
    /**
     * One-based page sent as "current_page". The server's reply may overwrite it, and it is
     * incremented after a page is rendered while more pages remain, so the next fetch asks for the
     * following page.
     */
    public int currentPage = 1;
    /**
     * Page count reported by the server. It stays 1 when the reply has no total_page, which means
     * no "load more" image is added.
     */
    public int totalPage = 1;
    // Verifies the session against the fixed API host name instead of the requested one
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            CryptoHelper cc = new CryptoHelper();
            // The hostname argument passed in by the connection is not consulted. The platform's
            // default matching rules are applied to the session's peer certificate against the
            // name that CryptoHelper returns.
            return hostnameVerifier.verify(cc.getHostName(), session);
        }
    };

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() { }

    /**
     * Closes a dialog that is still showing, so it does not outlive the activity's window.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Requires the launching Intent to carry an extras Bundle. Each value falls back to "" when
     * its key is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_result);

        Bundle extras = getIntent().getExtras();
        resultMessage = extras.getString("result", "");
        // The number is cleaned once here; later code only strips dashes or cleans it again before
        // sending it.
        phoneNumber = InputValidator.cleanNumber(extras.getString("b_number", ""));
        transactionDate = extras.getString("transaction_date", "");
        transactionId = extras.getString("transaction_id", "");
        recommendBenefit = extras.getString("sell_package_benefit", "");
        topupAmount = extras.getString("topup_amount", "");

        setActionBarTitle(R.string.one_2_call_topup);
        // Resets paging so the first request always asks for page 1.
        currentPage = 1;
        // initViews assigns topSellPackageLayout and hides the package images before any task
        // result can append to them.
        initViews();
        fetchTopupResult();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id. Ids that are not listed fall through and do nothing.
        int id = view.getId();

        switch (id) {
            case R.id.btn_ok:
                // Returns to Home. FLAG_ACTIVITY_CLEAR_TOP removes the activities above an
                // existing Home instance, and finishAffinity finishes this activity and the ones
                // below it that share its affinity.
                Intent intent = new Intent(this, Home.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finishAffinity();
                break;

            case R.id.tv_more_packages:
                // A new dialog replaces the field each time. Only the latest one is dismissed by the
                // handlers.
                progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();

                // Only the cleaned phoneNumber is passed. The category request needs no caller
                // number, transaction or page.
                PackageCategoryTask pcTask = new PackageCategoryTask();
                pcTask.execute(phoneNumber);
                break;
        }
    }

    /**
     * Called from onCreate and from the "load more" image. It sends four parameters in the order
     * doInBackground reads them: caller number from AppConfig.mobileNumber, recipient number,
     * transaction id and currentPage as text. Dashes are removed first, so "12-345" is sent as
     * "12345".
     */
    public void fetchTopupResult() {
        progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
        progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
        progressDialog.show();

        TopupResultTask resultTask = new TopupResultTask();
        resultTask.execute(AppConfig.mobileNumber.replace("-",""), phoneNumber.replace("-",""), transactionId, String.valueOf(currentPage));
    }

    /**
     * Applies fonts and fills the receipt text from the fields set in onCreate. It then hides the
     * recommended-package block and the three static top-sell images, and empties
     * topSellPackageLayout so that results are appended to an empty container.
     */
    public final void initViews() {
        typefaceHelper = new TextFormatter(this);
        TextView tv = (TextView) findViewById(R.id.tv_topup_result);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tv.setText(resultMessage);

        tv = (TextView) findViewById(R.id.tv_label_phone_number);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        tv = (TextView) findViewById(R.id.tv_phone_number);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        // The dash-free number is passed to formatGroupsOf3 for display.
        tv.setText(typefaceHelper.formatGroupsOf3(phoneNumber.replace("-", "")));

        tv = (TextView) findViewById(R.id.tv_label_topup_amount);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        tv = (TextView) findViewById(R.id.tv_topup_amount);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // The pattern groups thousands and always shows two decimals. For example, "1500" is shown
        // as "1,500.00" and "50.5" as "50.50".
        DecimalFormat df = new DecimalFormat("#,##0.00");
        String amt = df.format(Double.valueOf(topupAmount));
        tv.setText(amt);

        tv = (TextView) findViewById(R.id.tv_currency);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        tv = (TextView) findViewById(R.id.tv_label_transaction_date);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        tv = (TextView) findViewById(R.id.tv_transaction_date);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(transactionDate);

        tv = (TextView) findViewById(R.id.tv_label_transaction_id);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        tv = (TextView) findViewById(R.id.tv_transaction_id);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(transactionId);

        // Button extends TextView, so the same variable can hold it for setting the typeface and
        // the listener.
        tv = (Button) findViewById(R.id.btn_ok);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tv.setOnClickListener(this);

        tv = (TextView) findViewById(R.id.tv_recommend_benefit);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(recommendBenefit);

        tv = (TextView) findViewById(R.id.tv_label_reccommend_package);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        tv = (TextView) findViewById(R.id.tv_label_top_sell_package);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        tv = (TextView) findViewById(R.id.tv_more_packages);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setOnClickListener(this);

        // The recommended-package block starts hidden.
        findViewById(R.id.comp_recommend_package).setVisibility(View.GONE);

        topSellPackageLayout = (LinearLayout) findViewById(R.id.con_top_sell_package);
        ImageView img1 = (ImageView) findViewById(R.id.img_top_sell1);
        ImageView img2 = (ImageView) findViewById(R.id.img_top_sell_2);
        ImageView img3 = (ImageView) findViewById(R.id.img_top_sell_3);

        img1.setVisibility(View.GONE);
        img2.setVisibility(View.GONE);
        img3.setVisibility(View.GONE);
        // The strip stays hidden until a response with package_other arrives.
        topSellPackageLayout.setVisibility(View.GONE);
        topSellPackageLayout.removeAllViews();
    }

    /**
     * Takes the caller number, recipient number, transaction id and page, in that order.
     * doInBackground returns the raw response text for HTTP 200, or null for any other status or
     * any caught exception. onPostExecute turns that text into the recommended image and the paged
     * package strip.
     */
    public class TopupResultTask extends AsyncTask<String, Void, String> {
        public URL url;

        @Override
        public String doInBackground(String... strings) {
            String jsonInputString = "{ \"data\":{" +
                    "\"mobileno_a\":\"" + strings[0] + "\"," +
                    "\"mobileno_b\":\"" + strings[1] + "\"," +
                    "\"transid\":\"" + strings[2] + "\"," +
                    "\"current_page\":\"" + strings[3] + "\"" +
                    "}}";
            HttpsURLConnection urlConnection = null;
            try {
                // This task always posts to encryptedBaseUrl, whether or not encryption is
                // enabled.
                url = new URL(AppConstants.encryptedBaseUrl.concat( AppConstants.bestSellPackPath));
                // Values are pasted into the JSON text without escaping, so they must not contain
                // quotes or backslashes. When encryption is off, this flat object is what gets
                // sent.
                String body = "{" +
                        "\"mobileno_a\":\"" + strings[0] + "\"," +
                        "\"mobileno_b\":\"" + strings[1] + "\"," +
                        "\"transid\":\"" + strings[2] + "\"," +
                        "\"current_page\":\"" + strings[3] + "\"" +
                        "}";
                if (AppConfig.encryptionEnabled) {
                    CryptoHelper cc = new CryptoHelper();
                    String encrypted = cc.encrypt(body);
                    // The encrypted text is wrapped as {"input":"..."}. The replace call applies
                    // only to the closing literal, because a method call binds tighter than +.
                    // Newlines inside the encrypted text are stripped later, when the body is
                    // written.
                    body = "{\"input\":\"" + encrypted + "\"}".replace("\n", "");
                }
                // The body sent is always this one, so the "data" wrapper built at 224 never reaches the
                // server from this task.
                jsonInputString = body;

                // Loads three X.509 certificates bundled in the app assets. A missing or
                // unreadable asset throws an exception that is caught below, and the task returns
                // null.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = null;
                InputStream intInput = null;
                InputStream rootInput = null;

                Certificate ca;
                Certificate rootCert;
                Certificate intCert;
                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));

                    ca = cf.generateCertificate(caInput);

                    rootInput = new BufferedInputStream(getAssets().open("root.cer"));

                    rootCert = cf.generateCertificate(rootInput);

                    intInput = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    intCert = cf.generateCertificate(intInput);


                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (rootInput != null) rootInput.close();
                    if (intInput != null) intInput.close();
                }
                KeyStore ks = null;

                String keyStoreType = KeyStore.getDefaultType();
                ks = KeyStore.getInstance(keyStoreType);
                // Loading with a null stream creates an empty keystore. It must be loaded before
                // setCertificateEntry can be called on it.
                ks.load(null, null);
                ks.setCertificateEntry("testCert", ca);
                ks.setCertificateEntry("rootCert", rootCert);
                ks.setCertificateEntry("intermediateCert", intCert);

                // The keystore holds only certificate entries and no private keys, and it is
                // initialised with a null password.
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(ks, null);
                KeyManager[] kms = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // The trust managers accept exactly the three certificates stored above as trust
                // anchors.
                tmf.init(ks);

                // Create a SSLContext with the certificate that uses tmf (TrustManager)
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Passing null for the SecureRandom makes the context use the provider's default
                // source.
                sslContext.init(kms, tmf.getTrustManagers(), null);

                // The two branches differ only in installing the hostnameVerifier field. In both,
                // the pinned socket factory is used only when sslPinningEnabled; otherwise the
                // platform's default trust applies.
                if (AppConfig.useHostnameVerifier) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.sslPinningEnabled)
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    // The token from AppConfig is sent with every request as a bearer credential.
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.sslPinningEnabled)
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());


                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // All newlines are removed from the body before it is written as UTF-8. This
                    // also covers any line breaks in the encrypted payload.
                    osw.write(jsonInputString.replace("\n", ""));
                    osw.flush();
                    osw.close();

                    StringBuilder builder = new StringBuilder();
                    // Only an HTTP 200 body is read. Any other status is logged and yields null,
                    // and onPostExecute only dismisses the dialog for null.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        InputStreamReader streamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(streamReader);
                        String responseString = "";
                        // readLine drops line terminators, so each line gets "\n" back. Extra
                        // whitespace between JSON tokens is harmless to the parser.
                        while ((responseString = bufferedReader.readLine()) != null) {
                            builder.append(responseString + "\n");
                        }
                        bufferedReader.close();
                        // Returning from inside the try still runs the finally block, which
                        // disconnects.
                        return builder.toString();
                    } else {
                        Log.e("GET PackageCat", urlConnection.getResponseMessage());
                        return null;
                    }
                } else {


                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.sslPinningEnabled)
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());


                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osw.write(jsonInputString.replace("\n", ""));
                    osw.flush();
                    osw.close();

                    StringBuilder builder = new StringBuilder();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        InputStreamReader streamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(streamReader);
                        String responseString = "";
                        while ((responseString = bufferedReader.readLine()) != null) {
                            builder.append(responseString + "\n");
                        }
                        bufferedReader.close();
                        return builder.toString();
                    } else {
                        Log.e("GET PackageCat", urlConnection.getResponseMessage());
                        return null;
                    }
                }
            } catch (MalformedURLException e) {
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
            } finally {
                // Runs on every path, including the early returns and the caught exceptions.
                if (urlConnection != null) urlConnection.disconnect();
            }
            // Every caught failure ends here with null, so only the dialog is dismissed.
            return null;
        }

        /**
         * Runs on the main thread. The dialog is dismissed first, so it closes on every outcome,
         * including a null result or a JSON error.
         */
        @Override
        public void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result != null) {
                try {
                    // The outer text must parse as a JSON object even when encrypted. If
                    // encryption is on, its "output" string is decrypted and parsed as the real
                    // payload. Any JSONException ends handling with nothing changed on screen.
                    JSONObject json = new JSONObject(result);
                    if (AppConfig.encryptionEnabled) {
                        String encryptedOutput = new JSONObject(result).getString("output");
                        CryptoHelper cryptoHelper = new CryptoHelper();
                        String decrypted = cryptoHelper.decrypt(encryptedOutput);
                        json = new JSONObject(decrypted);
                    }

                    // The comparison is exact and case-sensitive. A reply without "status" throws
                    // a JSONException and is ignored.
                    if (json.getString("status").equals("success")) {
                        // Page numbers arrive as strings. A missing or JSON-null value leaves the
                        // local counter unchanged.
                        if (json.has("current_page") && !json.isNull("current_page"))
                            currentPage = Integer.valueOf(json.getString("current_page"));

                        if (json.has("total_page") && !json.isNull("total_page"))
                            totalPage = Integer.valueOf(json.getString("total_page"));

                        if (json.has("package_offer") && !json.isNull("package_offer")) {
                            JSONObject packageJson = json.getJSONObject("package_offer");

                            // An offer whose package_code text equals "null", in any case, is
                            // skipped and nothing is loaded into the recommend image.
                            if (!packageJson.getString("package_code").equalsIgnoreCase("null")) {
                                recommendedPackage = new PackageInfo(packageJson.getString("package_code"));
                                recommendedPackage.setImageUrl(packageJson.getString("package_img_url"));

                                // Every listed key is required. A missing key throws a
                                // JSONException, which also stops the package_other handling for
                                // this response.
                                recommendedPackage.setDetails(packageJson.getString("package_code"),
                                        packageJson.getString("package_name"),
                                        packageJson.getString("package_title"),
                                        packageJson.getString("package_desc_short"),
                                        packageJson.getString("package_desc"),
                                        packageJson.getString("package_key"),
                                        packageJson.getString("package_amount")
                                );
                                ImageView img = (ImageView) findViewById(R.id.img_recommend_pack);
                                if (recommendedPackage != null) {
                                    // Picasso loads the image in the background and sets it on img
                                    // when it arrives.
                                    Picasso.with(TopupResult.this).load(recommendedPackage.getImageUrl()).into(img);
                                    img.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(TopupResult.this, PackageDetail.class);
                                            // The detail screen receives the package, a topup flag
                                            // and the recipient number.
                                            intent.putExtra("package", recommendedPackage);
                                            intent.putExtra("topup", true);
                                            intent.putExtra("b_number", phoneNumber);
                                            startActivity(intent);
                                        }
                                    });
                                } else
                                    img.setVisibility(View.GONE);
                            }
                        }

                        // When a reply lacks package_other, the whole strip is hidden, including
                        // items appended from earlier pages.
                        if (json.has("package_other") && !json.isNull("package_other")) {
                            // Drop the trailing "load more" item before appending the next page
                            if (currentPage<=totalPage&&topSellPackageLayout.getChildCount()>0)
                                topSellPackageLayout.removeViewAt(topSellPackageLayout.getChildCount()-1);

                            // Example with totalPage 3. Page 1 appends its items and a load-more
                            // image, and currentPage becomes 2. The page-2 reply drops that last
                            // child, appends its items after page 1's and adds a new load-more
                            // image with currentPage 3. On page 3, currentPage equals totalPage,
                            // so no load-more image is added.
                            JSONArray otherPackageJsonArray = json.getJSONArray("package_other");
                            otherPackages = new CategoryList();
                            for (int x = 0; x < otherPackageJsonArray.length(); x++) {
                                JSONObject packageJson = otherPackageJsonArray.getJSONObject(x);
                                // Declared final so that each item's click listener captures its
                                // own PackageInfo.
                                final PackageInfo packageInfo = new PackageInfo(packageJson.getString("package_code"));
                                packageInfo.setImageUrl(packageJson.getString("package_img_url"));

                                packageInfo.setDetails(packageJson.getString("package_code"),
                                        packageJson.getString("package_name"),
                                        packageJson.getString("package_title"),
                                        packageJson.getString("package_desc_short"),
                                        packageJson.getString("package_desc"),
                                        packageJson.getString("package_key"),
                                        packageJson.getString("package_amount"));

                                // Items with a null, "null" or empty code are parsed but get no
                                // image in the strip.
                                if (packageInfo.getPackageCode() != null && !packageInfo.getPackageCode().equalsIgnoreCase("null") && !packageInfo.getPackageCode().equalsIgnoreCase("")) {

                                    ImageView imageView = new ImageView(TopupResult.this);
                                    Picasso.with(TopupResult.this).load(packageInfo.getImageUrl()).into(imageView);
                                    // Wrap-content width with match-parent height, together with
                                    // adjustViewBounds, lets each image's width follow its aspect
                                    // ratio at the strip's height.
                                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    imageView.setLayoutParams(layoutParams);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    imageView.setAdjustViewBounds(true);
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(TopupResult.this, PackageDetail.class);
                                            intent.putExtra("package", packageInfo);
                                            intent.putExtra("topup", true);
                                            intent.putExtra("b_number", phoneNumber);
                                            startActivity(intent);
                                        }
                                    });
                                    topSellPackageLayout.addView(imageView);
                                }
                            }

                            // currentPage is incremented before the load-more image is added, so
                            // tapping it requests the next page.
                            if (currentPage < totalPage) {
                                currentPage++;

                                ImageView imageView = new ImageView(TopupResult.this);
                                // Context.getDrawable(int) exists from API 21. Older devices
                                // decode the same resource as a bitmap instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    imageView.setImageDrawable(getDrawable(R.drawable.load_more));
                                else
                                    imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.load_more));
                                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                imageView.setLayoutParams(layoutParams);
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                imageView.setAdjustViewBounds(true);
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Shows a new dialog and requests the page now in
                                        // currentPage.
                                        fetchTopupResult();
                                    }
                                });
                                topSellPackageLayout.addView(imageView);
                            }

                            topSellPackageLayout.setVisibility(View.VISIBLE);
                        } else
                            topSellPackageLayout.setVisibility(View.GONE);
                    } else {
                        // Among failure replies, only response_code "BTWS137" produces a dialog:
                        // the server's message with ACTION_EXIT_APP. Other failures show nothing.
                        if (json.getString("response_code").equalsIgnoreCase("BTWS137"))
                            showActionDialog(json.getString("message"), ACTION_EXIT_APP);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes one parameter, the recipient number. It fetches the package categories for that number
     * and opens PackageGroupList with them together with the system, payment and network types
     * from the reply.
     */
    public class PackageCategoryTask extends AsyncTask<String, Void, String> {
        public URL url;
        /**
         * Filled in onPostExecute and passed whole as the "categories" extra.
         */
        public CategoryList packageCategories;

        @Override
        public String doInBackground(String... strings) {
            // When encryption is off, this {"data":{...}} wrapper is sent as the body. When
            // encryption is on, it is replaced by the encrypted flat object.
            String jsonInputString = "{ \"data\":{" +
                    "\"mobile_no\":\"" + strings[0] + "\"" +
                    "}}";
            HttpsURLConnection urlConnection = null;
            try {
                // The host depends on the encryption setting: encryptedBaseUrl when it is enabled,
                // otherwise baseUrl, in both cases with packageCategoryPath.
                url = new URL(AppConstants.baseUrl.concat(AppConstants.packageCategoryPath));
                if (AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.packageCategoryPath));
                    String body = "{" +
                            "\"mobile_no\":\"" + strings[0] + "\"" +
                            "}";
                    CryptoHelper cc = new CryptoHelper();
                    String encrypted = cc.encrypt(body);
                    // The wrapped body keeps any newlines from the encrypted text at this point;
                    // they are stripped when it is written.
                    body = "{\"input\":\"" + encrypted + "\"}";
                    jsonInputString = body;
                }
                else
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.packageCategoryPath));

                // Builds the same three-certificate trust store and TLS context as
                // TopupResultTask.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = null;
                InputStream intInput = null;
                InputStream rootInput = null;

                Certificate ca;
                Certificate rootCert;
                Certificate intCert;
                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));

                    ca = cf.generateCertificate(caInput);

                    rootInput = new BufferedInputStream(getAssets().open("root.cer"));

                    rootCert = cf.generateCertificate(rootInput);

                    intInput = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    intCert = cf.generateCertificate(intInput);


                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (rootInput != null) rootInput.close();
                    if (intInput != null) intInput.close();
                }
                KeyStore ks = null;

                String keyStoreType = KeyStore.getDefaultType();
                ks = KeyStore.getInstance(keyStoreType);
                ks.load(null, null);
                ks.setCertificateEntry("testCert", ca);
                ks.setCertificateEntry("rootCert", rootCert);
                ks.setCertificateEntry("intermediateCert", intCert);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(ks, null);
                KeyManager[] kms = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(ks);

                // Create a SSLContext with the certificate that uses tmf (TrustManager)
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(kms, tmf.getTrustManagers(), null);

                // As in TopupResultTask, the branches differ only in installing the custom
                // hostnameVerifier.
                if (AppConfig.useHostnameVerifier) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.sslPinningEnabled)
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.sslPinningEnabled)
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());


                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Newlines are stripped from the body before it is written as UTF-8.
                    osw.write(jsonInputString.replace("\n", ""));
                    osw.flush();
                    osw.close();

                    StringBuilder builder = new StringBuilder();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        InputStreamReader streamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(streamReader);
                        String responseString = "";
                        while ((responseString = bufferedReader.readLine()) != null) {
                            builder.append(responseString + "\n");
                        }
                        bufferedReader.close();
                        // The raw text, with a "\n" after each line, is handed to onPostExecute.
                        return builder.toString();
                    } else {
                        Log.e("GET PackageCat", urlConnection.getResponseMessage());
                        return null;
                    }
                } else {


                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.sslPinningEnabled)
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    if (AppConfig.sslPinningEnabled)
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());


                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osw.write(jsonInputString.replace("\n", ""));
                    osw.flush();
                    osw.close();

                    StringBuilder builder = new StringBuilder();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        InputStreamReader streamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(streamReader);
                        String responseString = "";
                        while ((responseString = bufferedReader.readLine()) != null) {
                            builder.append(responseString + "\n");
                        }
                        bufferedReader.close();
                        return builder.toString();
                    } else {
                        Log.e("GET PackageCat", urlConnection.getResponseMessage());
                        return null;
                    }
                }
            } catch (MalformedURLException e) {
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
            } finally {
                // Disconnects on every path, including the early returns inside the try.
                if (urlConnection != null) urlConnection.disconnect();
            }
            // Reached only after a caught exception, so onPostExecute just dismisses the dialog.
            return null;
        }

        /**
         * Dismisses the dialog first, then unwraps the optional encrypted "output" in the same way
         * as TopupResultTask before reading the category list.
         */
        @Override
        public void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (AppConfig.encryptionEnabled) {
                        String encryptedOutput = new JSONObject(result).getString("output");
                        CryptoHelper cryptoHelper = new CryptoHelper();
                        String decrypted = cryptoHelper.decrypt(encryptedOutput);
                        json =  new JSONObject(decrypted);
                    }

                    // The exact value "success" is required. Any JSONException raised below stops
                    // navigation, and the user stays on this screen.
                    if (json.getString("status").equals("success")) {
                        packageCategories = new CategoryList();
                        // On success, package_category must be an array. An empty array still
                        // opens PackageGroupList, with an empty list.
                        JSONArray categories = json.getJSONArray("package_category");
                        for (int x = 0; x < categories.length(); x++) {
                            JSONObject categoryJson = categories.getJSONObject(x);
                            // Each category needs category_id, category_code and category_name,
                            // passed in that order.
                            PackageCategory category = new PackageCategory(categoryJson.getString("category_id"),
                                    categoryJson.getString("category_code"),
                                    categoryJson.getString("category_name"));
                            packageCategories.add(category);
                        }

                        Intent intent = new Intent(getApplicationContext(), PackageGroupList.class);
                        // The number was normalized in onCreate and is passed through
                        // InputValidator.cleanNumber again before it leaves this screen.
                        intent.putExtra("b_number", InputValidator.cleanNumber(phoneNumber));
                        // systemtype, paymentmode and networktype must all be present. Any missing
                        // key throws before startActivity, and nothing opens.
                        intent.putExtra("system_type", json.getString("systemtype"));
                        intent.putExtra("payment_mode", json.getString("paymentmode"));
                        intent.putExtra("network_type", json.getString("networktype"));
                        intent.putExtra("categories", packageCategories);
                        // If PackageGroupList is already in the task, the activities above it are
                        // cleared and that instance receives this Intent.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        // Same failure rule as TopupResultTask: only response_code "BTWS137" shows
                        // the server's message with ACTION_EXIT_APP.
                        if (json.getString("response_code").equalsIgnoreCase("BTWS137"))
                            showActionDialog(json.getString("message"), ACTION_EXIT_APP);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
