/*
 * Binds the 39 child views of R.layout.settings_fragment to public final fields of fixed widget
 * types, with a ScrollView as root. inflate creates the layout and calls bind, and bind can also
 * be used on a root inflated from that layout elsewhere. bind checks each id in the order the
 * fields are declared and builds the binding only once every view is found. Otherwise it throws
 * and names the first absent id. Every lookup is cast on assignment, so the view under each id
 * must be of the declared class or a subclass. The instance keeps references to all these views as
 * long as it lives.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Typed view references for R.layout.settings_fragment, whose root is a ScrollView.
 */
public final class SettingsFragmentBinding implements ViewBinding {
  /**
   * The root ScrollView; bind receives it as a plain View and casts it only in the final return,
   * after every child lookup has passed.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button bAddBluetoothDevice;

  @NonNull
  public final Button bAskNotificationPermission;

  @NonNull
  public final Button bRequestBluetoothPermission;

  @NonNull
  public final Button bRequestOverlayPermission;

  @NonNull
  public final Button bTurnOnBluetooth;

  /**
   * CheckBox fields; bind only confirms that they exist, and their checked state is whatever the
   * layout set at inflation.
   */
  @NonNull
  public final CheckBox cbBalanceThresholdEnable;

  @NonNull
  public final CheckBox cbShiftThresholdEnable;

  @NonNull
  public final CheckBox cbUseOBD2;

  /**
   * Declared as plain EditText, so any EditText subclass under this id satisfies the cast in bind.
   */
  @NonNull
  public final EditText etBalanceThreshold;

  @NonNull
  public final EditText etShiftThreshold;

  @NonNull
  public final ImageButton ibPlayNotificationSound;

  @NonNull
  public final ImageButton ibPlayNotificationSoundNear;

  @NonNull
  public final LinearLayout llOBD2ConfigContainer;

  /**
   * Each RadioButton is bound on its own; whether these buttons share a RadioGroup, and so exclude
   * one another, depends on the layout, not on this class.
   */
  @NonNull
  public final RadioButton rbDayTheme;

  @NonNull
  public final RadioButton rbNightTheme;

  @NonNull
  public final RadioButton rbNONNotify;

  @NonNull
  public final RadioButton rbNONOpen;

  @NonNull
  public final RadioButton rbNONSound;

  /**
   * Only the RadioGroup itself is required; its children are never looked up, so it may hold any
   * number of buttons, none included, when bind runs.
   */
  @NonNull
  public final RadioGroup rgOBD2DevicesList;

  /**
   * SeekBar fields; bind neither reads nor sets their progress or range.
   */
  @NonNull
  public final SeekBar sbNotificationRadius;

  @NonNull
  public final SeekBar sbNotificationVolume;

  /**
   * The first of five Spinner fields; this class sets no adapter or selection on any of them.
   */
  @NonNull
  public final Spinner spFontScale;

  @NonNull
  public final Spinner spLanguage;

  @NonNull
  public final Spinner spNotificationSound;

  @NonNull
  public final Spinner spNotificationSoundNear;

  @NonNull
  public final Spinner spProtocol;

  /**
   * SwitchCompat from AppCompat, not the platform Switch, so the view under each of these four ids
   * must be a SwitchCompat or a subclass of it.
   */
  @NonNull
  public final SwitchCompat swNotificationMinPrice;

  @NonNull
  public final SwitchCompat swNotificationRadiusAll;

  @NonNull
  public final SwitchCompat swUseMiniTaximeter;

  @NonNull
  public final SwitchCompat swVolumeDefault;

  /**
   * Bound as its own field by its own lookup; this class never reaches the edit field below
   * through this TextInputLayout.
   */
  @NonNull
  public final TextInputLayout tilNotificationMinPriceValue;

  @NonNull
  public final TextView tvBluetoothDisabled;

  @NonNull
  public final TextView tvCurrency;

  @NonNull
  public final TextView tvNoBluetoothDevices;

  @NonNull
  public final TextView tvNoDeviceSelected;

