/*
 * Wraps the view tree of the acitivity_detail_cancel layout in an object whose fields point
 * straight at its notes field, reason spinner, save button, sticky footer and toolbar. Callers get
 * an instance from inflate, which builds the tree from the layout and hands its root to bind, or
 * by calling bind on a tree that already exists. bind looks up each required view by id in a fixed
 * order. It either returns a binding with every field set or throws, naming the first id it could
 * not find. Fields are final and set only in the private constructor, so a binding never changes
 * which views it points to.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.entregaoracullos10.R;
import com.google.android.material.button.MaterialButton;

public final class AcitivityDetailCancelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText cancelNotes;

  @NonNull
  public final Spinner cancelReason;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final FrameLayout stickyActionFooter;

  @NonNull
  public final Toolbar toolbar;

  private AcitivityDetailCancelBinding(@NonNull LinearLayout rootView,
      @NonNull EditText cancelNotes, @NonNull Spinner cancelReason,
      @NonNull MaterialButton saveButton, @NonNull FrameLayout stickyActionFooter,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.cancelNotes = cancelNotes;
    this.cancelReason = cancelReason;
    this.saveButton = saveButton;
    this.stickyActionFooter = stickyActionFooter;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AcitivityDetailCancelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AcitivityDetailCancelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root gets layout params suited to it, but attach is false, so
    // the addView below is the only place the root joins the parent. When attachToParent is true,
    // parent must not be null.
    View root = inflater.inflate(R.layout.acitivity_detail_cancel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AcitivityDetailCancelBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.cancel_notes;
      EditText cancelNotes = ViewBindings.findChildViewById(rootView, id);
      if (cancelNotes == null) {
        break missingId;
      }

      id = R.id.cancel_reason;
      Spinner cancelReason = ViewBindings.findChildViewById(rootView, id);
      if (cancelReason == null) {
        break missingId;
      }

      id = R.id.save_button;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.stickyActionFooter;
      FrameLayout stickyActionFooter = ViewBindings.findChildViewById(rootView, id);
      if (stickyActionFooter == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new AcitivityDetailCancelBinding((LinearLayout) rootView, cancelNotes, cancelReason,
          saveButton, stickyActionFooter, toolbar);
    }
    // id still holds the lookup that failed. If save_button is missing, the message names that id
    // in the form package:id/save_button, and stickyActionFooter and toolbar are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
