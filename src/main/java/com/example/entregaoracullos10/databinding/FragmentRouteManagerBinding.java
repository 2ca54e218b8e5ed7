/*
 * Captures the eight required child views of the fragment_route_manager layout in final fields
 * under a LinearLayout root. inflate creates the view tree unattached, optionally adds it to
 * parent, and then calls bind. bind checks each id in turn and reports the first absent one
 * through a NullPointerException. Field names follow the ids except saveButton, which is looked up
 * as R.id.save_button.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.entregaoracullos10.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentRouteManagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cardsContainer;

  @NonNull
  public final TextView distanceAtualTextView;

  @NonNull
  public final TextView durationTotalTextView;

  @NonNull
  public final TextView routeEmptyTextView;

  @NonNull
  public final TextView routeNoticeTextView;

  @NonNull
  public final ScrollView routeScroll;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final TextView stopCountTextView;

  /**
   * Reached only from bind once every view has been found. Five of the parameters are TextViews,
   * so their order in the call must line up with the assignments, or text would go to the wrong
   * view without any compile error.
   */
  private FragmentRouteManagerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout cardsContainer, @NonNull TextView distanceAtualTextView,
      @NonNull TextView durationTotalTextView, @NonNull TextView routeEmptyTextView,
      @NonNull TextView routeNoticeTextView, @NonNull ScrollView routeScroll,
      @NonNull MaterialButton saveButton, @NonNull TextView stopCountTextView) {
    this.rootView = rootView;
    this.cardsContainer = cardsContainer;
    this.distanceAtualTextView = distanceAtualTextView;
    this.durationTotalTextView = durationTotalTextView;
    this.routeEmptyTextView = routeEmptyTextView;
    this.routeNoticeTextView = routeNoticeTextView;
    this.routeScroll = routeScroll;
    this.saveButton = saveButton;
    this.stopCountTextView = stopCountTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, no layout parameters come from a container; the caller decides where getRoot()
   * is placed.
   */
  @NonNull
  public static FragmentRouteManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRouteManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the inflated root rather than parent because attachToRoot is false; attaching
    // happens below and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_route_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRouteManagerBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported below.
    int id;
    // Setting id before each lookup lets the code after the block know which view was missing.
    missingId: {
      id = R.id.cardsContainer;
      LinearLayout cardsContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardsContainer == null) {
        break missingId;
      }

      id = R.id.distanceAtualTextView;
      TextView distanceAtualTextView = ViewBindings.findChildViewById(rootView, id);
      if (distanceAtualTextView == null) {
        break missingId;
      }

      id = R.id.durationTotalTextView;
      TextView durationTotalTextView = ViewBindings.findChildViewById(rootView, id);
      if (durationTotalTextView == null) {
        break missingId;
      }

      id = R.id.routeEmptyTextView;
      TextView routeEmptyTextView = ViewBindings.findChildViewById(rootView, id);
      if (routeEmptyTextView == null) {
        break missingId;
      }

      id = R.id.routeNoticeTextView;
      TextView routeNoticeTextView = ViewBindings.findChildViewById(rootView, id);
      if (routeNoticeTextView == null) {
        break missingId;
      }

      id = R.id.routeScroll;
      ScrollView routeScroll = ViewBindings.findChildViewById(rootView, id);
      if (routeScroll == null) {
        break missingId;
      }

      // The layout id is save_button while the field is saveButton, so an error report for this
      // view names save_button, not the field.
      id = R.id.save_button;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.stopCountTextView;
      TextView stopCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (stopCountTextView == null) {
        break missingId;
      }

      // ClassCastException results if the layout's root is not a LinearLayout.
      return new FragmentRouteManagerBinding((LinearLayout) rootView, cardsContainer,
          distanceAtualTextView, durationTotalTextView, routeEmptyTextView, routeNoticeTextView,
          routeScroll, saveButton, stopCountTextView);
    }
    // For example, a missing save button is reported as "Missing required view with ID:
    // com.example.entregaoracullos10:id/save_button".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
