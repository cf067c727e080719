// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageSkinBilateralBlurFilter.
package jp.co.cyberagent.android.gpuimage;

/** Skin bilateral blur; the app refers to it by name only and builds the high-pass smoothing filter for it. */
public class GPUImageSkinBilateralBlurFilter extends GPUImageHighPassSkinSmoothingFilter {
}
