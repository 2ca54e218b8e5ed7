/*
 * Binds the activity_detail_send_document layout, exposing only a LinearLayout named
 * cardsContainer and a toolbar besides the root. inflate builds the tree and passes it to bind.
 * bind finds the two ids in order and throws naming the first one missing, otherwise returning a
 * binding over that tree.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.entregaoracullos10.R;

public final class ActivityDetailSendDocumentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both the root and this container are LinearLayouts, but cardsContainer is a separate view
   * found by its own id, not the root itself.
   */
  @NonNull
  public final LinearLayout cardsContainer;

  @NonNull
  public final Toolbar toolbar;

  private ActivityDetailSendDocumentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout cardsContainer, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.cardsContainer = cardsContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailSendDocumentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailSendDocumentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching by hand after inflating with attach false keeps root as the inflated layout rather
    // than the parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_detail_send_document, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailSendDocumentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.cardsContainer;
      LinearLayout cardsContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardsContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityDetailSendDocumentBinding((LinearLayout) rootView, cardsContainer,
          toolbar);
    }
    // If cardsContainer is absent, toolbar is never searched and the message names
    // cardsContainer's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
