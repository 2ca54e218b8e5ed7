/*
 * Holds direct references to the card root and nine child views of one list_delivery_layout item,
 * so callers can fill a delivery stop without repeating view lookups. Both inflate overloads lead
 * into bind, which finds every child by ID in a fixed order. bind builds the instance only when
 * all nine are present; otherwise it throws, naming the first ID it could not find. Every field is
 * final, so a binding stays tied to the views it was built with, and getRoot returns that same
 * card each time.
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
import com.google.android.material.card.MaterialCardView;

public final class ListDeliveryLayoutBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it is given to MaterialCardView, so a layout whose
   * top element is another type fails with ClassCastException rather than with the missing-view
   * error.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView actionTypeTextView;

  @NonNull
  public final TextView destinationNameTextView;

  @NonNull
  public final TextView detailsTextView;

  @NonNull
  public final TextView erpObservationsTextView;

  @NonNull
  public final ImageView iconImageView;

  @NonNull
  public final View stopAccentBar;

  @NonNull
  public final LinearLayout stopContent;

  @NonNull
  public final TextView stopProgressTextView;

  @NonNull
  public final TextView stopStateTextView;

  /**
   * Private, so instances only come from bind, which has already checked that every argument is
   * non-null.
   */
  private ListDeliveryLayoutBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView actionTypeTextView, @NonNull TextView destinationNameTextView,
      @NonNull TextView detailsTextView, @NonNull TextView erpObservationsTextView,
      @NonNull ImageView iconImageView, @NonNull View stopAccentBar,
      @NonNull LinearLayout stopContent, @NonNull TextView stopProgressTextView,
      @NonNull TextView stopStateTextView) {
    this.rootView = rootView;
    this.actionTypeTextView = actionTypeTextView;
    this.destinationNameTextView = destinationNameTextView;
    this.detailsTextView = detailsTextView;
    this.erpObservationsTextView = erpObservationsTextView;
    this.iconImageView = iconImageView;
    this.stopAccentBar = stopAccentBar;
    this.stopContent = stopContent;
    this.stopProgressTextView = stopProgressTextView;
    this.stopStateTextView = stopStateTextView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListDeliveryLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the inflated root no layout params from a container and leaves it
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListDeliveryLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the new root instead of the parent, which is what bind
    // needs. The parent still supplies layout params, and attaching happens by hand below.
    View root = inflater.inflate(R.layout.list_delivery_layout, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListDeliveryLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is not found.
    int id;
    // id is set before each lookup, so after a break it still holds the ID that failed. For
    // example, if detailsTextView is absent, the first two lookups succeed, the exception names
    // detailsTextView, and the remaining six views are never searched.
    missingId: {
      id = R.id.actionTypeTextView;
      TextView actionTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (actionTypeTextView == null) {
        break missingId;
      }

      id = R.id.destinationNameTextView;
      TextView destinationNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (destinationNameTextView == null) {
        break missingId;
      }

      id = R.id.detailsTextView;
      TextView detailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (detailsTextView == null) {
        break missingId;
      }

      id = R.id.erpObservationsTextView;
      TextView erpObservationsTextView = ViewBindings.findChildViewById(rootView, id);
      if (erpObservationsTextView == null) {
        break missingId;
      }

      id = R.id.iconImageView;
      ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      id = R.id.stopAccentBar;
      View stopAccentBar = ViewBindings.findChildViewById(rootView, id);
      if (stopAccentBar == null) {
        break missingId;
      }

      id = R.id.stopContent;
      LinearLayout stopContent = ViewBindings.findChildViewById(rootView, id);
      if (stopContent == null) {
        break missingId;
      }

      id = R.id.stopProgressTextView;
      TextView stopProgressTextView = ViewBindings.findChildViewById(rootView, id);
      if (stopProgressTextView == null) {
        break missingId;
      }

      id = R.id.stopStateTextView;
      TextView stopStateTextView = ViewBindings.findChildViewById(rootView, id);
      if (stopStateTextView == null) {
        break missingId;
      }

      // Reached only when all nine lookups found a view.
      return new ListDeliveryLayoutBinding((MaterialCardView) rootView, actionTypeTextView,
          destinationNameTextView, detailsTextView, erpObservationsTextView, iconImageView,
          stopAccentBar, stopContent, stopProgressTextView, stopStateTextView);
    }
    // Converts the integer ID into its readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
