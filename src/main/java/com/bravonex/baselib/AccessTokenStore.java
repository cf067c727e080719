/*
 * Single shared receiver for newly fetched access tokens.
 */
package com.bravonex.baselib;

public class AccessTokenStore {

    /**
     * Loading this holder class defers creating the instance until the first getInstance call.
     */
    private static class InstanceHolder {
        static final AccessTokenStore instance = new AccessTokenStore();
    }

    public void setAccessToken(String accessToken) {
    }

    public static AccessTokenStore getInstance() {
        return InstanceHolder.instance;
    }
}
