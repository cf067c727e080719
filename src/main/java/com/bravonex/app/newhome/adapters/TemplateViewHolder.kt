/*
 * Holds the two views of a home template item, an image and a touch overlay, each looked up once
 * by id.
 */
package com.bravonex.app.newhome.adapters

import android.view.View
import com.makeramen.roundedimageview.RoundedImageView
import com.bravonex.app.R
import com.bravonex.baselib.common.BaseViewHolder

class TemplateViewHolder(v: View) : BaseViewHolder(v) {
    val imageView: RoundedImageView = getView(R.id.social_template_img) as RoundedImageView
    val touchView: View = getView(R.id.social_touch_view)
}
