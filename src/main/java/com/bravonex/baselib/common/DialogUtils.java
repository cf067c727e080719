package com.bravonex.baselib.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Small helpers about the app and the device.
 */
public class DialogUtils {

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo(TheApplication.getAppContext());
        return info == null ? 0 : info.versionCode;
    }

    /** AlarmManager.OnAlarmListener exists from Android N on. */
    public static boolean supportsAlarmListener() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean supportsStateListAnimator() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Shows the dialog unless the manager is missing or already holds one under the tag; allows state loss. */
    public static boolean showDialog(androidx.fragment.app.FragmentManager manager,
                                     androidx.fragment.app.DialogFragment dialog, String tag) {
        if (manager == null || dialog == null || manager.isDestroyed() || dialog.isAdded()
                || (tag != null && manager.findFragmentByTag(tag) != null)) {
            return false;
        }
        manager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        return true;
    }

    public static boolean show(androidx.fragment.app.FragmentManager manager,
                               androidx.fragment.app.DialogFragment dialog, String tag) {
        return showDialog(manager, dialog, tag);
    }

    public static boolean showDialogFragment(androidx.fragment.app.FragmentManager manager,
                                             androidx.fragment.app.DialogFragment dialog, String tag) {
        return showDialog(manager, dialog, tag);
    }
}
