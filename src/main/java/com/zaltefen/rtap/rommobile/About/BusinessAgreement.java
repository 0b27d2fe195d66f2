/*
 * Displays the business agreement page from AppConfig.businessAgreementUrl in a WebView, with
 * JavaScript off and pinch zoom on, after onCreate has set the layout and action bar.
 */
package com.zaltefen.rtap.rommobile.About;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import unnamed.AppConfig;

public class BusinessAgreement extends MasterActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_agreement);

        setActionBarTitle(R.string.business_team_condition);
        initActionBar();

        setupAgreementView();
    }

    /**
     * Setup WebView and load result from URL
     */
    public final void setupAgreementView() {
        WebView webView = (WebView) findViewById(R.id.tv_agreement);
        webView.getSettings().setJavaScriptEnabled(false);
        // A plain WebViewClient keeps links opening inside this view rather than in an external
        // browser.
        webView.setWebViewClient(new WebViewClient());
        // Built-in zoom turns on pinch gestures, and hiding the display controls on the next line
        // keeps the on-screen zoom buttons away.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // This only affects text that the page renders in a monospace font family.
        webView.getSettings().setFixedFontFamily(getString(R.string.DBHelvethaicaMonX));
        webView.loadUrl(AppConfig.businessAgreementUrl);
    }
}
