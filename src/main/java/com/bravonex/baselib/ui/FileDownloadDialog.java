/*
 * Shows a modal dialog with percent progress while a file downloads, plus a retry control after
 * failure. onCreateDialog reads url, save path and decompress path from the arguments, builds the
 * AlertDialog and starts a DownloadCallbacks task on its own thread. DownloadEventForwarder turns
 * each callback into a Message for DownloadHandler on the main thread, which moves the bar, shows
 * the failure state, or dismisses and reports the saved path. Dismissing, cancelling or detaching
 * cancels the task.
 */
package com.bravonex.baselib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bravonex.baselib.R;
import com.bravonex.baselib.network.DownloadCallbacks;
import com.bravonex.baselib.network.NetworkUtils;

import java.lang.ref.WeakReference;

public class FileDownloadDialog extends DialogFragment implements View.OnClickListener {

    private static final int DOWNLOAD_SUCCESS = 52161;
    private static final int DOWNLOAD_FAILURE = 52162;
    private static final int DOWNLOAD_PROGESS = 52163;

    private View refreshView;
    private ProgressBar progressBar;
    private TextView progressText;
    private DownloadCallbacks downloader;
    private DownloadDialogListener listener;

    /**
     * Strong reference that keeps the handler alive, since the forwarder holds it only weakly.
     */
    DownloadHandler handler = null;

    /**
     * Settings go into the arguments so they survive recreation; retry decides whether the refresh
     * control gets a click listener.
     */
    static public FileDownloadDialog newInstance(String url, String fullSavePath,
            String decompressPath, boolean retry, DownloadDialogListener listener) {

        FileDownloadDialog dlg = new FileDownloadDialog();
        // The listener is stored only as a field and is not in the arguments bundle. If the fragment
        // is recreated from saved state, it is taken from the host activity when that implements it.
        dlg.listener = listener;

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("savePath", fullSavePath);
        args.putString("decompressPath", decompressPath);
        args.putBoolean("showRetry", retry);

        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (listener == null && activity instanceof DownloadDialogListener) {
            listener = (DownloadDialogListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        cancelDownload();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        handler = new DownloadHandler(this);

        Bundle args = getArguments();
        // With no activity, arguments, url or save path there is nothing to download;
        // setShowsDialog(false) stops the fragment from showing the null dialog.
        if (activity == null || activity.isFinishing() || args == null) {
            setShowsDialog(false);
            return null;
        }
        String url = args.getString("url");
        if (url == null) {
            setShowsDialog(false);
            return null;
        }

        String savePath = args.getString("savePath");
        if (savePath == null) {
            setShowsDialog(false);
            return null;
        }

        String decompressPath = args.getString("decompressPath");
        View contentView = LayoutInflater.from(activity).inflate(R.layout.base_download_dialog, null);

        refreshView = contentView.findViewById(R.id.download_refresh);
        if (args.getBoolean("showRetry")) {
            refreshView.setOnClickListener(this);
        } else {
            refreshView.setVisibility(View.GONE);
        }
        progressBar = contentView.findViewById(R.id.download_progress);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressText = contentView.findViewById(R.id.download_text_progress);

        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setView(contentView)
                .setTitle(R.string.base_download_text)
                .setPositiveButton(R.string.base_download_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelDownload();
                        dismiss();
                    }
                })
                .setCancelable(false)
                .create();

        alertDialog.setCanceledOnTouchOutside(false);
        // Hidden at start whatever showRetry says; only showFailure shows it again.
        refreshView.setVisibility(View.GONE);
        // The forwarder gets the handler, not the fragment, so the download thread holds no strong
        // path to the UI.
        downloader = new DownloadCallbacks(url, savePath, decompressPath, new DownloadEventForwarder(handler));
        downloader.setConnectTimeout(20000);
        downloader.setReadTimeout(20000);
        new Thread(downloader, "DownLoader").start();
        return alertDialog;
    }

