/*
 * Holds the driver's live session between the dispatch server, the GPS receiver and any bound
 * screens. onStartCommand starts a ConnectionThread for the login in its extras, or keeps the
 * running one, along with a 30-second heartbeat. Every incoming line passes through
 * onIncomingMessage, which updates the orders, cars and status fields and then forwards the
 * message to each registered callback. GPS fixes drive zone tracking, per-zone distance, automatic
 * waiting and boarding reminders for the current order. Commands that must reach the server are
 * first put in the DBAdapter store and resent on each reconnect; taken orders are kept as JSON in
 * preferences and restored in onCreate.
 */
package ru.talmefen.tadriver.nonmarket;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's state and its link to the dispatch server. CommonFunctions.startDistanceService starts it
 * with the login extras; the screens bind it and register their callbacks by id. Lines from the
 * server arrive through ConnectionThread and reach the screens as onServerMessage(code, payload).
 */
public class TalmefenService extends Service implements ConnectionThread.ConnectionCallback,
        SoundNotifyThread.Callbacks, LocationListener {
    /**
     * Static, so it can be read without a bound service; 0 until MSG_DRIVER_ID sets it.
     */
    static long driver_id = 0;
    /**
     * Epoch milliseconds of the last service start.
     */
    static long serviceStartedTime = 0;
    private static final String CHANNEL_ID = "talmefen";
    /**
     * Id of the ongoing foreground notification; new-order notifications use the order id as
     * theirs.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * One heartbeat every 30 s, counted from each new connection.
     */
    private static final long HEARTBEAT_PERIOD_MS = 30000;
    /**
     * Preference key under which saveCurrentOrders stores the taken orders as JSON, read back in
     * onCreate.
     */
    private static final String CURRENT_ORDERS = "current_orders";
    /**
     * Both thresholds are in kilometres, because remindBoarding receives the metres between fixes
     * divided by 1000.
     */
    private static final float BOARDING_CONFIRM_KM = 0.3f;
    private static final float RIDE_WITHOUT_BOARDING_KM = 1f;

    /**
     * Keeps the last 200 lines and is handed to every ConnectionThread this service creates.
     */
    final RingStringBuffer command_log = new RingStringBuffer(200);
    SoundNotifyThread soundNotifyThread;
    GridTariffManager gridTariffManager;
    private SpecialZonesGeometryManager zonesGeometryManager;
    /**
     * The last real GPS fix; its time is set to the corrected server time in seconds.
     */
    Location lastOKlocation;
    /**
     * Car id the server last reported as chosen, taken from the car list message.
     */
    int currentCarId = 0;
    boolean connect_friend_program_enabled = false;
    /**
     * Set when a permit request arrives while the photo screen is not showing;
     * setPhotoFragmentShown(true) clears it.
     */
    boolean needToStartPhotoActivity = false;
    boolean isPermitsWaitingForConfirmation = false;
    PermitRequests permitRequests = new PermitRequests();
    /**
     * Snapshots sent and not yet acknowledged.
     */
    int uploadedRequestsCount = 0;
    /**
     * A newer version found on the server, "" when none.
     */
    String updateVersion = "";

    private final IBinder binder = new ServiceBinder();
    /**
     * Keyed by the id each screen registers with, so registering the same id again replaces the
     * old callback. Insertion order is kept, so callbacks are called in the order their ids were
     * first added.
     */
    private final LinkedHashMap<String, TalmefenServiceCallbacks> callbacks = new LinkedHashMap<>();
    /**
     * Main-thread handler; the heartbeat runs on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared object: buildStatus updates and returns this same instance, so a callback
     * that keeps it sees later changes too.
     */
    private final ServiceConnectionStatus connectionStatus = new ServiceConnectionStatus();
    private SharedPreferences sPref;
    private DBAdapter dba;
    private Gson gson;
    private ConnectionThread connectionThread;
    private String login = "";
    private String password = "";
    private ArrayList<String> ips = new ArrayList<>();
    private boolean inKioskMode;
    /**
     * Seconds to add to the device clock to get server time; 0 until the hello's correction
     * arrives.
     */
    private long timeCorrection = 0;
    private ArrayList<PhoneItem> dispatcherNumbers = new ArrayList<>();
    private ArrayList<TAUnit> units = new ArrayList<>();
    private ArrayList<CarInfo> cars = new ArrayList<>();
    private ArrayList<Order> currentOrders = new ArrayList<>();
    /**
     * Either null or one of currentOrders, chosen by setNewCurrentOrder or set directly through
     * setCurrentOrder.
     */
    private Order currentOrder;
    private Order finishedOrder;
    private ArrayList<StopsList> stops = new ArrayList<>();
    private final SparseArray<SpecialZonesInfo> specialZones = new SparseArray<>();
    private final SparseArray<SpecialZoneGeometry> specialZoneGeometry = new SparseArray<>();
    private AutotakeParameters autotakeParameters;
    private WorkingStatus workingStatus;
    private float balance = 0;
    /**
     * Seconds of shift left as last reported by the server; getShiftLeft counts down from this
     * value.
     */
    private long shiftLeft = 0;
    /**
     * Wall-clock milliseconds at which shiftLeft arrived, used by getShiftLeft to subtract the
     * time passed since.
     */
    private long shiftLeftReceived = 0;
    private String driverTitle = "";
    private long driverZoneId = 0;
    private boolean isManualDriverZone = false;
    private boolean demoMode = false;
    private boolean alarmEnabled = false;
    private boolean obdConfigDisabled = false;
    private boolean chatOpened = false;
    private boolean updatePostponed = false;
    private boolean ordersListShown = false;
    private boolean photoFragmentShown = false;
    /**
     * Status text last placed in the foreground notification; broadcastStatus reposts the
     * notification only when the text differs.
     */
    private String notifiedStatus = "";
    private TextView externalTaxometer;
    /**
     * Volatile because the startup probe thread writes it while other threads read it.
     */
    private volatile boolean ourTileServerAvailable = false;
    private LocationManager locationManager;
    /**
     * The raw last real fix and the start point of the next distance step; lastOKlocation is a
     * copy with its time rewritten.
     */
    private Location previousLocation;
    /**
     * Kilometres summed over every real fix since the service was created, whether or not an order
     * is running.
     */
    private float totalDistance = 0;
    private boolean mockDetected = false;
    /**
     * Registered as not exported in onCreate and unregistered in onDestroy; each broadcast makes
     * the sound thread reload its sounds.
     */
    private final BroadcastReceiver notificationSoundsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            soundNotifyThread.reloadNotificationSounds();
        }
    };

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick, so while offline a tick only reschedules itself.
            if (isConnected()) {
                // For example "heartbeat T LAT LON 12", where T is the server time in seconds, or
                // "heartbeat T 0 0 0" before the first real fix.
                String command = "heartbeat " + getTimestampWithTimeCorrection() + " "
                        + (lastOKlocation != null ? lastOKlocation.getLatitude() + " " + lastOKlocation.getLongitude()
                        + " " + (int) lastOKlocation.getAccuracy() : "0 0 0");
                // The heartbeat goes into the command store before it is sent, like the other
                // stored commands that MSG_SERVER_CONNECTED resends.
                dba.insertCommand(command);
                sendMessage(command);
            }
            // Reposted unconditionally, so the loop runs until onDestroy, or until a new
            // connection in onStartCommand removes and restarts it.
            handler.postDelayed(this, HEARTBEAT_PERIOD_MS);
        }
    };

    /**
     * Implemented by each screen that registers through setCallback. Each event goes to every
     * registered callback in turn, using a copy of the list taken at that moment.
     */
    public interface TalmefenServiceCallbacks {
        void onServerStatusChanged(ServiceConnectionStatus status);
        void onCurrentOrderChanged(Order newOrder);
        void onOrdersListChanged();
        void onServerMessage(int code, Object message);
        void onOrderStatusChange(int newStatus);
        void onIdleWaitingThreshold(int thresholdCode);
        void onDistanceUpdate(float totalDistance, Location currentLocation, int currentSatellites, String GPSProvider);
        void onDistanceError(int code, String error);
        void onUnreadMessagesChanged(int messageCount);
        void onGPSStatusChanged(boolean gpsOn, boolean mockDetected);
        void onNewOrderDialogWillBeShown();
        void onCarsListChanged(long lastSelectedCarId);
        void onOrderChanged(Order order);
        void onWaitingForReceipt();
        void onStopWaitingForReceipt();
        void onReceipt(String receipt);
        void onWorkingStatusChanged(WorkingStatus workingStatus);
        void onUpdateAvailable(String version);
    }

    /**
     * Local binder: a client bound in the same process gets the service object itself and calls
     * its methods directly.
     */
    public class ServiceBinder extends Binder {
        TalmefenService getService() {
            return TalmefenService.this;
        }
    }

    /**
     * Some fields come straight from server and location events. The GPS fix, accuracy,
     * low-balance and low-shift flags are recomputed by buildStatus each time the status is handed
     * out.
     */
    public static class ServiceConnectionStatus {
        boolean isConnected;
        String status = "";
        String queuePos = "";
        boolean show_queue;
        boolean isGPSActive;
        boolean hasGPSTrueFix;
        int navAccuracy;
        boolean isOBDUsed;
        boolean hasOBDError;
        boolean notifyLowBalance;
        boolean notifyLowShift;
    }

    public static class CarInfo {
        int id;
        String nomer;
        String marka;
        String model;

        @NonNull
        @Override
        public String toString() {
            // Display text for the car: plate, make and model joined by spaces.
            return nomer + " " + marka + " " + model;
        }
    }

    /**
     * A dispatcher's number; the numbers from the server's hello have no title.
     */
    public static class PhoneItem {
        final String title;
        final String phone;

        PhoneItem(String title, String phone) {
            this.title = title;
            this.phone = phone;
        }
    }

    /**
     * Autotake settings as stored by OrdersList_Fragment's dialog: radius in metres and the
     * optional minimum price.
     */
    public static class AutotakeParameters {
        private final int distance;
        private final boolean highPrice;
        private final Price highPriceValue;

        AutotakeParameters(int distance, boolean highPrice, Price highPriceValue) {
            this.distance = distance;
            this.highPrice = highPrice;
            this.highPriceValue = highPriceValue;
        }

        int getDistance() {
            return distance;
        }

        boolean getHighPrice() {
            return highPrice;
        }

        Price getHighPriceValue() {
            return highPriceValue;
        }
    }

    /**
     * The platform's Settings.Secure.ANDROID_ID, read through the given context's content
     * resolver.
     */
    static String getDevID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The unit's limits of taken current and deferred orders, counting the taken orders other
     * than this one, as MainFragment.confirmOrder counts them.
     */
    static boolean isOrderCanBeTaken(ArrayList<Order> orders, Order order) {
        // A null order, or one without a unit, can never be taken.
        if (order == null || order.unit == null)
            return false;
        int current = 0;
        int deferred = 0;
        for (Order o : orders) {
            // Only taken orders (status above 0) are counted. The order being checked is skipped
            // through equals, so rechecking an order already taken does not count against itself.
            if (o.status > 0 && !o.equals(order)) {
                if (o.order_time > 0) deferred++;
                else current++;
            }
        }
        // Deferred and current orders have separate limits. With max_current 1 and one other taken
        // current order, 1 < 1 fails. With max_deferred 2 and one taken deferred order, a second
        // deferred order passes.
        if (order.order_time > 0)
            return deferred < order.unit.max_deferred_orders_per_driver;
        return current < order.unit.max_current_orders_per_driver;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Wall-clock time of this creation, kept in the static field.
        serviceStartedTime = System.currentTimeMillis();
        sPref = getSharedPreferences("TADRIVER", Context.MODE_PRIVATE);
        dba = new DBAdapter(this);
        // Gson is built before the saved orders are read, because restoring them needs these
        // adapters. TAUnit objects are created as new TAUnit(0, "") and then filled from the JSON.
        gson = new GsonBuilder()
                .registerTypeAdapter(TAGeometry.class, TAGeometry.deserializer)
                .registerTypeAdapter(TAUnit.class, (InstanceCreator<TAUnit>) type -> new TAUnit(0, ""))
                .registerTypeAdapter(TDecimal.class, new TypeAdapter<TDecimal>() {
                    @Override
                    public void write(JsonWriter out, TDecimal value) throws IOException {
                        // A TDecimal is written as a plain decimal string with four places, so a
                        // raw value of 12345 becomes "1.2345"; nullSafe reads and writes a null
                        // field as JSON null.
                        out.value(BigDecimal.valueOf(value.getRawValue(), 4).toPlainString());
                    }

                    @Override
                    public TDecimal read(JsonReader in) throws IOException {
                        return TDecimal.fromString(in.nextString());
                    }
                }.nullSafe())
                .create();
        // Stored as an ordinal by setWorkingStatus; 1 when nothing is stored yet.
        workingStatus = WorkingStatus.fromInt(sPref.getInt("working_status", 1));
        reloadAutotakeSettings();
        String saved = sPref.getString(CURRENT_ORDERS, "");
        if (!saved.isEmpty()) {
            // The restored orders are those saveCurrentOrders kept, all with status above 0. No
            // screen is registered yet, so choosing the current order notifies nobody.
            currentOrders = gson.fromJson(saved, new TypeToken<ArrayList<Order>>() {}.getType());
            setNewCurrentOrder();
        }
        // The service is passed as the callbacks, so the sound thread can ask it shouldBeSilent.
        soundNotifyThread = new SoundNotifyThread(this, sPref, this);
        soundNotifyThread.start();
        ContextCompat.registerReceiver(this, notificationSoundsChanged,
                new IntentFilter("RU.TALMEFEN.NOTIFICATION_SOUNDS_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Grid tariffs arrive by driver_order_id. Each matching order takes the tariff, and the
        // orders are saved at once so a restart keeps it.
        gridTariffManager = new GridTariffManager(new GridTariffManager.Callbacks() {
            @Override
            public void sendMessage(String command) {
                TalmefenService.this.sendMessage(command);
            }

            @Override
            public void onTariff(String driverOrderId, GridTariff tariff) {
                for (Order o : currentOrders)
                    if (o.driver_order_id.equals(driverOrderId))
                        o.gridTariff = tariff;
                saveCurrentOrders();
            }
        });
        // Zone geometries, fetched from the server or loaded from preferences, are merged into
        // specialZoneGeometry by id, replacing any older geometry with the same id; updateZone
        // reads them on each fix.
        zonesGeometryManager = new SpecialZonesGeometryManager(sPref, new SpecialZonesGeometryManager.Callbacks() {
            @Override
            public void onZonesCheckUpdates(String page, String check) {
                sendMessage("get_zones " + page + " " + check);
            }

            @Override
            public void onZonesInfo(String page, SparseArray<SpecialZoneGeometry> geometries, boolean allgeoms) {
                onZonesUpdated(page, geometries);
            }

            @Override
            public void onZonesUpdated(String page, SparseArray<SpecialZoneGeometry> geometries) {
                for (int i = 0; i < geometries.size(); i++)
                    specialZoneGeometry.put(geometries.keyAt(i), geometries.valueAt(i));
            }
        }, this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Probes the tile server on a background thread by fetching tile 0/0/0.png. Only an HTTP
        // 200 within the 2-second timeouts marks it available; any failure leaves the flag false.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(TalmefenApplication.hostSetting(TalmefenApplication.TILE_SERVER, MainMaterialActivity.ourTileServer) + "0/0/0.png").openConnection();
                c.setConnectTimeout(2000);
                c.setReadTimeout(2000);
                ourTileServerAvailable = c.getResponseCode() == HttpURLConnection.HTTP_OK;
                c.disconnect();
            } catch (Exception ignored) {
            }
        }).start();
        // Notification channels exist from Android 8 on, and this one must exist before the first
        // startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.service_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager().createNotificationChannel(channel);
        }
    }

    /**
     * Called on every start. Each start may bring another account or other servers, so the
     * connection is rebuilt only when one of them differs or the thread has stopped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean locationAllowed = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // startForeground comes first on every start. The location service type is claimed on
        // Android 10 and later only when fine location is granted, because newer platform versions
        // reject that type without the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && locationAllowed)
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else
            startForeground(NOTIFICATION_ID, buildNotification());
        Bundle extras = intent.getExtras();
        // A start without extras keeps the current account and connection; foreground mode is
        // already set above.
        if (extras == null)
            return START_REDELIVER_INTENT;
        ArrayList<String> newIps = new ArrayList<>();
        // Servers come as ip1, ip2, and so on, and reading stops at the first missing number:
        // extras ip1, ip2 and ip4 give a list of two.
        for (int i = 1; extras.containsKey("ip" + i); i++)
            newIps.add(extras.getString("ip" + i));
        String newLogin = extras.getString("Login", "");
        String newPassword = extras.getString("Password", "");
        // Kiosk mode and the OBD flag are taken from every start, even when the connection is
        // kept.
        inKioskMode = extras.getBoolean("inKioskMode", false);
        connectionStatus.isOBDUsed = extras.getBoolean("useOBDAdapter", false);
        // A repeated start with the same account keeps the running connection.
        if (connectionThread == null || !connectionThread.isAlive() || !newLogin.equals(login)
                || !newPassword.equals(password) || !newIps.equals(ips)) {
            // The old thread is stopped before the fields change, so only one connection runs at a
            // time.
            stopConnection();
            login = newLogin;
            password = newPassword;
            ips = newIps;
            connectionThread = new ConnectionThread(String.valueOf(BuildConfig.VERSION_CODE), login, password,
                    new ArrayList<>(ips), this, false, command_log, this);
            connectionThread.start();
            // Removing the heartbeat first keeps a single loop across reconnections; the first
            // beat comes 30 s after the new connection starts.
            handler.removeCallbacks(heartbeat);
            handler.postDelayed(heartbeat, HEARTBEAT_PERIOD_MS);
            // Device checks run only when a new connection is made, not on repeated starts with
            // the same account.
            checkDevices();
        }
        // Without fine location no updates are requested, and each registered screen is told
        // through code 8 with the permission name.
        if (!locationAllowed) {
            for (TalmefenServiceCallbacks cb : callbackList())
                cb.onDistanceError(8, Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (locationManager != null) {
            // Removing first keeps one registration across repeated starts. Fixes then come from
            // GPS only, every second with no minimum distance, on the main looper.
            locationManager.removeUpdates(this);
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            // Initial GPS switch state; onProviderEnabled and onProviderDisabled keep it current
            // after this.
            connectionStatus.isGPSActive = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * The devices the work needs, checked at login: the GPS receiver, and Bluetooth when the OBD2 adapter is used.
     */
    private void checkDevices() {
        // A missing GPS provider and a disabled one get different dialogs. Bluetooth is checked
        // only when the OBD adapter is in use, separately from the GPS check.
        if (locationManager != null && !locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            showServiceDialog(ServiceDialogActivity.D_ERROR_GPS_ABSENT, null);
        else if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            showServiceDialog(ServiceDialogActivity.D_ERROR_GPS_DISABLED, null);
        if (connectionStatus.isOBDUsed) {
            BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter bt = bm != null ? bm.getAdapter() : null;
            if (bt == null)
                showServiceDialog(ServiceDialogActivity.D_ERROR_NO_BT_ADAPTER, null);
            else if (!bt.isEnabled())
                showServiceDialog(ServiceDialogActivity.D_ERROR_BT_DISABLED, null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Removing all handler callbacks stops the heartbeat before the connection closes.
        handler.removeCallbacksAndMessages(null);
        hideExternalTaxometer();
        stopConnection();
        if (locationManager != null)
            locationManager.removeUpdates(this);
        soundNotifyThread.interrupt();
        unregisterReceiver(notificationSoundsChanged);
        super.onDestroy();
    }

    private Notification buildNotification() {
        // The tap opens the main screen; FLAG_IMMUTABLE is required for pending intents from
        // Android 12 on.
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainMaterialActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(connectionStatus.status)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    void setCallback(String id, TalmefenServiceCallbacks cb) {
        callbacks.put(id, cb);
        // The new screen gets the current status right away instead of waiting for the next
        // message.
        cb.onServerStatusChanged(buildStatus());
    }

    void removeCallback(String id) {
        callbacks.remove(id);
    }

    /**
     * Callbacks are called over this copy, so a screen may register or remove itself during a
     * callback without disturbing the loop.
     */
    private ArrayList<TalmefenServiceCallbacks> callbackList() {
        return new ArrayList<>(callbacks.values());
    }

    // ---- connection ----

    boolean isConnected() {
        // Reads the thread's own connected flag; connectionStatus.isConnected is set separately,
        // only on MSG_READY.
        return connectionThread != null && connectionThread.connected;
    }

    /**
     * Without a connection thread the message is dropped silently; commands that must survive a
     * reconnect go through sendQueued instead.
     */
    void sendMessage(String message) {
        if (connectionThread != null)
            connectionThread.sendMsg(message);
    }

    void stopConnection() {
        if (connectionThread != null) {
            connectionThread.keepalive = false;
            connectionThread.interrupt();
            connectionThread = null;
        }
        // Cleared at once, without waiting for the thread to report MSG_DISCONNECTED.
        connectionStatus.isConnected = false;
    }

    /**
     * Server time in seconds, from the time the server's hello carried.
     */
    long getTimestampWithTimeCorrection() {
        // For example, a device clock at 1000 s and a correction of -5 give 995.
        return System.currentTimeMillis() / 1000 + timeCorrection;
    }

    private void sendQueued(String command) {
        // Stored before sending, so if the link drops, MSG_SERVER_CONNECTED resends it; onAck
        // deletes the stored copy whose text matches the ack.
        dba.insertCommand(command);
        sendMessage(command);
    }

    @Override
    public void onIncomingMessage(int what, Object param) {
        // Payloads that are not strings (ids, flags, lists, numbers) leave line empty, so those
        // cases read param directly.
        String line = param instanceof String ? (String) param : "";
        // Split on single spaces. For most codes the fields start at tokens[2], and the cases
        // index the tokens directly, relying on the server to send every field.
        String[] tokens = line.split(" ");
        switch (what) {
            case ConnectionThread.MSG_ONLINE:
                // MSG_ONLINE carries the status text itself, which then appears in the
                // notification and on the screens.
                connectionStatus.status = line;
                break;
            case ConnectionThread.MSG_CONNECTION_1:
                connectionStatus.status = getString(R.string.connecting_to_server2);
                break;
            case ConnectionThread.MSG_DISCONNECTED:
                connectionStatus.isConnected = false;
                connectionStatus.status = getString(R.string.no_server_connection);
                break;
            case ConnectionThread.MSG_DRIVER_ID:
                // param is a Long here, an Integer for the 0/1 flags below and a Float for the
                // balance.
                driver_id = (Long) param;
                break;
            case ConnectionThread.MSG_TIME_CORRECTION:
                timeCorrection = ((ConnectionThread.TimeCorrectionInfo) param).time_correction;
                break;
            case ConnectionThread.MSG_DISPATCHER_NUMBERS:
                // The hello's numbers replace the whole list and carry no title, which
                // PhonesListAdapter hides.
                dispatcherNumbers = new ArrayList<>();
                for (Object number : (ArrayList<?>) param)
                    dispatcherNumbers.add(new PhoneItem("", (String) number));
                break;
            case ConnectionThread.MSG_DRIVER_TITLE:
                driverTitle = line;
                break;
            case ConnectionThread.MSG_CONNECT_FRIEND_PROGRAM_ENABLED:
                connect_friend_program_enabled = (Integer) param == 1;
                break;
            case ConnectionThread.MSG_SERVER_CONNECTED:
                // Every stored command is handed to the new connection again; each stays stored
                // until onAck removes it.
                for (DBAdapter.SavedCommand command : dba.get_commands())
                    connectionThread.resendMessageOnConnection(command.commandWithParams);
                break;
            case ConnectionThread.MSG_READY:
                // Once the server is ready, the service requests units, cars, balance, shift and
                // queue, and sends the locally kept working status so the server follows it.
                connectionStatus.isConnected = true;
                for (String request : new String[]{"get_units", "get_cars", "get_balance", "get_shift_left", "get_queue",
                        "set_working_status " + workingStatus.ordinal()})
                    sendMessage(request);
                break;
            case ConnectionThread.MSG_UNITS:
                units = gson.fromJson(decode(tokens[2]), new TypeToken<ArrayList<TAUnit>>() {}.getType());
                break;
            case ConnectionThread.MSG_CAR_LIST:
                parseCars(tokens);
                break;
            case ConnectionThread.MSG_BALANCE_DRIVER:
                balance = (Float) param;
                break;
            case ConnectionThread.MSG_SHIFT_LEFT:
                // Seconds left as received; the receipt time lets getShiftLeft count down between
                // updates.
                shiftLeft = Long.parseLong(line);
                shiftLeftReceived = System.currentTimeMillis();
                break;
            case ConnectionThread.MSG_RATING:
                // Stored in preferences rather than in a field, so Rating_Fragment can show the
                // last value before fresh data arrives.
                sPref.edit().putFloat("Rating", Float.parseFloat(tokens[2])).apply();
                break;
            case ConnectionThread.MSG_QUEUE:
                // Without a queue field the position is cleared to "".
                connectionStatus.queuePos = tokens.length > 2 ? decode(tokens[2]) : "";
                break;
            case ConnectionThread.MSG_SHOW_QUEUE:
                connectionStatus.show_queue = tokens.length > 2 && tokens[2].equals("1");
                break;
            case ConnectionThread.MSG_DEMO_MODE:
                demoMode = (Integer) param == 1;
                break;
            case ConnectionThread.MSG_ALARM_ENABLED:
                alarmEnabled = tokens.length > 2 && tokens[2].equals("1");
                break;
            case ConnectionThread.MSG_DISALLOW_OBD_CONFIG:
                obdConfigDisabled = true;
                break;
            case ConnectionThread.MSG_UNLOCK_OBD_CONFIG:
                obdConfigDisabled = false;
                break;
            case ConnectionThread.MSG_ACK:
                // Heartbeat and taximeter acks come without a line; ConnectionThread has already
                // dropped them from the queue.
                if (param == null)
                    return;
                onAck(tokens);
                break;
            // Only MSG_NEW_ORDER and MSG_RUSH_ORDER can raise a new-order notification; MSG_ORDER
            // only updates the list.
            case ConnectionThread.MSG_ORDER:
            case ConnectionThread.MSG_NEW_ORDER:
            case ConnectionThread.MSG_RUSH_ORDER:
                onOrderLine(what, decode(tokens[2]));
                break;
            case ConnectionThread.MSG_ORDER_STATUS:
                onOrderStatus(tokens);
                break;
            case ConnectionThread.MSG_TAKE_ORDER:
                onOrderTaken(Long.parseLong(tokens[2]), Integer.parseInt(tokens[3]), Long.parseLong(tokens[4]));
                break;
            case ConnectionThread.MSG_RESERVE_ORDER_STATUS: {
                // Id, exchange provider and member identify the order; a reserve status for an
                // unknown order is ignored.
                Order order = getOrderById(Long.parseLong(tokens[2]), Integer.parseInt(tokens[3]), Long.parseLong(tokens[4]));
                if (order != null)
                    order.reserved = Integer.parseInt(tokens[5]);
                break;
            }
            case ConnectionThread.MSG_SET_ORDER_ID:
                // Orders that still have id 0 take the server id from tokens[2] when their
                // driver_order_id equals tokens[3]; all current orders are then saved.
                for (Order o : currentOrders)
                    if (o.id == 0 && tokens.length > 3 && o.driver_order_id.equals(tokens[3]))
                        o.id = Long.parseLong(tokens[2]);
                saveCurrentOrders();
                break;
            case ConnectionThread.MSG_INFORMATION:
                Toast.makeText(this, decode(tokens[1]), Toast.LENGTH_LONG).show();
                break;
            case ConnectionThread.MSG_ERROR:
                showServiceDialog(ServiceDialogActivity.D_ERROR, "message", decode(tokens[1]));
                break;
            case ConnectionThread.MSG_NOTICE:
                showServiceDialog(ServiceDialogActivity.D_NOTICE, "message", decode(tokens[1]));
                break;
            case ConnectionThread.MSG_GOTO:
                showJsonDialog(ServiceDialogActivity.D_GOTO, tokens[1], "title", "message", "button_title", "url");
                break;
            case ConnectionThread.MSG_MESSAGE:
                // The dialog is skipped while the chat screen is open, but the message is counted
                // as unread in both cases.
                if (!chatOpened && tokens.length > 1)
                    showServiceDialog(ServiceDialogActivity.D_MESSAGE, "message", tokens[1]);
                if (tokens.length > 1)
                    onChatMessage(tokens[1]);
                break;
            case ConnectionThread.MSG_NEW_MESSAGES:
                onNewMessages(line);
                break;
            case ConnectionThread.MSG_ALARM:
                // Only the cancel_alarm line opens a dialog; other alarm lines only reach the
                // screens below.
                if (tokens[0].equals("cancel_alarm"))
                    showServiceDialog(ServiceDialogActivity.D_ALARM_CANCEL, "message", tokens.length > 1 ? decode(tokens[1]) : "");
                break;
            case ConnectionThread.MSG_QIWI_ANNOUNCE:
                // A non-empty number opens the announcement with that number; a missing or empty
                // one opens the disabled dialog.
                if (tokens.length > 2 && !tokens[2].isEmpty())
                    showServiceDialog(ServiceDialogActivity.D_QIWI_ANNONUNCE, "number", decode(tokens[2]));
                else
                    showServiceDialog(ServiceDialogActivity.D_QIWI_DISABLED, null, null);
                break;
            case ConnectionThread.MSG_SBERBANK_ANNOUNCE:
                if (tokens.length > 2)
                    showJsonDialog(ServiceDialogActivity.D_SBER_ANNOUNCE, tokens[2], "requisites", "currency");
                else
                    showServiceDialog(ServiceDialogActivity.D_SBER_DISABLED, null, null);
                break;
            case ConnectionThread.MSG_SBERBANK_INVOICE_OK:
                showJsonDialog(ServiceDialogActivity.D_SBER_INVOICE_OK, tokens[2], "url", "total", "currency");
                break;
            case ConnectionThread.MSG_SBERBANK_INVOICE_ERROR: {
                Bundle b = new Bundle();
                b.putInt("error", Integer.parseInt(tokens[2]));
                b.putInt("code", Integer.parseInt(tokens[3]));
                showServiceDialog(ServiceDialogActivity.D_SBER_INVOICE_ERROR, b);
                break;
            }
            case ConnectionThread.MSG_CONFIRM_BUY_SHIFT: {
                Bundle b = new Bundle();
                b.putInt("id", Integer.parseInt(tokens[2]));
                b.putInt("code", Integer.parseInt(tokens[3]));
                showServiceDialog(ServiceDialogActivity.D_CONFIRM_BUY_SHIFT, b);
                break;
            }
            case ConnectionThread.MSG_SHIFTS_VARIANTS:
                showServiceDialog(ServiceDialogActivity.D_SHIFTS_VARIANTS, "json", tokens[2]);
                break;
            case ConnectionThread.MSG_CONNECT_FRIEND_VARIANTS:
                showServiceDialog(ServiceDialogActivity.D_CONNECT_FRIEND_VARIANTS, "json", tokens[2]);
                break;
            case ConnectionThread.MSG_UPDATE:
                checkForUpdates();
                break;
            case ConnectionThread.MSG_PERMITS_REQUEST:
                // The whole payload is the encoded permit array. The photo screen is flagged to
                // open unless it is already showing.
                parsePermits(decode(line));
                needToStartPhotoActivity = !photoFragmentShown;
                break;
            case ConnectionThread.MSG_PERMITS_WAITING:
                isPermitsWaitingForConfirmation = true;
                break;
            case ConnectionThread.MSG_PERMITS_CONFIRMED:
                isPermitsWaitingForConfirmation = false;
                break;
            case ConnectionThread.MSG_STOPS:
                parseStops(decode(line));
                break;
            case ConnectionThread.MSG_DRIVER_REGISTERED_AT_STOP:
                // driver_registered_at_stop <zone_id> <success|auto|unregistered|disabled> <from push 0|1>;
                // disabled: the check-in was refused, the driver stays where he was.
                if (tokens[3].equals("disabled"))
                    break;
                // For example, "... 42 auto 0" puts the driver at zone 42 without the manual flag,
                // "... 42 success 0" sets it with the flag, and "unregistered" returns the driver
                // to zone 0.
                driverZoneId = tokens[3].equals("unregistered") ? 0 : Long.parseLong(tokens[2]);
                isManualDriverZone = tokens[3].equals("success");
                break;
            case ConnectionThread.MSG_WAIT_FOR_RECEIPT:
                for (TalmefenServiceCallbacks cb : callbackList())
                    cb.onWaitingForReceipt();
                break;
            case ConnectionThread.MSG_NO_RECEIPT:
                for (TalmefenServiceCallbacks cb : callbackList())
                    cb.onStopWaitingForReceipt();
                break;
            case ConnectionThread.MSG_RECEIPT:
                // The receipt sound plays before the screens get the receipt text.
                soundNotifyThread.receipt();
                for (TalmefenServiceCallbacks cb : callbackList())
                    cb.onReceipt(line);
                break;
            case ConnectionThread.MSG_ZONES_OPTIONS:
                parseZonesTables(decode(tokens[2]));
                break;
            case ConnectionThread.MSG_ZONES:
                try {
                    // tokens[2] names the page and tokens[3] is the encoded geometry array; a JSON
                    // error is logged and nothing is stored.
                    zonesGeometryManager.zoneGeometriesReceived(tokens[2], new JSONArray(decode(tokens[3])));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case ConnectionThread.MSG_GRID_TARIFFS:
                gridTariffManager.onTariffs(line);
                break;
            case ConnectionThread.MSG_SWITCH_TO_REST:
                // fromServer is true, so the status is saved and shown but not sent back to the
                // server.
                setWorkingStatus(WorkingStatus.REST, true);
                break;
        }
        // Every message reaches the screens, including the codes handled above; only an ack
        // without a line returns before this point.
        for (TalmefenServiceCallbacks cb : callbackList())
            cb.onServerMessage(what, param);
        // Runs after every message, so the status and the notification follow each line.
        broadcastStatus();
    }

    /**
     * URL decoding with UTF-8; the fallback to the raw text is reached only if that charset is
     * reported unsupported.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private void onAck(String[] tokens) {
        // Rebuilds the acked command from tokens[2] on, joined by single spaces, to match the text
        // stored by insertCommand: an ack of "cancel_order 55 3" deletes the stored "cancel_order
        // 55 3".
        StringBuilder acked = new StringBuilder(tokens[2]);
        for (int i = 3; i < tokens.length; i++)
            acked.append(" ").append(tokens[i]);
        dba.removeCommand(acked.toString());
        // Each snapshot ack lowers the count of pending uploads, never below 0.
        if (tokens[2].equals("snapshot") && uploadedRequestsCount > 0)
            uploadedRequestsCount--;
        if (tokens[2].equals("message_read") && tokens.length > 3) {
            long readId = Long.parseLong(tokens[3]);
            ArrayList<Long> unread = CommonFunctions.loadUnreadIds(sPref);
            // All unread ids up to the read one are dropped: unread [3, 7, 9] and an ack for 7
            // leave [9]. The loop runs backwards so that removing by index skips nothing.
            for (int i = unread.size() - 1; i >= 0; i--)
                if (unread.get(i) <= readId)
                    unread.remove(i);
            CommonFunctions.saveUnreadIds(sPref, unread);
            refreshUnreadCount();
        }
        // An order the driver cancelled leaves the current orders once the server has the cancel;
        // unlike a server cancel (onOrderStatus), no dialog tells of it.
        if (tokens[2].equals("cancel_order") && tokens.length > 3) {
            // Provider and member of -1 match any, so the order is found by id alone.
            Order order = getOrderById(Long.parseLong(tokens[3]), -1, -1);
            if (order == null)
                return;
            removeOrder(order);
            for (TalmefenServiceCallbacks cb : callbackList())
                cb.onOrdersListChanged();
        }
    }

    private void broadcastStatus() {
        ServiceConnectionStatus status = buildStatus();
        for (TalmefenServiceCallbacks cb : callbackList())
            cb.onServerStatusChanged(status);
        // Reposting only on a changed text stops frequent GPS-driven broadcasts from rebuilding
        // the notification each second.
        if (!status.status.equals(notifiedStatus)) {
            notifiedStatus = status.status;
            notificationManager().notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private ServiceConnectionStatus buildStatus() {
        // Updates the shared status object in place and returns it.
        ServiceConnectionStatus s = connectionStatus;
        s.hasGPSTrueFix = checkNavigationWorking();
        s.navAccuracy = lastOKlocation != null ? (int) lastOKlocation.getAccuracy() : 0;
        float balanceThreshold;
        try {
            // The threshold is stored as text; empty or unparsable text counts as 0, so only a
            // negative balance then triggers the warning.
            balanceThreshold = Float.parseFloat(sPref.getString(MainMaterialActivity.NOTIFY_LOW_BALANCE_THRESHOLD, "0"));
        } catch (NumberFormatException e) {
            balanceThreshold = 0;
        }
        // For example: connected, threshold "100", balance 80, warning enabled and not silenced
        // gives notifyLowBalance true.
        s.notifyLowBalance = s.isConnected && sPref.getBoolean(MainMaterialActivity.NOTIFY_LOW_BALANCE, true)
                && !sPref.getBoolean(MainMaterialActivity.NOTIFY_LOW_BALANCE_SILENCED, false) && balance < balanceThreshold;
        long shift = getShiftLeft();
        // Compared in whole minutes by integer division: 599 s left is 9 minutes, below a
        // threshold of 10. A shift of 0 never triggers the warning.
        s.notifyLowShift = shift > 0 && sPref.getBoolean(MainMaterialActivity.NOTIFY_LOW_SHIFT, true)
                && !sPref.getBoolean(MainMaterialActivity.NOTIFY_LOW_SHIFT_SILENCED, false)
                && shift / 60 < sPref.getInt(MainMaterialActivity.NOTIFY_LOW_SHIFT_THRESHOLD, 0);
        return s;
    }

    private void showServiceDialog(int type, String key, String value) {
        Bundle extras = new Bundle();
        if (key != null)
            extras.putString(key, value);
        showServiceDialog(type, extras);
    }

    private void showServiceDialog(int type, Bundle extras) {
        // The session's login, password and servers go with every dialog the service opens.
        CommonFunctions.showServiceDialog(this, login, password, ips, type, extras);
    }

    /**
     * Opens a dialog whose string extras are the named fields of a URL-encoded JSON object.
     */
    private void showJsonDialog(int type, String encodedJson, String... keys) {
        try {
            JSONObject jo = new JSONObject(decode(encodedJson));
            Bundle extras = new Bundle();
            // Fields missing from the JSON become "", and a JSON error opens no dialog at all.
            for (String key : keys)
                extras.putString(key, jo.optString(key));
            showServiceDialog(type, extras);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---- driver data ----

    private void parseCars(String[] tokens) {
        // tokens[2] is the chosen car's id and tokens[3] the encoded car array.
        currentCarId = Integer.parseInt(tokens[2]);
        // The list is replaced before parsing, so a JSON error keeps only the cars read so far;
        // the screens are told in either case.
        cars = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(decode(tokens[3]));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jo = arr.getJSONObject(i);
                CarInfo car = new CarInfo();
                car.id = jo.getInt("id");
                car.nomer = jo.optString("nomer");
                car.marka = jo.optString("marka");
                car.model = jo.optString("model");
                cars.add(car);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (TalmefenServiceCallbacks cb : callbackList())
            cb.onCarsListChanged(currentCarId);
    }

    private void parsePermits(String json) {
        PermitRequests result = new PermitRequests();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.getJSONObject(i);
                PermitRequests.PermitRequest request = new PermitRequests.PermitRequest(p.getLong("id"),
                        p.getString("title"), p.optString("error"));
                JSONArray photos = p.getJSONArray("photos");
                for (int j = 0; j < photos.length(); j++) {
                    JSONObject ph = photos.getJSONObject(j);
                    // A photo without back_camera uses the back camera.
                    request.photos.add(new PermitRequests.Photo(ph.getLong("id"), ph.getString("title"),
                            ph.optInt("back_camera", 1) == 1));
                }
                result.add(request);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Assigned only after parsing, so readers see either the old set or the new one. On a JSON
        // error, the permits read before it, without the one in progress, become the new set.
        permitRequests = result;
    }

    private void parseStops(String json) {
        ArrayList<StopsList> result = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject list = arr.getJSONObject(i);
                JSONArray zones = list.getJSONArray("zones");
                ArrayList<StopInfo> infos = new ArrayList<>();
                for (int j = 0; j < zones.length(); j++) {
                    JSONObject z = zones.getJSONObject(j);
                    infos.add(new StopInfo(z.getLong("id"), z.getLong("parent_id"), z.getLong("zone_id"),
                            z.getString("title"), z.getInt("driversCount"), z.getInt("ordersCount")));
                }
                result.add(new StopsList(list.getLong("id"), list.getString("title"), infos));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Replaced as a whole, like the permits; a stop missing any required field ends the parse
        // there.
        stops = result;
    }

    ArrayList<TAUnit> getUnits() {
        return units;
    }

    /**
     * Units that offer a curb order: those with a curb tariff.
     */
    ArrayList<TAUnit> getBordurUnits() {
        // A unit qualifies when its tariff list has at least one entry.
        ArrayList<TAUnit> result = new ArrayList<>();
        for (TAUnit u : units)
            if (!u.tarifs.isEmpty())
                result.add(u);
        return result;
    }

    Tarif getBordurTarif(long unitId) {
        // Returns the first tariff of the unit with this id, or null when the unit is unknown or
        // has no tariffs.
        for (TAUnit u : units)
            if (u.id == unitId && !u.tarifs.isEmpty())
                return u.tarifs.get(0);
        return null;
    }

    float getBalance() {
        return balance;
    }

    /**
     * Seconds of the bought shift left now.
     */
    long getShiftLeft() {
        // For example, 600 s received 90 s ago gives 510; the result stays at 0 once the time has
        // run out.
        return Math.max(0, shiftLeft - (System.currentTimeMillis() - shiftLeftReceived) / 1000);
    }

    String getDriverTitle() {
        return driverTitle;
    }

    ArrayList<CarInfo> getCarList() {
        return cars;
    }

    void chooseCar(int carId) {
        sendMessage("choose_car " + carId);
    }

    void buyShift(TAShift shift) {
        sendMessage("buy_shift " + shift.id + " 0");
    }

    ArrayList<PhoneItem> getDispatcherNumbers() {
        return dispatcherNumbers;
    }

    boolean getIsViberInstalled() {
        try {
            // Asks the package manager for the named package; finding it means true,
            // NameNotFoundException means false.
            getPackageManager().getPackageInfo("com.viber.voip", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    ArrayList<StopsList> getStopsInfo() {
        return stops;
    }

    long getDriver_zone_id() {
        return driverZoneId;
    }

    boolean getIs_manual_driver_zone() {
        return isManualDriverZone;
    }

    void registerDriverAtStop(long zoneId) {
        sendMessage("register_at_stop " + zoneId);
    }

    void unregisterDriverAtStop() {
        sendMessage("unregister_at_stop");
    }

    SparseArray<SpecialZonesInfo> getSpecialZones() {
        return specialZones;
    }

    SparseArray<SpecialZoneGeometry> getSpecialZoneGeometry() {
        return specialZoneGeometry;
    }

    WorkingStatus getWorkingStatus() {
        return workingStatus;
    }

    /**
     * A status the server set (fromServer) is not sent back.
     */
    void setWorkingStatus(WorkingStatus status, boolean fromServer) {
        workingStatus = status;
        // The ordinal is saved so that onCreate restores the status after a restart; MSG_READY
        // sends it again on each connection.
        sPref.edit().putInt("working_status", status.ordinal()).apply();
        if (!fromServer)
            sendMessage("set_working_status " + status.ordinal());
        for (TalmefenServiceCallbacks cb : callbackList())
            cb.onWorkingStatusChanged(status);
    }

    AutotakeParameters getAutotakeParameters() {
        return autotakeParameters;
    }

    void reloadAutotakeSettings() {
        // Defaults: a 500 m radius, minimum price off and a minimum price of 500.
        autotakeParameters = new AutotakeParameters(sPref.getInt("AutotakeDistance", 500),
                sPref.getBoolean("AutotakeMinPrice", false),
                new Price(sPref.getFloat("AutotakeMinPriceValue", 500.0f)));
    }

    void reloadNotificationSettings() {
        soundNotifyThread.reloadNotificationSounds();
    }

    boolean getDemoMode() {
        return demoMode;
    }

    boolean getAlarmEnabled() {
        return alarmEnabled;
    }

    boolean getOBDConfigDisabled() {
        return obdConfigDisabled;
    }

    boolean getPlayMarketMode() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Reads a boolean meta-data entry from the manifest; missing meta-data gives false.
            return info.metaData != null && info.metaData.getBoolean("play_market_mode");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    boolean isOurTileServerAvailable() {
        return ourTileServerAvailable;
    }

    void startAlarm(float x, float y) {
        // Queued through the command store, so the alarm is resent after a reconnect. The position
        // is the last real fix, or "0 0" before one.
        sendQueued("alarm " + getTimestampWithTimeCorrection() + " "
                + (lastOKlocation != null ? lastOKlocation.getLatitude() + " " + lastOKlocation.getLongitude() : "0 0"));
    }

    void checkForUpdates() {
        new CheckUpdateThread(ips, new CheckUpdateThread.CheckUpdateThreadCallback() {
            @Override
            public void onAddressError(int errorFromServerNumber) {
            }

            @Override
            public void onNewVersion(String version) {
                // A non-numeric or null version from the server is ignored, as is any version not
                // above this build's code.
                int newVersion;
                try {
                    newVersion = Integer.parseInt(version);
                } catch (NumberFormatException | NullPointerException e) {
                    return;
                }
                if (newVersion <= BuildConfig.VERSION_CODE)
                    return;
                // Stored even when no banner is raised.
                updateVersion = version;
                // With no screen bound to raise the banner, the update dialog asks instead.
                if (callbackList().isEmpty())
                    new CommonFunctions.CheckUpdateListener(TalmefenService.this, login, password, ips).onNewVersion(version);
                else if (!updatePostponed)
                    for (TalmefenServiceCallbacks cb : callbackList())
                        cb.onUpdateAvailable(version);
            }
        }).start();
    }

    /**
     * The banner is not raised again in this run; the offer after a finished order stays.
     */
    void updateLater() {
        updatePostponed = true;
    }

    // ---- chat ----

    void loadChatMessages(long oldestId) {
        sendMessage("get_messages " + oldestId);
    }

    /**
     * text is already URL-encoded. False when offline.
     */
    boolean sendChatMessage(long tempId, String text) {
        // Nothing is queued while offline; false tells the caller the text was not sent.
        if (!isConnected())
            return false;
        sendMessage("send_message " + tempId + " " + text);
        return true;
    }

    boolean sendMessageRead(long id) {
        if (!isConnected())
            return false;
        sendMessage("message_read " + id);
        return true;
    }

    void setChatOpened(boolean opened) {
        chatOpened = opened;
    }

    void refreshUnreadCount() {
        int count = CommonFunctions.loadUnreadIds(sPref).size();
        for (TalmefenServiceCallbacks cb : callbackList())
            cb.onUnreadMessagesChanged(count);
    }

    /**
     * A dispatcher's message is unread until the server acks message_read for it.
     */
    private void onChatMessage(String encodedJson) {
        try {
            // The id comes as a string field of the message JSON. A new id is stored once; a
            // repeated one changes nothing.
            long id = Long.parseLong(new JSONObject(decode(encodedJson)).getString("id"));
            ArrayList<Long> unread = CommonFunctions.loadUnreadIds(sPref);
            if (!unread.contains(id)) {
                unread.add(id);
                CommonFunctions.saveUnreadIds(sPref, unread);
                refreshUnreadCount();
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void onNewMessages(String encodedJson) {
        try {
            // The server's list replaces the stored unread ids: ["4", "8", ""] gives [4, 8].
            JSONArray msgs = new JSONObject(decode(encodedJson)).getJSONArray("msgs");
            ArrayList<Long> ids = new ArrayList<>();
            // The list ends with an empty entry, as SyncAdapter reads it.
            for (int i = 0; i < msgs.length() - 1; i++)
                ids.add(Long.parseLong(msgs.getString(i)));
            CommonFunctions.saveUnreadIds(sPref, ids);
            refreshUnreadCount();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---- screens ----

    /**
     * While the orders list is on screen a new order is not put up as a system notification.
     */
    void setOrdersListShown(boolean shown) {
        ordersListShown = shown;
    }

    void setPhotoFragmentShown(boolean shown) {
        photoFragmentShown = shown;
        if (shown)
            needToStartPhotoActivity = false;
    }

    void sendSnapshot(long photoId, String photo, String thumbnail) {
        sendMessage("snapshot " + photoId + " " + photo + " " + thumbnail);
        // Counts uploads in flight; snapshot acks in onAck count it down.
        uploadedRequestsCount++;
    }

    /**
     * A small window with the current order's sum over other apps, at x, y on the screen; a tap
     * brings the app back.
     */
    void showExternalTaxometer(int x, int y) {
        // At most one overlay exists at a time, and none is shown without a current order.
        if (externalTaxometer != null || currentOrder == null)
            return;
        externalTaxometer = new TextView(this);
        externalTaxometer.setBackgroundColor(0xcc000000);
        externalTaxometer.setTextColor(Color.WHITE);
        externalTaxometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        externalTaxometer.setOnClickListener(v -> startActivity(new Intent(this, MainMaterialActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
        // From Android 8 on, overlays must use TYPE_APPLICATION_OVERLAY. The window is not
        // focusable, so keys and focus stay with the app underneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // TOP | START makes x and y offsets from the top start corner of the screen.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = x;
        lp.y = y;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(externalTaxometer, lp);
        // Filled at once; after this, each GPS fix refreshes the text.
        updateExternalTaxometer();
    }

    void hideExternalTaxometer() {
        if (externalTaxometer != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(externalTaxometer);
            externalTaxometer = null;
        }
    }

    private void updateExternalTaxometer() {
        // The sum comes from Order.calculateTotal at server time with the special zones, followed
        // by the unit's currency symbol.
        if (externalTaxometer != null && currentOrder != null)
            externalTaxometer.setText(currentOrder.calculateTotal(getTimestampWithTimeCorrection(), specialZones).total
                    + " " + getString(CommonFunctions.getCurrencySymbolId(currentOrder.unit)));
    }

    // ---- orders ----

    ArrayList<Order> getCurrentOrders() {
        return currentOrders;
    }

    Order getCurrentOrder() {
        return currentOrder;
    }

    /**
     * -1 as exchangeProvider or memberId matches any.
     */
    Order getOrderById(long id, int exchangeProvider, long memberId) {
        // The first match is returned; for example, getOrderById(55, -1, -1) matches id 55 from
        // any provider and any member.
        for (Order o : currentOrders)
            if (o.id == id && (exchangeProvider == -1 || o.exchange_provider == exchangeProvider)
                    && (memberId == -1 || o.member_id == memberId))
                return o;
        return null;
    }

    Order getFinishedOrder() {
        return finishedOrder;
    }

    /**
     * A finished order counts towards the orders of the last 24 hours.
     */
    void setFinishedOrder(Order order) {
        // Counted only when a different non-null order is set, so setting the same order twice
        // counts it once.
        if (order != null && finishedOrder != order)
            OrdersTimes.load(sPref).addOrderTime(getTimestampWithTimeCorrection(), sPref);
        finishedOrder = order;
    }

    int getFinishedOrdersCount() {
        return OrdersTimes.load(sPref).getOrdersCount();
    }

    void addCurrentOrder(Order order) {
        // Neither saves nor tells the screens; saving and notifying are left to the caller.
        currentOrders.add(order);
    }

    void setCurrentOrder(Order order) {
        currentOrder = order;
        for (TalmefenServiceCallbacks cb : callbackList())
            cb.onCurrentOrderChanged(order);
    }

    /**
     * The taken, not deferred order furthest along becomes the current one.
     */
    void setNewCurrentOrder() {
        // For example, with one order taken and another in progress, both not deferred, the one in
        // progress wins; equal statuses keep the first in the list. Deferred orders (order_time
        // above 0) are never chosen, and with no candidate the result is null.
        Order best = null;
        for (Order o : currentOrders)
            if (o.status >= CommonFunctions.STATUS_TAKEN && o.status <= CommonFunctions.STATUS_IN_PROGRESS
                    && o.order_time == 0 && (best == null || o.status > best.status))
                best = o;
        // Screens are told only when the choice actually changes.
        if (best != currentOrder)
            setCurrentOrder(best);
    }

    void removeCurrentOrderFromOrdersList() {
        // Unlike removeOrder, no next order is chosen here; currentOrder stays null until
        // setNewCurrentOrder runs.
        currentOrders.remove(currentOrder);
        currentOrder = null;
        saveCurrentOrders();
        for (TalmefenServiceCallbacks cb : callbackList())
            cb.onOrdersListChanged();
    }

    /**
     * Keeps the taken orders, so a restart resumes them with their taximeter.
     */
    void saveCurrentOrders() {
        // Orders only listed and not taken (status 0 or below) are not saved.
        ArrayList<Order> taken = new ArrayList<>();
        for (Order o : currentOrders)
            if (o.status > 0)
                taken.add(o);
        sPref.edit().putString(CURRENT_ORDERS, gson.toJson(taken)).apply();
    }

    void takeOrder(long orderId, int minutes, int exchangeProvider, long memberId, long unitId, int counter,
                   int status, int pickupDistance, int pickupDuration) {
        // Sent directly, not stored. The order becomes taken only when the server's take_order
        // line reaches onOrderTaken.
        sendMessage("take_order " + orderId + " " + minutes + " " + exchangeProvider + " " + memberId + " " + unitId
                + " " + counter + " " + status + " " + pickupDistance + " " + pickupDuration);
    }

    void specifyOrderArriveTime(long orderId, int minutes) {
        Order order = getOrderById(orderId, -1, -1);
        // The local arrival time changes even offline, while the message itself is not stored for
        // resending.
        if (order != null)
            order.driver_time = minutes;
        sendMessage("specify_arrive_time " + orderId + " " + minutes);
    }

    void cancelOrder(long orderId, int reason) {
        // Stored and sent; the order leaves the list only when the server acks the cancel in
        // onAck.
        sendQueued("cancel_order " + orderId + " " + reason);
    }

    /**
     * Boards the current order from a server dialog, as the current-order screen does on its
     * button, and tells the screens. confirmed: the driver answered the boarding question rather
     * than the ride-without-boarding reminder.
     */
    void doBoarding(Order order, boolean confirmed) {
        // An order already boarded or further along is left alone, so a repeated answer does not
        // board it twice.
        if (order == null || order.status >= CommonFunctions.STATUS_IN_PROGRESS)
            return;
        long now = getTimestampWithTimeCorrection();
        order.waiting = 0;
        order.status = CommonFunctions.STATUS_IN_PROGRESS;
        order.boarding_time3 = now;
        // The free distance starts from the tariff's value, and addDistance uses it up first.
        order.freeDistanceLeft = order.tarif.free_distance;
        // The stored copy, which is resent after a reconnect, carries an extra r field that the
        // live message does not.
        dba.insertCommand("boarding " + order.id + " " + now + " r");
        sendMessage("boarding " + order.id + " " + now);
        // The client-notified sound plays only when the driver answered the boarding question.
        if (confirmed)
            soundNotifyThread.clientNotified();
        saveCurrentOrders();
        for (TalmefenServiceCallbacks cb : callbackList())
            cb.onOrderStatusChange(CommonFunctions.STATUS_IN_PROGRESS);
    }

    void sendTaximeter() {
        if (currentOrder != null)
            sendMessage(currentOrder.getTaximeterInfo(getTimestampWithTimeCorrection()));
    }

    void sendTaximeterImage(long orderId, String imageBase64) {
        sendMessage("taximeter_image " + orderId + " " + imageBase64);
    }

    void sayFinalSum(float sum, String currency, boolean saySum) {
        soundNotifyThread.orderFinished(sum, currency, saySum);
    }

    void sayRemindNextOrder() {
        soundNotifyThread.remindNextOrder();
    }

    /**
     * Clears the order's system notification; a dismissed one (cleared) is not notified again.
     */
    void removeNewOrderNotification(long orderId, boolean cleared) {
        // The notification id is the order id cast to int, matching the id notifyNewOrder uses.
        notificationManager().cancel((int) orderId);
        // A dismissed order is recorded with the time, and onOrderLine skips notifying orders in
        // that record.
        if (cleared)
            dba.insertClearedNotification((int) orderId, getTimestampWithTimeCorrection());
    }

    /**
     * True while GPS fixes arrive: the last one is less than 10 s old.
     */
    boolean checkNavigationWorking() {
        // Both times are in server seconds, because onLocationChanged rewrites the fix time: a fix
        // stamped 100 still counts at 109, but not at 110.
        return lastOKlocation != null && getTimestampWithTimeCorrection() - lastOKlocation.getTime() < 10;
    }

    private void onOrderLine(int what, String json) {
        Order order = gson.fromJson(json, Order.class);
        // The order's unit is swapped for the unit from get_units with the same id, so limits and
        // tariffs come from that list.
        for (TAUnit u : units)
            if (order.unit != null && u.id == order.unit.id)
                order.unit = u;
        // Found through Order.equals; an order seen before is replaced unless it is taken.
        int index = currentOrders.indexOf(order);
        if (index >= 0) {
            // A taken order keeps its local state.
            if (currentOrders.get(index).status > 0) {
                onTakenOrderChanged(currentOrders.get(index), order);
                return;
            }
            currentOrders.set(index, order);
        } else
            currentOrders.add(order);
        // Only the arriving order's distance is refreshed here; the others wait for the next fix.
        updateDistanceToGet(order);
        // An order the server gives the driver (autotake) is his at once.
        if (order.status > 0) {
            // An order that arrives already taken may become current, and it is saved right away.
            setNewCurrentOrder();
            saveCurrentOrders();
        }
        for (TalmefenServiceCallbacks cb : callbackList()) {
            cb.onOrdersListChanged();
            cb.onOrderChanged(order);
        }
        // A notification is raised only for new or rush lines about an order not listed before,
        // that is new or autotaken, and that the driver has not dismissed before.
        if (what != ConnectionThread.MSG_ORDER && index < 0 && (order.status == CommonFunctions.STATUS_NEW || order.isAutotake)
                && !dba.getOrderClearedNotifications().contains((int) order.id))
            notifyNewOrder(order);
    }

    /**
     * The dispatcher's changes to a taken order (addresses, comment, options, price) are taken over; a change
     * the server marks with play_sound is announced.
     */
    private void onTakenOrderChanged(Order taken, Order changed) {
        // String.valueOf also handles null address lists. Car options are compared by key only, so
        // a changed value under the same key is not taken over on its own.
        if (String.valueOf(taken.addresses).equals(String.valueOf(changed.addresses)) && taken.comment.equals(changed.comment)
                && taken.carOptions.keySet().equals(changed.carOptions.keySet()) && TDecimal.compare(taken.fix_price, changed.fix_price) == 0)
            return;
        // Only these four fields are copied; the taken order's status, timers and distances stay
        // local.
        taken.addresses = changed.addresses;
        taken.comment = changed.comment;
        taken.carOptions = changed.carOptions;
        taken.fix_price = changed.fix_price;
        saveCurrentOrders();
        // The sound plays only when the server flags the change with play_sound 1; the screens are
        // told either way.
        if (changed.play_sound == 1)
            soundNotifyThread.remindOrderChanged();
        for (TalmefenServiceCallbacks cb : callbackList()) {
            cb.onOrderChanged(taken);
            if (taken == currentOrder)
                cb.onCurrentOrderChanged(taken);
        }
    }

    /**
     * The straight distance in metres from the last fix to the pickup point, for the orders not yet
     * boarded.
     */
    private void updateDistanceToGet(Order order) {
        // A pickup latitude of 0 counts as no coordinates, and boarded orders keep their last
        // value.
        if (lastOKlocation == null || order.status >= CommonFunctions.STATUS_IN_PROGRESS || order.addresses.isEmpty()
                || order.addresses.get(0).lat == 0)
            return;
        float[] distance = new float[1];
        Location.distanceBetween(lastOKlocation.getLatitude(), lastOKlocation.getLongitude(),
                order.addresses.get(0).lat, order.addresses.get(0).lon, distance);
        // distance_changed is set only on an actual change; an unchanged distance leaves the flag
        // as it was.
        if (distance[0] != order.distance_to_get) {
            order.distance_to_get = distance[0];
            order.distance_changed = true;
        }
    }

    /**
     * The sound follows the notification settings: the near sound for an order within NotifyDistance
     * metres or, with NotifyHighPrice, at NotifyHighPriceValue or more; the common one for the others,
     * which without NotifyAllOrders are not notified at all. An autotake order has its own sound,
     * played by the new-order window. notification_mode: notify puts up a system notification, sound
     * only plays it, the others open the new-order window.
     */
    private void notifyNewOrder(Order order) {
        if (!order.isAutotake) {
            // The price is the fixed one, or the preliminary one when no fixed price is set, plus
            // the rush increase: a preliminary price of 400, no fixed price and a rush increase of
            // 100 give 500.
            TDecimal price = TDecimal.add(order.fix_price.isZero() ? order.pre_price : order.fix_price, order.increase_rush_order);
            // An unknown distance of 0 never counts as near.
            boolean near = order.distance_to_get > 0 && order.distance_to_get <= sPref.getInt("NotifyDistance", 1000);
            // The comparison includes equality, so with a threshold of 500 the price of 500 above
            // counts as high.
            boolean highPrice = sPref.getBoolean("NotifyHighPrice", false)
                    && TDecimal.compare(price, TDecimal.fromFloat(sPref.getFloat("NotifyHighPriceValue", 500))) >= 0;
            if (near || highPrice)
                soundNotifyThread.notifyImportant();
            else if (sPref.getBoolean("NotifyAllOrders", true))
                soundNotifyThread.notifyCommon();
            else
                return;
        }
        int mode = sPref.getInt(MainMaterialActivity.NOTIFICATION_MODE, MainMaterialActivity.NOTIFICATION_MODE_DEFAULT);
        Bundle extras = new Bundle();
        extras.putLong("order_id", order.id);
        extras.putInt("exchangeProvider", order.exchange_provider);
        extras.putLong("memberId", order.member_id);
        if (mode == MainMaterialActivity.NOTIFICATION_MODE_NOTIFY) {
            // No notification is posted while the orders list is showing; the sound above has
            // already played.
            if (ordersListShown)
                return;
            Intent open = new Intent(this, MainMaterialActivity.class).putExtra("showOrders", true);
            Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_status)
                    .setContentTitle(getString(R.string.new_order))
                    .setContentText(order.addresses.isEmpty() ? "" : order.addresses.get(0).getAddress())
                    .setContentIntent(PendingIntent.getActivity(this, (int) order.id, open, PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true)
                    .build();
            // The order id serves as both notification id and request code, so each order has its
            // own notification and tap target, which opens the orders list.
            notificationManager().notify((int) order.id, n);
            // The posted notification is recorded with the server time.
            dba.insertNotification((int) order.id, getTimestampWithTimeCorrection());
        } else if (mode != MainMaterialActivity.NOTIFICATION_MODE_SOUND) {
            for (TalmefenServiceCallbacks cb : callbackList())
                cb.onNewOrderDialogWillBeShown();
            CommonFunctions.startNewOrderDialogActivity(this, NewOrderNotificationActivity.class, login, password, inKioskMode, extras);
        }
    }

    /**
     * Drops a finished or cancelled order from the current orders, choosing the next current one
     * when it was current (then true), and saves them.
     */
    private boolean removeOrder(Order order) {
        currentOrders.remove(order);
        // Compared before a new order is chosen, so the result tells whether the removed order was
        // the current one.
        boolean wasCurrent = order == currentOrder;
        if (wasCurrent) {
            currentOrder = null;
            setNewCurrentOrder();
        }
        saveCurrentOrders();
        return wasCurrent;
    }

    private void onOrderStatus(String[] tokens) {
        // tokens[2] is the id, tokens[3] the status, tokens[4] the provider and tokens[5] the
        // member; a status for an unknown order is ignored.
        Order order = getOrderById(Long.parseLong(tokens[2]), Integer.parseInt(tokens[4]), Long.parseLong(tokens[5]));
        if (order == null)
            return;
        int status = Integer.parseInt(tokens[3]);
        order.status = status;
        // The cancel dialog shows only for a cancelled order that was current; a completed order,
        // or one cancelled while not current, leaves without a dialog.
        if ((status == CommonFunctions.STATUS_COMPLETE || status == CommonFunctions.STATUS_CANCELED)
                && removeOrder(order) && status == CommonFunctions.STATUS_CANCELED)
            showServiceDialog(ServiceDialogActivity.D_ORDER_CANCELED, null);
        // onOrderStatusChange goes out only when the order is current after the removal step;
        // every screen is told that the list changed.
        for (TalmefenServiceCallbacks cb : callbackList()) {
            if (order == currentOrder)
                cb.onOrderStatusChange(status);
            cb.onOrdersListChanged();
        }
    }

    /**
     * take_order <id> <minutes to arrive> <taken at, server s>
     */
    private void onOrderTaken(long orderId, int minutes, long takenAt) {
        Order order = getOrderById(orderId, -1, -1);
        if (order == null)
            return;
        order.status = CommonFunctions.STATUS_TAKEN;
        order.boarding_time = minutes;
        order.driver_receive_time = takenAt;
        // Passing false removes the new-order notification without recording it as dismissed.
        removeNewOrderNotification(orderId, false);
        setNewCurrentOrder();
        saveCurrentOrders();
        for (TalmefenServiceCallbacks cb : callbackList())
            cb.onOrdersListChanged();
    }

    // ---- location ----

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // A switch into or out of mock fixes is reported once; mock fixes are then dropped before
        // they touch any order or distance.
        boolean mock = location.isFromMockProvider();
        if (mock != mockDetected) {
            mockDetected = mock;
            for (TalmefenServiceCallbacks cb : callbackList())
                cb.onGPSStatusChanged(connectionStatus.isGPSActive, mock);
            if (mock)
                showServiceDialog(ServiceDialogActivity.D_ERROR_FAKE_GPS, null);
        }
        if (mock)
            return;
        // Zones are updated before the distance is added, so a step that enters a zone counts
        // toward that zone.
        for (Order o : currentOrders)
            updateZone(o, location);
        // Both steps use the distance in km from the previous real fix; the first fix only sets
        // the start point.
        if (previousLocation != null)
            remindBoarding(previousLocation.distanceTo(location) / 1000f);
        if (previousLocation != null)
            addDistance(previousLocation.distanceTo(location) / 1000f, location);
        previousLocation = location;
        lastOKlocation = new Location(location);
        // The fix time is replaced with server seconds, which checkNavigationWorking compares
        // against.
        lastOKlocation.setTime(getTimestampWithTimeCorrection());
        for (Order o : currentOrders)
            updateDistanceToGet(o);
        // Satellites come from the fix extras when the provider supplies them, and are 0
        // otherwise.
        int satellites = location.getExtras() != null ? location.getExtras().getInt("satellites") : 0;
        for (TalmefenServiceCallbacks cb : callbackList())
            cb.onDistanceUpdate(totalDistance, lastOKlocation, satellites, "GPS");
        // Idle waiting, the overlay and the status all follow each fix, in that order.
        checkIdle(location);
        updateExternalTaxometer();
        broadcastStatus();
    }

    /**
     * Automatic waiting for a boarded order whose tariff sets idle_speed (km/h) and
     * idle_start_after_seconds: below that speed for that long waiting starts, above it for that long
     * it stops. The screens get the seconds left (-1: no countdown) and the switch as status 100 / 101.
     */
    private void checkIdle(Location location) {
        Order order = currentOrder;
        if (order == null || order.status != CommonFunctions.STATUS_IN_PROGRESS || order.tarif.idle_speed <= 0
                || order.tarif.idle_start_after_seconds <= 0)
            return;
        long now = getTimestampWithTimeCorrection();
        // Speed in m/s times 3.6 gives km/h; for example, 1 m/s is 3.6 km/h, which is idle against
        // an idle_speed of 5.
        boolean idle = location.getSpeed() * 3.6f < order.tarif.idle_speed;
        int secondsLeft = -1;
        // When the state already matches (idle while waiting, or moving while not waiting), both
        // timers reset, so a single fix the other way restarts the countdown from zero.
        if (idle == (order.start_waiting != 0)) {
            order.first_idle_time = 0;
            order.first_ride_time = 0;
        } else {
            if (idle && order.first_idle_time == 0)
                order.first_idle_time = now;
            if (!idle && order.first_ride_time == 0)
                order.first_ride_time = now;
            // For example, with idle_start_after_seconds 60 and the first idle fix at 100, 30
            // seconds are left at 130, and waiting starts at 160.
            secondsLeft = (int) (order.tarif.idle_start_after_seconds - (now - (idle ? order.first_idle_time : order.first_ride_time)));
            if (secondsLeft <= 0) {
                String command;
                if (idle) {
                    order.start_waiting = now;
                    command = "waiting " + order.id + " " + Order.WAITING_START + " " + Order.WAITING_TOOGLE_AUTO + " 0";
                } else {
                    // The seconds waited since the start are added to the order and sent with the
                    // stop.
                    long waited = now - order.start_waiting;
                    order.waiting += waited;
                    order.start_waiting = 0;
                    command = "waiting " + order.id + " " + Order.WAITING_STOP + " " + Order.WAITING_TOOGLE_AUTO + " " + waited;
                }
                order.first_idle_time = 0;
                order.first_ride_time = 0;
                // Order.toggleSuburbTime runs at each automatic switch, using the server clock.
                order.toggleSuburbTime(this::getTimestampWithTimeCorrection);
                // As the screen does it: the queued copy carries the time.
                dba.insertCommand(command + " " + now);
                sendMessage(command);
                saveCurrentOrders();
                for (TalmefenServiceCallbacks cb : callbackList())
                    cb.onOrderStatusChange(idle ? CommonFunctions.ACTION_START_WAITING : CommonFunctions.ACTION_END_WAITING);
                secondsLeft = -1;
            }
        }
        // Every fix of a boarded order with idle settings sends the seconds left, or -1 when no
        // switch is pending.
        for (TalmefenServiceCallbacks cb : callbackList())
            cb.onIdleWaitingThreshold(secondsLeft);
    }

    /**
     * The special zones of each tariff table (a tariff names its table by specialZonesId); their
     * geometries are then fetched or taken from the stored ones.
     */
    private void parseZonesTables(String json) {
        // Tables are put by id and never removed, so a table missing from a later answer stays.
        // Geometry ids are collected across all tables and requested for the "taximeter" page.
        ArrayList<Integer> geometryIds = new ArrayList<>();
        try {
            JSONArray tables = new JSONArray(json);
            for (int i = 0; i < tables.length(); i++) {
                JSONObject table = tables.getJSONObject(i);
                JSONArray zones = table.getJSONArray("tariffs");
                HashMap<Integer, SpecialZonesInfo.Tariff> tariffs = new HashMap<>();
                for (int j = 0; j < zones.length(); j++) {
                    JSONObject z = zones.getJSONObject(j);
                    int geometryId = z.getInt("geometry_id");
                    tariffs.put(geometryId, new SpecialZonesInfo.Tariff(geometryId, TDecimal.fromString(z.getString("enter_price")),
                            TDecimal.fromString(z.getString("distance_price")), TDecimal.fromString(z.getString("pickup_price")),
                            TDecimal.fromString(z.getString("dropoff_price"))));
                    geometryIds.add(geometryId);
                }
                specialZones.put(table.getInt("id"), new SpecialZonesInfo(table.getInt("id"), table.getString("title"), tariffs));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Nothing is requested when no table lists a tariff.
        if (!geometryIds.isEmpty())
            zonesGeometryManager.getZoneGeometries("taximeter", geometryIds);
    }

    /**
     * The special zone of the order's tariff table the car is in (0: none); entering one during the
     * ride counts an entrance into it.
     */
    private void updateZone(Order order, Location location) {
        // An unknown table leaves the order outside every zone (0).
        SpecialZonesInfo table = specialZones.get(order.tarif.specialZonesId);
        int zoneId = 0;
        if (table != null)
            for (int id : table.tariffs.keySet()) {
                SpecialZoneGeometry geometry = specialZoneGeometry.get(id);
                // The point is built as longitude then latitude, as TAMapPoint expects; with
                // overlapping zones, the last match in the map's key order wins.
                if (geometry != null && geometry.zone_geometry.inContour(new TAMapPoint(location.getLongitude(), location.getLatitude())))
                    zoneId = id;
            }
        // Nothing changes while the car stays in the same zone, or stays outside all zones.
        if (zoneId == order.currentZoneId)
            return;
        order.currentZoneId = zoneId;
        // Leaving a zone, or entering one before boarding, only records the zone; an entrance is
        // counted only during the ride.
        if (zoneId != 0 && order.status == CommonFunctions.STATUS_IN_PROGRESS) {
            order.addNewZone(zoneId, new DistancesInZone(0, 0, 0));
            order.getDistanceInZone(zoneId).entrance_count++;
        }
    }

    /**
     * The ride's distance goes to the special zone the car is in, else to the city or suburb zone of
     * the current order by the unit's city border, the free distance first.
     */
    private void addDistance(float km, Location location) {
        // The total grows on every real step, even without an order.
        totalDistance += km;
        Order order = currentOrder;
        // No distance is charged to the order while waiting or outside the ride.
        if (order == null || order.status != CommonFunctions.STATUS_IN_PROGRESS || order.start_waiting != 0)
            return;
        // Without city borders every step counts as in the city; otherwise only the first contour
        // of the unit's city geometry is checked.
        order.in_city = !order.hasCityBorders()
                || order.unit.city_geometry.get(0).inContour(new TAMapPoint(location.getLongitude(), location.getLatitude()));
        DistancesInZone dz = order.getDistanceInZone(order.currentZoneId != 0 ? order.currentZoneId
                : order.in_city ? Order.CITY_ZONE : Order.SUBURB_ZONE);
        // For example, with 0.5 km free left and a 0.2 km step, 0.2 km is free and 0.3 km stays;
        // the next 0.4 km step takes the remaining 0.3. The whole step is always added to the
        // zone's distance.
        float free = Math.min(order.freeDistanceLeft, km);
        order.freeDistanceLeft -= free;
        dz.distance += km;
        dz.free_distance += free;
        order.distance_changed = true;
        order.toggleSuburbTime(this::getTimestampWithTimeCorrection);
    }

    /**
     * Driving off while waiting for the client without boarding: past BOARDING_CONFIRM_KM the driver is asked
     * whether the ride has started, past RIDE_WITHOUT_BOARDING_KM reminded to press "boarding"; each once an order.
     */
    private void remindBoarding(float km) {
        Order order = currentOrder;
        // Runs only while waiting for the client; the distance keeps adding up on each fix until
        // boarding.
        if (order == null || order.status != CommonFunctions.STATUS_WAITING_FOR_CLIENT)
            return;
        order.distance_without_boarding += km;
        // The else-if means one fix shows at most one dialog: a first step from 0 to 1.2 km asks
        // the boarding question, and the reminder comes with the next fix.
        if (order.distance_without_boarding_flag1 == 0 && order.distance_without_boarding >= BOARDING_CONFIRM_KM) {
            order.distance_without_boarding_flag1 = 1;
            showServiceDialog(ServiceDialogActivity.D_BOARDING_CONFIRM, null);
        } else if (order.distance_without_boarding_flag2 == 0 && order.distance_without_boarding >= RIDE_WITHOUT_BOARDING_KM) {
            order.distance_without_boarding_flag2 = 1;
            showServiceDialog(ServiceDialogActivity.D_RIDE_WITHOUT_BOARDING, null);
        }
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        onGpsSwitched(true);
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        onGpsSwitched(false);
    }

    private void onGpsSwitched(boolean on) {
        // Both provider callbacks report the new GPS state together with the current mock state.
        connectionStatus.isGPSActive = on;
        for (TalmefenServiceCallbacks cb : callbackList())
            cb.onGPSStatusChanged(on, mockDetected);
        broadcastStatus();
    }

    /**
     * New-order sounds are quiet during a ride with a client.
     */
    @Override
    public boolean shouldBeSilent() {
        // Part of SoundNotifyThread.Callbacks; true only while the current order is in progress.
        return currentOrder != null && currentOrder.status == CommonFunctions.STATUS_IN_PROGRESS;
    }
}
