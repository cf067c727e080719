/*
 * Shows one image file full-screen in a dialog and offers to open it in another app. onCreateView
 * works out a target size from the screen height minus the status bar and a title bar. loadImage
 * then decodes the bitmap on a worker thread through ThumbnailLoader and posts message 0 to
 * loadHandler. On the main thread, loadHandler hides the progress bar and shows the bitmap. Going
 * back, pausing, or finding no viewer app for the "others" button all recycle the bitmap through
 * clearPreview and dismiss the dialog. setImagePath must be called before the view is created,
 * because onCreateView loads imagePath right away.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.baselib.image.ThumbnailLoader;
import com.bravonex.cloudlib.common.UriUtils;

import java.io.File;

public class ImagePreviewDialogFragment extends DialogFragment implements View.OnClickListener {

    private ImageView previewImage;
    private ImageView previewImageGreen;
    private TextView previewCount;
    private TextView selectedText;
    private View backButton;
    private TextView othersButton;
    private ProgressBar progressBar;
    private RelativeLayout previewLayout;
    /**
     * The decoded image this dialog owns; the loader thread assigns it, and loadImage and
     * clearPreview recycle it.
     */
    private Bitmap bitmap;
    private String imagePath;
    /**
     * Target decode size, first taken from display metrics and then replaced by the layout's
     * measured size once an image is shown.
     */
    private int previewWidth;
    private int previewHeight;
    private boolean loaded;

    public void setImagePath(String path) {
        imagePath = path;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        clearPreview();
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_preview_dialog, container, false);

        if (AppConfig.mode == 8) {
            view.setBackgroundResource(R.drawable.bg_merge_repeat);
        }
        initViews(view);
        previewWidth = getResources().getDisplayMetrics().widthPixels;

        // Cache the status bar height once it can be measured
        if (AppConfig.statusBarHeight == 0) {
            Rect rect = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // A top of 0 means the window has not been laid out yet, so the cache stays 0 and the
            // next creation tries again.
            if (rect.top > 0) {
                AppConfig.statusBarHeight = rect.top;
            }
        }
        // For example, a 1920 px display with a 72 px status bar and a 144 px title gives 1920 -
        // 72 - 144 = 1704 px.
        previewHeight = getResources().getDisplayMetrics().heightPixels - AppConfig.statusBarHeight - getResources().getDimensionPixelSize(R.dimen.image_selector_title2Lo_height);
        loadImage(imagePath, previewWidth, previewHeight);
        return view;
    }

    private void initViews(View rootView) {
        selectedText = (TextView) rootView.findViewById(R.id.text_selected);
        backButton = rootView.findViewById(R.id.btn_back);
        othersButton = (TextView) rootView.findViewById(R.id.btn_others);
        previewImage = (ImageView) rootView.findViewById(R.id.preview_image);
        previewImageGreen = (ImageView) rootView.findViewById(R.id.preview_image_green);
        previewCount = (TextView) rootView.findViewById(R.id.preview_image_count);
        previewLayout = (RelativeLayout) rootView.findViewById(R.id.preview_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        previewImageGreen.setVisibility(View.GONE);
        previewCount.setVisibility(View.GONE);
        // The top bar and title text go to the default case in onClick, so clicks on them are
        // consumed and do nothing.
        rootView.findViewById(R.id.preview_topbar).setOnClickListener(this);
        backButton.setOnClickListener(this);

        othersButton.setVisibility(View.VISIBLE);
        othersButton.setOnClickListener(this);

        selectedText.setText(R.string.video_edit_preview);
        selectedText.setOnClickListener(this);
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment, which
     * lets handleMessage touch views after the worker thread finishes.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    loaded = true;
                    // A null bitmap means decoding failed or clearPreview ran first; the image
                    // then stays empty.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        previewImage.setImageBitmap(bitmap);
                        int w = previewLayout.getMeasuredWidth();
                        int h = previewLayout.getMeasuredHeight();
                        // Before layout the measured size is 0, so the screen-based estimate is
                        // kept.
                        if (w > 0 && h > 0) {
                            previewWidth = w;
                            previewHeight = h;
                        }
                    } else {
                        previewImageGreen.setVisibility(View.GONE);
                        previewCount.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void loadImage(final String path, final int width, final int height) {
        if (previewImage != null) {
            // The view is detached before the old bitmap is recycled, because drawing a recycled
            // bitmap throws.
            previewImage.setImageBitmap(null);
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loaded = false;
                bitmap = ThumbnailLoader.getInstance().loadBitmap(path, width, height);
                Message m = Message.obtain();
                m.what = 0;
                loadHandler.sendMessage(m);
            }
        });
        thread.start();
    }

    /**
     * The file is passed as a URI from UriUtils with a generic image type; if no app can handle
     * it, the dialog closes instead.
     */
    private void openImage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(UriUtils.getUriForFile(new File(imagePath)), "image/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            clearPreview();
            dismissAllowingStateLoss();
        }
    }

    protected void clearPreview() {
        if (previewImage != null) {
            previewImage.setImageBitmap(null);
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // Nulling the field sends a later load message to the else branch, so a recycled bitmap is
        // never set on the view.
        bitmap = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                clearPreview();
                dismissAllowingStateLoss();
                break;
            case R.id.btn_others:
                openImage();
                break;
            default:
                break;
        }
    }
}
