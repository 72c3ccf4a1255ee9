/*
 * Gives typed access to the views of the head_material layout so callers need no repeated
 * findViewById calls or casts. Control runs from inflate to bind. inflate builds the view tree,
 * and bind looks up each required child by id in a fixed order. Only when every lookup succeeds
 * does bind call the private constructor, which stores the views in final fields. A null lookup
 * ends bind with a NullPointerException that names that id, so no instance ever holds a null
 * field.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Typed view references for R.layout.head_material, the toolbar row that MainFragment drives. It is
 * included in main_view_fragment as head_view, so its root has no id of its own.
 */
public final class HeadMaterialBinding implements ViewBinding {
  /**
   * The exact view passed to bind, cast to FrameLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView ConnectionStatusText;

  @NonNull
  public final TextView accuracyStr;

  @NonNull
  public final FrameLayout flToolbarBackground;

  /**
   * Typed as plain View, so only View methods are available on it without a further cast.
   */
  @NonNull
  public final View hbIndicator;

  @NonNull
  public final ImageView ivBalanceNotify;

  @NonNull
  public final ImageView ivGSPStatus;

  @NonNull
  public final ImageView ivNewMessage;

  @NonNull
  public final ImageView ivOBDIcon;

  @NonNull
  public final ImageView ivShiftNotify;

  @NonNull
  public final LinearLayout llQueueLayout;

  @NonNull
  public final TextView queueStr;

  @NonNull
  public final Toolbar tbMain;

  @NonNull
  public final TextView tvBackTimer;

  @NonNull
  public final FrameLayout vBalanceNotify;

  @NonNull
  public final FrameLayout vNewMessageContainer;

  @NonNull
  public final FrameLayout vShiftNotifiy;

  /**
   * Private, so bind is the only caller; every argument was checked non-null there, and each field
   * is assigned once and never changes afterwards.
   */
  private HeadMaterialBinding(@NonNull FrameLayout rootView, @NonNull TextView ConnectionStatusText,
      @NonNull TextView accuracyStr, @NonNull FrameLayout flToolbarBackground,
      @NonNull View hbIndicator, @NonNull ImageView ivBalanceNotify, @NonNull ImageView ivGSPStatus,
      @NonNull ImageView ivNewMessage, @NonNull ImageView ivOBDIcon,
      @NonNull ImageView ivShiftNotify, @NonNull LinearLayout llQueueLayout,
      @NonNull TextView queueStr, @NonNull Toolbar tbMain, @NonNull TextView tvBackTimer,
      @NonNull FrameLayout vBalanceNotify, @NonNull FrameLayout vNewMessageContainer,
      @NonNull FrameLayout vShiftNotifiy) {
    this.rootView = rootView;
    this.ConnectionStatusText = ConnectionStatusText;
    this.accuracyStr = accuracyStr;
    this.flToolbarBackground = flToolbarBackground;
    this.hbIndicator = hbIndicator;
    this.ivBalanceNotify = ivBalanceNotify;
    this.ivGSPStatus = ivGSPStatus;
    this.ivNewMessage = ivNewMessage;
    this.ivOBDIcon = ivOBDIcon;
    this.ivShiftNotify = ivShiftNotify;
    this.llQueueLayout = llQueueLayout;
    this.queueStr = queueStr;
    this.tbMain = tbMain;
    this.tvBackTimer = tvBackTimer;
    this.vBalanceNotify = vBalanceNotify;
    this.vNewMessageContainer = vNewMessageContainer;
    this.vShiftNotifiy = vShiftNotifiy;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout so callers can use layout methods without
   * casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflated root gets no layout parameters from a container and comes back
   * detached.
   */
  @NonNull
  public static HeadMaterialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because parent.addView is called on it
   * directly.
   */
  @NonNull
  public static HeadMaterialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout parameters that suit
    // the parent without adding the view; any add happens below as a separate step.
    View root = inflater.inflate(R.layout.head_material, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a missing child makes this throw after the root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Checks follow field order, so the first absent id wins: if accuracyStr and tbMain were both
   * absent, the message names accuracyStr and tbMain is never searched.
   */
  @NonNull
  public static HeadMaterialBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.ConnectionStatusText;
      // findChildViewById searches below rootView and yields null when no descendant carries this
      // id.
      TextView ConnectionStatusText = ViewBindings.findChildViewById(rootView, id);
      if (ConnectionStatusText == null) {
        break missingId;
      }

      id = R.id.accuracyStr;
      TextView accuracyStr = ViewBindings.findChildViewById(rootView, id);
      if (accuracyStr == null) {
        break missingId;
      }

      id = R.id.flToolbarBackground;
      FrameLayout flToolbarBackground = ViewBindings.findChildViewById(rootView, id);
      if (flToolbarBackground == null) {
        break missingId;
      }

      id = R.id.hbIndicator;
      View hbIndicator = ViewBindings.findChildViewById(rootView, id);
      if (hbIndicator == null) {
        break missingId;
      }

      id = R.id.ivBalanceNotify;
      ImageView ivBalanceNotify = ViewBindings.findChildViewById(rootView, id);
      if (ivBalanceNotify == null) {
        break missingId;
      }

      id = R.id.ivGSPStatus;
      ImageView ivGSPStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivGSPStatus == null) {
        break missingId;
      }

      id = R.id.ivNewMessage;
      ImageView ivNewMessage = ViewBindings.findChildViewById(rootView, id);
      if (ivNewMessage == null) {
        break missingId;
      }

      id = R.id.ivOBDIcon;
      ImageView ivOBDIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivOBDIcon == null) {
        break missingId;
      }

      id = R.id.ivShiftNotify;
      ImageView ivShiftNotify = ViewBindings.findChildViewById(rootView, id);
      if (ivShiftNotify == null) {
        break missingId;
      }

      id = R.id.llQueueLayout;
      LinearLayout llQueueLayout = ViewBindings.findChildViewById(rootView, id);
      if (llQueueLayout == null) {
        break missingId;
      }

      id = R.id.queueStr;
      TextView queueStr = ViewBindings.findChildViewById(rootView, id);
      if (queueStr == null) {
        break missingId;
      }

      id = R.id.tbMain;
      Toolbar tbMain = ViewBindings.findChildViewById(rootView, id);
      if (tbMain == null) {
        break missingId;
      }

      id = R.id.tvBackTimer;
      TextView tvBackTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvBackTimer == null) {
        break missingId;
      }

      id = R.id.vBalanceNotify;
      FrameLayout vBalanceNotify = ViewBindings.findChildViewById(rootView, id);
      if (vBalanceNotify == null) {
        break missingId;
      }

      id = R.id.vNewMessageContainer;
      FrameLayout vNewMessageContainer = ViewBindings.findChildViewById(rootView, id);
      if (vNewMessageContainer == null) {
        break missingId;
      }

      id = R.id.vShiftNotifiy;
      FrameLayout vShiftNotifiy = ViewBindings.findChildViewById(rootView, id);
      if (vShiftNotifiy == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeed; a root that is not a FrameLayout throws
      // ClassCastException here instead.
      return new HeadMaterialBinding((FrameLayout) rootView, ConnectionStatusText, accuracyStr,
          flToolbarBackground, hbIndicator, ivBalanceNotify, ivGSPStatus, ivNewMessage, ivOBDIcon,
          ivShiftNotify, llQueueLayout, queueStr, tbMain, tvBackTimer, vBalanceNotify,
          vNewMessageContainer, vShiftNotifiy);
    }
    // id still holds the failing id, which getResourceName turns into its package:type/entry name,
    // for example one ending in id/tvBackTimer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
