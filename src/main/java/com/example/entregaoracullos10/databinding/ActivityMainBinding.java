/*
 * Gives typed access to the ten required views of the activity_main layout. These are a logo, a
 * version label, a checkbox, a login button, and company, user and password edit texts, each with
 * a TextInputLayout found by its own id. inflate creates the layout under a ConstraintLayout root
 * and passes it to bind. bind resolves the children in order and only then builds the object, or
 * throws a NullPointerException naming the first id it could not find.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.entregaoracullos10.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Only bind constructs it, so holding an instance means all ten views were present when it was
 * made.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appVersionTextView;

  @NonNull
  public final Button buttonLogin;

  @NonNull
  public final CheckBox checkboxRememberAccess;

  @NonNull
  public final TextInputEditText editTextCompany;

  @NonNull
  public final TextInputEditText editTextPassword;

  @NonNull
  public final TextInputEditText editTextUser;

  @NonNull
  public final ImageView imageViewLogo;

  /**
   * tilCompany and editTextCompany are resolved by separate ids, and each must be present for bind
   * to succeed.
   */
  @NonNull
  public final TextInputLayout tilCompany;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilUser;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appVersionTextView,
      @NonNull Button buttonLogin, @NonNull CheckBox checkboxRememberAccess,
      @NonNull TextInputEditText editTextCompany, @NonNull TextInputEditText editTextPassword,
      @NonNull TextInputEditText editTextUser, @NonNull ImageView imageViewLogo,
      @NonNull TextInputLayout tilCompany, @NonNull TextInputLayout tilPassword,
      @NonNull TextInputLayout tilUser) {
    this.rootView = rootView;
    this.appVersionTextView = appVersionTextView;
    this.buttonLogin = buttonLogin;
    this.checkboxRememberAccess = checkboxRememberAccess;
    this.editTextCompany = editTextCompany;
    this.editTextPassword = editTextPassword;
    this.editTextUser = editTextUser;
    this.imageViewLogo = imageViewLogo;
    this.tilCompany = tilCompany;
    this.tilPassword = tilPassword;
    this.tilUser = tilUser;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and attachToParent false, the only combination that works without a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout parameters here; adding the view is left to the
    // flag check.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Requires a non-null parent when true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks to the throw below with id still set to the id being searched for.
    // For example, a missing til_password reports that name, and the lookups after it are skipped.
    missingId: {
      id = R.id.appVersionTextView;
      TextView appVersionTextView = ViewBindings.findChildViewById(rootView, id);
      if (appVersionTextView == null) {
        break missingId;
      }

      id = R.id.buttonLogin;
      Button buttonLogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogin == null) {
        break missingId;
      }

      id = R.id.checkbox_remember_access;
      CheckBox checkboxRememberAccess = ViewBindings.findChildViewById(rootView, id);
      if (checkboxRememberAccess == null) {
        break missingId;
      }

      id = R.id.editTextCompany;
      TextInputEditText editTextCompany = ViewBindings.findChildViewById(rootView, id);
      if (editTextCompany == null) {
        break missingId;
      }

      id = R.id.editTextPassword;
      TextInputEditText editTextPassword = ViewBindings.findChildViewById(rootView, id);
      if (editTextPassword == null) {
        break missingId;
      }

      id = R.id.editTextUser;
      TextInputEditText editTextUser = ViewBindings.findChildViewById(rootView, id);
      if (editTextUser == null) {
        break missingId;
      }

      id = R.id.imageViewLogo;
      ImageView imageViewLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageViewLogo == null) {
        break missingId;
      }

      // The three TextInputLayout ids use snake_case (til_company, til_user, til_password) and
      // become camelCase fields, while the edit text ids are already camelCase.
      id = R.id.til_company;
      TextInputLayout tilCompany = ViewBindings.findChildViewById(rootView, id);
      if (tilCompany == null) {
        break missingId;
      }

      id = R.id.til_password;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.til_user;
      TextInputLayout tilUser = ViewBindings.findChildViewById(rootView, id);
      if (tilUser == null) {
        break missingId;
      }

      // Reached only with all ten views found. The cast throws ClassCastException if the root is
      // not a ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, appVersionTextView, buttonLogin,
          checkboxRememberAccess, editTextCompany, editTextPassword, editTextUser, imageViewLogo,
          tilCompany, tilPassword, tilUser);
    }
    // getResourceName renders the failing id in readable package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
