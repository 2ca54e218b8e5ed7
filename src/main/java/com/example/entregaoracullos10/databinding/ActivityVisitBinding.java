/*
 * Wraps the view tree of R.layout.activity_visit in one object whose final fields point at fifteen
 * child views found by id, so callers can reach them without repeated lookups. Both inflate
 * overloads build the tree and hand it to bind. bind looks up each id in a fixed order and calls
 * the private constructor only once all of them are found. The first id that comes back null ends
 * the search with a NullPointerException naming that resource, so a binding never holds a null
 * view.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.entregaoracullos10.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Keeps only the views captured at bind time and never queries the tree again, so a view added or
 * replaced later under one of these ids is not reflected in the fields.
 */
public final class ActivityVisitBinding implements ViewBinding {
  /**
   * Private so that callers go through getRoot, which returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout stickyActionFooter;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final MaterialButton visitAction;

  @NonNull
  public final TextView visitAddress;

  @NonNull
  public final TextView visitDestination;

  @NonNull
  public final LinearLayout visitDocumentsHost;

  @NonNull
  public final TextView visitFooterHint;

  @NonNull
  public final TextView visitHelperText;

  @NonNull
  public final TextView visitPendingCount;

  @NonNull
  public final TextView visitPendingHelper;

  @NonNull
  public final LinearProgressIndicator visitProgressBar;

  @NonNull
  public final TextView visitProgressText;

  @NonNull
  public final MaterialButton visitReceiverAction;

  @NonNull
  public final TextView visitStatus;

  @NonNull
  public final TextView visitType;

  /**
   * Private, and bind is its only caller; bind passes each view only after a null check, so every
   * field here stays non-null for the object's whole life.
   */
  private ActivityVisitBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout stickyActionFooter, @NonNull Toolbar toolbar,
      @NonNull MaterialButton visitAction, @NonNull TextView visitAddress,
      @NonNull TextView visitDestination, @NonNull LinearLayout visitDocumentsHost,
      @NonNull TextView visitFooterHint, @NonNull TextView visitHelperText,
      @NonNull TextView visitPendingCount, @NonNull TextView visitPendingHelper,
      @NonNull LinearProgressIndicator visitProgressBar, @NonNull TextView visitProgressText,
      @NonNull MaterialButton visitReceiverAction, @NonNull TextView visitStatus,
      @NonNull TextView visitType) {
    this.rootView = rootView;
    this.stickyActionFooter = stickyActionFooter;
    this.toolbar = toolbar;
    this.visitAction = visitAction;
    this.visitAddress = visitAddress;
    this.visitDestination = visitDestination;
    this.visitDocumentsHost = visitDocumentsHost;
    this.visitFooterHint = visitFooterHint;
    this.visitHelperText = visitHelperText;
    this.visitPendingCount = visitPendingCount;
    this.visitPendingHelper = visitPendingHelper;
    this.visitProgressBar = visitProgressBar;
    this.visitProgressText = visitProgressText;
    this.visitReceiverAction = visitReceiverAction;
    this.visitStatus = visitStatus;
    this.visitType = visitType;
  }

  /**
   * Narrows the ViewBinding return type from View to LinearLayout, so callers can use
   * layout-specific methods without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so no container supplies layout parameters for the root; the caller
   * attaches it, for example by passing getRoot() to setContentView.
   */
  @NonNull
  public static ActivityVisitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here because with true LayoutInflater would return parent
    // instead of the new view, and bind needs the inflated root; parent is still passed so that
    // its layout parameters are generated for the root.
    View root = inflater.inflate(R.layout.activity_visit, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVisitBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported below.
    int id;
    // Each step sets id before its lookup, so when a break leaves the block, id still holds the id
    // that failed; reaching the return means all fifteen views were found.
    missingId: {
      id = R.id.stickyActionFooter;
      // ViewBindings.findChildViewById searches the views under rootView and returns null when
      // none has this id, or when rootView is not a ViewGroup.
      FrameLayout stickyActionFooter = ViewBindings.findChildViewById(rootView, id);
      if (stickyActionFooter == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.visitAction;
      MaterialButton visitAction = ViewBindings.findChildViewById(rootView, id);
      if (visitAction == null) {
        break missingId;
      }

      id = R.id.visitAddress;
      TextView visitAddress = ViewBindings.findChildViewById(rootView, id);
      if (visitAddress == null) {
        break missingId;
      }

      id = R.id.visitDestination;
      TextView visitDestination = ViewBindings.findChildViewById(rootView, id);
      if (visitDestination == null) {
        break missingId;
      }

      id = R.id.visitDocumentsHost;
      LinearLayout visitDocumentsHost = ViewBindings.findChildViewById(rootView, id);
      if (visitDocumentsHost == null) {
        break missingId;
      }

      id = R.id.visitFooterHint;
      TextView visitFooterHint = ViewBindings.findChildViewById(rootView, id);
      if (visitFooterHint == null) {
        break missingId;
      }

      id = R.id.visitHelperText;
      TextView visitHelperText = ViewBindings.findChildViewById(rootView, id);
      if (visitHelperText == null) {
        break missingId;
      }

      id = R.id.visitPendingCount;
      TextView visitPendingCount = ViewBindings.findChildViewById(rootView, id);
      if (visitPendingCount == null) {
        break missingId;
      }

      id = R.id.visitPendingHelper;
      TextView visitPendingHelper = ViewBindings.findChildViewById(rootView, id);
      if (visitPendingHelper == null) {
        break missingId;
      }

      id = R.id.visitProgressBar;
      LinearProgressIndicator visitProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (visitProgressBar == null) {
        break missingId;
      }

      id = R.id.visitProgressText;
      TextView visitProgressText = ViewBindings.findChildViewById(rootView, id);
      if (visitProgressText == null) {
        break missingId;
      }

      id = R.id.visitReceiverAction;
      MaterialButton visitReceiverAction = ViewBindings.findChildViewById(rootView, id);
      if (visitReceiverAction == null) {
        break missingId;
      }

      id = R.id.visitStatus;
      TextView visitStatus = ViewBindings.findChildViewById(rootView, id);
      if (visitStatus == null) {
        break missingId;
      }

      id = R.id.visitType;
      TextView visitType = ViewBindings.findChildViewById(rootView, id);
      if (visitType == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's top view is not a LinearLayout.
      return new ActivityVisitBinding((LinearLayout) rootView, stickyActionFooter, toolbar,
          visitAction, visitAddress, visitDestination, visitDocumentsHost, visitFooterHint,
          visitHelperText, visitPendingCount, visitPendingHelper, visitProgressBar,
          visitProgressText, visitReceiverAction, visitStatus, visitType);
    }
    // Turns the numeric id back into its full resource name; for example, a missing visitType
    // gives "Missing required view with ID: com.example.entregaoracullos10:id/visitType".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
