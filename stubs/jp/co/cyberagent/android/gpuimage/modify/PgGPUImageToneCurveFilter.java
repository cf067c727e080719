// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.modify.PgGPUImageToneCurveFilter.
package jp.co.cyberagent.android.gpuimage.modify;

import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/** Tone curve read from a Photoshop .acv stream, as in GPUImageToneCurveFilter. */
public class PgGPUImageToneCurveFilter extends GPUImageToneCurveFilter {
}