    /**
     * Routed to dismissAllowingStateLoss so a dismiss after the activity saved its state, such as
     * on a late success message, does not throw.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Ignores clicks once the activity is gone or finishing; the refresh view is the only view
     * given this listener.
     */
    @Override
    public void onClick(View v) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (v.getId() == R.id.download_refresh) {
            retryDownload();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is told of the dismissal first, then any running task is cancelled.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed();
        }
        cancelDownload();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelDownload();
    }

    /**
     * The reference is cleared after cancel, so retryDownload does nothing until a new dialog
     * starts a task.
     */
    private void cancelDownload() {
        if (downloader != null) {
            downloader.cancel();
        }
        downloader = null;
    }

    /**
     * success true restores the normal title and false sets the failure title; nothing happens
     * before the dialog exists.
     */
    private void updateTitle(boolean success) {
        AlertDialog alertDialog = (AlertDialog)getDialog();
        if (alertDialog == null) {
            return;
        }

        if (!success) {
            alertDialog.setTitle(R.string.base_download_failed);
        } else {
            alertDialog.setTitle(R.string.base_download_text);
        }
    }

    /**
     * Needs a connection and a previous task, since the new DownloadCallbacks is built from the
     * old one; without network the no-network dialog is shown instead.
     */
    private void retryDownload() {
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            NetworkUtils.showNoNetworkDialog(getActivity());
        } else if (downloader != null) {
            downloader = new DownloadCallbacks(downloader);
            refreshView.setVisibility(View.GONE);
            progressText.setText("");
            progressBar.setProgress(0);
            ((View) progressBar.getParent()).setVisibility(View.VISIBLE);
            updateTitle(true);

            new Thread(downloader, "DownLoader").start();
        }
    }

    /**
     * Failure state: failure title, refresh shown, progress container hidden; the null checks
     * cover views that were never inflated.
     */
    private void showFailure() {
        updateTitle(false);
        if (refreshView != null) {
            refreshView.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            ((View) progressBar.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * onDownloadSuccess receives the saved path; onDialogDismissed follows every dismissal.
     */
    public interface DownloadDialogListener {
        void onDownloadSuccess(String newSavePath);
        void onDialogDismissed();
    }

    /**
     * Holds the fragment weakly so queued messages do not keep a closed fragment in memory.
     */
    private static class DownloadHandler extends Handler {
        private final WeakReference<FileDownloadDialog> mFragmentReference;

        private DownloadHandler(FileDownloadDialog fragment) {
            mFragmentReference = new WeakReference<>(fragment);
        }

        private FileDownloadDialog getDialog() {
            return mFragmentReference != null ? mFragmentReference.get() : null;
        }

        @Override
        public void handleMessage(Message msg) {
            FileDownloadDialog host = getDialog();
            if (host == null) {
                return;
            }

            // Messages arriving while the fragment is not added are dropped, so a detached
            // fragment's views are never touched.
            if (host.isAdded()) {
                switch (msg.what) {
                case DOWNLOAD_SUCCESS:
                    // Dismissal comes first, so onDownloadSuccess runs with the dialog already
                    // closing.
                    host.dismiss();
                    if (host.listener != null) {
                        host.listener.onDownloadSuccess((String) msg.obj);
                    }
                    break;
                case DOWNLOAD_FAILURE:
                    host.showFailure();
                    break;
                case DOWNLOAD_PROGESS:
                    // For example arg1 42 sets the bar to 42 of 100 and the text to 42%.
                    if (host.progressBar != null) {
                        host.progressBar.setProgress(msg.arg1);
                    }
                    if (host.progressText != null) {
                        host.progressText.setText(msg.arg1 + "%");
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Turns each task callback into a Message for the handler, moving UI work to the handler's
     * thread; events are dropped once the handler has been collected.
     */
    private static class DownloadEventForwarder implements DownloadCallbacks.DownloadListener {
        private WeakReference<DownloadHandler> refer;

        private DownloadEventForwarder(DownloadHandler handler) {
            refer =  new WeakReference<>(handler);
        }

        private void forwardMessage(Message msg) {
            DownloadHandler handler = refer == null ? null : refer.get();
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onSuccess(String newFilePath) {
            forwardMessage(Message.obtain(null, DOWNLOAD_SUCCESS, newFilePath));
        }

        @Override
        public void onFailure(int totalBytes, Exception e) {
            // totalBytes and the exception go into arg1 and obj, but DownloadHandler reads neither
            // for failures.
            forwardMessage(Message.obtain(null, DOWNLOAD_FAILURE, totalBytes, 0, e));
        }

        @Override
        public void onProgress(int percent) {
            forwardMessage(Message.obtain(null, DOWNLOAD_PROGESS, percent, 0));
        }
    }
}
