/*
 * Draws a custom track for a seek bar: an optional full-width background strip, then an optional
 * highlighted strip from a configurable start point to the current progress, in either direction.
 * Both constructors read the start point, both colors and the strip height from styled attributes.
 * A color equal to the transparent resource turns its strip off. onDraw reuses one Rect and one
 * Paint for both strips, then lets the base class draw over them.
 */
package com.bravonex.baselib.view.seekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import com.bravonex.baselib.R
import com.bravonex.baselib.dpToPx

class StartPointSeekBar : AppCompatSeekBar {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Passing 0 as defStyleAttr means only XML and theme values apply. barHeight falls back to
        // the 1dp field default because property initializers run before a secondary constructor's
        // body.
        val a = context.obtainStyledAttributes(attrs, R.styleable.StartPointSeekBar, 0, 0)
        startPoint = a.getInt(R.styleable.StartPointSeekBar_startPoint, 0)
        backgroundColor =
            a.getColor(R.styleable.StartPointSeekBar_backgroundColor, resources.getColor(R.color.pg_white_30pa))
        rangeColor = a.getColor(R.styleable.StartPointSeekBar_rangeColor, resources.getColor(R.color.pg_white))
        barHeight = a.getDimension(R.styleable.StartPointSeekBar_barHeight, barHeight)
        a.recycle()
    }

    /**
     * Same reads as the two-argument constructor, but the given defStyleAttr also lets a style
     * attribute supply the values.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.StartPointSeekBar, defStyleAttr, 0)
        startPoint = a.getInt(R.styleable.StartPointSeekBar_startPoint, 0)
        backgroundColor =
            a.getColor(R.styleable.StartPointSeekBar_backgroundColor, resources.getColor(R.color.pg_white_30pa))
        rangeColor = a.getColor(R.styleable.StartPointSeekBar_rangeColor, resources.getColor(R.color.pg_white))
        barHeight = a.getDimension(R.styleable.StartPointSeekBar_barHeight, barHeight)
        a.recycle()
    }

    private var barRect: Rect = Rect()
    private var barPaint = Paint()
    private var barHeight = dpToPx(1).toFloat()
    /**
     * Transparent is the off value: onDraw skips a strip whose color still equals it.
     */
    private var backgroundColor = resources.getColor(R.color.transparent)
    private var rangeColor = resources.getColor(R.color.transparent)
    private var startPoint = 0

    /**
     * The background strip is inset by thumbOffset on both sides and centred vertically. For
     * example, height 40 and barHeight 4 give top 18 and bottom 22.
     */
    override fun onDraw(canvas: Canvas) = synchronized(this) {
        if (this.backgroundColor != resources.getColor(R.color.transparent)) {
            this.barRect.set(
                0 + this.thumbOffset,
                (this.height / 2 - this.barHeight / 2).toInt(),
                this.width - this.thumbOffset,
                (this.height / 2 + this.barHeight / 2).toInt()
            )
            this.barPaint.color = this.backgroundColor
            canvas.drawRect(this.barRect, this.barPaint)
        }
        if (this.rangeColor != resources.getColor(R.color.transparent)) {
            // Clamping is written back to the field, so a start point above max stays at max on
            // every later draw.
            if (this.startPoint > this.max) {
                this.startPoint = this.max
            }
            // Forward case: the strip runs from the start point to the progress, scaled over the
            // full width. Each product is computed before the integer division. For example, width
            // 300, max 100, start 50 and progress 80 give left 150 and right 150 + 90 = 240.
            if (this.progress >= this.startPoint) {
                this.barRect.set(
                    this.width * this.startPoint / this.max,
                    (this.height / 2 - this.barHeight / 2).toInt(),
                    this.width * this.startPoint / this.max + this.width * (this.progress - this.startPoint) / this.max,
                    (this.height / 2 + this.barHeight / 2).toInt()
                )
                this.barPaint.color = this.rangeColor
                canvas.drawRect(this.barRect, this.barPaint)
            }
            // Backward case: the strip runs from the progress up to the start point. With the same
            // numbers and progress 20, left is 150 - 90 = 60 and right is 150.
            if (this.progress < this.startPoint) {
                this.barRect.set(
                    this.width * this.startPoint / this.max - this.width * (this.startPoint - this.progress) / this.max,
                    (this.height / 2 - this.barHeight / 2).toInt(),
                    this.width * this.startPoint / this.max,
                    (this.height / 2 + this.barHeight / 2).toInt()
                )
                this.barPaint.color = this.rangeColor
                canvas.drawRect(this.barRect, this.barPaint)
            }
        }
        // Called last, so the base class's own drawing lands on top of the custom strips.
        super.onDraw(canvas)
    }
}
