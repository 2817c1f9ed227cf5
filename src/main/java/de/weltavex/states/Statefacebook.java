/*
 * Shows a fixed web page: sets the layout, calls initWeb, then loads the page address into
 * webview.
 */
package de.weltavex.states;

import android.os.Bundle;

import de.weltavex.C;
import de.weltavex.R;

public class Statefacebook extends WebState {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook);
        initWeb();

        webview.loadUrl(C.url.page_facebook);
    }
}
