/*
 * Shows a login sheet with a Cancel button, an email login row and at most one social button, the
 * one matching the saved login type. onCreateView inflates the layout, binds the views and then
 * starts an asset Lottie load into animationView. Clicks either launch the email login screen or
 * start a social login through SnsUtils.startLogin; a positive result switches the loading area to
 * the animation. onDestroy cancels the pending Lottie load. onResume asks for a re-login refresh
 * whenever a session already exists.
 */
package com.bravonex.app.sns.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.Cancellable;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.bravonex.app.R;
import com.bravonex.baselib.common.AbstractFragment;
import com.bravonex.baselib.common.SimpleFragmentActivity;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.gridlog.InfocReporter;
import com.bravonex.baselib.sns.event.SnsEventManager;
import com.bravonex.cloudlib.CloudUrls;
import com.bravonex.cloudlib.sns.SnsUtils;
import com.bravonex.cloudlib.sns.login.LoginType;

/**
 * 登录方式选择 Fragment
 * 
 */
public class SingleLoginFragment extends AbstractFragment implements View.OnClickListener {
	private View cancelButton;

	/**
	 * Set in onCreateView; showProgress does nothing while it is null, and onDestroy cancels it so
	 * the asset callback does not reach a dead fragment.
	 */
	private Cancellable compositionTask = null;
	private LottieAnimationView animationView = null;
	private ProgressBar progressBar;
	private TextView loadingText;

	private String fromPage;
    private View loadingView;

