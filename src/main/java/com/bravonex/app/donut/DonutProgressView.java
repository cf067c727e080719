/*
 * Draws named amounts as consecutive rounded arcs of one ring, each scaled against cap, starting
 * at twelve o'clock and running clockwise. addAmount merges amounts by name, and every change
 * invalidates the view, so onDraw recomputes the stroke, oval and sweeps from the current size.
 * getData returns the live list, so direct edits show only on the next redraw.
 */
package com.bravonex.app.donut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DonutProgressView extends View {

    public static class Section {
        public final String name;
        public final int color;
        public float amount;

        Section(String name, int color, float amount) {
            this.name = name;
            this.color = color;
            this.amount = amount;
        }
    }

    private final List<Section> data = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float cap = 1f;
    private int defaultColor = Color.parseColor("#14c15e");

    public DonutProgressView(Context context) {
        this(context, null);
    }

    public DonutProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public List<Section> getData() {
        return data;
    }

    public void setCap(float cap) {
        this.cap = cap;
        invalidate();
    }

    public void addAmount(String name, float amount) {
        addAmount(name, amount, defaultColor);
    }

    /**
     * A repeated name adds to the existing section and keeps that section's first color, so the
     * color passed here is then ignored.
     */
    public void addAmount(String name, float amount, int color) {
        for (Section s : data) {
            if (s.name.equals(name)) {
                s.amount += amount;
                invalidate();
                return;
            }
        }
        data.add(new Section(name, color, amount));
        invalidate();
    }

    public void clear() {
        data.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side and the oval is inset by one full stroke; e.g.
        // a 200x200 view gives a 20 px stroke and an oval from 20 to 180.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        float start = -90f;
        for (Section s : data) {
            // Each amount is clamped to cap before scaling, e.g. cap 100 and amount 25 sweep 90
            // degrees. Sections are not scaled to their sum, so together they can run past a full
            // turn.
            float sweep = 360f * Math.min(s.amount, cap) / cap;
            paint.setColor(s.color);
            canvas.drawArc(oval, start, sweep, false, paint);
            start += sweep;
        }
    }
}
