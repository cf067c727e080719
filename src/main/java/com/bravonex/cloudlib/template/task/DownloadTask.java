/*
 * Background worker for one template request. doInBackground picks the work by the request code
 * and reports through the weakly held handler. download streams the archive to its save path while
 * publishing progress, and onPostExecute settles the progress on the main thread. The running
 * OkHttp call sits in a volatile field so cancelDownload can abort it from another thread.
 */
package com.bravonex.cloudlib.template.task;

import android.content.Context;
import android.text.TextUtils;

import com.bravonex.baselib.common.AsyncTaskBase;
import com.bravonex.baselib.http.HttpClient;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.cloudlib.template.LocalTemplateChecker;
import com.bravonex.cloudlib.template.TemplateContainer;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs one template request off the main thread and posts a TemplateEvent (8978): 176 deletes the
 * downloaded files, 177 loads the unpacked template for the editor, 178 downloads and unpacks it.
 * 4354 is posted without network, 4352 without room.
 */
public class DownloadTask extends TemplateTask<TemplateMessageFactory, Void> {
    /**
     * Held weakly, so a queued task keeps neither the Context nor the handler alive; if either is
     * gone, the task returns without posting anything.
     */
    private final WeakReference<Context> contextRef;
    private final WeakReference<TemplateHandler> handlerRef;
    private volatile Call call;
    private TemplateInfo info;

    public DownloadTask(WeakReference<Context> contextRef, WeakReference<TemplateHandler> handlerRef) {
        this.contextRef = contextRef;
        this.handlerRef = handlerRef;
    }

    public void execute(TemplateMessageFactory factory) {
        executeOnExecutor(AsyncTaskBase.THREAD_POOL_EXECUTOR, new TemplateMessageFactory[]{factory});
    }

    @Override
    protected Void doInBackground(TemplateMessageFactory... params) {
        TemplateMessageFactory factory = params != null && params.length > 0 ? params[0] : null;
        TemplateHandler handler = handlerRef.get();
        if (factory == null || factory.holder == null || handler == null || contextRef.get() == null) return null;
        info = factory.holder;
        if (factory.code == 176) {
            sendMessage(handler, 8978, TemplateEvent.of(info, 176, TemplateManager.getInstance().deleteResource(info, true)));
        } else if (factory.code == 177) {
            TemplateContainer container = TemplateContainer.load(new File(info.getDecompressedPath()), ResourceLockUtils.isIapResource(info));
            // The current template id changes only when the container loaded.
            if (container != null) LocalTemplateChecker.setCurrentTemplateId(info.getTemplateId());
            // On success the payload is the TemplateContainer, on failure the TemplateInfo, so a
            // handler must check success before casting.
            sendMessage(handler, 8978, container != null ? TemplateEvent.of(container, 177, true) : TemplateEvent.of(info, 177, false));
        } else if (factory.code == 178) {
            // Each failed precondition posts its own message and returns, so no 178 event follows
            // it.
            if (!isNetworkAvailable()) {
                sendMessage(handler, 4354, null);
                return null;
            }
            if (!ensureDirWritable()) {
                sendMessage(handler, 4352, null);
                return null;
            }
            sendMessage(handler, 8978, TemplateEvent.of(info, 178, download(info)));
        }
        return null;
    }

    private boolean download(TemplateInfo info) {
        // An empty archive URL fails at once, before any file is touched.
        if (TextUtils.isEmpty(info.archivesUrl)) return false;
        File zip = new File(info.getSavePath());
        try {
            // Kept in the field so cancelDownload can cancel the blocking execute or read from
            // another thread.
            call = HttpClient.getInstance().getClient().newCall(new Request.Builder().url(info.archivesUrl).build());
            try (Response response = call.execute()) {
                if (!response.isSuccessful() || response.body() == null) return false;
                long length = response.body().contentLength();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(zip)) {
                    byte[] buf = new byte[16384];
                    long total = 0;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (isCancelled()) break;
                        out.write(buf, 0, n);
                        total += n;
                        // Progress is clamped to 1..99 and sent only when the length is known. Of
                        // 200000 bytes, 500 read gives 0, raised to 1, and 16384 read gives 8. The
                        // value 100 is left to onPostExecute.
                        if (length > 0) publishProgress((int) Math.max(1, Math.min(99, total * 100 / length)));
                    }
                }
            }
            // A cancelled download fails even if every byte arrived; success also needs both the
            // unpack and the archive check to pass.
            boolean ok = !isCancelled() && LocalTemplateChecker.unpack(info, zip.getPath())
                    && LocalTemplateChecker.isValidArchive(info, info.getDecompressedPath());
            if (ok) info.setArchiveInfo(TemplateInfo.RESOURCE_STATE_OK, zip.getPath());
            return ok;
        } catch (Exception e) {
            return false;
        } finally {
            call = null;
            // The archive file is removed after a cancel or when it is missing or empty.
            if (isCancelled() || !zip.exists() || zip.length() == 0) zip.delete();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (info != null && values != null && values.length > 0) info.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after the work; progress ends at 100 or 0, depending on whether
        // the template now counts as downloaded.
        if (info != null && info.getLocalState() > 0) {
            info.setProgress(TemplateManager.getInstance().isDownloaded(info) ? 100 : 0);
        }
    }

    public void cancelDownload() {
        if (!isCancelled()) cancel(true);
        // The field is read once into a local, since the download's finally block may set it to
        // null between the check and the cancel.
        Call c = call;
        if (c != null) c.cancel();
    }

}
