package de.brarato.youandme;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the extra INTENT_INTERNALBROWSER_URL_STRING inside the app.
 */
public class InternalBrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internalbrowser);
        WebView webView = (WebView) findViewById(R.id.webView);
        // Links open in the same view instead of leaving the app.
        webView.setWebViewClient(new WebViewClient());
        // The extra's URL is loaded as given.
        webView.loadUrl(getIntent().getStringExtra("INTENT_INTERNALBROWSER_URL_STRING"));
    }
}
