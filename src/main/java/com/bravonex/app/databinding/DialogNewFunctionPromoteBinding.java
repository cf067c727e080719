/*
 * Gives typed access to the views of the new-function promotion dialog layout. inflate creates the
 * layout, optionally adds it to the parent, and hands the root to bind. bind looks up six required
 * views by id and throws if any of them is absent. The resulting object only holds references and
 * exposes the root through getRoot.
 */
package com.bravonex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.bravonex.app.R;

public final class DialogNewFunctionPromoteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final Guideline guidelineEnd;

  @NonNull
  public final ImageView leftImage;

  @NonNull
  public final ImageView mainImage;

  @NonNull
  public final TextView okButton;

  @NonNull
  public final TextView messageText;

  private DialogNewFunctionPromoteBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guideline, @NonNull Guideline guidelineEnd, @NonNull ImageView leftImage,
      @NonNull ImageView mainImage, @NonNull TextView okButton, @NonNull TextView messageText) {
    this.rootView = rootView;
    this.guideline = guideline;
    this.guidelineEnd = guidelineEnd;
    this.leftImage = leftImage;
    this.mainImage = mainImage;
    this.okButton = okButton;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNewFunctionPromoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, then added by hand, so the inflated layout itself
    // is what gets bound. When attachToParent is true, parent must be non-null because addView is
    // called on it.
    View root = inflater.inflate(R.layout.dialog_new_function_promote, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNewFunctionPromoteBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that, after a break, it still names the lookup
    // that failed.
    int id;
    missingId: {
      id = R.id.guideline;
      Guideline guideline = rootView.findViewById(id);
      if (guideline == null) {
        break missingId;
      }

      // The field guidelineEnd is filled from the view with id guideline2. Field names and ids do
      // not match one to one; iv1, mainIv and tv1 feed leftImage, mainImage and messageText.
      id = R.id.guideline2;
      Guideline guidelineEnd = rootView.findViewById(id);
      if (guidelineEnd == null) {
        break missingId;
      }

      id = R.id.iv1;
      ImageView leftImage = rootView.findViewById(id);
      if (leftImage == null) {
        break missingId;
      }

      id = R.id.mainIv;
      ImageView mainImage = rootView.findViewById(id);
      if (mainImage == null) {
        break missingId;
      }

      id = R.id.okButton;
      TextView okButton = rootView.findViewById(id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.tv1;
      TextView messageText = rootView.findViewById(id);
      if (messageText == null) {
        break missingId;
      }

      // This is reached only when all six lookups found a view. The cast assumes the root itself
      // is a ConstraintLayout.
      return new DialogNewFunctionPromoteBinding((ConstraintLayout) rootView, guideline,
          guidelineEnd, leftImage, mainImage, okButton, messageText);
    }
    // The resource name of the last attempted id goes into the exception message. For example, a
    // missing okButton produces a message ending with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
