/*
 * Gives typed access to the units_list layout, whose root is itself the ListView, so both fields
 * hold the same view. inflate loads the layout without attaching it, optionally adds it to the
 * parent, and then hands the root to bind, which casts and wraps it.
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
 * Typed view references for R.layout.units_list, whose root is the ListView itself.
 */
public final class UnitsListBinding implements ViewBinding {
  @NonNull
  private final ListView rootView;

  @NonNull
  public final ListView unitsListView;

  private UnitsListBinding(@NonNull ListView rootView, @NonNull ListView unitsListView) {
    this.rootView = rootView;
    this.unitsListView = unitsListView;
  }

  @Override
  @NonNull
  public ListView getRoot() {
    return rootView;
  }

  @NonNull
  public static UnitsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UnitsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and adding afterwards keeps the returned root as the ListView rather
    // than the parent. If attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.units_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UnitsListBinding bind(@NonNull View rootView) {
    // A root that is not a ListView fails here with ClassCastException.
    ListView unitsListView = (ListView) rootView;

    return new UnitsListBinding((ListView) rootView, unitsListView);
  }
}
