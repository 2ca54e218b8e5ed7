/*
 * Wraps the fragment_home layout so that callers reach its ten required child views through final
 * fields instead of lookups. inflate creates the tree without attaching it, adds it to parent only
 * on request, and passes it to bind. bind looks up each id in a fixed order and stops at the first
 * one missing, throwing a NullPointerException that names it. Otherwise it builds the binding
 * around a LinearLayout root, so no field is ever null.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.entregaoracullos10.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton orderRefreshButton;

  @NonNull
  public final FrameLayout orderRefreshContainer;

  @NonNull
  public final ProgressBar orderRefreshProgress;

  @NonNull
  public final MaterialButton primaryAction;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView tripMessage;

  @NonNull
  public final ProgressBar tripProgress;

  @NonNull
  public final TextView tripProgressText;

  @NonNull
  public final Spinner tripSelector;

  @NonNull
  public final TextView tripSummary;

  /**
   * Only bind calls this, after every lookup has succeeded. Several parameters share a type (two
   * ProgressBars, four TextViews), so swapping them in the call would still compile but would bind
   * the wrong views; the argument order must match the assignments.
   */
  private FragmentHomeBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton orderRefreshButton, @NonNull FrameLayout orderRefreshContainer,
      @NonNull ProgressBar orderRefreshProgress, @NonNull MaterialButton primaryAction,
      @NonNull RecyclerView recyclerView, @NonNull TextView tripMessage,
      @NonNull ProgressBar tripProgress, @NonNull TextView tripProgressText,
      @NonNull Spinner tripSelector, @NonNull TextView tripSummary) {
    this.rootView = rootView;
    this.orderRefreshButton = orderRefreshButton;
    this.orderRefreshContainer = orderRefreshContainer;
    this.orderRefreshProgress = orderRefreshProgress;
    this.primaryAction = primaryAction;
    this.recyclerView = recyclerView;
    this.tripMessage = tripMessage;
    this.tripProgress = tripProgress;
    this.tripProgressText = tripProgressText;
    this.tripSelector = tripSelector;
    this.tripSummary = tripSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Overload for callers with no container; no layout parameters are generated for the root.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the new root rather than parent; with a non-null parent,
    // layout parameters are still generated from it.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // Requires a non-null parent when attachToParent is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported below.
    int id;
    // id is assigned before each lookup, so a break leaves it naming the view that failed.
    missingId: {
      id = R.id.orderRefreshButton;
      // A missing id gives null rather than an exception, and the null check turns that into a
      // break.
      ImageButton orderRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (orderRefreshButton == null) {
        break missingId;
      }

      id = R.id.orderRefreshContainer;
      FrameLayout orderRefreshContainer = ViewBindings.findChildViewById(rootView, id);
      if (orderRefreshContainer == null) {
        break missingId;
      }

      id = R.id.orderRefreshProgress;
      ProgressBar orderRefreshProgress = ViewBindings.findChildViewById(rootView, id);
      if (orderRefreshProgress == null) {
        break missingId;
      }

      id = R.id.primaryAction;
      MaterialButton primaryAction = ViewBindings.findChildViewById(rootView, id);
      if (primaryAction == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      // The RecyclerView is only located here; its adapter and layout manager are left to the
      // caller.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tripMessage;
      TextView tripMessage = ViewBindings.findChildViewById(rootView, id);
      if (tripMessage == null) {
        break missingId;
      }

      id = R.id.tripProgress;
      ProgressBar tripProgress = ViewBindings.findChildViewById(rootView, id);
      if (tripProgress == null) {
        break missingId;
      }

      id = R.id.tripProgressText;
      TextView tripProgressText = ViewBindings.findChildViewById(rootView, id);
      if (tripProgressText == null) {
        break missingId;
      }

      id = R.id.tripSelector;
      Spinner tripSelector = ViewBindings.findChildViewById(rootView, id);
      if (tripSelector == null) {
        break missingId;
      }

      id = R.id.tripSummary;
      TextView tripSummary = ViewBindings.findChildViewById(rootView, id);
      if (tripSummary == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the layout's root is a LinearLayout.
      return new FragmentHomeBinding((LinearLayout) rootView, orderRefreshButton,
          orderRefreshContainer, orderRefreshProgress, primaryAction, recyclerView, tripMessage,
          tripProgress, tripProgressText, tripSelector, tripSummary);
    }
    // For example, a missing tripSummary yields "Missing required view with ID:
    // com.example.entregaoracullos10:id/tripSummary".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
