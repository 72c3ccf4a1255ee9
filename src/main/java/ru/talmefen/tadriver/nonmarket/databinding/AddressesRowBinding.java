/*
 * Wraps one inflated address row in an object holding its root LinearLayout, the route marker and
 * the address text. inflate creates the views and hands the root to bind, which looks both
 * children up once, so callers reach them through fields instead of repeated findViewById calls.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.DestinationIndicatorView;
import ru.talmefen.tadriver.nonmarket.R;

/**
 * Typed view references for R.layout.addresses_row, one address of an order with its route marker.
 */
public final class AddressesRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DestinationIndicatorView divIcon;

  @NonNull
  public final TextView tvAddress;

  private AddressesRowBinding(@NonNull LinearLayout rootView,
      @NonNull DestinationIndicatorView divIcon, @NonNull TextView tvAddress) {
    this.rootView = rootView;
    this.divIcon = divIcon;
    this.tvAddress = tvAddress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddressesRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddressesRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. attachToRoot is false, so the returned view is
    // the row itself, and attaching is done by the addView below. With attachToParent true, a null
    // parent makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.addresses_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddressesRowBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // divIcon is looked up before tvAddress, so a row lacking both reports divIcon.
    missingId: {
      id = R.id.divIcon;
      DestinationIndicatorView divIcon = ViewBindings.findChildViewById(rootView, id);
      if (divIcon == null) {
        break missingId;
      }

      id = R.id.tvAddress;
      TextView tvAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvAddress == null) {
        break missingId;
      }

      // The cast requires the row's root to be a LinearLayout; any other root throws
      // ClassCastException.
      return new AddressesRowBinding((LinearLayout) rootView, divIcon, tvAddress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName gives the full name of the failed id, of the form package:id/entry, so the
    // message ends in id/tvAddress when that view is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
