/*
 * Holds typed references to the views of the activity_detail_send_document_detail layout, so
 * callers read fields instead of looking views up by id. Either inflate overload produces the
 * layout and passes its root to bind. bind looks up each of eighteen required children in a fixed
 * order and builds the object only after all of them are found, so a binding is either complete or
 * never returned. The first absent child stops the search with a NullPointerException that names
 * its id, and the root itself must be a LinearLayout.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.entregaoracullos10.R;
import com.google.android.material.button.MaterialButton;

/**
 * Instances exist only through bind, so code holding one can use every public field without null
 * checks. All fields are final and never reassigned after construction.
 */
public final class ActivityDetailSendDocumentDetailBinding implements ViewBinding {
  /**
   * The same view handed to bind, kept with its LinearLayout type so getRoot can return it without
   * a cast at the call site.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView additionalPhoto1ImageView;

  @NonNull
  public final ImageView additionalPhoto2ImageView;

  @NonNull
  public final TextView additionalPhotoCount;

  @NonNull
  public final ImageView captureImageView;

  /**
   * Filled from the id delivery_executed: snake_case ids become camelCase fields, while ids
   * already in camelCase, such as proofPhotoContainer, keep their spelling.
   */
  @NonNull
  public final Spinner deliveryExecuted;

  @NonNull
  public final ImageView iconDocumentView;

  @NonNull
  public final Spinner nonExecutedReason;

  @NonNull
  public final TextView nonExecutedReasonText;

  @NonNull
  public final EditText notes;

  @NonNull
  public final TextView notesText;

  @NonNull
  public final TextView numberTextView;

  @NonNull
  public final TextView photoText;

  @NonNull
  public final FrameLayout proofPhotoContainer;

  @NonNull
  public final LinearLayout proofPlaceholder;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final TextView seriesTextView;

