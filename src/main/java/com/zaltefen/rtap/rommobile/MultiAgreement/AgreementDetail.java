/*
 * Shows one agreement document in a WebView, loaded from the "agreement_url" intent extra, with
 * JavaScript off and pinch zoom without on-screen buttons; the plain WebViewClient keeps followed
 * links inside this view instead of handing them to another app.
 */
package com.zaltefen.rtap.rommobile.MultiAgreement;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

public class AgreementDetail extends MasterActivity {
    public String agreementUrl = "agreement_url";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras, or getExtras() returns null and this line throws; a
        // missing key gives a null URL, replacing the field's initial text.
        agreementUrl = getIntent().getExtras().getString("agreement_url");

        setContentView(R.layout.activity_agreement_detail);
        setActionBarTitle(R.string.agreement);
        initActionBar();

        final WebView webView = (WebView) findViewById(R.id.webViewAgreement);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setFixedFontFamily(getString(R.string.DBHelvethaicaMonX));

        webView.loadUrl(agreementUrl);
    }
}
