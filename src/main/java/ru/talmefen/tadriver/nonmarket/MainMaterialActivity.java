/*
 * Runs the driver app's single screen. It applies the stored language, font scale and colour
 * scheme, and it sets up map tile storage. Without Play Services it also creates a periodic sync
 * account. It binds to TalmefenService on every resume and unbinds on every pause. Once connected,
 * it registers itself as the service's callback and shows the login or main fragment based on
 * saved preferences. Service events go to the fragment that matches currentMode, so currentMode
 * and the mainFragment and loginFragment fields must stay in step. The activity also runs a
 * hold-to-alarm touch gesture, the exit and logout flows that queue "program_off" commands in
 * DBAdapter, and the update banner for both the store and non-store update paths.
 */
package ru.talmefen.tadriver.nonmarket;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainMaterialActivity extends CallerActivity implements TalmefenService.TalmefenServiceCallbacks {
	final static String ourTileServer = "http://tiles.example/1/osm-map/";
	static final String BALANCE = "Balance";
	/**
	 * Fraction of the width and height at each screen edge where a touch cannot start the alarm.
	 * With 0.1 on a 1080 px wide screen, only touches with x between 108 and 972 count.
	 */
	public static final float ALARM_DEAD_ZONE = 0.1f;
	/**
	 * Start value handed to CountdownToZeroThread for the alarm hold. Its tick callbacks vibrate
	 * and its finish callback raises the alarm.
	 */
	public static final int ALARM_TOUCH_DELAY = 3;
	static final String PASSWORD = "password";
	static final String LOGIN = "login";
	/**
	 * Key used both to register with setCallback and to unregister with removeCallback, so the two
	 * calls must use the same value.
	 */
	public static final String ACTIVITY_ID = "MA";
	static final String COLOR_SCHEME = "color_schema";
	static final String CURRENT_FRAGMENT_OPTION = "currentFragment";
	static final String IS_PHOTO_FRAGMENT_SHOWN = "is_photo_fragment_shown";
	/**
	 * The account name and type make up the sync account built by CreateSyncAccount, and AUTHORITY
	 * is the provider those ContentResolver sync calls target.
	 */
	public static final String ACCOUNT = "Data sync account";
	public static final String AUTHORITY = "ru.talmefen.tadriver.nonmarket.provider";
	public static final String ACCOUNT_TYPE = "talmefen.ru";
	
	static final String OBD2_IS_ENABLED = "useOBD2Adapter";
	static final String OBD2_ADAPTER_ADDRESS = "OBD2AdapterAddress";
	static final String OBD2_PROTOCOL = "OBD2Protocol";
	static final String NOTIFICATION_MODE = "notification_mode";
	static final int NOTIFICATION_MODE_DEFAULT = 0;
	static final int NOTIFICATION_MODE_OPEN = 1;
	static final int NOTIFICATION_MODE_NOTIFY = 2;
	static final int NOTIFICATION_MODE_SOUND = 3;
	static final int NOTIFICATION_SOUNDS_COUNT = 12;
	/**
	 * Values stored under COLOR_SCHEME. Night is the fallback whenever the preference is missing.
	 */
	static final int SCHEME_DAY = 0;
	static final int SCHEME_NIGHT = 1;
	static final String NOTIFY_LOW_BALANCE = "NotifyBalanceEnabled";
	static final String NOTIFY_LOW_SHIFT = "NotifyShiftEnabled";
	static final String NOTIFY_LOW_SHIFT_THRESHOLD = "ShiftThreshold";
	static final String SHIFT_END = "ShiftEnd";
	static final String NOTIFY_LOW_SHIFT_SILENCED = "NotifyShiftSilenced";
	static final String NOTIFY_LOW_BALANCE_SILENCED = "NotifyBalanceSilenced";
	static final String NOTIFY_LOW_BALANCE_THRESHOLD = "BalanceThreshold";
	/**
	 * Private preferences file "TADRIVER", holding credentials, login flags, theme, font scale,
	 * OBD2 settings and server addresses.
	 */
	SharedPreferences sPref;
	ServiceConnection sConn;
	Intent serviceIntent;
	Account mAccount;
	Context appContext;
	AlertDialog alert;
	PowerManager mPm;
	/**
	 * Dim wake lock that is acquired in onResume and released in onPause.
	 */
	PowerManager.WakeLock mWakeLock;
	CheckUpdateGooglePlay updateChecker;
	Button installUpdate;
	TextView updateMessage;
	View updateLayout;
	Button updateLater;
	CheckUpdateGooglePlay.UpdateStatus updateStatus;

	int screenHeight;
	int screenWidth;

	/**
	 * Which screen is shown. It starts as NONE so that the first service connection can choose
	 * login or main, and only switchMode changes it.
	 */
	CurrentMode currentMode = CurrentMode.NONE;
	/**
	 * When false, dispatchTouchEvent skips the alarm gesture and only dispatches the event.
	 */
	boolean canCallAlarm = true;
	boolean inKioskMode = false;
	/**
	 * -1 means there is no order to open. onNewIntent resets it to -1 once MainFragment has shown
	 * the order.
	 */
	long takeOrderId = -1;
	/**
	 * Created while the activity is constructed, so its posted tasks run on that thread's looper.
	 * Used for the delayed rebind and for the login status message.
	 */
	Handler handler = new Handler();
	TalmefenService talmefenService = null;
    /**
     * Font scale percent read in onCreate. onResume compares it with the stored value and restarts
     * the activity when they differ.
     */
    int fontScaleOnCreate = 100;
    /**
     * Scheme applied in onCreate. A different stored scheme found in onResume also restarts the
     * activity.
     */
    int selected_schema;
    /**
     * Written by onSaveInstanceState and read back in onCreate.
     */
    String currentFragment = "";
    String showFragment = "";
	MainFragment mainFragment;
	LoginFragment loginFragment;
	/**
	 * Time of an alarm-eligible ACTION_DOWN. 0 means no gesture is being tracked, and ACTION_MOVE
	 * checks distance only while this is positive.
	 */
	long touchStart = 0;
	CountdownToZeroThread touchThread;
	/**
	 * Raw screen coordinates of the touch-down. Moves are measured from them, and they are passed
	 * to startAlarm.
	 */
	float touchX = 0;
	float touchY = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Bind, unbind and stop calls all go through the application context, and unbinding must
		// use the same context that bound.
		appContext = this.getApplicationContext();
		if (savedInstanceState != null) {
			currentFragment = savedInstanceState.getString(CURRENT_FRAGMENT_OPTION);
		}

		sPref = getSharedPreferences ("TADRIVER", Context.MODE_PRIVATE);
		// The instanceof check installs the handler only once, so recreated activities do not
		// stack new handlers.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		}
		super.onCreate(savedInstanceState);
		// Little crutch to be able to switch language on-fly
		String newLanguage = sPref.getString("language", "auto");
		// Switches language when "auto" is set but the configured locale differs from the system
		// default, or when an explicit code such as "en" differs from the configured language.
		// Otherwise nothing changes.
		if ((newLanguage.equals("auto") && !getResources().getConfiguration().locale.equals(Locale.getDefault())) ||
				!newLanguage.equals("auto") && !getResources().getConfiguration().locale.getLanguage().equals(newLanguage))
			CommonFunctions.switchLanguage(this, newLanguage);
		// Stored as a percent: 115 gives fontScale 1.15, and scaledDensity becomes 1.15 × density,
		// so sp-sized text grows by 15%.
		fontScaleOnCreate = sPref.getInt("fontScale", 100);
		float fontScale = fontScaleOnCreate / 100f;
		Configuration configuration = getResources().getConfiguration();
		configuration.fontScale = fontScale;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		metrics.scaledDensity = configuration.fontScale * metrics.density;
		// Applied to the base context's resources before setContentView, so the layout is inflated
		// with the new scale.
		getBaseContext().getResources().updateConfiguration(configuration, metrics);
        // Get token
        FirebaseApp.initializeApp(this);
        // The token arrives asynchronously, possibly after onCreate returns, and is stored under
        // "firebase_token".
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
			SharedPreferences.Editor editor = sPref.edit();
			editor.putString("firebase_token", token);
			editor.apply();
		});

		// osmdroid keeps its files and tile cache in app-internal storage, and the user agent set
		// here goes with its tile requests.
		File osmPath = new File(getFilesDir(), "osmdroid");
		//noinspection ResultOfMethodCallIgnored
		osmPath.setWritable(true);
		org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(osmPath);
		org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(new File(getFilesDir(), "osmdroid/tiles"));
		org.osmdroid.config.Configuration.getInstance().setUserAgentValue("ru.talmefen.tadriver");

		// Without Play Services, data sync runs through the sync adapter: the account is made
		// syncable, set to sync automatically, and polled every 180 seconds.
		if (!CommonFunctions.checkPlayServices(this)) {
			// There is no Google Play Services.
			// Create a new dummy account for sync adapter
			Log.d("TADRIVER", "Google play services unavailable. Push notifications will not be used");
			mAccount = CreateSyncAccount(this);
			ContentResolver.setIsSyncable(mAccount, AUTHORITY, 1);
			ContentResolver.setSyncAutomatically(mAccount, AUTHORITY, true);
			ContentResolver.addPeriodicSync(mAccount, AUTHORITY, Bundle.EMPTY, 180);
		}
		// Здесь нужно получать данные, с которыми запущена активность
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Missing extras fall back to -1 for OrderId, false for kiosk mode and an empty string
			// for showFragment.
			takeOrderId = extras.getLong("OrderId", -1);
			inKioskMode = extras.getBoolean("inKioskMode", false);
			showFragment = extras.getString("showFragment", "");
		}
		// Keeps the screen on while this window is visible. onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mPm = (PowerManager) getSystemService(POWER_SERVICE);
		if (mPm != null) {
			// Only created here; it is held between onResume and onPause.
			mWakeLock = mPm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tadriver:wake_lock");
		}

		// The theme must be set before setContentView so the inflated views pick it up.
		selected_schema = sPref.getInt(COLOR_SCHEME, SCHEME_NIGHT);
		CommonFunctions.setCurrentTheme(this, selected_schema);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// setStatusBarColor exists only from Lollipop on, so older devices keep the theme's
			// status bar.
			getWindow().setStatusBarColor(Color.BLACK);
		}
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		setContentView(R.layout.root_layout);
		// Removes a test (mock) GPS provider if one is registered. The security and
		// illegal-argument failures that removeTestProvider can throw are logged and otherwise
		// ignored.
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (null != locationManager) {
			try {
				Log.d("TADRIVER", "Removing Test providers");
				locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
			} catch (SecurityException e) {
				Log.d("TADRIVER", "Got security exception in removing test  provider");
			} catch (IllegalArgumentException e) {
				Log.d("TADRIVER", "Got illegal argument exception in removing test  provider");
			}
		}
		serviceIntent = new Intent(this, TalmefenService.class);
		sConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is the service's local binder, so the cast yields the service
				// instance directly.
				talmefenService = ((TalmefenService.ServiceBinder) binder).getService();
                talmefenService.setCallback(ACTIVITY_ID, MainMaterialActivity.this);
				boolean needTryAuthorize = false;
				// On the first connection (NONE), the app goes straight to main only if
				// save_password is "1" and login_successful is true; otherwise it shows login. A
				// rebind while in MAIN only re-authorizes, and LOGIN and GET_PASSWORD do nothing
				// here.
				switch (currentMode) {
					case NONE:
						boolean password_saved = sPref.getString("save_password", "").equals("1");
						boolean login_successful = sPref.getBoolean("login_successful", false);
						if (!password_saved || !login_successful) {
							switchMode(CurrentMode.LOGIN);
						} else {
							switchMode(CurrentMode.MAIN);
							// Runs after talmefenService is set, so the "program_on" command
							// carries the service's corrected timestamp and current order id, and
							// is also sent through the service.
							sendProgramIsOn();
							needTryAuthorize = true;
                        }
                        break;
					case MAIN:
						needTryAuthorize = true;
						break;
                }
				if (needTryAuthorize) {
                    // Same start call as tryAuthorize: OBD2 settings, stored credentials, kiosk
                    // flag and server addresses. The finished order is cleared afterwards.
                    CommonFunctions.startDistanceService(MainMaterialActivity.this, sPref.getBoolean(OBD2_IS_ENABLED, false),
                            sPref.getString(OBD2_ADAPTER_ADDRESS, ""), sPref.getInt(OBD2_PROTOCOL, 0), 500, true,
                            sPref.getString(LOGIN, ""), sPref.getString(PASSWORD, ""), inKioskMode, CommonFunctions.LoadIPFromSPrefs(sPref));
                    talmefenService.setFinishedOrder(null);
				}
                // MainFragment receives the service reference each time the binding is made,
                // including right after switchMode(MAIN) above.
                if (currentMode == CurrentMode.MAIN && null != mainFragment)
					mainFragment.onServiceConnected(talmefenService);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Runs only when the connection drops unexpectedly. Every callback and helper that
				// checks talmefenService for null then skips its service work.
				talmefenService = null;
			}
		};
		updateLayout = findViewById(R.id.llUpdate);
		updateMessage = findViewById(R.id.updateMessage);
		installUpdate = findViewById(R.id.bApplyUpdate);
		// Listeners are attached only when the banner views exist in the layout.
		if (null != installUpdate) {
			installUpdate.setOnClickListener(v -> applyUpdate());
		}
		updateLater = findViewById(R.id.bUpdateLater);
		if (null != updateLater)
			updateLater.setOnClickListener(v -> {
				// Postponing applies only outside store mode, where updateDownloaded makes this
				// button visible.
				if (!talmefenService.getPlayMarketMode()) {
					talmefenService.updateLater();
					updateLayout.setVisibility(View.GONE);
				}
			});

		// Routes the back key through backPressed so MainFragment can handle it while it is shown.
		getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				backPressed();
			}
		});
	}

	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		// Extras of an intent delivered to the already running activity, such as the one built by
		// restartActivity.
		Bundle extras = intent.getExtras();
		if (null != extras) {
			// Overwritten on every intent with extras, so an intent without the flag turns kiosk
			// mode off.
			inKioskMode = extras.getBoolean("inKioskMode", false);
			if (extras.getBoolean("reconnect", false)) {
				restartService();
			}
			if (extras.getBoolean("showOrders", false)) {
				if (currentMode == CurrentMode.MAIN && mainFragment != null)
					mainFragment.showOrdersList();
			}
			// The order opens at once only in MAIN with a fragment; otherwise takeOrderId keeps
			// the id.
			takeOrderId = extras.getLong("OrderId", -1);
			if (takeOrderId != -1) {
				if (currentMode == CurrentMode.MAIN && mainFragment != null) {
					mainFragment.showCurrentOrder(takeOrderId);
					takeOrderId = -1;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the keep-screen-on flag set in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is removed before unbinding so the service stops calling into a paused
		// activity. The binding made in onResume goes even before the service has connected.
		// unbindService throws when the connection is no longer bound, and that is ignored.
		if (null != appContext) {
			if (null != talmefenService)
				talmefenService.removeCallback (ACTIVITY_ID);
			try {
				appContext.unbindService(sConn);
			} catch (RuntimeException ignored) {

			}
			talmefenService = null;
		}
		if (null != mWakeLock)
			try {
				mWakeLock.release();
			} catch (Exception ignored) {
			}
	}

	@Override
	protected void onResume() {
		Log.d("TDRIVER MAIN ACTIVITY", "onResume()");
		if (null != mWakeLock) {
			// Acquired without a timeout; only the release in onPause ends it.
			mWakeLock.acquire();
		}
		if (null != sConn && null != serviceIntent && null != appContext) {
			// Rebinds on every resume, and onServiceConnected then registers this activity as the
			// callback again.
			appContext.bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
		}
        // A font scale changed elsewhere (for example in settings) differs from the one applied in
        // onCreate. The activity restarts with credentials, kiosk flag and server addresses so the
        // new scale takes effect.
        if (sPref.getInt("fontScale", 100) != fontScaleOnCreate) {
            ArrayList<String> ips = CommonFunctions.LoadIPFromSPrefs(sPref);
            CommonFunctions.restartActivity(this, sPref.getString(LOGIN, ""),
                    sPref.getString(PASSWORD, ""), inKioskMode, ips);
        }

		// Screen size is read on each resume so the alarm dead zone follows the current
		// orientation.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
        super.onResume();
        // A changed colour scheme restarts the activity the same way, because the theme is only
        // applied in onCreate.
        if (selected_schema != sPref.getInt(COLOR_SCHEME, SCHEME_NIGHT)) {
            ArrayList<String> ips = CommonFunctions.LoadIPFromSPrefs(sPref);
            CommonFunctions.restartActivity(this, sPref.getString(LOGIN, ""),
                    sPref.getString(PASSWORD, ""), inKioskMode, ips);
        }
	}

	/**
	 * Builds the fixed account from ACCOUNT and ACCOUNT_TYPE and tries to add it with no password
	 * or user data. The result of addAccountExplicitly is not checked, so the same Account object
	 * is returned whether it was just added or already existed.
	 */
	public static Account CreateSyncAccount(Context context) {
		// Create the account type and default account
		Account newAccount = new Account(ACCOUNT, ACCOUNT_TYPE);
		// Get an instance of the Android account manager
		AccountManager accountManager =
				(AccountManager) context.getSystemService(ACCOUNT_SERVICE);
		if (accountManager != null) {
			/*
			 * Add the account and account type, no password or user data
			 */
			accountManager.addAccountExplicitly(newAccount, null, null);
		}
		return newAccount;
	}

	@Override
	public void onServerStatusChanged(TalmefenService.ServiceConnectionStatus status) {
		// Like most service callbacks below, this forwards to MainFragment only while currentMode
		// is MAIN and the fragment exists; in any other mode the event is dropped.
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onServerStatusChanged(status);
	}

	@Override
	public void onCurrentOrderChanged(Order newOrder) {
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onCurrentOrderChanged(newOrder);
	}

	@Override
	public void onOrdersListChanged() {
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onOrdersListChanged();
	}

	@Override
	public void onServerMessage(int code, Object message) {
		// The only callback that also reaches LoginFragment, so server replies during login are
		// delivered to the login screen.
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onServerMessage(code, message);
		else if (currentMode == CurrentMode.LOGIN && null != loginFragment)
			loginFragment.onServerMessage(code, message);
	}

	@Override
	public void onOrderStatusChange(int newStatus) {
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onOrderStatusChange(newStatus);
	}

	@Override
	public void onIdleWaitingThreshold(int thresholdCode) {
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onIdleWaitingThreshold(thresholdCode);
	}

	@Override
	public void onDistanceUpdate(float totalDistance, Location currentLocation, int currentSatellites, String GPSProvider) {
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onDistanceUpdate(totalDistance, currentLocation, currentSatellites, GPSProvider);
	}

	@Override
	public void onDistanceError(int code, String error) {
		// Distance error code 8, in MAIN mode only, asks for fine location permission with request
		// code 1. The answer comes back through onRequestPermissionsResult to MainFragment.
		if (code == 8 && currentMode == CurrentMode.MAIN)
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
	}

	@Override
	public void onUnreadMessagesChanged(int messageCount) {
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onUnreadMessagesChanged(messageCount);
	}

	@Override
	public void onGPSStatusChanged(boolean gpsOn, boolean mockDetected) {
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onGPSStatusChanged(gpsOn, mockDetected);
	}

	@Override
	public void onNewOrderDialogWillBeShown() {
		if (currentMode == CurrentMode.MAIN && null != mainFragment) {
			mainFragment.onNewOrderDialogWillBeShown();
		}
	}

	@Override
	public void onCarsListChanged(long lastSelectedCarId) {
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onCarsListChanged(lastSelectedCarId);
	}

	@Override
	public void onOrderChanged(Order order) {
		if (currentMode == CurrentMode.MAIN && null != mainFragment) {
			mainFragment.onOrderChanged(order);
		}
	}

	@Override
	public void onWaitingForReceipt() {
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onWaitingForReceipt();
	}

	@Override
	public void onStopWaitingForReceipt() {
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onStopWaitingForReceipt();
	}

	@Override
	public void onReceipt(String receipt) {
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onReceipt(receipt);
	}

	@Override
	public void onWorkingStatusChanged(WorkingStatus workingStatus) {
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onWorkingStatusChanged(workingStatus);
	}

	@Override
	public void onUpdateAvailable(String version) {
		// The update banner shows when the service is unbound or has no current order; during an
		// order the notice is not shown.
		if (talmefenService == null || talmefenService.getCurrentOrder() == null) {
			updateDownloaded(version);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes the request code through, for example 1 from onDistanceError, so MainFragment can
		// match its own requests.
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
        // MainFragment sees every touch before the alarm logic, even when the alarm gesture is
        // disabled.
        if (currentMode == CurrentMode.MAIN && null != mainFragment)
            mainFragment.onTouchEvent(event);
		if (!canCallAlarm)
			return super.dispatchTouchEvent(event);
		// getActionMasked removes the pointer index bits, so the comparisons below also work for
		// multi-touch events.
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touchX = event.getRawX();
			touchY = event.getRawY();
			// On a 1080×1920 screen with a 0.1 dead zone, a down touch counts only for x between
			// 108 and 972 and y between 192 and 1728. A touch at (50, 900) starts nothing.
			if (touchX > screenWidth * ALARM_DEAD_ZONE && touchX < screenWidth * (1 - ALARM_DEAD_ZONE) &&
					touchY > screenHeight * ALARM_DEAD_ZONE && touchY < screenHeight * (1 - ALARM_DEAD_ZONE)) {

				touchStart = System.currentTimeMillis();
				// Each tick vibrates the current count of pulses, and finish raises the alarm at
				// the touch-down point unless the thread was interrupted first.
				touchThread = new CountdownToZeroThread(ALARM_TOUCH_DELAY, new CountdownToZeroThread.Callback() {
					@Override
					public void finish() {
						startAlarm(touchX, touchY);
					}

					@Override
					public void tick(long count) {
                        Log.d("TADRIVER", "tick: " + count);
                        // A count of 0 would produce an empty pattern array, so no vibration is
                        // made.
                        if (count == 0) {
                            return;
                        }
                        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        // Each tick vibrates `count` short pulses. The array alternates pauses
                        // and pulses, starting with a 0 ms pause. For count 3 it is {0, 50, 150,
                        // 50, 150, 50}: three 50 ms buzzes with 150 ms gaps and no trailing gap.
                        long[] pattern = new long[(int) count * 2];
                        pattern[0] = 0;
                        for (int i = 0; i < (int) count; i++) {
                            pattern[2 * i + 1] = 50;
                            if (i < count - 1)
                                pattern[2 * i + 2] = 150;
                        }
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            v.vibrate(VibrationEffect.createWaveform(pattern, -1));
                        } else {
                            v.vibrate(pattern, -1);
						}
					}
				});
				touchThread.start();
			}
		}
		// Moving more than 50 px from the down point cancels the hold. From (500, 800), a move to
		// (530, 840) is exactly 50 and continues, while (540, 840) is about 56.6 and cancels.
		if (action == MotionEvent.ACTION_MOVE && touchStart > 0) {
			float newX = event.getRawX();
			float newY = event.getRawY();
			if ((Math.sqrt(Math.pow((newX - touchX), 2) + Math.pow((newY - touchY), 2))) > 50) {
				touchStart = 0;
				touchThread.interrupt();
			}
		}
		// Lifting the finger always ends the gesture and drops the thread, whether or not a
		// countdown was started.
		if (action == MotionEvent.ACTION_UP) {
			touchStart = 0;
			if (null != touchThread) {
				touchThread.interrupt();
				touchThread = null;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	void startAlarm(float X, float Y) {
		Log.d("TADRIVER", "alarm!");
		// Needs a bound service whose alarm is enabled. It then starts the alarm at the given
		// point and confirms with one 500 ms vibration after a 0 ms pause.
		if (null != talmefenService) {
			if (!talmefenService.getAlarmEnabled())
				return;
			talmefenService.startAlarm(X, Y);
			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			long[] pattern = {0, 500};
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				v.vibrate(VibrationEffect.createWaveform(pattern, -1));
			} else {
				v.vibrate(pattern, -1);
			}
		}
	}

	Order getCurrentOrder() {
		// Returns null while the service is unbound.
		if (null != talmefenService)
			return talmefenService.getCurrentOrder();
		return null;
	}

	/**
	 * Sends a separate explicit copy of the intent to each receiver that matches it, in any
	 * package. From Android 8, manifest receivers of other apps do not get implicit broadcasts.
	 */
	private static void sendImplicitBroadcast(Context ctxt, Intent i) {
		PackageManager pm = ctxt.getPackageManager();
		List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);

		for (ResolveInfo resolveInfo : matches) {
			Intent explicit = new Intent(i);
			ComponentName cn =
					new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
							resolveInfo.activityInfo.name);

			explicit.setComponent(cn);
			ctxt.sendBroadcast(explicit);
		}
	}

	/**
	 * Unbinds if connected and stops the service, then rebinds 500 ms later. BIND_AUTO_CREATE
	 * creates the service again, and onServiceConnected then acts on the current mode.
	 */
	void restartService() {
		if (null != talmefenService) {
			appContext.unbindService(sConn);
			talmefenService = null;
		}
		appContext.stopService(serviceIntent);
		handler.postDelayed(() -> {
			if (null != sConn && null != serviceIntent && null != appContext) {
				appContext.bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
			}
		}, 500);
	}

	void enableGPS() {
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
				== ConnectionResult.SUCCESS) {
			// High-accuracy request with a 10000 ms interval. setAlwaysShow asks the settings
			// check to show its dialog even when location was turned off by the user.
			LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000).build();

			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

			builder.setAlwaysShow(true);
			Task<LocationSettingsResponse> result =
					LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
			result.addOnSuccessListener(this, response -> {
				// All location settings are satisfied.
			});
			result.addOnFailureListener(this, e -> {
				// Only RESOLUTION_REQUIRED is handled, by showing the system dialog with request
				// code 10; every other status code is ignored.
				switch (((ApiException) e).getStatusCode()) {
					case CommonStatusCodes.RESOLUTION_REQUIRED:
						// Location settings are not satisfied. But could be fixed by showing the
						// user a dialog.
						try {
							// Cast to a resolvable exception.
							ResolvableApiException resolvable = (ResolvableApiException) e;
							// Show the dialog by calling startResolutionForResult().
							resolvable.startResolutionForResult(
									this,
									10);
						} catch (IntentSender.SendIntentException sendEx) {
							// Ignore the error.
						}
						break;
				}
			});
		} else {
			// Without Play Services, the system location settings screen is opened instead.
			Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(gpsOptionsIntent);
		}
	}

	AlertDialog exitApp () {
		AlertDialog dialog;
		// In kiosk mode, confirming exit also broadcasts the disable action to every matching
		// receiver. The neutral button restarts the service connection instead of exiting.
		if (inKioskMode) {
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.confirm)
					.setMessage(R.string.exit_kiosk_mode)
					.setPositiveButton(R.string.exit3, (dialog1, which) -> {
						if (null != talmefenService) {
							// Order id 0 marks "no current order" in the queued "program_off
							// <seconds> <orderId>" command.
							long order_id = 0;
							if (talmefenService.getCurrentOrder() != null)
								order_id = talmefenService.getCurrentOrder().id;
							String command = String.format(Locale.getDefault(), "program_off %d %d", (int) talmefenService.getTimestampWithTimeCorrection(), order_id);
							DBAdapter db = new DBAdapter (this);
							// The command is stored in the local command table; nothing here sends
							// it directly.
							db.insertCommand(command);
							// Unregistering before the unbind keeps the service from calling back
							// into a finishing activity.
							talmefenService.removeCallback (ACTIVITY_ID);
							talmefenService = null;
						} else {
							Log.d("TADRIVER", "talmefenService is NULL!!!!!");
						}
						appContext = getApplicationContext();
						if (null != appContext) {
							// Not bound while a restart of the connection waits to bind again.
							try {
								appContext.unbindService(sConn);
							} catch (RuntimeException ignored) {
							}
						} else {
							Log.d("TADRIVER", "appContext is NULL!!!!!");
						}
						// Stopped after unbinding; the stop request is made whether or not the
						// unbind succeeded.
						stopService(serviceIntent);
						sendImplicitBroadcast(this, new Intent("ru.talmefen.kioskmode.DISABLE"));
						finish();
					})
					.setNeutralButton(R.string.restart_connection, (dialog12, which) -> restartService())
					.setNegativeButton(R.string.cancel, null)
					.create();
		} else {
			// Outside kiosk mode, exit does the same shutdown steps without the kiosk broadcast,
			// and it has no restart option.
			dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.confirm))
					.setMessage(getResources().getString(R.string.exit2))
					.setPositiveButton(R.string.yes, (dialog13, which) -> {
						if (null != talmefenService) {
							long order_id = 0;
							if (talmefenService.getCurrentOrder() != null)
								order_id = talmefenService.getCurrentOrder().id;
							String command = String.format(Locale.getDefault(), "program_off %d %d", (int) talmefenService.getTimestampWithTimeCorrection(), order_id);
							DBAdapter db = new DBAdapter (this);
							db.insertCommand(command);
							talmefenService.removeCallback (ACTIVITY_ID);
							talmefenService = null;
						} else {
							Log.d("TADRIVER", "talmefenService is NULL!!!!!");
						}
						appContext = getApplicationContext();
						if (null != appContext) {
							// Not bound while a restart of the connection waits to bind again.
							try {
								appContext.unbindService(sConn);
							} catch (RuntimeException ignored) {
							}
						} else {
							Log.d("TADRIVER", "appContext is NULL!!!!!");
						}
						stopService(serviceIntent);
						finish();
					})
					.setNeutralButton(R.string.cancel, null)
					.create();
		}
		// Shown here and returned so the caller can keep a reference, for example to dismiss it.
		dialog.show();
		return dialog;
	}

	/**
	 * Queues "program_off" and stops the service's server connection while keeping the binding. It
	 * then returns to login with no status message.
	 */
	void logout () {
		if (null != talmefenService) {
			long order_id = 0;
			if (talmefenService.getCurrentOrder() != null)
				order_id = talmefenService.getCurrentOrder().id;
			String command = String.format(Locale.getDefault(), "program_off %d %d", (int) talmefenService.getTimestampWithTimeCorrection(), order_id);
			DBAdapter db = new DBAdapter (this);
			db.insertCommand(command);
			talmefenService.stopConnection();
		} else {
			Log.d("TADRIVER", "talmefenService is NULL!!!!!");
		}

		returnToLogin("");
	}

	void fragmentResumed(Fragment fragment) {
	    if (currentMode == CurrentMode.MAIN && null != mainFragment)
            mainFragment.fragmentResumed(fragment);
    }

	enum CurrentMode {
		NONE, LOGIN, MAIN, GET_PASSWORD
	}

	/**
	 * In MAIN the fragment decides, GET_PASSWORD goes back to login, and in LOGIN or NONE the
	 * activity finishes.
	 */
	public void backPressed () {
		if (currentMode == CurrentMode.MAIN && null != mainFragment)
			mainFragment.onBackPressed();
		else if (currentMode == CurrentMode.GET_PASSWORD) {
			returnToLogin("");
		} else
			finish();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// Stored before super so the value is in the bundle that onCreate reads after recreation.
		outState.putString(CURRENT_FRAGMENT_OPTION, currentFragment);
		super.onSaveInstanceState(outState);
	}

    /**
     * Finishes this instance and starts a new one with the stored credentials, kiosk flag and
     * non-empty server addresses numbered from 1. Addresses ["A", "", "B"] become ip1 = A and ip2
     * = B. The address argument travels as showFragment.
     */
    void restartActivity(String address) {
        finish();
        Intent i = new Intent(this, this.getClass());
        i.putExtra("Login", sPref.getString(LOGIN, ""));
        i.putExtra("Password", sPref.getString(PASSWORD, ""));
        i.putExtra("inKioskMode", inKioskMode);
        ArrayList<String> ips = CommonFunctions.LoadIPFromSPrefs(sPref);
        int k = 0;
        for (int n = 0; n < ips.size(); n++) {
            if (!ips.get(n).equals("")) {
                k++;
                i.putExtra("ip" + k, ips.get(n));
            }
        }
        i.putExtra("showFragment", address);
        // These flags bring an existing instance of this activity to the front and clear the
        // activities above it.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
	
	/**
	 * Queues "program_on" before showing the main screen, and sends it too if the service is
	 * bound.
	 */
	void setAuthorized () {
        sendProgramIsOn();
        switchMode(CurrentMode.MAIN);
    }

	/**
	 * Same service start as the one in onServiceConnected, for callers that have just entered
	 * credentials.
	 */
	void tryAuthorize() {
        ArrayList<String> ips = CommonFunctions.LoadIPFromSPrefs(sPref);
        CommonFunctions.startDistanceService(MainMaterialActivity.this, sPref.getBoolean(OBD2_IS_ENABLED, false),
                sPref.getString(OBD2_ADAPTER_ADDRESS, ""), sPref.getInt(OBD2_PROTOCOL, 0), 500, true,
                sPref.getString(LOGIN, ""), sPref.getString(PASSWORD, ""), inKioskMode, ips);
    }

    /**
     * Stops the service only while bound, and clears login_successful so the next first connection
     * from NONE shows login. Sets the mode to LOGIN.
     */
    void returnToLogin(String address) {
		if (null != talmefenService && null != appContext)        
		{
			appContext.stopService(serviceIntent);
		}
		SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean("login_successful", false);
		ed.apply();
		switchMode(CurrentMode.LOGIN);
		// 100 ms later, shows the non-empty address as a status message on the login screen.
		handler.postDelayed(() -> {
			if (loginFragment != null && !address.isEmpty())
				loginFragment.showStatusMessage(address, true, false);
		}, 100);
	}

	/**
	 * Does nothing for the current mode. LOGIN and MAIN reuse a fragment the manager already
	 * holds, for example after recreation, and otherwise replace the frame's content.
	 */
	void switchMode(CurrentMode newMode) {
		if (newMode == currentMode)
			return;
		FragmentManager fragmentManager = getSupportFragmentManager();
		switch (newMode) {
			case LOGIN:
				boolean loginFragmentFound = false;
				for (Fragment f : fragmentManager.getFragments()) {
					if (f instanceof LoginFragment) {
						loginFragmentFound = true;
						loginFragment = (LoginFragment) f;
						break;
					}
				}
				if (!loginFragmentFound) {
					loginFragment = new LoginFragment();
					// commitNow attaches LoginFragment synchronously, so it is in place before
					// returnToLogin posts its status message.
					fragmentManager.beginTransaction().replace(R.id.root_layout_frame, loginFragment).commitNow();
				}
				currentMode = CurrentMode.LOGIN;
				break;
			case MAIN:
				boolean mainFragmentFound = false;
				for (Fragment f : fragmentManager.getFragments())
					if (f instanceof MainFragment) {
						mainFragmentFound = true;
						mainFragment = (MainFragment) f;
						break;
					}
				if (!mainFragmentFound) {
					mainFragment = new MainFragment();
					// commit is asynchronous, so MainFragment may not be attached yet when
					// switchMode returns.
					fragmentManager.beginTransaction().replace(R.id.root_layout_frame, mainFragment).commit();
				}
				currentMode = CurrentMode.MAIN;
				break;
			case GET_PASSWORD:
				// A new GetPasswordByPhoneFragment is created every time, with no lookup for an
				// existing one.
				fragmentManager.beginTransaction().replace(R.id.root_layout_frame, new GetPasswordByPhoneFragment()).commit();
				currentMode = CurrentMode.GET_PASSWORD;
				break;
		}
	}

	/**
	 * Callbacks for order-list screens: stop, order, reservation, registration and distance
	 * events, plus isActive.
	 */
	public interface OrdersListInterface {
		void stopsChanged (MainMaterialActivity parentActivity, boolean full_update);
		void stopInfoChanged (long stop_id, int drivers_count);
		boolean isActive ();
		void orderChanged (Order newOrder);
		void orderStatus (Order order);
		void reserveOrderStatus(int status, long order_id, int exchange_provider, long member_id);
		void orderReserved(long order_id, int exchange_provider, long member_id, int error_code, int wait_seconds);
		void driverRegisteredAtStop (MainMaterialActivity parentActivity, long stop_id, String status);
		void distanceUpdated (MainMaterialActivity parentActivity, Location location);
		void orderCanceled(MainMaterialActivity parentActivity, long orderId);
		void ordersListChanged (MainMaterialActivity parentActivity);
		void changeOrderType (Order oldOrder, Order newOrder);
		void orderTaken(Order order);
		void takeOrderCancel();
	}

	void checkForUpdates () {
		// In store mode, a HIGH update is requested at once even during an order, and LOW is
		// requested only when there is no current order. An already DOWNLOADED update just shows
		// the banner. Request code 11 is used for both requests. Otherwise the service checks and
		// reports through onUpdateAvailable.
		if (talmefenService.getPlayMarketMode()) {
			updateChecker = new CheckUpdateGooglePlay(this, new CheckUpdateGooglePlay.CheckUpdatesCallback() {
				@Override
				public void onCheckResult(CheckUpdateGooglePlay.UpdateStatus status) {
					updateStatus = status;
					if (updateStatus == CheckUpdateGooglePlay.UpdateStatus.HIGH) {
						updateChecker.requestUpdate(MainMaterialActivity.this, 11);
					} else {
						if (talmefenService == null || talmefenService.getCurrentOrder() == null) {
							if (updateStatus == CheckUpdateGooglePlay.UpdateStatus.LOW) {
								updateChecker.requestUpdate(MainMaterialActivity.this, 11);
							} else if (updateStatus == CheckUpdateGooglePlay.UpdateStatus.DOWNLOADED) {
								updateDownloaded("");
							}
						}
					}
				}

				@Override
				public void onUpdateDownloaded() {
					updateStatus = CheckUpdateGooglePlay.UpdateStatus.DOWNLOADED;
					if (talmefenService == null || talmefenService.getCurrentOrder() == null) {
						updateDownloaded("");
					}
				}
			});
			updateChecker.checkForUpdates();
		} else {
			talmefenService.checkForUpdates();
		}
	}

	private void applyUpdate() {
		// Store mode completes the downloaded update. Otherwise UpdateService starts, as a
		// foreground service from Android 8 on. The banner is hidden either way.
		if (talmefenService.getPlayMarketMode()) {
			updateChecker.completeUpdate();
		} else {
			Intent updateServiceIntent = new Intent(this, UpdateService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(updateServiceIntent);
            } else {
                startService(updateServiceIntent);
			}
		}
		updateLayout.setVisibility(View.GONE);
	}

	void updateDownloaded (String updateVersion) {
		// In store mode a downloaded update only needs a restart, so "later" is hidden. Otherwise
		// the version text is shown and the user may postpone. While the service is unbound, store
		// mode is told by the store's update checker, which only that mode makes.
		if (null != talmefenService ? talmefenService.getPlayMarketMode() : null != updateChecker) {
			updateMessage.setText(R.string.restart_required);
			installUpdate.setText(R.string.restart_app);
			updateLater.setVisibility(View.GONE);
		} else {
			updateMessage.setText(getString(R.string.new_version_found, updateVersion));
			installUpdate.setText(R.string.update);
			updateLater.setVisibility(View.VISIBLE);
		}
		updateLayout.setVisibility(View.VISIBLE);
	}

	private void sendProgramIsOn() {
		// Defaults to system time in seconds and order id 0. A bound service supplies its
		// corrected timestamp and current order. The command "program_on <seconds> <orderId>" is
		// always queued in the DB and also sent when bound.
		long currentTimestamp = System.currentTimeMillis() / 1000;
		long orderId = 0;
		if (null != talmefenService) {
			Order currentOrder = talmefenService.getCurrentOrder();
			if (null != currentOrder)
				orderId = currentOrder.id;
			currentTimestamp = talmefenService.getTimestampWithTimeCorrection();
		}
		String command = String.format(Locale.getDefault(), "program_on %d %d", currentTimestamp, orderId);
		DBAdapter db = new DBAdapter (this);
		db.insertCommand(command);
		if (null != talmefenService)
			talmefenService.sendMessage(command);
	}

	void hideKeyboard () {
		View view = this.getCurrentFocus();
		// Only a focused view has a window token to hide the keyboard from; with nothing focused,
		// nothing happens.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
