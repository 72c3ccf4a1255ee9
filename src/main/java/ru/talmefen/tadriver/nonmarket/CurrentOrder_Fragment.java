/*
 * Drives the screen for the driver's active order: a pickup countdown before arrival, a taximeter
 * table with running totals after it, a map of the trip, and buttons that move the order from
 * taken or deferred to waiting for the client, in progress and complete. Once the activity's
 * service exists, onServiceConnected resolves which order to show, starts Timer1Thread (countdown)
 * or Timer2Thread (meter refresh) by status, and calls redrawTaxometer, which rebuilds the rows
 * and picks the buttons for the status. Driver actions change the Order, queue a command through
 * DBAdapter, send it when connected and save the orders. The service later calls the ACK and
 * status methods to align the screen. Receipt dialogs are shown with a 60 second failure timeout.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONException;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.TileStates;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class CurrentOrder_Fragment extends Fragment implements View.OnClickListener {
    /**
     * True when the last redraw found an address flagged for correction; the playback delegate is
     * created only when this goes from false to true, so the button is not rebuilt on every
     * redraw.
     */
    private boolean recordAvailable = false;
    /**
     * Race id of the record last loaded into the playback delegate; the record is loaded again
     * only when the flagged race id differs from this.
     */
    private long recordId = 0;
    static String STACK_NAME = "CurrentOrder";
    private static final String ORDER_ID_OPTION = "order_id";
    /**
     * Static, so every instance shares it; onCreateView sets it from the colour schema (darker for
     * schema 0) and redrawTaxometer paints option rows with it.
     */
    private static int TAXIMETER_OPTION_COLOR = 0xff99dd99;

    private Group timer1Layout;
    /**
     * Runs the countdown callback for orders that are taken or deferred; interrupted once the
     * driver arrives or the screen pauses.
     */
    private Timer1Thread timer1;
    private TextView timer1Text;
    /**
     * Runs timer2Callback every 500 while the client is awaited or the ride is in progress;
     * onPause clears it and onResume starts a new one through onServiceConnected.
     */
    private Timer2Thread timer2;
    private RecyclerView taximeterView;
    private TaximeterAdapter taximeterAdapter;
    private TextView totalSummTitle;
    private TextView totalSummStr;
    private TextView alreadyPaidTitle;
    private TextView alreadyPaidStr;
    private TextView optionsText;
    private View badGPSLayout;
    private View goodGPSLayout;
    /**
     * System.nanoTime() value taken when the "good GPS" banner was shown; 0 means it is not on
     * screen. timer2Callback hides the banner once more than 3 seconds have passed.
     */
    private long goodGPSShowStart = 0;
    private ProgressBar listenProgress;
    private FloatingActionButton bListenRecord;
    private TextView tvRecordProgress;
    private PlayRecordButtonDelegate playRecordButtonDelegate;
    private TextView toLabel;
    private LinearLayout llToAddresses;
    private ImageButton ibToggleMap;
    private TextView tvComment;
    private Button arrived_at_the_boardingBtn;
    private Button boardingBtn;
    private Button waitBtn;
    private Button continueBtn;
    private Button arrivedBtn;
    private Button cancelBtn;
    private Button callBtn;
    private MaterialButton callBtnSmall;
    private MaterialButton ibShare;
    private View clientInformedLayout;
    private Button raceBtn;
    private ImageView animatedPause;

    /**
     * Transfers that the taximeter rows were last built from; calculateTotal compares the freshly
     * calculated transfers against this to decide whether the table needs a full rebuild.
     */
    private ArrayList<Order.TransferRaceInfo> currentTransfers;

    private View rootView;
    /**
     * 0 means "show the service's current order"; a positive value makes every lookup go through
     * getOrderById. Saved in onSaveInstanceState and restored in onCreateView.
     */
    private long order_id = 0;
    /**
     * Toggled by tapping the destination label; redrawTaxometer resets it to false while the order
     * is taken or deferred.
     */
    private boolean isToAddressesHidden = false;
    /**
     * When true, the next onPause skips the floating taximeter once; onPause resets it to false
     * each time the service is present.
     */
    boolean newOrderDialogWillBeShown = false;
    /**
     * Seconds for the parent's auto-close timer, set by onFinishACKMessage; onServiceConnected
     * shows the timer again when this is positive, so it survives the view being rebuilt.
     */
    long closeCountDownTimerLength = 0;
    /**
     * Count of meter rows that depend on zone distances (plus one for an active distance increase)
     * as built by the last redraw; calculateTotal compares its own count against it.
     */
    private int currentOrderDistancesCount = 0;

    private MapView mapView;
    private NestedScrollView nsvOrderInfo;
    private ConstraintLayout clOrderInfo;
    private ImageButton ibMapZoomIn;
    private ImageButton ibMapZoomOut;
    private ImageButton ibMapShowRoute;
    private ImageButton ibMapShowCar;
    private ImageButton ibMapAutoScale;

    /**
     * Periodic refresh while waiting for the client or riding. It resolves the order (finished
     * first, then by id or current), recomputes the totals, offers the client-app share once the
     * ride has lasted long enough, and drives the GPS banners. When no order can be found it stops
     * its own thread.
     */
    private final Timer2Thread.Callback timer2Callback = new Timer2Thread.Callback() {
        @Override
        public void onUpdate() {
            MainMaterialActivity my_activity = (MainMaterialActivity) getActivity();
            // The fragment may be detached between ticks; without an activity or service there is
            // nothing to read.
            if (my_activity == null || my_activity.talmefenService == null) {
                return;
            }

            Order curOrder = my_activity.talmefenService.getFinishedOrder();
            if (curOrder == null) {
                if (order_id > 0) {
                    curOrder = my_activity.talmefenService.getOrderById(order_id, -1, -1);
                } else {
                    curOrder = my_activity.talmefenService.getCurrentOrder();
                }
            }

            if (curOrder != null) {
                calculateTotal(curOrder);

                // The share prompt is checked only while allowed and not yet shown for this order.
                // Example: clientsapp_auto_share_minutes 2.5 gives a threshold of 150 seconds of
                // ride time; the float product is truncated to long, so 2.51 gives 150 as well.
                if (curOrder.allow_clientsapp_share == 1 && !curOrder.isClientsAppShareShown) {
                    if (curOrder.getRideTime(my_activity.talmefenService.getTimestampWithTimeCorrection()) >=
                            (long) (curOrder.clientsapp_auto_share_minutes * 60.0f)) {
                        // The dialog is skipped when the stored last shared order id equals this
                        // order, but the flag below is still set, so the check runs only once per
                        // order object.
                        if (my_activity.sPref.getLong("last_app_share_order_id", 0) != curOrder.id) {
                            showShareAppDialog(my_activity, curOrder);
                        }
                        curOrder.isClientsAppShareShown = true;
                    }
                }

                // The position is treated as good when navigation works, while waiting is open, or
                // when the price is fixed; in the last two cases the bad-GPS banner never appears.
                if (my_activity.talmefenService.checkNavigationWorking() ||
                        (curOrder.start_waiting != 0 || !curOrder.fix_price.isZero())
                ) {
                    // The green banner appears only on the change from bad to good and only when
                    // the meter depends on GPS (no waiting, no fixed price); in all good cases the
                    // red banner is removed.
                    if (badGPSLayout.getVisibility() == View.VISIBLE) {
                        if (curOrder.start_waiting == 0 && curOrder.fix_price.isZero()) {
                            goodGPSLayout.setVisibility(View.VISIBLE);
                            goodGPSShowStart = System.nanoTime();
                        }
                        badGPSLayout.setVisibility(View.GONE);
                    }
                } else {
                    badGPSLayout.setVisibility(View.VISIBLE);
                    goodGPSShowStart = 0;
                    goodGPSLayout.setVisibility(View.GONE);
                }

                // 3000000000 ns is 3 seconds, the time the green banner stays visible after a
                // recovery.
                if (goodGPSShowStart != 0 && (System.nanoTime() - goodGPSShowStart) > 3000000000L) {
                    goodGPSShowStart = 0;
                    goodGPSLayout.setVisibility(View.GONE);
                }

            } else {
                // No order means the meter has nothing to show, so the thread is interrupted and
                // joined; the field is cleared only if the join completes, an interrupted join
                // leaves the reference in place.
                if (timer2 != null) {
                    timer2.interrupt();
                    try {
                        timer2.join();
                        timer2 = null;
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    };

    /**
     * Re-enables every action button when a different order is selected or when the id is reset to
     * 0. Setting the same non-zero id again keeps buttons that finish_order or cancel_order
     * disabled. Buttons are null until onCreateView has bound them.
     */
    void setOrderId(long new_order_id) {
        if (new_order_id != order_id || new_order_id == 0) {
            if (arrived_at_the_boardingBtn != null) {
                arrived_at_the_boardingBtn.setEnabled(true);
            }
            if (boardingBtn != null) {
                boardingBtn.setEnabled(true);
            }
            if (arrivedBtn != null) {
                arrivedBtn.setEnabled(true);
            }
            if (waitBtn != null) {
                waitBtn.setEnabled(true);
            }
            if (continueBtn != null) {
                continueBtn.setEnabled(true);
            }
            if (cancelBtn != null) {
                cancelBtn.setEnabled(true);
            }
            if (raceBtn != null) {
                raceBtn.setEnabled(true);
            }
            order_id = new_order_id;
        }
    }

    long getOrderId() {
        return order_id;
    }

    /**
     * Opens the client-app share dialog for the given order, or, when order is null (share
     * button), for the order resolved the same way timer2Callback does; with no order nothing
     * happens. The order's share settings travel as Bundle extras, and the stored login, password
     * and server IP list are passed to the service dialog.
     */
    private void showShareAppDialog(final MainMaterialActivity my_activity, Order order) {
        if (order == null) {
            order = my_activity.talmefenService.getFinishedOrder();
            if (order == null) {
                if (order_id > 0) {
                    order = my_activity.talmefenService.getOrderById(order_id, -1, -1);
                } else {
                    order = my_activity.talmefenService.getCurrentOrder();
                }
            }

            if (order == null) return;
        }

        Bundle args = new Bundle();
        args.putInt("clientsapp_share_allow_qrcode", order.clientsapp_share_allow_qrcode);
        args.putInt("clientsapp_share_allow_messages", order.clientsapp_share_allow_messages);
        args.putLong("order_id", order.id);
        args.putString("phone", order.call_from_phone);
        args.putString("clientsapp_share_text", order.clientsapp_share_text);
        args.putString("clientsapp_share_link", order.clientsapp_share_link);
        args.putString("clientsapp_auto_share_sound",
                order.clientsapp_auto_share_sound);
        args.putInt("clientsapp_auto_share_close_seconds",
                order.clientsapp_auto_share_close_seconds);

        ArrayList<String> ipsList = CommonFunctions.LoadIPFromSPrefs(my_activity.sPref);
        CommonFunctions.showServiceDialog(my_activity,
                my_activity.sPref.getString("login", ""),
                my_activity.sPref.getString("password", ""),
                ipsList, ServiceDialogActivity.D_CLIENTS_APP_SHARE, args);
    }

    /**
     * Restores order_id from the saved state even when a cached view exists, then returns that
     * cached view so all bound fields stay valid. On first creation it binds views, applies the
     * colour schema, wires the listeners and, when the service is already present, loads the order
     * at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle bundle) {
        MainMaterialActivity my_activity;
        if (bundle != null) {
            order_id = bundle.getLong(ORDER_ID_OPTION);
        }

        if (rootView != null) return rootView;

        my_activity = (MainMaterialActivity) getActivity();
        // At this point rootView is still null, so no view is returned.
        if (my_activity == null) return rootView;

        rootView = inflater.inflate(R.layout.current_order_fragment, root, false);

        // TAXIMETER_OPTION_COLOR is static, so this choice also affects any other instance of the
        // fragment.
        if (my_activity.selected_schema == 0) {
            TAXIMETER_OPTION_COLOR = 0xff336633;
        } else {
            TAXIMETER_OPTION_COLOR = 0xff99dd99;
        }


        timer1Layout = rootView.findViewById(R.id.timer1Layout);
        timer1Text = rootView.findViewById(R.id.timer1Text);
        listenProgress = rootView.findViewById(R.id.pbTimeLeft);
        // The countdown shows remaining time as a percentage, so the bar runs from 0 to 100 and
        // timer1Callback sets it.
        if (null != listenProgress) {
            listenProgress.setProgress(0);
            listenProgress.setMax(100);
        }

        taximeterView = rootView.findViewById(R.id.rvTaximeter);
        // Nested scrolling is turned off so the list scrolls with its container instead of on its
        // own.
        taximeterView.setLayoutManager(new LinearLayoutManager(my_activity, LinearLayoutManager.VERTICAL, false));
        taximeterView.setNestedScrollingEnabled(false);

        totalSummTitle = rootView.findViewById(R.id.totalStr);
        totalSummStr = rootView.findViewById(R.id.tvTotalSum);
        alreadyPaidTitle = rootView.findViewById(R.id.alreadyPaidTitle);
        alreadyPaidStr = rootView.findViewById(R.id.alreadyPaidStr);

        badGPSLayout = rootView.findViewById(R.id.badGPSLayout);
        // Both GPS banners start hidden; only timer2Callback decides when they appear.
        if (badGPSLayout != null) {
            badGPSLayout.setVisibility(View.GONE);
        }
        goodGPSLayout = rootView.findViewById(R.id.goodGPSLayout);
        if (goodGPSLayout != null) {
            goodGPSLayout.setVisibility(View.GONE);
        }

        clientInformedLayout = rootView.findViewById(R.id.clientInformedLayout);

        toLabel = rootView.findViewById(R.id.toLabel);
        toLabel.setOnClickListener(this);

        llToAddresses = rootView.findViewById(R.id.llToAddresses);


        tvComment = rootView.findViewById(R.id.commentStr);
        if (tvComment != null) {
            tvComment.setVisibility(View.GONE);
            // Schema 0 uses dark text with the day quote icon, any other schema white text with
            // the night icon.
            if (my_activity.selected_schema == 0) {
                tvComment.setTextColor(0xFF222222);
                tvComment.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.ic_quote_day, 0, 0, 0);
            } else {
                tvComment.setTextColor(0xFFFFFFFF);
                tvComment.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.ic_quote_night, 0, 0, 0);
            }
        }

        optionsText = rootView.findViewById(R.id.optionsText);
        arrived_at_the_boardingBtn = rootView.findViewById(R.id.arrived_at_the_boardingBtn);
        boardingBtn = rootView.findViewById(R.id.boardingBtn);
        arrivedBtn = rootView.findViewById(R.id.arrivedBtn);
        raceBtn = rootView.findViewById(R.id.raceBtn);
        waitBtn = rootView.findViewById(R.id.waitBtn);
        continueBtn = rootView.findViewById(R.id.continueBtn);
        cancelBtn = rootView.findViewById(R.id.cancelBtn);
        callBtn = rootView.findViewById(R.id.callBtn);
        callBtnSmall = rootView.findViewById(R.id.ibCallClient);
        bListenRecord = rootView.findViewById(R.id.fabListen);
        tvRecordProgress = rootView.findViewById(R.id.tvRecordTimer);
        animatedPause = rootView.findViewById(R.id.ivPause);
        // On API 21 and later the animated pause drawable is started once and hidden;
        // start_waiting and stop_waiting only toggle its visibility. Older devices use pauseThread
        // on the continue button instead.
        if (null != animatedPause && Build.VERSION.SDK_INT >= 21) {
            AnimatedVectorDrawableCompat avd = AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.pause_animated);
            if (null != avd) {
                animatedPause.setImageDrawable(avd);
                avd.start();
            }
            animatedPause.setVisibility(View.GONE);
        }


        arrived_at_the_boardingBtn.setOnClickListener(this);
        boardingBtn.setOnClickListener(this);
        waitBtn.setOnClickListener(this);
        continueBtn.setOnClickListener(this);
        raceBtn.setOnClickListener(this);
        arrivedBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        callBtn.setOnClickListener(this);
        callBtnSmall.setOnClickListener(this);


        mapView = rootView.findViewById(R.id.mvOrder);
        nsvOrderInfo = rootView.findViewById(R.id.nsvOrderInfo);
        clOrderInfo = rootView.findViewById(R.id.clOrderInfo);
        if (my_activity.getResources().getConfiguration().orientation !=
                Configuration.ORIENTATION_LANDSCAPE) {
            // In portrait the map sits under the order info: on every layout pass its top margin
            // is set to the smaller of the scroll view height and the content height. Example:
            // scroll view 600 px and content 450 px give a margin of 450. While the map is
            // expanded the listener does nothing, leaving toggleMapSize's layout in place.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if(isMapExpanded) {
                    return;
                }
                int nsvHeight = nsvOrderInfo.getMeasuredHeight();
                int clHeight = clOrderInfo.getMeasuredHeight();
                // Applying the same margin again would start another layout pass, and so on.
                if (((ConstraintLayout.LayoutParams) mapView.getLayoutParams()).topMargin == Math.min(clHeight, nsvHeight))
                    return;
                // The margin is changed through a ConstraintSet cloned from the current layout so
                // the other constraints of the root stay as they are.
                ConstraintSet cs = new ConstraintSet();
                cs.clone((ConstraintLayout) rootView);
                cs.setMargin(mapView.getId(), ConstraintSet.TOP, Math.min(clHeight, nsvHeight));
                cs.applyTo((ConstraintLayout) rootView);
            });
        }
        ibToggleMap = rootView.findViewById(R.id.bEnlargeMap);
        if (ibToggleMap != null) {
            // Switches between the compact map and the full-screen map with its controls.
            ibToggleMap.setOnClickListener(view -> {
                toggleMapSize();
            });
        }
        ibMapZoomIn = rootView.findViewById(R.id.bMapZoomIn);
        if (ibMapZoomIn != null) {
            // A manual zoom ends any automatic fitting, so the mode becomes OTHER and no mode
            // button stays highlighted.
            ibMapZoomIn.setOnClickListener(view -> {
                mapView.getController().zoomIn();
                setMapMode(MapMode.OTHER);
            });
        }
        ibMapZoomOut = rootView.findViewById(R.id.bMapZoomOut);
        if (ibMapZoomOut != null) {
            ibMapZoomOut.setOnClickListener(view -> {
                mapView.getController().zoomOut();
                setMapMode(MapMode.OTHER);
            });
        }
        ibMapShowRoute = rootView.findViewById(R.id.bMapShowRoute);
        if (ibMapShowRoute != null) {
            // Fits the map to the whole route and marks ROUTE as the active mode.
            ibMapShowRoute.setOnClickListener(view -> {
                showWholeRoute();
            });
        }
        ibMapShowCar = rootView.findViewById(R.id.bMapShowDriver);
        if (ibMapShowCar != null) {
            // Centres on the driver's last good fix and marks CAR as the active mode.
            ibMapShowCar.setOnClickListener(view -> {
                showMapDriver();
            });
        }
        ibMapAutoScale = rootView.findViewById(R.id.bMapAutoScale);
        if (ibMapAutoScale != null) {
            // Returns to automatic fitting and redraws at once; passing null lets updateMap
            // resolve the order itself. updateMap reads talmefenService without checking it first.
            ibMapAutoScale.setOnClickListener(view -> {
                setMapMode(MapMode.AUTO);
                updateMap(my_activity, null);
            });
        }

        ibShare = rootView.findViewById(R.id.ibShareApp);
        if (ibShare != null) {
            // A null order makes showShareAppDialog resolve the order itself when the button is
            // pressed.
            ibShare.setOnClickListener(view -> {
                showShareAppDialog(my_activity, null);
            });
        }

        // When the service is not yet present nothing is loaded here; onResume calls
        // onServiceConnected once the service exists.
        if (my_activity.talmefenService != null) {
            onServiceConnected(my_activity);
        }

        return rootView;
    }

    /**
     * Polls the tile overlay every 200 ms and makes the map visible with a transition only when
     * every tile is up to date, so the map does not appear half drawn. The first check is posted
     * 500 ms after initMap.
     */
    private final Runnable checkMapLoadedRunnable = new Runnable() {
        @Override
        public void run() {
            TileStates tileStates = mapView.getOverlayManager().getTilesOverlay().getTileStates();
            if (tileStates.getTotal() == tileStates.getUpToDate()) {
                TransitionManager.beginDelayedTransition((ViewGroup) rootView);
                mapView.setVisibility(View.VISIBLE);
            } else {
                handler.postDelayed(checkMapLoadedRunnable, 200);
            }
        }
    };

    /**
     * Sets up the map through CommonFunctions with the tile source chosen by server availability,
     * shifts the centre by 40 px, and installs the listeners that turn user gestures into mode
     * OTHER. It is called on each onServiceConnected, which also runs from onResume.
     */
    private void initMap(final MainMaterialActivity my_activity) {
        CommonFunctions.initMap(my_activity, mapView, my_activity.talmefenService.isOurTileServerAvailable());
        mapView.setMapCenterOffset(0, -40);

        // Tracks whether a finger is down so that scroll and zoom events from code (animateTo,
        // zoomToBoundingBox) keep the mode, while those from the user switch it. Returning false
        // lets the map still handle the touch.
        mapView.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMapUserTouched = true;
                    break;
                case MotionEvent.ACTION_UP:
                    isMapUserTouched = false;
                    break;
            }
            return false;
        });
        mapView.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                if (isMapUserTouched) {
                    setMapMode(MapMode.OTHER);
                }
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                if (isMapUserTouched) {
                    setMapMode(MapMode.OTHER);
                }
                return false;
            }
        });

        handler.postDelayed(checkMapLoadedRunnable, 500);
    }


    /**
     * Stores the mode and tints the mode buttons: the active one gets work_mode, the others
     * colorAccent; OTHER leaves all three in the accent colour. Without a context nothing changes,
     * not even the stored mode.
     */
    private void setMapMode(MapMode newMapMode) {
        Context context = getContext();
        if (context == null)
            return;
        mapMode = newMapMode;
        Log.d("TADRIVER", "mapModeSet: " + mapMode.toString());
        switch (mapMode) {
            case ROUTE:
                ViewCompat.setBackgroundTintList(ibMapShowRoute,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.work_mode)));
                ViewCompat.setBackgroundTintList(ibMapShowCar,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
                ViewCompat.setBackgroundTintList(ibMapAutoScale,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
                break;
            case CAR:
                ViewCompat.setBackgroundTintList(ibMapShowRoute,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
                ViewCompat.setBackgroundTintList(ibMapShowCar,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.work_mode)));
                ViewCompat.setBackgroundTintList(ibMapAutoScale,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
                break;
            case AUTO:
                ViewCompat.setBackgroundTintList(ibMapShowRoute,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
                ViewCompat.setBackgroundTintList(ibMapShowCar,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
                ViewCompat.setBackgroundTintList(ibMapAutoScale,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.work_mode)));
                break;
            case OTHER:
                ViewCompat.setBackgroundTintList(ibMapShowRoute,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
                ViewCompat.setBackgroundTintList(ibMapShowCar,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
                ViewCompat.setBackgroundTintList(ibMapAutoScale,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
                break;
        }
    }

    /**
     * Fits the map to the order's route. The route needs at least two points; the loop takes the
     * minimum and maximum latitude and longitude, starting from integer sentinels that any real
     * coordinate replaces. Example: latitudes 55.70 to 55.80 form a box 0.10 high, which
     * increaseByScale(1.35) enlarges to 0.135 so the route does not touch the edges.
     */
    private void showWholeRoute() {
        MainMaterialActivity my_activity = (MainMaterialActivity) getActivity();
        if (my_activity == null || my_activity.talmefenService == null) {
            return;
        }

        Order curOrder = my_activity.talmefenService.getFinishedOrder();
        if (curOrder == null) {
            if (order_id > 0) {
                curOrder = my_activity.talmefenService.getOrderById(order_id, -1, -1);
            } else {
                curOrder = my_activity.talmefenService.getCurrentOrder();
            }
        }
        if (curOrder == null) {
            return;
        }

        if (curOrder.routePoints.size() < 2) {
            return;
        }

        double topLat = Integer.MIN_VALUE;
        double topLon = Integer.MIN_VALUE;
        double bottomLat = Integer.MAX_VALUE;
        double bottomLon = Integer.MAX_VALUE;
        for (GeoPoint pt : curOrder.routePoints) {
            if (pt.getLatitude() < bottomLat) {
                bottomLat = pt.getLatitude();
            }
            if (pt.getLatitude() > topLat) {
                topLat = pt.getLatitude();
            }
            if (pt.getLongitude() < bottomLon) {
                bottomLon = pt.getLongitude();
            }
            if (pt.getLongitude() > topLon) {
                topLon = pt.getLongitude();
            }
        }

        BoundingBox wholeRoute = new BoundingBox(topLat, topLon, bottomLat, bottomLon);
        mapView.zoomToBoundingBox(wholeRoute.increaseByScale(1.35f), true);
        setMapMode(MapMode.ROUTE);
    }

    /**
     * Animates to the last good location at zoom 17 in 200 ms; a latitude of exactly 0 is treated
     * as no fix. The mode becomes CAR even when there is no fix to move to.
     */
    private void showMapDriver() {
        MainMaterialActivity my_activity = (MainMaterialActivity) getActivity();
        if (my_activity == null || my_activity.talmefenService == null) {
            return;
        }

        Location currentLocation = my_activity.talmefenService.lastOKlocation;
        if (currentLocation != null && currentLocation.getLatitude() != 0) {
            mapView.getController().animateTo(
                    new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()),
                    17d,200L);
        }
        setMapMode(MapMode.CAR);
    }

    /**
     * True between ACTION_DOWN and ACTION_UP on the map; read by the map listener to tell user
     * gestures from programmatic moves.
     */
    private boolean isMapUserTouched = false;
    /**
     * Current map mode; updateMap fits the view automatically only in AUTO, and toggleMapSize
     * refits in ROUTE and CAR.
     */
    private MapMode mapMode = MapMode.AUTO;
    /**
     * Read by the portrait layout listener, which leaves the map's margin alone while the map is
     * expanded.
     */
    private boolean isMapExpanded = false;

    /**
     * Switches the map between compact and expanded by rewriting constraints on the root.
     * Expanding anchors the map to the parent's bottom (and right in landscape), clears the
     * portrait top margin and shows the zoom and mode buttons; collapsing re-anchors it above the
     * paid line (and left of the middle guideline in landscape), restores the margin from the info
     * heights and hides the buttons. Must run while the fragment's view exists.
     */
    private void toggleMapSize() {
        ConstraintSet cs = new ConstraintSet();
        cs.clone((ConstraintLayout) getView());
        TransitionManager.beginDelayedTransition((ViewGroup) getView());
        if (isMapExpanded) {
            ibToggleMap.setImageResource(R.drawable.ic_zoom_out_map);
            if (getResources().getConfiguration().orientation !=
                    Configuration.ORIENTATION_LANDSCAPE) {
                int nsvHeight = nsvOrderInfo.getMeasuredHeight();
                int clHeight = clOrderInfo.getMeasuredHeight();
                cs.connect(mapView.getId(), ConstraintSet.BOTTOM, alreadyPaidStr.getId(), ConstraintSet.TOP);
                cs.setMargin(mapView.getId(), ConstraintSet.TOP, Math.min(clHeight, nsvHeight));
            } else {
                cs.connect(mapView.getId(), ConstraintSet.RIGHT, R.id.glMidVertical, ConstraintSet.LEFT);
                cs.connect(mapView.getId(), ConstraintSet.BOTTOM, alreadyPaidStr.getId(), ConstraintSet.TOP);
            }
            cs.setVisibility(ibMapZoomIn.getId(), View.GONE);
            cs.setVisibility(ibMapZoomOut.getId(), View.GONE);
            cs.setVisibility(ibMapShowRoute.getId(), View.GONE);
            cs.setVisibility(ibMapShowCar.getId(), View.GONE);
            cs.setVisibility(ibMapAutoScale.getId(), View.GONE);
        } else {
            ibToggleMap.setImageResource(R.drawable.ic_zoom_in_map);
            if (getResources().getConfiguration().orientation !=
                    Configuration.ORIENTATION_LANDSCAPE) {
                cs.connect(mapView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                cs.setMargin(mapView.getId(), ConstraintSet.TOP, 0);
            } else {
                cs.connect(mapView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
                cs.connect(mapView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            }
            cs.setVisibility(ibMapZoomIn.getId(), View.VISIBLE);
            cs.setVisibility(ibMapZoomOut.getId(), View.VISIBLE);
            cs.setVisibility(ibMapShowRoute.getId(), View.VISIBLE);
            cs.setVisibility(ibMapShowCar.getId(), View.VISIBLE);
            cs.setVisibility(ibMapAutoScale.getId(), View.VISIBLE);
        }
        // After the 500 ms resize, ROUTE and CAR are refitted to the new viewport; AUTO and OTHER
        // are left as they are.
        handler.postDelayed(() -> {
            switch (mapMode) {
                case ROUTE:
                    showWholeRoute();
                    break;
                case CAR:
                    showMapDriver();
                    break;
            }
        }, 500);
        // The flag flips before applyTo, so the global layout listener run by the new layout
        // already sees the new state and does not undo an expanded map.
        isMapExpanded = !isMapExpanded;
        cs.applyTo((ConstraintLayout) getView());
    }

    /**
     * Computes the order's totals with the corrected clock and the special zones and pushes them
     * into the screen. A full redrawTaxometer replaces the cheap update when the transfers changed
     * (metered price only), when the count of distance rows differs, or when the adapter cannot
     * apply the result; those paths return before the texts below are set. Returns the total, or
     * zero without an activity.
     */
    private TDecimal calculateTotal(Order curOrder) {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null) {
            return new TDecimal(0, 0);
        }

        Order.CalculationResult calc_result = curOrder.calculateTotal(activity.talmefenService.getTimestampWithTimeCorrection(),
                activity.talmefenService.getSpecialZones());
        TDecimal total = calc_result.total;
        if (curOrder.fix_price.isZero() &&
                transfersChanged(calc_result.gridTransfers)) {
            redrawTaxometer();
            return total;
        }
        // Example: a positive paid increase distance and three zone distances give 4, which must
        // equal the count redrawTaxometer stored, or the table is rebuilt.
        int tariffRowCount = 0;
        if (calc_result.distanceIncreasePayedDistance.isPositive()) tariffRowCount = 1;
        tariffRowCount += curOrder.getZoneDistances().size();
        if (tariffRowCount != currentOrderDistancesCount) {
            redrawTaxometer();
            return total;
        }

        if (taximeterAdapter != null && !taximeterAdapter.updateInfo(calc_result)) {
            redrawTaxometer();
            return total;
        }

        // With no waiting time yet, the cancel button says refusal comes without a fine; any
        // waiting switches it to the plain refusal text.
        if (calc_result.waitingTime == 0) {
            cancelBtn.setText(getString(R.string.refuse_order_without_fine));
        } else {
            cancelBtn.setText(getString(R.string.refuse_order));
        }

        String amountTxt = calc_result.total.toString() + " " + getResources().getString(CommonFunctions.getCurrencySymbolId(curOrder.unit));
        totalSummStr.setText(amountTxt);

        // The paid line keeps its previous text when nothing has been paid; redrawTaxometer
        // decides whether that line is visible at all.
        if (calc_result.alreadyPaid.isPositive()) {
            amountTxt = calc_result.alreadyPaid.toString() + " " + getString(CommonFunctions.getCurrencySymbolId(curOrder.unit));
            alreadyPaidStr.setText(amountTxt);
        }

        // When debt is allowed and card payment already covers everything (paid positive, total
        // not positive), only the card line stays and the cash total is hidden. Otherwise the
        // titles name card and cash for debt orders, or "already paid" and "to pay" for the rest.
        if (curOrder.allow_debt == 1 && calc_result.alreadyPaid.isPositive() && !calc_result.total.isPositive()) {
            alreadyPaidTitle.setText("Банк. картой:");
            totalSummTitle.setVisibility(View.GONE);
            totalSummStr.setVisibility(View.GONE);
        } else {
            if (curOrder.allow_debt == 1) {
                alreadyPaidTitle.setText("Банк. картой:");
                totalSummTitle.setText("Наличными:");
            } else {
                alreadyPaidTitle.setText("Уже оплачено:");
                totalSummTitle.setText("К оплате:");
            }
            totalSummTitle.setVisibility(View.VISIBLE);
            totalSummStr.setVisibility(View.VISIBLE);
        }

        return total;
    }

    /**
     * Returns true when exactly one of the lists is null, when the sizes differ, or when any pair
     * at the same position differs in start zone, end zone or price; two null lists count as
     * unchanged. Example: [(1→2, 300)] against [(1→2, 350)] is a change because the prices differ.
     */
    private boolean transfersChanged(ArrayList<Order.TransferRaceInfo> gridTransfers) {
        if ((currentTransfers == null && gridTransfers != null) ||
                (currentTransfers != null && gridTransfers == null)) {
            return true;
        }
        if (currentTransfers != null) {
            if (currentTransfers.size() != gridTransfers.size()) {
                return true;
            }
            for (int i = 0; i < currentTransfers.size(); i++) {
                Order.TransferRaceInfo cti = currentTransfers.get(i);
                Order.TransferRaceInfo gti = gridTransfers.get(i);
                if (cti.startZoneId != gti.startZoneId ||
                        cti.endZoneId != gti.endZoneId ||
                        TDecimal.compare(cti.price, gti.price) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pause indicator thread used only where the animated drawable is unavailable (before API 21
     * or without the image view).
     */
    private pauseThread waitPauseThread;

    /**
     * Opens a waiting period. With fromMessage false, the start time is stamped with the corrected
     * clock, suburb timing is toggled, the waiting command is queued with that time appended and
     * sent without it, and the orders are saved. With fromMessage true the change is already
     * recorded, so only the buttons change.
     */
    private void start_waiting(boolean fromMessage) {
        if (!fromMessage) {
            MainMaterialActivity activity = (MainMaterialActivity) getActivity();
            if (activity != null && activity.talmefenService != null) {
                Order curOrder;
                if (order_id > 0) {
                    curOrder = activity.talmefenService.getOrderById(order_id, -1, -1);
                } else {
                    curOrder = activity.talmefenService.getCurrentOrder();
                }

                if (curOrder != null) {
                    curOrder.start_waiting = activity.talmefenService.getTimestampWithTimeCorrection();
                    curOrder.toggleSuburbTime(() -> activity.talmefenService.getTimestampWithTimeCorrection());

                    DBAdapter dba = new DBAdapter(activity);

                    // Command ends with a duration of 0 because a start has no elapsed waiting
                    // yet; stop_waiting sends the real duration.
                    String command = "waiting " + curOrder.id + " " + Order.WAITING_START + " " + Order.WAITING_TOOGLE_DRIVER + " 0";
                    dba.insertCommand(command + " " + curOrder.start_waiting);
                    dba.close();
                    activity.talmefenService.sendMessage(command);
                }
                activity.talmefenService.saveCurrentOrders();
            }
        }

        // Resetting the wait button's text drops the countdown suffix that onIdleTimer may have
        // appended.
        waitBtn.setVisibility(View.GONE);
        waitBtn.setText(R.string.waiting2);
        continueBtn.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 21 && null != animatedPause) {
            animatedPause.setVisibility(View.VISIBLE);
        } else {
            waitPauseThread = new pauseThread(continueBtn);
            waitPauseThread.start();
        }
    }

    /**
     * Closes a waiting period. With fromMessage false and an open period (start_waiting > 0), the
     * elapsed time is added to the order's waiting total, the period is cleared, the stop command
     * carrying the elapsed time is queued and sent, and the orders are saved. A second call with
     * no open period changes no order data but still switches the buttons back.
     */
    private void stop_waiting(boolean fromMessage) {
        if (!fromMessage) {
            MainMaterialActivity activity = (MainMaterialActivity) getActivity();
            if (activity != null && activity.talmefenService != null) {
                Order curOrder;
                if (order_id > 0) {
                    curOrder = activity.talmefenService.getOrderById(order_id, -1, -1);
                } else {
                    curOrder = activity.talmefenService.getCurrentOrder();
                }

                if (curOrder != null) {
                    if (curOrder.start_waiting > 0) {
                        // Example: start_waiting 1000 and a corrected clock of 1180 give a delta
                        // of 180, so a total of 60 becomes 240.
                        long waitingDelta = (activity.talmefenService.getTimestampWithTimeCorrection() - curOrder.start_waiting);
                        curOrder.waiting = curOrder.waiting + waitingDelta;
                        curOrder.start_waiting = 0;
                        curOrder.toggleSuburbTime(() -> activity.talmefenService.getTimestampWithTimeCorrection());

                        // проверка на некорректное время
                        if (curOrder.waiting > 100000) {
                            // A total above 100000 (about 27.8 hours if the clock counts seconds,
                            // as the minutes × 60 arithmetic elsewhere implies) is reset to 0 and
                            // reported to the server; the command still carries the computed
                            // delta.
                            curOrder.waiting = 0;
                            CustomExceptionHandler.sendToServer(activity, "TOO LONG WAITING (id " + curOrder.id + ")", false);
                        }

                        DBAdapter dba = new DBAdapter(activity);

                        // Queued with the stop time appended so the stored copy keeps when the
                        // period ended; the sent message has no time.
                        String command = "waiting " + curOrder.id + " " + Order.WAITING_STOP + " " + Order.WAITING_TOOGLE_DRIVER + " " + waitingDelta;
                        dba.insertCommand(command + " " + activity.talmefenService.getTimestampWithTimeCorrection());
                        dba.close();
                        activity.talmefenService.sendMessage(command);
                        activity.talmefenService.saveCurrentOrders();
                    }
                }
            }
        }

        waitBtn.setVisibility(View.VISIBLE);
        continueBtn.setVisibility(View.GONE);
        continueBtn.setText(R.string.continue1);
        // Hides whichever pause indicator start_waiting showed; the fallback thread is joined so
        // no pause animation keeps running after waiting ends.
        if (Build.VERSION.SDK_INT >= 21 && null != animatedPause) {
            animatedPause.setVisibility(View.GONE);
        } else if (null != waitPauseThread) {
            waitPauseThread.interrupt();
            try {
                waitPauseThread.join();
            } catch (InterruptedException ignored) {
            }
            waitPauseThread = null;
        }
    }

    /**
     * Hides the whole action area so each caller can show only the controls for the order's
     * status. Comment, options text and totals are not touched here.
     */
    private void hideAll() {
        timer1Layout.setVisibility(View.GONE);
        taximeterView.setVisibility(View.GONE);
        toLabel.setVisibility(View.GONE);
        llToAddresses.setVisibility(View.GONE);
        arrived_at_the_boardingBtn.setVisibility(View.GONE);
        boardingBtn.setVisibility(View.GONE);
        arrivedBtn.setVisibility(View.GONE);
        continueBtn.setVisibility(View.GONE);
        waitBtn.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.GONE);
        callBtn.setVisibility(View.GONE);
        callBtnSmall.setVisibility(View.GONE);
        clientInformedLayout.setVisibility(View.GONE);
        raceBtn.setVisibility(View.GONE);
    }

    /**
     * Countdown to pickup while the order is taken or deferred. A scheduled order (order_time > 0)
     * counts down to that time, and the bar shows the share left of the span from
     * driver_receive_time to order_time. Otherwise the deadline is driver_receive_time plus
     * boarding_time minutes. Example: received 1000, boarding_time 10, now 1300 give 1000 + 600 −
     * 1300 = 300 remaining and a bar at 300 / 600 × 100 = 50.
     */
    private final Timer1Thread.Timer1Callback timer1Callback = new Timer1Thread.Timer1Callback() {
        @Override
        public void onTick() {
            MainMaterialActivity my_activity = (MainMaterialActivity) getActivity();
            if (my_activity == null || my_activity.talmefenService == null) {
                return;
            }
            Order curOrder;

            if (order_id > 0) {
                curOrder = my_activity.talmefenService.getOrderById(order_id, -1, -1);
            } else {
                curOrder = my_activity.talmefenService.getCurrentOrder();
            }

            if (curOrder != null) {
                long seconds_remaining;

                if (curOrder.order_time > 0) {
                    seconds_remaining = curOrder.order_time - my_activity.talmefenService.getTimestampWithTimeCorrection();
                } else {
                    seconds_remaining = curOrder.driver_receive_time - my_activity.talmefenService.getTimestampWithTimeCorrection() + (curOrder.boarding_time * 60L);
                }

                timer1Text.setText(Order.timeToStr(seconds_remaining));

                // At or past the deadline the bar empties and the time turns red, a darker red for
                // schema 0; the negative remaining time is still shown.
                if (seconds_remaining <= 0) {
                    listenProgress.setProgress(0);
                    if (my_activity.selected_schema == 0) {
                        timer1Text.setTextColor(0xffdd0000);
                    } else {
                        timer1Text.setTextColor(0xffff0000);
                    }
                } else {
                    if (curOrder.order_time > 0) {
                        listenProgress.setProgress(Float.valueOf((float) seconds_remaining
                                / (curOrder.order_time - curOrder.driver_receive_time) * 100).intValue());
                    } else {
                        listenProgress.setProgress(Float.valueOf((float) seconds_remaining / (curOrder.boarding_time * 60) * 100).intValue());
                    }
                    if (my_activity.selected_schema == 0) {
                        timer1Text.setTextColor(0xFF000000);
                    } else {
                        timer1Text.setTextColor(0xffffffff);
                    }
                }
            }
        }
    };

    /**
     * Finishing collapses the map, checks the minimum trip duration, stops the periodic updates,
     * closes any open waiting, and fixes the drop-off zone and finish time before computing the
     * total. The total is then reported and the service moves on to its next order.
     */
    private void finish_order() {
        final MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null) return;

        if (activity.talmefenService == null) {
            return;
        }

        Order curOrder;
        if (order_id > 0) {
            curOrder = activity.talmefenService.getOrderById(order_id, -1, -1);
        } else {
            curOrder = activity.talmefenService.getCurrentOrder();
        }

        // A full-screen map is collapsed first so the total and buttons are visible after
        // finishing.
        if (isMapExpanded) {
            toggleMapSize();
        }

        // With no order left to finish the id is cleared and the screen is left.
        if (curOrder == null) {
            order_id = 0;
            activity.backPressed();
            return;
        }

        long curTime = activity.talmefenService.getTimestampWithTimeCorrection();
        // Trips shorter than the unit's minimum duration cannot be finished, except with tariff
        // type 1. Example: boarded at 1000, now 1090, minimum 120 gives 90 < 120, so a dialog
        // refuses and nothing is changed.
        if (curOrder.unit != null && curOrder.tarif != null && curOrder.tarif.type != 1 &&
                ((curTime - curOrder.boarding_time3) < curOrder.unit.min_trip_duration)) {
            AlertDialog alert = new AlertDialog.Builder(activity).create();
            alert.setTitle(getResources().getString(R.string.forbidden));
            alert.setMessage(getResources().getString(R.string.finish_deny_msg));
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialog, which) -> alert.dismiss());
            alert.show();
            return;
        }

        // Stops the periodic recalculation so it does not overwrite the final figures; the thread
        // is not joined.
        if (timer2 != null) {
            timer2.interrupt();
        }

        // An open waiting period is closed first so its time is counted and its stop command
        // precedes the finish command; the order is then looked up again as the service holds it.
        if (curOrder.start_waiting > 0) {
            stop_waiting(false);
            if (order_id > 0) {
                curOrder = activity.talmefenService.getOrderById(order_id, -1, -1);
            } else {
                curOrder = activity.talmefenService.getCurrentOrder();
            }
        }

        // The current zone gets an entry, with the same initial values boarding() uses, so the
        // drop-off zone has a distance record before the total is computed.
        DistancesInZone zoneDistances = curOrder.getDistanceInZone(curOrder.currentZoneId);
        if (null == zoneDistances) {
            zoneDistances = new DistancesInZone(0, 1, 0);
            curOrder.addNewZone(curOrder.currentZoneId, zoneDistances);
        }

        // Drop-off zone and finish time are set before calculateTotal so the drop-off price and
        // the final time enter the total that is reported.
        curOrder.dropOffZoneId = curOrder.currentZoneId;
        curOrder.finish_time = curTime;
        TDecimal total = calculateTotal(curOrder);
        DBAdapter dba = new DBAdapter(activity);

        // The finish command is built only for orders that have a server id or a driver order id;
        // it carries waiting, suburb time, distances, total, time, driver order id and transfers.
        // It is always queued (with an " r" suffix) and sent only when connected.
        if (curOrder.id > 0 || !curOrder.driver_order_id.isEmpty()) {
            String distancesStr = curOrder.getDistancesString(true);
            String transfersInfo = curOrder.getTransfersInfo(false);
            String command = "finish_order " + curOrder.id + " " + curOrder.waiting + " " +
                    curOrder.getSuburbTime(curTime) + " " + distancesStr + " " + total + " " + curTime + " " + curOrder.driver_order_id + " " + transfersInfo;
            dba.insertCommand(command + " r");
            if (activity.talmefenService.isConnected()) {
                activity.talmefenService.sendMessage(command);
            }
        }

        // "free" is queued for every finished order and sent only when connected, whether or not a
        // finish command was built.
        dba.insertCommand("free");
        if (activity.talmefenService.isConnected()) {
            activity.talmefenService.sendMessage("free");
        }

        // Marking the order complete and handing it to the service as the finished order means
        // later lookups that check the finished order first still find it after it leaves the
        // current list.
        curOrder.status = CommonFunctions.STATUS_COMPLETE;
        activity.talmefenService.setFinishedOrder(curOrder);
        activity.talmefenService.removeCurrentOrderFromOrdersList();

        // The trip buttons are disabled so a second finish or waiting change cannot follow;
        // setOrderId enables them again when another order is selected.
        waitBtn.setEnabled(false);
        continueBtn.setEnabled(false);
        arrivedBtn.setEnabled(false);
        raceBtn.setEnabled(false);

        if (waitPauseThread != null) {
            waitPauseThread.interrupt();
            try {
                waitPauseThread.join();
            } catch (InterruptedException ignored) {
            }
            waitPauseThread = null;
        }
        continueBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        badGPSLayout.setVisibility(View.GONE);
        goodGPSLayout.setVisibility(View.GONE);

        // useTTS is always true here, so whether the sum is spoken depends only on the unit's
        // say_summ being 1; the amount is rounded to 2 decimals.
        boolean useTTS = true;

        if (activity.talmefenService != null) {
            activity.talmefenService.sayFinalSum(TDecimal.roundPrice(total, 2).toFloat(), curOrder.unit.currency, useTTS && (curOrder.unit.say_summ == 1));
            activity.talmefenService.setNewCurrentOrder();
        }
    }

    /**
     * Asks the service to cancel with a reason code (0, 1 or 2, matching the positions in the
     * cancel dialog) and disables the cancel, arrival and boarding buttons so the request is not
     * repeated. The id passed is the order_id field, and the screen is left only when
     * onCancelACKMessage arrives.
     */
    private void cancel_order(int reason) {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null) return;

        if (activity.talmefenService == null) {
            return;
        }

        Order curOrder;
        if (order_id > 0) {
            curOrder = activity.talmefenService.getOrderById(order_id, -1, -1);
        } else {
            curOrder = activity.talmefenService.getCurrentOrder();
        }

        if (curOrder == null) {
            order_id = 0;
            activity.backPressed();
            return;
        }

        activity.talmefenService.cancelOrder(order_id, reason);
        cancelBtn.setEnabled(false);
        arrived_at_the_boardingBtn.setEnabled(false);
        boardingBtn.setEnabled(false);
        activity.talmefenService.saveCurrentOrders();
    }

    /**
     * Starts the ride. With fromMessage false it checks the order, records boarding time and
     * zones, queues and sends the boarding and taximeter commands and sets status IN_PROGRESS;
     * with fromMessage true only the screen changes. Either way the screen shows the meter with
     * the wait and finish buttons, then redraws.
     */
    private void boarding(boolean fromMessage) {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null) return;
        if (activity.talmefenService == null) return;

        Order curOrder;
        if (order_id > 0) {
            curOrder = activity.talmefenService.getOrderById(order_id, -1, -1);
        } else {
            curOrder = activity.talmefenService.getCurrentOrder();
        }

        if (isMapExpanded) {
            toggleMapSize();
        }

        if (!fromMessage) {
            if (curOrder == null) {
                order_id = 0;
                activity.backPressed();
                return;
            }

            // An order already in progress or later is left alone, so a repeated tap cannot board
            // twice.
            if (curOrder.status >= CommonFunctions.STATUS_IN_PROGRESS) {
                return;
            }

            long curTime = activity.talmefenService.getTimestampWithTimeCorrection();
            // Waiting accumulated before boarding is discarded; only waiting during the ride is
            // counted from here on.
            curOrder.waiting = 0;
            DBAdapter dba = new DBAdapter(activity);
            dba.insertCommand("boarding " + curOrder.id + " " + curTime + " r");

            // The boarding zone gets a distance entry so its pickup price and distance rows
            // appear; zone 0 gets none.
            curOrder.boardingZoneId = curOrder.currentZoneId;
            if (curOrder.boardingZoneId != 0) {
                curOrder.addNewZone(curOrder.boardingZoneId, new DistancesInZone(0, 1, 0));
            }

            // The first transfer starts in the boarding zone only when the grid tariff covers that
            // zone and no start zone is set yet.
            if (curOrder.gridTariff != null && curOrder.transferStartZoneId == 0 &&
                    curOrder.gridTariff.getZone_ids().contains(curOrder.currentZoneId)) {
                curOrder.transferStartZoneId = curOrder.currentZoneId;
            }

            String curTaxometerInfo = curOrder.getTaximeterInfo(curTime);
            // Removes any queued full taximeter command for this order before queuing the new one,
            // so only the latest state stays in the queue.
            dba.removeCommand("taximeter mode=full&order_id=" + curOrder.id + "&");
            dba.insertCommand(curTaxometerInfo + " " + curTime);
            dba.close();

            curOrder.status = CommonFunctions.STATUS_IN_PROGRESS;
            curOrder.boarding_time3 = curTime;
            // The free distance allowance starts again at the tariff value when the ride begins.
            curOrder.freeDistanceLeft = curOrder.tarif.free_distance;

            curOrder.toggleSuburbTime(() -> activity.talmefenService.getTimestampWithTimeCorrection());
            // Orders are saved only under the same 100000 limit that stop_waiting enforces on the
            // waiting total.
            if (curOrder.waiting < 100000) {
                activity.talmefenService.saveCurrentOrders();
            }

            if (activity.talmefenService.isConnected()) {
                activity.talmefenService.sendMessage("boarding " + curOrder.id + " " + curTime);
                activity.talmefenService.sendMessage(curTaxometerInfo);
            }
        }
        hideAll();
        taximeterView.setVisibility(View.VISIBLE);
        waitBtn.setVisibility(View.VISIBLE);
        arrivedBtn.setVisibility(View.VISIBLE);
        redrawTaxometer();
    }

    /**
     * Marks arrival at the pickup point. It may refuse when the unit requires being near a precise
     * pickup address and the fresh fix is too far; otherwise it records arrival, switches to
     * WAITING_FOR_CLIENT, replaces the countdown with the meter timer, shows the waiting-stage
     * buttons and makes this the service's current order.
     */
    private void arrived_at_the_boarding() {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null) return;

        if (activity.talmefenService == null) {
            return;
        }

        Order curOrder;
        if (order_id > 0) {
            curOrder = activity.talmefenService.getOrderById(order_id, -1, -1);
        } else {
            curOrder = activity.talmefenService.getCurrentOrder();
        }

        if (curOrder == null) {
            order_id = 0;
            activity.backPressed();
            return;
        }

        if (isMapExpanded) {
            toggleMapSize();
        }

        // Coordinates stay 0,0 in the command unless a recent good fix exists.
        double lon = 0;
        double lat = 0;
        // передавать координаты, только если они получены недавно
        if (activity.talmefenService.lastOKlocation != null && (activity.talmefenService.getTimestampWithTimeCorrection() - activity.talmefenService.lastOKlocation.getTime() < 10)) {
            lon = activity.talmefenService.lastOKlocation.getLongitude();
            lat = activity.talmefenService.lastOKlocation.getLatitude();

            // если работает блокировка прибытия, когда нет близко координат посадки
            if (curOrder.unit != null && curOrder.unit.deny_arriving_without_location == 1 && curOrder.unit.deny_arriving_without_location_radius > 0 &&
                    (curOrder.addresses.size() > 0) && curOrder.addresses.get(0).precision == 1) {
                // Example: radius 300 m and a fix 450 m from the first address refuse arrival, and
                // the message reports the radius 300 and the excess 150. The check runs only when
                // a recent fix exists and the first address is precise (precision 1).
                float[] distance = new float[1];
                Location.distanceBetween(activity.talmefenService.lastOKlocation.getLatitude(),
                        activity.talmefenService.lastOKlocation.getLongitude(),
                        curOrder.addresses.get(0).lat,
                        curOrder.addresses.get(0).lon, distance);
                int dist = (int) distance[0];
                if (dist > curOrder.unit.deny_arriving_without_location_radius) {
                    // нельзя подтверждать прибытие без близи координат посадки
                    AlertDialog alert = new AlertDialog.Builder(activity).create();
                    alert.setTitle(getResources().getString(R.string.forbidden));
                    alert.setMessage(getResources().getString(R.string.arriving_deny_msg,
                            curOrder.unit.deny_arriving_without_location_radius,
                            dist - curOrder.unit.deny_arriving_without_location_radius));
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialog, which) -> alert.dismiss());
                    alert.show();
                    return;
                }
            }
        }
        long curTime = activity.talmefenService.getTimestampWithTimeCorrection();
        DBAdapter dba = new DBAdapter(activity);
        // Queued with an " r" suffix and sent only when connected; both carry the coordinates and
        // the corrected time.
        dba.insertCommand("arrived_at_the_boarding " + curOrder.id + " " + lon + " " + lat + " " + curTime + " r");
        if (activity.talmefenService.isConnected()) {
            activity.talmefenService.sendMessage("arrived_at_the_boarding " + curOrder.id + " " + lon + " " + lat + " " + curTime);
        }

        curOrder.status = CommonFunctions.STATUS_WAITING_FOR_CLIENT;
        curOrder.boarding_time2 = curTime;
        // The free distance allowance is reset here and again at boarding.
        curOrder.freeDistanceLeft = curOrder.tarif.free_distance;
        curOrder.isFirstCoordinates = true;

        // The countdown is no longer needed once the driver has arrived.
        if (timer1 != null) {
            timer1.interrupt();
        }
        timer2 = new Timer2Thread(500, timer2Callback);
        timer2.start();

        hideAll();
        taximeterView.setVisibility(View.VISIBLE);
        boardingBtn.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.VISIBLE);
        callBtn.setVisibility(View.VISIBLE);

        redrawTaxometer();
        activity.talmefenService.setCurrentOrder(curOrder);
        activity.talmefenService.saveCurrentOrders();
    }

    /**
     * Rebuilds the destination list through CommonFunctions. A tap resolves the order again at
     * that moment (finished first), checks the index against its current addresses, and opens a
     * geo: URI with any map app. Without coordinates (0,0) the query is the address text;
     * otherwise "lat, lon (address)". URLEncoder writes spaces as '+', which is replaced by %20
     * for the URI; any failure, such as no app to handle it, shows a "navigator not found" dialog.
     */
    private void addToAddresses(Order curOrder) {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null) return;
        llToAddresses.removeAllViews();

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LayoutInflater inflater_layout = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CommonFunctions.generateAddressesList(curOrder, activity.selected_schema, llToAddresses, lparams, inflater_layout, idx -> {
            if (activity.talmefenService == null) {
                return;
            }

            Order curOrder1;
            curOrder1 = activity.talmefenService.getFinishedOrder();
            if (curOrder1 == null) {
                if (order_id > 0) {
                    curOrder1 = activity.talmefenService.getOrderById(order_id, -1, -1);
                } else {
                    curOrder1 = activity.talmefenService.getCurrentOrder();
                }
            }
            if (curOrder1 == null) return;
            if (idx < curOrder1.addresses.size()) {
                Address address = curOrder1.addresses.get(idx);
                try {
                    String uri;
                    if (address.lat == 0 && address.lon == 0) {
                        uri = "geo:0,0?q=" + URLEncoder.encode(address.toString(), "UTF-8").replace("+", "%20");
                    } else {
                        uri = "geo:0,0?q=" + URLEncoder.encode(address.lat +
                                ", " + address.lon + " (" + address + ")", "UTF-8").replace("+", "%20");
                    }
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
                } catch (Exception e) {
                    AlertDialog alert = new AlertDialog.Builder(activity).create();
                    alert.setTitle(getResources().getString(R.string.error));
                    alert.setMessage(getResources().getString(R.string.nav_not_found) + ".");
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialog, which) -> alert.dismiss());
                    alert.show();
                }
            }
        });
    }

    /**
     * talmefenService must be set when this runs. The service is checked again inside the callback,
     * which may run later.
     */
    void updateMap(MainMaterialActivity activity, Order curOrder) {
        // A null order is resolved as in timer2Callback; with none found the map is left as it is.
        if (curOrder == null) {
            curOrder = activity.talmefenService.getFinishedOrder();
            if (curOrder == null) {
                if (order_id > 0) {
                    curOrder = activity.talmefenService.getOrderById(order_id, -1, -1);
                } else {
                    curOrder = activity.talmefenService.getCurrentOrder();
                }
            }
            if (curOrder == null) {
                return;
            }
        }

        // The map is drawn only after the trip path is updated, and the view is fitted
        // automatically only in AUTO mode.
        curOrder.updateTripPath((order) -> {
            if (activity.talmefenService != null) {
                CommonFunctions.drawMap(activity, mapView, activity.talmefenService.lastOKlocation,
                        order, mapMode == MapMode.AUTO);
            }
        });
    }

    /**
     * Rebuilds the taximeter table and the status-dependent screen. Rows are collected in order
     * together with updatableIndices, which maps an (update type, key) pair to a row position;
     * TaximeterAdapter.updateInfo later writes new values into those rows without a rebuild. It
     * also refreshes the map, options text, share button, cancel text, record playback and button
     * visibility by status.
     */
    private void redrawTaxometer() {
        MainMaterialActivity my_activity = (MainMaterialActivity) getActivity();
        if (my_activity == null) {
            return;
        }

        if (my_activity.talmefenService == null) {
            return;
        }

        Order curOrder = my_activity.talmefenService.getFinishedOrder();
        if (curOrder == null) {
            if (order_id > 0) {
                curOrder = my_activity.talmefenService.getOrderById(order_id, -1, -1);
            } else {
                curOrder = my_activity.talmefenService.getCurrentOrder();
            }
        }

        if (curOrder == null) {
            return;
        }

        updateMap(my_activity, curOrder);

        int currencyId = CommonFunctions.getCurrencyId(curOrder.unit);
        String currency = getString(currencyId);
        String minStr = currency + "/" + getResources().getString(R.string.min2);
        String kmStr = currency + "/" + getResources().getString(R.string.km);

        DecimalFormat df = new DecimalFormat("0.##");
        ArrayList<TaximeterRowData> rows = new ArrayList<>();
        HashMap<TaximeterAdapter.UpdatableIndex, Integer> updatableIndices = new HashMap<>();

        // Keys of the time rows are built from timeDelta: 5 total free time, 3 free trip time, 1
        // trip time, 2 suburb time. The free waiting row takes 4 when free_waiting_after_start is
        // set and 5 otherwise.
        int timeDelta = 5;
        boolean transferRouteCalculated = false;
        // A fixed price shows one trip row without the deferred increase, since that increase gets
        // its own row later. Example: fix_price 500 and increase_defer 50 give a 450 trip row plus
        // a 50 increase row.
        if (!curOrder.fix_price.isZero()) {
            TDecimal fixPriceWithoutIncrease = TDecimal.sub(curOrder.fix_price, curOrder.increase_defer);
            rows.add(new TaximeterRowData(getString(R.string.trip), currency, TaximeterRowData.Type.quantity, fixPriceWithoutIncrease.toString(), 1, null));
        } else {
            // рисуем междугородний маршрут
            currentTransfers = curOrder.getCurrentTransfers(false);
            // currentTransfers is set even without a grid tariff, so transfersChanged compares
            // against what was actually calculated. Each transfer row is titled with the two zone
            // names, or the "unknown" text when geometry is missing.
            if (curOrder.gridTariff != null) {
                SparseArray<SpecialZoneGeometry> geometries = my_activity.talmefenService.getSpecialZoneGeometry();
                if (currentTransfers != null && currentTransfers.size() > 0) {
                    transferRouteCalculated = true;
                    for (Order.TransferRaceInfo transfer : currentTransfers) {
                        SpecialZoneGeometry firstGeo = geometries.get(transfer.startZoneId);
                        String firstTitle = firstGeo != null ? firstGeo.title : getString(R.string.unknown);
                        SpecialZoneGeometry secondGeo = geometries.get(transfer.endZoneId);
                        String secondTitle = secondGeo != null ? secondGeo.title : getString(R.string.unknown);
                        String title = getString(R.string.taximeter_transfer, firstTitle, secondTitle);
                        rows.add(new TaximeterRowData(title, currency, TaximeterRowData.Type.quantity,
                                transfer.price.toString(), 1, null));
                    }
                }
            }


            // Metered rows appear only when no transfer rows were added and the tariff minimum is
            // not final.
            if (!transferRouteCalculated &&
                    curOrder.tarif.tarif_minimal_is_final != 1) {
                if (!curOrder.tarif.tarif_landing.isZero()) {
                    rows.add(new TaximeterRowData(getString(R.string.landing), currency, TaximeterRowData.Type.quantity,
                            curOrder.tarif.tarif_landing.toString(), 1, null));
                }

                // The pickup price row appears only when the boarding zone, the zone set and that
                // zone's tariff are known, the price is non-zero and the zone has geometry for its
                // title.
                if (curOrder.boardingZoneId != 0 && curOrder.tarif.specialZonesId != 0) {
                    SpecialZonesInfo zonesInfo = my_activity.talmefenService.getSpecialZones().get(curOrder.tarif.specialZonesId);
                    if (zonesInfo != null) {
                        SpecialZonesInfo.Tariff zonesTariff = zonesInfo.tariffs.get(curOrder.boardingZoneId);
                        if (zonesTariff != null && !zonesTariff.pickup_price.isZero()) {
                            SpecialZoneGeometry geometry = my_activity.talmefenService.getSpecialZoneGeometry().get(curOrder.boardingZoneId);
                            if (geometry != null) {
                                String title = getString(R.string.boarding_in_zone, geometry.title);
                                rows.add(new TaximeterRowData(title, currency, TaximeterRowData.Type.quantity,
                                        zonesTariff.pickup_price.toString(), 1, null));
                            }
                        }
                    }
                }

                // The free distance row shows used and total. Example: free_distance 2.0 with
                // freeDistanceLeft 0.5 gives 1.5 of "/ 2.00 km"; with nothing left the full
                // allowance is shown as used.
                if (curOrder.tarif.free_distance > 0) {
                    TDecimal freeDistance = TDecimal.fromFloat(curOrder.tarif.free_distance);
                    if (curOrder.freeDistanceLeft > 0) {
                        TDecimal left = TDecimal.fromFloat(curOrder.freeDistanceLeft);
                        freeDistance = TDecimal.sub(freeDistance, left);
                    }
                    rows.add(new TaximeterRowData(getString(R.string.free_distance), "", TaximeterRowData.Type.distance,
                            " / " + String.format(Locale.getDefault(), "%.2f", curOrder.tarif.free_distance) +
                                    " " + getResources().getString(R.string.km), freeDistance, null));
                    updatableIndices.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.distance, TaximeterAdapter.DISTANCE_FREE_INDEX), rows.size() - 1);
                }

                // City distance row with the tariff per km; registered so later updates replace
                // the distance.
                if (!curOrder.tarif.tarif_distance.isZero()) {
                    rows.add(new TaximeterRowData(getString(R.string.distance), kmStr, TaximeterRowData.Type.distance,
                            curOrder.tarif.tarif_distance.toString(), curOrder.getCityDistance(), null));
                    updatableIndices.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.distance, TaximeterAdapter.DISTANCE_INDEX), rows.size() - 1);
                }

                // Suburb distance row, present only when the order has city borders.
                if (curOrder.hasCityBorders()) {
                    rows.add(new TaximeterRowData(getString(R.string.distance_suburb), kmStr, TaximeterRowData.Type.distance,
                            curOrder.tarif.tarif_distance_suburb.toString(), curOrder.getSuburbDistance(), null));
                    updatableIndices.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.distance, TaximeterAdapter.DISTANCE_SUBURB_INDEX), rows.size() - 1);
                }

                // Zones follow getZonesOrder; each zone with a tariff and geometry may add an
                // entry-count row and a distance row, both keyed by the zone id. Zone distances
                // are rounded to 2 decimals before display.
                ArrayList<Integer> zonesOrder = curOrder.getZonesOrder();
                for (Integer zoneId : zonesOrder) {
                    DistancesInZone dInZone = curOrder.getDistanceInZone(zoneId);
                    if (dInZone == null) {
                        continue;
                    }
                    if (curOrder.tarif.specialZonesId != 0) {
                        SpecialZonesInfo zonesInfo = my_activity.talmefenService.getSpecialZones().get(curOrder.tarif.specialZonesId);
                        if (zonesInfo != null) {
                            SpecialZonesInfo.Tariff zonesTariff = zonesInfo.tariffs.get(zoneId);
                            if (zonesTariff != null) {
                                SpecialZoneGeometry geometry = my_activity.talmefenService.getSpecialZoneGeometry().get(zoneId);
                                if (geometry != null) {
                                    if (!zonesTariff.enter_price.isZero()) {
                                        String title = getString(R.string.crossing_the_zone, geometry.title);
                                        rows.add(new TaximeterRowData(title, currency, TaximeterRowData.Type.quantity,
                                                zonesTariff.enter_price.toString(), dInZone.entrance_count, null));
                                        updatableIndices.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.zone_entrance_count, zoneId), rows.size() - 1);
                                    }
                                    if (!zonesTariff.distance_price.isZero()) {
                                        String title = getString(R.string.distance_in_zone, geometry.title);
                                        rows.add(new TaximeterRowData(title, kmStr, TaximeterRowData.Type.distance,
                                                zonesTariff.distance_price.toString(),
                                                TDecimal.fromFloat(Order.round2(dInZone.distance, 2)), null));
                                        updatableIndices.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.distance, zoneId), rows.size() - 1);
                                    }
                                }

                            }
                        }
                    }
                }

                // Only the free time row of the tariff's free time type is added; its value starts
                // at 0 and arrives through its index.
                if (curOrder.tarif.freeTimeType == Tarif.FreeTimeType.TotalTime) {
                    if (curOrder.tarif.free_total_time > 0) {
                        rows.add(new TaximeterRowData(getString(R.string.free_total_time), "", TaximeterRowData.Type.time,
                                " / " + Order.timeToStr(Math.round(curOrder.tarif.free_total_time * 60)), 0, null));
                        updatableIndices.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.time, timeDelta), rows.size() - 1);
                    }
                } else if (curOrder.tarif.freeTimeType == Tarif.FreeTimeType.TripAndWaiting) {
                    if (curOrder.tarif.free_trip_time > 0) {
                        rows.add(new TaximeterRowData(getString(R.string.free_trip_time), "", TaximeterRowData.Type.time,
                                " / " + Order.timeToStr(Math.round(curOrder.tarif.free_trip_time * 60)), 0, null));
                        updatableIndices.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.time, timeDelta - 2), rows.size() - 1);
                    }
                }
                if (!curOrder.tarif.tarif_time.isZero()) {
                    rows.add(new TaximeterRowData(getString(R.string.trip_time), minStr, TaximeterRowData.Type.time,
                            curOrder.tarif.tarif_time.toString(), 0, null));
                    updatableIndices.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.time, timeDelta - 4), rows.size() - 1);
                }
                // Suburb time appears with city borders when either time tariff is non-zero, so a
                // zero suburb price is still shown when city time is priced.
                if (curOrder.hasCityBorders() && (!curOrder.tarif.tarif_time.isZero() || !curOrder.tarif.tarif_time_suburb.isZero())) {
                    rows.add(new TaximeterRowData(getString(R.string.trip_time_suburb), minStr, TaximeterRowData.Type.time,
                            curOrder.tarif.tarif_time_suburb.toString(), 0, null));
                    updatableIndices.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.time, timeDelta - 3), rows.size() - 1);
                }

                // Drop-off price row; dropOffZoneId is set by finish_order, so this row appears
                // once the order is finished.
                if (curOrder.dropOffZoneId != 0 && curOrder.tarif.specialZonesId != 0) {
                    SpecialZonesInfo zonesInfo = my_activity.talmefenService.getSpecialZones().get(curOrder.tarif.specialZonesId);
                    if (zonesInfo != null) {
                        SpecialZonesInfo.Tariff zonesTariff = zonesInfo.tariffs.get(curOrder.dropOffZoneId);
                        if (zonesTariff != null && !zonesTariff.dropoff_price.isZero()) {
                            SpecialZoneGeometry geometry = my_activity.talmefenService.getSpecialZoneGeometry().get(curOrder.dropOffZoneId);
                            if (geometry != null) {
                                String title = getString(R.string.dropoff_in_zone, geometry.title);
                                rows.add(new TaximeterRowData(title, currency, TaximeterRowData.Type.quantity,
                                        zonesTariff.dropoff_price.toString(), 1, null));
                            }
                        }
                    }
                }
            }
        }

        // Distance increase row for metered orders without transfers; it starts at 0 and is
        // updated through DISTANCE_INCREASE_INDEX.
        if (curOrder.fix_price.isZero() && !transferRouteCalculated
                && curOrder.isDistanceIncreaseActive()) {
            String incDistanceStr = getString(R.string.increase_distance,
                    df.format(curOrder.tarif.increase_distance_threshold));
            rows.add(new TaximeterRowData(incDistanceStr, kmStr, TaximeterRowData.Type.distance,
                    curOrder.tarif.increase_distance_tarif.toString(),
                    new TDecimal(0, 0), null));
            updatableIndices.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.distance, TaximeterAdapter.DISTANCE_INCREASE_INDEX), rows.size() - 1);
        }

        // Free waiting comes from free_waiting_after_start minutes, or, with a fixed price and no
        // such value, from free_total_time. Example: free_waiting_after_start 3 gives "/
        // 3:00"-style text for 180 s and key 4; a fixed price with free_total_time 10 gives 600 s
        // and key 5.
        if (curOrder.tarif.free_waiting_after_start > 0
                || !curOrder.fix_price.isZero() && curOrder.tarif.free_total_time > 0) {
            long freeWaitingSecs = Math.round(curOrder.tarif.free_waiting_after_start * 60);
            if (freeWaitingSecs == 0) {
                freeWaitingSecs = Math.round(curOrder.tarif.free_total_time * 60);
            } else {
                timeDelta--;
            }
            rows.add(new TaximeterRowData(getString(R.string.free_waiting), "", TaximeterRowData.Type.time,
                    " / " + Order.timeToStr(freeWaitingSecs), 0, null));
            updatableIndices.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.time, timeDelta), rows.size() - 1);
        }

        // The waiting row is always present, whatever the pricing mode.
        rows.add(new TaximeterRowData(getString(R.string.waiting), minStr, TaximeterRowData.Type.waiting_time,
                curOrder.tarif.tarif_waiting.toString(), 0, null));
        updatableIndices.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.time, TaximeterAdapter.WAITING_TIME_INDEX), rows.size() - 1);

        StringBuilder optionTitles = new StringBuilder("");
        StringBuilder priceName = new StringBuilder("");

        // With a fixed price, options are merged into one title row such as "A (+100
        // currency+5%)", with a "+" only before positive values. With a metered price, each option
        // gets a title row when it has no price, a fixed-sum row, and a percentage row keyed by
        // option id. Every option title also goes into the comma-separated summary.
        for (Map.Entry<Long, CarOption> option_entry : curOrder.carOptions.entrySet()) {
            CarOption opt = option_entry.getValue();
            optionTitles.append(opt.title).append(", ");
            if (!curOrder.fix_price.isZero()) {
                if (priceName.length() > 0) priceName.append(", ");

                priceName.append(opt.title);
                if (!opt.price_fix.isZero() ||
                        !opt.price_percent.isZero()) {
                    priceName.append(" (");
                    if (!opt.price_fix.isZero()) {
                        if (opt.price_fix.isPositive()) {
                            priceName.append("+");
                        }
                        priceName.append(opt.price_fix.toString()).append(" ").append(getResources().getString(currencyId));
                    }

                    if (!opt.price_percent.isZero()) {
                        if (opt.price_percent.isPositive()) {
                            priceName.append("+");
                        }
                        priceName.append(opt.price_percent.toString()).append("%");
                    }

                    priceName.append(")");
                }
            } else {
                if (opt.price_fix.isZero() && opt.price_percent.isZero()) {
                    rows.add(new TaximeterRowData(opt.title, "", TaximeterRowData.Type.title, "",
                            0, TAXIMETER_OPTION_COLOR));
                } else {
                    if (!opt.price_fix.isZero()) {
                        rows.add(new TaximeterRowData(opt.title, currency, TaximeterRowData.Type.quantity,
                                opt.price_fix.toString(), 0, TAXIMETER_OPTION_COLOR));
                    }

                    if (!opt.price_percent.isZero()) {
                        rows.add(new TaximeterRowData(opt.title, "% " + currency, TaximeterRowData.Type.price,
                                opt.price_percent.toString(), new TDecimal(0, 0), TAXIMETER_OPTION_COLOR));
                        updatableIndices.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.option, (int) opt.id), rows.size() - 1);
                    }
                }
            }
        }

        if (!curOrder.fix_price.isZero()) {
            if (priceName.length() > 0) {
                rows.add(new TaximeterRowData(priceName.toString(), "", TaximeterRowData.Type.title, "",
                        0, TAXIMETER_OPTION_COLOR));
            }
        }

        // Deferred and rush increases are added to the summary and get their own green rows.
        String optionsSummary = optionTitles.toString();
        if (!curOrder.increase_defer.isZero()) {
            optionsSummary += getString(R.string.deffered_increase_title) + ", ";
            rows.add(new TaximeterRowData(getString(R.string.deffered_increase_title), currency, TaximeterRowData.Type.quantity,
                    curOrder.increase_defer.toString(), 0, Color.rgb(0x14, 0xff, 0x14)));
        }
        if (!curOrder.increase_rush_order.isZero()) {
            optionsSummary += getString(R.string.rush_order_increase_title) + ", ";
            rows.add(new TaximeterRowData(getString(R.string.rush_order_increase_title), currency, TaximeterRowData.Type.quantity,
                    curOrder.increase_rush_order.toString(), 0, Color.rgb(0x14, 0xff, 0x14)));
        }

        // Removes the trailing ", ": "A, B, " becomes "A, B".
        if (optionsSummary.length() > 2) optionsSummary = optionsSummary.substring(0, optionsSummary.length() - 2);
        optionsText.setText(optionsSummary);

        // The options text is shown only while the status is at most TAKEN and there is something
        // to show.
        if (optionsSummary.length() != 0 && curOrder.status <= CommonFunctions.STATUS_TAKEN) {
            optionsText.setVisibility(View.VISIBLE);
        } else {
            optionsText.setVisibility(View.GONE);
        }

        if (my_activity.selected_schema == 0) {
            optionsText.setTextColor(0xFF336633);
        } else {
            optionsText.setTextColor(0xFF99DD99);
        }

        // Discount appears as a negative quantity of the maximum discount.
        if (!curOrder.max_discount.isZero()) {
            rows.add(new TaximeterRowData(getString(R.string.discount), currency, TaximeterRowData.Type.quantity,
                    TDecimal.invertSign(curOrder.max_discount).toString(), 1, null));
        }

        // Must match the count calculateTotal makes; a mismatch triggers another redraw there.
        currentOrderDistancesCount =  curOrder.getZoneDistances().size();
        if (curOrder.isDistanceIncreaseActive() && curOrder.fix_price.isZero()) {
            currentOrderDistancesCount++;
        }

        // A new adapter replaces the old one, so indices from a previous build are never applied
        // to the new rows.
        taximeterAdapter = new TaximeterAdapter(rows, updatableIndices, my_activity.selected_schema);
        taximeterView.setAdapter(taximeterAdapter);
        taximeterAdapter.notifyDataSetChanged();

        // кнопку share показываем только если она разрешена и заказ в статусе 3
        boolean showShareButton = (curOrder.status == CommonFunctions.STATUS_IN_PROGRESS) && curOrder.allow_clientsapp_share == 1;
        ibShare.setVisibility(showShareButton ? View.VISIBLE : View.GONE);

        // Time past free waiting: from arrival to now while waiting for the client, otherwise from
        // arrival to boarding, minus the tariff's free waiting minutes, plus accumulated waiting.
        // Example: arrived 1000, now 1400, free_waiting 5 give 400 − 300 + 0 = 100, which is not
        // negative, so the plain refusal text is shown.
        long current_time_from_boarding = 0;
        if (curOrder.status == CommonFunctions.STATUS_WAITING_FOR_CLIENT) {
            current_time_from_boarding = my_activity.talmefenService.getTimestampWithTimeCorrection() - curOrder.boarding_time2;
        } else {
            current_time_from_boarding = curOrder.boarding_time3 - curOrder.boarding_time2;
        }

        current_time_from_boarding -= (long) curOrder.tarif.free_waiting * 60L;
        current_time_from_boarding += curOrder.waiting;
        if (current_time_from_boarding >= 0) {
            cancelBtn.setText(getResources().getString(R.string.refuse_order));
        }

        // Finds the first address flagged for correction and its race id; that record is what the
        // playback button plays.
        long needCorrectionRace = 0;
        boolean needCorrection = false;
        for (int i = 0; i < curOrder.addresses.size(); i++) {
            if (curOrder.addresses.get(i).need_correction == 1) {
                needCorrection = true;
                needCorrectionRace = curOrder.addresses.get(i).race_id;
                break;
            }
        }

        // Before arrival (taken or deferred) the screen shows the countdown, addresses, comment,
        // arrival, cancel and call buttons, and the record button when a correction is pending.
        if (curOrder.status == CommonFunctions.STATUS_TAKEN || curOrder.status == CommonFunctions.STATUS_DEFERRED) {
            if (needCorrection) {
                if (!recordAvailable) {
                    ArrayList<String> ipsList = CommonFunctions.LoadIPFromSPrefs(my_activity.sPref);

                    // The delegate is created only when a record becomes available, reusing the
                    // stored server list.
                    playRecordButtonDelegate = new PlayRecordButtonDelegate(bListenRecord, tvRecordProgress,
                            null, null, ipsList, my_activity);

                    bListenRecord.show();
                }
                if (needCorrectionRace != recordId) {
                    playRecordButtonDelegate.setRecord(needCorrectionRace, true);
                    recordId = needCorrectionRace;
                }
            } else {
                bListenRecord.hide();
                tvRecordProgress.setVisibility(View.GONE);
            }
            recordAvailable = needCorrection;

            // Addresses are always expanded at this stage, whatever was toggled before.
            isToAddressesHidden = false;
            addToAddresses(curOrder);

            if (curOrder.comment.isEmpty()) {
                tvComment.setVisibility(View.GONE);
            } else {
                tvComment.setText(curOrder.comment);
                tvComment.setVisibility(View.VISIBLE);
            }

            hideAll();

            // One tick right away fills the countdown without waiting for the timer.
            timer1Callback.onTick();

            // Итоговую сумму не показываем
            totalSummTitle.setVisibility(View.GONE);
            // The totals mean nothing before the ride, so both total and paid lines are hidden.
            totalSummStr.setVisibility(View.GONE);

            alreadyPaidTitle.setVisibility(View.GONE);
            alreadyPaidStr.setVisibility(View.GONE);

            timer1Layout.setVisibility(View.VISIBLE);
            toLabel.setVisibility(View.VISIBLE);

            if (!isToAddressesHidden) {
                llToAddresses.setVisibility(View.VISIBLE);
            }

            arrived_at_the_boardingBtn.setVisibility(View.VISIBLE);

            // The flag ends up false when any other order is past status 1 and is not status 7.
            // Arrival is blocked while such an order exists.
            ArrayList<Order> cOrders = my_activity.talmefenService.getCurrentOrders();
            boolean noOtherActiveOrder = true;
            for (int i = 0; i < cOrders.size(); i++) {
                if (cOrders.get(i).status > CommonFunctions.STATUS_TAKEN && cOrders.get(i).status != CommonFunctions.STATUS_DEFERRED && cOrders.get(i).id != curOrder.id) {
                    noOtherActiveOrder = false;
                }
            }

            // The client-informed notice appears when the first call status is positive or the
            // first SMS or push status is above 1.
            if (curOrder.call1_status <= 0 && curOrder.sms1_status <= 1 && curOrder.push1_status <= 1) {
                clientInformedLayout.setVisibility(View.GONE);
            } else {
                clientInformedLayout.setVisibility(View.VISIBLE);
            }

            arrived_at_the_boardingBtn.setEnabled(noOtherActiveOrder);

            cancelBtn.setVisibility(View.VISIBLE);
            callBtn.setVisibility(View.VISIBLE);
        } else {
            // From arrival on, the record button is hidden; the switch below then picks the
            // controls for the status, and no control is shown for other statuses.
            bListenRecord.hide();
            tvRecordProgress.setVisibility(View.GONE);
            switch (curOrder.status) {
                case CommonFunctions.STATUS_WAITING_FOR_CLIENT:
                    hideAll();

                    // Uses the second set of notification statuses, the ones for the arrival
                    // stage.
                    if (curOrder.call2_status > 0 || curOrder.sms2_status > 1 || curOrder.push2_status > 1) {
                        clientInformedLayout.setVisibility(View.VISIBLE);
                    } else {
                        clientInformedLayout.setVisibility(View.GONE);
                    }

                    toLabel.setVisibility(View.VISIBLE);
                    llToAddresses.setVisibility(View.VISIBLE);

                    if (curOrder.comment.isEmpty()) {
                        tvComment.setVisibility(View.GONE);
                    } else {
                        tvComment.setText(curOrder.comment);
                        tvComment.setVisibility(View.VISIBLE);
                    }

                    taximeterView.setVisibility(View.VISIBLE);
                    boardingBtn.setVisibility(View.VISIBLE);
                    cancelBtn.setVisibility(View.VISIBLE);
                    callBtn.setVisibility(View.VISIBLE);

                    break;
                case CommonFunctions.STATUS_IN_PROGRESS:
                    hideAll();
                    taximeterView.setVisibility(View.VISIBLE);
                    toLabel.setVisibility(View.VISIBLE);
                    if (!isToAddressesHidden) {
                        llToAddresses.setVisibility(View.VISIBLE);
                    }
                    if (curOrder.comment.isEmpty()) {
                        tvComment.setVisibility(View.GONE);
                    } else {
                        tvComment.setText(curOrder.comment);
                        tvComment.setVisibility(View.VISIBLE);
                    }

                    // An open waiting period shows the continue button instead of the wait button.
                    if (curOrder.start_waiting > 0) {
                        continueBtn.setVisibility(View.VISIBLE);
                    } else {
                        waitBtn.setVisibility(View.VISIBLE);
                    }

                    arrivedBtn.setVisibility(View.VISIBLE);

                    // The race button appears only when transfer rows were built.
                    if (transferRouteCalculated){
                        raceBtn.setVisibility(View.VISIBLE);
                    }

                    callBtnSmall.setVisibility(View.VISIBLE);
                    break;
                case CommonFunctions.STATUS_COMPLETE:
                    hideAll();
                    taximeterView.setVisibility(View.VISIBLE);
                    // A finished order only needs the meter and the final figures, which
                    // calculateTotal writes.
                    calculateTotal(curOrder);
                    break;
            }
            addToAddresses(curOrder);
            // The paid line is visible when the order has a cashless limit or allows debt with a
            // positive limit.
            if (curOrder.max_cashless.isPositive() ||
                    (curOrder.allow_debt == 1 && curOrder.max_debt.isPositive())) {
                alreadyPaidTitle.setVisibility(View.VISIBLE);
                alreadyPaidStr.setVisibility(View.VISIBLE);
            } else {
                alreadyPaidTitle.setVisibility(View.GONE);
                alreadyPaidStr.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles all the action buttons. The order is resolved current first (by id or current), then
     * finished, so taps still work on a finished order. Most actions confirm in a dialog and
     * resolve the order again inside the callback, since it may have changed while the dialog was
     * open.
     */
    @Override
    public void onClick(View v) {
        MainMaterialActivity my_activity = (MainMaterialActivity) getActivity();
        if (my_activity == null || my_activity.talmefenService == null) {
            return;
        }

        Order curOrder;
        if (order_id > 0) {
            curOrder = my_activity.talmefenService.getOrderById(order_id, -1, -1);
        } else {
            curOrder = my_activity.talmefenService.getCurrentOrder();
        }

        if (curOrder == null) {
            curOrder = my_activity.talmefenService.getFinishedOrder();
        }

        if (curOrder == null) {
            return;
        }

        final MainMaterialActivity activity = my_activity;

        int vid = v.getId();
        if (vid == R.id.toLabel) {
            // Addresses can be folded only while waiting for the client or riding, and only when
            // there are rows; unfolding also shows a non-empty comment.
            if (curOrder.status < CommonFunctions.STATUS_WAITING_FOR_CLIENT || curOrder.status > CommonFunctions.STATUS_IN_PROGRESS) {
                return;
            }
            if (llToAddresses.getChildCount() <= 0) {
                return;
            }
            isToAddressesHidden = !isToAddressesHidden;

            if (isToAddressesHidden) {
                llToAddresses.setVisibility(View.GONE);
            } else {
                llToAddresses.setVisibility(View.VISIBLE);

                if (!curOrder.comment.isEmpty()) {
                    tvComment.setText(curOrder.comment);
                    tvComment.setVisibility(View.VISIBLE);
                }
            }
        } else if (vid == R.id.callBtn || vid == R.id.ibCallClient) {
            activity.alert = new AlertDialog.Builder(activity).create();
            activity.alert.setTitle(getResources().getString(R.string.confirm));
            activity.alert.setMessage(getResources().getString(R.string.call_client) + "?");
            activity.alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), (dialog, which) -> {
                activity.alert.dismiss();

                if (activity.talmefenService == null) {
                    return;
                }

                Order curOrder2;
                if (order_id > 0) {
                    curOrder2 = activity.talmefenService.getOrderById(order_id, -1, -1);
                } else {
                    curOrder2 = activity.talmefenService.getCurrentOrder();
                }
                if (curOrder2 == null) {
                    return;
                }

                // Looks up how calls to the client work for the order's unit; -1 remains when the
                // unit is not found.
                ArrayList<TAUnit> units = activity.talmefenService.getUnits();
                int callback_type = -1;
                for (int i = 0; i < units.size(); i++) {
                    if (units.get(i).id == curOrder2.unit.id) {
                        callback_type = units.get(i).driver2client_callback;
                        break;
                    }
                }

                // Type 1 asks the server to connect the call when connected, otherwise dials
                // directly if online, otherwise shows "no internet".
                if (callback_type == 1) {
                    if (activity.talmefenService.isConnected()) {
                        activity.talmefenService.sendMessage("call2client " + curOrder2.id);
                    } else {
                        if (CommonFunctions.isOnline(activity)) {
                            CallPhone cp = new CallPhone(curOrder2.call_from_phone);
                            cp.call(activity);
                        } else if (!CommonFunctions.isOnline(activity)) {
                            AlertDialog alert = new AlertDialog.Builder(activity).create();
                            alert.setTitle(getResources().getString(R.string.error));
                            alert.setMessage(getResources().getString(R.string.no_internet_connection));
                            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialog1, which1) -> alert.dismiss());
                            alert.show();
                        } else {
                            AlertDialog alert = new AlertDialog.Builder(activity).create();
                            alert.setTitle(getResources().getString(R.string.error));
                            alert.setMessage(getResources().getString(R.string.no_server_connection));
                            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialog1, which1) -> alert.dismiss());
                            alert.show();
                        }
                    }
                } else if (callback_type == 0) {
                    // Type 0 always dials the client directly.
                    CallPhone cp = new CallPhone(curOrder2.call_from_phone);
                    cp.call(activity);
                } else {
                    // Any other value (including unit not found) needs a network: server call when
                    // connected, direct dial otherwise.
                    if (CommonFunctions.isOnline(activity)) {
                        if (activity.talmefenService.isConnected()) {
                            activity.talmefenService.sendMessage("call2client " + curOrder2.id);
                        } else {
                            CallPhone cp = new CallPhone(curOrder2.call_from_phone);
                            cp.call(activity);
                        }
                    } else {
                        AlertDialog alert = new AlertDialog.Builder(activity).create();
                        alert.setTitle(getResources().getString(R.string.error));
                        alert.setMessage(getResources().getString(R.string.no_internet_connection));
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialog1, which1) -> alert.dismiss());
                        alert.show();
                    }
                }
            });
            activity.alert.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.cancel), (dialog, which) -> activity.alert.dismiss());
            activity.alert.show();
        } else if (vid == R.id.cancelBtn) {
            // Deferred orders can only be refused by the driver; other orders add "client
            // refused", and orders waiting for the client also add "client does not come out". The
            // list position becomes the reason passed to cancel_order.
            ArrayList<String> neutralBtnActions = new ArrayList<>();
            neutralBtnActions.add(getResources().getString(R.string.i_refuse));
            if (curOrder.status != CommonFunctions.STATUS_DEFERRED) {
                neutralBtnActions.add(getResources().getString(R.string.client_refused));
                if (activity.talmefenService != null && curOrder.status == CommonFunctions.STATUS_WAITING_FOR_CLIENT) {
                    neutralBtnActions.add(getResources().getString(R.string.client_does_not_come_out));
                }
            }

            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
            ad.setTitle(getResources().getString(R.string.specify_reason_cancellation));
            ad.setItems(neutralBtnActions.toArray(new CharSequence[]{}), (dialog1, which) -> {
                if (activity.talmefenService == null) {
                    return;
                }

                Order curOrder2;
                if (order_id > 0) {
                    curOrder2 = activity.talmefenService.getOrderById(order_id, -1, -1);
                } else {
                    curOrder2 = activity.talmefenService.getCurrentOrder();
                }

                switch (which) {
                    case 0:
                        AlertDialog alert = new AlertDialog.Builder(activity).create();
                        alert.setTitle(getResources().getString(R.string.order_cancellation));
                        long current_time_from_boarding = 0;
                        // Deferred orders count as already started (1), so they never show the
                        // fine. Others take time past the unit's free waiting; a negative value
                        // shows the fine. Example: arrived 1000, now 1100, free_waiting 5 give 100
                        // − 300 = −200, so the fine is shown.
                        if (curOrder2.status == CommonFunctions.STATUS_DEFERRED) {
                            // считаем, что заказ с ожиданием сразу начался
                            current_time_from_boarding = 1;
                        } else {
                            if (curOrder2.status == CommonFunctions.STATUS_WAITING_FOR_CLIENT) {
                                current_time_from_boarding = activity.talmefenService.getTimestampWithTimeCorrection()
                                        - curOrder2.boarding_time2;
                            } else {
                                current_time_from_boarding = curOrder2.boarding_time3 - curOrder2.boarding_time2;
                            }
                            current_time_from_boarding -= (long) curOrder2.unit.free_waiting * 60L;
                            current_time_from_boarding += curOrder2.waiting;
                        }
                        // The fine is formatted with two decimals and ",00" or ".00" removed:
                        // 150.00 becomes "150" while 150.50 stays.
                        String message = current_time_from_boarding < 0 ? getResources().getString(R.string.refuse_order_quest) + "\n" +
                                getResources().getString(R.string.fine_str) + " " +
                                String.format(Locale.getDefault(), "%.02f", curOrder2.unit.driver_fine)
                                        .replace(",00", "").replace(".00", "") + " " +
                                getResources().getString(CommonFunctions.getCurrencyId(curOrder2.unit)) :
                                getResources().getString(R.string.refuse_order_without_fine);
                        alert.setMessage(message);
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), (dialog2, which2) -> {
                            alert.dismiss();
                            cancel_order(0); // "я не еду, отказ от заказа"
                        });
                        alert.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.close), (dialog2, which2) -> alert.dismiss());
                        alert.show();
                        break;
                    case 1:
                        AlertDialog alert2 = new AlertDialog.Builder(activity).create();
                        alert2.setTitle(getResources().getString(R.string.confirm));
                        alert2.setMessage(getResources().getString(R.string.customer_refused_quest));
                        alert2.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), (dialog2, which2) -> {
                            alert2.dismiss();
                            cancel_order(1); // "заказчик отказался ехать"
                        });
                        alert2.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialog2, which2) -> alert2.dismiss());
                        alert2.show();
                        break;
                    case 2:
                        // "Client does not come out" is refused until free waiting has passed;
                        // that dialog gets no confirm button, only close.
                        long cur_time_from_boarding = 0;
                        if (curOrder2.status == CommonFunctions.STATUS_WAITING_FOR_CLIENT) {
                            cur_time_from_boarding = activity.talmefenService.getTimestampWithTimeCorrection()
                                    - curOrder2.boarding_time2;
                        } else {
                            cur_time_from_boarding = curOrder2.boarding_time3 - curOrder2.boarding_time2;
                        }
                        cur_time_from_boarding -= (long) curOrder2.unit.free_waiting * 60L;
                        cur_time_from_boarding += curOrder2.waiting;

                        AlertDialog alert3 = new AlertDialog.Builder(activity).create();
                        if (cur_time_from_boarding < 0) {
                            alert3.setTitle(getResources().getString(R.string.forbidden));
                            alert3.setMessage(getResources().getString(R.string.free_waiting_not_elapsed));
                        } else {
                            alert3.setTitle(getResources().getString(R.string.confirm));
                            alert3.setMessage(getResources().getString(R.string.cancel_order_quest));
                            alert3.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), (dialog2, which2) -> {
                                alert3.dismiss();
                                cancel_order(2); // "не выходит на связь"
                            });
                        }
                        alert3.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialog2, which2) -> alert3.dismiss());
                        alert3.show();
                        break;
                }
            });
            ad.setNegativeButton(getResources().getString(R.string.close), null);
            ad.show();
        } else if (vid == R.id.arrived_at_the_boardingBtn) {
            // A deferred order cannot be marked arrived and only shows an explanation; units with
            // driver_confirmations 0 skip the confirmation, others show the first address before
            // confirming.
            if (curOrder.status == CommonFunctions.STATUS_DEFERRED) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.taken_deferred_click_title)
                        .setMessage(R.string.taken_deferred_click_message)
                        .setPositiveButton(R.string.close, null)
                        .create().show();
            } else if (curOrder.unit.driver_confirmations == 0) {
                arrived_at_the_boarding();
            } else {
                activity.alert = new AlertDialog.Builder(activity).create();
                activity.alert.setTitle(getResources().getString(R.string.boarding_place_quest));
                if (curOrder.addresses.size() > 0) {
                    activity.alert.setMessage(getResources().getString(R.string.landing_place) + " " + String.valueOf(curOrder.addresses.get(0)));
                } else {
                    activity.alert.setMessage(getResources().getString(R.string.landing_place) + " " + "---");
                }
                activity.alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), (dialog, which) -> {
                    activity.alert.dismiss();
                    arrived_at_the_boarding();
                });
                activity.alert.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.cancel), (dialog, which) -> activity.alert.dismiss());
                activity.alert.show();
            }
        } else if (vid == R.id.boardingBtn) {
            // Boarding is confirmed first unless the unit has driver_confirmations 0.
            if (curOrder.unit.driver_confirmations == 0) {
                boarding(false);
            } else {
                activity.alert = new AlertDialog.Builder(activity).create();
                activity.alert.setTitle(getResources().getString(R.string.confirm));
                activity.alert.setMessage(getResources().getString(R.string.lets_go));
                activity.alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), (dialog, which) -> {
                    activity.alert.dismiss();
                    boarding(false);
                });
                activity.alert.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.cancel), (dialog, which) -> activity.alert.dismiss());
                activity.alert.show();
            }
        } else if (vid == R.id.waitBtn) {
            // Waiting is refused for a metered order with total free time while ride time is under
            // that free time (example: free_total_time 5 and 200 s ridden, 200 < 300), and
            // whenever automatic idle detection is set (idle speed and delay both positive); the
            // message shows both idle values.
            if (curOrder.fix_price.isZero()
                    && curOrder.tarif.freeTimeType == Tarif.FreeTimeType.TotalTime
                    && curOrder.getRideTime(activity.talmefenService.getTimestampWithTimeCorrection()) < curOrder.tarif.free_total_time * 60) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.function_unavailable)
                        .setMessage(getString(R.string.waiting_disabled_total_time))
                        .setPositiveButton(R.string.close, null)
                        .create().show();
            } else if (curOrder.tarif.idle_speed > 0 && curOrder.tarif.idle_start_after_seconds > 0) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.function_unavailable)
                        .setMessage(getString(R.string.waiting_disabled_message,
                                curOrder.tarif.idle_speed,
                                curOrder.tarif.idle_start_after_seconds))
                        .setPositiveButton(R.string.close, null)
                        .create().show();
            }
            else {
                start_waiting(false);
            }
        } else if (vid == R.id.continueBtn) {
            // When idle detection is set, waiting is controlled by it, so manual continue is
            // refused too.
            if (curOrder.tarif.idle_speed > 0 && curOrder.tarif.idle_start_after_seconds > 0) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.function_unavailable)
                        .setMessage(getString(R.string.waiting_disabled_message,
                                curOrder.tarif.idle_speed,
                                curOrder.tarif.idle_start_after_seconds))
                        .setPositiveButton(R.string.close, null)
                        .create().show();
            }
            else {
                stop_waiting(false);
            }
        } else if (vid == R.id.arrivedBtn) {
            // Finishing always asks for confirmation first.
            activity.alert = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.confirm))
                    .setMessage(getResources().getString(R.string.finish_order_quest))
                    .setPositiveButton(R.string.yes, (dialog1, which1) -> {
                        activity.alert.dismiss();
                        finish_order();
                    }).setNeutralButton(R.string.no, null).create();
            activity.alert.show();
        } else if (vid == R.id.raceBtn) {
            // The transfer is fixed on the order captured at tap time, then the taximeter is sent
            // and the orders saved if the service is still present.
            Order order = curOrder;
            activity.alert = new AlertDialog.Builder(activity).setMessage(R.string.race_confirmation)
                    .setPositiveButton(R.string.yes, (dialog1, which1) -> {
                        order.fixTransfer();
                        if (activity.talmefenService != null) {
                            activity.talmefenService.sendTaximeter();
                            activity.talmefenService.saveCurrentOrders();
                        }

                    }).setNeutralButton(R.string.no, null).create();
            activity.alert.show();
        }
    }

    /**
     * Brings the screen in line with the service: shows a pending close timer again, sets up the
     * map, resolves the order (adopting the current order's id when order_id is 0, else falling
     * back to the finished order), restarts the timer for the status, restores the waiting UI and
     * redraws. Needs talmefenService to be set; called from onCreateView and onResume.
     */
    void onServiceConnected(final MainMaterialActivity activity) {
        if (closeCountDownTimerLength > 0) {
            if (getParentFragment() != null) {
                ((MainFragment) getParentFragment()).showBackTimer(closeCountDownTimerLength);
            }
        }

        initMap(activity);

        final Order curOrder;
        if (order_id > 0) {
            curOrder = activity.talmefenService.getOrderById(order_id, -1, -1);
        } else {
            Order o = activity.talmefenService.getCurrentOrder();
            if (o != null) {
                order_id = o.id;
            }
            curOrder = o;
        }

        Order o = (curOrder != null) ? curOrder : activity.talmefenService.getFinishedOrder();

        if (o != null) {
            // The floating taximeter is hidden when the shown order is the service's latest
            // (current, else finished), since this screen now shows the same figures.
            Order lastOrder = activity.talmefenService.getCurrentOrder();
            if (lastOrder == null) {
                lastOrder = activity.talmefenService.getFinishedOrder();
            }
            if (lastOrder != null) {
                if (lastOrder.id == order_id) {
                    activity.talmefenService.hideExternalTaxometer();
                }
            }

            order_id = o.id;

            // Old timers are interrupted before new ones start, so only one countdown or meter
            // thread keeps the screen updated; completed orders get neither.
            if (timer1 != null) {
                timer1.interrupt();
            }
            if (timer2 != null) {
                timer2.interrupt();
            }

            if (o.status == CommonFunctions.STATUS_TAKEN || o.status == CommonFunctions.STATUS_DEFERRED) {
                timer1 = new Timer1Thread(timer1Callback);
                timer1.start();
            } else if (o.status == CommonFunctions.STATUS_WAITING_FOR_CLIENT || o.status == CommonFunctions.STATUS_IN_PROGRESS) {
                timer2 = new Timer2Thread(500, timer2Callback);
                timer2.start();
            }

            // A waiting period opened earlier is shown again without sending any command
            // (fromMessage true).
            if (o.start_waiting != 0) {
                start_waiting(true);
            }
            redrawTaxometer();
        } else {
            // No order at all is reported with the service's command log, and the screen is left.
            CustomExceptionHandler.sendToServer(activity, "NULL order onServiceConnected/onCreate (CurrentOrderActivity)!!!! " +
                    "order_id=" + order_id + "\n" + activity.talmefenService.command_log.toString(), false);
            order_id = 0;
            activity.backPressed();
        }
    }

    /**
     * Server confirmed boarding for the shown order: the countdown stops and the meter timer
     * starts if none runs. Both arrival-stage and ride buttons are shown, then redrawTaxometer
     * settles visibility by the order's status.
     */
    void onBoardingACKMessage(long curOrderId) {
        if (curOrderId != order_id) {
            return;
        }
        if (timer1 != null) {
            timer1.interrupt();
        }
        if (timer2 == null) {
            timer2 = new Timer2Thread(500, timer2Callback);
            timer2.start();
        }

        hideAll();
        taximeterView.setVisibility(View.VISIBLE);
        boardingBtn.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.VISIBLE);
        callBtn.setVisibility(View.VISIBLE);
        waitBtn.setVisibility(View.VISIBLE);
        arrivedBtn.setVisibility(View.VISIBLE);

        redrawTaxometer();
    }

    /**
     * Server confirmed arrival: any running meter timer is replaced by a new one and the
     * waiting-stage buttons are shown before the redraw.
     */
    void onArrivedACKMessage(long curOrderId) {
        if (curOrderId != order_id) {
            return;
        }
        if (timer1 != null) {
            timer1.interrupt();
        }
        if (timer2 != null) {
            timer2.interrupt();
        }
        timer2 = new Timer2Thread(500, timer2Callback);
        timer2.start();

        hideAll();
        taximeterView.setVisibility(View.VISIBLE);
        boardingBtn.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.VISIBLE);
        callBtn.setVisibility(View.VISIBLE);

        redrawTaxometer();
    }

    /**
     * A cancellation confirmed for the shown order clears the id and leaves the screen; other ids
     * are ignored.
     */
    void onCancelACKMessage(MainMaterialActivity activity, long curOrderId) {
        if (curOrderId != order_id) {
            return;
        }
        order_id = 0;
        activity.backPressed();
    }

    /**
     * Server confirmed the finish: the trip buttons are disabled, the meter timer stops, and the
     * pause indicator is removed. When the unit sets secs_close_order_dialog and the order has no
     * cashless limit, the parent shows a close countdown and the length is kept for
     * onServiceConnected.
     */
    void onFinishACKMessage(MainMaterialActivity activity, long curOrderId) {
        if (curOrderId != order_id) {
            return;
        }
        waitBtn.setEnabled(false);
        continueBtn.setEnabled(false);
        arrivedBtn.setEnabled(false);
        raceBtn.setEnabled(false);
        if (timer2 != null) {
            timer2.interrupt();
        }
        continueBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        Order curOrder;
        curOrder = activity.talmefenService.getFinishedOrder();

        if (curOrder != null) {
            if (curOrder.unit.secs_close_order_dialog > 0 && curOrder.max_cashless.isZero()) {
                closeCountDownTimerLength = curOrder.unit.secs_close_order_dialog;
                if (getParentFragment() != null) {
                    ((MainFragment) getParentFragment()).showBackTimer(closeCountDownTimerLength);
                }
            }
        }

        if (waitPauseThread != null) {
            waitPauseThread.interrupt();
            try {
                waitPauseThread.join();
            } catch (InterruptedException ignored) {
            }
            waitPauseThread = null;
        }

        redrawTaxometer();
    }

    /**
     * The screen stays while either the given order or a finished order exists; otherwise it is
     * left.
     */
    void orderChanged(Order curOrder, MainMaterialActivity activity) {
        if (curOrder == null && activity.talmefenService.getFinishedOrder() == null) {
            order_id = 0;
            activity.backPressed();
        } else {
            redrawTaxometer();
        }
    }

    /**
     * Applies status changes that came from the service; fromMessage true keeps commands from
     * being sent again.
     */
    void orderStatusChanged(int status) {
        switch (status) {
            case CommonFunctions.ACTION_START_WAITING:
                start_waiting(true);
                waitBtn.setText(R.string.waiting2);
                break;
            case CommonFunctions.ACTION_END_WAITING:
                stop_waiting(true);
                waitBtn.setText(R.string.waiting2);
                break;
            case CommonFunctions.ACTION_BOARDING:
                boarding(true);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView reads this key back, so the same order is shown after recreation.
        outState.putLong(ORDER_ID_OPTION, order_id);
    }

    /**
     * Resumes the map, then reloads the order and restarts the timers that onPause stopped; an
     * expanded map is collapsed afterwards.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        MainMaterialActivity my_activity = (MainMaterialActivity) getActivity();
        if (my_activity != null && my_activity.talmefenService != null) {
            onServiceConnected(my_activity);
        }

        if (isMapExpanded) toggleMapSize();
    }

    /**
     * Leaving the screen during an order that is past TAKEN and before COMPLETE, and that is the
     * current one (or has id 0), shows a floating taximeter placed under the total sum, or asks
     * for overlay permission when the preference allows it. newOrderDialogWillBeShown skips this
     * once. Both timers are stopped and cleared.
     */
    @Override
    public void onPause() {
        MainMaterialActivity my_activity = (MainMaterialActivity) getActivity();
        if (null != my_activity && my_activity.talmefenService != null) {
            if (!newOrderDialogWillBeShown) {
                Log.d("TADRIVER", "pause ex tax");
                Order currentOrder = my_activity.talmefenService.getCurrentOrder();
                if (currentOrder != null) {
                    // показываем экстернал только если в текущем (на паузе) заказе увеличивается счетчик
                    if ((currentOrder.id == 0 || currentOrder.id == order_id) &&
                            currentOrder.status > CommonFunctions.STATUS_TAKEN && currentOrder.status < CommonFunctions.STATUS_COMPLETE) {
                        if (ExternalTaxometer.canBeShown(my_activity)) {
                            int[] location = new int[2];
                            totalSummStr.getLocationOnScreen(location);
                            // Position: screen x of the total sum and its bottom edge, so the
                            // floating meter appears where the total was.
                            my_activity.talmefenService.showExternalTaxometer(location[0], location[1] + totalSummStr.getMeasuredHeight());
                        } else {
                            if (my_activity.sPref.getBoolean("external_taxometer_ask_permission", true)) {
                                ArrayList<String> ipsList = CommonFunctions.LoadIPFromSPrefs(my_activity.sPref);
                                CommonFunctions.showServiceDialog(my_activity,
                                        my_activity.sPref.getString("login", ""),
                                        my_activity.sPref.getString("password", ""),
                                        ipsList, ServiceDialogActivity.D_REQUEST_OVERLAY_PERMISSION, null);
                            }
                        }
                    }
                }
            }
            else {
                Log.d("TADRIVER", "pause NO ex tax");
            }
            newOrderDialogWillBeShown = false;
        }

        if (timer1 != null) {
            timer1.interrupt();
            timer1 = null;
        }
        if (timer2 != null) {
            timer2.interrupt();
            timer2 = null;
        }

        mapView.onPause();

        super.onPause();
    }

    /**
     * Only sets an id when none is set, so a shown order is not replaced.
     */
    void onSetOrderId(long new_order_id) {
        if (order_id == 0) {
            order_id = new_order_id;
        }
    }

    /**
     * Shows seconds left until automatic idle toggles waiting. −1 restores the plain label;
     * another value appends it at 70 % size, on the wait button when no waiting is open and on the
     * continue button otherwise. Example: 15 shows the label followed by a smaller " 15". Only the
     * service's current order with this id is handled.
     */
    void onIdleTimer(MainMaterialActivity activity, int timeleft) {
        if (activity.talmefenService == null) {
            return;
        }

        Order curOrder = activity.talmefenService.getCurrentOrder();
        if (curOrder.id != order_id) {
            return;
        }

        if (curOrder.start_waiting == 0) {
            if (-1 == timeleft) {
                waitBtn.setText(R.string.waiting2);
            } else {
                SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.waiting2));
                SpannableString spTimeLeft = new SpannableString(" " + timeleft);
                RelativeSizeSpan rss = new RelativeSizeSpan(0.7f);
                spTimeLeft.setSpan(rss, 0, spTimeLeft.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(spTimeLeft);
                waitBtn.setText(sb, TextView.BufferType.SPANNABLE);
            }
        } else {
            if (-1 == timeleft) {
                continueBtn.setText(R.string.continue1);
            } else {
                SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.continue1));
                SpannableString spTimeLeft = new SpannableString(" " + timeleft);
                RelativeSizeSpan rss = new RelativeSizeSpan(0.7f);
                spTimeLeft.setSpan(rss, 0, spTimeLeft.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(spTimeLeft);
                continueBtn.setText(sb, TextView.BufferType.SPANNABLE);
            }
        }
    }

    /**
     * Main-looper handler for the map polling, the delayed refit after resizing and the receipt
     * animation and timeout.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    AlertDialog receiptDialog = null;

    /**
     * Removes only the receipt timeout, so no failure dialog appears after the screen stops; other
     * posted work stays queued.
     */
    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(receiptTimeout);
    }

    /**
     * Shows the waiting-for-receipt dialog, slides the receipt image up from its own height in 2
     * s, repeated 100 times, and posts the failure dialog after 60 s. The animation starts 100 ms
     * later so the image has been measured and getHeight is not 0.
     */
    void waitingForReceipt() {
        View dialogContent  = LayoutInflater.from(getContext()).inflate(R.layout.wait_for_receipt, null);
        ImageView ivReceipt = dialogContent.findViewById(R.id.ivReceiptImage);
        Context context = getContext();
        if (null == context) {
            return;
        }
        receiptDialog = new AlertDialog.Builder(context).setView(dialogContent).setOnDismissListener(d -> receiptDialog = null).create();
        receiptDialog.show();
        if (null != ivReceipt) {
            handler.postDelayed(() -> {
                Animation receiptMoveAnimation = new TranslateAnimation(0, 0, ivReceipt.getHeight(), 0);
                receiptMoveAnimation.setInterpolator(new DecelerateInterpolator(1.2f));
                receiptMoveAnimation.setDuration(2000);
                receiptMoveAnimation.setRepeatCount(100);
                ivReceipt.startAnimation(receiptMoveAnimation);
            }, 100);
        }
        handler.postDelayed(receiptTimeout, 60000);
    }

    /**
     * Closes the waiting dialog and runs the timeout at once, so the failure message appears now
     * instead of after 60 s.
     */
    void stopWaitingForReceipt() {
        if (null != receiptDialog) {
            receiptDialog.dismiss();
        }
        handler.removeCallbacks(receiptTimeout);
        receiptTimeout.run();
    }

    /**
     * Replaces any receipt dialog with the "receipt failed" message; the dismiss listener clears
     * the field so later calls see no open dialog.
     */
    Runnable receiptTimeout = () -> {
        Context context = getContext();
        if (null == context) {
            return;
        }
        if (null != receiptDialog) {
            receiptDialog.dismiss();
        }
        receiptDialog = (new AlertDialog.Builder(context).setMessage(R.string.receipt_failed)
                .setOnDismissListener(d -> receiptDialog = null)
                .setNegativeButton(R.string.close, null)
                .create());
        receiptDialog.show();
    };

    /**
     * A receipt replaces the waiting dialog and cancels the timeout. showReceipt returns null when
     * there is no context or the data cannot be read, and then no dialog is kept.
     */
    void onReceipt(String encodedReceiptDescription) {
        if (null != receiptDialog) {
            receiptDialog.dismiss();
        }
        handler.removeCallbacks(receiptTimeout);
        receiptDialog = showReceipt(getContext(), encodedReceiptDescription);
        if (null != receiptDialog) {
            receiptDialog.setOnDismissListener(d -> receiptDialog = null);
        }
    }

    /**
     * Shows the receipt dialog with any screen's context (the history screen shows receipts too);
     * null when nothing is shown.
     */
    static AlertDialog showReceipt(Context context, String encodedReceiptDescription) {
        // The description arrives URL-encoded; it is decoded before ReceiptInfo parses it, and a
        // JSONException or encoding error is logged and yields null.
        try {
            String receiptDescription = URLDecoder.decode(encodedReceiptDescription, "UTF-8");
            if (null == context) {
                return null;
            }
            ReceiptInfo receiptInfo = new ReceiptInfo(receiptDescription);
            AlertDialog receiptDialog = new AlertDialog.Builder(context, R.style.DayThemeDialog)
                    .create();
            View dialogLayout = LayoutInflater.from(context).inflate(R.layout.receipt_layout, null);
            TextView tvTaxi = dialogLayout.findViewById(R.id.tvTaxiOwner);
            // Every field is optional in the layout; a missing view is skipped instead of failing.
            if (null != tvTaxi) {
                tvTaxi.setText(receiptInfo.ownerName);
            }
            TextView tvINN = dialogLayout.findViewById(R.id.tvINN);
            if (null != tvINN) {
                tvINN.setText("ИНН: " + receiptInfo.ownerINN);
            }
            TextView tvType = dialogLayout.findViewById(R.id.tvReceiptType);
            if (null != tvType) {
                String receiptType = "КАССОВЫЙ ЧЕК. ";
                switch (receiptInfo.receiptType) {
                    case SELL:
                        receiptType += "ПРИХОД";
                        break;
                    case RETURN:
                        receiptType += "ВОЗВРАТ";
                        break;
                }

                tvType.setText(receiptType);
            }
            TextView tvPayment = dialogLayout.findViewById(R.id.tvOperationTitle);
            if (null != tvPayment) {
                tvPayment.setText(receiptInfo.operationTitle);
            }
            TextView tvPrice = dialogLayout.findViewById(R.id.tvPrice);
            TextView tvTotalSumFirst = dialogLayout.findViewById(R.id.tvTotalSum);
            TextView tvSumNoVat = dialogLayout.findViewById(R.id.tvSumNoVAT);
            TextView tvTotalSumSecond = dialogLayout.findViewById(R.id.tvTotalReceived);
            // One line for a single item: total × 1.000 = total.
            if (null != tvPrice) {
                tvPrice.setText(String.format(Locale.getDefault(), "%.2f × 1.000 =%.2f",
                        receiptInfo.getTotal(),
                        receiptInfo.getTotal()));
            }
            if (null != tvTotalSumFirst && null != tvSumNoVat && null != tvTotalSumSecond) {
                String formatted = String.format(Locale.getDefault(), "=%.2f",
                        receiptInfo.getTotal());
                tvTotalSumFirst.setText(formatted);
                tvSumNoVat.setText(formatted);
                tvTotalSumSecond.setText(formatted);
            }
            TextView tvCashTitle = dialogLayout.findViewById(R.id.tvCashTitle);
            TextView tvCash = dialogLayout.findViewById(R.id.tvCash);
            if (null != tvCashTitle && null != tvCash) {
                // Cash and cashless lines are hidden when their sum is exactly 0.
                if (receiptInfo.cashSum == 0) {
                    tvCashTitle.setVisibility(View.GONE);
                    tvCash.setVisibility(View.GONE);
                } else {
                    tvCash.setText(String.format(Locale.getDefault(), "=%.2f",
                            receiptInfo.cashSum));
                }
            }
            TextView tvCashlessTitle = dialogLayout.findViewById(R.id.tvCashlessTitle);
            TextView tvCashless = dialogLayout.findViewById(R.id.tvCashless);
            if (null != tvCashlessTitle && null != tvCashless) {
                if (receiptInfo.cashlessSum == 0) {
                    tvCashlessTitle.setVisibility(View.GONE);
                    tvCashless.setVisibility(View.GONE);
                } else {
                    tvCashless.setText(String.format(Locale.getDefault(), "=%.2f",
                            receiptInfo.cashlessSum));
                }
            }
            TextView tvSN = dialogLayout.findViewById(R.id.tvSN);
            if (null != tvSN) {
                tvSN.setText(receiptInfo.kktSn);
            }
            TextView tvFNSN = dialogLayout.findViewById(R.id.tvFNSN);
            if (null != tvFNSN) {
                tvFNSN.setText(receiptInfo.fnSn);
            }
            TextView tvDocN = dialogLayout.findViewById(R.id.tvDocN);
            if (null != tvDocN) {
                tvDocN.setText(receiptInfo.documentNumber);
            }
            TextView tvFiscalSign = dialogLayout.findViewById(R.id.tvFiscalSign);
            if (null != tvFiscalSign) {
                tvFiscalSign.setText(receiptInfo.fiscalSign);
            }
            TextView tvRnKKT = dialogLayout.findViewById(R.id.tvRNKKT);
            if (null != tvRnKKT) {
                tvRnKKT.setText(receiptInfo.kktRn);
            }
            TextView tvDate = dialogLayout.findViewById(R.id.tvDate);
            if (null != tvDate) {
                tvDate.setText(receiptInfo.dateForDisplay);
            }
            TextView tvOFDName = dialogLayout.findViewById(R.id.tvOFD);
            if (null != tvOFDName) {
                tvOFDName.setText(receiptInfo.OFDName);
            }
            TextView tvFNSSite = dialogLayout.findViewById(R.id.tvFNSSite);
            if (null != tvFNSSite) {
                tvFNSSite.setText(receiptInfo.FNSSite);
            }
            ImageView ivQRCode = dialogLayout.findViewById(R.id.ivQRCode);
            if (null != ivQRCode) {
                try {
                    // The QR text is built with an English locale so the decimal separator is
                    // always '.'. Example: a total of 350.5 gives "s=350.50". Any failure here
                    // only leaves the QR image empty.
                    Bitmap qrBitmap = QRCode.from(String.format(Locale.ENGLISH,
                            "t=%s&s=%.2f&fn=%s&i=%s&fp=%s&n=%d",
                            receiptInfo.dateForQR,
                            receiptInfo.getTotal(),
                            receiptInfo.fnSn,
                            receiptInfo.documentNumber,
                            receiptInfo.fiscalSign,
                            receiptInfo.receiptType.toInt()))
                            .withSize(150, 150).bitmap();
                    ivQRCode.setImageBitmap(qrBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            receiptDialog.setView(dialogLayout);
            // The receipt cannot be cancelled by back or outside taps; only the close button
            // dismisses it.
            receiptDialog.setCancelable(false);
            receiptDialog.setCanceledOnTouchOutside(false);
            receiptDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.close), (DialogInterface.OnClickListener) null);
            receiptDialog.show();
            return receiptDialog;
        } catch (UnsupportedEncodingException | JSONException e) {
            Log.d("TADRIVER", e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Takes a screenshot of the whole drawer layout, with a white background in schema 0 and
     * transparent otherwise, and sends its path to the service for the resolved order (finished
     * first); with no order nothing is taken.
     */
    public void makeScreenshot() {
        final MainMaterialActivity my_activity = (MainMaterialActivity) getActivity();
        if (my_activity == null || my_activity.talmefenService == null) {
            return;
        }

        Order curOrder = my_activity.talmefenService.getFinishedOrder();

        if (curOrder == null) {
            if (order_id > 0) {
                curOrder = my_activity.talmefenService.getOrderById(order_id, -1, -1);
            } else {
                curOrder = my_activity.talmefenService.getCurrentOrder();
            }
        }

        if (curOrder != null) {
            int bgColor = (my_activity.selected_schema == 0) ? Color.WHITE : Color.TRANSPARENT;
            String screenshotPath = CommonFunctions.makeScreenshot(my_activity.findViewById(R.id.drawer_layout), bgColor);
            my_activity.talmefenService.sendTaximeterImage(curOrder.id, screenshotPath);
        }
    }
}
