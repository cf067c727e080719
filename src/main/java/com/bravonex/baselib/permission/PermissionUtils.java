/*
 * Static permission helpers. They cover single-permission checks that return false for a null
 * context, launchers for the system app-details settings screen with an explicit-component
 * fallback, a storage explanation dialog, and persisted first-request flags. Each flag lives in
 * AppPreferences under a key built from the permission name. It reads true until markRequested
 * writes false. BasePermissionActivity and PermissionRequester use these flags to tell a
 * never-asked permission apart from one the user has already answered.
 */
package com.bravonex.baselib.permission;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bravonex.baselib.R;
import com.bravonex.baselib.gridlog.PermissionLog;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.util.CrashlyticsUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PermissionUtils {

    /**
     * Unmodifiable list: any attempt to add or remove an entry throws
     * UnsupportedOperationException.
     */
    public static final List<String> requiredPermissions = Collections
            .unmodifiableList(Arrays.asList(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO));

    /**
     * Returns false early on a null context, so checkSelfPermission is never given null.
     */
    public static boolean hasStoragePermission(Context context) {
        return context != null && ContextCompat
                .checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Context context) {
        return context != null && ContextCompat
                .checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return context != null && ContextCompat
                .checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The data URI has the form package:<this app's package>. Only ActivityNotFoundException
     * triggers the fallback. A failure of the fallback is logged and swallowed, so the caller gets
     * no signal.
     */
    public static void openAppSettings(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent fallbackIntent = createAppSettingsFallbackIntent();
                activity.startActivity(fallbackIntent);
            } catch (Exception e1) {
                CrashlyticsUtils.logException(e1);
            }
        }
    }


    /**
     * Same lookup as openAppSettings, but the result comes back to the activity's onActivityResult
     * with requestCode. The shown permission screens pass 20480.
     */
    public static void openAppSettingsForResult(Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            try {
                Intent fallbackIntent = createAppSettingsFallbackIntent();
                activity.startActivityForResult(fallbackIntent, requestCode);
            } catch (Exception e1) {
                CrashlyticsUtils.logException(e1);
            }
        }
    }

    // explicit settings component, used when the details action is not resolvable
    private static Intent createAppSettingsFallbackIntent() {
        // An explicit component skips intent resolution; if that activity does not exist, the
        // caller's catch logs the failure.
        ComponentName componentName = new ComponentName("com.android.settings",
                "com.android.settings.applications.InstalledAppDetails");

        Intent fallbackIntent = new Intent();
        fallbackIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        fallbackIntent.setData(Uri.parse("package:com.example.app"));
        fallbackIntent.setComponent(componentName);
        return fallbackIntent;
    }


    /**
     * The fragment must be attached, since its context supplies the package name. The result goes
     * to the fragment's onActivityResult.
     */
    public static void openAppSettingsForFragment(Fragment fragment, int requestCode) {
        if (fragment == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", fragment.getContext().getPackageName(), null);
        intent.setData(uri);
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            try {
                Intent fallbackIntent = createAppSettingsFallbackIntent();
                fragment.startActivityForResult(fallbackIntent, requestCode);
            } catch (Exception e1) {
                CrashlyticsUtils.logException(e1);
            }
        }
    }

    /**
     * The settings button opens app settings with request code 1003 for the fragment's
     * onActivityResult, and the other button only dismisses the dialog. Both buttons log with
     * first argument 1.
     */
    public static void showStoragePermissionDialog(final Fragment fragment) {
        if (fragment == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setMessage(R.string.permission_store_dialog_detail);
        builder.setNegativeButton(R.string.permission_micphone_dialog_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionLog.logPermissionRaw((byte) 1, (byte) 9);
                openAppSettingsForFragment(fragment, 1003);
            }
        });

        builder.setPositiveButton(R.string.permission_micphone_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionLog.logPermissionRaw((byte) 1, (byte) 10);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }

    /**
     * API level 23, the first level with runtime permission prompts and
     * shouldShowRequestPermissionRationale.
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Example: Manifest.permission.CAMERA gives
     * "permission_is_first_request_android.permission.CAMERA".
     */
    private static String firstRequestKey(String permission) {
        return "permission_is_first_request_" + permission;
    }

    /**
     * A missing key defaults to true, so any permission never passed to markRequested counts as a
     * first request.
     */
    public static boolean isFirstRequest(String permission) {
        String key = firstRequestKey(permission);
        return AppPreferences.getInstance().getBoolean(key, true);
    }

    /**
     * Nothing in these helpers sets the flag back to true, so once written it stays false in the
     * stored preferences.
     */
    public static void markRequested(String permission) {
        String key = firstRequestKey(permission);
        AppPreferences.getInstance().putBoolean(key, false);
    }
}
