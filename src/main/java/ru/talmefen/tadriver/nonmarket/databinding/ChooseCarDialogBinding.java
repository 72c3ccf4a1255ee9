/*
 * Wraps the car-choice layout, whose only bound view is its root ListView. No child lookups
 * happen, so a failure can come only from the cast in bind.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Typed view references for R.layout.choose_car_dialog, whose root is the ListView of cars itself.
 */
public final class ChooseCarDialogBinding implements ViewBinding {
  @NonNull
  private final ListView rootView;

  @NonNull
  public final ListView lvCars;

  private ChooseCarDialogBinding(@NonNull ListView rootView, @NonNull ListView lvCars) {
    this.rootView = rootView;
    this.lvCars = lvCars;
  }

  @Override
  @NonNull
  public ListView getRoot() {
    return rootView;
  }

  @NonNull
  public static ChooseCarDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChooseCarDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params. Attaching, when asked, is a separate
    // addView that needs a non-null parent.
    View root = inflater.inflate(R.layout.choose_car_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChooseCarDialogBinding bind(@NonNull View rootView) {
    // lvCars and the root are the same ListView object. A root of any other type throws
    // ClassCastException here, not the missing-id error the other bindings give.
    ListView lvCars = (ListView) rootView;

    return new ChooseCarDialogBinding((ListView) rootView, lvCars);
  }
}
