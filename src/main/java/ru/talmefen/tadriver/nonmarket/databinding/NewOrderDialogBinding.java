/*
 * Holds typed, non-null references to the views of R.layout.new_order_dialog. An instance comes
 * from inflate, which inflates that layout and passes its root to bind, or from bind called
 * directly on a root already inflated from it. bind looks up every id in a fixed order. It builds
 * the binding only when every view was found and otherwise throws on the first absent one, so an
 * instance never carries a null view. The fields are set once in the private constructor and never
 * change, and getRoot hands back the ScrollView the whole tree hangs from.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.osmdroid.views.MapView;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Typed view references for R.layout.new_order_dialog, whose root is a ScrollView holding the
 * ConstraintLayout clNewOrderDialog.
 */
public final class NewOrderDialogBinding implements ViewBinding {
  /**
   * The very view bind was given, stored after the cast to ScrollView; it is private and reached
   * only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button bCancel;

  @NonNull
  public final Button bClose;

  @NonNull
  public final Button bShowMap;

  /**
   * Typed as MaterialButton, not Button: if the view with this id is a plain Button, the
   * assignment in bind throws ClassCastException instead of returning a binding.
   */
  @NonNull
  public final MaterialButton bTakeOrder;

  @NonNull
  public final Button bTakeTimeOrder;

  @NonNull
  public final ConstraintLayout clNewOrderDialog;

  @NonNull
  public final TextView commentStr;

  @NonNull
  public final CardView cvHeader;

  @NonNull
  public final CardView cvTariffDescription;

  @NonNull
  public final CardView cvTimeButtons;

  /**
   * A Material FloatingActionButton; like every field here it is assigned once in the constructor
   * and cannot be replaced later.
   */
  @NonNull
  public final FloatingActionButton ibListen;

  @NonNull
  public final LinearLayout llAddresses;

  /**
   * An osmdroid MapView held only as a reference; this class makes no calls on it.
   */
  @NonNull
  public final MapView mvMap;

  @NonNull
  public final ProgressBar pbLoadRecording;

  @NonNull
  public final TableLayout tlTakeOrderButtons;

  @NonNull
  public final TextView tvDeferred;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvExternalTitle;

  @NonNull
  public final TextView tvOptions;

  @NonNull
  public final TextView tvOrderCanceled;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvRecordTimer;

  @NonNull
  public final TextView tvTariffDescription;

  @NonNull
  public final TextView tvTimeButtonsTitle;

  @NonNull
  public final TextView tvTimer;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvTotalNewOrders;

  /**
   * Private, so bind is the only way in, and bind passes each argument only after checking it
   * against null.
   */
  private NewOrderDialogBinding(@NonNull ScrollView rootView, @NonNull Button bCancel,
      @NonNull Button bClose, @NonNull Button bShowMap, @NonNull MaterialButton bTakeOrder,
      @NonNull Button bTakeTimeOrder, @NonNull ConstraintLayout clNewOrderDialog,
      @NonNull TextView commentStr, @NonNull CardView cvHeader,
      @NonNull CardView cvTariffDescription, @NonNull CardView cvTimeButtons,
      @NonNull FloatingActionButton ibListen, @NonNull LinearLayout llAddresses,
      @NonNull MapView mvMap, @NonNull ProgressBar pbLoadRecording,
      @NonNull TableLayout tlTakeOrderButtons, @NonNull TextView tvDeferred,
      @NonNull TextView tvDistance, @NonNull TextView tvExternalTitle, @NonNull TextView tvOptions,
      @NonNull TextView tvOrderCanceled, @NonNull TextView tvPrice, @NonNull TextView tvRecordTimer,
      @NonNull TextView tvTariffDescription, @NonNull TextView tvTimeButtonsTitle,
      @NonNull TextView tvTimer, @NonNull TextView tvTitle, @NonNull TextView tvTotalNewOrders) {
    this.rootView = rootView;
    this.bCancel = bCancel;
    this.bClose = bClose;
    this.bShowMap = bShowMap;
    this.bTakeOrder = bTakeOrder;
    this.bTakeTimeOrder = bTakeTimeOrder;
    this.clNewOrderDialog = clNewOrderDialog;
    this.commentStr = commentStr;
    this.cvHeader = cvHeader;
    this.cvTariffDescription = cvTariffDescription;
    this.cvTimeButtons = cvTimeButtons;
    this.ibListen = ibListen;
    this.llAddresses = llAddresses;
    this.mvMap = mvMap;
    this.pbLoadRecording = pbLoadRecording;
    this.tlTakeOrderButtons = tlTakeOrderButtons;
    this.tvDeferred = tvDeferred;
    this.tvDistance = tvDistance;
    this.tvExternalTitle = tvExternalTitle;
    this.tvOptions = tvOptions;
    this.tvOrderCanceled = tvOrderCanceled;
    this.tvPrice = tvPrice;
    this.tvRecordTimer = tvRecordTimer;
    this.tvTariffDescription = tvTariffDescription;
    this.tvTimeButtonsTitle = tvTimeButtonsTitle;
    this.tvTimer = tvTimer;
    this.tvTitle = tvTitle;
    this.tvTotalNewOrders = tvTotalNewOrders;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same stored root on every call; it is the view that must be placed in a window
    // or parent for any field's view to appear.
    return rootView;
  }

