/*
 * Downloads without a dialog through DownloadHelper, forwarding progress to the callback. Success
 * reports unzippedPath, and a null result path gives error 104; the download folder is named as in
 * ResourceFileUtils.showDownloadDialog.
 */
package com.bravonex.baselib.resources;

import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.ui.DownloadHelper;

import java.io.File;

public class ResourceUnzipper  {

    public static void downloadAndUnzip(String url, String unzippedPath, String packageName, final ResourceCallback<String> callback) {
        final String zipPath = unzippedPath;
        String saveDir = new File(unzippedPath).getParent() + File.separator + StoragePaths.toSafeName(packageName);
        DownloadHelper.DownloadListener downloadListener = new DownloadHelper.DownloadListener() {
            @Override
            public void onComplete(String resultPath) {
                if (resultPath != null) {
                    callback.onSuccess(zipPath);
                } else {
                    callback.onError(104, new Exception("decompress exception"));
                }
            }

            @Override
            public void onProgress(int progress) {
                callback.onProgress(progress);
            }
        };

        // Only the constructor is called here; the listener carries every result back.
        new DownloadHelper(url, saveDir, zipPath, downloadListener);

    }
}
