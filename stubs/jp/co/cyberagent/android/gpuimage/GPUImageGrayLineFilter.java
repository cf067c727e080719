// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageGrayLineFilter.
package jp.co.cyberagent.android.gpuimage;

/** Gray-line effect whose fragment shader text is read by the app from its assets. */
public class GPUImageGrayLineFilter extends GPUImageFilter {
    public GPUImageGrayLineFilter(String fragmentShader) { super(NO_FILTER_VERTEX_SHADER, fragmentShader); }
}
