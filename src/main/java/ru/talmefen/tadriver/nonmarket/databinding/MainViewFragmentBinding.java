/*
 * Gives typed access to the views of the main_view_fragment layout, whose root is a DrawerLayout.
 * The inflate overloads build the tree and hand its root to bind. bind checks each required child
 * by id, wraps the two included sub-layouts in their own binding classes and passes everything to
 * the private constructor. The root is kept twice: as rootView for getRoot and as the public
 * drawerLayout field.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class MainViewFragmentBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final Button bExit;

  @NonNull
  public final Button bLogout;

  /**
   * The same object as rootView, taken by casting the root rather than by an id lookup.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  /**
   * Nested binding over the included driver_info view; its children are reached through this
   * object, not as fields of this class.
   */
  @NonNull
  public final DriverInfoBinding driverInfo;

  @NonNull
  public final FrameLayout frameMain;

  @NonNull
  public final HeadMaterialBinding headView;

  @NonNull
  public final LinearLayout llMain;

  @NonNull
  public final ListView lvMainMenu;

  @NonNull
  public final LinearLayout navigationDrawer;

  @NonNull
  public final TextView tvDemoMode;

  private MainViewFragmentBinding(@NonNull DrawerLayout rootView, @NonNull Button bExit,
      @NonNull Button bLogout, @NonNull DrawerLayout drawerLayout,
      @NonNull DriverInfoBinding driverInfo, @NonNull FrameLayout frameMain,
      @NonNull HeadMaterialBinding headView, @NonNull LinearLayout llMain,
      @NonNull ListView lvMainMenu, @NonNull LinearLayout navigationDrawer,
      @NonNull TextView tvDemoMode) {
    this.rootView = rootView;
    this.bExit = bExit;
    this.bLogout = bLogout;
    this.drawerLayout = drawerLayout;
    this.driverInfo = driverInfo;
    this.frameMain = frameMain;
    this.headView = headView;
    this.llMain = llMain;
    this.lvMainMenu = lvMainMenu;
    this.navigationDrawer = navigationDrawer;
    this.tvDemoMode = tvDemoMode;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainViewFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainViewFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind receives the layout's own root; parent, if given, only
    // supplies LayoutParams here and is attached just below.
    View root = inflater.inflate(R.layout.main_view_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainViewFragmentBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.bExit;
      Button bExit = ViewBindings.findChildViewById(rootView, id);
      if (bExit == null) {
        break missingId;
      }

      id = R.id.bLogout;
      Button bLogout = ViewBindings.findChildViewById(rootView, id);
      if (bLogout == null) {
        break missingId;
      }

      // Taken from rootView directly because findChildViewById looks only below the root and could
      // not return the root itself. The cast throws ClassCastException if the root is not a
      // DrawerLayout.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.driver_info;
      // Fetched as a plain View, since only the nested binding's bind needs its concrete type.
      View driverInfo = ViewBindings.findChildViewById(rootView, id);
      if (driverInfo == null) {
        break missingId;
      }
      // The nested binding is built at once, so anything it throws propagates before frameMain and
      // the later views are checked.
      DriverInfoBinding binddriverInfo = DriverInfoBinding.bind(driverInfo);

      id = R.id.frameMain;
      FrameLayout frameMain = ViewBindings.findChildViewById(rootView, id);
      if (frameMain == null) {
        break missingId;
      }

      id = R.id.head_view;
      View headView = ViewBindings.findChildViewById(rootView, id);
      if (headView == null) {
        break missingId;
      }
      HeadMaterialBinding bindheadView = HeadMaterialBinding.bind(headView);

      id = R.id.llMain;
      LinearLayout llMain = ViewBindings.findChildViewById(rootView, id);
      if (llMain == null) {
        break missingId;
      }

      id = R.id.lvMainMenu;
      ListView lvMainMenu = ViewBindings.findChildViewById(rootView, id);
      if (lvMainMenu == null) {
        break missingId;
      }

      id = R.id.navigationDrawer;
      LinearLayout navigationDrawer = ViewBindings.findChildViewById(rootView, id);
      if (navigationDrawer == null) {
        break missingId;
      }

      id = R.id.tvDemoMode;
      TextView tvDemoMode = ViewBindings.findChildViewById(rootView, id);
      if (tvDemoMode == null) {
        break missingId;
      }

      // rootView is cast again here; both casts yield the same object, so getRoot() and
      // drawerLayout refer to one view.
      return new MainViewFragmentBinding((DrawerLayout) rootView, bExit, bLogout, drawerLayout,
          binddriverInfo, frameMain, bindheadView, llMain, lvMainMenu, navigationDrawer,
          tvDemoMode);
    }
    // If lvMainMenu and tvDemoMode are both absent, id still holds R.id.lvMainMenu, so only that
    // name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
