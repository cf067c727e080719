/*
 * Collects camera-screen state into the "grid_camera_android" event. Callers can pack that state
 * into a Bundle with toBundle, pass it along, and later send it with reportFromBundle, which reads
 * each value back through the read helpers. They can also call reportWithDefaults or report
 * directly. On the way, report fills netYn from the camera code and reportWithDefaults zeroes the
 * tab and download fields. Every field is final, so each event is sent exactly as it was
 * constructed.
 */
package com.bravonex.baselib.gridlog;

import android.os.Bundle;

import com.bravonex.baselib.network.NetworkUtils;

public class CameraReport extends BaseEvent {
    private final byte source;
    private final byte entry;
    private final byte act;
    private final byte camera;
    private final byte timer;
    private final byte touch;
    private final int wowId;
    private final int filterId;
    /**
     * Uses 500 as its "not set" value, and brightness uses 150, where the other fields use 0. Both
     * toBundle and the read helpers rely on these values.
     */
    private final int eyeFaceBarChange;
    private final byte eyeFaceBarYn;
    private final byte direction;
    private final byte ratio;
    private final int tabId;
    private final byte wowdownloadYn;
    private final int downloadTime;
    /**
     * Callers of report do not pass this in; getCameraMode derives it as 0, 1 or 2.
     */
    private final int netYn;
    private final byte reddot;
    private final int gesture;
    private final int brightness;
    private final int activityPop;

    public CameraReport(byte source, byte entry, byte act, byte camera, byte timer,
                        byte touch, int wowId, int filterId, int eyeFaceBarChange, byte eyeFaceBarYn, byte direction, byte ratio, int tabId,
                        byte wowdownloadYn, int downloadTime, int netYn, byte reddot, int gesture, int brightness, int activityPop) {
        this.source = source;
        this.entry = entry;
        this.act = act;
        this.camera = camera;
        this.timer = timer;
        this.touch = touch;
        this.wowId = wowId;
        this.filterId = filterId;
        this.eyeFaceBarChange = eyeFaceBarChange;
        this.eyeFaceBarYn = eyeFaceBarYn;
        this.direction = direction;
        this.ratio = ratio;
        this.tabId = tabId;
        this.wowdownloadYn = wowdownloadYn;
        this.downloadTime = downloadTime;
        this.netYn = netYn;
        this.reddot = reddot;
        this.gesture = gesture;
        this.brightness = brightness;
        this.activityPop = activityPop;
    }

    @Override
    public String getEventName() {
        return "grid_camera_android";
    }

    @Override
    public String toString() {
        // The key order here differs from the constructor order, with ratio and direction right
        // after act. Bytes print as signed decimals, so a value of 200 cast to byte shows as -56.
        return "source=" + source +
                "&entry=" + entry +
                "&act=" + act +
                "&ratio=" + ratio +
                "&direction=" + direction +
                "&camera=" + camera +
                "&touch=" + touch +
                "&timer=" + timer +
                "&wow_id=" + wowId +
                "&filter_id=" + filterId +
                "&eyeface_bar_change=" + eyeFaceBarChange +
                "&eyeface_bar_y_n=" + eyeFaceBarYn +
                "&tab_id=" + tabId +
                "&wowdownload_yn=" + wowdownloadYn +
                "&downloadtime=" + downloadTime +
                "&net_yn=" + netYn +
                "&reddot=" + reddot +
                "&gesture=" + gesture +
                "&brightness=" + brightness +
                "&activity_pop=" + activityPop;
    }

    /**
     * Each read helper returns the same value for a null Bundle as for a missing key, so a caller
     * cannot tell the two apart.
     */
    public static byte readSource(Bundle bundle) {
        return bundle == null ? 0 : bundle.getByte("bundle_source", (byte) 0);
    }

    public static byte readEntry(Bundle bundle) {
        return bundle == null ? 0 : bundle.getByte("bundle_entry", (byte)0);
    }

    public static byte readCamera(Bundle bundle) {
        return bundle == null ? 0 : bundle.getByte("bundle_camera", (byte)0);
    }

    public static byte readTimer(Bundle bundle) {
        return bundle == null ? 0 : bundle.getByte("bundle_timer", (byte)0);
    }

    public static byte readTouch(Bundle bundle) {
        return bundle == null ? 0 : bundle.getByte("bundle_touch", (byte)0);
    }

    public static int readWowId(Bundle bundle) {
        return bundle == null ? 0 : bundle.getInt("bundle_wow_id", 0);
    }

    public static int readFilterId(Bundle bundle) {
        return bundle == null ? 0 : bundle.getInt("bundle_filter_id", 0);
    }

    /**
     * Defaults to 500 rather than 0, matching the value toBundle leaves out.
     */
    public static int readEyeFaceBarChange(Bundle bundle) {
        return bundle == null ? 500 : bundle.getInt("bundle_eye_face_bar_change", 500);
    }

    public static byte readEyeFaceBarYn(Bundle bundle) {
        return bundle == null ? 0 : bundle.getByte("bundle_eye_face_bar_y_n", (byte)0);
    }

