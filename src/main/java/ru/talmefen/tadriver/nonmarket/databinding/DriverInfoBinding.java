/*
 * Holds the driver panel's views. inflate creates R.layout.driver_info, and bind resolves two
 * LinearLayout containers and six text views under the LinearLayout root into final fields. Code
 * that fills the panel writes straight to these fields. Each lookup happens once, when the binding
 * is made, and the fields are final. A binding therefore stays tied to the view tree it was built
 * from, and a newly inflated panel needs a new binding.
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

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Typed view references for R.layout.driver_info, the driver panel at the top of the drawer. It is
 * included in main_view_fragment as driver_info.
 */
public final class DriverInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind finds the two LinearLayout fields by id, like the texts. It checks only that each id
   * exists somewhere under the root, not where in the tree it sits.
   */
  @NonNull
  public final LinearLayout llRating;

  @NonNull
  public final LinearLayout llShift;

  @NonNull
  public final TextView tvBalance;

  @NonNull
  public final TextView tvCarInfo;

  @NonNull
  public final TextView tvCarNumber;

  @NonNull
  public final TextView tvDriverLogin;

  @NonNull
  public final TextView tvRating;

  @NonNull
  public final TextView tvShift;

  private DriverInfoBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llRating,
      @NonNull LinearLayout llShift, @NonNull TextView tvBalance, @NonNull TextView tvCarInfo,
      @NonNull TextView tvCarNumber, @NonNull TextView tvDriverLogin, @NonNull TextView tvRating,
      @NonNull TextView tvShift) {
    this.rootView = rootView;
    this.llRating = llRating;
    this.llShift = llShift;
    this.tvBalance = tvBalance;
    this.tvCarInfo = tvCarInfo;
    this.tvCarNumber = tvCarNumber;
    this.tvDriverLogin = tvDriverLogin;
    this.tvRating = tvRating;
    this.tvShift = tvShift;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DriverInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DriverInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the result is the panel root itself. When attachToParent is true,
    // parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.driver_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DriverInfoBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // The eight lookups go in field order, and the first null ends the block with id still naming
    // that view. Only the first missing id of several is reported: a panel lacking tvCarInfo and
    // tvShift reports tvCarInfo.
    missingId: {
      id = R.id.llRating;
      LinearLayout llRating = ViewBindings.findChildViewById(rootView, id);
      if (llRating == null) {
        break missingId;
      }

      id = R.id.llShift;
      LinearLayout llShift = ViewBindings.findChildViewById(rootView, id);
      if (llShift == null) {
        break missingId;
      }

      id = R.id.tvBalance;
      TextView tvBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvBalance == null) {
        break missingId;
      }

      id = R.id.tvCarInfo;
      TextView tvCarInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvCarInfo == null) {
        break missingId;
      }

      id = R.id.tvCarNumber;
      TextView tvCarNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvCarNumber == null) {
        break missingId;
      }

      id = R.id.tvDriverLogin;
      TextView tvDriverLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverLogin == null) {
        break missingId;
      }

      id = R.id.tvRating;
      TextView tvRating = ViewBindings.findChildViewById(rootView, id);
      if (tvRating == null) {
        break missingId;
      }

      id = R.id.tvShift;
      TextView tvShift = ViewBindings.findChildViewById(rootView, id);
      if (tvShift == null) {
        break missingId;
      }

      // Every lookup has succeeded at this point, and the cast requires a LinearLayout root.
      return new DriverInfoBinding((LinearLayout) rootView, llRating, llShift, tvBalance, tvCarInfo,
          tvCarNumber, tvDriverLogin, tvRating, tvShift);
    }
    // getResourceName turns the failed id into its full name of the form package:id/entry. For
    // example, the message ends in id/tvShift when only tvShift is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
