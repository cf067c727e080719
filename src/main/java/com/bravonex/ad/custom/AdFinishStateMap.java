/*
 * Maps UnityAds.FinishState ordinals to switch case numbers. COMPLETED maps to 1 and every other
 * state to 0.
 */
package com.bravonex.ad.custom;

import com.unity3d.ads.UnityAds;

// Switch lookup table for UnityAds.FinishState values
public final class AdFinishStateMap {
    public static final int[] FINISH_STATE_SWITCH_MAP = new int[UnityAds.FinishState.values().length];

    static {
        FINISH_STATE_SWITCH_MAP[UnityAds.FinishState.COMPLETED.ordinal()] = 1;
    }
}
