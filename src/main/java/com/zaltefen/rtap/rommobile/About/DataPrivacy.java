/*
 * Builds the data privacy screen: onCreate sets the layout and action bar, then setupAgreementView
 * configures the WebView and loads the page.
 */
package com.zaltefen.rtap.rommobile.About;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import unnamed.AppConfig;

/**
 * Shows the data privacy page at AppConfig.privacyUrl in a WebView.
 */
public class DataPrivacy extends MasterActivity
{
    public final void setupAgreementView(){
        WebView agreementView = findViewById(R.id.tv_agreement);


        // JavaScript stays off. A plain WebViewClient keeps link navigation inside this WebView
        // instead of handing it to a browser. Pinch zoom works without on-screen buttons.
        agreementView.getSettings().setJavaScriptEnabled(false);

        agreementView.setWebViewClient(new WebViewClient());

        agreementView.getSettings().setBuiltInZoomControls(true);
        agreementView.getSettings().setDisplayZoomControls(false);

        agreementView.getSettings().setFixedFontFamily(getString(R.string.DBHelvethaicaMonX));

        String privacyUrl = AppConfig.privacyUrl;
        agreementView.loadUrl(privacyUrl);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_privacy);
        setActionBarTitle(R.string.data_privacy);
        initActionBar();
        setupAgreementView();
    }
}
