/*
 * Drives the editor's loading overlay: a progress container with text, a tip and two animation
 * views, plus two lazily built waiting pages used while saving. The manager owns one
 * LoadingOverlay and inflates its views on the first getOverlay call. The overlay's methods depend
 * on that, because container, loadingText and savingTip are only assigned during inflation. A
 * caller picks the page with setVideoMode, opens a phase with startState, feeds percentages
 * through setProgress and closes the phase with finishState, which resets the progress floor.
 */
package com.bravonex.app.release;

import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bravonex.app.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class LoadingOverlayManager {

    public static enum OverlayState {
        SAVING,
        VIDEO_SAVING,
        LOADING,
        CREATING
    }

    public static class LoadingOverlay{
        private final EditorActivity activity;
        private View loadingView;
        private ViewStub loadingStub;
        private RelativeLayout container;
        private TextView loadingText;
        private TextView savingTip;
        private EditControllerBase videoWaitingPage;
        private EditControllerBase waitingPage;
        private LottieAnimationView faceProgressView;
        private LottieAnimationView lightProgressView;

        private boolean useVideoWaiting = false;
        private boolean saveInProgress = false;

        private boolean progressFlag;
        private Disposable pendingTimer;
        private OverlayState state = OverlayState.CREATING;
        private boolean inflated = false;
        private int lastProgress = -1;

        public LoadingOverlay(EditorActivity activity) {
            this.activity = activity;
            View v = activity.findViewById(R.id.progressbar);
            // the progress layout may still be a ViewStub that is inflated on first use
            if (v != null && ViewStub.class.isInstance(v)) {
                loadingStub = ViewStub.class.cast(v);
            } else {
                loadingView = v;
            }
        }

        /**
         * inflated is set before inflating, so a second call returns at once even when no progress
         * view was found. synchronized keeps two callers from inflating the stub twice.
         */
        private synchronized void inflateViews() {
            if (inflated) {
                return;
            }
            inflated = true;

            if (loadingStub != null) {
                loadingView = loadingStub.inflate();
            }
            if (loadingView != null) {
                container = loadingView.findViewById(R.id.loading);
                loadingText = loadingView.findViewById(R.id.loading_text);
                savingTip = loadingView.findViewById(R.id.video_saving_tip);
                // The container starts hidden, and only the delayed callback in startState makes
                // it visible.
                container.setVisibility(View.GONE);
                faceProgressView = loadingView.findViewById(R.id.face_progress_view);
                lightProgressView = loadingView.findViewById(R.id.light_progress_view);
            }
        }

        public OverlayState getState() {
            return state;
        }

        public void setProgress(OverlayState action, int... params) {
            applyProgress(action, false, params);
        }

        public void applyProgress(OverlayState action, boolean isVideoTransCode, int... params) {
            // With no values nothing changes, not even state. Otherwise only the first value is
            // used.
            if (params == null || params.length <= 0) {
                return;
            }
            state = action;

            container.bringToFront();
            int value = params[0];

            // Values below lastProgress are ignored. finishState puts the floor back at -1.
            if (lastProgress > value) {
                return;
            }

            // Kept for the delayed callback in startState, which picks the animation from the last
            // flag seen here.
            progressFlag = isVideoTransCode;
            switch (state) {
                case CREATING:
                    savingTip.setVisibility(View.GONE);
                    if (value > 0) {
                        loadingText.setText(activity.getString(R.string.intl_pg_twinkle_creating) + " " + value + "%");
                    } else {
                        loadingText.setText(activity.getString(R.string.intl_pg_twinkle_creating));
                    }
                    break;
                case VIDEO_SAVING:
                case SAVING:
                    savingTip.setVisibility(View.GONE);
                    // While a save page is active, the percentage goes to that page; otherwise it
                    // is shown as text. For example, a value of 40 outside video mode reads as the
                    // saving string followed by 40%.
                    if (useVideoWaiting) {
                        if (saveInProgress) {
                            getWaitingPage().setProgress(value);
                        } else {
                            loadingText.setText(value + "%");
                            savingTip.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (saveInProgress) {
                            getWaitingPage().setProgress(value);
                        } else if (value > 0) {
                            loadingText.setText(activity.getString(R.string.saving) + " " + value + "%");
                        } else {
                            loadingText.setText(activity.getString(R.string.saving));
                        }
                    }
                    break;
                case LOADING:
                    // In video mode, a positive value switches to the animation that matches
                    // isVideoTransCode and shows the text and tip only for transcoding. Outside
                    // video mode both stay hidden.
                    if (useVideoWaiting) {
                        if (value > 0) {
                            toggleProgressAnim(isVideoTransCode);
                            loadingText.setVisibility(isVideoTransCode ? View.VISIBLE : View.GONE);
                            savingTip.setVisibility(isVideoTransCode ? View.VISIBLE : View.GONE);
                        } else {
                            loadingText.setVisibility(View.GONE);
                            savingTip.setVisibility(View.GONE);
                        }
                        loadingText.setText(value + "%");
                    } else {
                        loadingText.setVisibility(View.GONE);
                        savingTip.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        /**
         * Always returns true, and ends by calling setProgress with the first value, or 0 when
         * none is given.
         */
        public boolean startState(OverlayState state, int... params) {
            this.state = state;
            int value = params != null && params.length > 0 ? params[0] : 0;

            // Both saving states mark a save page as active. The page comes from getWaitingPage,
            // so setVideoMode must already have chosen video or normal mode. SAVING also sets the
            // page's active flag from the mode and, outside video mode, a saving message.
            if (this.state == OverlayState.VIDEO_SAVING) {
                getWaitingPage().prepare();
                saveInProgress = true;
            } else if (this.state == OverlayState.SAVING) {
                saveInProgress = true;
                getWaitingPage().setActive(useVideoWaiting);
                if (!useVideoWaiting) {
                    getWaitingPage().setMessage(R.string.saving);
                }
                getWaitingPage().prepare();
            } else {
                saveInProgress = false;
                // Any earlier pending callback is disposed, so only the newest one can show the
                // container.
                if (pendingTimer != null)
                    pendingTimer.dispose();
                // The chain is given a 500 millisecond value and the main-thread scheduler. Its
                // Disposable is kept so that finishState or a later startState can cancel it.
                pendingTimer = io.a.v.a(new Object())
                        .a(500L, TimeUnit.MILLISECONDS)
                        .a(AndroidSchedulers.mainThread())
                        .a(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) throws Exception {
                                container.bringToFront();
                                container.setVisibility(View.VISIBLE);
                                toggleProgressAnim(progressFlag);
                            }
                        });
            }
            setProgress(state, value);
            return true;
        }

        public void finishState(OverlayState state) {
            // VIDEO_SAVING only dismisses the dialog fragment with that tag; the container, tip
            // and animations are left as they are.
            if (state == OverlayState.VIDEO_SAVING) {
                activity.dismissFragment("VideoSavingDialogFragment");
            } else {
                container.setVisibility(View.GONE);
                savingTip.setVisibility(View.GONE);

                if (pendingTimer != null && !pendingTimer.isDisposed())
                    pendingTimer.dispose();
                if (lightProgressView != null) {
                    lightProgressView.d();
                    lightProgressView.setVisibility(View.GONE);
                }
                if (faceProgressView != null) {
                    faceProgressView.d();
                    faceProgressView.setVisibility(View.GONE);
                }
                // The page is released only if a save phase marked it active.
                if (saveInProgress) {
                    getWaitingPage().release();
                    saveInProgress = false;
                }
            }
            lastProgress = -1;
        }

        public void setVideoMode(boolean flag) {
            // The page for the old mode is released before the flag changes, because
            // getWaitingPage picks by the flag and would otherwise hand back the other page. If
            // the old page was never built, it is created here first.
            if (flag != useVideoWaiting)
                getWaitingPage().release();

            useVideoWaiting = flag;
        }

        public void setSavingTip(int resId){
            savingTip.setText(resId);
        }

        public boolean isSaveInProgress() {
            return saveInProgress;
        }

        public void setWaitingCallback(EditControllerBase.EditCallback callback) {
            getWaitingPage().setListener(callback);
        }

        public void showSavingTip(int resId) {
            savingTip.setVisibility(View.VISIBLE);
            savingTip.setText(resId);
        }

        /**
         * Shows the face view for transcoding and the light view otherwise, hiding whichever of
         * the two is not shown when it exists.
         */
        private void toggleProgressAnim(boolean isTranCode){
            if (isTranCode) {
                if (faceProgressView != null) {
                    faceProgressView.setVisibility(View.VISIBLE);
                    if (!faceProgressView.c())
                        faceProgressView.a();
                }
                if (lightProgressView != null) {
                    lightProgressView.setVisibility(View.GONE);
                    lightProgressView.d();
                }
            } else {
                if (faceProgressView != null) {
                    faceProgressView.setVisibility(View.GONE);
                    faceProgressView.d();
                }
                if (lightProgressView != null) {
                    lightProgressView.setVisibility(View.VISIBLE);
                    if (!lightProgressView.c())
                        lightProgressView.a();
                }
            }
        }

        /**
         * Each page is built once from its own layout and then reused. Which page is returned
         * depends on useVideoWaiting at the time of the call.
         */
        private synchronized EditControllerBase getWaitingPage() {
            if (useVideoWaiting) {
                if (videoWaitingPage == null) {
                    videoWaitingPage = new VideoWaitingPageHolder(activity.findViewById(R.id.layout_vg_waiting_page), activity);
                }
                return videoWaitingPage;
            } else {
                if (waitingPage == null) {
                    waitingPage = new WaitingPageHolder(activity.findViewById(R.id.layout_waiting_page), activity);
                }
                return waitingPage;
            }
        }
    }

    private LoadingOverlay overlay;

    /**
     * Inflation happens here, so any overlay method that touches views needs the overlay to have
     * been obtained through this getter first.
     */
    public LoadingOverlay getOverlay() {
        if (!overlay.inflated) {
            overlay.inflateViews();
        }
        return overlay;
    }

    public LoadingOverlayManager(EditorActivity activity) {
        overlay = new LoadingOverlay(activity);
    }
}
