/*
 * Runs email sign-up, email login and auth-helper login, and turns the profile result into local
 * broadcasts: action_login_success, action_login_failed or action_login_verify, each carrying the
 * request code given at construction. The entry methods store fromPage, the activity name and
 * credentials in fields. Unless AppPrefUtils.useLoginFlow() routes them to startFlow, they then
 * call SnsAuthHelper or SnsModel with the shared profileCallback. That callback reads the same
 * fields when the result arrives, so a second call made before then overwrites what the first
 * result will report.
 */
package com.bravonex.app.sns.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravonex.app.iab.IabManager;
import com.bravonex.app.sns.SimpleSnsCallback;
import com.bravonex.app.sns.SnsAuthHelper;
import com.bravonex.app.sns.SnsServerException;
import com.bravonex.app.sns.models.SnsModel;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.gridlog.InfocReporter;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.sns.data.ProfileInfo;
import com.bravonex.baselib.sns.event.SnsEventManager;
import com.bravonex.baselib.util.AppPrefUtils;
import com.bravonex.cloudlib.sns.SnsUtils;
import com.bravonex.cloudlib.sns.data.ProfileManager;
import com.bravonex.cloudlib.sns.login.LoginType;

public class SnsLoginManager {
	private String fromPage;
	private LoginFlowListener flowListener;
	/**
	 * Sent as extra_long_serial_id on success; a 0 passed to the constructor becomes the current
	 * time in milliseconds.
	 */
	private long serialId;
	private Bundle extras;

	/**
	 * Becomes true only through loginWithSns and is sent as extra_boolean_signup_by_auth on
	 * success.
	 */
	private boolean signUpByAuth = false;
	private String activityName;
	private LoginCallback callback;

	public static final String TAG = SnsLoginManager.class.getSimpleName();
    private String account;
    private String credential;
	
	private SimpleSnsCallback<ProfileInfo> profileCallback = new SimpleSnsCallback<ProfileInfo>() {
		@Override
		public void onResult(ProfileInfo result) {
			handleProfile(result);
		}

		// The order of the branches matters. An EmailSignUp result ends the current session and
		// sends action_login_verify before any profile update, then returns. Any other non-empty
		// fromPage with a non-null profile takes the success path. A null profile, or an empty
		// fromPage, sends action_login_failed without an error code.
		public void handleProfile(ProfileInfo profile) {
			if (callback != null) {
				callback.onComplete();
			}
			if (!TextUtils.isEmpty(fromPage) && fromPage.equals("EmailSignUp")) {
				// 邮箱注册成功，显示邮箱是否认证的向导
				saveProfile(profile);
				Intent intent = new Intent("action_login_verify");
				intent.putExtra("requestCode", requestCode);
				LocalBroadcastManager.getInstance(TheApplication.getApplication()).sendBroadcast(intent);
				return;
			}
			if (!TextUtils.isEmpty(fromPage) && profile != null) {
				if (!TextUtils.isEmpty(fromPage) && fromPage.equals("EmailLogin")) {
					// For EmailLogin the edit-profile dialog is recorded as shown for this uid,
					// once per uid.
					if (!AppPreferences.getInstance().isEditProfileDialogShow(profile.getUid())) {
						AppPreferences.getInstance().markEditProfileDialogShow(profile.getUid());
					}
				}
				saveLoginType(fromPage, true);
				ProfileManager.getInstance(TheApplication.getApplication()).updateProfile(profile);
                reportLoginResult(true);
				ignore();
				broadcastSuccess(true);
			} else {
				Intent intent = new Intent("action_login_failed");
				intent.putExtra("extra_string_from_page", fromPage);
				intent.putExtra("extra_activity_handler_login_message", activityName);
				intent.putExtra("requestCode", requestCode);
				LocalBroadcastManager.getInstance(TheApplication.getApplication()).sendBroadcast(intent);
			}
		}

		@Override
		public void onFailure(int code, Exception exception) {
			// broadcastFailure adds error_code only when the exception is an SnsServerException.
			super.onFailure(code, exception);
			broadcastFailure(exception);
		}
	};

	private int requestCode;

	public SnsLoginManager(int requestCode, long serialId) {
		this.requestCode = requestCode;
		this.serialId = serialId;
		if(serialId == 0){
			this.serialId = System.currentTimeMillis();
		}
	}

	public SnsLoginManager setFlowListener(LoginFlowListener flowListener) {
		this.flowListener = flowListener;
		return this;
	}

	public void loginWithSns(String from, Activity activity, Bundle extras) {
		// A null activity returns silently, so no broadcast of either kind is sent.
		if (activity == null) {
			return;
		}
		this.extras = extras;
		fromPage = from;
		signUpByAuth = true;
		activityName = activity.getClass().getSimpleName();


		if(AppPrefUtils.useLoginFlow()) {
			startFlow(activity, 1);
		} else {
			SnsAuthHelper.login(activity, "", profileCallback);
		}
	}

