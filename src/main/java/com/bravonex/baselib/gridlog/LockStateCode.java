/*
 * Maps a resource's lock state to a report code: 21 for state 3, 22 for states 1 and 2, and -1 for
 * a null resource or any other state.
 */
package com.bravonex.baselib.gridlog;

import com.bravonex.baselib.resources.BaseResourcesInfo;

/**
 * 锁定/解锁状态
 */
public class LockStateCode {
    public static byte getLockStateCode(BaseResourcesInfo basicResInfo) {
        if (basicResInfo == null) {
            return -1;
        }
        int lockState = -1;
        if (basicResInfo.getLockState() == 3) {
            lockState = 21;
        } else if (basicResInfo.getLockState() == 2
                || basicResInfo.getLockState() == 1) {
            lockState = 22;
        }
        return (byte) lockState;
    }
}
