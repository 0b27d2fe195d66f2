/*
 * Collects a mobile number, typed or chosen from the device contacts, and asks a server which
 * package categories it can buy. A click on OK with at least 12 characters in the field shows a
 * progress dialog and starts PackageCategoryTask. That task posts the number as JSON over HTTPS,
 * encrypting it in production, and passes the response body to onPostExecute on the UI thread.
 * onPostExecute decrypts the reply when needed, builds a CategoryList and opens PackageGroupList
 * with the number and account details, or else shows the server's message. The progressDialog
 * field is shared by onClick and the task; onPostExecute dismisses it on success, on a server
 * error, on a JSON error and on a null result.
 */
package com.zaltefen.rtap.rommobile.Package;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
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
import unnamed.ContactNumberWatcher;
import unnamed.CryptoHelper;
import unnamed.InputValidator;
import unnamed.PackageCategory;
import unnamed.TextFormatter;

public class PackagePhoneNumber extends MasterActivity implements View.OnClickListener {


	/**
	 * Fields
	 */
	public TextFormatter viewHelper;

	/**
	 * Read by the touch handler, by onClick and again by onPostExecute when the next screen's
	 * number is built.
	 */
	public EditText phoneInput;
	/**
	 * Replaced with a new list on each successful response and sent to PackageGroupList as the
	 * "categories" extra.
	 */
	public CategoryList packageCategories;
	/**
	 * Created anew on each accepted click, so a second click before the task finishes overwrites
	 * the reference to the first dialog.
	 */
	public ProgressDialog progressDialog;

	/**
	 * Default constructor
	 */
	public PackagePhoneNumber() {

	}


