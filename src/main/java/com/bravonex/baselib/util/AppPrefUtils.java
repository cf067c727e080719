package com.bravonex.baselib.util;

import android.os.Build;
import android.text.TextUtils;

import com.bravonex.baselib.proxy.CommonLibrary;

/**
 * Settings that come from the cloud config, read through CommonLibrary.
 */
public class AppPrefUtils {

    /** True when this device model is on the cloud's hardware video solution blacklist. */
    public static boolean isHardwareAccelerationUnsupported() {
        String blacklist = CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "new_video_editor",
                "Hardware_solution_blacklist", "");
        return !TextUtils.isEmpty(blacklist) && !TextUtils.isEmpty(Build.MODEL) && blacklist.contains(Build.MODEL);
    }

    /** Whether the cloud config lets videos be saved in 1080p. */
    public static boolean isFullHdAllowed() {
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "new_video_editor", "full_hd_switch", true);
    }

    /** Whether the cloud config hides the membership entry. */
    public static boolean isMemberHidden() {
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "premiumplan", "member_hidden", false);
    }

    /** Whether sign-in goes through the staged login flow instead of the direct account-server calls. */
    public static boolean useLoginFlow() {
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "login", "use_login_flow", false);
    }

    /** Comma-separated device models the cloud config excludes from the 3D face stickers. */
    public static String getDeviceBlacklist() {
        return CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "camera", "faceunity_3d_blacklist", "");
    }
}
