// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageGlitch2Filter.
package jp.co.cyberagent.android.gpuimage;

/** Glitch variant 2: the fragment shader comes from the app's assets; uses the "shift" and "colorMode" uniforms. */
public class GPUImageGlitch2Filter extends GPUImageGlitchFilter {
    public GPUImageGlitch2Filter(String fragmentShader) { super(fragmentShader == null ? SHADER : fragmentShader, 1, 1); }
}
