/*
 * Shows the page named by the "webUrl" extra full screen in a WebView, with JavaScript enabled.
 */
package org.tellarel.x.activity.media;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import org.tellarel.x.R;
import org.tellarel.x.utils.Utils;

public class WebSiteActivity extends AppCompatActivity {

    WebView webView;
    String loadUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideStatusBar(WebSiteActivity.this);
        setContentView(R.layout.activity_web_site);

        webView = (WebView) findViewById(R.id.webView);

        loadUrl = getIntent().getStringExtra("webUrl");
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links load inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(loadUrl);
    }
}
