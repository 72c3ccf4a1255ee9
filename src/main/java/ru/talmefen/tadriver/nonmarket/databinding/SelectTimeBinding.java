/*
 * Binds the views of R.layout.select_time to typed, non-null fields, with a ConstraintLayout as
 * root. inflate builds the layout and passes its root to bind. bind may also be called on a view
 * inflated elsewhere from the same layout. Lookups run in field order and stop at the first absent
 * id. That id is reported by resource name in a NullPointerException, so any instance returned has
 * all 20 child views present.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.osmdroid.views.MapView;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Typed view references for R.layout.select_time, whose root is a ConstraintLayout in both the
 * portrait and the landscape variant.
 */
public final class SelectTimeBinding implements ViewBinding {
  /**
   * The ConstraintLayout given to bind; unlike the other fields it is private and reached only
   * through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This and the five fields after it are ImageButtons; each lookup in bind casts to ImageButton,
   * so the view under each of these ids must be an ImageButton or a subclass of it.
   */
  @NonNull
  public final ImageButton bEnlargeMap;

  @NonNull
  public final ImageButton bMapAutoScale;

  @NonNull
  public final ImageButton bMapShowDriver;

  @NonNull
  public final ImageButton bMapShowRoute;

  @NonNull
  public final ImageButton bMapZoomIn;

  @NonNull
  public final ImageButton bMapZoomOut;

  /**
   * A ConstraintLayout nested inside the root, distinct from rootView, found by id among the
   * root's descendants.
   */
  @NonNull
  public final ConstraintLayout clTakeOrder;

  @NonNull
  public final TextView clarificationStr;

  @NonNull
  public final CardView cvTariffDescription;

  @NonNull
  public final FloatingActionButton ibListen;

  @NonNull
  public final LinearLayout llAddresses;

  /**
   * An osmdroid MapView held only as a reference; this class makes no calls on it and does no map
   * setup.
   */
  @NonNull
  public final MapView miniMap;

  @NonNull
  public final ProgressBar pbLoadRecording;

  /**
   * Here the ScrollView is an inner view found like any other field, whereas in
   * NewOrderDialogBinding and SettingsFragmentBinding the ScrollView is the root itself.
   */
  @NonNull
  public final ScrollView svMain;

  @NonNull
  public final TableLayout timeVariantsTable;

  @NonNull
  public final TextView timerStr;

  @NonNull
  public final TextView tvExternalTitle;

  @NonNull
  public final TextView tvRecordTimer;

