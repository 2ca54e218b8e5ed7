/*
 * Binds the activity_collection_result layout's views to typed fields: two extra photo images and
 * a photo count label, a yes/no radio group with its two buttons, a notes field, a save button, a
 * footer and a toolbar. inflate builds the tree from the layout and passes the root to bind, and
 * bind can also be called on a tree built elsewhere. bind checks ten ids in order. Only when all
 * are found does it pass them with the root to the private constructor; otherwise it throws for
 * the first id missing. The root must be a LinearLayout, since bind casts it.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.entregaoracullos10.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityCollectionResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView collectionAdditionalPhoto1;

  @NonNull
  public final ImageView collectionAdditionalPhoto2;

  @NonNull
  public final TextView collectionAdditionalPhotoCount;

  @NonNull
  public final RadioGroup collectionChoice;

  @NonNull
  public final RadioButton collectionNo;

  @NonNull
  public final EditText collectionNotes;

  @NonNull
  public final MaterialButton collectionSave;

  @NonNull
  public final RadioButton collectionYes;

  @NonNull
  public final FrameLayout stickyActionFooter;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Parameters arrive in the same alphabetical order in which bind looks the views up, and each is
   * stored unchanged. Nothing but this constructor writes these final fields.
   */
  private ActivityCollectionResultBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView collectionAdditionalPhoto1,
      @NonNull ImageView collectionAdditionalPhoto2,
      @NonNull TextView collectionAdditionalPhotoCount, @NonNull RadioGroup collectionChoice,
      @NonNull RadioButton collectionNo, @NonNull EditText collectionNotes,
      @NonNull MaterialButton collectionSave, @NonNull RadioButton collectionYes,
      @NonNull FrameLayout stickyActionFooter, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.collectionAdditionalPhoto1 = collectionAdditionalPhoto1;
    this.collectionAdditionalPhoto2 = collectionAdditionalPhoto2;
    this.collectionAdditionalPhotoCount = collectionAdditionalPhotoCount;
    this.collectionChoice = collectionChoice;
    this.collectionNo = collectionNo;
    this.collectionNotes = collectionNotes;
    this.collectionSave = collectionSave;
    this.collectionYes = collectionYes;
    this.stickyActionFooter = stickyActionFooter;
    this.toolbar = toolbar;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers can use layout methods on the
   * root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCollectionResultBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is left detached for the
    // caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCollectionResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params here; attaching waits for addView so that
    // the returned root is the layout's own view and not the parent.
    View root = inflater.inflate(R.layout.activity_collection_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCollectionResultBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each null check breaks out of this labelled block, skipping the remaining lookups and the
    // constructor. Control only reaches the code after the block through a break, because the last
    // statement inside returns.
    missingId: {
      id = R.id.collectionAdditionalPhoto1;
      ImageView collectionAdditionalPhoto1 = ViewBindings.findChildViewById(rootView, id);
      if (collectionAdditionalPhoto1 == null) {
        break missingId;
      }

      id = R.id.collectionAdditionalPhoto2;
      ImageView collectionAdditionalPhoto2 = ViewBindings.findChildViewById(rootView, id);
      if (collectionAdditionalPhoto2 == null) {
        break missingId;
      }

      id = R.id.collectionAdditionalPhotoCount;
      TextView collectionAdditionalPhotoCount = ViewBindings.findChildViewById(rootView, id);
      if (collectionAdditionalPhotoCount == null) {
        break missingId;
      }

      id = R.id.collectionChoice;
      RadioGroup collectionChoice = ViewBindings.findChildViewById(rootView, id);
      if (collectionChoice == null) {
        break missingId;
      }

      id = R.id.collectionNo;
      RadioButton collectionNo = ViewBindings.findChildViewById(rootView, id);
      if (collectionNo == null) {
        break missingId;
      }

      id = R.id.collectionNotes;
      EditText collectionNotes = ViewBindings.findChildViewById(rootView, id);
      if (collectionNotes == null) {
        break missingId;
      }

      id = R.id.collectionSave;
      MaterialButton collectionSave = ViewBindings.findChildViewById(rootView, id);
      if (collectionSave == null) {
        break missingId;
      }

      id = R.id.collectionYes;
      RadioButton collectionYes = ViewBindings.findChildViewById(rootView, id);
      if (collectionYes == null) {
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

      // The cast throws ClassCastException if the tree's root is not a LinearLayout, even when all
      // ten views were found.
      return new ActivityCollectionResultBinding((LinearLayout) rootView,
          collectionAdditionalPhoto1, collectionAdditionalPhoto2, collectionAdditionalPhotoCount,
          collectionChoice, collectionNo, collectionNotes, collectionSave, collectionYes,
          stickyActionFooter, toolbar);
    }
    // Example: if collectionNotes is absent, five lookups have succeeded, id equals
    // R.id.collectionNotes, the last four are skipped, and the message ends with
    // id/collectionNotes.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
