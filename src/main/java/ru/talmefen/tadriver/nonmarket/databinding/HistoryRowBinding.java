/*
 * Binds history_row, a LinearLayout holding two text views and an image button, to typed final
 * fields. inflate creates the tree and bind checks the three children in order. The first one that
 * is missing ends bind with a NullPointerException that names its id.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Typed view references for R.layout.history_row, one account operation in a LinearLayout root.
 */
public final class HistoryRowBinding implements ViewBinding {
  /**
   * The root passed to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView commentStr;

  @NonNull
  public final ImageButton ibReceipt;

  @NonNull
  public final TextView profitStr;

  /**
   * Only bind calls this, after confirming all three views exist.
   */
  private HistoryRowBinding(@NonNull LinearLayout rootView, @NonNull TextView commentStr,
      @NonNull ImageButton ibReceipt, @NonNull TextView profitStr) {
    this.rootView = rootView;
    this.commentStr = commentStr;
    this.ibReceipt = ibReceipt;
    this.profitStr = profitStr;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, since addView is called on it without a
   * check.
   */
  @NonNull
  public static HistoryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A row inflated for a list is usually obtained with attachToParent false, leaving the adding
    // to the list container.
    View root = inflater.inflate(R.layout.history_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryRowBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // If commentStr is present but ibReceipt is not, id holds R.id.ibReceipt when the block is
    // left and profitStr is never looked up.
    missingId: {
      id = R.id.commentStr;
      TextView commentStr = ViewBindings.findChildViewById(rootView, id);
      if (commentStr == null) {
        break missingId;
      }

      id = R.id.ibReceipt;
      ImageButton ibReceipt = ViewBindings.findChildViewById(rootView, id);
      if (ibReceipt == null) {
        break missingId;
      }

      id = R.id.profitStr;
      TextView profitStr = ViewBindings.findChildViewById(rootView, id);
      if (profitStr == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a LinearLayout, even though all
      // three children were found.
      return new HistoryRowBinding((LinearLayout) rootView, commentStr, ibReceipt, profitStr);
    }
    // The resource name makes the message readable, for example one ending in id/profitStr instead
    // of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
