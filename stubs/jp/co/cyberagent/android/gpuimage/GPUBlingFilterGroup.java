// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUBlingFilterGroup.
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

/** Filter group of a "bling" (glitter) sticker; the camera skips the face layer while one is active. */
public class GPUBlingFilterGroup extends GPUImageFilterGroup {
    public GPUBlingFilterGroup() { super(); }

    public GPUBlingFilterGroup(List<GPUImageFilter> filters) { super(filters); }
}
