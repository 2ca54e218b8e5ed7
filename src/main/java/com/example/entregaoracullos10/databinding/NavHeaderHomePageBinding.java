/*
 * Binds the nav_header_home_page layout: a LinearLayout root with one image and title, subtitle
 * and version texts. Callers reach the views through the public fields after inflate or bind. bind
 * finds all four children by ID in a fixed order and never builds a partial binding. If any child
 * is missing, it throws a NullPointerException naming the first absent ID.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.entregaoracullos10.R;

public final class NavHeaderHomePageBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the given view to LinearLayout, so a header whose top element
   * is another type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView navHeaderImageView;

  @NonNull
  public final TextView navHeaderSubtitleTextView;

  @NonNull
  public final TextView navHeaderTitleTextView;

  @NonNull
  public final TextView navHeaderVersionTextView;

  /**
   * Private, so only bind creates instances, after it has confirmed all four views exist.
   */
  private NavHeaderHomePageBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView navHeaderImageView, @NonNull TextView navHeaderSubtitleTextView,
      @NonNull TextView navHeaderTitleTextView, @NonNull TextView navHeaderVersionTextView) {
    this.rootView = rootView;
    this.navHeaderImageView = navHeaderImageView;
    this.navHeaderSubtitleTextView = navHeaderSubtitleTextView;
    this.navHeaderTitleTextView = navHeaderTitleTextView;
    this.navHeaderVersionTextView = navHeaderVersionTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavHeaderHomePageBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavHeaderHomePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the new root instead of the parent, which bind
    // requires.
    View root = inflater.inflate(R.layout.nav_header_home_page, parent, false);
    // If attaching is requested, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavHeaderHomePageBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is not found.
    int id;
    // Each lookup first stores its ID in id, so a break leaves id on the view that was not found.
    // If navHeaderTitleTextView is absent, the image and subtitle are found, the error names the
    // title, and the version view is never searched.
    missingId: {
      id = R.id.navHeaderImageView;
      ImageView navHeaderImageView = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderImageView == null) {
        break missingId;
      }

      id = R.id.navHeaderSubtitleTextView;
      TextView navHeaderSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.navHeaderTitleTextView;
      TextView navHeaderTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderTitleTextView == null) {
        break missingId;
      }

      id = R.id.navHeaderVersionTextView;
      TextView navHeaderVersionTextView = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderVersionTextView == null) {
        break missingId;
      }

      // Reached only when all four lookups returned a view.
      return new NavHeaderHomePageBinding((LinearLayout) rootView, navHeaderImageView,
          navHeaderSubtitleTextView, navHeaderTitleTextView, navHeaderVersionTextView);
    }
    // Converts the failing integer ID into its resource name so the exception message identifies
    // the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
