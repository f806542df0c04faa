/*
 * Hosts the web app in one WebView with JavaScript on and a ProxyBridge exposed to the page, then
 * loads the debug root URL. When the activity is started or restarted by an intent that carries a
 * notification uri, that uri is loaded after the root page, so a tapped notification leaves the
 * WebView on its target.
 */
package com.dortalor.android.smoke;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dortalor.android.smoke.notification.Notifier;

/**
 * Shows the web app. The page reaches ProxyBridge under BRIDGE_NAME; "android" is the page's own
 * object, which the bridge calls back.
 */
public class MainActivity extends Activity {

    public static final String BRIDGE_NAME = "proxy";

    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        // The bridge gets both the activity and the WebView so it can call back into the page; it
        // is added before the first loadUrl so the first page already sees it.
        mWebView.addJavascriptInterface(new ProxyBridge(this, mWebView), BRIDGE_NAME);
        setContentView(mWebView);
        mWebView.loadUrl(Constant.DEBUG_WEB_ROOT_URL);
        // This runs after the root load, so when the launch intent carries a uri, that later load
        // is the page the WebView ends on.
        loadNotificationUri(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused activity does not run onCreate again, so setIntent keeps getIntent in step with
        // the intent that just arrived.
        setIntent(intent);
        loadNotificationUri(intent);
    }

    // A tapped notification carries its uri in Notifier.NOTIFICATION_EXTRA.
    private void loadNotificationUri(Intent intent) {
        String uri = intent.getStringExtra(Notifier.NOTIFICATION_EXTRA);
        // A missing extra (null) or an empty one leaves the current page as it is.
        if (!TextUtils.isEmpty(uri)) {
            mWebView.loadUrl(uri);
        }
    }
}