  @NonNull
  public static NewOrderDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, LayoutInflater builds no layout params for the root, so
    // layout_* attributes on the root tag are dropped until the view is added somewhere with
    // params of its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewOrderDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so the result is the layout root; with true, inflate
    // would return parent, which bind could not use. Passing parent still lets the root get layout
    // params suited to it.
    View root = inflater.inflate(R.layout.new_order_dialog, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and then parent must not be null or this line
      // throws NullPointerException.
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception propagates while the root
    // already sits inside parent.
    return bind(root);
  }

  @NonNull
  public static NewOrderDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // Example: if bCancel, bClose and bShowMap are found but bTakeOrder is not, id holds
    // R.id.bTakeOrder when the break fires and none of the later lookups run.
    missingId: {
      id = R.id.bCancel;
      // findChildViewById searches the children of rootView and their subtrees, never rootView
      // itself; the generic result is cast to Button on assignment, so a view of another class
      // under this id throws ClassCastException.
      Button bCancel = ViewBindings.findChildViewById(rootView, id);
      if (bCancel == null) {
        break missingId;
      }

      id = R.id.bClose;
      Button bClose = ViewBindings.findChildViewById(rootView, id);
      if (bClose == null) {
        break missingId;
      }

      id = R.id.bShowMap;
      Button bShowMap = ViewBindings.findChildViewById(rootView, id);
      if (bShowMap == null) {
        break missingId;
      }

      id = R.id.bTakeOrder;
      MaterialButton bTakeOrder = ViewBindings.findChildViewById(rootView, id);
      if (bTakeOrder == null) {
        break missingId;
      }

      id = R.id.bTakeTimeOrder;
      Button bTakeTimeOrder = ViewBindings.findChildViewById(rootView, id);
      if (bTakeTimeOrder == null) {
        break missingId;
      }

      id = R.id.clNewOrderDialog;
      ConstraintLayout clNewOrderDialog = ViewBindings.findChildViewById(rootView, id);
      if (clNewOrderDialog == null) {
        break missingId;
      }

      id = R.id.commentStr;
      TextView commentStr = ViewBindings.findChildViewById(rootView, id);
      if (commentStr == null) {
        break missingId;
      }

      id = R.id.cvHeader;
      CardView cvHeader = ViewBindings.findChildViewById(rootView, id);
      if (cvHeader == null) {
        break missingId;
      }

      id = R.id.cvTariffDescription;
      CardView cvTariffDescription = ViewBindings.findChildViewById(rootView, id);
      if (cvTariffDescription == null) {
        break missingId;
      }

      id = R.id.cvTimeButtons;
      CardView cvTimeButtons = ViewBindings.findChildViewById(rootView, id);
      if (cvTimeButtons == null) {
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

      id = R.id.mvMap;
      MapView mvMap = ViewBindings.findChildViewById(rootView, id);
      if (mvMap == null) {
        break missingId;
      }

      id = R.id.pbLoadRecording;
      ProgressBar pbLoadRecording = ViewBindings.findChildViewById(rootView, id);
      if (pbLoadRecording == null) {
        break missingId;
      }

      id = R.id.tlTakeOrderButtons;
      TableLayout tlTakeOrderButtons = ViewBindings.findChildViewById(rootView, id);
      if (tlTakeOrderButtons == null) {
        break missingId;
      }

      id = R.id.tvDeferred;
      TextView tvDeferred = ViewBindings.findChildViewById(rootView, id);
      if (tvDeferred == null) {
        break missingId;
      }

      id = R.id.tvDistance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      id = R.id.tvExternalTitle;
      TextView tvExternalTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvExternalTitle == null) {
        break missingId;
      }

      id = R.id.tvOptions;
      TextView tvOptions = ViewBindings.findChildViewById(rootView, id);
      if (tvOptions == null) {
        break missingId;
      }

      id = R.id.tvOrderCanceled;
      TextView tvOrderCanceled = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderCanceled == null) {
        break missingId;
      }

      id = R.id.tvPrice;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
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

      id = R.id.tvTimeButtonsTitle;
      TextView tvTimeButtonsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeButtonsTitle == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvTotalNewOrders;
      TextView tvTotalNewOrders = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalNewOrders == null) {
        break missingId;
      }

      // Reached only when all 27 lookups returned non-null views; the cast assumes the layout root
      // is a ScrollView and throws ClassCastException for any other root type.
      return new NewOrderDialogBinding((ScrollView) rootView, bCancel, bClose, bShowMap, bTakeOrder,
          bTakeTimeOrder, clNewOrderDialog, commentStr, cvHeader, cvTariffDescription,
          cvTimeButtons, ibListen, llAddresses, mvMap, pbLoadRecording, tlTakeOrderButtons,
          tvDeferred, tvDistance, tvExternalTitle, tvOptions, tvOrderCanceled, tvPrice,
          tvRecordTimer, tvTariffDescription, tvTimeButtonsTitle, tvTimer, tvTitle,
          tvTotalNewOrders);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // names the view instead of a raw integer; only the first missing id is reported even if
    // several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception: callers of bind or inflate are not forced to handle it, and nothing
    // in this class catches it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