  @NonNull
  public final TextView tvTariffDescription;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so every instance comes from bind with all 20 views already checked against null.
   */
  private SelectTimeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton bEnlargeMap,
      @NonNull ImageButton bMapAutoScale, @NonNull ImageButton bMapShowDriver,
      @NonNull ImageButton bMapShowRoute, @NonNull ImageButton bMapZoomIn,
      @NonNull ImageButton bMapZoomOut, @NonNull ConstraintLayout clTakeOrder,
      @NonNull TextView clarificationStr, @NonNull CardView cvTariffDescription,
      @NonNull FloatingActionButton ibListen, @NonNull LinearLayout llAddresses,
      @NonNull MapView miniMap, @NonNull ProgressBar pbLoadRecording, @NonNull ScrollView svMain,
      @NonNull TableLayout timeVariantsTable, @NonNull TextView timerStr,
      @NonNull TextView tvExternalTitle, @NonNull TextView tvRecordTimer,
      @NonNull TextView tvTariffDescription, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bEnlargeMap = bEnlargeMap;
    this.bMapAutoScale = bMapAutoScale;
    this.bMapShowDriver = bMapShowDriver;
    this.bMapShowRoute = bMapShowRoute;
    this.bMapZoomIn = bMapZoomIn;
    this.bMapZoomOut = bMapZoomOut;
    this.clTakeOrder = clTakeOrder;
    this.clarificationStr = clarificationStr;
    this.cvTariffDescription = cvTariffDescription;
    this.ibListen = ibListen;
    this.llAddresses = llAddresses;
    this.miniMap = miniMap;
    this.pbLoadRecording = pbLoadRecording;
    this.svMain = svMain;
    this.timeVariantsTable = timeVariantsTable;
    this.timerStr = timerStr;
    this.tvExternalTitle = tvExternalTitle;
    this.tvRecordTimer = tvRecordTimer;
    this.tvTariffDescription = tvTariffDescription;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectTimeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the returned root is detached and carries no parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, since with true inflate would return parent and not the
    // ConstraintLayout root that bind casts.
    View root = inflater.inflate(R.layout.select_time, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; the root is added with the
      // layout params inflate built for parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectTimeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.bEnlargeMap;
      // If rootView is not a ViewGroup, findChildViewById returns null for every id, so bind fails
      // at this first lookup and names bEnlargeMap as missing.
      ImageButton bEnlargeMap = ViewBindings.findChildViewById(rootView, id);
      if (bEnlargeMap == null) {
        break missingId;
      }

      id = R.id.bMapAutoScale;
      ImageButton bMapAutoScale = ViewBindings.findChildViewById(rootView, id);
      if (bMapAutoScale == null) {
        break missingId;
      }

      id = R.id.bMapShowDriver;
      ImageButton bMapShowDriver = ViewBindings.findChildViewById(rootView, id);
      if (bMapShowDriver == null) {
        break missingId;
      }

      id = R.id.bMapShowRoute;
      ImageButton bMapShowRoute = ViewBindings.findChildViewById(rootView, id);
      if (bMapShowRoute == null) {
        break missingId;
      }

      id = R.id.bMapZoomIn;
      ImageButton bMapZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (bMapZoomIn == null) {
        break missingId;
      }

      id = R.id.bMapZoomOut;
      ImageButton bMapZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (bMapZoomOut == null) {
        break missingId;
      }

      id = R.id.clTakeOrder;
      ConstraintLayout clTakeOrder = ViewBindings.findChildViewById(rootView, id);
      if (clTakeOrder == null) {
        break missingId;
      }

      id = R.id.clarificationStr;
      TextView clarificationStr = ViewBindings.findChildViewById(rootView, id);
      if (clarificationStr == null) {
        break missingId;
      }

      id = R.id.cvTariffDescription;
      CardView cvTariffDescription = ViewBindings.findChildViewById(rootView, id);
      if (cvTariffDescription == null) {
        break missingId;
      }

      id = R.id.ibListen;
      FloatingActionButton ibListen = ViewBindings.findChildViewById(rootView, id);
      if (ibListen == null) {
        break missingId;
      }

      id = R.id.llAddresses;
      LinearLayout llAddresses = ViewBindings.findChildViewById(rootView, id);
      if (llAddresses == null) {
        break missingId;
      }

      id = R.id.miniMap;
      MapView miniMap = ViewBindings.findChildViewById(rootView, id);
      if (miniMap == null) {
        break missingId;
      }

      id = R.id.pbLoadRecording;
      ProgressBar pbLoadRecording = ViewBindings.findChildViewById(rootView, id);
      if (pbLoadRecording == null) {
        break missingId;
      }

      id = R.id.svMain;
      // If two views share this id, the first match wins: each child of the root is searched in
      // child order, and findViewById walks each subtree depth first.
      ScrollView svMain = ViewBindings.findChildViewById(rootView, id);
      if (svMain == null) {
        break missingId;
      }

      id = R.id.timeVariantsTable;
      TableLayout timeVariantsTable = ViewBindings.findChildViewById(rootView, id);
      if (timeVariantsTable == null) {
        break missingId;
      }

      id = R.id.timerStr;
      TextView timerStr = ViewBindings.findChildViewById(rootView, id);
      if (timerStr == null) {
        break missingId;
      }

      id = R.id.tvExternalTitle;
      TextView tvExternalTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvExternalTitle == null) {
        break missingId;
      }

      id = R.id.tvRecordTimer;
      TextView tvRecordTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordTimer == null) {
        break missingId;
      }

      id = R.id.tvTariffDescription;
      TextView tvTariffDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvTariffDescription == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // All 20 lookups succeeded; the root's type is checked only by this cast, so a root of
      // another class throws ClassCastException after every child was found.
      return new SelectTimeBinding((ConstraintLayout) rootView, bEnlargeMap, bMapAutoScale,
          bMapShowDriver, bMapShowRoute, bMapZoomIn, bMapZoomOut, clTakeOrder, clarificationStr,
          cvTariffDescription, ibListen, llAddresses, miniMap, pbLoadRecording, svMain,
          timeVariantsTable, timerStr, tvExternalTitle, tvRecordTimer, tvTariffDescription,
          tvTitle);
    }
    // Example: a layout lacking timerStr leaves id at R.id.timerStr after the fifteen earlier
    // lookups succeed, and the message ends with id/timerStr.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
