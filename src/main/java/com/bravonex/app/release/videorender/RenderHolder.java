/*
 * Groups the state one renderer reads while composing: two texture-coordinate buffers, the
 * background, the overlay and the filter. The coordinate buffers are final and start unrotated, so
 * callers change their contents in place. The other fields may be null, and readers check them.
 * getEffectFilter lets an effect's parameter reach the one filter it targets, even when that
 * filter sits inside nested groups.
 */
package com.bravonex.app.release.videorender;

import com.bravonex.app.release.overlay.ItemOverlayRenderer;
import com.bravonex.app.release.videobackground.VideoBackground;
import com.bravonex.imagelib.filter.FilterEffectMapper;
import com.bravonex.imagelib.filter.FilterManager;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;

import java.nio.FloatBuffer;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitch2Filter;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitch3Filter;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitchFilter;
import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * What one video renderer draws with: the texture coordinates for the fill mode and the crop, the
 * background, the item overlay and the current filter with the catalog entry it came from.
 */
public class RenderHolder {
    public final FloatBuffer fillTextureBuffer = GlUtil.createFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    public final FloatBuffer cropTextureBuffer = GlUtil.createFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    public VideoBackground background;
    public ItemOverlayRenderer itemOverlay;
    public IFilterInfo filterInfo;
    public FilterManager filterManager;
    private GPUImageFilter filter;

    public GPUImageFilter getFilter() {
        return filter;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** The filter inside the current one (or the current one itself) that takes the effect's parameter, or null. */
    public GPUImageFilter getEffectFilter(FilterEffectMapper.EffectType type) {
        Class<? extends GPUImageFilter> cls;
        // Only the four offset and blend effects map to a filter class; any other type returns
        // null without searching.
        switch (type) {
            case ALPHA_BLEND: cls = GPUImageAlphaBlendFilter.class; break;
            case GLITCH_OFFSET: cls = GPUImageGlitchFilter.class; break;
            case GLITCH2_OFFSET: cls = GPUImageGlitch2Filter.class; break;
            case GLITCH3_OFFSET: cls = GPUImageGlitch3Filter.class; break;
            default: return null;
        }
        return find(filter, cls);
    }

    private static GPUImageFilter find(GPUImageFilter f, Class<? extends GPUImageFilter> cls) {
        // Tests the filter itself before its children, so a matching group returns itself.
        if (f == null || cls.isInstance(f)) return f;
        if (f instanceof GPUImageFilterGroup) {
            List<GPUImageFilter> children = ((GPUImageFilterGroup) f).getFilters();
            if (children != null) {
                // Depth-first in child order, and the first hit wins: for a group holding a
                // brightness filter and a nested group with a glitch2 filter, GLITCH2_OFFSET
                // returns that inner glitch2 filter.
                for (GPUImageFilter child : children) {
                    GPUImageFilter hit = find(child, cls);
                    if (hit != null) return hit;
                }
            }
        }
        return null;
    }
}
