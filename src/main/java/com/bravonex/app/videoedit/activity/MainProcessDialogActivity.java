/*
 * Hosts a dialog passed in by the caller and turns the user's choice into an activity result.
 * start() puts a Parcelable under "extra_resource_info", and onCreate reads it back through
 * parseDialog. When the extra is a DialogHost it is shown; otherwise the activity finishes at once
 * with RESULT_CANCELED. The same extra also drives extra setup: a FilterGroupInfo subscribes to
 * ResourceInfoHolder events on RxBus, and a StickerInfo or BackgroundResourcesInfo gets a rewarded
 * ad loader that callers read through getAdLoader. The activity ends with RESULT_OK on a save
 * request, RESULT_CANCELED on cancellation, or RESULT_OK plus the prepared filter group once a
 * resource event arrives.
 */
package com.bravonex.app.videoedit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewStub;

import androidx.fragment.app.Fragment;

import com.bravonex.ad.loader.ToponRewardedAdLoader;
import com.bravonex.app.R;
import com.bravonex.app.release.ParentActivity;
import com.bravonex.app.release.VideoGridSaveDialog;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.baselib.bus.DisposableManager;
import com.bravonex.baselib.bus.RxBus;
import com.bravonex.baselib.dialogs.DialogHost;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceInfoHolder;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public class MainProcessDialogActivity extends ParentActivity implements VideoGridSaveDialog.DialogListener, MainProcessCallback {
    /**
     * The dialog shown in onCreate, also used to find its fragment by tag when forwarding results;
     * null when the extra was not a DialogHost.
     */
    private DialogHost dialog;
    private ViewStub loadingStub;
    private ToponRewardedAdLoader rewardedAdLoader;
    /**
     * Subscription to ResourceInfoHolder events; non-null only after a FilterGroupInfo extra, and
     * it also serves as the guard against subscribing twice.
     */
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_process_dialog);
        loadingStub = findViewById(R.id.cloudlib_loading_stub);

        // parseDialog does its per-type setup (event subscription, ad loader) before this null
        // check, so that setup has already run when the activity then finishes as cancelled.
        DialogHost dlg = parseDialog(getIntent());
        dialog = dlg;
        if (dlg != null) {
            dlg.onDlgShow(this);
        } else {
            finishWithResult(RESULT_CANCELED);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops handleResourceInfo from running for a destroyed activity; the field is
        // cleared so no live subscription is referenced afterwards.
        if (disposable != null) {
            DisposableManager.add(this.disposable);
            disposable.dispose();
            disposable = null;
        }
        rewardedAdLoader = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10001 is routed, and only to the fragment registered under the
        // dialog's tag; other codes or a missing fragment get no further handling here.
        if (requestCode == 10001 && dialog != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(dialog.getFragmentTag());
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onDismissed(boolean processed, boolean remindSetting) {
    }

    /**
     * Returns the extra as a DialogHost, or null when the intent is null, has no such extra, or
     * carries another type; the instanceof checks before the return also run the per-type setup.
     */
    private DialogHost parseDialog(Intent intent) {
        if (intent == null) {
            return null;
        }

        Parcelable extra = intent.getParcelableExtra("extra_resource_info");

        if (extra instanceof FilterGroupInfo) {
            subscribeResourceEvents();
        }

        if (extra instanceof StickerInfo) {
            rewardedAdLoader = getRewardedAdLoader("YOUR_TOPON_PLACEMENT_ID");
        } else if (extra instanceof BackgroundResourcesInfo) {
            rewardedAdLoader = getRewardedAdLoader("YOUR_TOPON_PLACEMENT_ID");
        }

        if (extra instanceof DialogHost) {
            return (DialogHost) extra;
        }

        return null;
    }

    private void finishWithResult(int resultCode) {
        finishWithResult(resultCode, null);
    }

    /**
     * Each result this activity produces is set through here, with or without data, right before
     * finish().
     */
    private void finishWithResult(int resultCode, Intent data) {
        if (data == null) {
            setResult(resultCode);
        } else {
            setResult(resultCode, data);
        }

        finish();
    }

    /**
     * A null activity makes this a no-op; the extra is stored under the key parseDialog reads, and
     * the result reaches the caller's onActivityResult with the given requestCode.
     */
    public static void start(Activity activity, Parcelable extra, int requestCode) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, MainProcessDialogActivity.class);
        intent.putExtra("extra_resource_info", extra);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCancelled() {
        finishWithResult(RESULT_CANCELED);
    }

    /**
     * A save request ends the activity with RESULT_OK and no data.
     */
    @Override
    public void onSaveRequested(boolean isFirstakeAll) {
        finishWithResult(RESULT_OK);
    }

    private void subscribeResourceEvents() {
        // The null check means repeated calls keep the one existing subscription.
        if (disposable == null) {
            disposable = RxBus.getInstance()
                    .observe(ResourceInfoHolder.class)
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            handleResourceInfo((ResourceInfoHolder) o);
                        }

                        // The first ResourceInfoHolder event ends the activity either way. A
                        // FilterGroupInfo gets archieveState 2 and the holder's local path, is
                        // added to FilterGroupManager, gets its filter infos from FilterFileUtils,
                        // and is returned under "extra_resource_info". Any other resource type
                        // gives RESULT_CANCELED.
                        public void handleResourceInfo(ResourceInfoHolder infoHolder) throws Exception {
                            String path = infoHolder.getLocalPath();
                            BaseResourcesInfo resourcesInfo = infoHolder.getResourceInfo();
                            if (resourcesInfo instanceof FilterGroupInfo) {
                                FilterGroupInfo groupInfo = (FilterGroupInfo) resourcesInfo;
                                groupInfo.archieveState = 2;
                                groupInfo.archivesPath = path;
                                FilterGroupManager.getInstance().addGroup(groupInfo);
                                // Filter infos are loaded only after the group has its state and
                                // path set and has been added to the manager.
                                groupInfo.setFilterInfoArray(FilterFileUtils.loadInfos(groupInfo));
                                final Intent intent = new Intent();
                                intent.putExtra("extra_resource_info", groupInfo);
                                finishWithResult(RESULT_OK, intent);
                                return;
                            }

                            finishWithResult(RESULT_CANCELED);
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            handleError((Throwable) o);
                        }

                        public void handleError(Throwable throwable) throws Exception {
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                        }
                    });
        }
    }

    /**
     * Null unless the extra was a StickerInfo or BackgroundResourcesInfo, and null again after
     * onDestroy.
     */
    public ToponRewardedAdLoader getAdLoader() {
        return rewardedAdLoader;
    }
}
