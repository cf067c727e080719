/*
 * A view that turns finger drags into DoodleItem strokes and draws them, with undo and redo.
 * Touches are taken only while canEdit is set. ACTION_DOWN starts currentStroke, moves extend it,
 * ACTION_UP moves it into doodleList, and ACTION_CANCEL drops it. The two public lists work as
 * stacks whose top is the last element, and outside code may fill doodleList directly. Changes to
 * the kept strokes go through changed, which redraws and notifies the callback.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The doodle layer over the collage: while editing is allowed, each touch drag becomes a stroke.
 * Undo moves the last stroke to the redo list, redo moves it back, a new stroke empties the redo list.
 */
public class DoodleView extends View {

    public interface Callback {
        void onDoodleChanged(DoodleView view);
    }

    /**
     * Kept strokes, oldest first; they are drawn in this order, so a later stroke paints over an
     * earlier one.
     */
    public final List<DoodleItem> doodleList = new ArrayList<>();
    public final List<DoodleItem> redoDoodleList = new ArrayList<>();
    private final Callback callback;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The stroke under the finger, null between gestures. It is drawn but does not join doodleList
     * until ACTION_UP.
     */
    private DoodleItem currentStroke;
    private boolean canEdit;
    private boolean editing;

    public DoodleView(Context context, Callback callback) {
        super(context);
        this.callback = callback;
    }

    /** Lays the doodle layer out at this width (the collage canvas' width). */
    public void setViewWidth(int width) {
        // Writes into the current layout params, so the view must already have them, for example
        // by being added to a parent. requestLayout makes the new size take effect.
        getLayoutParams().width = width;
        requestLayout();
    }

    /** Lays the doodle layer out at this height (the collage canvas' height). */
    public void setViewHeight(int height) {
        getLayoutParams().height = height;
        requestLayout();
    }

    public boolean getCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
        // Turning editing off does not clear editing; only finishEdit does.
        if (canEdit) editing = true;
    }

    /** True from the first allowed edit until finishEdit. */
    public boolean getEditing() {
        return editing;
    }

    /** Ends the session; a stroke still being drawn is dropped. */
    public void finishEdit() {
        editing = false;
        currentStroke = null;
        invalidate();
    }

    public boolean undo() {
        if (doodleList.isEmpty()) return false;
        // The last element is the most recent stroke, so repeated undos peel strokes off newest
        // first.
        redoDoodleList.add(doodleList.remove(doodleList.size() - 1));
        changed();
        return true;
    }

    public boolean redo() {
        if (redoDoodleList.isEmpty()) return false;
        doodleList.add(redoDoodleList.remove(redoDoodleList.size() - 1));
        changed();
        return true;
    }

    public void clear() {
        doodleList.clear();
        // Both stacks are emptied, so a clear cannot be undone.
        redoDoodleList.clear();
        currentStroke = null;
        changed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch fall through to the views below while drawing is off.
        if (!canEdit) return false;
        PointF p = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new DoodleItem();
                currentStroke.addPoint(p);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no stroke started, for example after a cancel or finishEdit, is
                // ignored.
                if (currentStroke != null) currentStroke.addPoint(p);
                break;
            case MotionEvent.ACTION_UP:
                if (currentStroke != null) {
                    currentStroke.addPoint(p);
                    doodleList.add(currentStroke);
                    // A new stroke drops the redo history, so redo can never bring back a stroke
                    // from before it.
                    redoDoodleList.clear();
                    currentStroke = null;
                    changed();
                    // changed has already invalidated, so the method returns here and skips the
                    // plain invalidate below.
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                currentStroke = null;
                break;
            default:
                break;
        }
        // Redraws to show the stroke in progress; the callback does not fire until the stroke
        // ends.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    /** Draws the kept strokes, then the one being drawn; also used to render the doodle into a saved picture. */
    public void drawContent(Canvas canvas) {
        for (DoodleItem item : doodleList) drawStroke(canvas, item);
        if (currentStroke != null) drawStroke(canvas, currentStroke);
    }

    private void drawStroke(Canvas canvas, DoodleItem item) {
        paint.setColor(item.color);
        item.drawPath(canvas, paint);
    }

    private void changed() {
        invalidate();
        // With a null callback only the redraw happens.
        if (callback != null) callback.onDoodleChanged(this);
    }
}