  /**
   * Typed as TextInputEditText whatever its name suggests, so a plain TextView under this id makes
   * bind throw ClassCastException.
   */
  @NonNull
  public final TextInputEditText tvNotificationMinPriceValue;

  @NonNull
  public final TextView tvNotificationRadiusValue;

  @NonNull
  public final TextView tvNotifyCurrency;

  @NonNull
  public final TextView tvOBD2ConfigDisabled;

  /**
   * Takes the root and 39 views in declaration order; private, so no instance can exist with a
   * null field.
   */
  private SettingsFragmentBinding(@NonNull ScrollView rootView, @NonNull Button bAddBluetoothDevice,
      @NonNull Button bAskNotificationPermission, @NonNull Button bRequestBluetoothPermission,
      @NonNull Button bRequestOverlayPermission, @NonNull Button bTurnOnBluetooth,
      @NonNull CheckBox cbBalanceThresholdEnable, @NonNull CheckBox cbShiftThresholdEnable,
      @NonNull CheckBox cbUseOBD2, @NonNull EditText etBalanceThreshold,
      @NonNull EditText etShiftThreshold, @NonNull ImageButton ibPlayNotificationSound,
      @NonNull ImageButton ibPlayNotificationSoundNear, @NonNull LinearLayout llOBD2ConfigContainer,
      @NonNull RadioButton rbDayTheme, @NonNull RadioButton rbNightTheme,
      @NonNull RadioButton rbNONNotify, @NonNull RadioButton rbNONOpen,
      @NonNull RadioButton rbNONSound, @NonNull RadioGroup rgOBD2DevicesList,
      @NonNull SeekBar sbNotificationRadius, @NonNull SeekBar sbNotificationVolume,
      @NonNull Spinner spFontScale, @NonNull Spinner spLanguage,
      @NonNull Spinner spNotificationSound, @NonNull Spinner spNotificationSoundNear,
      @NonNull Spinner spProtocol, @NonNull SwitchCompat swNotificationMinPrice,
      @NonNull SwitchCompat swNotificationRadiusAll, @NonNull SwitchCompat swUseMiniTaximeter,
      @NonNull SwitchCompat swVolumeDefault, @NonNull TextInputLayout tilNotificationMinPriceValue,
      @NonNull TextView tvBluetoothDisabled, @NonNull TextView tvCurrency,
      @NonNull TextView tvNoBluetoothDevices, @NonNull TextView tvNoDeviceSelected,
      @NonNull TextInputEditText tvNotificationMinPriceValue,
      @NonNull TextView tvNotificationRadiusValue, @NonNull TextView tvNotifyCurrency,
      @NonNull TextView tvOBD2ConfigDisabled) {
    this.rootView = rootView;
    this.bAddBluetoothDevice = bAddBluetoothDevice;
    this.bAskNotificationPermission = bAskNotificationPermission;
    this.bRequestBluetoothPermission = bRequestBluetoothPermission;
    this.bRequestOverlayPermission = bRequestOverlayPermission;
    this.bTurnOnBluetooth = bTurnOnBluetooth;
    this.cbBalanceThresholdEnable = cbBalanceThresholdEnable;
    this.cbShiftThresholdEnable = cbShiftThresholdEnable;
    this.cbUseOBD2 = cbUseOBD2;
    this.etBalanceThreshold = etBalanceThreshold;
    this.etShiftThreshold = etShiftThreshold;
    this.ibPlayNotificationSound = ibPlayNotificationSound;
    this.ibPlayNotificationSoundNear = ibPlayNotificationSoundNear;
    this.llOBD2ConfigContainer = llOBD2ConfigContainer;
    this.rbDayTheme = rbDayTheme;
    this.rbNightTheme = rbNightTheme;
    this.rbNONNotify = rbNONNotify;
    this.rbNONOpen = rbNONOpen;
    this.rbNONSound = rbNONSound;
    this.rgOBD2DevicesList = rgOBD2DevicesList;
    this.sbNotificationRadius = sbNotificationRadius;
    this.sbNotificationVolume = sbNotificationVolume;
    this.spFontScale = spFontScale;
    this.spLanguage = spLanguage;
    this.spNotificationSound = spNotificationSound;
    this.spNotificationSoundNear = spNotificationSoundNear;
    this.spProtocol = spProtocol;
    this.swNotificationMinPrice = swNotificationMinPrice;
    this.swNotificationRadiusAll = swNotificationRadiusAll;
    this.swUseMiniTaximeter = swUseMiniTaximeter;
    this.swVolumeDefault = swVolumeDefault;
    this.tilNotificationMinPriceValue = tilNotificationMinPriceValue;
    this.tvBluetoothDisabled = tvBluetoothDisabled;
    this.tvCurrency = tvCurrency;
    this.tvNoBluetoothDevices = tvNoBluetoothDevices;
    this.tvNoDeviceSelected = tvNoDeviceSelected;
    this.tvNotificationMinPriceValue = tvNotificationMinPriceValue;
    this.tvNotificationRadiusValue = tvNotificationRadiusValue;
    this.tvNotifyCurrency = tvNotifyCurrency;
    this.tvOBD2ConfigDisabled = tvOBD2ConfigDisabled;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the stored ScrollView on every call; it is the single view a caller must attach for
    // the settings screen to show.
    return rootView;
  }

