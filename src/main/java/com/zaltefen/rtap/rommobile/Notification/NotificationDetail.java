/*
 * NotificationDetail shows one news page in a WebView, under a titled action bar with an Up arrow.
 * It can also show a button that hands a download link to another app through ACTION_VIEW.
 */
package com.zaltefen.rtap.rommobile.Notification;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

/**
 * One news item: the page from extra "url"; the download button shows only when extra
 * "download" holds a link.
 */
public class NotificationDetail extends MasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);
        setActionBarTitle(R.string.news);
        initActionBar();

        WebView webView = (WebView) findViewById(R.id.webview_news);
        // With a WebViewClient set, links tapped in the page load in this WebView instead of
        // leaving for a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // Without the extra, the WebView stays empty.
        if (url != null) {
            webView.loadUrl(url);
        }

        // Kept final so the click listener can capture it. A null or empty value sets the button
        // to GONE, so it takes no space in the layout.
        final String download = getIntent().getStringExtra("download");
        Button downloadButton = (Button) findViewById(R.id.btn_download);
        if (download == null || download.isEmpty()) {
            downloadButton.setVisibility(View.GONE);
        } else {
            downloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(download)));
                }
            });
        }
    }
}
