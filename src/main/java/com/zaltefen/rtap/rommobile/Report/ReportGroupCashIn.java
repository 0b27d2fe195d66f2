/*
 * Shows a monthly summary of cash-in transactions as a list, with a month spinner that reloads the
 * list each time a month is chosen. Each choice shows a progress dialog and starts
 * FetchReportGroupTask. The task builds a JSON request for that month and year, may encrypt it,
 * posts it over HTTPS with the access token, and returns the reply body. Back on the main thread
 * the task decrypts the reply if needed, turns each summary row into a ReportSum for the list, and
 * dismisses its own dialog. Tapping a row with a positive transaction count opens
 * ReportSumDetailCashIn for that transaction code.
 */
package com.zaltefen.rtap.rommobile.Report;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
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
import unnamed.CryptoHelper;
import unnamed.InputValidator;
import unnamed.ReportSum;
import unnamed.ReportSumAdapter;
import unnamed.TextFormatter;

public class ReportGroupCashIn extends MasterActivity {
	
	public ListView reportList;
	/**
	 * The year codes are indexed by spinner position, in parallel with monthLabels and monthCodes.
	 * The three arrays must have the same length and order.
	 */
	public String[] yearCodes, monthLabels;
	public TextFormatter typefaceHelper;
	public ArrayList<ReportSum> reportItems;
	public ReportSumAdapter reportAdapter;
	public ProgressDialog progressDialog;
	public Spinner monthSpinner;
	public String[] monthCodes;
	/**
	 * Spinner position of the chosen month. It is read from the intent, updated on each selection
	 * and passed on to the detail screen.
	 */
	public int selectedMonth;
	
