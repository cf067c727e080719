/*
 * Holds typed references to the views of a light ad content layout: headline, icon, text
 * container, title, icon placeholder and ad tag. A concrete subclass finds the views and passes
 * them to the protected constructor, which stores each one in a final field.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.bravonex.app.widget.AdTagLightView;
import com.bravonex.baselib.view.IconFontTextView;

public abstract class AdLightContentBaseBinding extends ViewDataBinding {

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
  public final AdTagLightView adTag;

  /**
   * Forwards the binding component, root and observed-field count to ViewDataBinding. The views
   * arrive already cast by the subclass, so this constructor does no lookups of its own.
   */
  protected AdLightContentBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView headline, ImageView icon, LinearLayout textContainer, TextView title,
      IconFontTextView iconPlaceholder, AdTagLightView adTag) {
    super(_bindingComponent, _root, _localFieldCount);
    this.headline = headline;
    this.icon = icon;
    this.textContainer = textContainer;
    this.title = title;
    this.iconPlaceholder = iconPlaceholder;
    this.adTag = adTag;
  }
}
