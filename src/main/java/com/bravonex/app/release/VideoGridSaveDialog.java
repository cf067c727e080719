/*
 * Shows a save dialog for a video grid where the user picks 720p or 1080p output, toggles a
 * remind-me preference, and either saves or closes. The host activity becomes the listener when it
 * implements DialogListener, and it is told about each dismissal and each save request. Views are
 * wired in bindViews, and refreshPremiumState then adjusts the 1080p button and the HD markers to
 * the user's premium status. For non-premium users the dialog also listens for StoreUpdateEvent on
 * RxBus to unlock its premium views while open, and that subscription is disposed in onDestroy.
 * The chosen quality is stored through VideoGridUtils.setGridPosition.
 */
package com.bravonex.app.release;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.R;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.infoc.gridplus.grid_edit_android;
import com.bravonex.app.points.widget.VideoQualityStateButton;
import com.bravonex.app.store.events.StoreUpdateEvent;
import com.bravonex.app.videoedit.activity.MainProcessCallback;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.baselib.bus.DisposableManager;
import com.bravonex.baselib.bus.RxBus;
import com.bravonex.baselib.gridlog.PremiumPlanLog;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.util.RemoteConfig;
import io.reactivex.disposables.Disposable;

public class VideoGridSaveDialog extends DialogFragment implements View.OnClickListener {

    private VideoQualityStateButton button720p;
    private VideoQualityStateButton button1080p;
    private View joinPremiumView;
    private View hdIndicator;
    private View hdDivider;
    private CheckBox remindMeCheck;

    private DialogListener listener;
    /**
     * Passed to onDismissed by saveAndDismiss; the close button and cancel clear it before
     * reporting their own dismissal.
     */
    private boolean shouldSave = true;
    /**
     * Reported to the listener on every dismissal path; the save button resets it to false before
     * dismissing.
     */
    private boolean showPremiumPrompt = false;
    /**
     * The checkbox state is kept here, not read from the widget, so bindViews can restore it when
     * the view is recreated and the save button can persist it.
     */
    private boolean remindMeChecked = false;
    private int gridCount = 0;
    private int gridWidth = 0;
    private int gridHeight = 0;

    /**
     * Created only for non-premium users in bindViews; null otherwise.
     */
    private Disposable subscription;

    public interface DialogListener {
        void onDismissed(boolean isSave, boolean showPremiumPrompt);

        void onSaveRequested(boolean saveOnly);
    }

    public void setGridParams(int gridCount, int gridWidth, int gridHeight){
        this.gridWidth = gridCount;
        this.gridHeight = gridWidth;
        this.gridCount = gridHeight;
    }

