/*
 * Holds typed references to an edit-text panel's views: cancel and confirm containers with their
 * images, the root linear layout, a clearable edit field and a foreground text view. A concrete
 * subclass locates the views and passes them to the protected constructor, which stores each one
 * in a final field.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.bravonex.baselib.view.ClearEditText;

public abstract class EditTextBaseBinding extends ViewDataBinding {

  @NonNull
  public final FrameLayout cancelContainer;

  @NonNull
  public final ImageView cancelImage;

  @NonNull
  public final FrameLayout confirmContainer;

  @NonNull
  public final ImageView confirmImage;

  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final ClearEditText editText;

  @NonNull
  public final TextView editTextForeground;

  /**
   * rootLayout is a public field set here, so a subclass can use it instead of keeping its own
   * root reference.
   */
  protected EditTextBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout cancelContainer, ImageView cancelImage, FrameLayout confirmContainer,
      ImageView confirmImage, LinearLayout rootLayout, ClearEditText editText,
      TextView editTextForeground) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancelContainer = cancelContainer;
    this.cancelImage = cancelImage;
    this.confirmContainer = confirmContainer;
    this.confirmImage = confirmImage;
    this.rootLayout = rootLayout;
    this.editText = editText;
    this.editTextForeground = editTextForeground;
  }
}
