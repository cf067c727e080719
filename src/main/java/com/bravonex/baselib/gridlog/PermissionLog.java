/*
 * Maps runtime permission strings to small codes and reports either grant results or actions as
 * permission events. Each static helper builds one event and calls report() at once.
 */
package com.bravonex.baselib.gridlog;

import android.Manifest;

/*
 * 记录用户权限的获得与否.
 */
public class PermissionLog extends BaseEvent {

    /*
    定义
    1 SD Card
    2 Camera
    3 Record_audio
     */
    private byte permissionType;
    /**
     * access is 1 for granted and 2 for denied, and 0 on action-only events.
     */
    private byte access;
    private byte act;


    public PermissionLog(byte permissionType, byte access, byte act) {
        this.permissionType = permissionType;
        this.access = access;
        this.act = act;
    }

    @Override
    public String toString() {
        return "permissiontype=" + permissionType
                + "&access=" + access
                + "&act=" + act;
    }

    /**
     * act is 0 here because this path records only the grant result.
     */
    public static void logPermission(String permission, boolean isGranted) {
        new PermissionLog(toPermissionType(permission), isGranted ? (byte) 1 : (byte) 2, (byte) 0).report();
    }

    public static void logPermissionAct(String permission, byte act) {
        new PermissionLog(toPermissionType(permission), (byte) 0, act).report();
    }

    /**
     * Skips toPermissionType, so the caller supplies the code directly.
     */
    public static void logPermissionRaw(byte permissionType, byte act) {
        new PermissionLog(permissionType, (byte) 0, act).report();
    }

    public static byte toPermissionType(String permission) {
        byte type = 0;
        // A null permission throws NullPointerException from the string switch; any other
        // permission without a case yields 0.
        switch (permission) {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                type = 1;
                break;

            case Manifest.permission.CAMERA:
                type = 2;
                break;

            case Manifest.permission.RECORD_AUDIO:
                type = 3;
                break;
        }
        return type;
    }

    @Override
    public String getEventName() {
        return "grid_permission_android";
    }


}