  @NonNull
  public static SettingsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a root with no parent and no layout params from one, for callers that add it to a
    // container themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the View returned is always the settings_fragment root and
    // never parent.
    View root = inflater.inflate(R.layout.settings_fragment, parent, false);
    if (attachToParent) {
      // When true, parent must be non-null or addView throws NullPointerException; the root joins
      // parent with the layout params inflate built for it.
      parent.addView(root);
    }
    // If bind fails after an attach, the root stays inside parent while the exception propagates
    // to the caller.
    return bind(root);
  }

  @NonNull
  public static SettingsFragmentBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.bAddBluetoothDevice;
      // Example: with every button found but cbUseOBD2 absent, id is R.id.cbUseOBD2 at the break,
      // the 31 later lookups never run, and the error names that id.
      Button bAddBluetoothDevice = ViewBindings.findChildViewById(rootView, id);
      if (bAddBluetoothDevice == null) {
        break missingId;
      }

      id = R.id.bAskNotificationPermission;
      Button bAskNotificationPermission = ViewBindings.findChildViewById(rootView, id);
      if (bAskNotificationPermission == null) {
        break missingId;
      }

      id = R.id.bRequestBluetoothPermission;
      Button bRequestBluetoothPermission = ViewBindings.findChildViewById(rootView, id);
      if (bRequestBluetoothPermission == null) {
        break missingId;
      }

      id = R.id.bRequestOverlayPermission;
      Button bRequestOverlayPermission = ViewBindings.findChildViewById(rootView, id);
      if (bRequestOverlayPermission == null) {
        break missingId;
      }

      id = R.id.bTurnOnBluetooth;
      Button bTurnOnBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (bTurnOnBluetooth == null) {
        break missingId;
      }

      id = R.id.cbBalanceThresholdEnable;
      CheckBox cbBalanceThresholdEnable = ViewBindings.findChildViewById(rootView, id);
      if (cbBalanceThresholdEnable == null) {
        break missingId;
      }

      id = R.id.cbShiftThresholdEnable;
      CheckBox cbShiftThresholdEnable = ViewBindings.findChildViewById(rootView, id);
      if (cbShiftThresholdEnable == null) {
        break missingId;
      }

      id = R.id.cbUseOBD2;
      CheckBox cbUseOBD2 = ViewBindings.findChildViewById(rootView, id);
      if (cbUseOBD2 == null) {
        break missingId;
      }

      id = R.id.etBalanceThreshold;
      EditText etBalanceThreshold = ViewBindings.findChildViewById(rootView, id);
      if (etBalanceThreshold == null) {
        break missingId;
      }

      id = R.id.etShiftThreshold;
      EditText etShiftThreshold = ViewBindings.findChildViewById(rootView, id);
      if (etShiftThreshold == null) {
        break missingId;
      }

      id = R.id.ibPlayNotificationSound;
      ImageButton ibPlayNotificationSound = ViewBindings.findChildViewById(rootView, id);
      if (ibPlayNotificationSound == null) {
        break missingId;
      }

      id = R.id.ibPlayNotificationSoundNear;
      ImageButton ibPlayNotificationSoundNear = ViewBindings.findChildViewById(rootView, id);
      if (ibPlayNotificationSoundNear == null) {
        break missingId;
      }

      id = R.id.llOBD2ConfigContainer;
      LinearLayout llOBD2ConfigContainer = ViewBindings.findChildViewById(rootView, id);
      if (llOBD2ConfigContainer == null) {
        break missingId;
      }

      id = R.id.rbDayTheme;
      RadioButton rbDayTheme = ViewBindings.findChildViewById(rootView, id);
      if (rbDayTheme == null) {
        break missingId;
      }

      id = R.id.rbNightTheme;
      RadioButton rbNightTheme = ViewBindings.findChildViewById(rootView, id);
      if (rbNightTheme == null) {
        break missingId;
      }

      id = R.id.rbNONNotify;
      RadioButton rbNONNotify = ViewBindings.findChildViewById(rootView, id);
      if (rbNONNotify == null) {
        break missingId;
      }

      id = R.id.rbNONOpen;
      RadioButton rbNONOpen = ViewBindings.findChildViewById(rootView, id);
      if (rbNONOpen == null) {
        break missingId;
      }

      id = R.id.rbNONSound;
      RadioButton rbNONSound = ViewBindings.findChildViewById(rootView, id);
      if (rbNONSound == null) {
        break missingId;
      }

      id = R.id.rgOBD2DevicesList;
      RadioGroup rgOBD2DevicesList = ViewBindings.findChildViewById(rootView, id);
      if (rgOBD2DevicesList == null) {
        break missingId;
      }

      id = R.id.sbNotificationRadius;
      SeekBar sbNotificationRadius = ViewBindings.findChildViewById(rootView, id);
      if (sbNotificationRadius == null) {
        break missingId;
      }

      id = R.id.sbNotificationVolume;
      SeekBar sbNotificationVolume = ViewBindings.findChildViewById(rootView, id);
      if (sbNotificationVolume == null) {
        break missingId;
      }

      id = R.id.spFontScale;
      // findChildViewById returns the first match in child order, so two views sharing this id in
      // different subtrees yield the one under the earlier child.
      Spinner spFontScale = ViewBindings.findChildViewById(rootView, id);
      if (spFontScale == null) {
        break missingId;
      }

      id = R.id.spLanguage;
      Spinner spLanguage = ViewBindings.findChildViewById(rootView, id);
      if (spLanguage == null) {
        break missingId;
      }

      id = R.id.spNotificationSound;
      Spinner spNotificationSound = ViewBindings.findChildViewById(rootView, id);
      if (spNotificationSound == null) {
        break missingId;
      }

      id = R.id.spNotificationSoundNear;
      Spinner spNotificationSoundNear = ViewBindings.findChildViewById(rootView, id);
      if (spNotificationSoundNear == null) {
        break missingId;
      }

      id = R.id.spProtocol;
      Spinner spProtocol = ViewBindings.findChildViewById(rootView, id);
      if (spProtocol == null) {
        break missingId;
      }

      id = R.id.swNotificationMinPrice;
      SwitchCompat swNotificationMinPrice = ViewBindings.findChildViewById(rootView, id);
      if (swNotificationMinPrice == null) {
        break missingId;
      }

      id = R.id.swNotificationRadiusAll;
      SwitchCompat swNotificationRadiusAll = ViewBindings.findChildViewById(rootView, id);
      if (swNotificationRadiusAll == null) {
        break missingId;
      }

      id = R.id.swUseMiniTaximeter;
      SwitchCompat swUseMiniTaximeter = ViewBindings.findChildViewById(rootView, id);
      if (swUseMiniTaximeter == null) {
        break missingId;
      }

      id = R.id.swVolumeDefault;
      SwitchCompat swVolumeDefault = ViewBindings.findChildViewById(rootView, id);
      if (swVolumeDefault == null) {
        break missingId;
      }

      id = R.id.tilNotificationMinPriceValue;
      // The generic result is cast to TextInputLayout here, so a plain LinearLayout or other
      // container under this id fails with ClassCastException, not NullPointerException.
      TextInputLayout tilNotificationMinPriceValue = ViewBindings.findChildViewById(rootView, id);
      if (tilNotificationMinPriceValue == null) {
        break missingId;
      }

      id = R.id.tvBluetoothDisabled;
      TextView tvBluetoothDisabled = ViewBindings.findChildViewById(rootView, id);
      if (tvBluetoothDisabled == null) {
        break missingId;
      }

      id = R.id.tvCurrency;
      TextView tvCurrency = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrency == null) {
        break missingId;
      }

      id = R.id.tvNoBluetoothDevices;
      TextView tvNoBluetoothDevices = ViewBindings.findChildViewById(rootView, id);
      if (tvNoBluetoothDevices == null) {
        break missingId;
      }

      id = R.id.tvNoDeviceSelected;
      TextView tvNoDeviceSelected = ViewBindings.findChildViewById(rootView, id);
      if (tvNoDeviceSelected == null) {
        break missingId;
      }

      id = R.id.tvNotificationMinPriceValue;
      // Looked up independently of tilNotificationMinPriceValue; both must exist, and neither
      // check depends on the other.
      TextInputEditText tvNotificationMinPriceValue = ViewBindings.findChildViewById(rootView, id);
      if (tvNotificationMinPriceValue == null) {
        break missingId;
      }

      id = R.id.tvNotificationRadiusValue;
      TextView tvNotificationRadiusValue = ViewBindings.findChildViewById(rootView, id);
      if (tvNotificationRadiusValue == null) {
        break missingId;
      }

      id = R.id.tvNotifyCurrency;
      TextView tvNotifyCurrency = ViewBindings.findChildViewById(rootView, id);
      if (tvNotifyCurrency == null) {
        break missingId;
      }

      id = R.id.tvOBD2ConfigDisabled;
      TextView tvOBD2ConfigDisabled = ViewBindings.findChildViewById(rootView, id);
      if (tvOBD2ConfigDisabled == null) {
        break missingId;
      }

      // Reached only when all 39 lookups returned non-null views; a root that is not a ScrollView
      // still throws ClassCastException at this cast.
      return new SettingsFragmentBinding((ScrollView) rootView, bAddBluetoothDevice,
          bAskNotificationPermission, bRequestBluetoothPermission, bRequestOverlayPermission,
          bTurnOnBluetooth, cbBalanceThresholdEnable, cbShiftThresholdEnable, cbUseOBD2,
          etBalanceThreshold, etShiftThreshold, ibPlayNotificationSound,
          ibPlayNotificationSoundNear, llOBD2ConfigContainer, rbDayTheme, rbNightTheme, rbNONNotify,
          rbNONOpen, rbNONSound, rgOBD2DevicesList, sbNotificationRadius, sbNotificationVolume,
          spFontScale, spLanguage, spNotificationSound, spNotificationSoundNear, spProtocol,
          swNotificationMinPrice, swNotificationRadiusAll, swUseMiniTaximeter, swVolumeDefault,
          tilNotificationMinPriceValue, tvBluetoothDisabled, tvCurrency, tvNoBluetoothDevices,
          tvNoDeviceSelected, tvNotificationMinPriceValue, tvNotificationRadiusValue,
          tvNotifyCurrency, tvOBD2ConfigDisabled);
    }
    // getResourceName yields the package:type/entry form of the failing id, which is the only
    // detail the error carries about the failure.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked and leaves no partial binding behind; callers get either a
    // complete instance or this throw.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
