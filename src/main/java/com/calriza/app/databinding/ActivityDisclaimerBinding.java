/*
 * Connects the disclaimer screen's layout to typed fields. inflate builds the view tree from
 * R.layout.activity_disclaimer and passes it to bind, which finds the back button and the image by
 * ID and stores them with the root. Callers use getRoot as the content view and the public fields
 * to reach the children; each reference is fixed once, at construction.
 */
package com.calriza.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calriza.app.R;

public final class ActivityDisclaimerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button disclaimerBackBtn;

  @NonNull
  public final ImageView disclaimerImage;

  private ActivityDisclaimerBinding(@NonNull FrameLayout rootView, @NonNull Button disclaimerBackBtn,
      @NonNull ImageView disclaimerImage) {
    this.rootView = rootView;
    this.disclaimerBackBtn = disclaimerBackBtn;
    this.disclaimerImage = disclaimerImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDisclaimerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDisclaimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached and only added by hand below, so the returned root is the
    // layout's own top view, not parent; when attachToParent is true, parent must be non-null or
    // addView fails.
    View root = inflater.inflate(R.layout.activity_disclaimer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDisclaimerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup writes its ID into id before the null check, so a break lands after the block
    // with id naming the view that failed; a layout without disclaimerImage reports that ID, not
    // the button's.
    missingId: {
      id = R.id.disclaimerBackBtn;
      Button disclaimerBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (disclaimerBackBtn == null) {
        break missingId;
      }

      id = R.id.disclaimerImage;
      ImageView disclaimerImage = ViewBindings.findChildViewById(rootView, id);
      if (disclaimerImage == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root view type makes this cast throw
      // ClassCastException.
      return new ActivityDisclaimerBinding((FrameLayout) rootView, disclaimerBackBtn,
          disclaimerImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
