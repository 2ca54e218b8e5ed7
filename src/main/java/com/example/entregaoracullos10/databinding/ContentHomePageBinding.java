/*
 * Binds the content_home_page layout, which has no child views with ids to capture, so the binding
 * only holds and returns the ConstraintLayout root. inflate builds the tree and bind wraps it
 * without any lookups.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.example.entregaoracullos10.R;

public final class ContentHomePageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ContentHomePageBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentHomePageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentHomePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.content_home_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentHomePageBinding bind(@NonNull View rootView) {
    // With no child lookups that could fail, the only check left is that a root view was passed at
    // all.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not a ConstraintLayout.
    return new ContentHomePageBinding((ConstraintLayout) rootView);
  }
}