	/**
	 * Set only on connections opened in the HTTP_FLAG branch; the other branch keeps the
	 * connection's default verifier.
	 */
	public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			/* Verifies the session against the configured host rather than the requested one */
			CryptoHelper cryptoHelper = new CryptoHelper();
			HostnameVerifier hv =
					HttpsURLConnection.getDefaultHostnameVerifier();
			return hv.verify(cryptoHelper.getHostName(), session);
		}
	};



	/**
	 * Initialize all views
	 */
	public final void initViews() {
		// Created before any view setup because every typeface below and the number formatting in
		// onActivityResult go through it.
		viewHelper = new TextFormatter(this);

		ImageView imageView = (ImageView) findViewById(R.id.img_sell_logo);
		imageView.setImageResource(R.drawable.package_logo_pk);

		TextView tvTopic = (TextView) findViewById(R.id.tv_sell_topic);
		tvTopic.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		tvTopic.setText(R.string.phone_number_for_package);

		TextView tvWarning = (TextView) findViewById(R.id.tv_warning_no_reverse);
		tvWarning.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX));

		phoneInput = (EditText) findViewById(R.id.edt_phone_number);
		phoneInput.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		// Attached before the touch listener, so both typed and picked numbers pass through the
		// watcher.
		phoneInput.addTextChangedListener(new ContactNumberWatcher(phoneInput));
		phoneInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {

					// Index 2 of getCompoundDrawables is the right-hand drawable; with no right
					// drawable the tap is ignored.
					Drawable d = phoneInput.getCompoundDrawables()[2];

					if (d != null) {

						// getX is relative to the view, so this tests whether the tap lies within
						// the drawable's width of the right edge: for a field 600 px wide and a 48
						// px icon, any x of 552 or more opens the picker.
						if (event.getX() >= (phoneInput.getRight() - phoneInput.getLeft() - d.getBounds().width())) {
							openContactPicker();
						}

					}

				}
				// Returning false leaves the event to the EditText, so it still takes focus and
				// places the caret.
				return false;
			}
		});

		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		btnOk.setOnClickListener(this);

	}

	/**
	 * Open Contact Picker activity
	 */
	public void openContactPicker() {

		try {
			// Picking from the Phone data URI yields a single phone row, which lets
			// onActivityResult read the NUMBER column straight from the returned URI.
			Intent contactPicker = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			// Request code 0 is the value onActivityResult checks for.
			startActivityForResult(contactPicker, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or any other request code leaves the field as it was.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// Get the URI that points to the selected contact
			Uri contactUri = data.getData();
			// Perform the query on the selected contact
			Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);

			// If the query returns no row, the field is unchanged and the cursor is still closed
			// below.
			if (cursor.moveToFirst()) {

				// Retrieve the phone number from the NUMBER column
				String column = ContactsContract.CommonDataKinds.Phone.NUMBER;
				String number = cursor.getString(cursor.getColumnIndex(column));

				try {
					// Dashes and spaces are removed before grouping, so a contact stored as
					// "081-234 5678" reaches the formatter as "0812345678"; a formatter exception
					// is shown as a dialog rather than crashing.
					phoneInput.setText(viewHelper.formatGroupsOf3(number.replace("-", "").replace(" ", "")));
				} catch (Exception e) {
					showMessageDialog(e.getMessage());
				}

				// Moves the caret to the end of the newly set text.
				phoneInput.setSelection(phoneInput.getText().length());
			}
			cursor.close();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because initViews looks up each view by id.
		setContentView(R.layout.activity_package_phone_number);

		setActionBarTitle(R.string.main_menu_sell_package);

		initActionBar();
		initViews();
	}


	@Override
	public void onClick(View v) {

		// The length counts every character in the field, separators included, not just digits; a
		// shorter entry ignores the click with no message.
		if (phoneInput.getText().length() >= 12) {
			progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
			progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
			progressDialog.show();

			// The cleaned number becomes params[0] of the background request.
			new PackageCategoryTask().execute(InputValidator.cleanNumber(phoneInput.getText().toString()));
		}

	}


	/**
	 * Runs the category request off the UI thread and returns the raw response body, or null on a
	 * non-200 status or a caught exception.
	 */
	public class PackageCategoryTask extends AsyncTask<String, Void, String> {

		public URL url;

		@Override
		public String doInBackground(String... params) {
			String response;
			// The number is inserted without escaping; "0812345678" gives a body of {
			// "data":{"mobile_no":"0812345678"}}.
			String inputData = "{ \"data\":{\"mobile_no\":\"" + params[0] + "\"}}";

			try {

				// Overwritten in both branches below, so whichever branch runs decides the final
				// address.
				url = new URL(AppConstants.baseUrl.concat(AppConstants.packageCategoryPath));

				if (AppConfig.isProduction) {
					url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.packageCategoryPath));

					/*
					 * Encrypt the input data
					 */
					String inputLN = "{\"mobile_no\":\"" + params[0] + "\"}";

					CryptoHelper cryptoHelper = new CryptoHelper();

					// In production the request body becomes a single "input" field holding the
					// encrypted inner JSON, and the endpoint switches to the encrypted base URL.
					inputData = "{\"input\":\"" + cryptoHelper.encrypt(inputLN) + "\"}";

				} else {

					url = new URL(AppConstants.baseUrl.concat(AppConstants.packageCategoryPath));

				}

				CertificateFactory cf = CertificateFactory.getInstance("X.509");

				InputStream caInput = null;
				InputStream rootInput = null;
				InputStream intermediateInput = null;

				Certificate testCert;
				Certificate rootCert;
				Certificate intermediateCert;

				try {

					// The three certificates are read from app assets; if one fails to open, the
					// exception skips the rest and the finally block closes only the streams
					// already opened.
					caInput = new BufferedInputStream(
							getAssets().open("rom_production.cer"));
					testCert = cf.generateCertificate(caInput);
					rootInput = new BufferedInputStream(
							getAssets().open("root.cer"));
					rootCert = cf.generateCertificate(rootInput);
					intermediateInput = new BufferedInputStream(
							getAssets().open("intermediate.cer"));
					intermediateCert = cf.generateCertificate(intermediateInput);

					System.out.println("testCert=" +
							((X509Certificate) testCert).getSubjectDN());

				} finally {

					if (caInput != null) caInput.close();
					if (rootInput != null) rootInput.close();
					if (intermediateInput != null) intermediateInput.close();
				}

				// Create a KeyStore containing our trusted CAs
				String keyStoreType = KeyStore.getDefaultType();
				KeyStore keyStore = KeyStore.getInstance(keyStoreType);
				// Loading with null arguments creates an empty in-memory key store to hold the
				// certificates.
				keyStore.load(null, null);

				// The aliases only need to be distinct within this store.
				keyStore.setCertificateEntry("testCert", testCert);
				keyStore.setCertificateEntry("rootCert", rootCert);
				keyStore.setCertificateEntry("intermediateCert", intermediateCert);

				// Create a KeyManager that uses our KeyStore
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
				kmf.init(keyStore, null);
				KeyManager[] keyManagers = kmf.getKeyManagers();

				//Create a TrustManager that trusts the CAs in our KeyStore
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				// The trust manager accepts server chains that lead to these three certificates,
				// but it takes effect only when the custom socket factory is installed.
				tmf.init(keyStore);

				// Create an SSLContext that uses our TrustManager
				SSLContext context = SSLContext.getInstance("TLS");
				// A null random source lets the platform pick its default.
				context.init(keyManagers, tmf.getTrustManagers(), null);


				// Both branches send the same request; they differ only in whether
				// hostnameVerifier is installed.
				if (AppConfig.HTTP_FLAG) {
					HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
					try {

					// Without useCustomSslFactory the connection keeps the platform's default
					// socket factory and trust store, and the context built above goes unused.
					if (AppConfig.useCustomSslFactory) {
						urlConnection.setSSLSocketFactory(context.getSocketFactory());
					}

					urlConnection.setHostnameVerifier(hostnameVerifier);
					urlConnection.setDoOutput(true);

					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", "application/json");
					urlConnection.setRequestProperty("Accept", "application/json");
					// The token is read from AppConfig at send time, so a value changed before the
					// task runs is the one sent.
					urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

					if (AppConfig.useCustomSslFactory) {
						urlConnection.setSSLSocketFactory(context.getSocketFactory());
					}

					urlConnection.connect();

					OutputStream outputStream = urlConnection.getOutputStream();
					OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);

					// Newlines are stripped from the body before it is written.
					outputStreamWriter.write(inputData.replace("\n", ""));

					outputStreamWriter.flush();
					outputStreamWriter.close();

					StringBuilder stringBuilder = new StringBuilder();

					// Only status 200 has its body read; any other status is logged and yields
					// null.
					if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
						BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
						String inputLine;

						while ((inputLine = bufferedReader.readLine()) != null) {
							// Lines are rejoined with '\n', so the returned body ends with a
							// newline, which the JSON parser ignores.
							stringBuilder.append(inputLine + '\n');
						}

						bufferedReader.close();

						response = stringBuilder.toString();

						return response;
					}

					else {
						Log.e("GET PackageCat", urlConnection.getResponseMessage());
						return null;
					}

					} finally {
						// Runs after either return, so the connection is released on success, on
						// error status and on exceptions.
						urlConnection.disconnect();
					}
				}

				else {

					// Same request as above but with the connection's own hostname verification.
					HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
					try {
					urlConnection.setDoOutput(true);

					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", "application/json");
					urlConnection.setRequestProperty("Accept", "application/json");
					urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

					if (AppConfig.useCustomSslFactory) {
						urlConnection.setSSLSocketFactory(context.getSocketFactory());
					}

					urlConnection.connect();

					OutputStream outputStream = urlConnection.getOutputStream();
					OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);

					outputStreamWriter.write(inputData.replace("\n", ""));

					outputStreamWriter.flush();
					outputStreamWriter.close();

					StringBuilder stringBuilder = new StringBuilder();

					if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
						BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
						String inputLine;

						while ((inputLine = bufferedReader.readLine()) != null) {
							stringBuilder.append(inputLine + '\n');
						}

						bufferedReader.close();

						response = stringBuilder.toString();

						return response;
					}

					else {
						Log.e("GET PackageCat", urlConnection.getResponseMessage());
						return null;
					}
					} finally {
						urlConnection.disconnect();
					}
				}


			} catch (MalformedURLException e) {
				// Each caught exception is only printed and falls through to return null, which
				// onPostExecute reports with a generic message.
				e.printStackTrace();
			}

			catch (IOException e) {
				e.printStackTrace();
			}

			catch (CertificateException e) {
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
		public void onPostExecute(String s) {

			// A null result, from a non-200 status or an exception, only hides the progress dialog.
			if (s != null) {

				try {
					JSONObject jsonObject = new JSONObject(s);
					JSONObject encryptedObject;

					if (AppConfig.isProduction) {
						// In production the outer reply holds only an "output" string, which is
						// decrypted and parsed again to give the object read below.
						encryptedObject = new JSONObject(s);
						String encryptedString = encryptedObject.getString("output");
						CryptoHelper cryptoHelper = new CryptoHelper();
						String decryptedString = cryptoHelper.decrypt(encryptedString);
						jsonObject = new JSONObject(decryptedString);

					}

					// The match is exact and case-sensitive. A missing key throws JSONException,
					// which hides the dialog and shows its message below.
					if (jsonObject.getString("status").equals("success")) {

						packageCategories = new CategoryList();
						// An empty array still opens the next screen, with an empty list.
						JSONArray jsonArray = jsonObject.getJSONArray("package_category");

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonCategory = jsonArray.getJSONObject(i);

							// Each category needs all three string fields; a missing one throws
							// JSONException and no screen is opened.
							PackageCategory packageCategory = new PackageCategory(
									jsonCategory.getString("category_id"),
									jsonCategory.getString("category_code"),
									jsonCategory.getString("category_name")
							);

							packageCategories.add(packageCategory);
						}

						Intent intent = new Intent(PackagePhoneNumber.this, PackageGroupList.class);
						// The number is read again from the field when the task completes, not
						// taken from the value that was sent.
						intent.putExtra("b_number", InputValidator.cleanNumber(phoneInput.getText().toString()));
						intent.putExtra("system_type", jsonObject.getString("systemtype"));
						intent.putExtra("payment_mode", jsonObject.getString("paymentmode"));
						intent.putExtra("network_type", jsonObject.getString("networktype"));

						intent.putExtra("categories", packageCategories);

						PackagePhoneNumber.this.startActivity(intent);

						// The dialog is dismissed only after the next activity has been started.
						progressDialog.dismiss();
					}

					else {
						progressDialog.dismiss();

						// Unlike the status check, this comparison ignores case; that one code
						// ends the app, and any other code only closes the dialog.
						if (jsonObject.getString("response_code").equalsIgnoreCase("BTWS137")) {
							showActionDialog(jsonObject.getString("message"), MasterActivity.ACTION_EXIT_APP);
						}

						else {
							showActionDialog(jsonObject.getString("message"), MasterActivity.ACTION_DISMISS);
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
					progressDialog.dismiss();
					showMessageDialog(e.getMessage());
				}

			}

			else {
				progressDialog.dismiss();
				// Reached after a non-200 status or any exception caught in doInBackground.
				showMessageDialog(getString(R.string.some_problem));
			}

		}
	}

}
