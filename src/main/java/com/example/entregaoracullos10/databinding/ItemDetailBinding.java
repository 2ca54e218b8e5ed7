/*
 * Binds the item_detail layout, exposing its LinearLayout root and one required TextView. Either
 * inflate overload builds the tree and calls bind, which throws a NullPointerException naming the
 * id if the TextView is absent, so the field is never null.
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

public final class ItemDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemDetailText;

  private ItemDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView itemDetailText) {
    this.rootView = rootView;
    this.itemDetailText = itemDetailText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the new row view rather than parent, which bind needs; parent
    // only supplies layout parameters here.
    View root = inflater.inflate(R.layout.item_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDetailBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported below.
    int id;
    missingId: {
      // The id is item_detail_text while the field is itemDetailText; an error report uses the id
      // form.
      id = R.id.item_detail_text;
      TextView itemDetailText = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailText == null) {
        break missingId;
      }

      return new ItemDetailBinding((LinearLayout) rootView, itemDetailText);
    }
    // A missing text view gives "Missing required view with ID:
    // com.example.entregaoracullos10:id/item_detail_text".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
