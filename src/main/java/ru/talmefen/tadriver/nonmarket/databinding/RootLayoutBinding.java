/*
 * Gives typed access to the views of root_layout, a LinearLayout-rooted layout with a FrameLayout,
 * another LinearLayout, a TextView and two MaterialButtons among its children. inflate builds the
 * tree and passes its root to bind, which checks the five ids in order and throws naming the first
 * absent one. Only a full set reaches the private constructor.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.talmefen.tadriver.nonmarket.R;

public final class RootLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as MaterialButton rather than Button, so Material-specific methods are reachable without
   * a cast.
   */
  @NonNull
  public final MaterialButton bApplyUpdate;

  @NonNull
  public final MaterialButton bUpdateLater;

  @NonNull
  public final LinearLayout llUpdate;

  @NonNull
  public final FrameLayout rootLayoutFrame;

  @NonNull
  public final TextView updateMessage;

  private RootLayoutBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton bApplyUpdate,
      @NonNull MaterialButton bUpdateLater, @NonNull LinearLayout llUpdate,
      @NonNull FrameLayout rootLayoutFrame, @NonNull TextView updateMessage) {
    this.rootView = rootView;
    this.bApplyUpdate = bApplyUpdate;
    this.bUpdateLater = bUpdateLater;
    this.llUpdate = llUpdate;
    this.rootLayoutFrame = rootLayoutFrame;
    this.updateMessage = updateMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RootLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RootLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Kept false so bind gets the layout's own root rather than parent; attaching is done
    // separately just below and needs a non-null parent.
    View root = inflater.inflate(R.layout.root_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RootLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.bApplyUpdate;
      MaterialButton bApplyUpdate = ViewBindings.findChildViewById(rootView, id);
      if (bApplyUpdate == null) {
        break missingId;
      }

      id = R.id.bUpdateLater;
      MaterialButton bUpdateLater = ViewBindings.findChildViewById(rootView, id);
      if (bUpdateLater == null) {
        break missingId;
      }

      id = R.id.llUpdate;
      LinearLayout llUpdate = ViewBindings.findChildViewById(rootView, id);
      if (llUpdate == null) {
        break missingId;
      }

      // The id is spelled with underscores while the field is rootLayoutFrame, so searching
      // layouts for the field name will not find this id.
      id = R.id.root_layout_frame;
      FrameLayout rootLayoutFrame = ViewBindings.findChildViewById(rootView, id);
      if (rootLayoutFrame == null) {
        break missingId;
      }

      id = R.id.updateMessage;
      TextView updateMessage = ViewBindings.findChildViewById(rootView, id);
      if (updateMessage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new RootLayoutBinding((LinearLayout) rootView, bApplyUpdate, bUpdateLater, llUpdate,
          rootLayoutFrame, updateMessage);
    }
    // If llUpdate is the only absent view, id still holds R.id.llUpdate here and the message names
    // it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
