// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.template_wow.GPUImageOffsetNormalBlendFilter.
package jp.co.cyberagent.android.gpuimage.template_wow;

import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;

/** Normal blend whose second input is an existing GL texture (set by id) instead of a bitmap. */
public class GPUImageOffsetNormalBlendFilter extends jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter {
    private int texture = -1;

    public GPUImageOffsetNormalBlendFilter() { super(GPUImageNormalBlendFilter.NORMAL_BLEND_FRAGMENT_SHADER); }

    public void setTexture(int textureId) { texture = textureId; mFilterSourceTexture2 = textureId; }

    public int getTexture() { return texture; }

    @Override protected void onDrawArraysPre() {
        if (texture != -1) mFilterSourceTexture2 = texture;
        super.onDrawArraysPre();
    }
}
