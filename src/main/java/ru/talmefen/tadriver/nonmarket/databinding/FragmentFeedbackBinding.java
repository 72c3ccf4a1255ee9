/*
 * Binds the feedback form. inflate creates R.layout.fragment_feedback, and bind resolves nine
 * descendants under the FrameLayout root into final fields: three buttons, the message field, the
 * progress overlay with its bar, the attachment list and two disclaimer texts. The overlay and the
 * form share the root, so both are reachable from one binding. Setting layoutProgress's visibility
 * is left to the code that uses these fields, since bind sets none. Every id must be present, or
 * bind throws and names the first missing one.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Typed view references for R.layout.fragment_feedback, whose FrameLayout root holds the form and
 * the upload overlay layoutProgress.
 */
public final class FragmentFeedbackBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton bAddPhoto;

  @NonNull
  public final MaterialButton bAddVideo;

  @NonNull
  public final MaterialButton bSend;

  @NonNull
  public final TextInputEditText etMessage;

  /**
   * layoutProgress and pbUpload are separate lookups, and bind requires both ids to exist under
   * the root.
   */
  @NonNull
  public final LinearLayout layoutProgress;

  @NonNull
  public final ProgressBar pbUpload;

  /**
   * bind only finds the RecyclerView; no adapter or layout manager is set on it here.
   */
  @NonNull
  public final RecyclerView rvAttachments;

  @NonNull
  public final TextView tvDisclaimer;

  @NonNull
  public final TextView tvDisclaimer2;

  private FragmentFeedbackBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton bAddPhoto,
      @NonNull MaterialButton bAddVideo, @NonNull MaterialButton bSend,
      @NonNull TextInputEditText etMessage, @NonNull LinearLayout layoutProgress,
      @NonNull ProgressBar pbUpload, @NonNull RecyclerView rvAttachments,
      @NonNull TextView tvDisclaimer, @NonNull TextView tvDisclaimer2) {
    this.rootView = rootView;
    this.bAddPhoto = bAddPhoto;
    this.bAddVideo = bAddVideo;
    this.bSend = bSend;
    this.etMessage = etMessage;
    this.layoutProgress = layoutProgress;
    this.pbUpload = pbUpload;
    this.rvAttachments = rvAttachments;
    this.tvDisclaimer = tvDisclaimer;
    this.tvDisclaimer2 = tvDisclaimer2;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns the FrameLayout root rather than the parent,
    // and that root is what bind must receive. The parent, when given, only supplies layout
    // params.
    View root = inflater.inflate(R.layout.fragment_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeedbackBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // Lookups follow the field order, so a layout missing both bSend and pbUpload reports bSend.
    missingId: {
      id = R.id.bAddPhoto;
      MaterialButton bAddPhoto = ViewBindings.findChildViewById(rootView, id);
      if (bAddPhoto == null) {
        break missingId;
      }

      id = R.id.bAddVideo;
      MaterialButton bAddVideo = ViewBindings.findChildViewById(rootView, id);
      if (bAddVideo == null) {
        break missingId;
      }

      id = R.id.bSend;
      MaterialButton bSend = ViewBindings.findChildViewById(rootView, id);
      if (bSend == null) {
        break missingId;
      }

      id = R.id.etMessage;
      // findChildViewById is generic, so the cast to TextInputEditText happens at this assignment.
      // A plain EditText under this id would throw ClassCastException rather than the missing-id
      // error.
      TextInputEditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.layoutProgress;
      LinearLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.pbUpload;
      ProgressBar pbUpload = ViewBindings.findChildViewById(rootView, id);
      if (pbUpload == null) {
        break missingId;
      }

      id = R.id.rvAttachments;
      RecyclerView rvAttachments = ViewBindings.findChildViewById(rootView, id);
      if (rvAttachments == null) {
        break missingId;
      }

      id = R.id.tvDisclaimer;
      TextView tvDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (tvDisclaimer == null) {
        break missingId;
      }

      id = R.id.tvDisclaimer2;
      TextView tvDisclaimer2 = ViewBindings.findChildViewById(rootView, id);
      if (tvDisclaimer2 == null) {
        break missingId;
      }

      // Reached only when all nine views were found. The root must be a FrameLayout, or this cast
      // throws.
      return new FragmentFeedbackBinding((FrameLayout) rootView, bAddPhoto, bAddVideo, bSend,
          etMessage, layoutProgress, pbUpload, rvAttachments, tvDisclaimer, tvDisclaimer2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message names the view through its resource name, e.g. ending in id/tvDisclaimer2. The
    // exception type is NullPointerException although nothing was dereferenced.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
