/*
 * Draws a stack of horizontal ranges, one row each, and lets the user drag a range's start handle,
 * its end handle or its whole bar, or pan the view, inside a content space that can be larger than
 * the view. Range positions are content x coordinates, and visibleRect is the window of that space
 * shown on screen, so drawing subtracts its left and top while touch handling adds them. Each
 * touch event goes through onTouchEvent to the GestureDetector. onDown picks the row and hit
 * target once per gesture, and each onScroll then moves the chosen range or pans through
 * scrollVisibleArea. onDraw must run before touches are handled, because it creates visibleRect
 * and the scaled handle bitmap that onDown and onScroll read.
 */
package com.bravonex.app.videoedit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bravonex.app.R;
import com.bravonex.baselib.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class MultiRangeSeekView extends View implements GestureDetector.OnGestureListener {

    /**
     * One row's span in content x: the bar runs from start to end, the start handle sits just left
     * of start and the end handle just right of end; drags keep start no greater than end.
     */
    class SeekRange {
        int start;        // start x value
        int end;
    }

    /**
     * Result of hitTest for a touch: the start handle, the end handle, the bar between them, or
     * anything else, including rows with no range and the padding around the track.
     */
    enum HitTarget {
        starThumb,
        endThumb,
        Bar,
        Background
    }

    private TypedArray styledAttributes;

    // Bar resource.
    private Paint paint;
    /**
     * Set once per gesture in onDown and read by every onScroll of that gesture.
     */
    private HitTarget touchTarget;
    private GestureDetector gestureDetector;
    private Bitmap handleBitmap;
    /**
     * Window onto content space, created on the first draw with the view's size at origin 0,0;
     * scrollVisibleArea moves it but keeps its width and height.
     */
    private Rect visibleRect;
    private int topPadding, bottomPadding;
    /**
     * Lowest content x a start or end may take, set by setStartOffset.
     */
    private int startOffset;
    /**
     * maxWidth is the highest content x for a range and the right limit of scrolling; a value of
     * zero or less is replaced by the view width on the next draw.
     */
    private int maxWidth, maxHeight;
    /**
     * trackHeight is the handle band inside a row; rowHeight adds the top and bottom padding to
     * it.
     */
    private int trackHeight;
    private int rowHeight;
    private Rect barRect;
    /**
     * Height of the filled bar, centred in the track; onDraw keeps it within trackHeight.
     */
    private int innerHeight;
    private int barColor;
    private int handleResId;
    private int handleHeight, handleWidth;
    /**
     * Edge zone in pixels: a handle dragged closer than this to either view edge scrolls the
     * content.
     */
    private int minGap;

    /**
     * Last finger position in view coordinates; -1 in both means the gesture has not scrolled yet.
     */
    private int lastX, lastY;
    private int scrollAxis = -1;    // 1 for scroll x axis, 2 for scroll y axis.

    /**
     * Row under the last down touch, or a value outside the list when the touch missed every row;
     * it is passed to the listener with each change.
     */
    private int selectedIndex;
    private SeekRange selectedRange;
    private SeekListener listener;

    private List<SeekRange> ranges = new ArrayList<>();

    public MultiRangeSeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startOffset = 0;
        minGap = 20;
        selectedIndex = -1;
        initAttributes(context, attrs);
    }

    public MultiRangeSeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startOffset = 0;
        minGap = 20;
        selectedIndex = -1;
        initAttributes(context, attrs);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        selectedIndex = -1;
        // Touch positions are in view pixels; adding the window origin turns them into content
        // coordinates, the space that ranges and hitTest use.
        int downX = (int)e.getX() + visibleRect.left;
        int downY = (int)e.getY() + visibleRect.top;

        touchTarget = hitTest(downX, downY);
        // Rows are counted from the bottom, so range 0 sits lowest. This index adds the same
        // extra top space that hitTest adds when the rows don't fill the view, so the two
        // point at the same row.
        int extraHeight = Math.max(0, visibleRect.height() - ranges.size() * rowHeight);
        // For example, with 3 rows of 100 px in a 400 px view, extraHeight is 100, so a touch at y
        // 150 gives (300 + 100 - 150) / 100 = 2, the top row, while y 50 gives 3, which matches no
        // range.
        selectedIndex = (ranges.size() * rowHeight + extraHeight - downY) / rowHeight;
        if(selectedIndex < ranges.size() && selectedIndex >= 0) {
            selectedRange = ranges.get(selectedIndex);
        }
        else {
            selectedRange = null;
        }
        AppLog.verbose("onDown, X = " + downX + ", Y = " + downY + ", mTarget = " + touchTarget + ", targetBarNumber = " + selectedIndex);

        // Axis and last position are cleared so each gesture picks its own axis and measures from
        // its own down point.
        scrollAxis = -1;
        lastX = lastY = -1;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        if(selectedRange == null && touchTarget != HitTarget.Background) {
            return true;
        }

        // On the first scroll of a gesture, movement is measured from the down event so the
        // initial step is not lost.
        if(lastX == -1 && lastY == -1) {
            lastX = (int)e1.getX();
            lastY = (int)e1.getY();
        }

        // Movement since the previous event, in view pixels; the integer casts drop fractions at
        // each step.
        int offsetX = (int)(e2.getX() - lastX);
        int offsetY = (int)(e2.getY() - lastY);
        lastX = (int)e2.getX();
        lastY = (int)e2.getY();

        // Judge scroll axis: x axis, y axis.
        if(scrollAxis < 0) {
            // The axis locks once movement on either axis passes 5 px and holds until the next
            // down; a step of 8 px in x and 3 px in y locks to x. Until then nothing moves.
            if(Math.abs(offsetX) > 5 || Math.abs(offsetY) > 5) {
                scrollAxis = Math.abs(offsetX) > Math.abs(offsetY) ? 1 : 2;
            }
        }

        // Only horizontal drags move a handle or the bar; a gesture locked to y pans the rows
        // instead, even when it began on a handle.
        if(touchTarget == HitTarget.starThumb && scrollAxis == 1) {
            selectedRange.start += offsetX;
            if(selectedRange.start > selectedRange.end) {
                selectedRange.start = selectedRange.end;
            }

            // leftGap is the on-screen distance from the start handle's left edge to the view's
            // left edge. Below minGap, start and the window shift left by the same amount, so the
            // handle keeps its screen spot while content scrolls under it; with minGap 20 and
            // leftGap 5 both shift by 15. Once the window is clamped at 0 the handle moves on
            // alone.
            int leftGap = selectedRange.start - handleBitmap.getWidth() - visibleRect.left;
            if(leftGap < minGap) {
                selectedRange.start -= minGap - leftGap;
               scrollVisibleArea(-minGap + leftGap, 0, e1, e2, distanceX, distanceY);
            }

            // The right gap for the start handle is measured from start itself, because that
            // handle lies to the left of start.
            int rightGap = visibleRect.right - selectedRange.start;
            if(rightGap < minGap) {
                selectedRange.start += minGap - rightGap;
                scrollVisibleArea(minGap - rightGap, 0, e1, e2, distanceX, distanceY);
            }

            // This final clamp to startOffset and maxWidth runs after the edge scrolling, which
            // may have pushed start past either bound.
            if(selectedRange.start < startOffset) {
                selectedRange.start = startOffset;
            }
            if(selectedRange.start > maxWidth) {
                selectedRange.start = maxWidth;
            }
            // The listener receives the same range object that the view keeps and draws.
            if(listener != null) {
                listener.onRangeChanged(selectedIndex, selectedRange);
            }
        }
        else if(touchTarget == HitTarget.endThumb && scrollAxis == 1) {
            selectedRange.end += offsetX;
            // Mirrors the start case: end cannot fall below start, and the right gap includes the
            // handle width because the end handle lies to the right of end.
            if(selectedRange.end < selectedRange.start) {
                selectedRange.end = selectedRange.start;
            }

            int leftGap = selectedRange.end - visibleRect.left;
            if(leftGap < minGap) {
                selectedRange.end -= minGap - leftGap;
                scrollVisibleArea(-minGap + leftGap, 0, e1, e2, distanceX, distanceY);
            }

            int rightGap = visibleRect.right - selectedRange.end - handleBitmap.getWidth();
            if(rightGap < minGap) {
                selectedRange.end += minGap - rightGap;
                scrollVisibleArea(minGap - rightGap, 0, e1, e2, distanceX, distanceY);
            }

            if(selectedRange.end < startOffset) {
                selectedRange.end = startOffset;
            }
            if(selectedRange.end > maxWidth) {
                selectedRange.end = maxWidth;
            }
            if(listener != null) {
                listener.onRangeChanged(selectedIndex, selectedRange);
            }
        }
        else if(touchTarget == HitTarget.Bar && scrollAxis == 1) {
            selectedRange.start += offsetX;
            selectedRange.end += offsetX;

            int leftGap = selectedRange.start - handleBitmap.getWidth() - visibleRect.left;
            // A bar drag moves start and end together; edge scrolling happens only while the
            // window can still move that way, so at the content edge the bar simply follows the
            // finger.
            if(leftGap < minGap && visibleRect.left > 0) {
                selectedRange.start -= minGap - leftGap;
                selectedRange.end -= minGap - leftGap;
                scrollVisibleArea(-minGap + leftGap, 0, e1, e2, distanceX, distanceY);
            }

            int rightGap = visibleRect.right - selectedRange.end - handleBitmap.getWidth();
            if(rightGap < minGap && visibleRect.right < maxWidth) {
                selectedRange.start += minGap - rightGap;
                selectedRange.end += minGap - rightGap;
                scrollVisibleArea(minGap - rightGap, 0, e1, e2, distanceX, distanceY);
            }

            // Clamping keeps the length: start 900 and end 1000 with maxWidth 950 become 850 and
            // 950.
            int deltaXToRight = selectedRange.end - selectedRange.start;
            if(selectedRange.end > maxWidth) {
                selectedRange.end = maxWidth;
                selectedRange.start = maxWidth - deltaXToRight;
            }
            else if(selectedRange.start < startOffset) {
                selectedRange.start = startOffset;
                selectedRange.end = startOffset + deltaXToRight;
            }
            if(listener != null) {
                listener.onRangeChanged(selectedIndex, selectedRange);
            }
        }
        else if (scrollAxis == 1) {
            scrollVisibleArea(-offsetX, 0, e1, e2, distanceX, distanceY);
        }
        else if (scrollAxis == 2) {
            scrollVisibleArea(0, -offsetY, e1, e2, distanceX, distanceY);
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event feeds the detector and triggers a redraw; returning true keeps the rest of
        // the gesture coming to this view.
        gestureDetector.onTouchEvent(event);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes the attributes left unset are filled from the laid-out view: with neither a row
        // height nor a track height, a single row takes the whole view height.
        if(trackHeight <= 0 && rowHeight <= 0) {
            rowHeight = getHeight();
            trackHeight = rowHeight - topPadding - bottomPadding;
        }
        if(innerHeight <= 0 || innerHeight > trackHeight) {
            innerHeight = trackHeight;
        }
        if(maxWidth <= 0) {
            maxWidth = getWidth();
        }

        // Runs on every draw but builds visibleRect, the handle bitmap and barRect only when they
        // are missing.
        loadHandleBitmap(getContext(), handleResId, handleHeight, handleWidth);

        for(int i = 0; i < ranges.size(); ++i) {
            drawRange(canvas, ranges.get(i), i);
        }
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        gestureDetector = new GestureDetector(context, this);

        // Values are read by index into R.styleable.MultiRangeSeekView, so each index must match
        // that styleable's attribute order.
        styledAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.MultiRangeSeekView);
        barColor = styledAttributes.getColor(6, Color.GRAY);
        trackHeight = styledAttributes.getDimensionPixelSize(2, 0);
        innerHeight = styledAttributes.getDimensionPixelSize(7, 0);
        handleResId = styledAttributes.getResourceId(0, R.drawable.music_trim_handle);

        handleHeight = styledAttributes.getDimensionPixelSize(8, 0);
        handleWidth = styledAttributes.getDimensionPixelSize(9, 0);

        // -1 marks the max sizes as unset; onDraw fills in maxWidth and loadHandleBitmap fills in
        // maxHeight.
        maxHeight = styledAttributes.getDimensionPixelOffset(4, -1);
        maxWidth = styledAttributes.getDimensionPixelOffset(5, -1);

        topPadding = styledAttributes.getDimensionPixelOffset(3, 0);
        bottomPadding = styledAttributes.getDimensionPixelOffset(1, 0);

        // A row is the track plus its padding; if this comes out as 0, onDraw sizes the row from
        // the view.
        rowHeight = topPadding + trackHeight + bottomPadding;
    }

    private void loadHandleBitmap(Context context, int resourceId, int reqHeight, int reqWidth) {
        // The window takes its size from the view only once; a later change in the view's size
        // does not resize it.
        if(visibleRect == null) {
            visibleRect = new Rect();
            visibleRect.set(0, 0, getWidth(), getHeight());

            //Apply the canvas height of container activity
            if(maxHeight < getHeight()) maxHeight = getHeight();
        }

        if(handleBitmap == null || handleBitmap.isRecycled()) {
            Bitmap src = BitmapFactory.decodeResource(context.getResources(), resourceId);

            //Get the ratio of bitmap drawable size to width and height need
            if(reqHeight == 0 && reqWidth == 0) {
                reqHeight = trackHeight;
                reqWidth = trackHeight * src.getWidth() / src.getHeight();
            }
            else if(reqHeight == 0) {
                reqHeight = reqWidth * src.getHeight() / src.getWidth();
            }
            else if(reqWidth == 0) {
                reqWidth = reqHeight * src.getWidth() / src.getHeight();
            }

            handleBitmap = Bitmap.createScaledBitmap(src, reqWidth, reqHeight, false);
        }

        if(barRect == null) {
            barRect = new Rect();
        }
    }

    void drawRange(Canvas canvas, SeekRange range, int rangeNum) {
        // Rows stack from the bottom, so range 0 gets the lowest row; when the rows are shorter
        // than the view, the whole stack is pushed down by the spare height, matching hitTest and
        // onDown.
        int topY = (ranges.size() - rangeNum - 1) * rowHeight;
        if(ranges.size() * rowHeight < visibleRect.height()) {
            topY += visibleRect.height() - ranges.size() * rowHeight;
        }
        // Rows lying entirely above or below the window are skipped.
        if(topY > visibleRect.bottom || rowHeight + topY < visibleRect.top) {
            return;
        }

        // Out of horizon visible area.
        if(range.start - handleBitmap.getWidth() > visibleRect.right || range.end + handleBitmap.getWidth() < visibleRect.left) {
            return;
        }

        // The start handle is drawn just left of start and the end handle from end rightward, so
        // both sit outside the bar; every position is shifted by the window origin into view
        // pixels.
        canvas.drawBitmap(handleBitmap,
               range.start - handleBitmap.getWidth() - visibleRect.left, topY - visibleRect.top + topPadding, null);
        canvas.drawBitmap(handleBitmap, range.end - visibleRect.left, topY - visibleRect.top + topPadding, null);

        // The bar is inset at top and bottom by half the gap between track and inner height,
        // measured against the handle's height; a track of 60 and an inner height of 40 inset it
        // 10 px on each side.
        int topOffset = (trackHeight - innerHeight) / 2;
        if(paint == null) {
            paint = new Paint();
            paint.setColor(barColor);
        }
        barRect.set(range.start - visibleRect.left, topY + topOffset - visibleRect.top + topPadding, range.end - visibleRect.left,
                topY + handleBitmap.getHeight() - topOffset - visibleRect.top + topPadding);
        canvas.drawRect(barRect, paint);
    }

    private HitTarget hitTest(int downX, int downY) {
        int extraHeight = 0;
        if(ranges.size() * rowHeight < visibleRect.height()) {
            extraHeight = visibleRect.height() - ranges.size() * rowHeight;
        }
        // This is the same bottom-up row index as in onDown; the extra top space keeps short
        // stacks aligned with drawRange.
        int selectedIndex = (ranges.size() * rowHeight + extraHeight - downY) / rowHeight;

        SeekRange range;
        if (selectedIndex < ranges.size() && selectedIndex >= 0)
            range = ranges.get(selectedIndex);
        else
            range = null;

        if (range == null)
            return HitTarget.Background;
        else {
            // Only the row's track band counts, from below its top padding down trackHeight pixels
            // with both ends inclusive; touches in the padding give Background.
            int topY = rowHeight * (ranges.size() - selectedIndex - 1) + topPadding + extraHeight;
            int bottomY = topY + trackHeight;

            if (downY >= topY && downY <= bottomY) {
                // The handle zones are half-open and the bar zone is open, so an x exactly at
                // start hits nothing and gives Background, while an x exactly at end hits the end
                // handle.
                if (downX >= range.start - handleBitmap.getWidth() && downX < range.start)
                    return HitTarget.starThumb;
                else if (downX >= range.end && downX < range.end + handleBitmap.getWidth())
                    return HitTarget.endThumb;
                else if (downX > range.start && downX < range.end)
                    return HitTarget.Bar;
                else
                    return HitTarget.Background;
            }
            else
                return HitTarget.Background;
        }
    }

    public void setStartOffset(int offset) {
        startOffset = offset;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * Moves the window, then clamps it horizontally to 0 and maxWidth while keeping its width; a
     * width of 400 with maxWidth 1000 and left 700 ends as 600 to 1000.
     */
    public void scrollVisibleArea(int offsetX, int offsetY, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        visibleRect.left += offsetX;
        visibleRect.right += offsetX;

        if(visibleRect.left < 0) {
            visibleRect.right -= visibleRect.left;
            visibleRect.left = 0;
        }

        if(visibleRect.right > maxWidth) {
            visibleRect.left = maxWidth - visibleRect.width();
            visibleRect.right = maxWidth;
        }

        // Vertical panning applies only when the rows are taller than the view, and it is clamped
        // to 0 and the total height of the rows.
        if(getHeight() < ranges.size() * rowHeight) {
            visibleRect.top += offsetY;
            visibleRect.bottom += offsetY;

            if(visibleRect.top < 0) {
                visibleRect.bottom -= visibleRect.top;
                visibleRect.top = 0;
            }
            else if (visibleRect.bottom > ranges.size() * rowHeight) {
                visibleRect.top = visibleRect.top - visibleRect.bottom + ranges.size() * rowHeight;
                visibleRect.bottom = ranges.size() * rowHeight;
            }
        }

        // The listener hears of scrolling only when both events are non-null, and it receives the
        // gesture's raw distances, not the window's clamped offset.
        if(listener != null && e1 != null && e2 != null) {
            listener.onRangeDragged(e1, e2, distanceX, distanceY);
        }
    }

    public void setMultiRangeSeekViewListener(SeekListener listener) {
        this.listener = listener;
    }

    /**
     * A callback that notifies clients when a SeekRange has changed
     * and when the visible area has been scrolled.
     */
    public interface SeekListener {
        /**
         * Callback method to be invoked when the left or right position changed .
         *
         * @param rangeNum Number of the range.
         * @param range SeekRange object.
         */
        void onRangeChanged(int rangeNum, SeekRange range);

        /**
         * Callback method to be invoked when the visible area of the MultiRangeSeekView is scrolled.
         *
         * @param e1 The down motion event that started the scrolling.
         * @param e2 The move motion event that triggered the current onScroll.
         * @param horizontal The distance along the X axis that has been scrolled since the last
         *        call to onScroll. This is NOT the distance between {@code e1}
         *        and {@code e2}.
         * @param vertical The distance along the Y axis that has been scrolled since the last
         *        call to onScroll. This is NOT the distance between {@code e1}
         *        and {@code e2}.
         */
        void onRangeDragged(MotionEvent e1, MotionEvent e2, float horizontal, float vertical);
    }
}
