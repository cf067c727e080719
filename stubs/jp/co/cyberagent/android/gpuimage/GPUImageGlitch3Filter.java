// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageGlitch3Filter.
package jp.co.cyberagent.android.gpuimage;

/** Glitch variant 3: the fragment shader comes from the app's assets; uses the "shift" and "colorMode" uniforms. */
public class GPUImageGlitch3Filter extends GPUImageGlitchFilter {
    public GPUImageGlitch3Filter(String fragmentShader) { super(fragmentShader == null ? SHADER : fragmentShader, 1, 1); }
}
