/*
 * Binds one list_document_layout card, keeping its CardView root plus the icon, number and series
 * views. inflate creates the view and passes it to bind. bind finds the three children by ID and
 * throws a NullPointerException naming the first one missing.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.entregaoracullos10.R;

public final class ListDocumentLayoutBinding implements ViewBinding {
  /**
   * bind casts the given view to CardView, so the layout's top element must be a CardView.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView iconImageView;

  @NonNull
  public final TextView numberTextView;

  @NonNull
  public final TextView seriesTextView;

  private ListDocumentLayoutBinding(@NonNull CardView rootView, @NonNull ImageView iconImageView,
      @NonNull TextView numberTextView, @NonNull TextView seriesTextView) {
    this.rootView = rootView;
    this.iconImageView = iconImageView;
    this.numberTextView = numberTextView;
    this.seriesTextView = seriesTextView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListDocumentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the view detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListDocumentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, inflate returns the new root itself for bind. The optional addView below does
    // the attaching.
    View root = inflater.inflate(R.layout.list_document_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListDocumentLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is not found.
    int id;
    // Lookups run icon, number, series in that order, and id tracks the current one so the
    // exception names it. For example, a missing seriesTextView is reported only after the other
    // two are found.
    missingId: {
      id = R.id.iconImageView;
      ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      id = R.id.numberTextView;
      TextView numberTextView = ViewBindings.findChildViewById(rootView, id);
      if (numberTextView == null) {
        break missingId;
      }

      id = R.id.seriesTextView;
      TextView seriesTextView = ViewBindings.findChildViewById(rootView, id);
      if (seriesTextView == null) {
        break missingId;
      }

      return new ListDocumentLayoutBinding((CardView) rootView, iconImageView, numberTextView,
          seriesTextView);
    }
    // Turns the integer ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
