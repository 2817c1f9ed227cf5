/*
 * Shows a fixed web page: sets a layout, calls initWeb, then loads the info page address into
 * webview.
 */
package de.weltavex.states;

import android.os.Bundle;

import de.weltavex.C;
import de.weltavex.R;

public class Stateinfo extends WebState {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.istanbul);
        initWeb();
        webview.loadUrl(C.url.page_info);
    }
}
