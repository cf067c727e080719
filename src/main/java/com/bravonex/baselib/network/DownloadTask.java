/*
 * Gives the download listener a name under DownloadTask; it adds no methods.
 */
package com.bravonex.baselib.network;

/** Callbacks of a resource download: progress in percent, the saved path, or the failure. */
public class DownloadTask {
    public interface DownloadListener extends DownloadCallbacks.DownloadListener {
    }
}
