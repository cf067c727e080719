/*
 * Trim bar for a video: a track of thumbnail-sized cells with two handles whose pixel positions,
 * offsetLow and offsetHigh, include the left padding and bound the selected range. onMeasure
 * derives cell size, track width and the pixel widths of the minimum and maximum durations from
 * the listener's getDuration, so a listener must be set before the first measure. That first pass
 * also places the handles from the stored percentages and notifies the listener. A drag moves one
 * handle and pushes the other to keep the width within those limits. Every draw reports the range
 * as percentages to the listener unless a setProgress call suppressed it.
 */
package com.bravonex.app.videoedit.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.collection.LruCache;

import com.bravonex.app.R;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.baselib.image.ImageDimensions;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.videolib.util.VideoLimits;

import java.math.BigDecimal;

public class VideoEditRangeSlider extends View {

    private static final int[] PRESSED_FOCUSED_STATE_SET = {android.R.attr.state_pressed, android.R.attr.state_window_focused};
    private static final int[] EMPTY_STATE_SET = {};
    /**
     * Half of one cell width; getTouchedHandle treats twice this value on either side of a handle
     * as that handle's hit area.
     */
    private int halfThumbWidth;
    private int thumbHeight;
    private int trackHeight;
    /**
     * Handle x positions in view pixels, kept by drags between padding and padding + trackWidth;
     * the fractional part comes from two-decimal rounding.
     */
    private double offsetLow = 0D;
    private double offsetHigh = 0D;
    private Paint thumbPaint;
    /**
     * Pixel widths of minDuration and maxDuration on the track, recomputed on every measure.
     */
    private float minRangeWidth = 0F;
    private int maxRangeWidth = 0;
    private int trackWidth = 0;
    /**
     * Result of getTouchedHandle at touch down; it picks which handle, if any, later moves drive.
     */
    private int touchedHandle = 0;
    private RangeChangeListener rangeListener;
    /**
     * Guards the first-measure placement so later measures neither reset the handles nor notify
     * again.
     */
    private boolean initialized = false;
    /**
     * Percent positions from 0 to 100, used to place the handles on the first measure and set by
     * setProgressLow/High.
     */
    private double progressLow = 0;
    private double progressHigh = 100;
    /**
     * Set by setProgressLow/High so the following draws do not report the programmatic change
     * back; cleared on the next touch down.
     */
    private boolean skipCallback = false;

    private Paint highlightPaint;
    private Paint leftMaskPaint;
    private Paint rightMaskPaint;

    private int viewWidth;
    private int thumbWidth;
    /**
     * Number of cells the track is split into; a change takes effect at the next measure.
     */
    private int thumbnailCount = 15;
    private LruCache<String, Bitmap> thumbnailCache;

    private final int padding = DensityUtils.dpToPx(TheApplication.getAppContext(), 18);
    private int lineWidth = DensityUtils.dpToPx(TheApplication.getAppContext(), 4);

    /**
     * 起始位置触控位置
     */
    private float touchDownX = 0f;
    private float touchDownY = 0f;

    private float dragStartX = 0f;
    private float dragStartY = 0f;

    private Paint progressPaint;
    private Context context;

    /**
     * When false, touches are not handled and the playback cursor line is drawn instead.
     */
    private boolean rangeSlideVisible = true;

    private Paint maskPaint;
    private Bitmap handleBitmap; // 滑块图片
    private int handleRadius = DensityUtils.dpToPx(TheApplication.getAppContext(), 10);
    /**
     * Screen width rather than view width; the right dimming rectangle extends to this value minus
     * padding.
     */
    private int rightBound = DensityUtils.getScreenWidth(TheApplication.getAppContext());
    private long videoDuration;
    private long minDuration = 1000;
    private long maxDuration = VideoLimits.getMaxDuration();
    /**
     * True when the last move kept the minimum width by moving the other handle; reported on
     * release and then cleared.
     */
    private boolean handlesPushed = false;

