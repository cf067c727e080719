/*
 * Shows the terms page from a bundled asset in a WebView. If setting the layout throws, the
 * inherited load_view_error flag is set and an error dialog is shown instead.
 */
package com.bravonex.app.common;

import android.os.Bundle;
import android.webkit.WebView;

import com.bravonex.app.R;
import com.bravonex.app.release.ParentActivity;

public class Eula extends ParentActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.eula);
        } catch (Exception e) {
            e.printStackTrace();
            load_view_error = true;
            new ErrorDialog(this).show();
        }

        // Skipped after a layout failure, because the WebView would not exist.
        if (!load_view_error) {
            this.webView = this.findViewById(R.id.eula_text);
            this.webView.getSettings().setDisplayZoomControls(false);
            try {
                this.webView.loadUrl("file:///android_asset/tos.html");
            } catch (Exception ignored) {

            }
        }
    }
}
