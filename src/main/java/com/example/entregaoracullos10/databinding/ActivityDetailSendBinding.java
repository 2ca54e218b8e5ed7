/*
 * Binds the activity_detail_send layout: two CardViews for documents and recipient, two icons, two
 * labels and a toolbar. inflate builds the view tree and hands its root to bind, and bind can also
 * wrap a tree obtained elsewhere. bind looks up the seven ids one by one and throws with the
 * resource name of the first that is absent. Otherwise it stores every view, with the LinearLayout
 * root, in a binding whose fields never change.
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

public final class ActivityDetailSendBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView deliveryDocuments;

  @NonNull
  public final CardView deliveryRecipient;

  @NonNull
  public final ImageView iconImageView;

  /**
   * Field names follow the ids exactly, so this field pairs with R.id.iconImageView3 and textView3
   * with R.id.textView3, even though this layout has no view numbered 2.
   */
  @NonNull
  public final ImageView iconImageView3;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final Toolbar toolbar;

  private ActivityDetailSendBinding(@NonNull LinearLayout rootView,
      @NonNull CardView deliveryDocuments, @NonNull CardView deliveryRecipient,
      @NonNull ImageView iconImageView, @NonNull ImageView iconImageView3,
      @NonNull TextView textView, @NonNull TextView textView3, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.deliveryDocuments = deliveryDocuments;
    this.deliveryRecipient = deliveryRecipient;
    this.iconImageView = iconImageView;
    this.iconImageView3 = iconImageView3;
    this.textView = textView;
    this.textView3 = textView3;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailSendBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent: the root gets no parent-based layout params and is returned
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailSendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the returned view as the layout's root. The parent only
    // shapes its layout params until addView runs.
    View root = inflater.inflate(R.layout.activity_detail_send, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailSendBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.delivery_documents;
      CardView deliveryDocuments = ViewBindings.findChildViewById(rootView, id);
      if (deliveryDocuments == null) {
        break missingId;
      }

      id = R.id.delivery_recipient;
      CardView deliveryRecipient = ViewBindings.findChildViewById(rootView, id);
      if (deliveryRecipient == null) {
        break missingId;
      }

      // iconImageView and textView are also ids in the activity_detail layout. Because the search
      // is confined to rootView, only views inside this tree can match.
      id = R.id.iconImageView;
      ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      id = R.id.iconImageView3;
      ImageView iconImageView3 = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView3 == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityDetailSendBinding((LinearLayout) rootView, deliveryDocuments,
          deliveryRecipient, iconImageView, iconImageView3, textView, textView3, toolbar);
    }
    // Example: if deliveryRecipient is absent, id equals R.id.delivery_recipient, the five later
    // lookups are skipped, and the message ends with id/delivery_recipient.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
