package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at loadUrl in a web view, for devices without a browser.
 */
public class WebActivity extends Activity {

    public static String loadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A plain client keeps followed links inside this view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // loadUrl must be set before this screen starts.
        webView.loadUrl(loadUrl);
    }
}
