/*
 * Gives typed access to three TextViews and one EditText in a layout rooted at a LinearLayout.
 * inflate builds the tree and calls bind, which finds each child by id in declaration order and
 * throws on the first absent one, so every public field of an instance is non-null.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class QiwiNumberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accuracy;

  @NonNull
  public final TextView note;

  @NonNull
  public final TextView qiwiText;

  /**
   * The only field typed as EditText; the other three are TextView references.
   */
  @NonNull
  public final EditText summText;

  private QiwiNumberBinding(@NonNull LinearLayout rootView, @NonNull TextView accuracy,
      @NonNull TextView note, @NonNull TextView qiwiText, @NonNull EditText summText) {
    this.rootView = rootView;
    this.accuracy = accuracy;
    this.note = note;
    this.qiwiText = qiwiText;
    this.summText = summText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QiwiNumberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QiwiNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so inflate returns the layout's own root as bind
    // needs; with true it would return parent.
    View root = inflater.inflate(R.layout.qiwi_number, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QiwiNumberBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.accuracy;
      TextView accuracy = ViewBindings.findChildViewById(rootView, id);
      if (accuracy == null) {
        break missingId;
      }

      id = R.id.note;
      TextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.qiwiText;
      TextView qiwiText = ViewBindings.findChildViewById(rootView, id);
      if (qiwiText == null) {
        break missingId;
      }

      id = R.id.summText;
      EditText summText = ViewBindings.findChildViewById(rootView, id);
      if (summText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new QiwiNumberBinding((LinearLayout) rootView, accuracy, note, qiwiText, summText);
    }
    // With note and summText both absent, id holds R.id.note here, so only note is named in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