    /**
     * Checked first in onClick; while false every click, including Cancel, is dropped.
     */
    private boolean clickEnabled = true;
    /**
     * fromPage is kept in a field, not in the arguments bundle, and is handed to
     * SnsUtils.startLogin on each social button click.
     */
    public static SingleLoginFragment newInstance(String fromPage) {
		final SingleLoginFragment f = new SingleLoginFragment();
		f.fromPage = fromPage;
		return f;
	}
	@Override
	public void onResume() {
		super.onResume();
        // Returning here with a session already present, for example after the email login screen
        // finished, triggers a re-login refresh for listeners.
        if (SnsUtils.isLoggedIn(getActivity())) {
            SnsEventManager.getInstance().notifyReLoginRefresh();
        }
        InfocReporter.reportAction(6, 3, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        loadingView = null;
		if (compositionTask != null) {
			compositionTask.cancel();
		}
	}

    @Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.cloudlib_single_login, container, false);
		bindViews(root);
		// The load starts once bindViews has set animationView: a cached composition arrives at once.
		compositionTask = LottieComposition.Factory.fromAssetFileName(TheApplication.getAppContext(), "lottieanimation/save_check.json",
				new OnCompositionLoadedListener() {
					@Override
					public void onCompositionLoaded(LottieComposition composition) {
						animationView.setComposition(composition);
					}
				});
		return root;
	}

	private void bindViews(final View root) {
		cancelButton = root.findViewById(com.bravonex.cloudlib.R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        root.findViewById(R.id.login_email).setOnClickListener(this);
		// The saved login type decides which social button survives; for example, with the
		// Facebook id saved, the Email sign-up, Instagram and Google buttons are hidden.
		int loginType = SnsUtils.getLoginType();
		// Each button below is either hidden or wired to onClick, so besides Cancel and the Email
		// row only the button for the current login type can fire clicks.
		if (loginType != LoginType.Email.INSTANCE.getId()) {
			root.findViewById(R.id.sign_up_email).setVisibility(View.GONE);
		} else {
			root.findViewById(R.id.sign_up_email).setOnClickListener(this);
		}
		if (loginType != LoginType.Instagram.INSTANCE.getId()) {
			root.findViewById(R.id.explore_login_btn_ig).setVisibility(View.GONE);
		} else {
			root.findViewById(R.id.explore_login_btn_ig).setOnClickListener(this);
		}
		if (loginType != LoginType.Facebook.INSTANCE.getId()) {
			root.findViewById(R.id.explore_login_btn_fb).setVisibility(View.GONE);
		} else {
			root.findViewById(R.id.explore_login_btn_fb).setOnClickListener(this);
		}
		View loginG = root.findViewById(R.id.explore_login_btn_g);
		// The Google button needs both available Play services and a saved Google login type;
		// without the services it is hidden whatever the type.
		boolean isGoogleServiceEnable = CloudUrls.INSTANCE.getCallback().isGooglePlayServiceAvailable(TheApplication.getApplication());
		if (isGoogleServiceEnable) {
			if (loginType != LoginType.Google.INSTANCE.getId()) {
				root.findViewById(R.id.explore_login_btn_g).setVisibility(View.GONE);
			} else {
				loginG.setOnClickListener(this);
			}
		} else {
			loginG.setVisibility(View.GONE);
		}

        // progressBar, animationView and loadingText are bound here, so showAnimation and
        // showProgress are only usable after onCreateView.
        loadingView = root.findViewById(R.id.cloudlib_loading);
        progressBar = loadingView.findViewById(R.id.video_progress_bar);
        animationView = loadingView.findViewById(R.id.video_lottie_save_anim);
        loadingText = loadingView.findViewById(R.id.video_loading_text);
	}

	/**
	 * The first transaction is only tested for null, and a fresh one performs the removal.
	 * commitAllowingStateLoss lets the removal run even after the host has saved its state. The
	 * activity fallback finishes the host unless it is already finishing.
	 */
	private void closeFragment() {
		if (getFragmentManager().beginTransaction() != null) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		} else if (getContext() != null && getContext() instanceof Activity) {
			Activity activity = ((Activity) getContext());
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
        if (!clickEnabled) {
            return;
        }
        // Cancel is matched by the bound view's id because that id comes from the cloudlib
        // resources rather than the app's own R.
        if (v.getId() == cancelButton.getId()) {

            showProgress();

            closeFragment();
        } else if (v.getId() == R.id.login_email) {
            // Both email entries open EmailLoginFragment with request code 3 and args stamped with
            // the current time; only this row reports an action.
            SimpleFragmentActivity.launch(getActivity(), EmailLoginFragment.class.getName(),
                    ShareFlowHandler.createArgs(System.currentTimeMillis()), 3);
            InfocReporter.reportAction(2, 3, 3);
        } else if (v.getId() == R.id.sign_up_email) {
            SimpleFragmentActivity.launch(getActivity(), EmailLoginFragment.class.getName(),
                    ShareFlowHandler.createArgs(System.currentTimeMillis()), 3);
        } else if (v.getId() == R.id.explore_login_btn_g) {
            // Each social button starts its own login type with request code 3; the animation is
            // shown only when startLogin returns a value above zero, and nothing changes
            // otherwise.
            int result = SnsUtils.startLogin(getActivity(), fromPage, LoginType.Google.INSTANCE, 3, true);
            if (result > 0) {
                showAnimation();
            }
        } else if (v.getId() == R.id.explore_login_btn_fb) {
            int result = SnsUtils.startLogin(getActivity(), fromPage, LoginType.Facebook.INSTANCE, 3, true);
            if (result > 0) {
                showAnimation();
            }
        } else if (v.getId() == R.id.explore_login_btn_ig) {
            int result = SnsUtils.startLogin(getActivity(), fromPage, LoginType.Instagram.INSTANCE, 3, true);
            if (result > 0) {
                showAnimation();
            }
        }
	}

    /**
     * INVISIBLE keeps the progress bar's layout space, so the animation replaces it without
     * shifting loadingText.
     */
    public void showAnimation() {
        progressBar.setVisibility(View.INVISIBLE);
        animationView.setVisibility(View.VISIBLE);
        loadingText.setText(R.string.sns_download_prepare);
        animationView.playAnimation();
    }

    /**
     * Swaps the Lottie view for the spinner under the same text; the enclosing loading view's own
     * visibility is not changed here.
     */
    public void showProgress() {
        if (compositionTask != null) {
            animationView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            loadingText.setText(R.string.sns_download_prepare);
        }
    }

}
