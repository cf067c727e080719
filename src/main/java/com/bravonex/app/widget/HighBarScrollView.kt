/*
 * Stops the scroll view from taking over a gesture while content inside its first child is being
 * selected or moved. Before it intercepts, it scans the direct children of that child, and a
 * selected GridController, or a PhotoView that is moving internally or has a selected item, makes
 * it decline. In those cases the touch stays with the children; otherwise ScrollView's own
 * interception decides.
 */
package com.bravonex.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ScrollView
import com.bravonex.app.release.GridController
import com.bravonex.app.release.PhotoView

class HighBarScrollView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : ScrollView(
    context,
    attrs,
    defStyleAttr
) {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * A PhotoView that is moving makes this return at once. A PhotoView with a selected item only
     * sets the flag, so the scan goes on, unlike the GridController case, which breaks. If the
     * first child is not a ViewGroup, the scan is skipped.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val child = getChildAt(0) as? ViewGroup
        var interceptScroll = false
        if (child != null) {
            val childCount = child.childCount
            for (index in 0 until childCount) {
                val grandChild = child.getChildAt(index)
                when (grandChild) {
                    is GridController -> {
                        // A selected grid cell stops the scan and keeps the gesture away from the
                        // scroll.
                        if (grandChild.isSelected) {
                            interceptScroll = true
                            break
                        }
                    }
                    is PhotoView -> {
                        if (grandChild.isInternalMoving) {
                            return false
                        }
                        if (grandChild.items.any { it.isSelected() }) {
                            interceptScroll = true
                        }
                    }
                }
            }
            if (interceptScroll) {
                return false
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
