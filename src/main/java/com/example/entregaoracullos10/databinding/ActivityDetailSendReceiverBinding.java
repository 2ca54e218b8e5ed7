/*
 * Gives typed access to the ten required views of the activity_detail_send_receiver layout,
 * including two TextInputEditText fields and a Spinner. inflate produces the layout and hands its
 * root to bind, which resolves each child by id in a fixed order and constructs the binding only
 * when all are found. The first absent view ends the search with a NullPointerException naming its
 * resource, and the root must be a LinearLayout.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.material.textfield.TextInputEditText;

/**
 * Created only by bind, which guarantees that every public field refers to a view found under the
 * root.
 */
public final class ActivityDetailSendReceiverBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView captureImageView;

  /**
   * The lookup result is assigned to a TextInputEditText variable, so the view with id cpf must be
   * that class or a subclass or the assignment throws ClassCastException.
   */
  @NonNull
  public final TextInputEditText cpf;

  @NonNull
  public final Spinner functionOrKinship;

  @NonNull
  public final TextInputEditText name;

  @NonNull
  public final TextView receiverCompletion;

  @NonNull
  public final FrameLayout receiverPhotoContainer;

  @NonNull
  public final LinearLayout receiverPhotoPlaceholder;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final FrameLayout stickyActionFooter;

  @NonNull
  public final Toolbar toolbar;

  private ActivityDetailSendReceiverBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView captureImageView, @NonNull TextInputEditText cpf,
      @NonNull Spinner functionOrKinship, @NonNull TextInputEditText name,
      @NonNull TextView receiverCompletion, @NonNull FrameLayout receiverPhotoContainer,
      @NonNull LinearLayout receiverPhotoPlaceholder, @NonNull MaterialButton saveButton,
      @NonNull FrameLayout stickyActionFooter, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.captureImageView = captureImageView;
    this.cpf = cpf;
    this.functionOrKinship = functionOrKinship;
    this.name = name;
    this.receiverCompletion = receiverCompletion;
    this.receiverPhotoContainer = receiverPhotoContainer;
    this.receiverPhotoPlaceholder = receiverPhotoPlaceholder;
    this.saveButton = saveButton;
    this.stickyActionFooter = stickyActionFooter;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailSendReceiverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailSendReceiverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent without attaching, so the parent can supply layout parameters;
    // attaching happens only through the flag below.
    View root = inflater.inflate(R.layout.activity_detail_send_receiver, parent, false);
    // With attachToParent true the parent must not be null, since addView is invoked on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailSendReceiverBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block to the error path below. id is set
    // before every lookup, so it always names the view being searched for.
    missingId: {
      id = R.id.captureImageView;
      ImageView captureImageView = ViewBindings.findChildViewById(rootView, id);
      if (captureImageView == null) {
        break missingId;
      }

      id = R.id.cpf;
      TextInputEditText cpf = ViewBindings.findChildViewById(rootView, id);
      if (cpf == null) {
        break missingId;
      }

      id = R.id.function_or_kinship;
      Spinner functionOrKinship = ViewBindings.findChildViewById(rootView, id);
      if (functionOrKinship == null) {
        break missingId;
      }

      id = R.id.name;
      TextInputEditText name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.receiverCompletion;
      TextView receiverCompletion = ViewBindings.findChildViewById(rootView, id);
      if (receiverCompletion == null) {
        break missingId;
      }

      id = R.id.receiverPhotoContainer;
      FrameLayout receiverPhotoContainer = ViewBindings.findChildViewById(rootView, id);
      if (receiverPhotoContainer == null) {
        break missingId;
      }

      id = R.id.receiverPhotoPlaceholder;
      LinearLayout receiverPhotoPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (receiverPhotoPlaceholder == null) {
        break missingId;
      }

      // save_button, stickyActionFooter, toolbar and captureImageView share ids with the
      // document-detail binding. Each bind searches only the root it receives, so the shared ids
      // do not collide.
      id = R.id.save_button;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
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

      // Only reached after all ten lookups succeed. The cast fails with ClassCastException if the
      // inflated root is not a LinearLayout.
      return new ActivityDetailSendReceiverBinding((LinearLayout) rootView, captureImageView, cpf,
          functionOrKinship, name, receiverCompletion, receiverPhotoContainer,
          receiverPhotoPlaceholder, saveButton, stickyActionFooter, toolbar);
    }
    // Converts the last attempted id, for example R.id.function_or_kinship, into its resource name
    // so the exception message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
