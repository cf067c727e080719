/*
 * Draws a seek bar with one draggable thumb and reports its position as a value between minValue
 * and maxValue. Positions are kept normalized to 0..1 and mapped to pixels between edgeInset and
 * width minus edgeInset. A shaded range between startPosition and endPosition is drawn, and the
 * filled part runs from the value 0 to the thumb. Touch events move progress through xToNormalized
 * and setNormalizedValue, call the change listener while moving, and call the done listener on
 * release. Optional float labels under the range ends and track edges shrink the drawing height
 * when any label is set.
 */
package com.bravonex.app.videoedit.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.bravonex.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class StartPointSeekBar @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyle: Int = 0
) : View(context, attrs, defStyle),
  CoroutineScope by MainScope() {

  /**
   * Called with the bar and the current value on press and on each move while a touch is active.
   */
  private var seekBarChangeListener: ((StartPointSeekBar, Double) -> Unit)? = null

  /**
   * Called once on release; when it is null the change listener gets the final value instead.
   */
  private var seekBarChangeDoneListener: ((StartPointSeekBar, Double) -> Unit)? = null

  private val notifyOnMove = true

  private val thumbDrawable: Drawable
  private val pressedThumbDrawable: Drawable
  private var minValue: Double = 0.toDouble()
  private var maxValue: Double = 0.toDouble()

  private val disabledColor: Int
  private val backgroundColor: Int
  private val progressColor: Int

  private val thumbWidth: Float

  private val thumbHalfWidth: Float
  private val thumbHalfHeight: Float
  private val trackHeight: Float
  private val edgeInset: Float
  private val labelWidth: Float
  private val topPadding: Float
  private val bottomPadding: Float

  private val trackRect = RectF()

  private val touchSlop: Int
  private var leftEdgeLabel: Float? = null
  private var rightEdgeLabel: Float? = null

  private var leftThumbLabel: Float? = null
  private var rightThumbLabel: Float? = null
  private var lastTouchX: Float = 0.toFloat()
  /**
   * Pointer whose x drives progress; it is reassigned on secondary pointer down and up.
   */
  private var activePointerId = INVALID_POINTER_ID
  /**
   * True once the touch counts as a drag: immediately on ACTION_DOWN, or on ACTION_MOVE after
   * passing touchSlop.
   */
  private var dragging: Boolean = false
  /**
   * Set on ACTION_DOWN and cleared on ACTION_UP; it gates ACTION_MOVE handling and selects the
   * pressed thumb drawable.
   */
  private var touchActive: Boolean = false

  /**
   * Normalized thumb position, where 0 is minValue and 1 is maxValue.
   */
  private var progress: Double = 0.toDouble()
  /**
   * Normalized ends of the highlighted range, also used to place the thumb labels.
   */
  private var startPosition = 0.0
  private var endPosition = 0.0

  /**
   * Height left for the track and thumb: for example height 40 with topPadding 12 and
   * bottomPadding 2 gives 26 when any label is set and 38 when none is.
   */
  val progressBarHeight: Int
    get() {
      val labelSize =
        if (leftEdgeLabel == null && rightEdgeLabel == null && leftThumbLabel == null && rightThumbLabel == null) {
          0
        } else {
          topPadding.toInt()
        }
      return height - labelSize - bottomPadding.toInt()
    }

  init {
    val a = context.obtainStyledAttributes(
      attrs, R.styleable.StartPointSeekBar,
      defStyle, 0
    )

    thumbDrawable =
      a.getDrawable(R.styleable.StartPointSeekBar_seekThumb)
        ?: resources.getDrawable(R.drawable.video_editor_speed_progress_bar_thumb)

    pressedThumbDrawable =
      a.getDrawable(R.styleable.StartPointSeekBar_seekThumbPressed)
        ?: resources.getDrawable(R.drawable.video_editor_speed_progress_bar_thumb)

    minValue = a.getFloat(R.styleable.StartPointSeekBar_minSeekValue, -100f).toDouble()
    maxValue = a.getFloat(R.styleable.StartPointSeekBar_maxSeekValue, 100f).toDouble()

    disabledColor = a.getColor(R.styleable.StartPointSeekBar_seekDisabledBackground, Color.GRAY)
    backgroundColor = a.getColor(R.styleable.StartPointSeekBar_seekBackground, trackColor)
    progressColor = a.getColor(R.styleable.StartPointSeekBar_seekProgressColor, accentColor)

    thumbWidth = thumbDrawable.intrinsicWidth.toFloat()

    thumbHalfWidth = 0.5f * thumbWidth
    thumbHalfHeight = 0.5f * thumbDrawable.intrinsicHeight.toFloat()
    // Defaults to 0.3 of the half thumb height, so a thumb 40 px high gives a 6 px track.
    trackHeight = a.getDimensionPixelSize(
      R.styleable.StartPointSeekBar_seekBarHeight,
      (0.3f * thumbHalfHeight).toInt()
    ).toFloat()

    a.recycle()

    labelWidth = resources.getDimension(R.dimen.cloudlib_dp16)
    topPadding = resources.getDimension(R.dimen.cloudlib_dp12)
    bottomPadding = resources.getDimension(R.dimen.cloudlib_dp2_5)
    // The inset must fit both half a thumb and half a label, because both are centered on
    // positions at the ends.
    edgeInset = Math.max(thumbHalfWidth, labelWidth / 2)

    isFocusable = true
    isFocusableInTouchMode = true
    val configuration = ViewConfiguration.get(context)
    touchSlop = configuration.scaledTouchSlop
  }

  /**
   * Add callback when progress bar's progress is changed.
   */
  fun setOnSeekBarChangeListener(listener: (StartPointSeekBar, Double) -> Unit) {
    seekBarChangeListener = listener
  }

  /**
   * After done changing progress by tracking on view, callback when progress is done changing
   */
  fun setOnSeekBarChangeDoneListener(listener: (StartPointSeekBar, Double) -> Unit) {
    seekBarChangeDoneListener = listener
  }

  /**
   * Default range is -100 -> 100
   */
  fun setRange(min: Double, max: Double) {
    // The range ends are renormalized against the new range, giving 0 and 1, or 0 and 0 when min
    // equals max; progress is not changed, so it keeps its fraction of the new range.
    minValue = min
    maxValue = max
    startPosition = valueToNormalized(min)
    endPosition = valueToNormalized(max)
  }

  fun setEdgeLabels(leftEdge: Float?, rightEdge: Float?) {
    // A null argument leaves the existing label in place, so labels cannot be cleared here.
    if (leftEdge != null) leftEdgeLabel = leftEdge
    if (rightEdge != null) rightEdgeLabel = rightEdge
  }

  /**
   * Set min and max values of thumb on track
   *
   * @param min value of progress bar's left thumb
   * @param max value of progress bar's right thumb
   */
  fun setThumbValues(min: Float?, max: Float?) {
    if (min != null) {
      // Normalized against the current range without clamping, so call this after setRange; values
      // outside the range land outside 0..1.
      startPosition = valueToNormalized(min.toDouble())
    }
    if (max != null) {
      endPosition = valueToNormalized(max.toDouble())
    }
  }

  /**
   * Set min and max labels of thumb on progress bar
   *
   * @param min label of min value
   * @param max label of max value
   */
  fun setThumbLabels(min: Float?, max: Float?) {
    if (min != null) leftThumbLabel = min
    if (max != null) rightThumbLabel = max
  }

  @Synchronized override fun onMeasure(
    widthMeasureSpec: Int,
    heightMeasureSpec: Int
  ) {

    val width: Int
    if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
      width = 200
    } else {
      width = View.MeasureSpec.getSize(widthMeasureSpec)
    }
    // Thumb height plus both paddings; under EXACTLY or AT_MOST the smaller of this and the spec
    // size is used.
    val height: Int = thumbDrawable.intrinsicHeight + bottomPadding.toInt() + topPadding.toInt()
    setMeasuredDimension(
      width, if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED)
      height
    else
      Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec))
    )
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (!isEnabled) return false

    when (event.action and MotionEvent.ACTION_MASK) {

      MotionEvent.ACTION_DOWN -> {
        // The newest pointer in the down event becomes the active one.
        activePointerId = event.getPointerId(event.pointerCount - 1)
        lastTouchX = event.getX(event.findPointerIndex(activePointerId))

        touchActive = isValidTouch(lastTouchX)

        if (!touchActive) {
          return super.onTouchEvent(event)
        }

        isPressed = true
        this.invalidate()
        beginDrag()
        // Progress jumps to the touch point on press, before any movement.
        updateProgressFromTouch(event)
        disallowParentIntercept()

        if (notifyOnMove) seekBarChangeListener?.invoke(this, normalizedToValue(progress))
      }

      MotionEvent.ACTION_MOVE -> {
        if (touchActive) {
          if (dragging) {
            updateProgressFromTouch(event)
          } else {
            val x = event.getX(event.findPointerIndex(activePointerId))
            // Movement within touchSlop of the press point is ignored until it passes the slop.
            if (Math.abs(x - lastTouchX) > touchSlop) {
              isPressed = true
              invalidate()
              beginDrag()
              updateProgressFromTouch(event)
              disallowParentIntercept()
            }
          }

          if (notifyOnMove) seekBarChangeListener?.invoke(this, normalizedToValue(progress))
        }
      }

      MotionEvent.ACTION_UP -> {
        if (dragging) {
          updateProgressFromTouch(event)
          endDrag()
          isPressed = false
        } else {
          // A release without a drag still moves progress to the release point.
          beginDrag()
          updateProgressFromTouch(event)
          endDrag()
        }

        touchActive = false
        invalidate()

        // With a safe call the invoke result is Unit when the done listener exists and null when
        // it is absent, so the change listener is the fallback.
        if (seekBarChangeDoneListener?.invoke(this, normalizedToValue(progress)) == null) {
          seekBarChangeListener?.invoke(this, normalizedToValue(progress))
        }
      }

      MotionEvent.ACTION_POINTER_DOWN -> {
        // The pointer that just went down becomes the active pointer.
        val index = event.pointerCount - 1
        lastTouchX = event.getX(index)
        activePointerId = event.getPointerId(index)
        invalidate()
      }

      MotionEvent.ACTION_POINTER_UP -> {
        onSecondaryPointerUp(event)
        invalidate()
      }

      MotionEvent.ACTION_CANCEL -> {
        if (dragging) {
          endDrag()
          isPressed = false
        }
        invalidate()
      }
    }
    return true
  }

  private fun onSecondaryPointerUp(ev: MotionEvent) {
    val pointerIndex = (ev.action and MotionEvent.ACTION_POINTER_INDEX_MASK shr
        MotionEvent.ACTION_POINTER_INDEX_SHIFT)
    val pointerId = ev.getPointerId(pointerIndex)
    if (pointerId == activePointerId) {
      // When the active pointer lifts, the other of the first two pointers takes over.
      val newPointerIndex = if (pointerIndex == 0) 1 else 0
      lastTouchX = ev.getX(newPointerIndex)
      activePointerId = ev.getPointerId(newPointerIndex)
    }
  }

  /**
   * Tries to claim the user's drag motion, and requests disallowing any
   * ancestors from stealing events in the drag.
   */
  private fun disallowParentIntercept() {
    if (parent != null) {
      parent.requestDisallowInterceptTouchEvent(true)
    }
  }

  /**
   * Moves the progress to the x position of the active pointer.
   */
  private fun updateProgressFromTouch(event: MotionEvent) {
    setNormalizedValue(xToNormalized(event.getX(event.findPointerIndex(activePointerId))))
  }

  private fun isValidTouch(x: Float): Boolean {
    return true
  }

  private fun xToNormalized(x: Float): Double {
    // A view no wider than both insets has no track length, so this returns 0 rather than dividing
    // by zero or a negative width.
    if (width <= 2 * edgeInset) {
      return 0.0
    }

    // Clamped to 0..1: for width 300 and edgeInset 20, x = 160 gives 140 / 260 ≈ 0.538.
    return Math.min(
      1.0, Math.max(0.0, (x - edgeInset).toDouble() / (width.toFloat() - 2 * edgeInset))
    )
  }

  private fun normalizedToValue(normalized: Double): Double {
    // For the default range -100..100, 0.538 maps to -100 + 0.538 × 200 ≈ 7.7.
    return minValue + normalized * (maxValue - minValue)
  }

  private fun valueToNormalized(value: Double): Double {
    // An empty range maps every value to 0 so no division by zero happens.
    return if (0.0 == maxValue - minValue) {
      0.0
    } else (value - minValue) / (maxValue - minValue)
  }

  /**
   * Sets the normalized progress, clamped to be at least 0, and redraws.
   *
   * @param value The new normalized progress.
   */
  private fun setNormalizedValue(value: Double) {
    // Only the lower bound is clamped here; xToNormalized already keeps touch input at or below 1.
    progress = Math.max(0.0, value)
    invalidate()
  }

  /**
   * Sets the progress bar's current level of progress from a value in the range defined by
   * [setRange].
   *
   * @param progress The new progress level.
   * @throws IllegalArgumentException if `progress` falls outside the min and max values.
   */
  fun setProgress(progress: Double) {
    // The check below compares the normalized value with 0..1.
    val normalized = valueToNormalized(progress)
    // For the range -100..100 a value of 150 normalizes to 1.25 and throws.
    require(!(normalized > 1.0 || normalized < 0.0)) { "Value should be in the middle of max and min value" }
    this.progress = normalized
    invalidate()
  }

  /**
   * Marks the start of a drag.
   */
  fun beginDrag() {
    dragging = true
  }

  /**
   * Marks the end of a drag.
   */
  fun endDrag() {
    dragging = false
  }

  private fun normalizedToPixel(normalized: Double): Float {
    return (edgeInset + normalized * (width - 2 * edgeInset)).toFloat()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    // The track is centered vertically in progressBarHeight, with trackHeight between its top and
    // bottom.
    val barTop = 0.5f * (progressBarHeight.toFloat() - trackHeight)
    val barMiddle = 0.5f * (progressBarHeight.toFloat() + trackHeight)

    // background
    trackRect.left = edgeInset
    trackRect.top = barTop
    trackRect.right = width - edgeInset
    trackRect.bottom = barMiddle
    trackPaint.color = disabledColor
    // Alpha is set after color because setting the color also replaces the alpha.
    trackPaint.alpha = 77

    canvas.drawRect(trackRect, trackPaint)

    // full range (theme and custom color)
    trackRect.left = normalizedToPixel(startPosition)
    trackRect.right = normalizedToPixel(endPosition)
    trackPaint.color = backgroundColor
    trackPaint.alpha = 77

    canvas.drawRect(trackRect, trackPaint)

    // The same rect object is reused, so top and bottom carry over and only left and right change.
    val progressRect = trackRect

    // The fill runs from the pixel of value 0 toward the thumb, and the branch keeps left below
    // right: with range -100..100 zero sits at 0.5, so progress 0.3 fills from 0.3 to 0.5.
    if (normalizedToPixel(valueToNormalized(0.0)) < normalizedToPixel(progress)) {
      progressRect.left = normalizedToPixel(valueToNormalized(0.0))
      progressRect.right = normalizedToPixel(progress)

    } else {
      progressRect.right = normalizedToPixel(valueToNormalized(0.0))
      progressRect.left = normalizedToPixel(progress)
    }
    trackPaint.color = progressColor
    trackPaint.alpha = 255

    canvas.drawRect(progressRect, trackPaint)

    drawThumb(normalizedToPixel(progress), touchActive, canvas)

    labelPaint
      .textSize = resources.getDimension(R.dimen.cloudlib_dp10)
    labelPaint.color = resources.getColor(R.color.vh_white_80pa)
    if (leftThumbLabel != null)
      // The label's x is shifted left by half labelWidth so a label slot of that width is centered
      // on the range end; its baseline sits bottomPadding above the bottom.
      canvas
        .drawText(leftThumbLabel!!.toString(), normalizedToPixel(startPosition) - labelWidth / 2,
                  height - bottomPadding,
                  labelPaint)

    if (rightThumbLabel != null)
      canvas
        .drawText(rightThumbLabel!!.toString(), normalizedToPixel(endPosition) - labelWidth / 2,
                  height - bottomPadding,
                  labelPaint)

    leftEdgeLabel?.let {
      canvas
        .drawText(it.toString(), Math.max(0f, edgeInset - labelWidth / 2),
                  height - bottomPadding,
                  labelPaint.apply {
                    // An edge label is dimmer when the matching thumb label is also shown.
                    if (leftThumbLabel != null) {
                      color = resources.getColor(R.color.vh_white_40pa)
                      if (leftThumbLabel == null) color = resources.getColor(R.color.vh_white_80pa)
                    } else {
                      color = resources.getColor(R.color.vh_white_80pa)
                    }
                  })
    }
    rightEdgeLabel?.let {
      canvas
        .drawText(it.toString(),
                  width - Math.max(0f, edgeInset - labelWidth / 2) - labelWidth,
                  height - bottomPadding,
                  labelPaint
                    .apply {
                      if (rightThumbLabel != null) {
                        color = resources.getColor(R.color.vh_white_40pa)
                        if (rightThumbLabel == null) color = resources.getColor(
                          R.color.vh_white_80pa)
                      } else {
                        color = resources.getColor(R.color.vh_white_80pa)
                      }
                    })
    }

  }

  // Draw the thumb image
  private fun drawThumb(xPos: Float, pressed: Boolean, canvas: Canvas) {
    // The thumb's bounds are centered on xPos horizontally and on the middle of progressBarHeight
    // vertically.
    val l = (xPos - thumbHalfWidth).toInt()
    val t = (0.5f * progressBarHeight - thumbHalfHeight).toInt()
    val r = (xPos + thumbHalfWidth).toInt()
    val b = (0.5f * progressBarHeight + thumbHalfHeight).toInt()
    if (pressed) {
      pressedThumbDrawable.setBounds(l, t, r, b)
      pressedThumbDrawable.draw(canvas)
    } else {
      thumbDrawable.setBounds(l, t, r, b)
      thumbDrawable.draw(canvas)
    }
  }

  companion object {
    /**
     * Both paints are shared by every instance; onDraw sets color, alpha and text size before each
     * use.
     */
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val accentColor = Color.argb(0xff, 0x33, 0xb5, 0xe5)
    private val trackColor = Color.argb(0xff, 0xeb, 0xeb, 0xeb)

    private val INVALID_POINTER_ID = 255
  }
}
