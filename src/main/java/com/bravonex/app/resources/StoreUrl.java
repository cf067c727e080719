/*
 * Builds the store URL template once at class load: the pay base URL, then a path with four %s
 * query slots, then the test suffix.
 */
package com.bravonex.app.resources;

import com.bravonex.baselib.support.ServerUrls;

public class StoreUrl {
    public static final String storeUrl = buildStoreUrl();

    private static String buildStoreUrl() {
        final String pattern = "/v1/material/store?country=%s&locale=%s&version=%s&platform=android&platform_version=%s";
        final StringBuilder builder = new StringBuilder();
        builder.append(ServerUrls.getPayBaseUrl());
        builder.append(pattern);
        builder.append(ServerUrls.getTestSuffix());
        return builder.toString();
    }
}
