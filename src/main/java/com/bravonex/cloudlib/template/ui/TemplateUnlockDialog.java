/*
 * Shows a dialog that lets the user unlock a cloud template by watching a rewarded ad, or go
 * straight to picking photos once it is unlocked. The step field drives both the texts set in
 * refreshButtons and the branch onClick takes; values given through the setters before the view is
 * created are used by onCreateView, and callers later move the state with onAdCompleted,
 * resetToWatchVideo or setStep. Tapping the unlock button hides the dialog and plays an ad whose
 * UnlockAdCallback shows it again in the unlocked state, which posts a message to the supplied
 * TemplateHandler. A store-update subscription held between attach and detach marks the template
 * unlocked and replays the button click.
 */
package com.bravonex.cloudlib.template.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.ad.callback.ToponRewardedCallback;
import com.bravonex.ad.data.ToponRewardedDataHandle;
import com.bravonex.ad.loader.ToponRewardedAdLoader;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.store.events.StoreUpdateEvent;
import com.bravonex.baselib.bus.DisposableManager;
import com.bravonex.baselib.bus.RxBus;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.image.ImageLoadOptions;
import com.bravonex.baselib.gridlog.MaterialLog;
import com.bravonex.baselib.gridlog.PremiumPlanLog;
import com.bravonex.baselib.m.codes.GridRankUtils;
import com.bravonex.baselib.ui.PhotoGridDialogFragment;
import com.bravonex.baselib.ui.anim.ViewAnimationHelper;
import com.bravonex.cloudlib.CloudConfig;
import com.bravonex.cloudlib.CloudUrls;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.task.TemplateHandler;
import com.bravonex.cloudlib.template.task.TemplateMessageFactory;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class TemplateUnlockDialog extends PhotoGridDialogFragment implements View.OnClickListener {

    /**
     * Lets show() reach DialogFragment's private mDismissed and mShownByMe fields by reflection;
     * those fields are declared on DialogFragment, not on this subclass, so getDeclaredField has
     * to be called on this class object.
     */
    private static final Class dialogFragmentClass = DialogFragment.class;

    // 10: watch video, 20: pick photos, 30: pick photos right after the ad
    private int step = 10;
    private TemplateInfo templateInfo;
    private TemplateHandler handler;
    /**
     * Passed to MaterialLog.logApply and into each UnlockAdCallback; it stays 0 unless
     * setUnlockSource is called.
     */
    private byte unlockSource;

    private View unlockButton;
    private View bePremiumView;
    private ProgressBar progressBar;
    private TextView unlockBtnText;
    private TextView titleText;

    /**
     * Any non-zero value set through setSendFlag stops showUnlockedState from posting its message;
     * nothing in this class sets it.
     */
    private int sendFlag = 0; // record whether send unlock message already

    private Disposable disposable;
    private ToponRewardedAdLoader adLoader;

    /**
     * Handler and loader are plain fields, not entries in the arguments bundle, so a fragment
     * rebuilt by the system has them null; onClick checks handler before doing any unlock work.
     */
    public static TemplateUnlockDialog newInstance(TemplateHandler handler, ToponRewardedAdLoader adLoader) {
        TemplateUnlockDialog dlg = new TemplateUnlockDialog();
        dlg.handler = handler;
        dlg.adLoader = adLoader;
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Touches outside the dialog no longer cancel it, which leaves the close button and the
        // Back key as the ways out.
        getDialog().setCanceledOnTouchOutside(false);
        View root = inflater.inflate(R.layout.cloudlib_template_unlock, null);
        root.findViewById(R.id.unlock_close).setOnClickListener(this);

        //Image
        ImageView imageView = (ImageView) root.findViewById(R.id.unlock_image);
        if(templateInfo != null){
            ViewGroup.LayoutParams param = imageView.getLayoutParams();
            // Width is scaled by density relative to 1.5: on a 3.0-density screen a 200 px
            // thumbnail becomes round(200 * 2.0) = 400 px, and the height copies the width so the
            // image is square.
            float scale = getResources().getDisplayMetrics().density / 1.5f;
            param.width = Math.round(templateInfo.getThumbnailWidth() * scale);
            param.height = param.width;

            // Loaded with the application context, so the request is not bound to this fragment;
            // DATA caching keeps the downloaded source bytes on disk.
            Glide.with(TheApplication.getAppContext()).load(templateInfo.getThumbnailUrl()).apply(ImageLoadOptions.getDefaultOptions()).centerCrop().diskCacheStrategy(DiskCacheStrategy.DATA).into(imageView);
        }

        //Buttons
        unlockButton = root.findViewById(R.id.unlock_btn);
        unlockButton.setOnClickListener(this);
        progressBar = (ProgressBar) root.findViewById(R.id.unlock_progressbar);
        unlockBtnText = (TextView) root.findViewById(R.id.unlock_btn_text);
        //Texts
        titleText = (TextView) root.findViewById(R.id.unlock_title);

        // setup bottom link
        bePremiumView = root.findViewById(R.id.bepremiumlink);

        // Needs unlockBtnText and titleText found above, and for step 10 also bePremiumView, so it
        // has to stay after every findViewById.
        refreshButtons();

        return root;
    }

    /*package*/ void showUnlockedState(){

        //Send template unlock message
        if (sendFlag == 0) {
            // Posts message code 8977 with a payload built from code 178 (sendUnlockMessage uses
            // 177 instead), unless sendFlag was set non-zero.
            Message.obtain(handler, 8977, TemplateMessageFactory.create(178, templateInfo)).sendToTarget();
        }

        if(titleText != null){
            titleText.setText(getString(R.string.cloud_got_template));
        }
        // Unlike titleText, these views are not null-checked, so this method must only run after
        // onCreateView has filled them.
        unlockButton.setEnabled(false);
        unlockBtnText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void resetToWatchVideo(){
        // Skipped when the fragment is not attached, since getString needs a context and the views
        // may not exist.
        if (!isAdded()) {
            return;
        }

        // Back at step 10 with the button enabled and the spinner hidden, the next tap runs the ad
        // path again; the label is set to the pick-photos string.
        step = 10;

        unlockButton.setEnabled(true);
        unlockBtnText.setText(getString(R.string.cloud_pick_photos));
        unlockBtnText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void refreshButtons(){

        // Steps other than 10, 20 and 30 leave the texts from the layout untouched.
        if(step == 10){
            unlockBtnText.setText(getString(R.string.cloud_get_now));
            titleText.setText(getString(R.string.cloud_watch_video));
            showBePremiumLink();
        }else if(step == 20 || step == 30){
            unlockBtnText.setText(getString(R.string.cloud_pick_photos));
            titleText.setText(getString(R.string.cloud_got_template));
        }
    }

    private void showBePremiumLink() {
        // Premium users get no link: the view keeps the visibility the layout gives it and no
        // click listener, and no log is sent.
        if (IabUtils.isPremiumUser()) {
            return;
        }

        bePremiumView.setVisibility(View.VISIBLE);
        ViewAnimationHelper.animateIn(bePremiumView, 0, DensityUtils.dpToPx(getActivity(), -7.0F));
        bePremiumView.setOnClickListener(this);
        // An empty string is sent as the template id when templateInfo is null.
        PremiumPlanLog.report((byte) 1, (byte) 1, templateInfo == null ? "" : String.valueOf(templateInfo.getNumericId()), (byte) 2);
    }

    public void showPremiumDialog() {
        CloudConfig callback = CloudUrls.INSTANCE.getCallback();
        // The premium dialog comes from the callback held by CloudUrls; getActivity() is
        // dereferenced without a check, so this only works while attached.
        callback.showPremiumDialog(getActivity().getSupportFragmentManager(), templateInfo == null ? "" : String.valueOf(templateInfo.getNumericId()));
        PremiumPlanLog.report((byte) 11, (byte) 1, templateInfo != null ? String.valueOf(templateInfo.getNumericId()) : "", (byte) 2);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The subscription spans attach to detach, so store events that arrive while the dialog is
        // hidden behind an ad are still handled.
        subscribeStoreEvents();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        disposeSubscription();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adLoader != null) {
            adLoader.setAdCallback(null);
            adLoader = null;
        }
    }

    private void disposeSubscription() {
        if (disposable != null) {
            // The disposable is handed to DisposableManager, then disposed and cleared, so a
            // second call does nothing.
            DisposableManager.add(disposable);
            disposable.dispose();
            disposable = null;
        }
    }

    private void subscribeStoreEvents() {
        // Error and completion consumers are empty, so a failing or finished stream simply stops
        // delivering events.
        disposable = RxBus.getInstance().observe(StoreUpdateEvent.class).subscribe(new Consumer<StoreUpdateEvent>() {
            @Override
            public void accept(StoreUpdateEvent event) throws Exception {
                onStoreChanged(event);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        }, new Action() {
            @Override
            public void run() throws Exception {
            }
        });
    }

    private void onStoreChanged(StoreUpdateEvent event) throws Exception {
        if (isInvalidState()) {
            return;
        }

        // When the premium link is showing, it is removed and the unlock button gets a 24 dp
        // bottom margin instead; the cast requires the button to sit in a RelativeLayout.
        if (unlockButton != null && bePremiumView != null && bePremiumView.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) unlockButton.getLayoutParams();
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.cloudlib_dp24);
            unlockButton.setLayoutParams(params);
            bePremiumView.setVisibility(View.GONE);
        }

        // mark the template, then fire click event
        if (templateInfo != null) {
            TemplateManager.getInstance().markUnlocked(templateInfo);
        }

        if (unlockButton != null) {
            // Marking first matters: the click reaches onClick, where step 20 sends the unlock
            // message directly, while for step 10 or 30 the isUnlocked check returns before any ad
            // is shown.
            unlockButton.performClick();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setStyle only affects dialogs created after it, so it has to run before super builds the
        // Dialog.
        setStyle(STYLE_NORMAL, R.style.Theme_Dialog_NoFrame);

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.unlock_close){
            //Act like Back key
            dismissAllowingStateLoss();
        }
        else if (v.getId() == R.id.bepremiumlink) {
            showPremiumDialog();
        }
        else if(v.getId() == R.id.unlock_btn && handler != null) {
            // Logged on every tap of the unlock button, before the step is checked.
            MaterialLog.logApply(2, this.unlockSource, templateInfo.id, GridRankUtils.Resolver.getResourceRank(templateInfo), GridRankUtils.Resolver.getResourceCategory(templateInfo));

            if (step == 20) {
                // already unlocked, pick photos directly
                sendUnlockMessage();
                return;
            }

            // Any step besides 10, 20 and 30 makes the tap end here after logging.
            if (step != 10 && step != 30) {
                return;
            }

            if (templateInfo == null) {
                return;
            }

            // early return if this template is already unlocked
            if (TemplateManager.getInstance().isUnlocked(templateInfo)) {
                return;
            }

            // show ads
            if (adLoader != null) {
                FragmentActivity activity = getActivity();
                // When no ad handle is ready, the dialog stays in view and nothing is shown.
                ToponRewardedDataHandle rewardedAd = adLoader.drawHandle();
                if (activity != null && rewardedAd != null) {
                    if (getDialog() != null) {
                        // The dialog is hidden, not dismissed, so the fragment and its views
                        // survive the ad and the callback can show the same dialog again.
                        getDialog().hide();
                    }
                    // The callback holds the dialog only weakly, so an ad that outlives the
                    // fragment does not keep it in memory; each tap makes a new callback with its
                    // own rewarded flag.
                    UnlockAdCallback cb = new UnlockAdCallback(this, unlockSource, templateInfo.id);
                    rewardedAd.setCallback(cb);
                    rewardedAd.showAd(activity);
                }
            }
        }
    }

    /**
     * Maps ad events back to the dialog: onRewarded only records the reward, onAdClosed shows the
     * unlocked state only when that reward was recorded, and a playback failure shows the unlocked
     * state with no reward at all.
     */
    static class UnlockAdCallback implements ToponRewardedCallback {

        WeakReference<TemplateUnlockDialog> dialogRef;

        // if false, the unlocked state won't be shown in onAdClosed callback.
        private boolean rewarded = false;

        private byte unlockSource;
        private String templateId;

        public UnlockAdCallback(TemplateUnlockDialog dialog, byte unlockSource, String templateId) {
            this.dialogRef = new WeakReference<>(dialog);
            this.unlockSource = unlockSource;
            this.templateId = templateId;
        }

        @Override
        public void onAdLoaded(ToponRewardedDataHandle dataHandle) {
            // no-op
        }

        @Override
        public void onAdFailed(int adFailedCode) {
        }

        @Override
        public void onRewarded(ToponRewardedDataHandle dataHandle, com.anythink.core.api.ATAdInfo extraInfo) {
            // user viewed enough video
            rewarded = true;
        }

        @Override
        public void onPlayFailed(int errorCode) {
            TemplateUnlockDialog obj = dialogRef.get();
            if (obj == null) {
                return;
            }

            // Runs on the Android main thread, where the Dialog and its views must be touched;
            // subscribe() has no error consumer, so an exception from the action goes to RxJava's
            // global error handler.
            io.reactivex.Completable.fromAction(() -> showUnlockedDialog(obj)).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe();
        }

        private static void showUnlockedDialog(TemplateUnlockDialog target) throws Exception {
            // Checked again when the action runs, because the fragment may have gone away after
            // the post.
            if (target.isInvalidState()) {
                return;
            }

            // manually show dialog
            target.showUnlockedState();
            target.getDialog().show();
        }

        @Override
        public void onAdClosed(ToponRewardedDataHandle dataHandle) {
            TemplateUnlockDialog obj = dialogRef.get();
            if (obj == null) {
                return;
            }

            if (obj.isInvalidState()) {
                return;
            }

            // Closing without the reward leaves the dialog hidden while the fragment stays added.
            if (obj.getDialog() != null && rewarded /* only show unlocked dialog after normal completed flow */) {

                // manually show dialog
                obj.showUnlockedState();
                obj.getDialog().show();
            }

            ToponRewardedAdLoader adLoader = obj.adLoader;
        }

        @Override
        public void onPlayStarted(ToponRewardedDataHandle dataHandle) {
            TemplateUnlockDialog obj = dialogRef.get();
            if (obj == null) {
                return;
            }

            ToponRewardedAdLoader adLoader = obj.adLoader;
        }
    }

    /**
     * Posts the same 8977 message code as showUnlockedState but with payload code 177, and does
     * not look at sendFlag.
     */
    private void sendUnlockMessage(){
        //Send template unlock message
        Message.obtain(handler, 8977, TemplateMessageFactory.create(177, templateInfo)).sendToTarget();
    }

    public void setSendFlag(int sendFlag) {
        this.sendFlag = sendFlag;
    }

    /**
     * Any value is stored; only 10, 20 and 30 change behaviour, and refreshButtons reads it only
     * when the view is created.
     */
    public void setStep(int nextStep){
        this.step = nextStep;
    }

    public void setUnlockSource(byte unlockSource) {
        this.unlockSource = unlockSource;
    }

    public void setTemplateInfo(TemplateInfo templateInfo){
        this.templateInfo = templateInfo;
    }

    public void onAdCompleted(){
        if (!isAdded()) {
            return;
        }

        // Step 30 sends the unlock message at once; any other step becomes 20 with the button
        // re-enabled and labelled for picking photos, so the next tap goes straight to
        // sendUnlockMessage.
        if (step == 30) {

            sendUnlockMessage();

        } else {

            step = 20;

            unlockButton.setEnabled(true);
            unlockBtnText.setText(getString(R.string.cloud_pick_photos));
            unlockBtnText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Does what DialogFragment.show does, marking the fragment as shown through its private
     * fields, but commits with commitAllowingStateLoss so showing after the activity saved its
     * state does not throw; if a field is missing or inaccessible the exception is ignored and the
     * fragment is still added.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            java.lang.reflect.Field temp = dialogFragmentClass.getDeclaredField("mDismissed");
            temp.setAccessible(true);
            temp.set(this, false);
        } catch (NoSuchFieldException | IllegalAccessException e){}

        try {
            java.lang.reflect.Field temp = dialogFragmentClass.getDeclaredField("mShownByMe");
            temp.setAccessible(true);
            temp.set(this, true);
        } catch (NoSuchFieldException | IllegalAccessException e){}

        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
