/*
 * Static helpers for signing in. They keep the login type, source, pending state and last sign-in
 * time in the global preferences, read the user's id and avatar from ProfileManager, and open the
 * sign-in screen of the only provider that can start. Loading the class creates ProfileManager
 * first. startLogin records the source, the type and a pending state of 1; onLoginFinish,
 * resetLoginState and logout set that state back to 0.
 */
package com.bravonex.cloudlib.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravonex.baselib.prefs.GlobalPref;
import com.bravonex.baselib.sns.data.ProfileInfo;
import com.bravonex.baselib.sns.login.IUserSnsProfile;
import com.bravonex.baselib.sns.login.Injector;
import com.bravonex.cloudlib.sns.data.ProfileManager;
import com.bravonex.cloudlib.sns.login.LoginType;
import com.bravonex.cloudlib.wechat.WXSignInActivity;

/**
 * The signed-in account and how it signed in.
 */
public class SnsUtils {
    private static final String KEY_LOGIN_TYPE = "sns_login_type";

    public static boolean isLoggedIn(Context context) {
        IUserSnsProfile profile = Injector.getInstance().getProfile();
        // A missing profile counts as signed out.
        return profile != null && profile.isLoggedIn();
    }

    /** The LoginType id of the last sign-in; 0 when the user never signed in. */
    public static int getLoginType() {
        return GlobalPref.getInstance().getInt(KEY_LOGIN_TYPE, 0);
    }

    public static void setLoginType(int type) {
        GlobalPref.getInstance().putInt(KEY_LOGIN_TYPE, type);
    }

    static {
        // Creating the manager here registers it with the Injector when none is set yet, so
        // isLoggedIn finds a profile even if nothing else has created one.
        ProfileManager.getInstance(null);
    }

    private static final String KEY_LOGIN_STATE = "sns_login_state";
    private static final String KEY_LOGIN_SOURCE = "sns_login_source";
    private static final String KEY_LAST_LOGIN_TIME = "sns_last_login_time";
    public static final int REQUEST_LOGIN = 13273;

    /** 1 while a sign-in started by startLogin waits for its result, else 0. */
    public static int getLoginState() {
        return GlobalPref.getInstance().getInt(KEY_LOGIN_STATE, 0);
    }

    public static void resetLoginState(Context context) {
        GlobalPref.getInstance().putInt(KEY_LOGIN_STATE, 0);
    }

    public static void onLoginFinish() {
        GlobalPref.getInstance().putInt(KEY_LOGIN_STATE, 0);
    }

    public static int getLoginSource() {
        return GlobalPref.getInstance().getInt(KEY_LOGIN_SOURCE, 0);
    }

    /** Remembers the type of a finished sign-in and when it happened. */
    public static void saveLastLoginType(int type) {
        setLoginType(type);
        // Stored as milliseconds since the epoch; getLastLoginTime returns 0 until this has run
        // once.
        GlobalPref.getInstance().putLong(KEY_LAST_LOGIN_TIME, System.currentTimeMillis());
    }

    public static long getLastLoginTime() {
        return GlobalPref.getInstance().getLong(KEY_LAST_LOGIN_TIME, 0L);
    }

    public static boolean shouldShowEmailSignUp() {
        // Compares the stored type with Email's id 4; with nothing stored the type is 0, so the
        // result is false.
        return getLoginType() == LoginType.Email.INSTANCE.getId();
    }

    public static long getUid() {
        // Returns 0 when nobody is signed in or the profile has no uid.
        return ProfileManager.getInstance(null).getUserId();
    }

    public static long getUserId() {
        return getUid();
    }

    public static String getAvatarUrl() {
        ProfileInfo p = ProfileManager.getInstance(null).currentProfile();
        // An empty avatar is returned as null, so callers only need to check for null.
        return p == null || p.getAvatar() == null || p.getAvatar().isEmpty() ? null : p.getAvatar();
    }

    /** Ends the sign-in provider's session; the providers keep none in this app beyond the pending state. */
    public static void clearSession(Context context) {
        resetLoginState(context);
    }

    public static void handleLoginType(Activity activity) {
        // Only clears the pending sign-in state; the stored login type is kept.
        clearSession(activity);
    }

    /** Signs out locally: the profile goes, the remembered login type stays. */
    public static void logout(Context context) {
        // Clearing stores an empty string under the profile key, which ProfileManager's
        // constructor reads back as no profile.
        ProfileManager.getInstance(context).clear();
        resetLoginState(context);
    }

    public static void hideSoftInput(View view) {
        if (view == null) return;
        // Hides the keyboard by the view's window token, so any view in that window will do.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int startLogin(Activity activity, String from, LoginType type, int source, boolean single) {
        // Forwards to the main overload with request id 0.
        return startLogin(activity, from, type, 0L, source);
    }

    /**
     * Opens the provider's sign-in screen for REQUEST_LOGIN, which answers with page_name and
     * login_event_serial_id. Returns the type's id when a sign-in started, 0 when the provider's
     * app or SDK is not on the device (only WeChat's OpenSDK is), after reporting the failure as action_login_failed.
     */
    public static int startLogin(Activity activity, String from, LoginType type, long requestId, int source) {
        // Without an activity or a type, nothing is stored or sent.
        if (activity == null || type == null) return 0;
        // The source is stored even when the provider turns out not to be available.
        GlobalPref.getInstance().putInt(KEY_LOGIN_SOURCE, source);
        if (!(type instanceof LoginType.WeChat)) {
            // Any other type reports failure through a local broadcast that carries the calling
            // page, and the pending state is left as it was.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("action_login_failed").putExtra("extra_string_from_page", from));
            return 0;
        }
        setLoginType(type.getId());
        GlobalPref.getInstance().putInt(KEY_LOGIN_STATE, 1);
        Intent intent = new Intent(activity, WXSignInActivity.class);
        intent.putExtra("page_name", from);
        intent.putExtra("login_event_serial_id", requestId);
        // The result comes back to this activity's onActivityResult with request code 13273.
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return type.getId();
    }
}
