/*
 * Shows a modal progress dialog for video processing, with a percentage label, a progress bar and
 * a single cancel button. The constructor inflates the layout, binds both views and shows the
 * dialog at once. Callers then push values through setProgress and close it with dismiss or the
 * button, which first notifies the optional CancelCallback.
 */
package com.bravonex.app.video;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravonex.app.R;

public class VideoSaveDialog {

        private Context context;
        private TextView progressText;

        private ProgressBar progressBar;

        private AlertDialog dialog;

        /**
         * Null until setCancelCallback is called, so a cancel tap before then only dismisses the
         * dialog.
         */
        private CancelCallback cancelCallback;

        public VideoSaveDialog(Context context) {
            this.context = context;
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.video_save_dialog, null);
            bindViews(view);
            // The dialog is not cancelable, so back presses and outside touches leave it open; it
            // closes only through the button or dismiss().
            dialog = new AlertDialog.Builder(this.context)
                    .setTitle(R.string.video_processing)
                    .setView(view)
                    .setPositiveButton(R.string.base_download_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int position) {
                                    if (cancelCallback != null) {
                                        cancelCallback.onCancel();
                                    }
                                    VideoSaveDialog.this.dialog.dismiss();
                                }
                            })
                    .setCancelable(false)
                    .create();
            dialog.show();
        }

        public void setCancelCallback(CancelCallback callback) {
            cancelCallback = callback;
        }

        private void bindViews(View view) {
            progressBar = view.findViewById(R.id.video_saving_progress);
            progressText = view.findViewById(R.id.video_save_text_progress);
        }

        public void dismiss() {
            this.dialog.dismiss();
        }

        /**
         * Writes the same value to the label and the bar, for example 42 shows "42%". The views
         * are bound in the constructor, so this works right after construction.
         */
        public void setProgress(int progress) {
            progressText.setText(progress + "%");
            progressBar.setProgress(progress);
        }

        public interface CancelCallback {
            void onCancel();
        }
    }
