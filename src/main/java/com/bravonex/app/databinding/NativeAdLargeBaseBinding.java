/*
 * Holds typed references to the views of a large native ad layout. These are the text block with
 * headline, icon and title, the icon and image placeholders, a Google Mobile Ads MediaView, a main
 * image, the image container and a RelativeLayout. A concrete subclass resolves the views and
 * passes them to the protected constructor, which stores each one in a final field.
 * NativeBannerLargeBinding reads its included child through this type.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.google.android.gms.ads.formats.MediaView;
import com.bravonex.baselib.view.IconFontTextView;

public abstract class NativeAdLargeBaseBinding extends ViewDataBinding {

  @NonNull
  public final TextView headline;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final LinearLayout textContainer;

  @NonNull
  public final TextView title;

  @NonNull
  public final IconFontTextView iconPlaceholder;

  @NonNull
  public final IconFontTextView imagePlaceholder;

  @NonNull
  public final MediaView mediaView;

  @NonNull
  public final ImageView mainImage;

  @NonNull
  public final LinearLayout imageContainer;

  /**
   * This RelativeLayout is not the layout's root. NativeAdLargeBinding fills it from slot 1 and
   * keeps the actual root in a separate field.
   */
  @NonNull
  public final RelativeLayout rootLayout;

  protected NativeAdLargeBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView headline, ImageView icon, LinearLayout textContainer, TextView title,
      IconFontTextView iconPlaceholder, IconFontTextView imagePlaceholder, MediaView mediaView,
      ImageView mainImage, LinearLayout imageContainer, RelativeLayout rootLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.headline = headline;
    this.icon = icon;
    this.textContainer = textContainer;
    this.title = title;
    this.iconPlaceholder = iconPlaceholder;
    this.imagePlaceholder = imagePlaceholder;
    this.mediaView = mediaView;
    this.mainImage = mainImage;
    this.imageContainer = imageContainer;
    this.rootLayout = rootLayout;
  }
}
