/*
 * Builds and keeps the ordered filter chain for a preview config, with one group per Preview:
 * crop, matrix, an optional Gaussian blur, then blend. A parallel list records a type code per
 * added step. onOutputSizeChanged walks the groups using the same layout to push crop regions and
 * position matrices, so setControlParameter should be called before it, and onDestroy leaves both
 * lists null.
 */
package jp.co.cyberagent.android.gpuimage.template_wow;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.template_wow.data.PosterWowConfig;
import jp.co.cyberagent.android.gpuimage.template_wow.data.Preview;

public class GPUImagePreviewFilterHelper {
    /**
     * Filter的应用步骤，index从0开始
     *  0-->crop
     *  1-->matrix
     *  2-->blending
     */
    public static final int FILTER_INDEX_CORP = 0;
    public static final int FILTER_INDEX_MATRIX = 1;
    public static final int FILTER_INDEX_BLENDING = 2;


    /** 在某种状态下的Filter，例如高斯模糊中，会存在多个Filter叠加的情况 */
    public static final int FILTER_INDEX_BLUR1 = 11;
    public static final int FILTER_INDEX_BLUR2 = 12;

    private List<GPUImageFilter> mFilters;

    /**
     * Counts crop, matrix and blend; a group with blur holds one more filter.
     */
    public final static int FILTER_COUNT_PRE_GROUP = 3;
    private boolean mIs16_9;
    private int mAngle;
    private boolean mIsFrontCam;
    private boolean mFlipHorizontal;
    private boolean mFlipVertical;

    private PosterWowConfig mConfig = null;
    private List<Integer> mList = null;

    /**
     * Builds the chain at once; angle, camera and flip values are only stored.
     */
    public GPUImagePreviewFilterHelper(PosterWowConfig config) {
        mAngle = 0;
        mIsFrontCam = true;
        mConfig = config;
        mFilters = createFilters(config);

    }

    /**
     * 为PosterWowConfig中的每个Preview创建一组Filter
     */
    public List<GPUImageFilter> createFilters(PosterWowConfig config) {
        List<Preview> previews = config.getPreviews();
        int size = previews.size();

        List<GPUImageFilter> result = new ArrayList<>(size * FILTER_COUNT_PRE_GROUP);

        // Recreated on every call, so type codes always describe the most recent build.
        mList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            Preview preview = previews.get(i);

            PgGPUImageCropFilter cropFilter = new PgGPUImageCropFilter(preview);
            GPUImageMatrixFilter matrixFilter = new GPUImageMatrixFilter();
            GPUImageOffsetNormalBlendFilter blendFilter = new GPUImageOffsetNormalBlendFilter();

            result.add(cropFilter);
            result.add(matrixFilter);
            mList.add(FILTER_INDEX_CORP);
            mList.add(FILTER_INDEX_MATRIX);
            // Blur is clamped to 10 and then halved. Example: 14 becomes 10 and passes 5.0, while
            // 3 passes 1.5.
            if (preview.getBlur() > 0) {
                float blur = preview.getBlur();
                if (blur > 10) {
                    blur = 10f;
                }
                result.add(
                    new GPUImageGaussianBlurFilter(blur / 2));
                mList.add(FILTER_INDEX_BLUR1);
                mList.add(FILTER_INDEX_BLUR2);
            }
            result.add(blendFilter);
            mList.add(FILTER_INDEX_BLENDING);

        }
        return result;
    }

    /** 由具体的Filter顺序，构成效果 */
    public List<GPUImageFilter> getPreviewFilterList() {
        return mFilters;
    }

    /**
     * 调整Filter的大小后，各个Filter对象进行调整
     *
     * @param width
     * @param height
     * @param filterWidth
     * @param filterHeight
     */
    public void onOutputSizeChanged(int width, int height, int filterWidth, int filterHeight) {
        if (null == mConfig) {
            return;
        }

        // Comes from setControlParameter; until that is called it is false.
        boolean is16_9 = mIs16_9;

        mConfig.setFilterSize(is16_9, width, height, filterWidth, filterHeight);

        List<Preview> previews = mConfig.getScalePreviews();
        if (null == previews) {
            return;
        }

        if (null == mFilters) {
            return;
        }

        int previewCount = previews.size();
        int filterOffset = 0;
        // Uses index positions, so it assumes getScalePreviews returns previews in the same order
        // and number as getPreviews did when the chain was built.
        for (int i = 0; i < previewCount; i++) {
            Preview preview = previews.get(i);

            GPUImageFilter cropFilter = mFilters.get(filterOffset + FILTER_INDEX_CORP);
            if (cropFilter instanceof PgGPUImageCropFilter) {
                // Converts the pixel crop to 0..1 fractions of the filter size. Example: filter
                // 1000x2000 and crop (100, 200, 400x600) give left 0.1, top 0.1, right 0.5, bottom
                // 0.4, which getCropRegion turns into (0.1, 0.6, 0.5, 0.9).
                float left = preview.getCropRegion().getX() / (float) filterWidth;
                float top = preview.getCropRegion().getY() / (float) filterHeight;

                float cutWidth = preview.getCropRegion().getWidth() / (float) filterWidth;
                float cutHeight = preview.getCropRegion().getHeight() / (float) filterHeight;

                ((PgGPUImageCropFilter) cropFilter).setRegion(
                    getCropRegion(left, top, left + cutWidth, top + cutHeight));
            }


            // 保持显示区域
            GPUImageFilter matrixFilter = mFilters.get(filterOffset + FILTER_INDEX_MATRIX);
            // Moves the quad so the cropped area is drawn at the display region.
            if (matrixFilter instanceof GPUImageMatrixFilter) {
                ((GPUImageMatrixFilter)matrixFilter).cutRegionTo(preview.getCropRegion(),
                    preview.getDisplayRegion());
            }

            // Skips past this group's 3 filters, or 4 when a blur filter was added, to reach the
            // next crop filter.
            filterOffset = filterOffset + FILTER_COUNT_PRE_GROUP;
            if (preview.getBlur() > 0) {
                filterOffset++;
            }
        }
    }

    public void setControlParameter(boolean is16_9, int angle, boolean isFrontCam,
        boolean flipHorizontal,
        boolean flipVertical) {
        mIs16_9 = is16_9;
        mAngle = angle;
        mIsFrontCam = isFrontCam;
        mFlipHorizontal = flipHorizontal;
        mFlipVertical = flipVertical;
    }

    /**
     * 将区域的纵坐标翻转（y -> 1 - y）
     */
    private RectF getCropRegion(float minX, float minY, float maxX, float maxY) {
        // Top and bottom are swapped while flipping, so top stays below bottom.
        RectF rect = new RectF();

        rect.left = minX;
        rect.top = 1 - maxY;
        rect.right = maxX;
        rect.bottom = 1 - minY;

        return rect;
    }

    /**
     * Returns -1 when the list was released or the index is out of range.
     */
    public int getFilterType(int index) {
        if (null == mList) {
            return -1;
        }

        if (index < 0 || index >= mList.size()) {
            return -1;
        }

        return mList.get(index);

    }

    /**
     * 释放资源
     */
    public void onDestroy() {
        // After this, onOutputSizeChanged returns early, getFilterType returns -1 and
        // getPreviewFilterList returns null.
        if(null != mList){
            mList.clear();
            mList = null;
        }

        if(null != mFilters){
            mFilters.clear();
            mFilters = null;
        }
    }
}
