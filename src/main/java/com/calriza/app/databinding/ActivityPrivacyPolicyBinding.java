/*
 * Binds the activity_privacy_policy layout, whose FrameLayout root holds a back button and an
 * image. The inflate overloads and bind follow the same inflate-then-look-up pattern, stopping at
 * the first missing id.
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

public final class ActivityPrivacyPolicyBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button privacyPolicyBackBtn;

  @NonNull
  public final ImageView privacyPolicyImage;

  private ActivityPrivacyPolicyBinding(@NonNull FrameLayout rootView,
      @NonNull Button privacyPolicyBackBtn, @NonNull ImageView privacyPolicyImage) {
    this.rootView = rootView;
    this.privacyPolicyBackBtn = privacyPolicyBackBtn;
    this.privacyPolicyImage = privacyPolicyImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the inflated root as the returned view; attaching happens on the next
    // lines.
    View root = inflater.inflate(R.layout.activity_privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only two lookups run, back button then image. If both are missing, only the back button's id
   * is reported.
   */
  @NonNull
  public static ActivityPrivacyPolicyBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.privacyPolicyBackBtn;
      Button privacyPolicyBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyBackBtn == null) {
        break missingId;
      }

      id = R.id.privacyPolicyImage;
      ImageView privacyPolicyImage = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyImage == null) {
        break missingId;
      }

      // The FrameLayout cast runs after both lookups succeed, so a root of another class fails
      // with a ClassCastException.
      return new ActivityPrivacyPolicyBinding((FrameLayout) rootView, privacyPolicyBackBtn,
          privacyPolicyImage);
    }
    // id still holds the failed lookup, and getResourceName gives its package:id/entry form for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