    /**
     * The listener stays null if the activity does not implement DialogListener, and every
     * listener call below is then skipped.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogListener) {
            listener = (DialogListener) activity;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.videogrid_save_dialog, container, false);
        bindViews(view);
        // Reports an event each time the view is created.
        new grid_edit_android(grid_edit_android.getPageTypeFromMode(), (byte) 31, -1, (byte) -1).reportNow();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops premium updates from reaching views of a destroyed fragment.
        disposeSubscription();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        final FragmentActivity activity = getActivity();
        if (activity instanceof MainProcessCallback) {
            ((MainProcessCallback) activity).onCancelled();
        }
    }

    private void bindViews(View view) {
        button720p = (VideoQualityStateButton) view.findViewById(R.id.btn_720p);
        // The 1080p button starts with premium text; refreshPremiumState clears it for premium
        // users.
        button720p.setPremiumText(false);

        button1080p = (VideoQualityStateButton) view.findViewById(R.id.btn_1080p);
        button1080p.setPremiumText(true);

        hdIndicator = view.findViewById(R.id.hd_indicator);
        hdDivider = view.findViewById(R.id.hd_divider);

        button720p.setOnClickListener(this);
        button1080p.setOnClickListener(this);

        // default select 720p
        button720p.setState(2);

        remindMeCheck = (CheckBox) view.findViewById(R.id.video_hd_remind_me_check);
        // Restores the remembered choice, since a new view starts from the layout default.
        remindMeCheck.setChecked(remindMeChecked);
        remindMeCheck.setOnClickListener(this);

        view.findViewById(R.id.video_hd_save).setOnClickListener(this);
        view.findViewById(R.id.video_hd_close).setOnClickListener(this);

        // Needs the buttons and HD views bound above, so it must stay after those lookups.
        refreshPremiumState();

        joinPremiumView = view.findViewById(R.id.video_hd_join_premium_promote);
        if (!IabUtils.isPremiumUser()) {
            joinPremiumView.setVisibility(View.VISIBLE);
            joinPremiumView.setOnClickListener(this);

            // Lets an in-dialog purchase unlock 1080p without reopening the dialog.
            subscribePremiumChanges();

            PremiumPlanLog.logOperation((byte) 1, (byte) 5, "", (byte) 99);
            PremiumPlanLog.logOperation((byte) 1, (byte) 84, "", (byte) 99);
        } else {
            joinPremiumView.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the last stored quality. Example: a stored 1080 gives 720p state 3 and 1080p state
     * 2. Any value other than 720 or 1080 leaves the buttons unchanged, which keeps the 720p
     * default.
     */
    private void updateQualityState() {
        int lastPosition = VideoGridUtils.getGridPosition();
        if (lastPosition == 720) {
            button720p.setState(2);
            button1080p.setState(3);
        } else if (lastPosition == 1080) {
            button720p.setState(3);
            button1080p.setState(2);
        }
    }

    /**
     * Does nothing while detached. For non-premium users 1080p is forced to state 3 even when 1080
     * was stored, so 720p stays selected.
     */
    public void refreshPremiumState() {
        if (isUnavailable()) {
            return;
        }
        if (IabUtils.isPremiumUser()) {
            updateQualityState();
            button1080p.setPremiumText(false);
            hdIndicator.setVisibility(View.GONE);
            hdDivider.setVisibility(View.GONE);
        } else {
            button1080p.setPremiumText(true);
            button1080p.setState(3);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_1080p:
                // A non-premium tap does not select 1080p; it opens a premium dialog, through
                // PremiumDialogManager when the remote flag is on, otherwise through the host
                // activity, which is cast to ParentActivity.
                if (!IabUtils.isPremiumUser()) {
                    PremiumPlanLog.logOperation((byte) 11, (byte) 84, "", (byte) 99);
                    if (RemoteConfig.INSTANCE.isVideoGridCustomPremiumDialogEnabled()) {
                        if (getFragmentManager() != null) {
                            PremiumDialogManager.INSTANCE.showPremiumDialog((byte) 84, (byte) 99, "", null, false, getFragmentManager(), 7);
                        }
                    } else {
                        if(getActivity() != null) {
                            ((ParentActivity) getActivity()).showPremiumDialog((byte) 84, (byte) 99, "");
                        }
                    }
                } else {
                    button720p.setState(3);
                    button1080p.setState(2);
                    // Stores the choice so updateQualityState can restore it next time.
                    VideoGridUtils.setGridPosition(1080);
                }
                break;
            case R.id.btn_720p:
                button720p.setState(2);
                // Leaves 1080p alone while it is in state 1; any other state becomes 3.
                if (button1080p.getState() != 1) {
                    button1080p.setState(3);
                }
                VideoGridUtils.setGridPosition(720);
                break;
            case R.id.video_hd_save:
                // The listener gets onDismissed first and then onSaveRequested(false). The
                // remind-me setting is persisted only on this path.
                showPremiumPrompt = false;
                saveAndDismiss();

                if (listener != null) {
                    listener.onSaveRequested(false);
                }

                persistHdSetting(remindMeChecked);
                new grid_edit_android(grid_edit_android.getPageTypeFromMode(), (byte) 32, -1, (byte) -1).reportNow();
                break;
            case R.id.video_hd_close:
                // Reports a dismissal with no save, as onCancel does.
                shouldSave = false;
                if (listener != null) {
                    listener.onDismissed(false, showPremiumPrompt);
                }
                dismissAllowingStateLoss();
                break;
            case R.id.video_hd_join_premium_promote:
                PremiumPlanLog.logOperation((byte) 11, (byte) 5, "", (byte) 99);
                if (RemoteConfig.INSTANCE.isVideoGridCustomPremiumDialogEnabled()) {
                    if (getFragmentManager() != null) {
                        PremiumDialogManager.INSTANCE.showPremiumDialog((byte) 5, (byte) 99, "", null, false, getFragmentManager(), 7);
                    }
                } else {
                    if(getActivity() != null) {
                        ((ParentActivity) getActivity()).showPremiumDialog((byte) 5, (byte) 99, "");
                    }
                }
                break;
            case R.id.video_hd_remind_me_check:
                // The field is flipped and pushed back to the widget, so widget and field stay
                // equal as long as they started equal.
                remindMeChecked = !remindMeChecked;
                remindMeCheck.setChecked(remindMeChecked);
                break;
        }
    }

