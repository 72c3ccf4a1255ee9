/*
 * Gives typed, non-null access to the views of the fragment_autotake_settings layout, so callers
 * avoid repeated lookups. Either inflate overload builds the tree and passes its root to bind.
 * bind finds ten children by id in a fixed order and throws at the first absent one; otherwise it
 * hands them, with the root, to the private constructor. All references are final and set once, so
 * an instance stays tied to the one tree it was built from, and inflating again gives a new tree
 * and a new instance.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

public final class FragmentAutotakeSettingsBinding implements ViewBinding {
  /**
   * The view bind received, cast to LinearLayout; getRoot returns it so callers can attach or show
   * the whole tree.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button bRequestPermissions;

  @NonNull
  public final RecyclerView rvAutotakeBonuses;

  @NonNull
  public final SeekBar sbAutotakeRadius;

  @NonNull
  public final SwitchCompat swAutotakeMinPrice;

  @NonNull
  public final TextInputLayout tilAutotakeMinPriceValue;

  @NonNull
  public final TextView tvAutotakeCurrency;

  /**
   * Typed as TextInputEditText, an editable input, unlike the other tv-prefixed fields here, which
   * are plain TextView references.
   */
  @NonNull
  public final TextInputEditText tvAutotakeMinPriceValue;

  @NonNull
  public final TextView tvAutotakeRadius;

  @NonNull
  public final TextView tvAutotakeRadiusValue;

  @NonNull
  public final TextView tvRequestPermissions;

  private FragmentAutotakeSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull Button bRequestPermissions, @NonNull RecyclerView rvAutotakeBonuses,
      @NonNull SeekBar sbAutotakeRadius, @NonNull SwitchCompat swAutotakeMinPrice,
      @NonNull TextInputLayout tilAutotakeMinPriceValue, @NonNull TextView tvAutotakeCurrency,
      @NonNull TextInputEditText tvAutotakeMinPriceValue, @NonNull TextView tvAutotakeRadius,
      @NonNull TextView tvAutotakeRadiusValue, @NonNull TextView tvRequestPermissions) {
    this.rootView = rootView;
    this.bRequestPermissions = bRequestPermissions;
    this.rvAutotakeBonuses = rvAutotakeBonuses;
    this.sbAutotakeRadius = sbAutotakeRadius;
    this.swAutotakeMinPrice = swAutotakeMinPrice;
    this.tilAutotakeMinPriceValue = tilAutotakeMinPriceValue;
    this.tvAutotakeCurrency = tvAutotakeCurrency;
    this.tvAutotakeMinPriceValue = tvAutotakeMinPriceValue;
    this.tvAutotakeRadius = tvAutotakeRadius;
    this.tvAutotakeRadiusValue = tvAutotakeRadiusValue;
    this.tvRequestPermissions = tvRequestPermissions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAutotakeSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no LayoutParams are generated from the root's layout attributes, and the
    // caller gets a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAutotakeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching is requested, because with true inflate returns
    // the parent rather than the layout's root, and bind needs the layout's root. The parent is
    // still passed so it can generate the root's LayoutParams.
    View root = inflater.inflate(R.layout.fragment_autotake_settings, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAutotakeSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.bRequestPermissions;
      // findChildViewById searches the views below rootView and returns null when no view has the
      // id, which the check after it catches. A view with the id but another class fails at this
      // assignment with ClassCastException instead.
      Button bRequestPermissions = ViewBindings.findChildViewById(rootView, id);
      if (bRequestPermissions == null) {
        break missingId;
      }

      // The first failure wins: if rvAutotakeBonuses and tvRequestPermissions are both absent, the
      // break happens here and only rvAutotakeBonuses is named in the error.
      id = R.id.rvAutotakeBonuses;
      RecyclerView rvAutotakeBonuses = ViewBindings.findChildViewById(rootView, id);
      if (rvAutotakeBonuses == null) {
        break missingId;
      }

      id = R.id.sbAutotakeRadius;
      SeekBar sbAutotakeRadius = ViewBindings.findChildViewById(rootView, id);
      if (sbAutotakeRadius == null) {
        break missingId;
      }

      id = R.id.swAutotakeMinPrice;
      SwitchCompat swAutotakeMinPrice = ViewBindings.findChildViewById(rootView, id);
      if (swAutotakeMinPrice == null) {
        break missingId;
      }

      id = R.id.tilAutotakeMinPriceValue;
      TextInputLayout tilAutotakeMinPriceValue = ViewBindings.findChildViewById(rootView, id);
      if (tilAutotakeMinPriceValue == null) {
        break missingId;
      }

      id = R.id.tvAutotakeCurrency;
      TextView tvAutotakeCurrency = ViewBindings.findChildViewById(rootView, id);
      if (tvAutotakeCurrency == null) {
        break missingId;
      }

      id = R.id.tvAutotakeMinPriceValue;
      TextInputEditText tvAutotakeMinPriceValue = ViewBindings.findChildViewById(rootView, id);
      if (tvAutotakeMinPriceValue == null) {
        break missingId;
      }

      id = R.id.tvAutotakeRadius;
      TextView tvAutotakeRadius = ViewBindings.findChildViewById(rootView, id);
      if (tvAutotakeRadius == null) {
        break missingId;
      }

      id = R.id.tvAutotakeRadiusValue;
      TextView tvAutotakeRadiusValue = ViewBindings.findChildViewById(rootView, id);
      if (tvAutotakeRadiusValue == null) {
        break missingId;
      }

      id = R.id.tvRequestPermissions;
      TextView tvRequestPermissions = ViewBindings.findChildViewById(rootView, id);
      if (tvRequestPermissions == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded; the cast throws ClassCastException if the
      // layout root is not a LinearLayout.
      return new FragmentAutotakeSettingsBinding((LinearLayout) rootView, bRequestPermissions,
          rvAutotakeBonuses, sbAutotakeRadius, swAutotakeMinPrice, tilAutotakeMinPriceValue,
          tvAutotakeCurrency, tvAutotakeMinPriceValue, tvAutotakeRadius, tvAutotakeRadiusValue,
          tvRequestPermissions);
    }
    // Converts the id of the first absent view into its full package:type/name form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning null, means no caller ever holds a binding with an
    // absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