    public VideoEditRangeSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // LruCache units come from sizeOf below, so this budget is compared against the sum of the
        // getBitmapSize values of the cached bitmaps.
        final int cacheSize = Math.round(Runtime.getRuntime().maxMemory() * 0.15f); // 15% 最大内存

        Resources res = getResources();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        viewWidth = metrics.widthPixels;

        thumbPaint = new Paint();
        thumbPaint.setColor(res.getColor(R.color.bg_circle_app));

        highlightPaint = new Paint();
        highlightPaint.setColor(res.getColor(R.color.vh_green_300));
        highlightPaint.setStrokeWidth(lineWidth);

        leftMaskPaint = new Paint();
        leftMaskPaint.setColor(Color.parseColor("#1d1d1d"));
        rightMaskPaint = new Paint();
        rightMaskPaint.setColor(Color.parseColor("#bb1d1d1d"));

        progressPaint = new Paint();
        progressPaint.setColor(Color.RED); // 进度线颜色
        progressPaint.setStrokeWidth(5f);  // 进度线宽度

        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }

            protected int bitmapSize(String key, Bitmap value){
                return ImageDimensions.getBitmapSize(value);
            }

        };

        maskPaint = new Paint();
        maskPaint.setColor(res.getColor(R.color.vh_black_60pa));

        handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.edit_handle);
    }

    public VideoEditRangeSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setMinDuration(long minDuration) {
        this.minDuration = minDuration;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setThumbnailNum(int number) {
        this.thumbnailCount = number;
    }

    public void addThumbnail(String path, Bitmap bitmap) {
        if (bitmap != null) {
            thumbnailCache.put(path, bitmap);
            invalidate();
        }
    }

    public int getThumWidth() {
        return thumbWidth;
    }

    public int getThumHeight() {
        return thumbHeight;
    }

    public void setRangeSlideVisible(boolean visible) {
        this.rangeSlideVisible = visible;
        redraw();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(widthMeasureSpec);
        int height = resolveSizeOrDefault(heightMeasureSpec);

        int orientation = getResources().getConfiguration().orientation;
        // The measured width is used as the strip width in either orientation.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            viewWidth = width;
        else
            viewWidth = width;

        // Example: a 1080 px width with 54 px padding and 15 cells gives (1080 - 108) / 15 = 64
        // after integer division, so trackWidth is 960 and the 12 px left over falls under the
        // right-side mask.
        thumbWidth = (viewWidth - padding * 2) / thumbnailCount;
        thumbHeight = DensityUtils.dpToPx(TheApplication.getAppContext(), 50);
        // Forces an even height, e.g. 137 becomes 136, so the thumbHeight / 2 used to center the
        // handles is exact.
        thumbHeight -= (thumbHeight % 2);
        trackHeight = thumbHeight;
        halfThumbWidth = thumbWidth / 2;
        trackWidth = thumbWidth * thumbnailCount;
        videoDuration = rangeListener.getDuration();
        // Pixel width of the minimum duration, the narrowest range allowed: e.g. 1000 ms of a
        // 10000 ms video on a 900 px track gives 90 px.
        minRangeWidth = (float) Math.min(minDuration, videoDuration) * trackWidth / videoDuration;
        // Truncated to int; e.g. a 15000 ms limit on a 60000 ms video over 960 px gives 240, and a
        // video no longer than the limit gets the whole track. Both divisions are done in float,
        // so a zero duration yields NaN or infinity instead of throwing.
        maxRangeWidth = (int) ((float) Math.min(maxDuration, videoDuration) * trackWidth / videoDuration);

        if (!initialized) {
            // With the defaults 0 and 100, padding 54 and a 960 px track, this gives 54 and 1014;
            // the cap below then pulls offsetHigh to 54 + 240 = 294.
            offsetLow = roundToTwoDecimals((double) (progressLow / 100) * trackWidth) + padding;
            offsetHigh = roundToTwoDecimals((double) (progressHigh / 100) * trackWidth) + padding;
            if(offsetHigh > offsetLow + maxRangeWidth){
                offsetHigh = offsetLow + maxRangeWidth;
            }
            if (rangeListener != null) {
                // onOffsetsChanged is sent only here, once, before the first percentage report.
                rangeListener.onOffsetsChanged((int) offsetLow, (int) offsetHigh);
                double start = positionToPercent(offsetLow);
                double end = positionToPercent(offsetHigh);
                rangeListener.onRangeChanged(this, (float) start, (float) end, (int) offsetLow, (int) offsetHigh);
            }
            initialized = true;
        }
        setMeasuredDimension(width, thumbHeight);
    }

    private int resolveSize(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        // The condition holds for every mode, so both branches return the spec size.
        if (mode != MeasureSpec.AT_MOST || mode != MeasureSpec.EXACTLY) {
            return size;
        } else {
            return size;
        }
    }

    private int resolveSizeOrDefault(int measureSpec) {
        int viewSize = 100;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        // Only an EXACTLY spec uses its size; AT_MOST and UNSPECIFIED give 100.
        if (mode != MeasureSpec.AT_MOST) {
            if (mode == MeasureSpec.EXACTLY) {
                viewSize = size;
            }
        }
        return viewSize;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn without a listener, since the cursor position and the range reports
        // both go through it.
        if (rangeListener == null) return;

        //绘制左边界线(闭区间)
        canvas.drawLine((float) offsetLow + 4f, 0, (float) offsetLow + 4f, thumbHeight, highlightPaint);
        //绘制右边界线(闭区间)
        canvas.drawLine((float) offsetHigh - 4f, 0, (float) offsetHigh - 4f, thumbHeight, highlightPaint);
        //裁切框上边界
        canvas.drawLine((float) offsetLow + 4f, lineWidth / 2, (float) offsetHigh - 4f, lineWidth / 2, highlightPaint);
        //裁切框下边界
        canvas.drawLine((float) offsetLow + 4f, thumbHeight - lineWidth / 2, (float) offsetHigh - 4f, thumbHeight - lineWidth / 2, highlightPaint);
        //绘制视频进度条
        if (!rangeSlideVisible) {
            // getCursorRatio is a fraction of the selected span, e.g. 0.5 with handles at 54 and
            // 294 puts the line at 174.
            float progressX = rangeListener.getCursorRatio() * ((float) (offsetHigh - offsetLow)) + (float)offsetLow;
            canvas.drawLine(progressX, lineWidth / 2, progressX, thumbHeight - lineWidth / 2, progressPaint);
        }

        //绘制左右遮罩
        canvas.drawRect(0, 0, padding, thumbHeight, leftMaskPaint);
        // The first two rectangles cover the left padding and everything right of the track end;
        // the next two dim the unselected track on each side of the handles.
        canvas.drawRect(trackWidth + padding, 0, viewWidth, thumbHeight, rightMaskPaint);
        canvas.drawRect(padding, 0, (float) offsetLow, thumbHeight, maskPaint);
        canvas.drawRect((float) offsetHigh, 0, rightBound - padding, thumbHeight, maskPaint);

        //绘制左右滑动滑块
        if (handleBitmap != null && !handleBitmap.isRecycled()) {
            //左滑块
            canvas.drawBitmap(handleBitmap, null, new RectF((float) (offsetLow + 4 - handleRadius), thumbHeight / 2 - handleRadius
                    , (float) (offsetLow + 4 + handleRadius), thumbHeight / 2 + handleRadius), null);
            //右滑块
            canvas.drawBitmap(handleBitmap, null, new RectF((float) (offsetHigh - 4 - handleRadius), thumbHeight / 2 - handleRadius
                    , (float) (offsetHigh - 4 + handleRadius), thumbHeight / 2 + handleRadius), null);
        }

        // Runs on every draw, including draws triggered by addThumbnail, so the listener hears the
        // current range repeatedly; the trackWidth check avoids dividing by zero before the first
        // measure.
        if (trackWidth != 0) {
            double start = positionToPercent(offsetLow);
            double end = positionToPercent(offsetHigh);
            if (rangeListener != null && !skipCallback) {
                rangeListener.onRangeChanged(this, (float) start, (float) end, (int) offsetLow, (int) offsetHigh);
            }
        }
    }

    //像素位置转换为百分比进度
    private double positionToPercent(double position){
        // Example: 294 with padding 54 on a 960 px track gives 25.0.
        return roundToTwoDecimals((position - padding) * 100 / trackWidth);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the parent handle the gesture when there is no listener or the
        // handles are hidden.
        if (rangeListener == null || !rangeSlideVisible) {
            return false;
        }

        //视频时长小于最低编辑时长
        if(videoDuration < minDuration){
            // Consumes the gesture without moving anything.
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (rangeListener != null) {
                rangeListener.onRangeTouchStart();
                // Clearing the flag lets the draws caused by this drag report to the listener
                // again.
                skipCallback = false;
            }
            touchedHandle = getTouchedHandle(event);
            touchDownX = event.getX();
            redraw();

            if(touchedHandle == 6){
                if (rangeListener != null) {
                    rangeListener.onRangeDragging(true);
                }
            }

            // Returning false for code 6 means the view receives no further events of that
            // gesture; other codes keep the gesture, though for codes 0 and 5 a move only triggers
            // a redraw.
            return !(touchedHandle == 6);
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (touchedHandle == 1) {
                // Left clamp: at or left of padding the low handle pins to the track start, and
                // the high handle is pulled in if the span now exceeds the maximum.
                if (event.getX() < 0 || event.getX() <= padding) {
                    offsetLow = padding;
                    if ((offsetHigh - offsetLow) > maxRangeWidth) {
                        offsetHigh = padding + maxRangeWidth;
                    }
                    handlesPushed = false;
                } else if (event.getX() >= trackWidth - minRangeWidth + padding) {
                    offsetLow = trackWidth - minRangeWidth + padding;
                    offsetHigh = offsetLow + minRangeWidth;
                    handlesPushed = true;
                } else {
                    offsetLow = roundToTwoDecimals(event.getX());
                    handlesPushed = false;
                    // Example with padding 54, min 90 and high at 150: moving low to 100 pushes
                    // high to 190. Growing past the maximum drags high along instead, which does
                    // not count as pushed.
                    if (offsetHigh - offsetLow <= minRangeWidth) {
                        if (offsetLow <= trackWidth - minRangeWidth + padding) {
                            offsetHigh = offsetLow + minRangeWidth;
                            handlesPushed = true;
                        }
                    } else if (offsetHigh - offsetLow >= maxRangeWidth) {
                        if (offsetLow <= trackWidth - maxRangeWidth + padding) {
                            offsetHigh = offsetLow + maxRangeWidth;
                        }
                    }
                }
                if (rangeListener != null) {
                    // The argument is draggingLeft: true for the low handle, false for the high
                    // one.
                    rangeListener.onRangeDragging(true);
                }
                redraw();
                return true;
            }
            if (touchedHandle == 2) {
                // Mirror of the low handle: below padding + minRangeWidth both pin to the track
                // start min apart; past the track end the high handle stops there and low follows
                // if the span exceeds the maximum.
                if (event.getX() < padding + minRangeWidth) {
                    offsetHigh = padding + minRangeWidth;
                    offsetLow = padding;
                    handlesPushed = true;
                } else if (event.getX() > padding + trackWidth) {
                    offsetHigh = padding + trackWidth;
                    if ((offsetHigh - offsetLow) > maxRangeWidth) {
                        offsetLow = padding + trackWidth - maxRangeWidth;
                    }
                    handlesPushed = false;
                } else {
                    offsetHigh = roundToTwoDecimals(event.getX());
                    handlesPushed = false;
                    // Within the track, low is pushed down to keep the minimum width and pulled
                    // along to keep the maximum; only the minimum case marks the handles as
                    // pushed.
                    if(offsetHigh - offsetLow <= minRangeWidth){
                        if(offsetHigh >= minRangeWidth + padding){
                            offsetLow = offsetHigh - minRangeWidth;
                            handlesPushed = true;
                        }
                    } else if (offsetHigh - offsetLow >= maxRangeWidth) {
                        if (offsetHigh >= maxRangeWidth + padding) {
                            offsetLow = offsetHigh - maxRangeWidth;
                        }
                    }
                }
                if (rangeListener != null) {
                    rangeListener.onRangeDragging(false);
                }
                redraw();
                return true;
            }
            redraw();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (rangeListener != null) {
                // Tells the listener whether the minimum width forced both handles on this drag's
                // last move.
                rangeListener.onRangeReleased(handlesPushed);
            }
            handlesPushed = false;
        }
        return false;
    }

    public int getTouchedHandle(MotionEvent event) {
        int buttonHeight = trackHeight;

        // The left handle is tested first, so where the two hit areas overlap a touch goes to the
        // low handle. Each area spans about one cell width on either side and the full track
        // height.
        if (event.getY() >= 0 && event.getY() <= buttonHeight &&
                event.getX() >= offsetLow - halfThumbWidth * 2  && event.getX() <= offsetLow + halfThumbWidth * 2) {
            return 1;
        } else if (event.getY() >= 0 && event.getY() <= buttonHeight &&
                event.getX() >= offsetHigh - halfThumbWidth * 2 && event.getX() <= offsetHigh + halfThumbWidth * 2) {
            return 2;
        }
        //滑块外面点击不触发滑动控制
        else if (event.getX() >= 0 && event.getX() <= viewWidth && event.getY() >= 0 && event.getY() <= buttonHeight) {
            // Code 6 covers the span between the handles minus half a cell at each end, plus the
            // areas left of low and right of high up to the right padding. Remaining in-view
            // points give 0, and points outside the view's bounds give 5.
            if (event.getX() >= offsetLow + halfThumbWidth && event.getX() <= offsetHigh - halfThumbWidth &&
                    event.getY() >= 0 && event.getY() <= buttonHeight) {
                return 6;
            }
            else if (event.getX() >= 0 && event.getX() < offsetLow &&
                    event.getY() >= 0 && event.getY() <= buttonHeight) {
                return 6;
            }
            else if (event.getX() > offsetHigh && event.getX() < viewWidth - padding &&
                    event.getY() >= 0 && event.getY() <= buttonHeight) {
                return 6;
            }
            else return 0;
        }
        else {
            return 5;
        }
    }

    public void redraw() {
        invalidate();
    }

    public void setProgressLow(double progressLow) {
        this.progressLow = progressLow;
        // Example: 25 percent on a 960 px track gives 240 + 54 = 294. No min or max width clamping
        // is applied. Before the first measure trackWidth is 0, so the stored percentage is what
        // onMeasure later uses.
        offsetLow = roundToTwoDecimals((double) (progressLow / 100) * trackWidth) + padding;
        skipCallback = true;
        redraw();
    }

    public void setProgressHigh(double progressHigh) {
        this.progressHigh = progressHigh;
        offsetHigh = roundToTwoDecimals((double) (progressHigh / 100) * trackWidth) + padding;
        skipCallback = true;
        redraw();
    }

    public int getOffsetLow() {
        return (int) offsetLow;
    }

    public int getOffsetHigh() {
        return (int) offsetHigh;
    }

    public void setOnSeekBarChangeListener(RangeChangeListener listener) {
        rangeListener = listener;
    }

    /**
     * onRangeChanged comes from the first measure and from draws, onOffsetsChanged only from the
     * first measure. getDuration is read on each measure, and getCursorRatio on draws while the
     * handles are hidden.
     */
    public interface RangeChangeListener {
        void onRangeChanged(VideoEditRangeSlider videoEditRangeSlider, float start, float end, int offsetStart, int offsetEnd);
        void onRangeDragging(boolean draggingLeft);
        void onRangeTouchStart();
        void onRangeReleased(boolean pushed);
        void onOffsetsChanged(int offsetStart, int offsetEnd);
        long getDuration();
        float getCursorRatio();
    }

    private static double roundToTwoDecimals(double d) {
        // The BigDecimal is built from the exact binary value of d and rounded half-up to two
        // places, e.g. 100.125 becomes 100.13.
        return new BigDecimal(d).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

}
