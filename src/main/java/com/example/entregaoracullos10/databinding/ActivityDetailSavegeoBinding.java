/*
 * Binds the activity_detail_savegeo layout: three labels for action type, arrival date and arrival
 * time, a driver notes field, a save button, a footer and a toolbar. inflate creates the tree from
 * the layout and delegates to bind, which also serves callers that already hold a tree. bind
 * resolves the seven ids in order. It either returns a binding whose fields all point into that
 * tree or throws a NullPointerException naming the first absent id.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.entregaoracullos10.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityDetailSavegeoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actionType;

  @NonNull
  public final TextView arrivalDate;

  @NonNull
  public final TextView arrivalTime;

  @NonNull
  public final EditText driverNotes;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final FrameLayout stickyActionFooter;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this, after checking that every argument is non-null, which is what lets the
   * public fields carry NonNull.
   */
  private ActivityDetailSavegeoBinding(@NonNull LinearLayout rootView,
      @NonNull TextView actionType, @NonNull TextView arrivalDate, @NonNull TextView arrivalTime,
      @NonNull EditText driverNotes, @NonNull MaterialButton saveButton,
      @NonNull FrameLayout stickyActionFooter, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.actionType = actionType;
    this.arrivalDate = arrivalDate;
    this.arrivalTime = arrivalTime;
    this.driverNotes = driverNotes;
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
  public static ActivityDetailSavegeoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailSavegeoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching and then calling addView means the returned root is the layout's
    // own LinearLayout. A null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.activity_detail_savegeo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailSavegeoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.action_type;
      TextView actionType = ViewBindings.findChildViewById(rootView, id);
      if (actionType == null) {
        break missingId;
      }

      id = R.id.arrival_date;
      TextView arrivalDate = ViewBindings.findChildViewById(rootView, id);
      if (arrivalDate == null) {
        break missingId;
      }

      id = R.id.arrival_time;
      TextView arrivalTime = ViewBindings.findChildViewById(rootView, id);
      if (arrivalTime == null) {
        break missingId;
      }

      id = R.id.driver_notes;
      EditText driverNotes = ViewBindings.findChildViewById(rootView, id);
      if (driverNotes == null) {
        break missingId;
      }

      // save_button and toolbar are also ids in the cancel layout's binding. Each lookup is scoped
      // to rootView, so the same id in another tree is not matched.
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

      return new ActivityDetailSavegeoBinding((LinearLayout) rootView, actionType, arrivalDate,
          arrivalTime, driverNotes, saveButton, stickyActionFooter, toolbar);
    }
    // getResourceName turns the int id into a package:id/name string. If driver_notes were absent,
    // the message would end in id/driver_notes and the later three views would not be searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
