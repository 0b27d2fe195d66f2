/*
 * Fetches the agent's transaction history summary over HTTPS and lists one row per transaction
 * type. loadHistory shows a progress dialog and starts a HistoryFetchTask, and onResume starts
 * another, so two tasks run on first start. doInBackground posts a JSON body with a bearer token
 * and returns the response text or null. onPostExecute parses it into summaryHeads and
 * historyLists, which share indexes, and sets a click handler that opens the matching detail
 * screen. AppConfig flags choose between the plain and encrypted URL and body, whether the pinned
 * socket factory is used, and whether the custom hostname verifier is installed.
 */
package com.zaltefen.rtap.rommobile.History;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.CategoryList;
import unnamed.CryptoHelper;
import unnamed.HistoryAdapter;
import unnamed.HistoryHeader;
import unnamed.HistoryItem;
import unnamed.TextFormatter;

public class HistorySummary extends MasterActivity {
	public ListView listView;
	public ProgressDialog progressDialog;
	public HistoryAdapter summaryAdapter;
	/**
	 * summaryHeads and historyLists are filled together, one entry per history element, so
	 * position i in each refers to the same transaction type.
	 */
	public ArrayList<HistoryHeader> summaryHeads;
	public ArrayList<CategoryList> historyLists;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_summary);
		setActionBarTitle(R.string.menu_history);
		initActionBar();

		loadHistory();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The mobile number is sent without dashes, so "12-34" becomes "1234". Params are ordered
		// agent id, mobile, agent level, which is the order doInBackground reads them.
		new HistoryFetchTask().execute(AppConfig.agentId, AppConfig.mobileNumber.replace("-", ""), String.valueOf(AppConfig.agentLevel));
	}

	public final void loadHistory() {
		fonts = new TextFormatter(this);

		// init activity's header
		TextView headerText = (TextView) findViewById(R.id.tv_header);
		headerText.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));

		listView = (ListView) findViewById(R.id.list_history);
		
		// This dialog is shown only here and dismissed at the end of every onPostExecute.
		progressDialog = new ProgressDialog(HistorySummary.this, R.style.full_screen_dialog);
		progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
		progressDialog.show();

		new HistoryFetchTask().execute(AppConfig.agentId, AppConfig.mobileNumber.replace("-", ""), String.valueOf(AppConfig.agentLevel));
		
	}
	
	public class HistoryFetchTask extends AsyncTask<String, Void, String> {
		public URL url;

		public HistoryFetchTask() {
			
		}
		
		@Override
		public void onPreExecute() {
		}

		@Override
		public String doInBackground(String... params) {
			String responseString = null;
			// The plain body wraps the three fields in a "data" object. The encrypted branch
			// instead encrypts the bare field object and sends the ciphertext under "input".
			String dataString = "{ \"data\":" + 
					"{\"agentid\":\"" + params[0] + "\"," + 
					"\"mobile_a\":\"" + params[1] + "\"," +
					"\"agent_level\":\"" + params[2] + "\"}" + 
		            "}";
			
			StringBuilder sb = null;
			try {
				 url = new URL(AppConstants.baseUrl.concat(AppConstants.historySummaryPath));
				
				if (AppConfig.encryptionEnabled) {
					url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.historySummaryPath));
					dataString = "{\"agentid\":\"" + params[0] + "\"," + 
							"\"mobile_a\":\"" + params[1] + "\","
							+ "\"agent_level\":\"" + params[2] + "\"}";
					CryptoHelper cryptoHelper = new CryptoHelper();
					dataString = "{\"input\":\"" + cryptoHelper.encrypt(dataString) + "\"}";

				} else {
					url = new URL(AppConstants.baseUrl.concat(AppConstants.historySummaryPath));
				}			
				
				// Load CAs from an InputStream
				// (could be from a resource or ByteArrayInputStream or ...)
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				// Each asset stream is closed in the finally block, even when parsing a
				// certificate throws.
				InputStream caInput = null;
				InputStream rootCert = null;
				InputStream intermediateCert = null;
				Certificate ca, rootCA, intCa;
				KeyStore keyStore = null;
				
				try {
					caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
					
					ca = cf.generateCertificate(caInput);
					
					rootCert = new BufferedInputStream(getAssets().open("root.cer"));
					rootCA = cf.generateCertificate(rootCert);
					
					intermediateCert = new BufferedInputStream(getAssets().open("intermediate.cer"));
					intCa = cf.generateCertificate(intermediateCert);
					
					System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
				} finally {
					if (caInput != null) caInput.close();
					if (rootCert != null) rootCert.close();
					if (intermediateCert != null) intermediateCert.close();
				}

				// Create a KeyStore containing our trusted CAs
				String keyStoreType = KeyStore.getDefaultType();
				keyStore = KeyStore.getInstance(keyStoreType);
				// Loading with null input creates an empty keystore, which must happen before
				// entries can be set.
				keyStore.load(null, null);
				keyStore.setCertificateEntry("testCert", ca);
				keyStore.setCertificateEntry("rootCert", rootCA);
				keyStore.setCertificateEntry("intermediateCert", intCa);									
				
				// Create a KeyManager for JSSE
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
				kmf.init(keyStore, null);
				KeyManager[] keyManagers = kmf.getKeyManagers();

				// Create a TrustManager that trusts the CAs in our
				// KeyStore
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// The trust managers trust only the three asset certificates. They take effect
				// only when sslPinningEnabled installs this context's socket factory on the
				// connection.
				tmf.init(keyStore);

				// Create an SSLContext that uses our TrustManager
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(keyManagers, tmf.getTrustManagers(), null);
				
				// This branch also installs hostnameVerifier and enables output before posting.
				if (AppConfig.useHostnameVerifier) {
					HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
					
					if (AppConfig.sslPinningEnabled) {
						connection.setSSLSocketFactory(context.getSocketFactory());
					}
					
					// Installs the verifier defined in the hostnameVerifier field, which replaces
					// the connection's default hostname check.
					connection.setHostnameVerifier(hostnameVerifier);
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type","application/json");
					connection.setRequestProperty("Accept","application/json");
					connection.setRequestProperty("Authorization","Bearer ".concat(AppConfig.accessToken));
					
					if (AppConfig.sslPinningEnabled) {
						connection.setSSLSocketFactory(context.getSocketFactory());
					}
					
					connection.connect();
					// The body is written as UTF-8 with newlines removed, and closing the writer
					// also closes the request stream.
					OutputStream outputStream = connection.getOutputStream();
					OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
					
					writer.write(dataString.replace("\n", ""));
					writer.flush();
					writer.close();
	
					sb = new StringBuilder();
					// Any other status leaves responseString null, so onPostExecute skips parsing,
					// reports the failure and hides the dialog.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
						BufferedReader reader = new BufferedReader(streamReader);
						
						String line = "";
	
						try {
							// readLine strips line endings, so each line is re-appended with "\n".
							// The JSON parser in onPostExecute ignores that whitespace.
							while ((line = reader.readLine()) != null) {
								sb.append(line + "\n");
							}
						} finally {
							reader.close();
							connection.disconnect();
						}
	
						responseString = sb.toString();
					} else {
						Log.e("GET-HISTORY-GROUP", connection.getResponseMessage());
					}
				} else {					
					// Same request as the branch above, but without the custom verifier, so the
					// connection keeps its default hostname check.
					HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
					connection.setDoOutput(true);
					
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type","application/json");
					connection.setRequestProperty("Accept","application/json");
					connection.setRequestProperty("Authorization","Bearer ".concat(AppConfig.accessToken));
									
					if (AppConfig.sslPinningEnabled) {
						connection.setSSLSocketFactory(context.getSocketFactory());
					}
					
					connection.connect();
					OutputStream outputStream = connection.getOutputStream();
					OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
					
					writer.write(dataString.replace("\n", ""));
					writer.flush();
					writer.close();
	
					sb = new StringBuilder();
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
						BufferedReader reader = new BufferedReader(streamReader);
						
						String line = "";
	
						try {
							while ((line = reader.readLine()) != null) {
								sb.append(line + "\n");
							}
						} finally {
							reader.close();
							connection.disconnect();
						}
	
						responseString = sb.toString();
					} else {
						Log.e("GET-HISTORY-GROUP", connection.getResponseMessage());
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
			}
			
			return responseString;
		}

		@Override
		public void onPostExecute(String result) {
			if (result != null) {
				try {
					// With encryption on, the outer object's "output" string is decrypted and
					// parsed again to give the real response.
					JSONObject responseObject = new JSONObject(result);
					
					if (AppConfig.encryptionEnabled) {
						result = new JSONObject(result)
						.getString("output");
						CryptoHelper cryptoHelper = new CryptoHelper();
						result = cryptoHelper.decrypt(result);
						responseObject = new JSONObject(result);
					}

					// On success, every history element adds one header and one CategoryList of
					// its detail rows, keeping the two lists index-aligned.
					if (responseObject.getString("status").equalsIgnoreCase("success")) {
						JSONArray historyArray = responseObject.getJSONArray("history");

						summaryHeads = new ArrayList<HistoryHeader>();
						historyLists = new ArrayList<CategoryList>();

						HistoryHeader headItem;
						HistoryItem detailItem;
						CategoryList detailList;

						for (int i = 0; i < historyArray.length(); i++) {
							JSONObject currentHis = historyArray.getJSONObject(i);
							String transCode = currentHis.getString("transcode");
							String transName = currentHis.getString("transname");						
							String totalAmount = currentHis.getString("totalamount");
							String totalComm = currentHis.getString("totalcommission");

							headItem = new HistoryHeader(transCode, transName, "0", totalAmount, totalComm, 2, 1);
							summaryHeads.add(headItem);

							JSONArray detailArray = currentHis.getJSONArray("detail");
							detailList = new CategoryList();

							for (int j = 0; j < detailArray.length(); j++) {
								JSONObject detailObject = detailArray.getJSONObject(j);
								String transDate = detailObject.getString("transdate");
								String refNo = detailObject.getString("transid");
								String mobileB = detailObject.getString("mobile_b");
								String amount = detailObject.getString("amount");
								String channel = detailObject.getString("channel");
								String status = detailObject.getString("transstatus");
								String is_reverse = detailObject.getString("is_reverse");

								detailItem = new HistoryItem(transDate, refNo, mobileB, amount, channel, status, is_reverse);
								detailList.add(detailItem);
							}

							historyLists.add(detailList);
						}

						summaryAdapter = new HistoryAdapter(HistorySummary.this, summaryHeads);
						listView.setAdapter(summaryAdapter);
						listView.setDivider(null);

						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Only rows whose total amount parses above zero open a screen, so
								// "0.00" does nothing. Trans codes containing "CASHIN" open
								// HistorySummaryCashIn with no extras. Others pass the header and
								// its detail list, which HistoryList reads back by the same keys.
								if (Double.valueOf(summaryHeads.get(position).getTotalAmount()) > 0) {
									Intent intent;
									if (summaryHeads.get(position).getTransCode().contains("CASHIN")) {
										intent = new Intent(HistorySummary.this, HistorySummaryCashIn.class);
									} else {
										intent = new Intent(HistorySummary.this, HistoryList.class);
										intent.putExtra("history_head", summaryHeads.get(position));
										intent.putExtra("history_list", historyLists.get(position));
									}
									
									HistorySummary.this.startActivity(intent);
								}
							}
						});
					} else {						
						// On a non-success status the list is cleared. Only the response code
						// "BTWS137" also shows the server message in a dialog with
						// ACTION_EXIT_APP.
						summaryAdapter = null;
						listView.setAdapter(summaryAdapter);

						if (responseObject.getString("response_code").equalsIgnoreCase("BTWS137")) {
							showActionDialog(responseObject.getString("message"), ACTION_EXIT_APP);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showLoadError();
				}
			} else {
				showLoadError();
			}
			
			// Runs on every path, including after a parse error, so the dialog never stays open
			// once the task finishes.
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Shows a long toast with a fixed message whenever no response arrives or it cannot be parsed.
	 */
	private void showLoadError() {
		Toast.makeText(HistorySummary.this, "ไม่สามารถดึงข้อมูลได้ กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_LONG).show();
	}

	// Checks the session against the expected server host name instead of the requested one
	public HostnameVerifier hostnameVerifier = new HostnameVerifier(){        	
	      @Override
	      public boolean verify(String hostname, SSLSession session) {
				CryptoHelper cryptoHelper = new CryptoHelper();
	            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
	            // The hostname argument is ignored. The platform default verifier checks the
	            // session's certificate against the name returned by CryptoHelper.getHostName, and
	            // a false result fails the connection.
	            return hv.verify(cryptoHelper.getHostName(), session);
	        }
	};
}
