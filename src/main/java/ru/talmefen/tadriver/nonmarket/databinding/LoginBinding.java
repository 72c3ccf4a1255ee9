/*
 * Binds the login layout to typed final fields: text inputs and their layouts, buttons, a
 * checkbox, a status card, a progress bar and a version label, all under a ScrollView root.
 * inflate produces the tree and hands it to bind. bind resolves fourteen children in a fixed order
 * and builds the binding only when every one is found. A missing child produces a
 * NullPointerException with that child's resource name, and the remaining lookups are skipped.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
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
 * Typed view references for R.layout.login, the login form of LoginFragment, whose root is a
 * ScrollView.
 */
public final class LoginBinding implements ViewBinding {
  /**
   * The view given to bind, cast to ScrollView; a ScrollView holds a single direct child, so every
   * looked-up view sits inside that child.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Field names keep the capitalisation of the layout ids, so Login and Password here start with
   * capitals, unlike most fields.
   */
  @NonNull
  public final TextInputEditText Login;

  @NonNull
  public final TextView LoginStatus;

  /**
   * Uses the AndroidX CardView rather than a Material card, which limits it to the CardView API.
   */
  @NonNull
  public final CardView LoginStatusCard;

  @NonNull
  public final TextInputEditText Password;

  @NonNull
  public final Button bExitKioskMode;

  @NonNull
  public final Button bRestorePassword;

  @NonNull
  public final TextInputLayout inputLayoutLogin;

  @NonNull
  public final TextInputLayout inputLayoutPassword;

  @NonNull
  public final TextInputEditText ip1Str;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final ProgressBar pbStatus;

  @NonNull
  public final CheckBox savePassword;

  @NonNull
  public final TextInputLayout tilIp1Str;

  @NonNull
  public final TextView tvVersion;

  /**
   * Only bind reaches this, after all fourteen arguments have been checked non-null; each field is
   * then fixed for the life of the binding.
   */
  private LoginBinding(@NonNull ScrollView rootView, @NonNull TextInputEditText Login,
      @NonNull TextView LoginStatus, @NonNull CardView LoginStatusCard,
      @NonNull TextInputEditText Password, @NonNull Button bExitKioskMode,
      @NonNull Button bRestorePassword, @NonNull TextInputLayout inputLayoutLogin,
      @NonNull TextInputLayout inputLayoutPassword, @NonNull TextInputEditText ip1Str,
      @NonNull Button loginButton, @NonNull ProgressBar pbStatus, @NonNull CheckBox savePassword,
      @NonNull TextInputLayout tilIp1Str, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.Login = Login;
    this.LoginStatus = LoginStatus;
    this.LoginStatusCard = LoginStatusCard;
    this.Password = Password;
    this.bExitKioskMode = bExitKioskMode;
    this.bRestorePassword = bRestorePassword;
    this.inputLayoutLogin = inputLayoutLogin;
    this.inputLayoutPassword = inputLayoutPassword;
    this.ip1Str = ip1Str;
    this.loginButton = loginButton;
    this.pbStatus = pbStatus;
    this.savePassword = savePassword;
    this.tilIp1Str = tilIp1Str;
    this.tvVersion = tvVersion;
  }

  /**
   * Returns ScrollView rather than View, so callers can scroll the form without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes are not turned into parameters until
   * some container adds it.
   */
  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Calling this with attachToParent true and a null parent throws NullPointerException at
   * addView.
   */
  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The third argument is always false, so attaching never happens inside the inflater and the
    // view is added below only on request.
    View root = inflater.inflate(R.layout.login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookup failures surface here, after any attach, so a broken layout can leave the root
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // Checks run in declaration order: if pbStatus and tvVersion were both absent, the error names
    // pbStatus and tvVersion is never searched.
    missingId: {
      id = R.id.Login;
      TextInputEditText Login = ViewBindings.findChildViewById(rootView, id);
      if (Login == null) {
        break missingId;
      }

      id = R.id.LoginStatus;
      TextView LoginStatus = ViewBindings.findChildViewById(rootView, id);
      if (LoginStatus == null) {
        break missingId;
      }

      id = R.id.LoginStatusCard;
      CardView LoginStatusCard = ViewBindings.findChildViewById(rootView, id);
      if (LoginStatusCard == null) {
        break missingId;
      }

      id = R.id.Password;
      TextInputEditText Password = ViewBindings.findChildViewById(rootView, id);
      if (Password == null) {
        break missingId;
      }

      id = R.id.bExitKioskMode;
      Button bExitKioskMode = ViewBindings.findChildViewById(rootView, id);
      if (bExitKioskMode == null) {
        break missingId;
      }

      id = R.id.bRestorePassword;
      Button bRestorePassword = ViewBindings.findChildViewById(rootView, id);
      if (bRestorePassword == null) {
        break missingId;
      }

      id = R.id.inputLayoutLogin;
      TextInputLayout inputLayoutLogin = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutLogin == null) {
        break missingId;
      }

      id = R.id.inputLayoutPassword;
      TextInputLayout inputLayoutPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutPassword == null) {
        break missingId;
      }

      id = R.id.ip1Str;
      TextInputEditText ip1Str = ViewBindings.findChildViewById(rootView, id);
      if (ip1Str == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.pbStatus;
      ProgressBar pbStatus = ViewBindings.findChildViewById(rootView, id);
      if (pbStatus == null) {
        break missingId;
      }

      id = R.id.savePassword;
      CheckBox savePassword = ViewBindings.findChildViewById(rootView, id);
      if (savePassword == null) {
        break missingId;
      }

      id = R.id.tilIp1Str;
      TextInputLayout tilIp1Str = ViewBindings.findChildViewById(rootView, id);
      if (tilIp1Str == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Reached only once all fourteen lookups have returned views; a root that is not a
      // ScrollView throws ClassCastException from this cast.
      return new LoginBinding((ScrollView) rootView, Login, LoginStatus, LoginStatusCard, Password,
          bExitKioskMode, bRestorePassword, inputLayoutLogin, inputLayoutPassword, ip1Str,
          loginButton, pbStatus, savePassword, tilIp1Str, tvVersion);
    }
    // id is the first id that failed, turned into its package:type/entry name, for example one
    // ending in id/tilIp1Str.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
