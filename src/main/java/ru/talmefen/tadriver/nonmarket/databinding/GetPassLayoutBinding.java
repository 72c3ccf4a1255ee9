/*
 * Binds the password recovery screen. inflate creates R.layout.get_pass_layout, and bind resolves
 * twenty-eight descendants of the ScrollView root into final fields: seven buttons, four
 * LinearLayout containers, the status card with its progress bar and text, the captcha image and
 * its progress bar, the phone, captcha and SMS code fields, the accounts spinner and the result
 * and notice texts. One binding holds all of them at once, and bind changes none of their state.
 * All twenty-eight ids must exist, or bind stops at the first absent one in field order and
 * throws.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Typed view references for R.layout.get_pass_layout, the password recovery steps of
 * GetPasswordByPhoneFragment, whose root is a ScrollView.
 */
public final class GetPassLayoutBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Seven buttons are bound; bind finds them by id only and sets no click listener on any of them.
   */
  @NonNull
  public final Button bBack;

  @NonNull
  public final Button bGetAccountInfo;

  @NonNull
  public final Button bGetSMSCode;

  @NonNull
  public final Button bRefreshCaptcha;

  @NonNull
  public final Button bResendCode;

  @NonNull
  public final Button bReturn;

  @NonNull
  public final Button bSendCode;

  /**
   * cvStatus, statusProgress and statusText are three independent lookups, and bind does not check
   * how they are nested.
   */
  @NonNull
  public final CardView cvStatus;

  @NonNull
  public final EditText etCaptcha;

  /**
   * The TextInputEditText etPhoneNumber and the TextInputLayout tilPhoneNumber are two lookups
   * with two ids. The layout must declare both, or bind fails.
   */
  @NonNull
  public final TextInputEditText etPhoneNumber;

  @NonNull
  public final EditText etSMSCode;

  @NonNull
  public final ImageView ivCaptcha;

  /**
   * The four LinearLayout fields are plain references. bind sets no visibility, so each starts as
   * the layout file declares it.
   */
  @NonNull
  public final LinearLayout llChooseAccount;

  @NonNull
  public final LinearLayout llEnterCode;

  @NonNull
  public final LinearLayout llGetCode;

  @NonNull
  public final LinearLayout llResult;

  @NonNull
  public final ProgressBar pbGetCapcha;

  /**
   * spAccounts is bound without an adapter, and bind does not populate it.
   */
  @NonNull
  public final Spinner spAccounts;

  @NonNull
  public final ProgressBar statusProgress;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextInputLayout tilPhoneNumber;

  @NonNull
  public final TextView tvChooseAccountCaption;

  @NonNull
  public final TextView tvGetLoginsNotice;

  @NonNull
  public final TextView tvLogin;

  @NonNull
  public final TextView tvMessageSent;

  @NonNull
  public final TextView tvNoAccountFound;

  @NonNull
  public final TextView tvPassword;

  @NonNull
  public final TextView tvResendDelay;

  /**
   * The constructor only stores its arguments. Being private, it is called only from bind, after
   * all twenty-eight lookups succeed, so a binding never holds a null view.
   */
  private GetPassLayoutBinding(@NonNull ScrollView rootView, @NonNull Button bBack,
      @NonNull Button bGetAccountInfo, @NonNull Button bGetSMSCode, @NonNull Button bRefreshCaptcha,
      @NonNull Button bResendCode, @NonNull Button bReturn, @NonNull Button bSendCode,
      @NonNull CardView cvStatus, @NonNull EditText etCaptcha,
      @NonNull TextInputEditText etPhoneNumber, @NonNull EditText etSMSCode,
      @NonNull ImageView ivCaptcha, @NonNull LinearLayout llChooseAccount,
      @NonNull LinearLayout llEnterCode, @NonNull LinearLayout llGetCode,
      @NonNull LinearLayout llResult, @NonNull ProgressBar pbGetCapcha, @NonNull Spinner spAccounts,
      @NonNull ProgressBar statusProgress, @NonNull TextView statusText,
      @NonNull TextInputLayout tilPhoneNumber, @NonNull TextView tvChooseAccountCaption,
      @NonNull TextView tvGetLoginsNotice, @NonNull TextView tvLogin,
      @NonNull TextView tvMessageSent, @NonNull TextView tvNoAccountFound,
      @NonNull TextView tvPassword, @NonNull TextView tvResendDelay) {
    this.rootView = rootView;
    this.bBack = bBack;
    this.bGetAccountInfo = bGetAccountInfo;
    this.bGetSMSCode = bGetSMSCode;
    this.bRefreshCaptcha = bRefreshCaptcha;
    this.bResendCode = bResendCode;
    this.bReturn = bReturn;
    this.bSendCode = bSendCode;
    this.cvStatus = cvStatus;
    this.etCaptcha = etCaptcha;
    this.etPhoneNumber = etPhoneNumber;
    this.etSMSCode = etSMSCode;
    this.ivCaptcha = ivCaptcha;
    this.llChooseAccount = llChooseAccount;
    this.llEnterCode = llEnterCode;
    this.llGetCode = llGetCode;
    this.llResult = llResult;
    this.pbGetCapcha = pbGetCapcha;
    this.spAccounts = spAccounts;
    this.statusProgress = statusProgress;
    this.statusText = statusText;
    this.tilPhoneNumber = tilPhoneNumber;
    this.tvChooseAccountCaption = tvChooseAccountCaption;
    this.tvGetLoginsNotice = tvGetLoginsNotice;
    this.tvLogin = tvLogin;
    this.tvMessageSent = tvMessageSent;
    this.tvNoAccountFound = tvNoAccountFound;
    this.tvPassword = tvPassword;
    this.tvResendDelay = tvResendDelay;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static GetPassLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the ScrollView's layout_ attributes produce no LayoutParams until it is
    // added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GetPassLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the ScrollView itself. The parent, if any, only
    // gives it layout params, and attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.get_pass_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GetPassLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // id is updated before each lookup, so the first null leaves id naming that view. A layout
    // missing both etCaptcha and tvPassword reports etCaptcha, which comes earlier in field order.
    missingId: {
      id = R.id.bBack;
      Button bBack = ViewBindings.findChildViewById(rootView, id);
      if (bBack == null) {
        break missingId;
      }

      id = R.id.bGetAccountInfo;
      Button bGetAccountInfo = ViewBindings.findChildViewById(rootView, id);
      if (bGetAccountInfo == null) {
        break missingId;
      }

      id = R.id.bGetSMSCode;
      Button bGetSMSCode = ViewBindings.findChildViewById(rootView, id);
      if (bGetSMSCode == null) {
        break missingId;
      }

      id = R.id.bRefreshCaptcha;
      Button bRefreshCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (bRefreshCaptcha == null) {
        break missingId;
      }

      id = R.id.bResendCode;
      Button bResendCode = ViewBindings.findChildViewById(rootView, id);
      if (bResendCode == null) {
        break missingId;
      }

      id = R.id.bReturn;
      Button bReturn = ViewBindings.findChildViewById(rootView, id);
      if (bReturn == null) {
        break missingId;
      }

      id = R.id.bSendCode;
      Button bSendCode = ViewBindings.findChildViewById(rootView, id);
      if (bSendCode == null) {
        break missingId;
      }

      id = R.id.cvStatus;
      CardView cvStatus = ViewBindings.findChildViewById(rootView, id);
      if (cvStatus == null) {
        break missingId;
      }

      id = R.id.etCaptcha;
      EditText etCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (etCaptcha == null) {
        break missingId;
      }

      id = R.id.etPhoneNumber;
      // findChildViewById is generic, so the cast to TextInputEditText happens at this assignment.
      // A view of another class under this id throws ClassCastException rather than the missing-id
      // error.
      TextInputEditText etPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (etPhoneNumber == null) {
        break missingId;
      }

      id = R.id.etSMSCode;
      EditText etSMSCode = ViewBindings.findChildViewById(rootView, id);
      if (etSMSCode == null) {
        break missingId;
      }

      id = R.id.ivCaptcha;
      ImageView ivCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (ivCaptcha == null) {
        break missingId;
      }

      id = R.id.llChooseAccount;
      LinearLayout llChooseAccount = ViewBindings.findChildViewById(rootView, id);
      if (llChooseAccount == null) {
        break missingId;
      }

      id = R.id.llEnterCode;
      LinearLayout llEnterCode = ViewBindings.findChildViewById(rootView, id);
      if (llEnterCode == null) {
        break missingId;
      }

      id = R.id.llGetCode;
      LinearLayout llGetCode = ViewBindings.findChildViewById(rootView, id);
      if (llGetCode == null) {
        break missingId;
      }

      id = R.id.llResult;
      LinearLayout llResult = ViewBindings.findChildViewById(rootView, id);
      if (llResult == null) {
        break missingId;
      }

      id = R.id.pbGetCapcha;
      ProgressBar pbGetCapcha = ViewBindings.findChildViewById(rootView, id);
      if (pbGetCapcha == null) {
        break missingId;
      }

      id = R.id.spAccounts;
      Spinner spAccounts = ViewBindings.findChildViewById(rootView, id);
      if (spAccounts == null) {
        break missingId;
      }

      id = R.id.statusProgress;
      ProgressBar statusProgress = ViewBindings.findChildViewById(rootView, id);
      if (statusProgress == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.tilPhoneNumber;
      // tilPhoneNumber is looked up long after etPhoneNumber because the order follows the field
      // names, not the view tree. The order only affects which id a failure reports.
      TextInputLayout tilPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (tilPhoneNumber == null) {
        break missingId;
      }

      id = R.id.tvChooseAccountCaption;
      TextView tvChooseAccountCaption = ViewBindings.findChildViewById(rootView, id);
      if (tvChooseAccountCaption == null) {
        break missingId;
      }

      id = R.id.tvGetLoginsNotice;
      TextView tvGetLoginsNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvGetLoginsNotice == null) {
        break missingId;
      }

      id = R.id.tvLogin;
      TextView tvLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvLogin == null) {
        break missingId;
      }

      id = R.id.tvMessageSent;
      TextView tvMessageSent = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageSent == null) {
        break missingId;
      }

      id = R.id.tvNoAccountFound;
      TextView tvNoAccountFound = ViewBindings.findChildViewById(rootView, id);
      if (tvNoAccountFound == null) {
        break missingId;
      }

      id = R.id.tvPassword;
      TextView tvPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvPassword == null) {
        break missingId;
      }

      id = R.id.tvResendDelay;
      TextView tvResendDelay = ViewBindings.findChildViewById(rootView, id);
      if (tvResendDelay == null) {
        break missingId;
      }

      // All lookups succeeded, and the cast requires the root to be a ScrollView. Arguments must
      // match the constructor's parameter order exactly. Many share a type, such as the seven
      // Buttons and the ten TextViews, so a swapped pair would still compile and bind the wrong
      // view to a field.
      return new GetPassLayoutBinding((ScrollView) rootView, bBack, bGetAccountInfo, bGetSMSCode,
          bRefreshCaptcha, bResendCode, bReturn, bSendCode, cvStatus, etCaptcha, etPhoneNumber,
          etSMSCode, ivCaptcha, llChooseAccount, llEnterCode, llGetCode, llResult, pbGetCapcha,
          spAccounts, statusProgress, statusText, tilPhoneNumber, tvChooseAccountCaption,
          tvGetLoginsNotice, tvLogin, tvMessageSent, tvNoAccountFound, tvPassword, tvResendDelay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName gives the failed id's full name, of the form package:id/entry. For example,
    // the message ends in id/tvResendDelay when only that view is missing. The thrown type is
    // NullPointerException even though no null was dereferenced.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
