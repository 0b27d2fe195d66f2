/*
 * Shows the ATM top-up page inside the activity: onCreate sets the layout and action bar, then
 * setupWebView loads AppConfig.topupAtmUrl into the web_content view with JavaScript on.
 */
package com.zaltefen.rtap.rommobile.ATM;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import unnamed.AppConfig;

public class TopupAtm extends MasterActivity {
    public WebView webView;;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_atm);

        setActionBarTitle(R.string.main_menu_atm);
        initActionBar();

        setupWebView();
    }

    /**
     * Setup WebView and load the ATM top-up page
     */
    public final void setupWebView() {
        webView = (WebView) findViewById(R.id.web_content);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to an
        // external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(AppConfig.topupAtmUrl);
    }
}
