package com.bravonex.app.sns.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravonex.app.R;
import com.bravonex.baselib.common.SimpleFragmentActivity;
import com.bravonex.baselib.common.TheApplication;

/** Moves between the email sign-in screens hosted by SimpleFragmentActivity and ties them to the request that opened them. */
public class ShareFlowHandler {
    private static final String KEY_REQUEST_ID = "request_id";

    /** Arguments for the first screen of a sign-in flow. */
    public static Bundle createArguments(long requestId) {
        Bundle args = new Bundle();
        args.putLong(KEY_REQUEST_ID, requestId);
        args.putBoolean("isInitFragment", true);
        return args;
    }

    public static Bundle createArgs(long requestId) {
        return createArguments(requestId);
    }

    public static long getRequestId(Intent intent) {
        if (intent == null) return 0L;
        Bundle args = intent.getBundleExtra(SimpleFragmentActivity.EXTRA_ARGS);
        return args != null ? args.getLong(KEY_REQUEST_ID, 0L) : intent.getLongExtra(KEY_REQUEST_ID, 0L);
    }

    /** The flow ended without a sign-in: whoever waits for it hears a cancel. */
    public static void clearLoginFlow() {
        LocalBroadcastManager.getInstance(TheApplication.getApplication()).sendBroadcast(new Intent("action_login_cancel"));
    }

    public static void switchFragment(Activity activity, Fragment fragment) {
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) return;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .replace(com.bravonex.baselib.R.id.baselib_fragment_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /** The server refused the account (code 1012). */
    public static void handleAccountError(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.sns_error_account)
                .setPositiveButton(R.string.cloud_yes, null)
                .show();
    }
}
