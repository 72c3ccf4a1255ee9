/*
 * Static helpers that round and format amounts, check the network and running services, and build
 * the intents that pass login, password, kiosk flag and server addresses to screens and to the
 * background service. They also fill order address rows, map currency codes to string resources,
 * format order times, and keep unread message ids in SharedPreferences. The map path runs through
 * initMap to set up the tile source once, then getTripPath or drawMap, which clear and rebuild the
 * route and marker overlays on each redraw. The class keeps no mutable static state, so every
 * caller passes credentials and the server list explicitly. Each helper that forwards a server
 * list numbers the extras ip1, ip2 and so on, skipping blank entries.
 */
package ru.talmefen.tadriver.nonmarket;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

/**
 * Holds static helpers and constants only. The one instance method is the inactive route style, so
 * it is the only member that needs an instance.
 */
public class CommonFunctions {

    /**
     * Rounds tm by the mode in divider and formats it with the default locale. -2 gives hundreds,
     * -1 tens, -0.5 the nearest multiple of 5, -0.6 a multiple of 5 rounded up for positive
     * values, 0 a whole number, 1 one decimal, and anything else two decimals. Decimal results
     * have their dot replaced by a comma. tm is unboxed, so it must not be null.
     */
    public static String roundStr(Float tm, float divider) {
        Float divRes;
        String res;
        if (divider == -2) {
            // Example: 1234 becomes 12.34, rounds to 12, and yields 1200.
            divRes = (float) Math.round(tm / 100) * 100;
            res = String.format(Locale.getDefault(),"%d", divRes.intValue());
        }
        else if (divider == -1) {
            // Example: 1234 becomes 123.4, rounds to 123, and yields 1230.
            divRes = (float) Math.round(tm / 10) * 10;
            res = String.format(Locale.getDefault(),"%d", divRes.intValue());
        }
        else if (divider == -0.5f) {
            // tm * 2 / 10 counts fives. Example: 123 becomes 24.6, rounds to 25, then 25 * 10 / 2
            // gives 125.
            divRes = (float) Math.round(tm * 2 / 10) * 10 / 2;
            res = String.format(Locale.getDefault(),"%d", divRes.intValue());
        }
        else if (divider == -0.6f) {
            // необходимо проверить не является ли результат умножения целым числом
            // если результат целое число, то округлять нет смысла:
            if ((tm * 2 / 10) == (int)(tm * 2 / 10))
                divRes = (float) Math.round(tm * 2 / 10) * 10 / 2;
            else
                divRes = (float) Math.round((int)(tm * 2 / 10) + 1) * 10 / 2;
            // Example: 121 gives 24.2, which is not whole, so (int) 24.2 + 1 = 25 yields 125. 120
            // gives exactly 24 and stays 120.
            res =  String.format(Locale.getDefault(),"%d", divRes.intValue());
        }
        else if (divider == 0) {
            divRes = (float) Math.round(tm);
            res =  String.format(Locale.getDefault(),"%d", divRes.intValue());
        }
        else if (divider == 1) {
            // Math.round returns an int, so the cast to float makes the division by 10 keep its
            // decimals. Example: 12.34 becomes 123.4, rounds to 123, and yields 12.3.
            divRes = (float) Math.round(tm * 10) / 10;
            // The comma replace only acts if the locale printed a dot. Locales that already use a
            // comma pass through unchanged.
            res =  String.format(Locale.getDefault(),"%.01f", divRes).replace(".",",");
        }
        else{
            // Any divider not matched above lands here, not just 2. Example: 7.891 becomes 789.1,
            // rounds to 789, and yields 7.89.
            divRes = (float) Math.round(tm * 100) / 100;
            res =  String.format(Locale.getDefault(),"%.02f", divRes).replace(".",",");
        }

        return res;
    }

    /**
     * Numeric twin of roundStr, with the same modes and the same arithmetic but no formatting.
     * Keep the two branch lists in step when adding a mode.
     */
    public static Float roundNum(Float tm, float divider) {
        Float divRes;
        if (divider == -2) {
            divRes = (float) Math.round(tm / 100) * 100;
        }
        else if (divider == -1) {
            divRes = (float) Math.round(tm / 10) * 10;
        }
        else if (divider == -0.5f) {
            divRes = (float) Math.round(tm * 2 / 10) * 10 / 2;
        }
        else if (divider == -0.6f) {
            // необходимо проверить не является ли результат умножения целым числом
            // если результат целое число, то округлять нет смысла:
            if ((tm * 2 / 10) == (int)(tm * 2 / 10))
                divRes = (float) Math.round(tm * 2 / 10) * 10 / 2;
            else
                divRes = (float) Math.round((int)(tm * 2 / 10) + 1) * 10 / 2;
        }
        else if (divider == 0) {
            divRes = (float) Math.round(tm);
        }
        else if (divider == 1) {
            divRes = (float) Math.round(tm * 10) / 10;
        }
        else{
            divRes = (float) Math.round(tm * 100) / 100;
        }

        // Returns a boxed Float that is always non-null, even though tm must also be non-null for
        // the unboxing above.
        return divRes;
    }

