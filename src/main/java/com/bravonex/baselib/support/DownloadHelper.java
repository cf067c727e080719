/*
 * Builds a DownloadCallbacks task from the pack's archive url and paths, starts it on a new thread
 * named "ResourceDownload" and returns the task at once.
 */
package com.bravonex.baselib.support;

import com.bravonex.baselib.network.DownloadCallbacks;
import com.bravonex.baselib.network.DownloadTask;
import com.bravonex.baselib.resources.BaseResourcesInfo;

/** Downloads a resource pack's archive next to its folder and unpacks it there, off the calling thread. */
public class DownloadHelper {

    public static DownloadCallbacks download(BaseResourcesInfo info, DownloadTask.DownloadListener listener) {
        // The archive is saved at the save path plus ".zip", so a pack saved at "stickers/a"
        // downloads to "stickers/a.zip" and unpacks into the decompressed path.
        DownloadCallbacks task = new DownloadCallbacks(info.archivesUrl, info.getSavePath() + ".zip",
                info.getDecompressedPath(), listener);
        new Thread(task, "ResourceDownload").start();
        return task;
    }
}
