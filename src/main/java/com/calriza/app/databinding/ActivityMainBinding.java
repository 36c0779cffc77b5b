/*
 * Binds the main screen's layout, a RelativeLayout holding a connecting banner, a loader status
 * text and a WebView, to typed fields. inflate creates the tree from R.layout.activity_main and
 * delegates to bind. bind looks up the three children by ID in a fixed order and throws a
 * NullPointerException naming the first one that is absent. The resulting object holds final
 * references, so callers reach the WebView and status views through it instead of repeating
 * lookups.
 */
package com.calriza.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calriza.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout authConnectingBanner;

  @NonNull
  public final TextView tmLoaderStatusText;

  @NonNull
  public final WebView webView;

  private ActivityMainBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout authConnectingBanner, @NonNull TextView tmLoaderStatusText,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.authConnectingBanner = authConnectingBanner;
    this.tmLoaderStatusText = tmLoaderStatusText;
    this.webView = webView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a tree with no parent and attaches it nowhere, so the caller must place getRoot in a
    // window or container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding afterwards keeps root as the layout's own
    // view; parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The lookups run banner, status text, then WebView; the first null stops the search, so only
    // that one missing ID is reported even if later views are also absent.
    missingId: {
      id = R.id.authConnectingBanner;
      FrameLayout authConnectingBanner = ViewBindings.findChildViewById(rootView, id);
      if (authConnectingBanner == null) {
        break missingId;
      }

      id = R.id.tmLoaderStatusText;
      TextView tmLoaderStatusText = ViewBindings.findChildViewById(rootView, id);
      if (tmLoaderStatusText == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails this cast with ClassCastException.
      return new ActivityMainBinding((RelativeLayout) rootView, authConnectingBanner,
          tmLoaderStatusText, webView);
    }
    // getResourceName turns the numeric ID into its package:type/name form, so the exception
    // message names the view readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
