/*
 * Holds the four views a template list item uses, each looked up once by id through getView; the
 * casts throw if the layout has other view types.
 */
package com.bravonex.app.release.editpagetemplate.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bravonex.app.R
import com.bravonex.baselib.common.BaseViewHolder

class TemplateViewHolder(v: View) : BaseViewHolder(v) {
    val imageView: ImageView = getView(R.id.ivTemplateImage) as ImageView
    val pidView: TextView = getView(R.id.templatePid) as TextView
    val touchView: View = getView(R.id.touch_view)
    val highlightView: View = getView(R.id.highlightView)
}
