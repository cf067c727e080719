/*
 * Joins this module's DeepLinkParser and the base library's parser into one list, app parser
 * first, and hands it to the deeplinkdispatch base delegate that routes incoming links.
 */
package com.bravonex.app.deeplink;

import com.airbnb.deeplinkdispatch.BaseDeepLinkDelegate;
import com.airbnb.deeplinkdispatch.Parser;

import com.bravonex.baselib.deeplink.BaselibDeepLinkParser;

import java.util.Arrays;

/**
 * delegate of deeplink
 */
public final class DeepLinkDelegate extends BaseDeepLinkDelegate {

    public DeepLinkDelegate(DeepLinkParser deepLinkParser, BaselibDeepLinkParser deepLinkParserBase) {
        super(Arrays.<Parser>asList(deepLinkParser, deepLinkParserBase));
    }
}
