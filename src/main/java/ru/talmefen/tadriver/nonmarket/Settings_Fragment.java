/*
 * Builds the settings screen. On view creation it reads each value from the host activity's sPref,
 * shows it in the views and attaches listeners that write every user change straight back with
 * apply(). Some changes then recreate the activity, restart the service or ask the bound
 * talmefenService to reload. Notification sounds come either from twelve bundled raw resources or
 * from a picked URI; a pick goes through an activity-result contract, a content query check and,
 * when needed, a storage permission request whose answer arrives in onRequestPermissionResult. The
 * OBD2 block is filled by obd2ConfigInit only once the service is bound and connected, and onStop
 * drops any pending Bluetooth state receiver.
 */
package ru.talmefen.tadriver.nonmarket;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import kotlin.Unit;

import ru.talmefen.tadriver.nonmarket.databinding.SettingsFragmentBinding;

public class Settings_Fragment extends Fragment {
	/**
	 * Passed to restartActivity whenever a change needs the activity recreated: theme, language
	 * and font scale.
	 */
	static final String STACK_NAME="Settings";
	/**
	 * Set in onCreateView; every listener and helper reaches the views through it, so none of them
	 * can run before the view is inflated.
	 */
	private SettingsFragmentBinding binding;
    /**
     * Mirrors the useOBD2Adapter preference while the OBD2 block is shown; only the checkbox
     * listener changes it after obd2ConfigInit reads it.
     */
    private Boolean useAdapter;
    /**
     * Address of the device picked in the OBD2 radio group, taken from the button's tag; null
     * means nothing has been picked since the list was last rebuilt.
     */
    private String selectedMAC;
    /**
     * Spinner positions that match the stored values when the view was built; the spinner
     * listeners compare against them so the callback for the initial selection saves nothing and
     * restarts nothing.
     */
    private int currentLangPosition;
    private int currentScaleIndex;
    /**
     * Music stream volume saved before test playback changes it, and restored when playback ends
     * or is cut off; -1 means no volume is saved.
     */
    private int originalVolume = -1;
    /**
     * Player for the sound test; a test still playing is stopped and released before a new one
     * starts.
     */
    private MediaPlayer mediaPlayer;
    private AudioManager mAudioManager;
    /**
     * Storage permission request codes, one per sound spinner; the same values also tell
     * onNotificationSoundChosen and onRequestPermissionResult which preference pair and which
     * spinner to use.
     */
    private static final int READ_EXTERNAL_STORAGE_RESULT_NOTIFICATION=6;
    private static final int READ_EXTERNAL_STORAGE_RESULT_NOTIFICATION_NEAR=7;
    /**
     * Waits for Bluetooth to turn on after the user is sent to enable it; non-null only while
     * registered, and cleared when it sees STATE_ON or in onStop.
     */
    private BroadcastReceiver turnOnBluetoothReceiver;
    /**
     * Custom sound URI kept while the storage permission dialog is pending;
     * onRequestPermissionResult saves it if the permission is granted.
     */
    private Uri notificationUri;
    /**
     * Shared by all three new-order radio buttons: saves 1 (open), 2 (notify) or 3 (sound) as
     * notification_mode, or -1 if none is checked.
     */
    private final View.OnClickListener notificationModeClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selection=-1;
            if(binding.rbNONOpen.isChecked()) selection=1;
            else if(binding.rbNONNotify.isChecked()) selection=2;
            else if(binding.rbNONSound.isChecked()) selection=3;
            MainMaterialActivity mainActivity=(MainMaterialActivity) getActivity();
            if(mainActivity==null) return;
            SharedPreferences.Editor ed=mainActivity.sPref.edit();
            ed.putInt("notification_mode",selection);
            ed.apply();
        }
    };
    /**
     * Saves 0 for the day theme or 1 for night, and recreates the activity only when the value
     * differs from the theme currently applied, so a click on the active button only rewrites the
     * preference.
     */
    private final View.OnClickListener colorSchemeClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selection=binding.rbDayTheme.isChecked()?0:1;
            MainMaterialActivity mainActivity=(MainMaterialActivity)getActivity();
            if(mainActivity==null) return;
            SharedPreferences.Editor ed=mainActivity.sPref.edit();
            ed.putInt("color_schema",selection);
            ed.apply();
            if(selection!=mainActivity.selected_schema) mainActivity.restartActivity(STACK_NAME);
        }
    };
    /**
     * Inflates the binding and, if the fragment is attached, wires every control: each block reads
     * its preference with a default, sets the view, then attaches the listener that saves changes.
     * Without an activity only the bare layout is returned, with no values or listeners.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = SettingsFragmentBinding.inflate(inflater, container, false);
        final MainMaterialActivity activity=(MainMaterialActivity)getActivity();
        if(activity==null) return binding.getRoot();

        if(activity.selected_schema==0) binding.rbDayTheme.setChecked(true);
        else binding.rbNightTheme.setChecked(true);

        binding.rbDayTheme.setOnClickListener(colorSchemeClickListener);
        binding.rbNightTheme.setOnClickListener(colorSchemeClickListener);
        // Language codes map to spinner positions 1..5, with 0 for "auto"; any other stored code
        // also shows as 0. This order must match the spinner's entries and the reverse switch in
        // the listener.
        String language=activity.sPref.getString("language","auto");
        currentLangPosition=0;
        switch (language) {
            case "ru":
                currentLangPosition=1;
                break;
            case "en":
                currentLangPosition=2;
                break;
            case "et":
                currentLangPosition=3;
                break;
            case "lt":
                currentLangPosition=4;
                break;
            case "am":
                currentLangPosition=5;
                break;
        }
        binding.spLanguage.setSelection(currentLangPosition);
        binding.spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Without this guard, the callback fired for the initial selection would restart
                // the activity, and the recreated screen would do the same again.
                if(position==currentLangPosition) return;
                    String selectedLanguage;
                    switch (position) {
                        case 1:
                            selectedLanguage="ru";
                            break;
                        case 2:
                            selectedLanguage="en";
                            break;
                        case 3:
                            selectedLanguage="et";
                            break;
                        case 4:
                            selectedLanguage="lt";
                            break;
                        case 5:
                            selectedLanguage="am";
                            break;
                        default:
                            selectedLanguage="auto";
                            break;
                    }
                    SharedPreferences.Editor ed=activity.sPref.edit();
                    ed.putString("language",selectedLanguage);
                    ed.apply();
                    // The locale is switched before recreating, so the recreated activity is built
                    // with the chosen language.
                    CommonFunctions.switchLanguage(activity,selectedLanguage);
                    activity.restartActivity(STACK_NAME);
                }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        binding.spFontScale.setAdapter(ArrayAdapter.createFromResource(activity,R.array.font_scales,R.layout.spinner_item));
        // fontScale is stored as a percentage in steps of 10 from 100; index = percent/10 - 10,
        // e.g. 120 gives 12 - 10 = 2. The font_scales array must list its entries in that order.
        currentScaleIndex=activity.sPref.getInt("fontScale",100)/10 - 10;
        binding.spFontScale.setSelection(currentScaleIndex);

        binding.spFontScale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(currentScaleIndex==position) return;
                final SharedPreferences.Editor ed=activity.sPref.edit();
                // Inverse of the index formula: position 2 gives 100 + 2*10 = 120.
                ed.putInt("fontScale",100+position*10);
                ed.apply();
                activity.restartActivity(STACK_NAME);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The seek bar value is stored as is; playNotificationSound scales it against the stream
        // maximum, with 7 as full scale.
        int notificationVolume=activity.sPref.getInt("NotificationVolume",7);
        binding.sbNotificationVolume.setProgress(notificationVolume);
        binding.sbNotificationVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are saved, so programmatic progress changes write nothing back.
                if(fromUser) {
                    SharedPreferences.Editor ed=activity.sPref.edit();
                    ed.putInt("NotificationVolume",progress);
                    ed.apply();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // While the default volume is used, the custom bar is disabled and playNotificationSound
        // leaves the stream volume alone.
        boolean notificationUseDefaultVolume=activity.sPref.getBoolean("NotificationUseDefaultVolume",true);
        binding.swVolumeDefault.setChecked(notificationUseDefaultVolume);
        binding.sbNotificationVolume.setEnabled(!notificationUseDefaultVolume);
        binding.swVolumeDefault.setOnCheckedChangeListener((swView,isChecked)->{
            SharedPreferences.Editor ed = activity.sPref.edit();
            ed.putBoolean("NotificationUseDefaultVolume", isChecked);
            ed.apply();
            binding.sbNotificationVolume.setEnabled(!isChecked);
        });
        // With NotifyAllOrders on, the radius and minimum-price controls are disabled; the service
        // is asked to reload after each change to these filters.
        boolean notificationRadiusAll=activity.sPref.getBoolean("NotifyAllOrders",true);
        binding.swNotificationRadiusAll.setChecked(notificationRadiusAll);
        binding.sbNotificationRadius.setEnabled(!notificationRadiusAll);
        binding.swNotificationMinPrice.setEnabled(!notificationRadiusAll);
        binding.tvNotificationMinPriceValue.setEnabled(!notificationRadiusAll);
        binding.swNotificationRadiusAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor ed = activity.sPref.edit();
            ed.putBoolean("NotifyAllOrders", isChecked);
            ed.apply();
            binding.sbNotificationRadius.setEnabled(!isChecked);
            binding.swNotificationMinPrice.setEnabled(!isChecked);
            binding.tvNotificationMinPriceValue.setEnabled(!isChecked);
            if(activity.talmefenService!=null) activity.talmefenService.reloadNotificationSettings();
        });
        // NotifyDistance is stored in meters (default 1000); DistanceMatcher.matchBack turns it
        // into a seek bar position and match does the reverse, so the bar and its label both work
        // in positions, not meters.
        int distance=activity.sPref.getInt("NotifyDistance",1000);
        distance=DistanceMatcher.matchBack(distance);
        binding.sbNotificationRadius.setProgress(distance);
        binding.tvNotificationRadiusValue.setText(DistanceMatcher.distanceToString(requireContext(),distance));
        binding.sbNotificationRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves and reloads the service on every progress change, user or not; the
                // setProgress above runs before this listener is attached, so setup does not
                // trigger it.
                int distanceMeters=DistanceMatcher.match(progress);
                SharedPreferences.Editor ed=activity.sPref.edit();
                ed.putInt("NotifyDistance",distanceMeters);
                ed.apply();
                binding.tvNotificationRadiusValue.setText(DistanceMatcher.distanceToString(requireContext(),progress));
                if(activity.talmefenService!=null) activity.talmefenService.reloadNotificationSettings();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        boolean notifyHighPrice=activity.sPref.getBoolean("NotifyHighPrice",false);
        binding.swNotificationMinPrice.setChecked(notifyHighPrice);
        // The minimum-price input layout is enabled only while NotifyHighPrice is on.
        binding.tilNotificationMinPriceValue.setEnabled(notifyHighPrice);
        binding.swNotificationMinPrice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor ed=activity.sPref.edit();
            ed.putBoolean("NotifyHighPrice",isChecked);
            ed.apply();
            if(activity.talmefenService!=null) activity.talmefenService.reloadNotificationSettings();
            binding.tilNotificationMinPriceValue.setEnabled(isChecked);
        });
        // The stored float is shown with String.valueOf, so the default appears as "500.0".
        float notificationHighPriceValue = activity.sPref.getFloat("NotifyHighPriceValue",500);
        // Fills the currency label now, or keeps retrying every 100 ms until the service is bound.
        getCurrency.run();
        binding.tvNotificationMinPriceValue.setText(String.valueOf(notificationHighPriceValue));
        // A value is saved only when it parses as a float above 0, e.g. "12.5" is stored and the
        // service reloads, while "0", "-3", "" or "abc" only show the error and keep the last
        // saved value.
        binding.tvNotificationMinPriceValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    float price=Float.parseFloat(s.toString());
                    if(price<=0) {
                        binding.tilNotificationMinPriceValue.setError(getString(R.string.wrong_price_format));
                    } else {
                        binding.tilNotificationMinPriceValue.setError(null);
                        SharedPreferences.Editor ed=activity.sPref.edit();
                        ed.putFloat("NotifyHighPriceValue",price);
                        ed.apply();
                        if(activity.talmefenService!=null) activity.talmefenService.reloadNotificationSettings();
                    }
                } catch (NumberFormatException ignore) {
                    binding.tilNotificationMinPriceValue.setError(getString(R.string.wrong_price_format));
                }
            }
        });
        // Positions 0..11 are the twelve bundled sounds and position 12 is the custom pick; stored
        // ids are position+1 (1..12), or -1 for a custom URI. Both spinners use this same list.
        ArrayList<String> notificationSounds=new ArrayList<>();
        for(int i=1;i<=12;i++) notificationSounds.add(getString(R.string.notification_sound_name,i));
        notificationSounds.add(getString(R.string.notification_sound_system));
        ArrayAdapter<String> notificationSoundsAdapter=new ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,notificationSounds);
        notificationSoundsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spNotificationSound.setAdapter(notificationSoundsAdapter);
        // Sets the initial selection from preferences before the listener is attached; a stored id
        // of -1 selects the custom entry at 12.
        resetNotificationSoundSpinner(false,true);
        binding.spNotificationSound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A bundled sound is saved at once and announced with the sounds-changed
                // broadcast; the last entry opens the picker, whose result goes to
                // onNotificationSoundChosen and is saved only if the URI passes the check.
                if(position<12) {
                    SharedPreferences.Editor ed=activity.sPref.edit();
                    ed.putInt("notification_id",position+1);
                    ed.apply();
                    activity.sendBroadcast(new Intent("RU.TALMEFEN.NOTIFICATION_SOUNDS_CHANGED"));
                } else {
                    chooseNotificationSoundContract.launch(Unit.INSTANCE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Same scheme for nearby orders, using notification_near_id (default 2) and
        // notification_near_uri.
        ArrayAdapter<String> notificationSoundsNearAdapter=new ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,notificationSounds);
        notificationSoundsNearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spNotificationSoundNear.setAdapter(notificationSoundsNearAdapter);
        resetNotificationSoundSpinner(true,true);
        binding.spNotificationSoundNear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position<12) {
                    SharedPreferences.Editor ed=activity.sPref.edit();
                    ed.putInt("notification_near_id",position+1);
                    ed.apply();
                    activity.sendBroadcast(new Intent("RU.TALMEFEN.NOTIFICATION_SOUNDS_CHANGED"));
                } else {
                    chooseNotificationSoundContractNear.launch(Unit.INSTANCE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Preferences are read at click time, so the test plays the currently saved choice;
        // defaults 1 and 2 match those used by resetNotificationSoundSpinner.
        binding.ibPlayNotificationSound.setOnClickListener(v->playNotificationSound(activity.sPref.getInt("notification_id",1),activity.sPref.getString("notification_uri",""),false));
        binding.ibPlayNotificationSoundNear.setOnClickListener(v->playNotificationSound(activity.sPref.getInt("notification_near_id",2),activity.sPref.getString("notification_near_uri",""),true));
        binding.spProtocol.setAdapter(ArrayAdapter.createFromResource(activity,R.array.obd2_protocols,R.layout.spinner_item));
        // The spinner position is stored directly as OBD2Protocol. The guard compares with this
        // final value from view creation, so switching away and back again still saves and
        // restarts the service.
        final int obd2Protocol=activity.sPref.getInt("OBD2Protocol",0);
        binding.spProtocol.setSelection(obd2Protocol);
        binding.spProtocol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(obd2Protocol==position) return;
                    final SharedPreferences.Editor ed=activity.sPref.edit();
                    ed.putInt("OBD2Protocol",position);
                    ed.apply();
                    activity.restartService();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Stored mode 0, the default, shows as notify like 2; -1, saved when no button was
        // checked, checks nothing.
        int mode=activity.sPref.getInt("notification_mode",0);
        switch(mode) {
            case 1:
                binding.rbNONOpen.setChecked(true);
                break;

            case 0:
            case 2:
                binding.rbNONNotify.setChecked(true);
                break;

            case 3:
                binding.rbNONSound.setChecked(true);
                break;
        }
        binding.rbNONOpen.setOnClickListener(notificationModeClickListener);
        binding.rbNONNotify.setOnClickListener(notificationModeClickListener);
        binding.rbNONSound.setOnClickListener(notificationModeClickListener);
        // BalanceThreshold is stored as a string, so the watcher can keep a leading minus and up
        // to two decimals as typed.
        binding.etBalanceThreshold.setText(activity.sPref.getString("BalanceThreshold","0"));
        binding.etBalanceThreshold.addTextChangedListener(new BalanceNotifyThresholdWatcher(activity.sPref));
        // The listener is attached before the stored value is applied, so a stored value that
        // differs from the layout's state runs it: the field's enabled state follows and the same
        // value is written back.
        binding.cbBalanceThresholdEnable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            binding.etBalanceThreshold.setEnabled(isChecked);
            SharedPreferences.Editor ed=activity.sPref.edit();
            ed.putBoolean("NotifyBalanceEnabled",isChecked);
            ed.apply();
        });
        binding.cbBalanceThresholdEnable.setChecked(activity.sPref.getBoolean("NotifyBalanceEnabled",true));
        // The shift threshold is stored as an int; the watcher below turns empty or unparsable
        // text into 0.
        binding.etShiftThreshold.setText(String.valueOf(activity.sPref.getInt("ShiftThreshold",0)));
        binding.etShiftThreshold.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                int num;
                try {
                    num=Integer.parseInt(s.toString());
                } catch (NumberFormatException ignored) {
                    num=0;
                }
                // Empty or unparsable text counts as 0. It is saved only on change; a new
                // threshold clears NotifyShiftSilenced and asks a bound service for "get_shift_left".
                if(activity.sPref.getInt("ShiftThreshold",0)!=num) {
                    SharedPreferences.Editor ed = activity.sPref.edit();
                    ed.putInt("ShiftThreshold",num);
                    ed.putBoolean("NotifyShiftSilenced",false);
                    ed.apply();
                    if(activity.talmefenService!=null) activity.talmefenService.sendMessage("get_shift_left");
                }
            }
        });
        // Same pattern as the balance checkbox: attached before the stored value is applied, and
        // it enables or disables the threshold field.
        binding.cbShiftThresholdEnable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            binding.etShiftThreshold.setEnabled(isChecked);
            SharedPreferences.Editor ed=activity.sPref.edit();
            ed.putBoolean("NotifyShiftEnabled",isChecked);
            ed.apply();
        });
        binding.cbShiftThresholdEnable.setChecked(activity.sPref.getBoolean("NotifyShiftEnabled",true));
        // Opens the system Bluetooth settings so a device can be paired; if no activity handles
        // the intent, the exception is swallowed and nothing happens.
        binding.bAddBluetoothDevice.setOnClickListener(v->{
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            try {
                startActivity(intent);
            } catch (Exception e) {
            }
        });
        // Shares its preference with askOverlayPermission, which sets it to true; switching it off
        // also hides the external taxometer if the service is bound.
        binding.swUseMiniTaximeter.setChecked(activity.sPref.getBoolean("external_taxometer_ask_permission",true));
        binding.swUseMiniTaximeter.setOnClickListener(v->{
            SharedPreferences.Editor ed=activity.sPref.edit();
            ed.putBoolean("external_taxometer_ask_permission",binding.swUseMiniTaximeter.isChecked());
            ed.apply();
            if(activity.talmefenService!=null && !binding.swUseMiniTaximeter.isChecked()) activity.talmefenService.hideExternalTaxometer();
        });
        // Both buttons run the same request.
        binding.bAskNotificationPermission.setOnClickListener(v->askOverlayPermission());
        binding.bRequestOverlayPermission.setOnClickListener(v->askOverlayPermission());
        // When the service is already bound, the OBD2 block and currency symbol are filled now
        // instead of waiting for onServiceConnected.
        if(activity.talmefenService!=null) onServiceConnected();
        return binding.getRoot();
    }
    /**
     * Starts the permission request through ExternalTaxometer and sets the mini-taximeter
     * preference to true, so its switch reads on when the view is next built.
     */
    private void askOverlayPermission() {
        final MainMaterialActivity activity=(MainMaterialActivity)getActivity();
        if(activity==null) return;
        ExternalTaxometer.requestPermission(activity);
        SharedPreferences.Editor ed=activity.sPref.edit();
        ed.putBoolean("external_taxometer_ask_permission",true);
        ed.apply();
    }
    /**
     * Re-checks the permission each time the screen returns, e.g. after the system permission
     * screen. On Android 10 (Q) and newer, the open-on-new-order button is disabled and relabelled
     * without it, and the request button is shown. On all versions, the mini-taximeter switch and
     * the second request button follow the same check.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainMaterialActivity activity=(MainMaterialActivity)getActivity();
        if(activity==null) return;
        boolean permissionOK=ExternalTaxometer.canBeShown(getContext());
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            if(permissionOK) {
                binding.rbNONOpen.setText(R.string.new_order_notification_open);
                binding.bAskNotificationPermission.setVisibility(View.GONE);
            } else {
                binding.rbNONOpen.setText(R.string.new_order_notification_open_no_permission);
                binding.bAskNotificationPermission.setVisibility(View.VISIBLE);
            }
            binding.rbNONOpen.setEnabled(permissionOK);
        }
        binding.swUseMiniTaximeter.setEnabled(permissionOK);
        binding.bRequestOverlayPermission.setVisibility(permissionOK?View.GONE:View.VISIBLE);
    }
    /**
     * Plays a test sound: id 1..12 selects raw resource "notify"+id, and id -1 plays the given
     * URI. The music stream volume is saved, optionally set to the custom level, and restored in
     * the completion listener. Every failure, including an unset URI, ends in the catch and is
     * only logged.
     */
    private void playNotificationSound(int id,String uri,boolean fromNearOrders) {
        MainMaterialActivity activity=(MainMaterialActivity)getActivity();
        if(activity==null) return;
        if(mAudioManager==null) mAudioManager=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        // A test still playing is stopped, released and its saved volume restored first, so the
        // capture below reads the original level again.
        if(mediaPlayer!=null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume,0);
            originalVolume=-1;
        }
        try {
            if(id>12) id=1; //на всякий случай
            if(id==-1) {
                if(uri.equals("")) throw new RuntimeException("Notification sound not set!");
                Uri notificationUri=Uri.parse(uri);
                NotificationUriCheckResult result=checkNotificationSoundPermission(notificationUri);
                // The dialog does not stop this call, so playback of the URI is attempted right
                // away, and an exception from setDataSource or prepare is logged below. The URI is
                // kept for onRequestPermissionResult only if the user agrees.
                if(result==NotificationUriCheckResult.security && ContextCompat.checkSelfPermission(activity,Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED) {
                    final int requestCode=fromNearOrders?READ_EXTERNAL_STORAGE_RESULT_NOTIFICATION_NEAR:READ_EXTERNAL_STORAGE_RESULT_NOTIFICATION;
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.notification_sound_permission_required)
                            .setPositiveButton(R.string.yes,(dialog,which)->{
                                this.notificationUri=notificationUri;
                                ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},requestCode);
                            })
                            .setNegativeButton(R.string.no,null)
                            .create().show();
                }
                mediaPlayer=new MediaPlayer();
                mediaPlayer.setDataSource(activity,Uri.parse(uri));
                mediaPlayer.prepare();
            } else {
                // MediaPlayer.create returns an already prepared player, so this path needs no
                // prepare() call.
                mediaPlayer=MediaPlayer.create(activity,getResources().getIdentifier("notify"+id,"raw",activity.getPackageName()));
            }
            mediaPlayer.setLooping(false);
            // Captured only when no earlier value is pending, so overlapping tests restore the
            // level from before the first one.
            if(originalVolume==-1) originalVolume=mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            //проверка выбрана ли активность "Использовать системный звук"
            if (!activity.sPref.getBoolean("NotificationUseDefaultVolume", true)) {
                //допустим maxVolume=16, а установленный звук=2, тогда звук будет 16*2/7 ~ 4
                double volume = maxVolume * activity.sPref.getInt("NotificationVolume", 7);
                volume /= 7;
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int) volume, 0);
            }
            mediaPlayer.setOnCompletionListener(mp -> {// восстанавливаем исходную громкость
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume,0);
                originalVolume=-1;

            });
            mediaPlayer.start();
        } catch (Exception e) {
            Log.d("TADRIVER",e.getMessage());
        }
    }
    /**
     * Rebuilds the OBD2 block, whose content depends on the service's connection state.
     */
    void serverConnectionChanged() {
        obd2ConfigInit();
    }
    /**
     * Result of checkNotificationSoundPermission: readable and backed by an existing file, query
     * refused with a SecurityException, or anything else.
     */
    enum NotificationUriCheckResult {
        ok, security, not_found
    }
    /**
     * Queries the URI for the MediaStore DATA column and checks the returned path on disk. Returns
     * null only when the fragment is detached. A null cursor, empty result, null path or missing
     * file all give not_found; a non-null cursor is closed on both return paths.
     */
    private NotificationUriCheckResult checkNotificationSoundPermission(Uri uri) {
        MainMaterialActivity activity=(MainMaterialActivity)getActivity();
        if(activity==null) return null;
        ContentResolver resolver=activity.getContentResolver();
        String column=android.provider.MediaStore.Audio.Media.DATA;
        String[] projection = { column };
        Cursor cursor = null;
        try {
            cursor=resolver.query(uri,projection,null,null,null);
        } catch (SecurityException ignore) {
            return NotificationUriCheckResult.security;
        }
        if(cursor!=null) {
            if(cursor.moveToFirst()) {
                String path=cursor.getString(0);
                File file=path!=null?new File(path):null;
                if(file!=null && file.exists()) {
                    cursor.close();
                    return NotificationUriCheckResult.ok;
                }
            }
            cursor.close();
        }
        return NotificationUriCheckResult.not_found;
    }
    /**
     * Shows the OBD2 section in one of four states: connection needed, disabled by the service, no
     * Bluetooth hardware, or the editable config. The editable state clears selectedMAC and the
     * device list and re-attaches every listener on each call, so it can run again whenever the
     * connection changes.
     */
    private void obd2ConfigInit() {
        final MainMaterialActivity activity=(MainMaterialActivity)getActivity();
        if(activity==null) return;
            if(activity.talmefenService!=null && activity.talmefenService.isConnected()) {
                if(activity.talmefenService!=null && activity.talmefenService.getOBDConfigDisabled()) {
                    binding.tvOBD2ConfigDisabled.setText(R.string.obd_config_disabled_message);
                    binding.tvOBD2ConfigDisabled.setVisibility(View.VISIBLE);
                    binding.llOBD2ConfigContainer.setVisibility(View.GONE);
                } else {
                    binding.tvOBD2ConfigDisabled.setVisibility(View.GONE);
                    binding.llOBD2ConfigContainer.setVisibility(View.VISIBLE);
                    // adapterAddress is captured by the turn-on receiver below and keeps this
                    // call's value even after a new device is picked.
                    useAdapter = activity.sPref.getBoolean("useOBD2Adapter", false);
                    String adapterAddress = activity.sPref.getString("OBD2AdapterAddress", "");
                    binding.cbUseOBD2.setChecked(useAdapter);
                    // Toggling saves the flag and restarts the service; the no-device hint appears
                    // only when the adapter is on and nothing has been picked since the list was
                    // built.
                    binding.cbUseOBD2.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        useAdapter = isChecked;
                        binding.rgOBD2DevicesList.setEnabled(useAdapter);
                        binding.tvNoDeviceSelected.setVisibility(useAdapter && selectedMAC == null ? View.VISIBLE : View.GONE);
                        SharedPreferences.Editor ed = activity.sPref.edit();
                        ed.putBoolean("useOBD2Adapter", useAdapter);
                        ed.apply();
                        activity.restartService();
                    });
                    // getDefaultAdapter returns null on devices without Bluetooth; the section
                    // then shows a message instead of the controls.
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null) {
                        binding.tvOBD2ConfigDisabled.setText(R.string.no_bluetooth_adapter);
                        binding.tvOBD2ConfigDisabled.setVisibility(View.VISIBLE);
                        binding.llOBD2ConfigContainer.setVisibility(View.GONE);
                        return;
                    }
                    // On Android 12 (S) and newer without BLUETOOTH_CONNECT, only the request
                    // button is shown, and the list stays empty until the result for code 300
                    // arrives.
                    if (bluetoothAdapter.isEnabled()) {
                        binding.tvBluetoothDisabled.setVisibility(View.GONE);
                        binding.bTurnOnBluetooth.setVisibility(View.GONE);
                        binding.tvNoBluetoothDevices.setVisibility(View.GONE);
                        binding.bAddBluetoothDevice.setVisibility(View.VISIBLE);
                        selectedMAC = null;
                        binding.rgOBD2DevicesList.removeAllViews();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            binding.bRequestBluetoothPermission.setVisibility(View.VISIBLE);
                        } else updateBluetoothDevicesList(bluetoothAdapter, activity, adapterAddress);
                    } else {
                        binding.tvNoBluetoothDevices.setVisibility(View.VISIBLE);
                        binding.tvBluetoothDisabled.setVisibility(View.VISIBLE);
                        binding.bTurnOnBluetooth.setVisibility(View.VISIBLE);
                        binding.bAddBluetoothDevice.setVisibility(View.GONE);
                        binding.bRequestBluetoothPermission.setVisibility(View.GONE);
                    }
                    // Code 300 routes the answer to the Bluetooth case in
                    // onRequestPermissionResult.
                    binding.bRequestBluetoothPermission.setOnClickListener(v -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 300);
                    });
                    // The receiver is registered once, before the enable request; on STATE_ON it
                    // fills the list (asking for BLUETOOTH_CONNECT first on Android 12+), hides
                    // the button and unregisters itself. Other state changes leave it registered.
                    binding.bTurnOnBluetooth.setOnClickListener(v -> {
                        if (turnOnBluetoothReceiver == null) {
                            turnOnBluetoothReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    Bundle extras = intent.getExtras();
                                    if (extras == null) return;
                                    // An intent without EXTRA_STATE reads as 0, which is not
                                    // STATE_ON, so it is ignored.
                                    if (extras.getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_ON) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                            binding.bRequestBluetoothPermission.setVisibility(View.VISIBLE);
                                            if (getActivity() != null)
                                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 300);
                                        } else {
                                            updateBluetoothDevicesList(bluetoothAdapter, activity, adapterAddress);
                                        }
                                        binding.bTurnOnBluetooth.setVisibility(View.GONE);
                                        activity.unregisterReceiver(turnOnBluetoothReceiver);
                                        turnOnBluetoothReceiver = null;
                                    }
                                }
                            };
                            activity.registerReceiver(turnOnBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                        }
                        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                    });
                    // Picking a device saves the address from its tag and restarts the service;
                    // findViewById gives null for a cleared selection (checkedId -1), and that
                    // case is ignored.
                    binding.rgOBD2DevicesList.setOnCheckedChangeListener((group, checkedId) -> {
                        final RadioButton rb = binding.rgOBD2DevicesList.findViewById(checkedId);
                        if (rb == null) return;
                        selectedMAC = (String) rb.getTag();
                        binding.tvNoDeviceSelected.setVisibility(View.GONE);
                        final SharedPreferences.Editor ed = activity.sPref.edit();
                        ed.putString("OBD2AdapterAddress", selectedMAC);
                        ed.apply();
                        activity.restartService();
                    });
                }
            } else {
                binding.tvOBD2ConfigDisabled.setText(R.string.obd2_config_connection_needed);
                binding.tvOBD2ConfigDisabled.setVisibility(View.VISIBLE);
                binding.llOBD2ConfigContainer.setVisibility(View.GONE);
            }
    }
    /**
     * Adds one radio button per bonded device, with ids counting from 1, the address as tag, and
     * checked when it equals the saved address. It appends without clearing the group;
     * obd2ConfigInit clears it before its own call. On Android 12+ without BLUETOOTH_CONNECT, it
     * hides the request button and returns.
     */
    void updateBluetoothDevicesList(BluetoothAdapter bluetoothAdapter,MainMaterialActivity activity,String adapterAddress) {
        binding.bRequestBluetoothPermission.setVisibility(View.GONE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(activity,Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED) return;
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            int id = 1;
            for (BluetoothDevice device : pairedDevices) {
                final RadioButton rb = new RadioButton(activity);
                rb.setText(device.getName());
                rb.setTag(device.getAddress());
                rb.setId(id++);
                // The theme-aware getColor exists from API 23 (M); older versions use the
                // deprecated single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    rb.setTextColor(getResources().getColor(android.R.color.primary_text_light, activity.getTheme()));
                else
                    rb.setTextColor(getResources().getColor(android.R.color.primary_text_light));
                if (adapterAddress != null && adapterAddress.equals(device.getAddress()))
                    rb.setChecked(true);
                binding.rgOBD2DevicesList.addView(rb);
            }
            binding.rgOBD2DevicesList.setVisibility(View.VISIBLE);
            binding.tvNoBluetoothDevices.setVisibility(View.GONE);
        } else {
            binding.rgOBD2DevicesList.setVisibility(View.GONE);
            binding.tvNoBluetoothDevices.setVisibility(View.VISIBLE);
        }
    }
    /**
     * A receiver still waiting for Bluetooth is unregistered when the fragment stops, so after
     * returning the turn-on button must be tapped again to register it.
     */
    @Override
    public void onStop() {
        super.onStop();
        MainMaterialActivity activity=(MainMaterialActivity)getActivity();
        if(activity==null) return;
        if(turnOnBluetoothReceiver!=null) {
            activity.unregisterReceiver(turnOnBluetoothReceiver);
            turnOnBluetoothReceiver=null;
        }
    }

    /**
     * Fills the OBD2 block and sets the currency symbol from the first unit; with no units, the
     * label keeps its current text.
     */
    void onServiceConnected() {
        obd2ConfigInit();
        MainMaterialActivity activity=(MainMaterialActivity)getActivity();
        if(activity==null || activity.talmefenService==null) return;
        ArrayList<TAUnit> units=activity.talmefenService.getUnits();
        if(units.size()>0) {
            binding.tvCurrency.setText(CommonFunctions.getCurrencySymbolId(units.get(0)));
        }
    }

    /**
     * Main-thread handler, used only to repost getCurrency.
     */
    private final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * Sets the notification currency label from the first unit's currency, or empty when there are
     * no units. Until both the activity and the service exist, it reposts itself every 100 ms with
     * no limit on attempts.
     */
    private final Runnable getCurrency=new Runnable() {
        @Override
        public void run() {
            MainMaterialActivity activity=(MainMaterialActivity)getActivity();
            if(activity!=null && activity.talmefenService!=null) {
                String currencyId="";
                Iterator<TAUnit> units=activity.talmefenService.getUnits().iterator();
                if(units.hasNext()) currencyId=units.next().currency;
                binding.tvNotifyCurrency.setText(currencyId);
            } else handler.postDelayed(this,100);
        }
    };
    /**
     * Normalises the balance threshold as typed and saves it. It calls setText on the same field,
     * which re-enters afterTextChanged; canWatch makes that nested call return at once, so each
     * edit is processed once.
     */
    private class BalanceNotifyThresholdWatcher implements TextWatcher {
        boolean canWatch = true;
        SharedPreferences sPref;

        BalanceNotifyThresholdWatcher(SharedPreferences sPref) {
            this.sPref = sPref;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!canWatch) return;
            canWatch = false;
            try {
                int beforeLen = binding.etBalanceThreshold.getText().length();
                String text = s.toString();
                boolean minusOnTop = text.indexOf('-') == 0; //Убираем замучивающие манипуляции с минусом
                // e.g. "-5" is stripped to "5" and gets its leading minus back; a minus after the
                // first character leaves the text untouched by this step.
                boolean noMoreMinusIsInText = text.indexOf('-', 1) == -1;
                if (noMoreMinusIsInText) {
                    text = text.replace("-", "");
                    if(minusOnTop) text="-"+text;
                }
                // Keeps at most two digits after the first dot and drops anything after a second
                // dot, e.g. "12.345" becomes "12.34" and "1.2.3" becomes "1.2". String.split drops
                // trailing empty parts, so "12." stays as typed.
                String[] parts = text.split("\\.");
                if (parts.length > 1) {
                    if (parts[1].length() > 2) parts[1] = parts[1].substring(0, 2);
                    text = parts[0] + "." + parts[1];
                }
                // The cursor moves by the change in length, e.g. cursor 6 in "12.345" (6 chars),
                // trimmed to 5 chars, gives 6 + (5 - 6) = 5. A result of 0 or past the end falls
                // back to one before the end.
                int selectionStart = binding.etBalanceThreshold.getSelectionStart();
                binding.etBalanceThreshold.setText(text);
                int selectionEnd = binding.etBalanceThreshold.getText().length();
                if (selectionEnd > 0) {
                    int selPos = selectionStart + (selectionEnd - beforeLen);
                    if (selPos > 0 && selPos <= binding.etBalanceThreshold.getText().length()) {
                        binding.etBalanceThreshold.setSelection(selPos);
                    } else {
                        binding.etBalanceThreshold.setSelection(binding.etBalanceThreshold.getText().length() - 1);
                    }
                }
            } catch (NumberFormatException ignored) {

            }
            // Empty text is saved as "0"; a changed value also clears NotifyBalanceSilenced.
            // canWatch is set back only after saving.
            String value = binding.etBalanceThreshold.getText().toString();
            if (value.equals("")) value = "0";
            if(!value.equals(sPref.getString("BalanceThreshold","0"))) {
                SharedPreferences.Editor ed = sPref.edit();
                ed.putString("BalanceThreshold", value);
                ed.putBoolean("NotifyBalanceSilenced", false);
                ed.apply();
            }
            canWatch = true;
        }

    }
    /**
     * AndroidX requires registerForActivityResult before the fragment is created, hence these
     * field initialisers; the request code passed through tells onNotificationSoundChosen which
     * spinner the pick belongs to.
     */
    private final ActivityResultLauncher<Unit> chooseNotificationSoundContract=registerForActivityResult(new ChooseNotificationSoundContract(),it->onNotificationSoundChosen(READ_EXTERNAL_STORAGE_RESULT_NOTIFICATION,it));
    private final ActivityResultLauncher<Unit> chooseNotificationSoundContractNear=registerForActivityResult(new ChooseNotificationSoundContract(),it->onNotificationSoundChosen(READ_EXTERNAL_STORAGE_RESULT_NOTIFICATION_NEAR,it));
    /**
     * A URI backed by an existing file is saved with id -1 and announced. A SecurityException with
     * the storage permission denied leads to the permission dialog, whose "no" resets the spinner.
     * not_found or a cancelled pick (null) resets the spinner to the saved sound.
     */
    private void onNotificationSoundChosen(int requestCode, Uri uri) {
        if(uri!=null) {
            MainMaterialActivity activity = (MainMaterialActivity)getActivity();
            if(activity==null) return;
            NotificationUriCheckResult result=checkNotificationSoundPermission(uri);
            if(result!=null) {
                switch (result) {
                    case ok:
                        String uriString=uri.toString();
                        SharedPreferences.Editor ed=activity.sPref.edit();
                        if(requestCode==READ_EXTERNAL_STORAGE_RESULT_NOTIFICATION) {
                            ed.putInt("notification_id", -1);
                            ed.putString("notification_uri", uriString);
                        } else {
                            ed.putInt("notification_near_id", -1);
                            ed.putString("notification_near_uri", uriString);
                        }
                        ed.apply();
                        activity.sendBroadcast(new Intent("RU.TALMEFEN.NOTIFICATION_SOUNDS_CHANGED"));
                        break;
                    case security:
                        // If the permission is already granted, nothing is shown or saved, and the
                        // spinner stays on the custom entry.
                        if(ContextCompat.checkSelfPermission(activity,Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED) {
                            new AlertDialog.Builder(activity)
                                    .setMessage(R.string.notification_sound_permission_required)
                                    .setPositiveButton(R.string.yes,(dialog,which)->{
                                        notificationUri=uri;
                                        ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},requestCode);
                                    })
                                    .setNegativeButton(R.string.no,(dialog,which)->resetNotificationSoundSpinner(requestCode==READ_EXTERNAL_STORAGE_RESULT_NOTIFICATION_NEAR,false))
                                    .create().show();
                        }
                        break;
                    case not_found:
                        resetNotificationSoundSpinner(requestCode==READ_EXTERNAL_STORAGE_RESULT_NOTIFICATION_NEAR,false);
                        break;
                }
            }
        } else resetNotificationSoundSpinner(requestCode==READ_EXTERNAL_STORAGE_RESULT_NOTIFICATION_NEAR,false);
    }
    /**
     * Receives permission results passed on by the activity. Code 300 refills the device list on
     * grant and does nothing otherwise. The storage codes save the URI held in notificationUri as
     * that spinner's custom sound on grant, and otherwise reset that spinner; an empty
     * grantResults counts as denied.
     */
    void onRequestPermissionResult(MainMaterialActivity activity, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 300:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    String selectedOBD2Address = activity.sPref.getString("OBD2AdapterAddress", "");
                    if (defaultAdapter != null) updateBluetoothDevicesList(defaultAdapter, activity, selectedOBD2Address);
                }
                break;
            case READ_EXTERNAL_STORAGE_RESULT_NOTIFICATION: //фонограмма для обычных заказов
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences.Editor ed=activity.sPref.edit();
                    ed.putInt("notification_id",-1);
                    ed.putString("notification_uri",notificationUri.toString());
                    ed.apply();
                } else resetNotificationSoundSpinner(false,false);
                break;
            case READ_EXTERNAL_STORAGE_RESULT_NOTIFICATION_NEAR:
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences.Editor ed=activity.sPref.edit();
                    ed.putInt("notification_near_id",-1);
                    ed.putString("notification_near_uri",notificationUri.toString());
                    ed.apply();
                } else resetNotificationSoundSpinner(true,false);
                break;
        }
    }
    /**
     * Selects the entry for the saved id, e.g. id 1 gives position 0. A saved id of -1 selects the
     * custom entry 12 only when enableCustomUri is true; the rejection paths pass false, so the
     * spinner stays where it is while a custom URI is still saved. The false argument turns
     * animation off.
     */
    private void resetNotificationSoundSpinner(boolean fromNearOrders, boolean enableCustomUri) {
        MainMaterialActivity activity=(MainMaterialActivity)getActivity();
        if(activity==null) return;
        if(fromNearOrders) {
            int id=activity.sPref.getInt("notification_near_id",2);
            if(id!=-1) binding.spNotificationSoundNear.setSelection(id-1,false);
            else if(enableCustomUri) binding.spNotificationSoundNear.setSelection(12,false);
        } else {
            int id=activity.sPref.getInt("notification_id",1);
            if(id!=-1) binding.spNotificationSound.setSelection(id-1,false);
            else if(enableCustomUri) binding.spNotificationSound.setSelection(12,false);
        }
    }
}
