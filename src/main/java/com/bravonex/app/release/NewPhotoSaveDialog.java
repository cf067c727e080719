/*
 * Save-options dialog shown over EditorActivity, with resolution and format pickers, the save
 * path, and a native ad when one is cached and allowed. setOptions must be called before the view
 * is built, because setupViews passes its flags to the pickers. Every close path calls the host's
 * onSaveDialogClosed once. Back key, outside tap and system cancel report completed false; the
 * save button keeps completed true and first clears exitOnSave. Analytics events are sent on show,
 * on the ad decision and on save. The host must be an EditorActivity because activity is cast to
 * it.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bravonex.ad.loader.PGAdDispatcher;
import com.bravonex.ad.loader.SaveDialogNativeAdmobAdLoader;
import com.bravonex.app.R;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.infoc.gridplus.SavePopupReport;
import com.bravonex.app.infoc.gridplus.grid_edit_android;
import com.bravonex.app.release.editpage.SaveDialogAdmobAdView;
import com.bravonex.baselib.common.BuildConfigHelper;
import com.bravonex.baselib.release.AdIdUtils;
import com.bravonex.baselib.util.AppPrefUtils;

public class NewPhotoSaveDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Set by setSavePath; reportSaveEvent turns it into 1 (changed) or 2 (unchanged).
     */
    private boolean pathChanged;
    private TextView dpText;
    private Activity activity;
    //质量选项
    private SaveOptionPicker dpHelper;
    //格式选项
    private SaveOptionPicker formatHelper;
    private int screenWidth;
    private boolean dpEnabled = false;
    private boolean formatEnabled = false;
    private SaveDialogAdmobAdView adView;
    private SaveDialogNativeAdmobAdLoader admobLoader;
    private boolean completed = true;
    /**
     * Starts equal to canUseDpFeature and is cleared by the save button before the host is
     * notified.
     */
    private boolean exitOnSave = false;

    private TextView pathView;
    private String savePath;
    private boolean largeScreen = false;

    /**
     * Why no ad was shown: 24 when the preference disables ads, 1 when no ad is cached, and 0
     * otherwise, including premium users.
     */
    private byte adReason;

    public void setOptions(boolean canUseDpFeature, boolean canUseFormatFeature) {
        dpEnabled = canUseDpFeature;
        exitOnSave = canUseDpFeature;

        formatEnabled = canUseFormatFeature;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        activity = getActivity();
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View main = layoutInflater.inflate(R.layout.new_savedialog_main, viewGroup, false);
        // Must come before setupViews, which queries the loader's cache.
        loadAdLoader();
        setupViews(main);
        new grid_edit_android(grid_edit_android.getPageTypeFromMode(), (byte) 31, -1, (byte) -1).reportNow();
        return main;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style must be set before super builds the dialog, or it has no effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog);
        return super.onCreateDialog(savedInstanceState);
    }

    private void loadAdLoader() {
        admobLoader = (SaveDialogNativeAdmobAdLoader) PGAdDispatcher.INSTANCE.getAdmobAdLoader("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }

    private void setupViews(View main) {
        // The back key is consumed and routed to dismissAndCancel, so the host gets the closed
        // callback from there and not from onCancel.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissAndCancel();
                    return true;
                }
                return false;
            }
        });

        // A tap on the root outside the frame cancels; the frame's empty listener consumes taps
        // inside it so they do not reach the root.
        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAndCancel();
            }
        });

        View dialogFrame = main.findViewById(R.id.dialog_frame);
        dialogFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        largeScreen = DeviceInfo.isLargeScreen(activity);
        // Widths of 1080 px or more count as large even when DeviceInfo says otherwise.
        if (largeScreen || screenWidth >= 1080) {
            largeScreen = true;
        }

        dpText = (TextView) main.findViewById(R.id.savedialog_dp);
        TextView formatText = (TextView) main.findViewById(R.id.savedialog_jpg);

        View resView = main.findViewById(R.id.save_resolution_container);
        View formatView = main.findViewById(R.id.save_format_container);
        resView.setOnClickListener(this);
        formatView.setOnClickListener(this);

        dpHelper = new SaveOptionPicker(activity, dpText, false, dpEnabled, formatEnabled, screenWidth, largeScreen);
        formatHelper = new SaveOptionPicker(activity, formatText, true);

        savePath = PathUtil.getSavePath(activity);
        pathView = main.findViewById(R.id.savedialog_savepath);
        pathView.setText(savePath);

        LinearLayout pathLayout = (LinearLayout) main.findViewById(R.id.savedialog_pathlayout);
        pathLayout.setOnClickListener(this);

        View cancel = main.findViewById(R.id.save_btn);
        cancel.setOnClickListener(this);

        FrameLayout adViewContainer = (FrameLayout) main.findViewById(R.id.dialog_ad_view);

        // The ad is shown only when the preference allows it, an ad is cached and the user is not
        // premium; when the preference is off, the cache is not queried.
        boolean isAdReady = AppPrefUtils.isSaveDialogAdEnabled()
                && admobLoader.hasAdInCache()  // 广告缓存
                && !IabUtils.isPremiumUser(); // 非高级用户

        if (isAdReady) {
            // insert ad view
            new SavePopupReport((byte) 1, (byte) 0, (byte) 0).report();
            adView = new SaveDialogAdmobAdView(getContext());
            adViewContainer.addView(adView);
            adViewContainer.setVisibility(View.VISIBLE);

            // The upper-rounded background lets the ad container sit flush below the frame.
            dialogFrame.setBackgroundResource(R.drawable.dialog_upper_rounded_6dp_bg);

            if (BuildConfigHelper.isDebug()) {
                Toast.makeText(getContext(), "ad loaded by " + AdIdUtils.getLastSegment(adView.getMediationClassName()),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // 不显示广告
            adReason = 0;
            if (!AppPrefUtils.isSaveDialogAdEnabled()) {
                adReason = 24;
            } else if (!admobLoader.hasAdInCache()) {
                adReason = 1;
            }
            new SavePopupReport((byte) 2, adReason, (byte) 0).report();

            adViewContainer.setVisibility(View.GONE);
            dialogFrame.setBackgroundResource(R.drawable.rect_white_r6);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_format_container:
                if (formatHelper != null)
                    formatHelper.showPicker();
                break;
            case R.id.save_resolution_container:
                if (dpHelper != null) {
                    dpHelper.showPicker();
                }
                break;
            case R.id.savedialog_pathlayout:
                if (activity != null) {
                    final String state = Environment.getExternalStorageState();
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        Intent intent = new Intent(activity, PathSelector.class);
                        intent.putExtra("isFromDialogFragment", true);
                        if (getActivity() != null) {
                            // Started from the activity, so result 52225 arrives in the activity,
                            // not in this fragment; setSavePath is how the new path gets shown
                            // here.
                            getActivity().startActivityForResult(intent, 52225);
                        }
                    } else {
                        Toast.makeText(activity, R.string.sd_card_unmounted_warning, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.save_btn:
                // Cleared before saveAndDismiss so the host receives exitOnSave false on a save.
                exitOnSave = false;
                saveAndDismiss();
                ((EditorActivity) activity).onSaveClicked(false);
                reportSaveEvent();
                new grid_edit_android(grid_edit_android.getPageTypeFromMode(), (byte) 32, -1, (byte) -1).reportNow();
                break;
        }
    }

    protected void setSavePath(String path) {
        if (pathView != null)
            pathView.setText(path);

        // An empty path leaves pathChanged as it was; otherwise it compares with the path shown
        // when the dialog opened.
        if (!TextUtils.isEmpty(path)) {
            pathChanged = !path.equals(savePath);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        completed = false;
        ((EditorActivity) activity).onSaveDialogClosed(completed, exitOnSave);
        super.onCancel(dialog);
    }

    @Override
    public void dismissAllowingStateLoss() {
        // Skips dismissal when the fragment has no manager, e.g. before it is attached or after it
        // is removed.
        if (getFragmentManager() != null) {
            super.dismissAllowingStateLoss();
        }
    }

    /**
     * Unlike saveAndDismiss, this also destroys the ad view.
     */
    private void dismissAndCancel() {
        completed = false;
        ((EditorActivity) activity).onSaveDialogClosed(completed, exitOnSave);
        if (adView != null) {
            adView.destroy();
        }
        dismissAllowingStateLoss();
    }

    private void saveAndDismiss() {
        ((EditorActivity) activity).onSaveDialogClosed(completed, exitOnSave);
        dismissAllowingStateLoss();
    }

    private void reportSaveEvent() {
        byte clickComponent;
        byte pathChange = pathChanged ? (byte) 1 : (byte) 2;
        // Component 3 marks the save-button click; the report also carries the path-change flag.
        clickComponent = (byte) 3;
        new SavePopupReport(clickComponent, (byte) 0, pathChange).report();
    }
}
