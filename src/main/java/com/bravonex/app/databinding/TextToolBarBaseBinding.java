/*
 * Holds typed references to a text tool bar layout: two ConstraintLayouts, a bottom bar, cancel
 * and confirm containers, three alignment views, a key-listening edit field, recent and template
 * text views, and a mask view. A concrete subclass locates these twelve views and passes them to
 * the protected constructor, which stores each one in a final field for callers to wire up.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.bravonex.app.release.EditTextWithKeyListener;
import com.bravonex.baselib.view.IconFontTextView;

public abstract class TextToolBarBaseBinding extends ViewDataBinding {

  @NonNull
  public final ConstraintLayout baseContainer;

  @NonNull
  public final FrameLayout bottomBar;

  @NonNull
  public final RelativeLayout btnCancel;

  @NonNull
  public final IconFontTextView btnCenterAlign;

  @NonNull
  public final RelativeLayout btnConfirm;

  @NonNull
  public final IconFontTextView btnLeftAlign;

  @NonNull
  public final IconFontTextView btnRightAlign;

  @NonNull
  public final EditTextWithKeyListener editText;

  @NonNull
  public final View mask;

  @NonNull
  public final TextView textRecent;

  @NonNull
  public final TextView textTemplate;

  @NonNull
  public final ConstraintLayout textToolBar;

  /**
   * Each view must be passed in the matching position. Two ConstraintLayouts, two RelativeLayouts
   * and three IconFontTextViews share types, so swapping them still compiles.
   */
  protected TextToolBarBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout baseContainer, FrameLayout bottomBar, RelativeLayout btnCancel,
      IconFontTextView btnCenterAlign, RelativeLayout btnConfirm, IconFontTextView btnLeftAlign,
      IconFontTextView btnRightAlign, EditTextWithKeyListener editText, View mask,
      TextView textRecent, TextView textTemplate, ConstraintLayout textToolBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.baseContainer = baseContainer;
    this.bottomBar = bottomBar;
    this.btnCancel = btnCancel;
    this.btnCenterAlign = btnCenterAlign;
    this.btnConfirm = btnConfirm;
    this.btnLeftAlign = btnLeftAlign;
    this.btnRightAlign = btnRightAlign;
    this.editText = editText;
    this.mask = mask;
    this.textRecent = textRecent;
    this.textTemplate = textTemplate;
    this.textToolBar = textToolBar;
  }
}
