/*
 * Acts as a pass-through screen: on creation it builds a delegate over the app and base-library
 * parsers, dispatches the launching intent, then finishes at once.
 */
package com.bravonex.app.deeplink;

import android.app.Activity;
import android.os.Bundle;

import com.bravonex.baselib.deeplink.BaselibDeepLinkParser;

public class DeepLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeepLinkDelegate delegate = new DeepLinkDelegate(new DeepLinkParser(),new BaselibDeepLinkParser());
        delegate.dispatchFrom(this);
        finish();
    }
}
