/*
 * Binds the alarm guide page. inflate builds R.layout.alarm_info and passes its root to bind,
 * which resolves six descendants in a fixed order and keeps them as final fields beside the root.
 * The page's two buttons, illustration and three texts are then reached without further lookups.
 * Either inflate overload ends in bind, and bind can also wrap a view inflated elsewhere, as long
 * as every id is present under it.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Typed view references for R.layout.alarm_info, the alarm guide page with a ConstraintLayout
 * root.
 */
public final class AlarmInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton bBack;

  @NonNull
  public final MaterialButton bNext;

  @NonNull
  public final ImageView ivIllustration;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvSlideNumber;

  @NonNull
  public final TextView tvTimer;

  private AlarmInfoBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton bBack,
      @NonNull MaterialButton bNext, @NonNull ImageView ivIllustration, @NonNull TextView tvInfo,
      @NonNull TextView tvSlideNumber, @NonNull TextView tvTimer) {
    this.rootView = rootView;
    this.bBack = bBack;
    this.bNext = bNext;
    this.ivIllustration = ivIllustration;
    this.tvInfo = tvInfo;
    this.tvSlideNumber = tvSlideNumber;
    this.tvTimer = tvTimer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlarmInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes produce no LayoutParams until the caller adds
    // it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlarmInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the return value the page's own root, which bind
    // must receive to cast. Attaching is a separate addView that needs a non-null parent.
    View root = inflater.inflate(R.layout.alarm_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlarmInfoBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // The lookups run in field order, and the first that returns null ends the block. A page
    // missing both tvInfo and tvTimer therefore reports tvInfo.
    missingId: {
      id = R.id.bBack;
      MaterialButton bBack = ViewBindings.findChildViewById(rootView, id);
      if (bBack == null) {
        break missingId;
      }

      id = R.id.bNext;
      MaterialButton bNext = ViewBindings.findChildViewById(rootView, id);
      if (bNext == null) {
        break missingId;
      }

      id = R.id.ivIllustration;
      ImageView ivIllustration = ViewBindings.findChildViewById(rootView, id);
      if (ivIllustration == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tvSlideNumber;
      TextView tvSlideNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvSlideNumber == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      // Reached only when all six views were found. The root must be a ConstraintLayout, or this
      // cast throws ClassCastException.
      return new AlarmInfoBinding((ConstraintLayout) rootView, bBack, bNext, ivIllustration, tvInfo,
          tvSlideNumber, tvTimer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is a NullPointerException carrying the resource name, not an actual null
    // dereference. Code catching a missing-view failure has to catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
