/*
 * Shows the offer to download an optional feature, named by the "feature_name" argument, with a
 * description panel and a download-progress panel. onCreate reads the name, onViewCreated binds
 * the buttons and texts, logs the display and starts the install if installRequested is set. Every
 * close path goes through closeDialog, which calls onCancel to notify the DismissListener and then
 * dismisses. Only the "Card3D" feature gets texts; any other name closes the dialog while its
 * views are being bound. User actions go to GridDynamicFeatureReport as numeric codes and to the
 * Crashlytics log.
 */
package com.bravonex.app.dynamicfeatures;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.bravonex.app.R;
import com.bravonex.app.infoc.gridplus.GridDynamicFeatureReport;
import com.bravonex.baselib.util.CrashlyticsUtils;

public class DynamicFeatureInstallDialog extends DialogFragment {

    /**
     * Included in the Crashlytics line written when cancel is tapped during a download.
     */
    private int session = 0;
    private DismissListener listener;
    private String featureName;
    private boolean installRequested;
    boolean canceled = false;
    boolean downloadStarted = false;
    private ConstraintLayout descriptionRoot, downloadingRoot;
    private TextView statusText;
    private ProgressBar progressBar;

    /**
     * Called from onCancel, so it fires for every closeDialog call and also when the dialog itself
     * is cancelled.
     */
    public interface DismissListener {
        void onDismiss();
    }

    public void setDismissListener(DismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments featureName stays null, which counts as not "Card3D": texts stay
            // empty, the dialog closes and reports use feature type 0.
            featureName = getArguments().getString("feature_name");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_dynamic_feature_install, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Action code 1 is logged after binding, even when bindViews has already closed the dialog
        // for an unknown feature.
        if (installRequested) {
            startInstall();
        }
        logAction((byte) 1);
        CrashlyticsUtils.log("[DF]Dialog displayed : " + featureName);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    private void bindViews(View view) {
        // The transparent background and the outside-touch rule are applied only when the dialog
        // has a window.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
            getDialog().setCanceledOnTouchOutside(false);
        }

        descriptionRoot = view.findViewById(R.id.feature_description_root);
        downloadingRoot = view.findViewById(R.id.feature_downloading_root);

        TextView tvTitle = view.findViewById(R.id.title);
        TextView tvDesc =view.findViewById(com.facebook.R.id.content);
        Button btnCta = view.findViewById(R.id.btn_cta);
        Button btnLater = view.findViewById(R.id.btn_later);

        statusText = view.findViewById(R.id.tvDownloadStatus);
        progressBar = view.findViewById(R.id.downloadProgress);

        Button btnCancel = view.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logAction((byte) 4);
                // Passes false, so this path logs code 4 only and not the cancel code 3.
                closeDialog(false);
                CrashlyticsUtils.log("[DF]Click cancel when downloading, session : " + session);
            }
        });

        btnCta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logAction((byte) 2);
                // Code 2 is logged before startInstall runs.
                startInstall();
                CrashlyticsUtils.log("[DF]Click install");
            }
        });

        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later, the close button and the back key all pass true, so each logs code 3
                // before closing.
                closeDialog(true);
                CrashlyticsUtils.log("[DF]Click later");
            }
        });

        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog(true);
                CrashlyticsUtils.log("[DF]Click close");
            }
        });

        // Returning true for every key means the dialog's own key handling, including its default
        // back behaviour, never runs; only the back key closes it through closeDialog.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    closeDialog(true);
                    CrashlyticsUtils.log("[DF]Click back key");
                }
                return true;
            }
        });

        // The name match is exact and case-sensitive; only "Card3D" gets the title, tip text and
        // button labels.
        boolean is3DCard = TextUtils.equals("Card3D", this.featureName);
        String title = "";
        String content = "";
        String ctaText = "";
        String laterText = "";
        if (is3DCard) {
            title = getString(R.string.function_name_3dcard);
            content = getString(R.string.dynamic_feature_tips, "2.5");
            ctaText = getString(R.string.dynamic_feature_confirm_btn);
            laterText = getString(R.string.dynamic_feature_cancel_btn);
        } else {
            // Closes the dialog while views are still being bound; the lines below then set the
            // empty strings on the views.
            closeDialog(false);
        }
        tvTitle.setText(title);
        tvDesc.setText(content);
        btnCta.setText(ctaText);
        btnLater.setText(laterText);
    }

    /**
     * onCancel is called directly so the listener is notified even on programmatic closes;
     * dismissAllowingStateLoss lets the close happen after state has been saved.
     */
    private void closeDialog(boolean isCancel) {
        if (isCancel) {
            logAction((byte) 3);
        }
        onCancel(getDialog());
        dismissAllowingStateLoss();
    }

    /**
     * Action codes in use: 1 shown, 2 install tapped, 3 closed by later, close or back, 4 cancel
     * tapped while downloading.
     */
    private void logAction(byte action) {
        // 1 for the 3D card feature, 0 for anything else
        byte featureType = (byte) 1;
        if (!TextUtils.equals("Card3D", this.featureName)) {
            featureType = (byte) 0;
        }
        GridDynamicFeatureReport.report(featureType, action);
    }

    private void startInstall() {
    }
}
