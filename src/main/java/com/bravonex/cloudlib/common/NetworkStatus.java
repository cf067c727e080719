/*
 * Gives the same answer as NetworkChecker.isConnected.
 */
package com.bravonex.cloudlib.common;

public class NetworkStatus {
    public static boolean isAvailable() {
        return NetworkChecker.isConnected();
    }
}