    public static byte readDirection(Bundle bundle) {
        return bundle == null ? 0 : bundle.getByte("bundle_direction", (byte)0);
    }

    public static byte readRatio(Bundle bundle) {
        return bundle == null ? 0 : bundle.getByte("bundle_ratio", (byte)0);
    }

    /**
     * Defaults to 150, matching the value toBundle skips.
     */
    public static int readBrightness(Bundle bundle) {
        return bundle == null ? 150 : bundle.getInt("bundle_brightness", 150);
    }

    /**
     * Only camera codes 1, 16 and 23 consult the network: the result is 1 when a network is
     * available and 2 when it is not. Every other code gives 0 without checking the network.
     */
    private static int getCameraMode(byte camera) {
        if (camera == 1 || camera == 16 || camera == 23) {
            return NetworkUtils.isNetworkAvailable() ? 1 : 2;
        } else {
            return 0;
        }
    }

    /**
     * Writes only non-default values, so a call with all zeros, 500 for eyeFaceBarChange and 150
     * for brightness yields an empty Bundle. The read helpers restore those same defaults, so the
     * round trip returns the values passed in.
     */
    public static Bundle toBundle(byte source, byte entry, byte act, byte camera, byte timer, byte touch,
                                  int wowId, int filterId, int eyeFaceBarChange, byte eyeFaceBarYn,
                                  byte direction, byte ratio, int brightness) {
        Bundle bundle = new Bundle();
        if (source != 0) {
            bundle.putByte("bundle_source", source);
        }
        if (entry != 0) {
            bundle.putByte("bundle_entry", entry);
        }
        // act is stored under "bundle_act", but no read helper reads that key; reportFromBundle
        // takes act as its own argument instead.
        if (act != 0) {
            bundle.putByte("bundle_act", act);
        }
        if (camera != 0) {
            bundle.putByte("bundle_camera", camera);
        }
        if (timer != 0) {
            bundle.putByte("bundle_timer", timer);
        }
        if (touch != 0) {
            bundle.putByte("bundle_touch", touch);
        }
        if (wowId != 0) {
            bundle.putInt("bundle_wow_id", wowId);
        }
        if (filterId != 0) {
            bundle.putInt("bundle_filter_id", filterId);
        }
        if (eyeFaceBarChange != 500) {
            bundle.putInt("bundle_eye_face_bar_change", eyeFaceBarChange);
        }
        if (eyeFaceBarYn != 0) {
            bundle.putByte("bundle_eye_face_bar_y_n", eyeFaceBarYn);
        }
        if (direction != 0) {
            bundle.putByte("bundle_direction", direction);
        }
        if (ratio != 0) {
            bundle.putByte("bundle_ratio", ratio);
        }
        if (brightness != 150) {
            bundle.putInt("bundle_brightness", brightness);
        }
        return bundle;
    }

    /**
     * A null Bundle sends nothing at all, unlike the read helpers, which fall back to defaults.
     * reddot, gesture and activityPop are sent as 0 because the Bundle carries no keys for them.
     */
    public static void reportFromBundle(byte act, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        reportWithDefaults(readSource(bundle), readEntry(bundle), act,
                readCamera(bundle), readTimer(bundle), readTouch(bundle),
                readWowId(bundle), readFilterId(bundle),
                readEyeFaceBarChange(bundle), readEyeFaceBarYn(bundle),
                readDirection(bundle), readRatio(bundle), (byte)0, 0,
                readBrightness(bundle), 0);
    }

    /**
     * Sends tabId, wowdownloadYn and downloadTime as 0, so only report can set them.
     */
    public static void reportWithDefaults(byte source, byte entry, byte act, byte camera, byte timer,
                                          byte touch, int wowId, int filterId, int eyeFaceBarChange, byte eyeFaceBarYn,
                                          byte direction, byte ratio, byte reddot,
                                          int gesture, int brightness, int activityPop) {
        int tabId = 0;
        byte wowdownloadYn = 0;
        int downloadTime = 0;
        report(source, entry, act, camera, timer, touch, wowId, filterId,
                eyeFaceBarChange, eyeFaceBarYn, direction, ratio, tabId,
                wowdownloadYn, downloadTime, reddot, gesture, brightness,
                activityPop);
    }

    /**
     * Takes every field except netYn, then builds the event and calls report() on it.
     */
    public static void report(byte source, byte entry, byte act, byte camera, byte timer,
                              byte touch, int wowId, int filterId, int eyeFaceBarChange, byte eyeFaceBarYn,
                              byte direction, byte ratio, int tabId, byte wowdownloadYn,
                              int downloadTime, byte reddot, int gesture, int brightness,
                              int activityPop) {
        // netYn is worked out from camera, so it is nonzero only when camera is 1, 16 or 23.
        int netYn = getCameraMode(camera);
        (new CameraReport(source, entry, act, camera, timer, touch, wowId, filterId,
                eyeFaceBarChange, eyeFaceBarYn, direction, ratio, tabId, wowdownloadYn,
                downloadTime, netYn, reddot, gesture, brightness,
                activityPop)).report();
    }
}
