/*
 * Starts a sticker list fetch and may reveal a sticker entry view when the result arrives. The
 * fetch runs only for an EditorActivity host, with network available, a non-null entry view and
 * the sticker entry state flag in AppPreferences false; resetStickerFlag clears that flag.
 * StickerLoadCallback caches the locked stickers and asks StickerCountStore whether the entry
 * should be shown.
 */
package com.bravonex.app.release;

import android.view.View;

import com.bravonex.app.resources.sticker.StickerList;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.sticker.StickerUtils;
import com.bravonex.app.utils.StickerCountStore;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.resources.ResourceCallback2;

import java.lang.ref.WeakReference;

public class FragmentCommon extends CommonBaseFragment {
    protected void loadStickerPanel(View rootView, View extraView, View restoredView) {
        if (getActivity() == null || !(getActivity() instanceof EditorActivity)) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            return;
        }
        EditorActivity activity = (EditorActivity) getActivity();
        if (extraView != null && !AppPreferences.getInstance().isStickerEntryStates()) {
            StickerResourceManager.getInstance().fetchResources(3,
                    0, 100, true, StickerList.class,
                    new StickerLoadCallback(activity, this, extraView));
        }
    }


    public static void resetStickerFlag() {
        AppPreferences.getInstance().setStickerEntryStates(false);
    }

    /**
     * Holds the activity, fragment and entry view only through weak references, so a slow fetch
     * does not keep them alive. onSuccess gives up if any of them is gone or the fragment reports
     * isUnavailable.
     */
    static class StickerLoadCallback implements ResourceCallback2<StickerList> {
        private WeakReference<EditorActivity> activityRef;
        private WeakReference<FragmentCommon> fragmentRef;
        private WeakReference<View> viewRef;


        public StickerLoadCallback(EditorActivity activity, FragmentCommon fragment, View view) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onSuccess(StickerList result) {
            EditorActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            FragmentCommon fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            View stickerEntry = viewRef.get();
            if (stickerEntry == null) {
                return;
            }

            if (fragment.isUnavailable()) {
                return;
            }

            if (result == null || result.isEmpty()) {
                return;
            }

            // Keeps only the package name of the first sticker whose type is 2, so the string is
            // that name or empty. Its hashCode is what StickerCountStore checks.
            StringBuilder builder = new StringBuilder(1000);
            for (StickerInfo info : result) {
                if (info.type == 2) {
                    builder.append(info.packageName);
                    break;
                }
            }

            StickerUtils.saveCachedStickers(StickerUtils.selectLockedStickers(result));
            // The entry is shown when that check returns false or stickers are not enabled.
            boolean needSelect = !StickerCountStore.matchOrSelectSticker(builder.toString().hashCode())
                    || !StickerCountStore.isStickerEnabled();

            if (needSelect) {
                // Posting to the view runs the change on the UI thread, and the StickerView check
                // happens at that later point. Showing the entry also clears the enabled flag.
                stickerEntry.post(new Runnable() {
                    @Override
                    public void run() {

                        if (activity.isFragmentShowing("StickerView")) {
                            return;
                        }

                        stickerEntry.setVisibility(View.VISIBLE);
                        StickerCountStore.setStickerEnabled(false);
                    }
                });
            }
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onError(int status, Exception e) {

        }
    }

}
