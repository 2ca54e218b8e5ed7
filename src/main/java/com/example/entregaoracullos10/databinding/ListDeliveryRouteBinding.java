/*
 * Holds the card root and five child views of one list_delivery_route row, found once so row code
 * can set the stop number, destination and estimate text directly. Instances come only from
 * inflate or bind. bind looks up each child by ID in order, then either builds the binding or
 * throws a NullPointerException naming the first view that is absent.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.entregaoracullos10.R;
import com.google.android.material.card.MaterialCardView;

public final class ListDeliveryRouteBinding implements ViewBinding {
  /**
   * bind casts the passed view to MaterialCardView, so the layout's top element must be one or a
   * ClassCastException follows.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView destinationAddress;

  @NonNull
  public final TextView destinationNameTextView;

  @NonNull
  public final LinearLayout firstLayout;

  @NonNull
  public final TextView routeEstimateTextView;

  @NonNull
  public final TextView stopNumberTextView;

  /**
   * Private, so every binding passes through the null checks in bind.
   */
  private ListDeliveryRouteBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView destinationAddress, @NonNull TextView destinationNameTextView,
      @NonNull LinearLayout firstLayout, @NonNull TextView routeEstimateTextView,
      @NonNull TextView stopNumberTextView) {
    this.rootView = rootView;
    this.destinationAddress = destinationAddress;
    this.destinationNameTextView = destinationNameTextView;
    this.firstLayout = firstLayout;
    this.routeEstimateTextView = routeEstimateTextView;
    this.stopNumberTextView = stopNumberTextView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListDeliveryRouteBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListDeliveryRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, inflate returns the new root rather than the parent, and bind needs that root.
    // Attaching is done afterwards only if requested.
    View root = inflater.inflate(R.layout.list_delivery_route, parent, false);
    // A true flag with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListDeliveryRouteBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is not found.
    int id;
    // id always names the view being sought, so a break leaves it on the missing one. If
    // firstLayout is absent, the error names firstLayout and the last two views are not looked up.
    missingId: {
      id = R.id.destinationAddress;
      TextView destinationAddress = ViewBindings.findChildViewById(rootView, id);
      if (destinationAddress == null) {
        break missingId;
      }

      id = R.id.destinationNameTextView;
      TextView destinationNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (destinationNameTextView == null) {
        break missingId;
      }

      id = R.id.firstLayout;
      LinearLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = R.id.routeEstimateTextView;
      TextView routeEstimateTextView = ViewBindings.findChildViewById(rootView, id);
      if (routeEstimateTextView == null) {
        break missingId;
      }

      id = R.id.stopNumberTextView;
      TextView stopNumberTextView = ViewBindings.findChildViewById(rootView, id);
      if (stopNumberTextView == null) {
        break missingId;
      }

      // All five lookups succeeded, so every constructor argument is non-null.
      return new ListDeliveryRouteBinding((MaterialCardView) rootView, destinationAddress,
          destinationNameTextView, firstLayout, routeEstimateTextView, stopNumberTextView);
    }
    // Readable name for the message, resolved through the view's resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
