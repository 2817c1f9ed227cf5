/*
 * Base for screens built around one WebView, which subclasses reach through the shared webview
 * field once initWeb has bound it.
 */
package de.weltavex.states;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.weltavex.R;

/**
 * A screen that shows a web page in its WebView.
 */
public abstract class WebState extends State {

    protected WebView webview;

    /**
     * Needs the layout set first. Links open inside the screen, not in another app.
     */
    protected void initWeb() {
        webview = (WebView) findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient());
    }
}
