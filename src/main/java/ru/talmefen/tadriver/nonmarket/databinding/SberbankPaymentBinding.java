/*
 * Gives typed access to the views of a layout rooted at a ConstraintLayout: five TextViews, a
 * TextInputLayout and a TextInputEditText. inflate builds the tree and hands its root to bind.
 * bind checks the seven ids in order and throws naming the first absent one; otherwise it passes
 * all of them to the private constructor.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

public final class SberbankPaymentBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout, so getRoot returns that type without the caller casting.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView infoLink;

  @NonNull
  public final TextView note1;

  @NonNull
  public final TextView note2;

  /**
   * R.id.qiwiText and R.id.summText are also looked up by another binding in this package.
   * Resource ids are app-wide, so each binding finds whichever view carries the id inside its own
   * tree.
   */
  @NonNull
  public final TextView qiwiText;

  @NonNull
  public final TextInputLayout summLayout;

  @NonNull
  public final TextInputEditText summText;

  @NonNull
  public final TextView tvCurrency;

  private SberbankPaymentBinding(@NonNull ConstraintLayout rootView, @NonNull TextView infoLink,
      @NonNull TextView note1, @NonNull TextView note2, @NonNull TextView qiwiText,
      @NonNull TextInputLayout summLayout, @NonNull TextInputEditText summText,
      @NonNull TextView tvCurrency) {
    this.rootView = rootView;
    this.infoLink = infoLink;
    this.note1 = note1;
    this.note2 = note2;
    this.qiwiText = qiwiText;
    this.summLayout = summLayout;
    this.summText = summText;
    this.tvCurrency = tvCurrency;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SberbankPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SberbankPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind sees the layout's own root; with true, inflate would return
    // parent and the cast in bind would act on the wrong view.
    View root = inflater.inflate(R.layout.sberbank_payment, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SberbankPaymentBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // The underscore id info_link maps to the field infoLink, so the two spellings differ when
      // searching.
      id = R.id.info_link;
      TextView infoLink = ViewBindings.findChildViewById(rootView, id);
      if (infoLink == null) {
        break missingId;
      }

      id = R.id.note1;
      TextView note1 = ViewBindings.findChildViewById(rootView, id);
      if (note1 == null) {
        break missingId;
      }

      id = R.id.note2;
      TextView note2 = ViewBindings.findChildViewById(rootView, id);
      if (note2 == null) {
        break missingId;
      }

      id = R.id.qiwiText;
      TextView qiwiText = ViewBindings.findChildViewById(rootView, id);
      if (qiwiText == null) {
        break missingId;
      }

      id = R.id.summLayout;
      TextInputLayout summLayout = ViewBindings.findChildViewById(rootView, id);
      if (summLayout == null) {
        break missingId;
      }

      id = R.id.summText;
      TextInputEditText summText = ViewBindings.findChildViewById(rootView, id);
      if (summText == null) {
        break missingId;
      }

      id = R.id.tvCurrency;
      TextView tvCurrency = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrency == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new SberbankPaymentBinding((ConstraintLayout) rootView, infoLink, note1, note2,
          qiwiText, summLayout, summText, tvCurrency);
    }
    // With summLayout and tvCurrency both absent, id holds R.id.summLayout here, so only
    // summLayout is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
