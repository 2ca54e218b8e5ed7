/*
 * Gives typed access to the activity_detail layout: four CardViews for arrived, cancel, finish and
 * send, four icons, four text labels and a toolbar. inflate builds the tree and hands its root to
 * bind, and bind may also be called directly on an existing tree. bind searches for the thirteen
 * ids in a fixed order, stopping at the first one absent and throwing with its resource name.
 * Otherwise it passes every view, plus the root cast to LinearLayout, to the private constructor.
 * A returned binding has every field set and keeps those references for its lifetime.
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
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.entregaoracullos10.R;

public final class ActivityDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The four action fields are typed as CardView, so only CardView and View methods are available
   * on them without a cast.
   */
  @NonNull
  public final CardView arrivedButton;

  @NonNull
  public final CardView cancelButton;

  @NonNull
  public final CardView finishButton;

  /**
   * The numbered icons and labels are separate views. The number is part of the id (iconImageView2
   * pairs with R.id.iconImageView2), not an index into a list.
   */
  @NonNull
  public final ImageView iconImageView;

  @NonNull
  public final ImageView iconImageView2;

  @NonNull
  public final ImageView iconImageView3;

  @NonNull
  public final ImageView iconImageView4;

  @NonNull
  public final CardView sendButton;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final Toolbar toolbar;

  private ActivityDetailBinding(@NonNull LinearLayout rootView, @NonNull CardView arrivedButton,
      @NonNull CardView cancelButton, @NonNull CardView finishButton,
      @NonNull ImageView iconImageView, @NonNull ImageView iconImageView2,
      @NonNull ImageView iconImageView3, @NonNull ImageView iconImageView4,
      @NonNull CardView sendButton, @NonNull TextView textView, @NonNull TextView textView2,
      @NonNull TextView textView3, @NonNull TextView textView4, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.arrivedButton = arrivedButton;
    this.cancelButton = cancelButton;
    this.finishButton = finishButton;
    this.iconImageView = iconImageView;
    this.iconImageView2 = iconImageView2;
    this.iconImageView3 = iconImageView3;
    this.iconImageView4 = iconImageView4;
    this.sendButton = sendButton;
    this.textView = textView;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating without a parent. The root then has no parent-based layout params and
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while not attaching lets the inflater build layout params for the root
    // against that parent type without adding it yet.
    View root = inflater.inflate(R.layout.activity_detail, parent, false);
    // Attaching here, after inflating with attach false, keeps root as the inflated view. Asking
    // the inflater to attach would make it return the parent instead, and bind would then receive
    // the wrong view.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Assigning id just before each search is what lets the code after the block report the right
    // view whichever check breaks out.
    missingId: {
      id = R.id.arrived_button;
      CardView arrivedButton = ViewBindings.findChildViewById(rootView, id);
      if (arrivedButton == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      CardView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.finish_button;
      CardView finishButton = ViewBindings.findChildViewById(rootView, id);
      if (finishButton == null) {
        break missingId;
      }

      id = R.id.iconImageView;
      ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      id = R.id.iconImageView2;
      ImageView iconImageView2 = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView2 == null) {
        break missingId;
      }

      id = R.id.iconImageView3;
      ImageView iconImageView3 = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView3 == null) {
        break missingId;
      }

      id = R.id.iconImageView4;
      ImageView iconImageView4 = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView4 == null) {
        break missingId;
      }

      id = R.id.send_button;
      CardView sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the tree's root is not a LinearLayout, even when all
      // thirteen views exist.
      return new ActivityDetailBinding((LinearLayout) rootView, arrivedButton, cancelButton,
          finishButton, iconImageView, iconImageView2, iconImageView3, iconImageView4, sendButton,
          textView, textView2, textView3, textView4, toolbar);
    }
    // If textView3 is missing, the nine lookups before it succeeded and id equals R.id.textView3.
    // textView4 and toolbar are never searched, and the message ends with id/textView3.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