    private void persistHdSetting(boolean enabled) {
        // Writes to the video-grid preference in video-grid mode, otherwise to the general
        // save-photo preference.
        if (ImageContainer.getInstance().isVideoGridMode()) {
            AppPreferences.getInstance().setSavePhotoPrefNotifVideogrid(enabled);
        } else {
            AppPreferences.getInstance().setSavePhotoPrefNotif(enabled);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        shouldSave = false;
        if (listener != null) {
            listener.onDismissed(false, showPremiumPrompt);
        }
        super.onCancel(dialog);
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (getFragmentManager() != null) {
            super.dismissAllowingStateLoss();
        }
    }

    private void saveAndDismiss() {
        if (listener != null) {
            listener.onDismissed(shouldSave, showPremiumPrompt);
        }

        dismissAllowingStateLoss();
    }

    private void subscribePremiumChanges() {
        // Errors go to ignoreError, so a failing stream ends quietly.
        subscription = RxBus.getInstance()
                .observe(StoreUpdateEvent.class)
                .subscribe(
                        storeUpdateEvent -> onPremiumChanged(storeUpdateEvent),
                        throwable -> ignoreError(throwable)
                );
    }

    /**
     * Any StoreUpdateEvent counts as an upgrade; the event's contents are not read. The join view
     * and HD markers are hidden, and 1080p gets state 3 with plain text, so it still has to be
     * tapped to be selected.
     */
    private void onPremiumChanged(StoreUpdateEvent storeUpdateEvent) throws Exception {
        if (isUnavailable()) {
            return;
        }
        
        if (joinPremiumView != null && joinPremiumView.getVisibility() == View.VISIBLE) {
            joinPremiumView.setVisibility(View.GONE);
        }

        if (button1080p != null) {
            button1080p.setState(3);
            button1080p.setPremiumText(false);
        }

        if (hdIndicator != null) {
            hdIndicator.setVisibility(View.GONE);
        }

        if (hdDivider != null) {
            hdDivider.setVisibility(View.GONE);
        }
    }

    private void disposeSubscription() {
        if (subscription != null) {
            // Hands the subscription to DisposableManager, then disposes and clears it, so a
            // second call does nothing.
            DisposableManager.add(subscription);
            subscription.dispose();
            subscription = null;
        }
    }

    /**
     * Swallows any error from the premium update stream.
     */
    private static void ignoreError(Throwable ignored) throws Exception {
        // Ignore error.
    }

    /**
     * Checks if the fragment is in an unavailable state.
     *
     * @return True if activity is null, isFinishing or is not added
     */
    protected boolean isUnavailable() {
        return getActivity() == null || getActivity().isFinishing() || !isAdded();
    }
}