	// Checks the server certificate against the expected host name instead of the connected one
	public HostnameVerifier hostnameVerifier =new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// This verifier is installed only when AppConfig.useHostnameVerifier is set. The
			// platform default verifier still does the matching, but against CryptoHelper's host
			// name.
			HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
			return hv.verify(new CryptoHelper().getHostName(), session);
		}};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_report_group_summary);
		
		Bundle extras = getIntent().getExtras();
		// Requires the launching intent to carry extras. A missing "sel_month" key falls back to
		// position 0, the first spinner entry.
		selectedMonth = extras.getInt("sel_month", 0);

		setActionBarTitle(R.string.menu_report);
		initActionBar();
		// Must run after setContentView, because it looks up the spinner and list views in that
		// layout.
		setupSpinner();
	}

	public final void setupSpinner() {
		// create a new ArrayAdapter for the Spinner
		typefaceHelper = new TextFormatter(this);
		monthSpinner = (Spinner) findViewById(R.id.spn_month);
		reportList = (ListView)findViewById(R.id.list_report);
					
		monthLabels = InputValidator.getMonthLabels(this);
		monthCodes = InputValidator.getMonthCodes();
		yearCodes = InputValidator.getYearCodes();
		
		// Styles the closed spinner view and each drop-down row alike. The casts rely on
		// simple_spinner_item inflating a plain TextView.
		ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, monthLabels) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) view;
				tv.setGravity(Gravity.CENTER);	
				tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
				tv.setTextSize(30);
				return view;
			}			  
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view;
				tv.setTextSize(30);
				tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
				tv.setGravity(Gravity.CENTER);	
				return view;
			  }
		};
		
		// set the ArrayAdapter to the month Spinner
		monthSpinner.setAdapter(monthAdapter);
		
		// Set an OnItemSelectedListener on the month Spinner
		monthSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// The previous dialog is dismissed first, so a quick change of month does not
				// leave an earlier dialog on screen.
				progressDialog = new ProgressDialog(ReportGroupCashIn.this, R.style.full_screen_dialog);		
				progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
				progressDialog.show();
				selectedMonth = position;
				// Dashes are stripped from the mobile number. The month and year codes are taken
				// at the same position as the chosen label, so the three arrays must line up.
				new FetchReportGroupTask().execute(AppConfig.mobileNumber.replace("-", ""), AppConfig.agentId, String.valueOf(AppConfig.agentLevel), monthCodes[position], yearCodes[position]);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// Selects the month index from the intent. It must be a valid position in the month
		// arrays. The listener above starts the first load when it fires for this selection.
		monthSpinner.setSelection(selectedMonth);	
	}

	public class FetchReportGroupTask extends AsyncTask<String, Void, String> { 
		
		public URL url;
		/**
		 * Captured when the task is constructed, which happens right after onItemSelected assigns
		 * the new dialog. Each task therefore dismisses the dialog shown for it, even after a
		 * later selection replaces progressDialog.
		 */
		private final ProgressDialog taskDialog = progressDialog;
		public String month = "", year = "";
		
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public String doInBackground(String... params) {			
			StringBuilder stringBuilder = new StringBuilder();
			// Unpadded copies are kept for the ReportSum fields. For example, month "3" stays "3"
			// here while the request sends "03".
			month = params[3];
			year = params[4];
			if (params[3].length() < 2) {
				params[3] = "0".concat(params[3]);
			}
			// Values are spliced in as-is with no JSON escaping. They must not contain quotes or
			// backslashes, or the body stops being valid JSON.
			String reportJson = "{ \"data\":" +
				      "{\"mobile_no_a\":\"" + params[0] +
				      "\",\"agent_id\":\"" + params[1] +
				      "\",\"agent_level\":\"" + params[2] +
				      "\",\"transcode\":\""
				      + "CASHIN" + "\",\"transcodedetail\":\"" + ""
				      + "\",\"month\":\"" + params[3] +
				      "\",\"year\":\"" + params[4] + "\"}}";
			try {
				url = new URL(AppConstants.baseUrl.concat(AppConstants.reportGroupSummaryPath));
				
				// In encrypted mode the "data" wrapper is dropped and the inner object is
				// encrypted. It is sent as the "input" field to the encrypted base URL, and
				// onPostExecute then expects an "output" field in the reply.
				if (AppConfig.encryptionEnabled) {// Encryption
					url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.reportGroupSummaryPath));
					reportJson = "{\"mobile_no_a\":\"" + params[0] +
						      "\",\"agent_id\":\"" + params[1] +
						      "\",\"agent_level\":\"" + params[2] +
						      "\",\"transcode\":\""
						      + "CASHIN" + "\",\"transcodedetail\":\"" + ""
						      + "\",\"month\":\"" + params[3] +
						      "\",\"year\":\"" + params[4] + "\"}";
					reportJson = "{\"input\":\"" + new CryptoHelper().encrypt(reportJson) + "\"}";
				} else {
					url = new URL(AppConstants.baseUrl.concat(AppConstants.reportGroupSummaryPath));
				}
				
			    // Three certificates are read from the app assets. A missing or unreadable asset
			    // throws, ends up in the catch blocks below, and makes the task return null.
			    CertificateFactory cf = CertificateFactory.getInstance("X.509");
			    InputStream caInput = null;
			    InputStream rootInput = null;
			    InputStream intermediateInput = null;
			    Certificate ca;
			    Certificate root;
			    Certificate intermediate;
			    try {
			        caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
			        ca = cf.generateCertificate(caInput);
			        rootInput = new BufferedInputStream(getAssets().open("root.cer"));
			        root = cf.generateCertificate(rootInput);
			        intermediateInput = new BufferedInputStream(getAssets().open("intermediate.cer"));
			        intermediate = cf.generateCertificate(intermediateInput);
			        System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
			    } finally {
			        if (caInput != null) caInput.close();
			        if (rootInput != null) rootInput.close();
			        if (intermediateInput != null) intermediateInput.close();
			    }
			    
			    // Create a KeyStore containing our trusted CAs
			    String keyStoreType = KeyStore.getDefaultType();
			    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			    // Loading with null arguments creates an empty store that holds only the three
			    // certificate entries added next.
			    keyStore.load(null, null);
			    keyStore.setCertificateEntry("testCert", ca);
			    keyStore.setCertificateEntry("rootCert", root);
			    keyStore.setCertificateEntry("intermediateCert", intermediate);
			    
			 	// Create a KeyManager containing our trusted CAs
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                // The store holds only certificates and no private keys, and it is initialised
                // with a null password.
                keyManagerFactory.init(keyStore, null);
                KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
                
			    // Create a TrustManager that trusts the CAs in our KeyStore
			    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			    tmf.init(keyStore);
			    
			    // Create an SSLContext that uses our TrustManager
			    SSLContext context = SSLContext.getInstance("TLS");
			    // This context is used only when AppConfig.pinCertificates is set. Otherwise the
			    // connection keeps the platform's default trust settings.
			    context.init(keyManagers, tmf.getTrustManagers(), null);
			    
			    HttpURLConnection conn = null;
			    try {
			    if (AppConfig.useHostnameVerifier) {
			    	// The cast requires an https URL. A ClassCastException is not among the
			    	// exceptions caught below.
			    	conn = (HttpsURLConnection) url.openConnection();
					if (AppConfig.pinCertificates) {
						((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
					}
					((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
				    
	            	conn.setDoOutput(true);
	    		    conn.setRequestMethod("POST");
	    		    conn.setRequestProperty("Content-Type", "application/json");
	    			conn.setRequestProperty("Accept", "application/json");
	    			conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
	    		    // The request is opened first, then the body is written. Reading the response
	    		    // code afterwards completes the exchange.
	    		    conn.connect();
	            	
	    		    OutputStream os = conn.getOutputStream();
	    		    OutputStreamWriter wr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
	    		    // Newline characters are stripped from the body before it is sent.
	    		    wr.write(reportJson.replace("\n", ""));
	    		    wr.flush();
	    		    wr.close();
	    		    
	    		    // Only HTTP 200 counts as success. Any other code logs the status message and
	    		    // returns null, so onPostExecute only dismisses the dialog.
	    		    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		    			InputStreamReader isr = new InputStreamReader(conn.getInputStream());
		                BufferedReader reader = new BufferedReader(isr);
		                try {
		                String line;
		                while ((line = reader.readLine()) != null) {
		                	// A newline is appended after each line, so the result ends with one.
		                	// The JSON parser ignores that trailing whitespace.
		                	stringBuilder.append(line + "\n");
		                }
		                } finally {
		                reader.close(); // close reader
		                }
		                return stringBuilder.toString();
	    		    } else { // HTTP error
	    			    String errorLog = conn.getResponseMessage();
		                Log.e("GET-REPORT-GROUP", errorLog);
		                return null;
		            }
	    		    
			    } else {	
			    	// Sends the same request as the branch above, but keeps the connection's
			    	// default hostname verification. The pinned socket factory, when used, is set
			    	// before connect.
			    	conn = (HttpsURLConnection) url.openConnection();
			    	conn.setDoOutput(true);
			    	conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/json");
			    	conn.setRequestProperty("Accept", "application/json");
			    	conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
					if (AppConfig.pinCertificates) {
						((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
					}
			    	conn.connect();
			    	
					OutputStream os = conn.getOutputStream();
	    		    OutputStreamWriter wr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
	    		    wr.write(reportJson.replace("\n", ""));
	    		    wr.flush();
	    		    wr.close();
	    		    
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { 
						InputStreamReader isr = new InputStreamReader(conn.getInputStream());
		                BufferedReader reader = new BufferedReader(isr);
		                try {
		                String line;
		                while ((line = reader.readLine()) != null) {
		                	stringBuilder.append(line + "\n");
		                }
		                } finally {
		                reader.close(); // close reader
		                }
		                return stringBuilder.toString();
		            } else { // HTTP error
		            	String errorLog = conn.getResponseMessage();
		                Log.e("GET-REPORT-GROUP", errorLog);
		                return null;
		            }
				}
			    } finally {
			    	// Runs after either return above, so the connection is released on success and
			    	// on HTTP errors alike.
			    	if (conn != null) {
			    		conn.disconnect();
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
			// Reached only after one of the caught exceptions, so every failure path yields null.
			return null;
		}
		
		// this method is invoked by the main thread
		@Override
		public void onPostExecute(String result) {
			if (result != null) {
				try {
					// The reply is parsed once here. In encrypted mode that outer object is
					// discarded after its "output" field is decrypted and parsed again.
					JSONObject json = new JSONObject(result);
					if (AppConfig.encryptionEnabled) {
						JSONObject encrypted = new JSONObject(result);
						result = encrypted.getString("output");
						result = new CryptoHelper().decrypt(result); // json string format
						json = new JSONObject(result);
					}
					// getString throws JSONException when a key is missing. The catch below then
					// leaves the list as it was.
					String status = json.getString("status");
					boolean success = status.equalsIgnoreCase("success");
					
					if (success) {
						JSONArray reportData = json.getJSONArray("reportsummary");
						reportItems = new ArrayList<ReportSum>();
						
						for (int i = 0; i < reportData.length(); i++) {
							JSONObject reportObj = reportData.getJSONObject(i);
							String transcode = reportObj.getString("transcodedetail");
							String description = reportObj.getString("transnamedetail");
							String sum = reportObj.getString("sumtransdetail");
							String amount = reportObj.getString("sumamountdetail");
							String revenue = reportObj.getString("sumcommissiondetail");
							ReportSum reportSum = new ReportSum(transcode, description, sum, amount,
									revenue, Integer.valueOf(month), Integer.valueOf(year));
							reportItems.add(reportSum);
						}
						
						reportAdapter = new ReportSumAdapter(ReportGroupCashIn.this, reportItems);
						reportList.setAdapter(reportAdapter);
						reportList.setDivider(null);
						reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								// The transaction count is parsed as a double. For example, "0"
								// gives 0.0 and nothing happens, while "12" opens the detail
								// screen.
								double sumTrans = Double.valueOf(reportItems.get(position).getSumTrans());
								if (sumTrans > 0) {								
									// launch activity to check detailed transaction
									Intent intent = new Intent(ReportGroupCashIn.this, ReportSumDetailCashIn.class);
									intent.putExtra("sel_month", selectedMonth);
									// The adapter item at this position comes from the same
									// reportItems list, so it is the row that was tapped.
									intent.putExtra("transcode", ((ReportSum) reportAdapter.getItem(position)).getTransCode());
									startActivity(intent);
								}
							}
						});
						
					} else {
						// Clears the list so rows from a previously loaded month do not stay
						// visible after a failed request.
						reportAdapter = null;
						reportList.setAdapter(reportAdapter);
						String responseCode = json.getString("response_code");
						// Only this response code shows the server message with the exit-app
						// action. Other failure codes leave just the empty list.
						if (responseCode.equalsIgnoreCase("BTWS137")) {
							showActionDialog(json.getString("message"), ACTION_EXIT_APP);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// This runs for null results and JSON errors too. It dismisses the dialog that was
			// shown when this task started.
			taskDialog.dismiss();
		}
	}
}
