/*
 * Binds history_row_new, a MaterialCardView row with text views, an address container and a nested
 * list, to typed final fields. Views come from inflate or any existing tree passed to bind. bind
 * looks up six children in turn and returns an instance only if all are present. Otherwise it
 * throws a NullPointerException naming the first absent id.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Typed view references for R.layout.history_row_new, one history row in a MaterialCardView root.
 */
public final class HistoryRowNewBinding implements ViewBinding {
  /**
   * The card passed to bind, cast to MaterialCardView so card styling methods are reachable
   * through getRoot.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView distanceInfo;

  @NonNull
  public final TextView endBalance;

  /**
   * Exposed as a LinearLayout, so callers can add or remove child views in it directly.
   */
  @NonNull
  public final LinearLayout llAddresses;

  @NonNull
  public final TextView orderSum;

  /**
   * A RecyclerView inside the row; it needs its own adapter and layout manager set by the caller
   * before it shows items.
   */
  @NonNull
  public final RecyclerView paymentItems;

  @NonNull
  public final TextView time;

  /**
   * Private, so instances exist only through bind, and every field is guaranteed non-null.
   */
  private HistoryRowNewBinding(@NonNull MaterialCardView rootView, @NonNull TextView distanceInfo,
      @NonNull TextView endBalance, @NonNull LinearLayout llAddresses, @NonNull TextView orderSum,
      @NonNull RecyclerView paymentItems, @NonNull TextView time) {
    this.rootView = rootView;
    this.distanceInfo = distanceInfo;
    this.endBalance = endBalance;
    this.llAddresses = llAddresses;
    this.orderSum = orderSum;
    this.paymentItems = paymentItems;
    this.time = time;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryRowNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent; when a RecyclerView adapter creates rows, the
   * flag is normally false because the list attaches them itself.
   */
  @NonNull
  public static HistoryRowNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent lets the inflater apply the card's layout attributes as parameters suited
    // to that container without adding it yet.
    View root = inflater.inflate(R.layout.history_row_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryRowNewBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // Checked in field order: with llAddresses and time both absent, the error names llAddresses
    // because the search stops there.
    missingId: {
      id = R.id.distanceInfo;
      TextView distanceInfo = ViewBindings.findChildViewById(rootView, id);
      if (distanceInfo == null) {
        break missingId;
      }

      id = R.id.endBalance;
      TextView endBalance = ViewBindings.findChildViewById(rootView, id);
      if (endBalance == null) {
        break missingId;
      }

      id = R.id.llAddresses;
      LinearLayout llAddresses = ViewBindings.findChildViewById(rootView, id);
      if (llAddresses == null) {
        break missingId;
      }

      id = R.id.orderSum;
      TextView orderSum = ViewBindings.findChildViewById(rootView, id);
      if (orderSum == null) {
        break missingId;
      }

      id = R.id.paymentItems;
      RecyclerView paymentItems = ViewBindings.findChildViewById(rootView, id);
      if (paymentItems == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed; a root that is not a MaterialCardView throws
      // ClassCastException here.
      return new HistoryRowNewBinding((MaterialCardView) rootView, distanceInfo, endBalance,
          llAddresses, orderSum, paymentItems, time);
    }
    // Converts the stored id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
