/* Stand-in for the Unity Ads 3.x SDK, which no registry serves: holds only the members the app calls; no placement ever fills, and each listener is told so. */
package com.unity3d.ads;

public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);
    void onUnityAdsStart(String placementId);
    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);
    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
