/*
 * Loads an image URI into an ImageView with Glide, cropped to fill it, and shows a solid color
 * placeholder while loading when a color is given. With a color and isCircle set, the placeholder
 * is circular and the image is circle-cropped; a null view does nothing.
 */
package com.bravonex.app.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.makeramen.roundedimageview.RoundedDrawable

class ImageLoader(){
    companion object{
        fun loadIcon(context: Context, view: ImageView?, uriString: Uri, iconBgColor:String, isCircle: Boolean){
            view?.let {
                // An empty color means no placeholder, only a center-cropped load.
                if (TextUtils.isEmpty(iconBgColor)){
                    val requestOptions = RequestOptions.centerCropTransform()
                    Glide.with(context).load(uriString).apply(requestOptions).centerCrop().into(view)
                } else {
                    // Both branches below call Color.parseColor, which throws for a string it
                    // cannot read; nothing here catches it.
                    val requestOptions: RequestOptions
                    val bgDrawable: Drawable
                    if (isCircle) {
                        requestOptions = RequestOptions.circleCropTransform()
                        // The color drawable is turned into a bitmap so RoundedBitmapDrawable can
                        // draw it as a circle matching the circle-cropped image.
                        bgDrawable = RoundedBitmapDrawableFactory.create(
                            context.resources,
                            RoundedDrawable.drawableToBitmap(
                                ColorDrawable(Color.parseColor(iconBgColor))
                            )
                        ).apply {
                            isCircular = true
                        }
                    } else {
                        requestOptions = RequestOptions.centerCropTransform()
                        bgDrawable = ColorDrawable(Color.parseColor(iconBgColor))
                    }
                    Glide.with(context).load(uriString).placeholder(bgDrawable).centerCrop().apply(requestOptions).into(view)
                }
            }
        }
    }
}
