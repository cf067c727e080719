/*
 * Forwards each size change of this RelativeLayout to an optional listener with the new and old
 * width and height; nothing happens while listener is null.
 */
package com.bravonex.app.videoedit.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class VideoPreviewLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyle: Int = 0,
  defStyleAttr: Int = 0
) :
  RelativeLayout(context, attrs, defStyle, defStyleAttr) {

  var listener: ((w: Int, h: Int, oldw: Int, oldh: Int) -> Unit)? = null

  public override fun onSizeChanged(
    w: Int,
    h: Int,
    oldw: Int,
    oldh: Int
  ) {
    listener?.invoke(w, h, oldw, oldh)
  }
}