  @NonNull
  public final FrameLayout stickyActionFooter;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so bind is the only way in. bind calls it only after every lookup has returned a
   * non-null view, which is what makes the NonNull annotations on the fields hold.
   */
  private ActivityDetailSendDocumentDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView additionalPhoto1ImageView, @NonNull ImageView additionalPhoto2ImageView,
      @NonNull TextView additionalPhotoCount, @NonNull ImageView captureImageView,
      @NonNull Spinner deliveryExecuted, @NonNull ImageView iconDocumentView,
      @NonNull Spinner nonExecutedReason, @NonNull TextView nonExecutedReasonText,
      @NonNull EditText notes, @NonNull TextView notesText, @NonNull TextView numberTextView,
      @NonNull TextView photoText, @NonNull FrameLayout proofPhotoContainer,
      @NonNull LinearLayout proofPlaceholder, @NonNull MaterialButton saveButton,
      @NonNull TextView seriesTextView, @NonNull FrameLayout stickyActionFooter,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.additionalPhoto1ImageView = additionalPhoto1ImageView;
    this.additionalPhoto2ImageView = additionalPhoto2ImageView;
    this.additionalPhotoCount = additionalPhotoCount;
    this.captureImageView = captureImageView;
    this.deliveryExecuted = deliveryExecuted;
    this.iconDocumentView = iconDocumentView;
    this.nonExecutedReason = nonExecutedReason;
    this.nonExecutedReasonText = nonExecutedReasonText;
    this.notes = notes;
    this.notesText = notesText;
    this.numberTextView = numberTextView;
    this.photoText = photoText;
    this.proofPhotoContainer = proofPhotoContainer;
    this.proofPlaceholder = proofPlaceholder;
    this.saveButton = saveButton;
    this.seriesTextView = seriesTextView;
    this.stickyActionFooter = stickyActionFooter;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the exact view given to bind. When the binding is built through inflate, this is the
    // freshly inflated root, not the parent it may have been added to.
    return rootView;
  }

  @NonNull
  public static ActivityDetailSendDocumentDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment, so the root gets no layout
    // parameters from a container and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailSendDocumentDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater read layout parameters from it
    // without adding the view, so attaching stays under the flag checked next.
    View root = inflater.inflate(R.layout.activity_detail_send_document_detail, parent, false);
    // A true flag requires a non-null parent, because addView is called on it directly; through
    // the one-argument overload the flag is always false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailSendDocumentDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight to the error code after it, skipping
    // the constructor. id always holds the id tried last, so it names the view that was not found.
    missingId: {
      // Lookups run in this fixed order and stop at the first absent view; if both notes and
      // toolbar were missing, only notes would be reported.
      id = R.id.additionalPhoto1ImageView;
      ImageView additionalPhoto1ImageView = ViewBindings.findChildViewById(rootView, id);
      if (additionalPhoto1ImageView == null) {
        break missingId;
      }

      id = R.id.additionalPhoto2ImageView;
      ImageView additionalPhoto2ImageView = ViewBindings.findChildViewById(rootView, id);
      if (additionalPhoto2ImageView == null) {
        break missingId;
      }

      id = R.id.additionalPhotoCount;
      TextView additionalPhotoCount = ViewBindings.findChildViewById(rootView, id);
      if (additionalPhotoCount == null) {
        break missingId;
      }

      id = R.id.captureImageView;
      ImageView captureImageView = ViewBindings.findChildViewById(rootView, id);
      if (captureImageView == null) {
        break missingId;
      }

      id = R.id.delivery_executed;
      Spinner deliveryExecuted = ViewBindings.findChildViewById(rootView, id);
      if (deliveryExecuted == null) {
        break missingId;
      }

      id = R.id.icon_document_view;
      ImageView iconDocumentView = ViewBindings.findChildViewById(rootView, id);
      if (iconDocumentView == null) {
        break missingId;
      }

      id = R.id.non_executed_reason;
      Spinner nonExecutedReason = ViewBindings.findChildViewById(rootView, id);
      if (nonExecutedReason == null) {
        break missingId;
      }

      id = R.id.non_executed_reason_text;
      TextView nonExecutedReasonText = ViewBindings.findChildViewById(rootView, id);
      if (nonExecutedReasonText == null) {
        break missingId;
      }

      id = R.id.notes;
      EditText notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.notes_text;
      TextView notesText = ViewBindings.findChildViewById(rootView, id);
      if (notesText == null) {
        break missingId;
      }

      id = R.id.numberTextView;
      TextView numberTextView = ViewBindings.findChildViewById(rootView, id);
      if (numberTextView == null) {
        break missingId;
      }

      id = R.id.photo_text;
      TextView photoText = ViewBindings.findChildViewById(rootView, id);
      if (photoText == null) {
        break missingId;
      }

      id = R.id.proofPhotoContainer;
      FrameLayout proofPhotoContainer = ViewBindings.findChildViewById(rootView, id);
      if (proofPhotoContainer == null) {
        break missingId;
      }

      id = R.id.proofPlaceholder;
      LinearLayout proofPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (proofPlaceholder == null) {
        break missingId;
      }

      id = R.id.save_button;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.seriesTextView;
      TextView seriesTextView = ViewBindings.findChildViewById(rootView, id);
      if (seriesTextView == null) {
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

      // Reached only when all eighteen lookups succeeded. If the layout root is not a
      // LinearLayout, the cast throws ClassCastException instead of the missing-view error.
      return new ActivityDetailSendDocumentDetailBinding((LinearLayout) rootView,
          additionalPhoto1ImageView, additionalPhoto2ImageView, additionalPhotoCount,
          captureImageView, deliveryExecuted, iconDocumentView, nonExecutedReason,
          nonExecutedReasonText, notes, notesText, numberTextView, photoText, proofPhotoContainer,
          proofPlaceholder, saveButton, seriesTextView, stickyActionFooter, toolbar);
    }
    // id still holds the failing lookup's id, and getResourceName turns it into a readable form
    // such as package:id/notes, so the message names the view rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so a layout that drops any required view fails when the
    // binding is created, not later when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
