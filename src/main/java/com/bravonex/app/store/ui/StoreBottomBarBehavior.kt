/*
 * Slides the store bottom bar off screen while content scrolls down and back while it scrolls up,
 * by adding each vertical nested pre-scroll dy to its translationY. The translation is clamped
 * between 0 and the bar's height. No scroll is consumed, so the content still scrolls the full
 * distance.
 */
package com.bravonex.app.store.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.bravonex.app.R

class StoreBottomBarBehavior : CoordinatorLayout.Behavior<View> {

  constructor() : super()
  /**
   * This constructor lets the behavior be declared from XML attributes.
   */
  constructor(context: Context, attr: AttributeSet) : super(context, attr)

  override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View,
      directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
    return child.id == R.id.store_bottom_bar && axes == ViewCompat.SCROLL_AXIS_VERTICAL
  }

  override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View,
      dx: Int, dy: Int, consumed: IntArray, type: Int) {
    // With height 120 and translationY 100, dy 30 gives 130, clamped to 120 (fully hidden). dy
    // -150 then gives -30, clamped to 0.
    val curY = child.translationY + dy
    when {
      curY > child.height -> child.translationY = child.height.toFloat()
      curY < 0 -> child.translationY = 0f
      else -> child.translationY = curY
    }
  }
}
