package com.bravonex.ad.custom;

import com.unity3d.ads.UnityAds;

// Switch lookup table for UnityAds.FinishState values
public final class AdFinishStateMap {
    /**
     * Indexed by FinishState ordinal; only COMPLETED maps to 1, every other state stays 0.
     */
    public static final int[] $SwitchMap$com$unity3d$ads$UnityAds$FinishState = new int[UnityAds.FinishState.values().length];

    static {
        $SwitchMap$com$unity3d$ads$UnityAds$FinishState[UnityAds.FinishState.COMPLETED.ordinal()] = 1;
    }
}
