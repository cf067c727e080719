/*
 * Base for controllers that run a share-result screen inside a NewShareActivity, declaring hooks
 * that match the activity's lifecycle, result, new-intent, back-press and refresh callbacks.
 * parseIntent fills shareInfo and entry. The close callback of showResultAd then reads entry to
 * decide how the screen exits. Both finish helpers set the activity result before closing it.
 */
package com.bravonex.app.cloud.share.newshare;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.bravonex.ad.banner.ResultAdManager;
import com.bravonex.app.MainPage;
import com.bravonex.app.infoc.gridplus.GridNewResultPage;
import com.bravonex.app.release.ImageSelector;
import com.bravonex.app.release.ImageSelectorWithLayout;

public abstract class NewShareController implements View.OnClickListener {

    protected String entry = "";
    protected NewShareInfoItem shareInfo;
    protected NewShareActivity activity;
    protected View view;

    public NewShareController(NewShareActivity activity) {
        this.activity = activity;
    }

    public abstract void init();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onNewIntent(Intent intent);

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();

    public abstract void onBackPressed();

    public abstract void onRefresh();

    public void finish(int resultCode) {
        finish(resultCode, null);
    }

    /**
     * The one-argument setResult is used when no intent is given, so no data is attached; in both
     * cases the activity then finishes.
     */
    protected void finish(int resultCode, Intent intent) {
        if (intent != null) {
            activity.setResult(resultCode, intent);
        } else {
            activity.setResult(resultCode);
        }
        activity.finish();
    }

    /**
     * Returns false when the intent has no NewShareInfoItem under "share_info". entry is still
     * read and becomes null if the extra is absent, which the close callback handles through
     * TextUtils.isEmpty.
     */
    protected boolean parseIntent(Intent intent) {
        shareInfo = NewShareInfoItem.fromIntent(intent);
        entry = intent.getStringExtra("entry");
        return shareInfo != null;
    }

    /**
     * Always returns true. Only closing the ad acts; clicks and failures are ignored.
     * resultOnClose matters only when entry is empty.
     */
    protected boolean showResultAd(final boolean resultOnClose) {
        ResultAdManager.INSTANCE.showResultPage(activity, new ResultAdManager.AdActionCallback() {
            @Override
            public void onClicked() {

            }

            @Override
            public void onClosed() {
                if (!TextUtils.isEmpty(entry)) {
                    // Both image selector entries finish with result 34816 and an intent for
                    // MainPage that carries the try-again values. The video editor stub entry
                    // finishes with 34816 and no data. Any other non-empty entry leaves the
                    // activity open.
                    if (entry.equals(ImageSelector.class.getSimpleName()) || entry.equals(ImageSelectorWithLayout.class.getSimpleName())) {
                        Intent intent = new Intent(activity, MainPage.class);
                        intent.putExtra("try_again_fun", GridNewResultPage.getDefaultPageType());
                        intent.putExtra("try_again_filter", GridNewResultPage.getFilterCount(true));
                        intent.putExtra("try_again_filter_tab", GridNewResultPage.getEyefaceCount());
                        finish(34816, intent);
                    } else if (CrossProcessVideoEditorStubActivity.class.getSimpleName().equals(entry)) {
                        activity.setResult(34816);
                        activity.finish();
                    }
                } else {
                    // With no entry, resultOnClose chooses between finishing with result 34816 and
                    // finishing with whatever result the activity already had.
                    if (resultOnClose) {
                        finish(34816);
                    } else {
                        activity.finish();
                    }
                }
            }

            @Override
            public void onFailed() {

            }
        }, 0);
        return true;
    }

    protected NewShareInfoItem getShareInfo() {
        return shareInfo;
    }
}