    /**
     * Reports whether any network is connected. A missing ConnectivityManager counts as offline.
     */
    static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo;
            // From Android 6 on, only the active network is checked. Older versions scan every
            // network for the CONNECTED state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    return true;
                }
            } else {
                for (NetworkInfo info : connMgr.getAllNetworkInfo()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Hides the soft keyboard for edt. The input type change persists after the call, so a caller
     * that later needs typing must set a real input type again.
     */
    static void hideSoftKeyboard(Context ctx, EditText edt) {
        edt.setInputType(InputType.TYPE_NULL);
        InputMethodManager inputManager = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if(inputManager != null) {
            // The window token is needed to identify which window's input to close. If edt is not
            // attached, there is no token to match.
            inputManager.hideSoftInputFromWindow(edt.getWindowToken(), 0);
        }
    }

    /**
     * Order status codes compared against order.status, for example in drawMap. The values shown
     * are 0 through 5 and 7.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_TAKEN = 1;
    public static final int STATUS_WAITING_FOR_CLIENT = 2;
    public static final int STATUS_IN_PROGRESS = 3;
    public static final int STATUS_COMPLETE = 4;
    public static final int STATUS_CANCELED = 5;
    static final int STATUS_DEFERRED = 7;

    /**
     * Starts the background service with the adapter settings, credentials and kiosk flag as
     * extras. IP must not be null here, unlike in restartActivity.
     */
    static void startDistanceService(Context context, boolean useOBDAdapter, String OBDAdapterAddress,
                                     int OBDProtocol, long OBDAdapterDelay, boolean isActive, String login, String password, boolean inKioskMode, ArrayList<String> IP) {
        Intent startService = new Intent(context, TalmefenService.class);
        startService.putExtra("useOBDAdapter", useOBDAdapter);
        startService.putExtra("OBDAdapterAddress", OBDAdapterAddress);
        startService.putExtra("OBDAdapterDelay", OBDAdapterDelay);
        startService.putExtra("OBDProtocol", OBDProtocol);
        startService.putExtra("isActive", isActive);
        startService.putExtra("Login", login);
        startService.putExtra("Password", password);
        startService.putExtra("inKioskMode", inKioskMode);
        int IP_idx = 0;
        for (int i = 0; i < IP.size(); i++) {
            if (!IP.get(i).equals("")) {
                IP_idx++;
                startService.putExtra("ip" + IP_idx, IP.get(i));
            }
        }
        // On Android 8 and later, a background start must use startForegroundService. The platform
        // then requires the service to call startForeground promptly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(startService);
        }
        else {
            context.startService(startService);
        }
    }

    /**
     * Context overload. FLAG_ACTIVITY_NEW_TASK is required when the caller is not an Activity.
     * When an Activity is passed, Java picks the more specific overload below instead.
     */
    static void startActivity(final Context ctx, Class<?> activity, String login, String password, boolean inKioskMode, Bundle extras) {
        ctx.startActivity(getActivityIntent(ctx, activity, login, password, inKioskMode,
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, extras));
    }

    static void startActivity(Activity act, Class<?> activity, String login, String password, boolean inKioskMode, Bundle extras) {
        // Request code 1 is the same one restartActivity uses. Results from both arrive with that
        // code in the caller's onActivityResult.
        act.startActivityForResult(getActivityIntent(act, activity, login, password, inKioskMode,
                Intent.FLAG_ACTIVITY_CLEAR_TOP, extras), 1);
    }

    static void startNewOrderDialogActivity(final Context ctx, Class<?> activity, String login, String password, boolean inKioskMode, Bundle extras) {
        // SINGLE_TOP lets an instance already on top receive the intent through onNewIntent
        // instead of a new instance being created.
        ctx.startActivity(getActivityIntent(ctx, activity, login, password, inKioskMode,
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, extras));
    }

    /**
     * Shared intent builder for the three launchers above. Extras are copied first, so Login,
     * Password and inKioskMode set afterward overwrite any same-named keys in extras.
     */
    private static Intent getActivityIntent(Context ctx, Class<?> activity, String login, String password, boolean inKioskMode, int flags, Bundle extras) {
        Intent startActivity = new Intent(ctx, activity);
        if (extras != null) {
            startActivity.putExtras(extras);
        }
        startActivity.putExtra("Login", login);
        startActivity.putExtra("Password", password);
        startActivity.putExtra("inKioskMode", inKioskMode);
        startActivity.addFlags(flags);
        return startActivity;
    }

    /**
     * Opens ServiceDialogActivity with credentials, numbered server extras, Offline false and the
     * dialog Type. IP must not be null.
     */
    static void showServiceDialog(final Context ctx, String login, String password, ArrayList<String> IP, int type, Bundle extras) {
        Intent startActivity = new Intent(ctx, ServiceDialogActivity.class);
        startActivity.putExtra("Login", login);
        startActivity.putExtra("Password", password);
        int IP_idx = 0;
        for (int i = 0; i < IP.size(); i++) {
            if (!IP.get(i).equals("")) {
                IP_idx++;
                startActivity.putExtra("ip" + IP_idx, IP.get(i));
            }
        }
        startActivity.putExtra("Offline", false);
        startActivity.putExtra("Type", type);
        // Here extras are copied last, the reverse of getActivityIntent. A key in extras such as
        // "Type" overrides the value set above.
        if (extras != null) {
            startActivity.putExtras(extras);
        }
        startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(startActivity);
    }

    /**
     * Recreates the calling activity by finishing it and starting a fresh instance of the same
     * class with the same credentials. A null IP simply adds no server extras.
     */
    static void restartActivity(Activity act, String login, String password, boolean inKioskMode, ArrayList<String> IP) {
        act.finish();
        Intent activity = new Intent(act, act.getClass());
        activity.putExtra("Login", login);
        activity.putExtra("Password", password);
        activity.putExtra("inKioskMode", inKioskMode);
        if (IP != null) {
            int IP_idx = 0;
            for (int i = 0; i < IP.size(); i++) {
                if (!IP.get(i).equals("")) {
                    IP_idx++;
                    activity.putExtra("ip" + IP_idx, IP.get(i));
                }
            }
        }
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a copy.
        // CLEAR_TOP drops activities above that instance.
        activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        act.startActivityForResult(activity, 1);
    }

    /**
     * Only 0 selects the day style, and every other value selects night. setTheme affects views
     * inflated after it, so it must run before the layout is set.
     */
    static void setCurrentTheme(Activity act, int themeNum) {
        if (themeNum == 0) { act.setTheme(R.style.DayTheme); }
        else { act.setTheme(R.style.NightTheme); }
    }

    /**
     * Shows the dispatcher phone numbers that srv reports. An empty list gives an error dialog
     * instead.
     */
    static void callOperator(final CallerActivity act, final TalmefenService srv, int theme){
        // вызов диспетчера
        final ArrayList<TalmefenService.PhoneItem> dispatcherNumbers = srv.getDispatcherNumbers();
        int found_numbers = dispatcherNumbers.size();

        if (found_numbers < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(act.getResources().getString(R.string.error))
                    .setMessage(act.getResources().getString(R.string.dispatcher_number_unknown))
                    .setNegativeButton(act.getResources().getString(R.string.close), null)
                    .show();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(act.getResources().getString(R.string.dispatcher_numbers));
            // The adapter gets whether theme is nonzero and whether Viber is installed. Any row
            // action lives in the adapter, since the builder receives a null item listener.
            ListAdapter adapter = new PhonesListAdapter(act, dispatcherNumbers, theme != 0, srv.getIsViberInstalled());
            builder.setAdapter(adapter, null);
            builder.setNegativeButton(act.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog alert = builder.create();
            // The list view exists once create() has run, so its divider and padding are set
            // between create() and show(). Both values are raw pixels, not dp.
            final ListView listView = alert.getListView();
            listView.setDividerHeight(16);
            listView.setPadding(16, 16, 16, 16);
            alert.show();
        }
    }

    /**
     * Matches by fully qualified class name against the running services. From Android 8 the
     * platform lists only the app's own services, which is enough for a class of this app.
     */
    static boolean isMyServiceRunning(Context ctx, Class<?> aServ) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Activity.ACTIVITY_SERVICE);
        if (manager == null){ return false; }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (aServ.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inflates one row per order address into container. Each row gets a route indicator, the
     * address text with a leading default city removed, and an optional click callback carrying
     * the row index. Rows are inflated with attachToRoot false and then added with layoutParams,
     * so the caller's params are the ones applied.
     */
    static void generateAddressesList(Order order, int curTheme, LinearLayout container, LinearLayout.LayoutParams layoutParams, LayoutInflater layoutInflater, final AddressClicked onClick) {
        for (int i = 0; i < order.addresses.size(); ++i) {
            View row = layoutInflater.inflate(R.layout.addresses_row, container, false);
            if (row != null) {
                DestinationIndicatorView indicator = row.findViewById(R.id.divIcon);
                if (indicator != null) {
                    // Indicator choice: one address gives SINGLE. Otherwise the first is START,
                    // the last is END and the rest are MIDDLE. Example: 3 addresses give START,
                    // MIDDLE, END.
                    if (i == 0) {
                        if (order.addresses.size() == 1) {
                            indicator.setType(DestinationIndicatorView.IndicatorType.SINGLE);
                        } else {
                            indicator.setType(DestinationIndicatorView.IndicatorType.START);
                        }
                    } else if (i == order.addresses.size()-1) {
                        indicator.setType(DestinationIndicatorView.IndicatorType.END);
                    } else {
                        indicator.setType(DestinationIndicatorView.IndicatorType.MIDDLE);
                    }
                }
                TextView address = row.findViewById(R.id.tvAddress);
                if (address != null) {
                    // Theme 1 gives light grey text and any other value gives dark grey.
                    address.setTextColor(curTheme == 1 ? 0xffdddddd : 0xff222222);
                    if (i == 0) {
                        // getTextSize returns pixels, so setting it back with COMPLEX_UNIT_PX
                        // scales the first address by exactly 1.2.
                        address.setTextSize(TypedValue.COMPLEX_UNIT_PX, address.getTextSize() * 1.2f);
                        // boldTextView replaces the colour set two lines above: black for theme 0
                        // and white otherwise. Only the first row is affected.
                        boldTextView(address, curTheme);
                    }
                    String addr = order.addresses.get(i).getAddress();
                    // default_city is quoted into the pattern as plain text. Only a leading
                    // "City," is removed: "Moscow, Lenina 5" with default_city "Moscow" shows
                    // "Lenina 5".
                    if (order.unit != null && !order.unit.default_city.equals("")) {
                        addr = addr.replaceFirst("^" + Pattern.quote(order.unit.default_city) + ",", "").trim();
                    }
                    address.setText(addr);
                    if (onClick != null) {
                        // A copy of i is taken because the lambda can only capture an effectively
                        // final value. Each row then reports its own index.
                        final int idx = i;
                        address.setOnClickListener( v -> onClick.onClick(idx));
                    }
                }

                container.addView(row, layoutParams);
            }
        }
    }

    /**
     * Callback for a tapped address row. index is the position in order.addresses, starting at 0.
     */
    interface AddressClicked {
        void onClick(int index);
    }

    /**
     * Sets only the text colour by theme and leaves the typeface unchanged.
     */
    static void boldTextView (TextView tv, int theme) {
        if (theme == 0) {
            // day theme
            tv.setTextColor(0xff000000);
        }
        else {
            // night theme
            tv.setTextColor(0xffffffff);
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Every other result, including ones the user
     * could resolve, is logged and reported as false.
     */
    static boolean checkPlayServices(Context ctx) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(ctx);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i("TADRIVER", "This device does not support Google Play Services. Push notifications are not supported");
            return false;
        }
        return true;
    }

    /**
     * Opens StandaloneMessageActivity in a new task with the message, its id and the numbered
     * server extras. A null IP adds no server extras.
     */
    static void showNewChatMessageDialog(String msg, Long id, Context ctx, String login, String password, ArrayList<String> IP) {
        Intent startActivity = new Intent(ctx, StandaloneMessageActivity.class);
        startActivity.putExtra("Login", login);
        startActivity.putExtra("Password", password);
        if (IP != null) {
            int IP_idx = 0;
            for (int i = 0; i < IP.size(); i++) {
                if (!IP.get(i).equals("")) {
                    IP_idx++;
                    startActivity.putExtra("ip" + IP_idx, IP.get(i));
                }
            }
        }
        startActivity.putExtra("message", msg);
        // id is a boxed Long, so Java picks the Serializable overload of putExtra. A null id is
        // stored as null instead of failing on unboxing.
        startActivity.putExtra("id", id);
        startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.d("TADRIVER", "show message: " + msg);
        ctx.startActivity(startActivity);
    }

    /**
     * Stores ids as one comma-separated string under "unread_ids". A null or empty list stores an
     * empty string.
     */
    static void saveUnreadIds(SharedPreferences settings, ArrayList<Long> ids) {
        String idsStr = "";
        if (ids != null) {
            StringBuilder sb = new StringBuilder();
            for (Long id : ids) {
                sb.append(id.toString()).append(",");
            }
            idsStr = sb.toString();
            // Strips the trailing comma left by the loop. Example: [5, 12] builds "5,12," and is
            // saved as "5,12". An empty list leaves "" untouched.
            if (idsStr.length() > 1) {
                idsStr = idsStr.substring(0, idsStr.length() - 1);
            }
        }
        Log.d("TADRIVER", "save unread ids: " + idsStr);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("unread_ids", idsStr);
        // apply writes asynchronously. The in-memory preferences still show the new value to later
        // reads in this process.
        editor.apply();
    }

    /**
     * Reverse of saveUnreadIds. Entries that do not parse as longs are skipped, so a missing or
     * empty value gives an empty list.
     */
    static ArrayList<Long> loadUnreadIds(SharedPreferences settings) {
        ArrayList<Long> ids = new ArrayList<>();
        String[] parts = settings.getString("unread_ids", "").split(",");
        // split on an empty string returns one empty element, which fails to parse and is skipped.
        // A lone "," splits into no elements, which this check covers.
        if (parts.length > 0) {
            for (String id: parts) {
                try {
                    ids.add(Long.parseLong(id));
                }
                catch (Exception e) {
                    // just ignore
                }
            }
        }
        return ids;
    }

    /**
     * Converts dp to pixels with the display density and truncates the result. Example: 10 dp at
     * density 2.625 gives 26.25, which becomes 26. Without resources, dp is returned unchanged.
     */
    static int DPtoPX (Context ctx, float dp) {
        Resources r = ctx.getResources();
        if (r == null) {
            return (int) dp;
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Switches the context's resources to the given language, or to the default locale when the
     * value is "auto". Text already on screen keeps its old strings until it is loaded again.
     * language must not be null.
     */
    static void switchLanguage(Context context, String language) {
        Locale locale;
        if (language.equals("auto")) {
            locale = Locale.getDefault();
        }
        else {
            locale = new Locale(language);
        }
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.setLocale(locale);
        resources.updateConfiguration(conf, dm);
    }

    /**
     * Maps unit.currency to the currency name string. A null unit, BYN and any unlisted code all
     * give R.string.rub. A non-null unit must have a non-null currency, since a switch on a null
     * String throws.
     */
    static int getCurrencyId(TAUnit unit) {
        int currency = R.string.rub;
        if(unit == null){
            return currency;
        }
        switch (unit.currency){
            case "USD":
                currency = R.string.currency_usd;
                break;
            case "EUR":
                currency = R.string.eur;
                break;
            case "BYN":
                currency = R.string.rub;
                break;
            case "GEL":
                currency = R.string.currency_lari;
                break;
            case "KGS":
                currency = R.string.currency_som;
                break;
            case "KZT":
                currency = R.string.kzt;
                break;
            case "UAH":
                currency = R.string.currency_grivna;
                break;
            case "UZS":
                currency = R.string.currency_sum;
                break;
        }
        return currency;
    }

    /**
     * A null unit falls back to R.string.rub2 without looking up a code.
     */
    static int getCurrencySymbolId(TAUnit unit) {
        return (unit == null) ? R.string.rub2 : getCurrencySymbolIdForCode(unit.currency);
    }

    /**
     * Symbol counterpart of getCurrencyId with the same code list and rub2 as the fallback.
     * strCurrency must not be null.
     */
    static int getCurrencySymbolIdForCode(String strCurrency) {
        int currency = R.string.rub2;
        switch (strCurrency){
            case "USD":
                currency = R.string.currency_usd2;
                break;
            case "EUR":
                currency = R.string.eur2;
                break;
            case "BYN":
                currency = R.string.rub2;
                break;
            case "GEL":
                currency = R.string.currency_lari2;
                break;
            case "KGS":
                currency = R.string.currency_som2;
                break;
            case "KZT":
                currency = R.string.kzt2;
                break;
            case "UAH":
                currency = R.string.currency_grivna2;
                break;
            case "UZS":
                currency = R.string.currency_sum2;
                break;
        }
        return currency;
    }

    /**
     * Returns the localized currency name from a code. Only USD and EUR get their own text. Null
     * and every other code give the rub string.
     */
    static String getCurrencyLocalized(Context ctx, String strCurrency) {
        if (strCurrency != null) {
            switch (strCurrency) {
                case "USD":
                    return ctx.getString(R.string.currency_usd);
                case "EUR":
                    return ctx.getString(R.string.eur);
            }
        }
        return ctx.getString(R.string.rub);
    }

    /**
     * Formats a time in seconds as HH:mm in a fixed zone of tz_offset seconds from UTC. A date
     * prefix is added when the month or day differs from the current moment in that zone. Example:
     * seconds 0 with tz_offset 10800 gives 03:00, with a date prefix unless today is that day.
     */
    static String getOrderTimeStr(long seconds, final int tz_offset, Locale locale) {
        // Fixed-offset zone with no daylight saving. Both offset methods return tz_offset
        // converted to milliseconds, and setRawOffset ignores its argument, so the offset cannot
        // change.
        TimeZone timeZone = new TimeZone() {
            @Override
            public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
                return tz_offset * 1000;
            }

            @Override
            public void setRawOffset(int i) {

            }

            @Override
            public int getRawOffset() {
                return tz_offset * 1000;
            }

            @Override
            public boolean useDaylightTime() {
                return false;
            }

            @Override
            public boolean inDaylightTime(Date date) {
                return false;
            }
        };

        Calendar calendar = Calendar.getInstance(timeZone);
        // The 1000L literal makes the multiplication use long arithmetic. Timestamps beyond int
        // range do not overflow.
        calendar.setTimeInMillis(seconds * 1000L);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        String dtString = "";

        // Calendar.getInstance starts at the current time, so this is "now" in the same fixed
        // zone.
        Calendar localCalendar = Calendar.getInstance(timeZone);
        if (calendar.get(Calendar.MONTH) != localCalendar.get(Calendar.MONTH) || calendar.get(Calendar.DAY_OF_MONTH) != localCalendar.get(Calendar.DAY_OF_MONTH)) {
            // The prefix is a two-digit day and an abbreviated month name in the given locale. The
            // time digits use the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM", locale);
            dtString = dateFormat.format(calendar.getTime());
        }
        if (!dtString.isEmpty()) {
            dtString += " ";
        }
        dtString += String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
        return dtString;
    }

    /**
     * Reads the two stored server addresses from keys ip0 and ip1, trimmed, skipping blank ones.
     * The list holds 0 to 2 entries. These keys start at 0, while the intent extras built from the
     * list start at ip1.
     */
    static ArrayList<String> LoadIPFromSPrefs (SharedPreferences settings) {
        ArrayList<String> IP = new ArrayList<>();
        if (!settings.getString("ip0", "").trim().equals("")) {
            IP.add(settings.getString("ip0", "").trim());
        }
        if (!settings.getString("ip1", "").trim().equals("")) {
            IP.add(settings.getString("ip1", "").trim());
        }
        return IP;
    }

    /**
     * Asks the order to refresh its route. Each time the callback fires, the map is fully redrawn
     * with the location captured at this call.
     */
    static void getTripPath(final Context ctx, final Location curLocation, final Order order, final MapView map) {
        order.updateTripPath( ord -> { drawMap(ctx, map, curLocation, ord, true); } );
    }

    /**
     * Prepares the map view. The default tile source is used unless customTileSource is set, in
     * which case the custom source uses zoom 0 to 19, 256-pixel PNG tiles and a host setting with
     * a fallback base URL.
     */
    static void initMap(Context ctx, MapView map, boolean customTileSource) {
        OnlineTileSourceBase tileSource = TileSourceFactory.MAPNIK;
        if (customTileSource) {
            tileSource = new XYTileSource("Talmefen",
                    0, 19, 256, ".png", new String[] { TalmefenApplication.hostSetting(TalmefenApplication.TILE_SERVER, "http://tiles.mapserver.example/1/osm-map/") });
        }
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(ctx, tileSource);
        SimpleInvalidationHandler handler = new SimpleInvalidationHandler(map);
        // Existing tile-complete handlers are removed so only one handler, bound to this map,
        // invalidates it when a tile arrives.
        tileProvider.getTileRequestCompleteHandlers().clear();
        tileProvider.getTileRequestCompleteHandlers().add(handler);
        map.setTileProvider(tileProvider);
        // The zoom buttons are hidden, so zooming relies on the multitouch gestures enabled below.
        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        map.setTilesScaledToDpi(true);
        map.setMultiTouchControls(true);
        map.setUseDataConnection(true);
    }

    /**
     * Rebuilds every overlay from the order: the route line, numbered stop markers and the car
     * marker. On a full redraw it also moves the camera according to order.status. It does nothing
     * when the view is missing or detached.
     */
    static void drawMap(final Context ctx, final MapView mapView, final Location curLocation, final Order order, boolean fullRedraw) {
        if (mapView == null || !mapView.isAttachedToWindow()) {
            return;
        }
        try {
            final ArrayList<GeoPoint> tripPath = order.routePoints;
            // All overlays are cleared first, so each call replaces everything and repeated calls
            // do not stack lines or markers.
            mapView.getOverlays().clear();

            Polyline prevPath = getRouteLine(mapView, tripPath, tripPath.size());
            setRouteActiveStyle(prevPath.getOutlinePaint());
            mapView.getOverlays().add(prevPath);

            ArrayList<OverlayItem> overlayItemArray = new ArrayList<>();
            for (int i = 0; i < order.addresses.size(); i++) {
                GeoPoint point = new GeoPoint(order.addresses.get(i).lat, order.addresses.get(i).lon);
                // An address with latitude 0 is treated as having no coordinates and gets no
                // marker.
                if (point.getLatitude() != 0) {
                    OverlayItem olItem = new OverlayItem("", "", point);
                    int iconRes = R.drawable.ic_target_1;
                    // Index 0 keeps ic_target_1, indexes 1 to 5 get icons 2 to 6, and any index
                    // past 5 falls back to ic_target_1.
                    switch (i) {
                        case 1:
                            iconRes = R.drawable.ic_target_2;
                            break;
                        case 2:
                            iconRes = R.drawable.ic_target_3;
                            break;
                        case 3:
                            iconRes = R.drawable.ic_target_4;
                            break;
                        case 4:
                            iconRes = R.drawable.ic_target_5;
                            break;
                        case 5:
                            iconRes = R.drawable.ic_target_6;
                            break;
                    }
                    olItem.setMarker(VectorDrawableCompat.create(ctx.getResources(), iconRes, ctx.getTheme()));
                    // A CENTER hotspot puts the icon's middle on the coordinate instead of its
                    // bottom edge.
                    olItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    overlayItemArray.add(olItem);
                }
            }
            if (curLocation != null && curLocation.getLatitude() != 0) {
                GeoPoint point = new GeoPoint(curLocation.getLatitude(), curLocation.getLongitude());
                OverlayItem olItem = new OverlayItem("", "", point);
                olItem.setMarker(VectorDrawableCompat.create(ctx.getResources(), R.drawable.ic_car_map_icon, ctx.getTheme()));
                olItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                overlayItemArray.add(olItem);
            }
            if (ctx != null) {
                // Both gesture handlers return true, which consumes taps and long presses on
                // markers without any action.
                ItemizedIconOverlay<OverlayItem> myLocationOverlay = new ItemizedIconOverlay<>(overlayItemArray, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, OverlayItem item) {
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int index, OverlayItem item) {
                        return true;
                    }

                }, ctx);
                mapView.getOverlays().add(myLocationOverlay);
            }

            if (fullRedraw) {
                // In progress: follow the car at zoom 18. This only happens when a location with
                // nonzero latitude is known.
                if (order.status == STATUS_IN_PROGRESS) {
                    if (curLocation != null && curLocation.getLatitude() != 0) {
                        mapView.getController().animateTo(new GeoPoint(curLocation.getLatitude(), curLocation.getLongitude()), 18.0, 200L);
                    }
                } else if ((order.status == STATUS_TAKEN && !order.isAutotake) || order.status == STATUS_WAITING_FOR_CLIENT) {
                    // The integer extremes are sentinels: any real coordinate is smaller than the
                    // minimum start and larger than the maximum start, so the first point replaces
                    // them.
                    double min_lat = Integer.MAX_VALUE, min_lon = Integer.MAX_VALUE, max_lat = Integer.MIN_VALUE, max_lon = Integer.MIN_VALUE;
                    if (order.addresses.get(0).lon == 0 && order.addresses.get(0).lat == 0) {
                        // pickup point has no coordinates, bounds stay unset
                    } else {
                        min_lat = max_lat = order.addresses.get(0).lat;
                        min_lon = max_lon = order.addresses.get(0).lon;
                    }
                    if (curLocation != null && curLocation.getLatitude() != 0) {
                        if (curLocation.getLatitude() < min_lat) {
                            min_lat = curLocation.getLatitude();
                        }
                        if (curLocation.getLatitude() > max_lat) {
                            max_lat = curLocation.getLatitude();
                        }
                        if (curLocation.getLongitude() < min_lon) {
                            min_lon = curLocation.getLongitude();
                        }
                        if (curLocation.getLongitude() > max_lon) {
                            max_lon = curLocation.getLongitude();
                        }
                    }
                    // Equal bounds mean there is only a single point, such as the pickup alone or
                    // the car alone. A zero-size box cannot be zoomed to, so the camera centers
                    // there at zoom 17 instead.
                    if (min_lat == max_lat || min_lon == max_lon) {
                        mapView.getController().animateTo(new GeoPoint(min_lat, min_lon), 17.0, 100L);
                    } else {
                        BoundingBox bb = new BoundingBox(max_lat, max_lon, min_lat, min_lon);
                        // Scaling by 1.35 leaves a margin so markers at the edges are not clipped.
                        bb = bb.increaseByScale(1.35f);
                        mapView.zoomToBoundingBox(bb, false);
                    }

                } else if (prevPath.getActualPoints().isEmpty()) {
                    // no route points: center on the current location
                    if (curLocation != null) {
                        mapView.getController().animateTo(new GeoPoint(curLocation.getLatitude(), curLocation.getLongitude()), 17.0, 200L);
                    }
                } else {
                    double min_lat = Integer.MAX_VALUE, min_lon = Integer.MAX_VALUE, max_lat = Integer.MIN_VALUE, max_lon = Integer.MIN_VALUE;
                    for (GeoPoint point : prevPath.getActualPoints()) {
                        if (point.getLatitude() < min_lat) {
                            min_lat = point.getLatitude();
                        }
                        if (point.getLatitude() > max_lat) {
                            max_lat = point.getLatitude();
                        }
                        if (point.getLongitude() < min_lon) {
                            min_lon = point.getLongitude();
                        }
                        if (point.getLongitude() > max_lon) {
                            max_lon = point.getLongitude();
                        }
                    }
                    if (curLocation != null && curLocation.getLatitude() != 0) {
                        if (curLocation.getLatitude() < min_lat) {
                            min_lat = curLocation.getLatitude();
                        }
                        if (curLocation.getLatitude() > max_lat) {
                            max_lat = curLocation.getLatitude();
                        }
                        if (curLocation.getLongitude() < min_lon) {
                            min_lon = curLocation.getLongitude();
                        }
                        if (curLocation.getLongitude() > max_lon) {
                            max_lon = curLocation.getLongitude();
                        }
                    }
                    // BoundingBox takes north, east, south and west in that order, so the maxima
                    // come before the minima.
                    BoundingBox bb = new BoundingBox(max_lat, max_lon, min_lat, min_lon);
                    bb = bb.increaseByScale(1.35f);
                    mapView.zoomToBoundingBox(bb, false);
                }
            }
            mapView.invalidate();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Instance method, unlike its active twin. It has the same colour and width at lower alpha
     * (0x88 against 0xAA), so the line looks fainter.
     */
    void setRouteInactiveStyle(Paint paint) {
        paint.setColor(0x88D92B44);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(15);
    }

    /**
     * The route paint uses a 15-pixel anti-aliased stroke in semi-transparent red.
     */
    static void setRouteActiveStyle(Paint paint) {
        paint.setColor(0xAAD92B44);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(15);
    }

    /**
     * Builds a geodesic polyline from the first point_count entries of points. point_count must
     * not exceed points.size(). With a null info window, tapping the line opens no bubble.
     */
    static Polyline getRouteLine(MapView mapView, ArrayList<GeoPoint> points, int point_count) {
        Polyline prevPath = new Polyline(mapView, true);
        prevPath.setInfoWindow(null);
        prevPath.setGeodesic(true);
        for (int i = 0; i < point_count; i++) {
            prevPath.addPoint(points.get(i));
        }
        return prevPath;
    }

    /**
     * Renders srcView over a solid bgColor into a bitmap and returns it as single-line Base64 PNG.
     * The view must already be laid out, because a zero width or height makes createBitmap throw.
     */
    public static String makeScreenshot(final View srcView, final int bgColor) {
        Bitmap screenShot = Bitmap.createBitmap(srcView.getWidth(), srcView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenShot);
        Paint paint = new Paint();
        paint.setColor(bgColor);
        // The background is painted first so that transparent parts of the view come out in
        // bgColor instead of being transparent in the PNG.
        canvas.drawPaint(paint);
        srcView.draw(canvas);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 70 has no effect on the output.
        screenShot.compress(Bitmap.CompressFormat.PNG, 70, stream);
        byte[] byteArray = stream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * Receives update-check results. It compares the offered version with the installed one and
     * reports bad server addresses. ctx must be able to host dialogs, such as an Activity, because
     * both callbacks show one.
     */
    static class CheckUpdateListener implements CheckUpdateThread.CheckUpdateThreadCallback {
        Context ctx = null;
        String login;
        String password;
        ArrayList<String> IP;
        CheckUpdateListener(Context ctx, String login, String password, ArrayList<String> IP) {
            this.ctx = ctx;
            this.login = login;
            this.password = password;
            this.IP = IP;
        }

        @Override
        public void onNewVersion(final String ver) {
            if (ver == null) {
                return;
            }
            // проверка версии
            PackageInfo pInfo = null;
            try {
                PackageManager pm = ctx.getPackageManager();
                String packageName = ctx.getPackageName();
                pInfo = pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing
                return;
            }
            // An unparsable ver leaves newVer at 0, so no update is offered.
            int newVer = 0;
            try {
                newVer = Integer.parseInt(ver);
            }
            catch (NumberFormatException e) {
                // do nothing
            }
            // Only a strictly higher numeric code triggers the prompt. An equal code counts as up
            // to date.
            if (pInfo.versionCode < newVer) {
                Log.w("New version","CUR: " + pInfo.versionCode + "; NEW: " + ver);
                Bundle args = new Bundle();
                args.putString("ver", ver);
                args.putString("versionCode", String.valueOf(pInfo.versionCode));
                // D_UPDATE_CONFIRM opens the update dialog with the offered and installed version codes.
                showServiceDialog(ctx, login, password, IP, ServiceDialogActivity.D_UPDATE_CONFIRM, args);
            }
        }

        @Override
        public void onAddressError(int index) {
            AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
            alertDialog.setTitle(ctx.getResources().getString(R.string.error));
            alertDialog.setMessage(ctx.getResources().getString(R.string.ip_address) + " " + (index+1) +
                    " " + ctx.getResources().getString(R.string.ip_doesnt_match_str));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.close),
                    (dialog, which) -> {
                        try {
                            // Dismissal is wrapped because the hosting window may already be gone
                            // when the button fires.
                            alertDialog.dismiss();
                        }
                        catch (Exception e) {
                            // do nothing here
                        }
                    }
            );
            alertDialog.show();
        }
    }

    /**
     * Action codes that start at 100, clear of the status values 0 through 7 above.
     */
    static final int ACTION_START_WAITING = 100;
    static final int ACTION_END_WAITING = 101;
    static final int ACTION_BOARDING = 102;


    /**
     * Shows the scam_info layout with a single button whose null listener only closes the dialog.
     */
    static void showDemoModeDialog(Context ctx) {
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setView(R.layout.scam_info)
                .setNegativeButton(R.string.understood, null)
                .create();
        dialog.show();
    }
}