	public void signUpWithCredentials(String from, Activity activity,String email, String pwd) {
		if (activity == null) {
			return;
		}
		fromPage = from;
		activityName = activity.getClass().getSimpleName();

		account = email;
		credential = pwd;
		if(AppPrefUtils.useLoginFlow()){
			startFlow(activity, 2);
		} else {
			SnsModel.INSTANCE.signUpEmail(activity, email, pwd, "", profileCallback);
		}
	}


	public void loginWithCredentials(String from, Activity activity,String email, String pwd) {
		if (activity == null) {
			return;
		}
		fromPage = from;
		activityName = activity.getClass().getSimpleName();

		account = email;
		credential = pwd;
		// Setting Email before the request means reportLoginResult and saveLoginType read Email
		// when the profile comes back.
		SnsUtils.setLoginType(LoginType.Email.INSTANCE.getId());

		if(AppPrefUtils.useLoginFlow()) {
			startFlow(activity, 3);
		} else {
		    SnsModel.INSTANCE.loginEmail(activity, email, pwd, "", profileCallback);
        }
	}

	private void startFlow(Activity activity, int flowType) {

	}

	private void broadcastFailure(Exception exception) {
		// 登录失败
		Intent intent = new Intent("action_login_failed");
		intent.putExtra("extra_string_from_page", fromPage);
		intent.putExtra("extra_activity_handler_login_message", activityName);
		if (exception instanceof SnsServerException) {
			intent.putExtra("error_code", ((SnsServerException) exception).getErrorCode());
		}
		intent.putExtra("requestCode", requestCode);
		LocalBroadcastManager.getInstance(TheApplication.getApplication()).sendBroadcast(intent);
	}

	private void ignore() {
	}


	/**
	 * If a session exists, sends a sign-out request with the profile's token and uid when a
	 * profile is given, then logs out locally.
	 */
	private void saveProfile(ProfileInfo profile) {
		if (SnsUtils.isLoggedIn(TheApplication.getApplication())) {
			if (profile != null) {
				SnsModel.INSTANCE.signOutRequest(profile.getToken(), profile.getUid());
			}
			SnsUtils.logout(TheApplication.getApplication());
		}
	}

	/**
	 * Purchases are refreshed before the broadcast, and SnsEventManager.notifyLogin follows it.
	 * The only call in this class passes true for register.
	 */
	private void broadcastSuccess(boolean register) {
        IabManager.getInstance().refreshPurchases();

		Intent intent = new Intent("action_login_success");
		intent.putExtra("extra_long_serial_id", serialId);
		intent.putExtra("extra_login_is_register", register);
		intent.putExtra("extra_boolean_signup_by_auth", signUpByAuth);
		intent.putExtra("extra_string_from_page", fromPage);
		intent.putExtra("extra_activity_handler_login_message", activityName);
		intent.putExtra("requestCode", requestCode);
		LocalBroadcastManager.getInstance(TheApplication.getApplication()).sendBroadcast(intent);
		SnsEventManager.getInstance().notifyLogin();
	}
	
	
	/**
	 * Maps the saved login type to an sns code: Facebook 1, Instagram 2, Email 3, Google 4,
	 * anything else 0. The report sends source, sns, 4 and then 1 for success or 2 for failure; a
	 * Google success reports (source, 4, 4, 1). The login source is narrowed to a byte.
	 */
	private void reportLoginResult(boolean success){
        byte source = (byte) SnsUtils.getLoginSource();
        int loginType = SnsUtils.getLoginType();
        int sns = 0;
        if (loginType == LoginType.Facebook.INSTANCE.getId()) {
            sns = 1;
        } else if (loginType == LoginType.Instagram.INSTANCE.getId()) {
            sns = 2;
        } else if (loginType == LoginType.Email.INSTANCE.getId()) {
            sns = 3;
        } else if (loginType == LoginType.Google.INSTANCE.getId()) {
            sns = 4;
        }
        if (success) {
			InfocReporter rep = new InfocReporter(source, (byte) sns,
                    (byte) 4, (byte) 1);
			rep.report();
		} else {
			InfocReporter rep = new InfocReporter(source, (byte) sns,
                    (byte) 4, (byte) 2);
			rep.report();
		}
	}

	/**
	 * An empty from saves nothing. EmailLogin always records the Email type, and any other page
	 * re-saves the current login type as the last one.
	 */
	private void saveLoginType(String from, boolean verify) {
		if (TextUtils.isEmpty(from)) {
			return;
		}

		int loginType = SnsUtils.getLoginType();
		if("EmailLogin".equals(from)){
			loginType = LoginType.Email.INSTANCE.getId();
		}
        SnsUtils.saveLastLoginType(loginType);
	}

	/**
	 * onComplete runs at the start of every profile result, before the result is checked.
	 */
	public interface LoginCallback {
		void onComplete();
	}

	public interface LoginFlowListener {
	}
}
