package com.bravonex.app.release

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.bravonex.app.release.callback.Transformable

open class BaseItemData : Parcelable, Transformable {

    var rotationValue = 0f
    var offsetY = 0f
    var cropLeft = 0
    var cropTop = 0
    var matrix: android.graphics.Matrix = android.graphics.Matrix()
    val inverseMatrix: android.graphics.Matrix = android.graphics.Matrix()

    open var isFlippedHorizontally = false
    open var isFlippedVertically = false
    var isMirrored = false

    open var scale = 1.0f
        set(value) {
            // The comparison result is not used
            val comparison = if (value < 1) -1 else if (value == 1f) 0 else 1
            field = value
        }

    var zoom = 1.0f
    var opacity = 1.0f
    var shadowX = 0f
    var shadowY = 0f
    var outlineWidth = 0f
    var coords = FloatArray(18)
    var mappedCoords = FloatArray(18)
    var pivotX = 0f
    var pivotY = 0f
    var baseScale = 0f
        private set

    var height = 0
    var width = 0
    var label: String? = null
    var isLocked = false
    var isHidden = false
    var isSelected = false
    var isEditable = false
    var isDirty = false
    var isLockedRatio = false
    var isVisible = true
    var frameIndex = 0
    var center = floatArrayOf(0f, 0f)
    var bounds: Pair<Float, Float>? = null
    var origin: android.graphics.Point? = null
    var layer = 0
    private var zOrder = 0
    private var enabled = true
    var context: Context? = null

    /**
     * Calculates the Euclidean distance between two 2D points.
     * Returns sqrt((x1-x2)^2 + (y1-y2)^2).
     */
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x1 - x2
        val dy = y1 - y2
        // The sum is widened to Double for Math.sqrt and narrowed back, so a 3-4 offset gives 5.
        return Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
    }

    /**
     * Returns the current Y offset.
     */
    val offsetYValue: Float
        get() = offsetY

    /**
     * Returns the current rotation value.
     */
    val rotationCopy: Float
        get() = rotationValue

    /**
     * Maps coords through the matrix into mappedCoords and returns the last mapped point
     * (indices 16 and 17).
     */
    override fun getMappedAnchor(): FloatArray {
        // mappedCoords is overwritten in place on every call, so it only reflects the matrix as of
        // the most recent call.
        matrix.mapPoints(mappedCoords, coords)
        val anchor = FloatArray(2)
        // coords holds nine x,y pairs in 18 floats; indices 16 and 17 are the ninth pair.
        anchor[0] = mappedCoords[16]
        anchor[1] = mappedCoords[17]
        return anchor
    }

    /**
     * Returns the distance between the first and the third point of coords,
     * multiplied by scale.
     */
    override fun getScaledWidth(): Float {
        val x1 = coords[0]
        val y1 = coords[1]
        // Indices 4 and 5 are the third point. With (0,0) and (30,40) at scale 2, the result is 50
        // times 2, which is 100.
        val x2 = coords[4]
        val y2 = coords[5]
        return distance(x1, y1, x2, y2) * scale
    }

    /**
     * Returns the distance between the first and the seventh point of coords,
     * multiplied by scale.
     */
    override fun getScaledHeight(): Float {
        val x1 = coords[0]
        val y1 = coords[1]
        // Indices 12 and 13 are the seventh point of coords.
        val x2 = coords[12]
        val y2 = coords[13]
        return distance(x1, y1, x2, y2) * scale
    }

    /**
     * Sets the rotation value.
     */
    open fun setRotationQuiet(value: Float) {
        rotationValue = value
    }

    /**
     * Sets the Y offset.
     */
    open fun syncOffsetY(value: Float) {
        offsetY = value
    }

    /**
     * Sets the base scale.
     */
    open fun updateBaseScale(value: Float) {
        baseScale = value
    }

    fun updateZOrder(value: Int) {
        zOrder = value
    }

    /**
     * Does nothing by default.
     */
    override fun onMove(x: Float, y: Float) {}

    /**
     * Returns the rotation value and the Y offset as a pair.
     */
    open fun getBoundsPair(): Pair<Float, Float> {
        // The pair is built from the current values on each call and is not the stored bounds
        // property.
        return Pair(rotationValue, offsetY)
    }

    /**
     * Describes the kinds of special objects contained in this Parcelable.
     */
    override fun describeContents(): Int = 0

    /**
     * Writes only a presence marker; no state is stored.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    /**
     * Restores the element's state from stored properties.
     * Resets rotationValue and offsetY to the values of cropLeft and cropTop respectively.
     * If a bounds pair is stored, overrides the rotation value and offset Y from it and
     * synchronizes cropLeft and cropTop to match.
     */
    protected fun restoreState() {
        // The crop offsets act as the fallback: with no bounds pair, rotationValue and offsetY
        // come straight from cropLeft and cropTop.
        rotationValue = cropLeft.toFloat()
        offsetY = cropTop.toFloat()
        bounds?.let {
            rotationValue = it.first
            offsetY = it.second
            // toInt truncates toward zero, so a bounds pair of (12.7, -3.9) leaves cropLeft 12 and
            // cropTop -3 while rotationValue and offsetY keep the fractions.
            cropLeft = it.first.toInt()
            cropTop = it.second.toInt()
        }
    }

    companion object {
        private var TAG = "BaseItemData"

        /**
         * Parcelable CREATOR for BaseItemData instances.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<BaseItemData> = object : Parcelable.Creator<BaseItemData> {
            override fun createFromParcel(source: Parcel): BaseItemData? {
                // A non-zero leading int yields a new BaseItemData with default fields; zero
                // yields null. writeToParcel always writes 1, so its own output always restores to
                // a default instance.
                return if (source.readInt() != 0) BaseItemData() else null
            }

            override fun newArray(size: Int): Array<BaseItemData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
