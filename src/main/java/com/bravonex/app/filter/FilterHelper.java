/*
 * Builds FilterProcessor instances from the filter settings stored on an EditImage and runs them
 * on a bitmap. Both factory methods configure a FilterManager with the filter info, image
 * adjustments, alpha and three glitch offsets, and they turn on synchronous rendering.
 * createProcessor goes through buildFilter, which also enables bitmap reuse, and it first refuses
 * cloud filters that are not installed. applyFilter then takes a processor from either factory and
 * returns the filtered bitmap in place of the input.
 */
package com.bravonex.app.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.bravonex.app.release.EditImage;
import com.bravonex.imagelib.bitmap.ImageAdjustments;
import com.bravonex.imagelib.effect.FilterProcessor;
import com.bravonex.imagelib.filter.FilterEffectMapper;
import com.bravonex.imagelib.filter.FilterManager;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

public class FilterHelper {

    /**
     * Returns null when shareImage, its filter group or its filter info is missing. Unlike
     * createProcessor, it does not check whether the group is installed and does not turn on
     * bitmap reuse.
     */
    public static FilterProcessor createFilterProcessor(Context context, EditImage shareImage) {
        FilterProcessor processor = null;
        if (shareImage != null) {
            if (shareImage.getFilterGroup() != null
                && shareImage.getFilterInfo() != null) {

                FilterManager filterManager = new FilterManager(context);
                filterManager.setFilterInfo(shareImage
                        .getFilterInfo());
                filterManager.setImageProperty(
                        shareImage.getImageProperty());

                filterManager.setAlpha(shareImage.filterAlphaProgress);
                filterManager.setEffectValue(FilterEffectMapper.EffectType.GLITCH_OFFSET,
                        shareImage.filterGlitchOffsetProgress);
                filterManager.setEffectValue(FilterEffectMapper.EffectType.GLITCH2_OFFSET,
                        shareImage.filterGlitch2OffsetProgress);
                filterManager.setEffectValue(FilterEffectMapper.EffectType.GLITCH3_OFFSET,
                        shareImage.filterGlitch3OffsetProgress);
                filterManager.setSyncRender(true);
                processor = new FilterProcessor(context, filterManager);
            }
        }
        return processor;
    }

    // Returns null when the filter is cloud data that is not installed yet
    public static FilterProcessor createProcessor(Context context, EditImage shareImage) {
        FilterProcessor processor = null;
        // Also returns null when shareImage, its group or its filter info is missing.
        if (shareImage != null && shareImage.getFilterGroup() != null && shareImage.getFilterInfo() != null) {
            FilterGroupInfo filterGroup = shareImage.getFilterGroup();
            boolean isFilterInstalled = FilterFileUtils.isGroupReady(filterGroup);
            // A group that is not ready but is not cloud data still gets a processor.
            if (!isFilterInstalled && filterGroup.isCloudData()) {
                return null;
            }
            FilterManager filterManager = buildFilter(context, shareImage.getFilterInfo(), shareImage.getImageProperty(), shareImage.filterAlphaProgress, shareImage.filterGlitchOffsetProgress,
                    shareImage.filterGlitch2OffsetProgress, shareImage.filterGlitch3OffsetProgress);
            processor = new FilterProcessor(context, filterManager);
        }
        return processor;
    }

    /**
     * Each nullable argument is applied only when present, so a null leaves that setting at
     * whatever FilterManager starts with; filterInfo is always set. The manager is configured for
     * synchronous rendering and bitmap reuse.
     */
    public static FilterManager buildFilter(Context context, IFilterInfo filterInfo, ImageAdjustments.AdjustParams imageProperty,
                                             Integer filterAlphaProgress, Float filterGlitch1Progress, Float filterGlitch2Progress, Float filterGlitch3Progress) {
        FilterManager filterManager = new FilterManager(context);
        filterManager.setFilterInfo(filterInfo);
        if (imageProperty != null) {
            filterManager.setImageProperty(imageProperty);
        }
        if (filterAlphaProgress != null) {
            filterManager.setAlpha(filterAlphaProgress);
        }
        if (filterGlitch1Progress != null) {
            filterManager.setEffectValue(FilterEffectMapper.EffectType.GLITCH_OFFSET, filterGlitch1Progress);
        }
        if (filterGlitch2Progress != null) {
            filterManager.setEffectValue(FilterEffectMapper.EffectType.GLITCH2_OFFSET, filterGlitch2Progress);
        }
        if (filterGlitch3Progress != null) {
            filterManager.setEffectValue(FilterEffectMapper.EffectType.GLITCH3_OFFSET, filterGlitch3Progress);
        }

        filterManager.setSyncRender(true);
        filterManager.setReuseBitmap(true);
        return filterManager;
    }

    /**
     * Returns imageToEdit unchanged when processor is null, when the image already has a filter
     * path, or when processing returns null or the same bitmap. Otherwise the input is recycled
     * and the new bitmap is returned, so callers must use only the returned bitmap afterwards.
     * shareImage is dereferenced whenever a processor is passed.
     */
    public static Bitmap applyFilter(FilterProcessor processor, Bitmap imageToEdit, EditImage shareImage) {
        if (processor != null) {
            if (!shareImage.hasFilterPath()) {
                Bitmap filteredBitmap = processor.process(imageToEdit);
                // The identity check keeps an in-place result from recycling the bitmap that is
                // about to be returned.
                if (filteredBitmap != null && filteredBitmap != imageToEdit) {
                    if (imageToEdit != null && !imageToEdit.isRecycled()) {
                        imageToEdit.recycle();
                    }

                    imageToEdit = filteredBitmap;
                }
            }
        }
        return imageToEdit;
    }
}
