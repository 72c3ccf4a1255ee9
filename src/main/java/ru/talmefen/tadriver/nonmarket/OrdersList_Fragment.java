/*
 * Shows the driver's orders in one of three views: a filtered list, a grid of stops or a map. It
 * also runs the floating working-status button, its three pop-out status cards and the autotake
 * settings dialog. The activity's service pushes changes through the OrdersListInterface methods,
 * which update ordersAdapter, the stops adapter, the count badges and the map overlay.
 * onCreateView finds and wires the views once; then onServiceConnected, run from onCreateView or
 * onResume when the service is present, builds a new BoxAdapter and stops adapter, picks the
 * default filter and calls initMap. viewMode, stopInfoShown, isStopsShown, showStopsDefault,
 * isMapFixed and curPos are shared by the filter, tab and map methods, one Handler carries all
 * delayed UI work, and methods that read ordersAdapter directly expect onServiceConnected to have
 * run first.
 */
package ru.talmefen.tadriver.nonmarket;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.android.material.animation.ArgbEvaluatorCompat;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import kotlin.Unit;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;

/**
 * Handles clicks of the status cards, the autotake gear button and the GPS button through onClick,
 * and receives order, stop, distance and reservation events from MainMaterialActivity through the
 * OrdersListInterface methods below.
 */
public class OrdersList_Fragment extends Fragment implements View.OnClickListener, MainMaterialActivity.OrdersListInterface {
    /**
     * Orders RecyclerView; it is also stored as ordersTab so switchTab can show or hide it
     * together with the other two tabs.
     */
    private RecyclerView ordersList;
    /**
     * Null until onServiceConnected, which replaces it with a new BoxAdapter on every call, so
     * each resume rebinds the list to the service's current orders. The map's order dialog builds
     * its own separate BoxAdapter.
     */
    private BoxAdapter ordersAdapter;

    /**
     * Status button; tapping it opens or closes the status cards, and list touches hide and
     * restore it through hideWaitButton and showWaitButton.
     */
    FloatingActionButton fabCurbAndBusy;
    TextView tvGPSError;
    Group filterGroup;

    private View rootView;
    private View modeListContainer;
    private MaterialButton switchModeButton;

    MaterialButtonToggleGroup filterToggleGroup;
    private MaterialButton filterMineButton;
    private MaterialButton filterDeferredButton;
    private MaterialButton filterNewButton;

    TextView mapNotice;
    View gpsDisabledLayout;
    Button enableGPS;
    private TextView permitsWaiting;
    /**
     * Added to stopsList once, on the first switchWorkingStatus call; the null check keeps later
     * calls from stacking duplicate decorations.
     */
    private StopsAdapter.LastItemDecorator lastItemDecorator;

    /**
     * The three tabs switched by switchTab: stopsTab and ordersTab are the two RecyclerViews
     * themselves, while mapTab is a ConstraintLayout Group, so its visibility applies to every
     * view it references.
     */
    private View stopsTab;
    private View ordersTab;
    private Group mapTab;

    private RecyclerView stopsList;
    /**
     * Column count of the stops grid, 3 in portrait and 5 in landscape. The grid's SpanSize lookup
     * and the last-row decorator receive the same value, so all three agree.
     */
    private int stopsSpan;

    private TextView tvSpeedInfo;

    private MapView mapView;
    private MapController mapController;
    private MaterialButton fixMapButton;

    static String STACK_NAME = "OrdersList";

    /**
     * Tab ids accepted by switchTab; any other value, such as the -1 passed from
     * togglePermitsWaiting, falls to its default branch and hides all three tabs.
     */
    static final int STOPS_TAB = 0;
    static final int ORDERS_TAB = 1;
    static final int MAP_TAB = 2;
    private TextView breakTitle;
    MaterialButton zoneCheckInButton;
    TextView zoneTitle;
    TextView zoneDriversCount;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in rootView, so a second onCreateView on the same fragment
        // instance returns the already wired hierarchy and skips all of the setup below.
        if (rootView != null)
            return rootView;
        rootView = inflater.inflate(R.layout.main_fragment, container, false);
        MainMaterialActivity activity = (MainMaterialActivity)getActivity();
        if (activity == null)
            return null;

        fabCurbAndBusy = rootView.findViewById(R.id.fabBusyAndCurb);
        fabCurbAndBusy.setOnClickListener(this);
        // The button starts hidden with isFabHidden set; switchWorkingStatus later shows it
        // through fab.show() once the service reports a working status.
        isFabHidden = true;
        fabCurbAndBusy.setVisibility(View.GONE);
        cvStatusAutotake = rootView.findViewById(R.id.cvStatusRobot);
        tvStatusAutotake = rootView.findViewById(R.id.tvStatusRobot);
        // Each of these views is checked for null before a listener is attached, so a missing view
        // is skipped instead of failing. All of these clicks end in onClick.
        if (tvStatusAutotake != null)
            tvStatusAutotake.setOnClickListener(this);
        ImageButton bConfigAutotake = rootView.findViewById(R.id.bConfigAutotake);
        if (bConfigAutotake != null)
            bConfigAutotake.setOnClickListener(this);
        cvStatusWork = rootView.findViewById(R.id.cvStatusWork);
        TextView tvStatusWork = rootView.findViewById(R.id.tvStatusWork);
        if (tvStatusWork != null)
            tvStatusWork.setOnClickListener(this);
        cvStatusRest = rootView.findViewById(R.id.cvStatusRest);
        TextView tvStatusRest = rootView.findViewById(R.id.tvStatusRest);
        if (tvStatusRest != null)
            tvStatusRest.setOnClickListener(this);
        switchModeButton = rootView.findViewById(R.id.bViewMode);
        modeListContainer = rootView.findViewById(R.id.viewModesCard);
        modesList = rootView.findViewById(R.id.viewModesList);
        if (switchModeButton != null && modesList != null) {
            // The mode button toggles the mode picker card. When the card opens, its list takes
            // focus, and onTouchEvent closes the card again when a touch lands outside it.
            switchModeButton.setOnClickListener(v -> {
                if (modeListContainer.getVisibility() == View.VISIBLE)
                    modeListContainer.setVisibility(View.GONE);
                else {
                    modeListContainer.setVisibility(View.VISIBLE);
                    modesList.requestFocus();
                }
            });
            if (getContext() != null) {
                // The first adapter is built with stops disabled; stopsChanged replaces it with
                // one that offers the stops mode as soon as the service reports at least one stop.
                ViewModesListAdapter ml = setupViewModesListAdapter(false);
                if (ml != null) {
                    if (viewMode != null)
                        ml.setSelected(viewMode);
                    modesList.setAdapter(ml);
                }
                modesList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            }
        }
        filterGroup = rootView.findViewById(R.id.filterGroup);
        filterToggleGroup = rootView.findViewById(R.id.tgOrdersFilter);
        if (filterToggleGroup != null) {
            // Listeners hear a button being unchecked as well as one being checked, so only the
            // checked event is acted on; each filter button maps to one OrdersFilterMode.
            filterToggleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
                if (!isChecked)
                    return;
                if (checkedId == R.id.filterNew)
                    switchFilterMode(BoxAdapter.OrdersFilterMode.NEW);
                else if (checkedId == R.id.filterDeferred)
                    switchFilterMode(BoxAdapter.OrdersFilterMode.DEFERRED);
                else if (checkedId == R.id.filterMine)
                    switchFilterMode(BoxAdapter.OrdersFilterMode.MINE);
            });
        }
        filterMineButton = rootView.findViewById(R.id.filterMine);
        filterNewButton = rootView.findViewById(R.id.filterNew);
        filterDeferredButton = rootView.findViewById(R.id.filterDeferred);
        if (getContext() != null) {
            // One TypedValue is reused for both theme lookups: colorOnSurface becomes the badge
            // text colour and colorSurfaceVariant its background. Each filter button starts with a
            // zero count badge, and ordersListChanged replaces all three with the real counts.
            TypedValue tv = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.colorOnSurface, tv, true);
            int text_color = tv.data;
            activity.getTheme().resolveAttribute(R.attr.colorSurfaceVariant, tv, true);
            int bg_color = tv.data;
            if (filterMineButton != null) {
                CountDrawable mineDrawable = new CountDrawable(getContext(), text_color, bg_color, 0);
                filterMineButton.setIcon(mineDrawable);
            }
            if (filterNewButton != null) {
                CountDrawable newDrawable = new CountDrawable(getContext(), text_color, bg_color, 0);
                filterNewButton.setIcon(newDrawable);
            }
            if (filterDeferredButton != null) {
                CountDrawable deferredDrawable = new CountDrawable(getContext(), text_color, bg_color, 0);
                filterDeferredButton.setIcon(deferredDrawable);
            }
        }
        mapNotice = rootView.findViewById(R.id.mapNotice);
        if (mapNotice != null) {
            // The map notice appears only when some orders have no usable pickup coordinates.
            // Tapping it opens the list view, where those orders can be seen; passing true also
            // moves the selection in the mode picker.
            mapNotice.setOnClickListener((v) -> {
                switchViewMode(ViewMode.LIST, true);
            });
        }

        ordersList = rootView.findViewById(R.id.ordersList);
        // Landscape shows orders in two columns. GridLayoutManager extends LinearLayoutManager, so
        // both branches can store their manager in the same variable type.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayoutManager llm = new GridLayoutManager(activity, 2);
            ordersList.setLayoutManager(llm);
        }
        else {
            LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            ordersList.setLayoutManager(llm);
        }
        zoneTitleGroup = rootView.findViewById(R.id.zoneTitleGroup);
        zoneTitle = rootView.findViewById(R.id.zoneTitle);
        zoneDriversCount = rootView.findViewById(R.id.tvDriversCount);
        zoneCheckInButton = rootView.findViewById(R.id.checkInButton);
        ImageView bgImage = rootView.findViewById(R.id.ivDriversBG);
        if (bgImage != null) {
            // selected_schema 0 selects the day artwork; any other value selects the night
            // artwork. The gear icon below follows the same rule.
            if (activity.selected_schema == 0)
                bgImage.setImageResource(R.drawable.ic_car_stops_day);
            else
                bgImage.setImageResource(R.drawable.ic_car_stops_night);
        }
        if (zoneCheckInButton != null) {
            // The check-in button does nothing unless a stop is open. Only a manual registration
            // at the open stop offers to leave it. Every other case, including an automatic
            // registration at this same stop, offers to register here. For example, with the
            // driver placed in zone 7 automatically and stop 7 open, the dialog asks to register
            // at stop 7.
            zoneCheckInButton.setOnClickListener(v -> {
                if (stopInfoShown == null)
                    return;
                MainMaterialActivity act = (MainMaterialActivity) getActivity();

                if (act != null && act.talmefenService != null) {
                    boolean isManual = act.talmefenService.getIs_manual_driver_zone();
                    boolean isOnTheStop = act.talmefenService.getDriver_zone_id() == stopInfoShown.getZone_id();
                    if (!isManual || !isOnTheStop) {
                        new androidx.appcompat.app.AlertDialog.Builder(act)
                                .setMessage(getString(R.string.register_at_the_stop, zoneTitle.getText().toString()))
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.yes, (dialog, which) -> {
                                    // The service is read again inside the dialog callback,
                                    // because it can be gone by the time the driver confirms.
                                    if (act.talmefenService != null)
                                        act.talmefenService.registerDriverAtStop(stopInfoShown.getZone_id());
                                })
                                .create()
                                .show();
                    }
                    else {
                        new androidx.appcompat.app.AlertDialog.Builder(act)
                                .setMessage(getString(R.string.unregister_at_the_stop))
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.yes, (dialog, which) -> {
                                    if (act.talmefenService != null)
                                        act.talmefenService.unregisterDriverAtStop();
                                })
                                .create()
                                .show();
                    }
                }
            });
        }
        MaterialButton backToAllStops = rootView.findViewById(R.id.backToAllStops);
        if (backToAllStops != null) {
            backToAllStops.setOnClickListener(v -> {
                // stopInfoShown is cleared before switching back, so later filter and view changes
                // no longer treat the list as one stop's orders.
                stopInfoShown = null;
                hideStopOrders();
                switchTab(STOPS_TAB);
            });
        }
        // Both lists hide the status button while a finger is down and restore it on release. The
        // orders list does this through a plain touch listener, the stops grid through an item
        // touch interceptor.
        ordersList.setOnTouchListener(listTouchListener);

        stopsList = rootView.findViewById(R.id.stopsList);
        stopsList.addOnItemTouchListener(itemTouchListener);
        stopsTab = stopsList;
        ordersTab = ordersList;
        mapTab = rootView.findViewById(R.id.mainMapTab);
        stopsSpan = 3;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            stopsSpan = 5;
        }
        // The span chosen here is the same stopsSpan later handed to SpanSize and
        // LastItemDecorator, so the grid and its decorations stay in step.
        LinearLayoutManager lm = new GridLayoutManager(activity, stopsSpan);
        stopsList.setLayoutManager(lm);
        permitsWaiting = rootView.findViewById(R.id.tvPermitsWaiting);
        mapView = rootView.findViewById(R.id.mvMain);
        tvSpeedInfo = rootView.findViewById(R.id.tvSpeedInfo);
        tvGPSError = rootView.findViewById(R.id.tvGPSDisabled);
        enableGPS = rootView.findViewById(R.id.bEnableGPS);
        if (enableGPS != null)
            enableGPS.setOnClickListener(this);
        gpsDisabledLayout = rootView.findViewById(R.id.gpsDisabledLayout);
        breakTitle = rootView.findViewById(R.id.tvStatusTitle);
        // Below Lollipop the status button's bottom margin is set to 0 and the status title gets a
        // 24 dp left margin.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && getContext() != null) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams)fabCurbAndBusy.getLayoutParams();
            clp.bottomMargin = 0;
            fabCurbAndBusy.setLayoutParams(clp);
            if (breakTitle != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) breakTitle.getLayoutParams();
                layoutParams.leftMargin = CommonFunctions.DPtoPX(getContext(), 24);
                breakTitle.setLayoutParams(layoutParams);
            }
        }
        cvAutotakeInfo = rootView.findViewById(R.id.cvAutotakeInfo);
        tvAutotakeInfo = rootView.findViewById(R.id.tvAutotakeInfo);
        tvAutotakeBonusInfo = rootView.findViewById(R.id.tvAutotakeBonusInfo);
        // The gear icon follows the same day or night rule and sits at the end of the text;
        // tapping the bonus line opens the autotake settings.
        if (tvAutotakeBonusInfo != null) {
            int drawable;
            if (activity.selected_schema == 0)
                drawable = R.drawable.ic_settings_black_24dp;
            else
                drawable = R.drawable.ic_settings_white_24dp;
            tvAutotakeBonusInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawable, 0);
            tvAutotakeBonusInfo.setOnClickListener((v) -> configAutotake());
        }
        tvAutotakeFineInfo = rootView.findViewById(R.id.tvAutotakeFine);
        autotakeInfoArrow = rootView.findViewById(R.id.arrowView);
        TextView disclamerInfo = rootView.findViewById(R.id.tvAutotakeExclusions);
        if (disclamerInfo != null) {
            // The disclaimer string holds HTML markup; legacy mode turns its tags into spans.
            disclamerInfo.setText(HtmlCompat.fromHtml(getString(R.string.autotake_disclamer_info), HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
        // When the service is already bound, the adapters and map are set up now; otherwise
        // onResume does it once the service is present.
        if (activity.talmefenService != null)
            onServiceConnected(activity);
        return rootView;
    }

    /**
     * Updates the check-in button for stopInfoShown, which must be non-null because it is read
     * without a check. At that stop the text says so; elsewhere it offers to join the stop's
     * queue. The check-out icon appears only for a manual registration there.
     */
    private void changeRegistrationIcon(boolean animate) {
        MainMaterialActivity act = (MainMaterialActivity)getActivity();
        if (act != null && act.talmefenService != null) {
            // Both flags are read from the service on each call, so the button reflects the latest
            // registration even when the open stop has not changed.
            boolean isOnTheStop = (act.talmefenService.getDriver_zone_id() == stopInfoShown.getZone_id());
            boolean isManual = act.talmefenService.getIs_manual_driver_zone();
            if (isOnTheStop) {
                int textId;
                if (isManual)
                    textId = R.string.stop_registered;
                else
                    textId = R.string.stop_registered_auto;
                zoneCheckInButton.setText(textId);
            }
            else
                zoneCheckInButton.setText(R.string.stop_join_queue);
            // With animate set on Lollipop or later, the icon is a newly created animated vector
            // that starts at once. create can return null, and setIcon then leaves the button
            // without an icon.
            if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Context context = getContext();
                if (context != null) {
                    if (isOnTheStop && isManual) {
                        AnimatedVectorDrawableCompat animatedDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.check_in_animated);
                        zoneCheckInButton.setIcon(animatedDrawable);
                        if (animatedDrawable != null) animatedDrawable.start();
                    }
                    else {
                        AnimatedVectorDrawableCompat animatedDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.check_out_animated);
                        zoneCheckInButton.setIcon(animatedDrawable);
                        if (animatedDrawable != null) animatedDrawable.start();
                    }
                }
            }
            else {
                if (isOnTheStop && isManual)
                    zoneCheckInButton.setIconResource(R.drawable.ic_stop_check_out);
                else
                    zoneCheckInButton.setIconResource(R.drawable.ic_stop_check_in);
            }
        }
    }

    /**
     * Builds the mode picker adapter; stopsEnabled decides whether the stops mode is offered.
     * Returns null when the fragment has no activity.
     */
    private ViewModesListAdapter setupViewModesListAdapter(boolean stopsEnabled) {
        Activity context = getActivity();
        if (context == null)
            return null;
        // A pick from the list switches mode with change_selection false, because the list has
        // already marked the picked entry. The picker closes 100 ms later. The callback is a
        // Kotlin function, hence the Unit return.
        return new ViewModesListAdapter(context, stopsEnabled, context.getTheme(), (selected) -> {
            switchViewMode(selected, false);
            handler.postDelayed(() -> {
                modeListContainer.setVisibility(View.GONE);
            }, 100);
            return Unit.INSTANCE;
        });
    }

    /**
     * Picks the starting filter: MINE when the driver has any own orders, NEW otherwise, with a
     * missing count taken as zero. ordersAdapter must already exist.
     */
    void switchDefaultFilteringMode() {
        Integer mine_count = ordersAdapter.getFilteredCounts().get(BoxAdapter.OrdersFilterMode.MINE);
        if (mine_count == null)
            mine_count = 0;
        // check fires the group listener only when the button's state changes, so switchFilterMode
        // is also called directly to apply the mode when the button was already checked.
        if (mine_count != 0) {
            filterToggleGroup.check(R.id.filterMine);
            switchFilterMode(BoxAdapter.OrdersFilterMode.MINE);
        }
        else {
            filterToggleGroup.check(R.id.filterNew);
            switchFilterMode(BoxAdapter.OrdersFilterMode.NEW);
        }
    }

    /**
     * Applies a filter mode and then moves to the view that mode belongs to. Any open stop is
     * closed first, since its ZONE filtering would otherwise stay in force.
     */
    private void switchFilterMode(BoxAdapter.OrdersFilterMode mode) {
        if (ordersAdapter == null)
            return;
        if (stopInfoShown != null) {
            hideStopOrders();
            stopInfoShown = null;
        }
        // The second argument carries a zone id only in ZONE mode, as in showStopOrders; every
        // mode set here passes -1.
        ordersAdapter.setFilterMode(mode, -1);
        // NEW returns to the stops grid only when stops exist and the driver last chose stops
        // while in NEW. DEFERRED leaves the stops grid for the list but keeps the map. MINE always
        // shows the list.
        switch (mode) {
            case NEW:
                if (isStopsShown && showStopsDefault) {
                    if (viewMode != ViewMode.STOPS)
                        switchViewMode(ViewMode.STOPS, true);
                }
                break;
            case DEFERRED:
                if (viewMode == ViewMode.STOPS)
                    switchViewMode(ViewMode.LIST, true);
                break;
            case MINE:
                if (viewMode != ViewMode.LIST)
                    switchViewMode(ViewMode.LIST, true);

        }
    }

    /**
     * Switches between the list, map and stops views. ordersAdapter must exist, because its filter
     * mode is read first. While the filter is NEW, the chosen view becomes the default: picking
     * the map sets showStopsDefault to false, so NEW no longer returns to the grid.
     */
    private void switchViewMode(ViewMode viewMode, boolean change_selection) {
        if (ordersAdapter.getFilterMode() == BoxAdapter.OrdersFilterMode.NEW)
            showStopsDefault = viewMode == ViewMode.STOPS;
        // Leaving a stop's order list also restores the NEW filter, since ZONE filtering only
        // makes sense inside that stop.
        if (stopInfoShown != null) {
            hideStopOrders();
            ordersAdapter.setFilterMode(BoxAdapter.OrdersFilterMode.NEW, -1);
            stopInfoShown = null;
        }
        // viewMode is stored before the tabs change. The switchFilterMode(NEW) call in the STOPS
        // case therefore already sees STOPS and does not call back into this method.
        this.viewMode = viewMode;
        if (getContext() == null)
            return;
        switch (this.viewMode) {
            case LIST:
                switchModeButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_list_24));
                switchTab(ORDERS_TAB);
                break;
            case MAP:
                switchModeButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_map));
                switchTab(MAP_TAB);
                break;
            case STOPS:
                switchModeButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.car_brake_parking));
                switchTab(STOPS_TAB);
                // The stops view goes with the NEW filter, so choosing it also checks the New
                // button and applies NEW.
                filterToggleGroup.check(R.id.filterNew);
                switchFilterMode(BoxAdapter.OrdersFilterMode.NEW);
                break;
        }
        // Callers that change the view from code pass true, so the picker's highlighted entry
        // follows the new mode.
        if (change_selection) {
            ViewModesListAdapter ml = (ViewModesListAdapter) modesList.getAdapter();
            if (ml != null)
                ml.setSelected(viewMode);
        }
    }

    /**
     * Redraws the status button from the service's working status: icon, tint, status title and
     * the constraints of the status text card. Returns early when the fragment is detached or the
     * service is missing. Each of the three status branches ends with fab.show(), so this method
     * also brings the button back after hideWaitButton.
     */
    void switchWorkingStatus() {
        Context context = getContext();
        MainMaterialActivity act = (MainMaterialActivity) getActivity();
        if (context == null || act == null || act.talmefenService == null)
            return;
        // The pre-Lollipop two-frame waiting animation is stopped first, so it cannot keep
        // swapping images after the status has left REST.
        handler.removeCallbacks(animateWaiting);
        WorkingStatus status = act.talmefenService.getWorkingStatus();
        if (lastItemDecorator == null) {
            // Leaves room under the last row of stops for the status button
            lastItemDecorator = new StopsAdapter.LastItemDecorator(stopsSpan, CommonFunctions.DPtoPX(act, 70));
            stopsList.addItemDecoration(lastItemDecorator);
        }
        switch (status) {
            case REST: {
                // Lollipop and later get an animated vector; older versions use the animateWaiting
                // runnable, which swaps two images every second.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AnimatedVectorDrawableCompat busyIcon = AnimatedVectorDrawableCompat.create(context, R.drawable.busy_animated);
                    if (busyIcon != null) {
                        fabCurbAndBusy.setImageDrawable(busyIcon);
                        busyIcon.start();
                    }
                }
                else
                    handler.post(animateWaiting);
                fabCurbAndBusy.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
                breakTitle.setTextColor(Color.RED);
                if (breakTitle != null) {
                    breakTitle.setText(R.string.break_label);
                    breakTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                }
                // beginDelayedTransition must come before applyTo so the constraint change
                // animates. REST shows the status text card and removes the spacer's right margin.
                ConstraintLayout mainLayout = ((ConstraintLayout) rootView);
                TransitionManager.beginDelayedTransition(mainLayout);
                ConstraintSet ct = new ConstraintSet();
                ct.clone(mainLayout);
                ct.setVisibility(R.id.cvStatusText, View.VISIBLE);
                ct.setMargin(R.id.vFABSpacer, ConstraintSet.RIGHT, 0);
                ct.applyTo(mainLayout);
                fabCurbAndBusy.show();
                break;
            }
            case WORKING: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AnimatedVectorDrawableCompat icon = AnimatedVectorDrawableCompat.create(context, R.drawable.avd_status_on_duty);
                    if (icon != null) {
                        icon.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                            @Override
                            public void onAnimationEnd(Drawable drawable) {
                                // The icon restarts 10 s after each run ends, so it plays once
                                // every animation length plus 10 s. The checks stop the restarts
                                // once the fragment is detached or another icon has replaced it.
                                handler.postDelayed(() -> {
                                    if (isAdded() && fabCurbAndBusy.getDrawable() == icon)
                                        icon.start();
                                }, 10000);
                            }
                        });
                        fabCurbAndBusy.setImageDrawable(icon);
                        icon.start();
                    }
                }
                else
                    fabCurbAndBusy.setImageResource(R.drawable.ic_status_on_duty);
                // WORKING hides the status text card and gives the spacer a right margin of 28 dp,
                // or 40 dp below Lollipop.
                fabCurbAndBusy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.work_mode)));
                ConstraintLayout mainLayout = ((ConstraintLayout) rootView);
                TransitionManager.beginDelayedTransition(mainLayout);
                ConstraintSet ct = new ConstraintSet();
                ct.clone(mainLayout);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ct.setMargin(R.id.vFABSpacer, ConstraintSet.RIGHT, CommonFunctions.DPtoPX(context, 28));
                else
                    ct.setMargin(R.id.vFABSpacer, ConstraintSet.RIGHT, CommonFunctions.DPtoPX(context, 40));
                ct.setVisibility(R.id.cvStatusText, View.GONE);
                ct.applyTo(mainLayout);
                fabCurbAndBusy.show();
                break;
            }
            case ROBOT: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AnimatedVectorDrawableCompat icon = AnimatedVectorDrawableCompat.create(context, R.drawable.avd_status_robot);
                    if (icon != null) {
                        icon.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                            @Override
                            public void onAnimationEnd(Drawable drawable) {
                                // Same ten-second restart loop as the WORKING icon, ended by the
                                // same two checks.
                                handler.postDelayed(() -> {
                                    if (isAdded() && fabCurbAndBusy.getDrawable() == icon)
                                        icon.start();
                                }, 10000);
                            }
                        });
                        fabCurbAndBusy.setImageDrawable(icon);
                        icon.start();
                    }
                }
                else
                    fabCurbAndBusy.setImageResource(R.drawable.ic_status_robot);
                // With an order in progress, the robot button and title take the robot_disabled
                // colour and the title shows the active-order text. Without an order, the title
                // shows the autotake distance and, when the high price option is on, the price.
                boolean has_order = act.talmefenService.getCurrentOrder() != null;
                if (has_order)
                    fabCurbAndBusy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.robot_disabled)));
                else
                    fabCurbAndBusy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.robot_mode)));
                if (breakTitle != null) {
                    if (has_order) {
                        breakTitle.setText(getString(R.string.has_active_order));
                        breakTitle.setTextColor(ContextCompat.getColor(context, R.color.robot_disabled));
                        breakTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    }
                    else {
                        TalmefenService.AutotakeParameters params = act.talmefenService.getAutotakeParameters();
                        // matchBack turns the stored distance into a slider position, and
                        // distanceToString formats that position. The settings dialog uses the
                        // same conversion.
                        String distance = DistanceMatcher.distanceToString(context, DistanceMatcher.matchBack(params.getDistance()));
                        if (params.getHighPrice()) {
                            String priceText = params.getHighPriceValue().toString(false);
                            // The loop exits after its first pass, so only the first unit's
                            // currency symbol is appended. With no units the price has no symbol.
                            for (TAUnit u : act.talmefenService.getUnits()) {
                                priceText += " " + getString(CommonFunctions.getCurrencySymbolId(u));
                                break;
                            }
                            breakTitle.setText(getString(R.string.status_robot_title_with_expensive, distance, priceText));
                        }
                        else
                            breakTitle.setText(getString(R.string.status_robot_title, distance));
                        breakTitle.setTextColor(ContextCompat.getColor(context, R.color.robot_mode));
                        breakTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    }
                }
                ConstraintLayout mainLayout = ((ConstraintLayout) rootView);
                TransitionManager.beginDelayedTransition(mainLayout);
                ConstraintSet ct = new ConstraintSet();
                ct.clone(mainLayout);
                ct.setVisibility(R.id.cvStatusText, View.VISIBLE);
                ct.setMargin(R.id.vFABSpacer, ConstraintSet.RIGHT, 0);
                ct.applyTo(mainLayout);
                fabCurbAndBusy.show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * True while the service reports at least one stop; stopsChanged keeps it current and
     * switchFilterMode reads it.
     */
    boolean isStopsShown = false;

    /**
     * Whether the NEW filter should open on the stops grid. switchViewMode updates it while NEW is
     * active, and stopsChanged resets it to true when stops appear.
     */
    private boolean showStopsDefault = true;

    /**
     * Current view, written only by switchViewMode. showStopOrders shows the orders tab without
     * changing it, so it stays STOPS while a stop is open.
     */
    private ViewMode viewMode = ViewMode.LIST;

    /**
     * Resumes the map and, when the service is present, reruns onServiceConnected. That call
     * builds a new adapter, reloads stops and re-enables the map after onPause turned it off.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
        MainMaterialActivity act = (MainMaterialActivity)getActivity();
        if (act == null || act.talmefenService == null)
            return;
        onServiceConnected(act);
    }

    /**
     * onDetach and onAttach forward to the map view, so its own attach and detach handling runs
     * along with the fragment's.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mapView != null)
            mapView.onDetach();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (mapView != null)
            mapView.onAttachedToWindow();
        Log.d("TADRIVER", "onAttach");
    }

    /**
     * Tells the service the list is hidden, then clears the map overlays and sets isMapEnabled
     * false, so drawMapOverlay does nothing until initMap runs again. The cached special zone
     * polygons are kept and re-added on the next draw.
     */
    @Override
    public void onPause() {
        super.onPause();
        MainMaterialActivity act = (MainMaterialActivity)getActivity();
        if (act != null && act.talmefenService != null) {
            act.talmefenService.setOrdersListShown(false);
        }
        if (mapView != null) {
            mapView.getOverlays().clear();
            mapView.onPause();
            isMapEnabled = false;
        }
    }

    /**
     * Whether the three status cards are open.
     */
    private boolean isWorkStatusesShown = false;
    /**
     * Set while a card animation runs; toggleWorkStatusButtons ignores calls until one of the
     * animation end listeners clears it.
     */
    private boolean showWorkStatusesAnimationInProgress = false;
    /**
     * Opens or closes the three status cards above the status button. status is the choice just
     * made, or null when the cards close without one. The chosen card fades where it is, while the
     * others slide into the button and shrink. With animate false, visibility changes at once and
     * the flag is never set.
     */
    void toggleWorkStatusButtons(WorkingStatus status, boolean animate) {
        if (showWorkStatusesAnimationInProgress)
            return;
        MainMaterialActivity act = ((MainMaterialActivity)getActivity());
        boolean has_order = act != null && act.talmefenService != null && act.talmefenService.getCurrentOrder() != null;
        if (isWorkStatusesShown) {
            isWorkStatusesShown = false;
            // The autotake explanation card and its arrow close at once, before the status cards
            // animate away.
            cvAutotakeInfo.setVisibility(View.GONE);
            autotakeInfoArrow.setVisibility(View.GONE);
            if (!animate) {
                cvStatusAutotake.setVisibility(View.INVISIBLE);
                cvStatusWork.setVisibility(View.INVISIBLE);
                cvStatusRest.setVisibility(View.INVISIBLE);
            }
            else {
                showWorkStatusesAnimationInProgress = true;
                AnimationSet wrapRobot = new AnimationSet(true);

                // On closing, the robot card leaves with a 300 ms offset, the work card with 150
                // ms and the rest card at once; each animation lasts 100 ms.
                if (status == WorkingStatus.ROBOT) {
                    Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                    wrapRobot.addAnimation(fadeOutAnimation);
                }
                else {
                    // dY is the distance from the card's top to the button's vertical centre, so
                    // the card slides down onto the button. For example, a button at y 1000 with
                    // height 112 has its centre at 1056, and a card at y 600 moves 456 pixels.
                    float dY = fabCurbAndBusy.getY() + fabCurbAndBusy.getHeight() / 2.0f - cvStatusAutotake.getY();
                    Animation toFabAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, dY);
                    // The pivot is given in the card's own pixels, so its width and height place
                    // the pivot at the card's bottom right corner, and the card shrinks toward
                    // that corner.
                    ScaleAnimation shrinkAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, cvStatusAutotake.getMeasuredWidth(), cvStatusAutotake.getMeasuredHeight());
                    wrapRobot.addAnimation(toFabAnimation);
                    wrapRobot.addAnimation(shrinkAnimation);
                }
                // AnimationSet(true) makes the translate and scale share one interpolator; the
                // set's duration and offset apply to both.
                wrapRobot.setDuration(100);
                wrapRobot.setStartOffset(300);
                wrapRobot.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cvStatusAutotake.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // clearAnimation drops any animation still attached to the card before the new set
                // is attached.
                cvStatusAutotake.clearAnimation();
                cvStatusAutotake.setAnimation(wrapRobot);
                wrapRobot.start();

                AnimationSet wrapWork = new AnimationSet(true);

                if (status == WorkingStatus.WORKING) {
                    Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                    wrapWork.addAnimation(fadeOutAnimation);
                } else {
                    float dY = fabCurbAndBusy.getY() + fabCurbAndBusy.getHeight() / 2.0f - cvStatusWork.getY();
                    Animation toFabAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, dY);
                    ScaleAnimation shrinkAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, cvStatusWork.getMeasuredWidth(), cvStatusWork.getMeasuredHeight());
                    wrapWork.addAnimation(toFabAnimation);
                    wrapWork.addAnimation(shrinkAnimation);
                }
                wrapWork.setDuration(100);
                wrapWork.setStartOffset(150);
                wrapWork.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cvStatusWork.setVisibility(View.INVISIBLE);
                        // With an order in progress, opening skips the rest card, so the work
                        // card's end clears the flag instead.
                        if (has_order)
                            showWorkStatusesAnimationInProgress = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                cvStatusWork.clearAnimation();
                cvStatusWork.setAnimation(wrapWork);
                wrapWork.start();

                // The rest card is animated only while it is visible, and its end clears the flag
                // when there is no order.
                if (cvStatusRest.getVisibility() == View.VISIBLE) {
                    AnimationSet wrapRest = new AnimationSet(true);
                    if (status == WorkingStatus.REST) {
                        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                        wrapRest.addAnimation(fadeOutAnimation);
                    } else {
                        float dY = fabCurbAndBusy.getY() + fabCurbAndBusy.getHeight() / 2.0f - cvStatusRest.getY();
                        Animation toFabAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, dY);
                        ScaleAnimation shrinkAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, cvStatusRest.getMeasuredWidth(), cvStatusRest.getMeasuredHeight());
                        wrapRest.addAnimation(toFabAnimation);
                        wrapRest.addAnimation(shrinkAnimation);
                    }
                    wrapRest.setDuration(100);
                    wrapRest.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            cvStatusRest.setVisibility(View.INVISIBLE);
                            showWorkStatusesAnimationInProgress = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    cvStatusRest.clearAnimation();
                    cvStatusRest.setAnimation(wrapRest);
                    wrapRest.start();
                }
            }
        }
        else {
            // Opening first fills the robot card. It gets a heading line, then the distance and
            // optional price. When Android 10 or later reports that drawing over other apps is not
            // allowed, it gets the no_permission text and the robot_disabled colour instead.
            isWorkStatusesShown = true;
            Context context = getContext();
            if (act != null && context != null && act.talmefenService != null) {
                TalmefenService.AutotakeParameters params = act.talmefenService.getAutotakeParameters();
                int matched = DistanceMatcher.matchBack(params.getDistance());
                String distance = DistanceMatcher.distanceToString(context, matched);
                SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.status_robot));
                sb.append("\n");
                boolean have_overlay_permission = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    have_overlay_permission = Settings.canDrawOverlays(context);
                if (have_overlay_permission) {
                    boolean high_price = params.getHighPrice();
                    if (high_price) {
                        Price highPrice = params.getHighPriceValue();
                        String priceText = highPrice.toString(false);
                        for (TAUnit u : act.talmefenService.getUnits()) {
                            priceText += " " + getString(CommonFunctions.getCurrencySymbolId(u));
                            break;
                        }
                        sb.append(getString(R.string.status_robot_title_with_expensive_btn, distance, priceText));
                    }
                    else
                        sb.append(getString(R.string.status_robot_title, distance));
                    cvStatusAutotake.setCardBackgroundColor(ContextCompat.getColor(context, R.color.robot_mode));
                } else {
                    sb.append(getString(R.string.no_permission));
                    cvStatusAutotake.setCardBackgroundColor(ContextCompat.getColor(context, R.color.robot_disabled));
                }
                tvStatusAutotake.setText(sb);
            }
            // Without animation all three cards appear at once, the rest card included even when
            // an order is in progress.
            if (!animate) {
                cvStatusAutotake.setVisibility(View.VISIBLE);
                cvStatusWork.setVisibility(View.VISIBLE);
                cvStatusRest.setVisibility(View.VISIBLE);
            }
            else {
                showWorkStatusesAnimationInProgress = true;
                // Closing in reverse: each card starts at the button's centre, scaled to zero, and
                // grows back to its place.
                float dY = fabCurbAndBusy.getY() + fabCurbAndBusy.getHeight()/2.0f - cvStatusAutotake.getY();
                Animation fromFabAnimation = new TranslateAnimation( 0.0f, 0.0f, dY, 0.0f);
                ScaleAnimation zoomInAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, cvStatusAutotake.getMeasuredWidth(), cvStatusAutotake.getMeasuredHeight());

                AnimationSet wrapAutotakeStatus = new AnimationSet(true);
                wrapAutotakeStatus.addAnimation(fromFabAnimation);
                wrapAutotakeStatus.addAnimation(zoomInAnimation);
                wrapAutotakeStatus.setDuration(100);
                wrapAutotakeStatus.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After the robot card has appeared, the explanation card and its arrow
                        // show until AUTOTAKE_INFO_SHOWN is stored, which onClick does when the
                        // robot card is tapped. The bonus line shows when any unit has a nonzero
                        // rating bonus or a positive bonus. The fine line shows when any unit has
                        // a nonzero fine or rating fine.
                        if (act != null && !act.sPref.getBoolean("AUTOTAKE_INFO_SHOWN", false) && cvAutotakeInfo != null && tvAutotakeInfo != null && autotakeInfoArrow != null && tvAutotakeBonusInfo != null && tvAutotakeFineInfo != null) {
                            tvAutotakeInfo.setText(HtmlCompat.fromHtml(getString(R.string.autotake_description), HtmlCompat.FROM_HTML_MODE_LEGACY));
                            boolean have_bonus = false;
                            boolean have_fine = false;
                            for (TAUnit u : act.talmefenService.getUnits()) {
                                if (u.autotake_rating_bonus != 0)
                                    have_bonus = true;
                                if (u.autotake_bonus > 0)
                                    have_bonus = true;
                                if (u.rating_driver_fine != 0 || u.driver_fine != 0)
                                    have_fine = true;
                            }
                            if (have_bonus)
                                tvAutotakeBonusInfo.setVisibility(View.VISIBLE);
                            else
                                tvAutotakeBonusInfo.setVisibility(View.GONE);
                            if (have_fine)
                                tvAutotakeFineInfo.setVisibility(View.VISIBLE);
                            else
                                tvAutotakeFineInfo.setVisibility(View.GONE);
                            cvAutotakeInfo.setVisibility(View.VISIBLE);
                            autotakeInfoArrow.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // The robot card is made visible before its animation, since it has no offset; the
                // work and rest cards become visible only when their delayed animations start.
                cvStatusAutotake.setVisibility(View.VISIBLE);
                cvStatusAutotake.clearAnimation();
                cvStatusAutotake.setAnimation(wrapAutotakeStatus);
                wrapAutotakeStatus.start();

                dY = fabCurbAndBusy.getY() + fabCurbAndBusy.getHeight()/2.0f - cvStatusWork.getY();
                fromFabAnimation = new TranslateAnimation( 0.0f, 0.0f, dY, 0.0f);
                zoomInAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, cvStatusWork.getMeasuredWidth(), cvStatusWork.getMeasuredHeight());

                AnimationSet wrapWorkStatus = new AnimationSet(true);
                wrapWorkStatus.addAnimation(fromFabAnimation);
                wrapWorkStatus.addAnimation(zoomInAnimation);
                wrapWorkStatus.setDuration(100);
                // Opening staggers the other way: robot at once, work after 150 ms, rest after 300
                // ms. Without an order, the rest card's end clears the flag at about 400 ms; with
                // one, the work card's end clears it at about 250 ms.
                wrapWorkStatus.setStartOffset(150);
                wrapWorkStatus.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cvStatusWork.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (has_order)
                            showWorkStatusesAnimationInProgress = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                cvStatusWork.clearAnimation();
                cvStatusWork.setAnimation(wrapWorkStatus);
                wrapWorkStatus.start();

                dY = fabCurbAndBusy.getY() + fabCurbAndBusy.getHeight()/2.0f - cvStatusRest.getY();
                fromFabAnimation = new TranslateAnimation( 0.0f, 0.0f, dY, 0.0f);
                zoomInAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, cvStatusRest.getMeasuredWidth(), cvStatusRest.getMeasuredHeight());

                // The rest card opens only when there is no order in progress; with an order, only
                // robot and work appear.
                if (!has_order) {
                    AnimationSet wrapRestStatus = new AnimationSet(true);
                    wrapRestStatus.addAnimation(fromFabAnimation);
                    wrapRestStatus.addAnimation(zoomInAnimation);
                    wrapRestStatus.setDuration(100);
                    wrapRestStatus.setStartOffset(300);
                    wrapRestStatus.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            cvStatusRest.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            showWorkStatusesAnimationInProgress = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    cvStatusRest.clearAnimation();
                    cvStatusRest.setAnimation(wrapRestStatus);
                    wrapRestStatus.start();
                }
            }
        }
    }

    /**
     * Kept so the permission button inside the dialog can cancel it.
     */
    androidx.appcompat.app.AlertDialog configAutotakeDialog;
    private ArrowView autotakeInfoArrow;
    private CardView cvAutotakeInfo;
    private TextView tvAutotakeInfo;
    private TextView tvAutotakeFineInfo;
    private TextView tvAutotakeBonusInfo;
    private TextView tvStatusAutotake;
    private CardView cvStatusAutotake;
    private CardView cvStatusWork;
    private CardView cvStatusRest;
    private RecyclerView modesList;
    private AlertDialog mapListDialog;
    Group zoneTitleGroup;

    /**
     * Builds and shows the autotake settings dialog from saved preferences: radius slider, minimum
     * price switch and value, currency and the list of unit bonuses. Saving writes the
     * preferences, asks the service to reload them and rewrites the robot status texts. The
     * service must be present, because its units are read without a check.
     */
    private void configAutotake() {
        MainMaterialActivity act = (MainMaterialActivity)getActivity();
        if (act == null)
            return;
        LayoutInflater inf = LayoutInflater.from(act);
        View autotakeSettingsView = inf.inflate(R.layout.fragment_autotake_settings, null, false);
        if (autotakeSettingsView == null)
            return;
        boolean have_overlay_permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            have_overlay_permission = Settings.canDrawOverlays(act);
        TextView tvRequestPermissions = autotakeSettingsView.findViewById(R.id.tvRequestPermissions);
        Button bRequestPermissions = autotakeSettingsView.findViewById(R.id.bRequestPermissions);
        SeekBar sbAutotakeRadius = autotakeSettingsView.findViewById(R.id.sbAutotakeRadius);
        TextView tvAutotakeRadiusValue = autotakeSettingsView.findViewById(R.id.tvAutotakeRadiusValue);
        SwitchCompat swAutotakeMinPrice = autotakeSettingsView.findViewById(R.id.swAutotakeMinPrice);
        TextInputLayout tilAutotakeMinPriceValue = autotakeSettingsView.findViewById(R.id.tilAutotakeMinPriceValue);
        TextInputEditText tvAutotakeMinPriceValue = autotakeSettingsView.findViewById(R.id.tvAutotakeMinPriceValue);
        TextView tvAutotakeCurrency = autotakeSettingsView.findViewById(R.id.tvAutotakeCurrency);
        RecyclerView rvBonuses = autotakeSettingsView.findViewById(R.id.rvAutotakeBonuses);
        // Every listed view is required; if any one is missing, no dialog is shown.
        if (sbAutotakeRadius == null || tvAutotakeRadiusValue == null || swAutotakeMinPrice == null || tilAutotakeMinPriceValue == null || tvAutotakeMinPriceValue == null || tvAutotakeCurrency == null || tvRequestPermissions == null || bRequestPermissions == null || rvBonuses == null)
            return;
        // Requesting the overlay permission also closes the dialog and the status cards, with
        // status null and no animation.
        bRequestPermissions.setOnClickListener((btn) -> {
            ExternalTaxometer.requestPermission(act);
            configAutotakeDialog.cancel();
            toggleWorkStatusButtons(null, false);
        });
        // Without the overlay permission, the slider and the price switch are disabled and the
        // permission prompt is shown.
        if (have_overlay_permission) {
            tvRequestPermissions.setVisibility(View.GONE);
            bRequestPermissions.setVisibility(View.GONE);
        }
        else {
            tvRequestPermissions.setVisibility(View.VISIBLE);
            bRequestPermissions.setVisibility(View.VISIBLE);
            sbAutotakeRadius.setEnabled(false);
            swAutotakeMinPrice.setEnabled(false);
            tilAutotakeMinPriceValue.setEnabled(false);
        }
        // The stored distance, 500 when nothing was saved, goes through matchBack to become a
        // slider position. Saving runs match on the position to get a stored value back.
        int distance = DistanceMatcher.matchBack(act.sPref.getInt("AutotakeDistance", 500));
        sbAutotakeRadius.setProgress(distance);
        tvAutotakeRadiusValue.setText(DistanceMatcher.distanceToString(requireContext(), distance));
        sbAutotakeRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvAutotakeRadiusValue.setText(DistanceMatcher.distanceToString(requireContext(), progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The price field is enabled only while the switch is on, both at start and whenever the
        // switch changes.
        boolean minPriceEnabled = act.sPref.getBoolean("AutotakeMinPrice", false);
        swAutotakeMinPrice.setChecked(minPriceEnabled);
        tilAutotakeMinPriceValue.setEnabled(minPriceEnabled);
        swAutotakeMinPrice.setOnCheckedChangeListener((v, state) -> {
            tilAutotakeMinPriceValue.setEnabled(state);
        });
        // The price defaults to 500.0. The currency label takes only the first unit's currency,
        // and stays empty when there are no units.
        float minPriceValue = act.sPref.getFloat("AutotakeMinPriceValue", 500.0f);
        String currency = "";
        for (TAUnit u : act.talmefenService.getUnits()) {
            currency = u.currency;
            break;
        }
        tvAutotakeCurrency.setText(currency);
        tvAutotakeMinPriceValue.setText(String.valueOf(minPriceValue));
        tvAutotakeMinPriceValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Live check of the typed price: text that does not parse as a float, or a value of
            // zero or below, shows wrong_price_format; a positive number clears the error.
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    float value = Float.parseFloat(s.toString());
                    if (value <= 0) {
                        tilAutotakeMinPriceValue.setError(getString(R.string.wrong_price_format));
                    }
                    else
                        tilAutotakeMinPriceValue.setError(null);
                }
                catch (NumberFormatException ne) {
                    tilAutotakeMinPriceValue.setError(getString(R.string.wrong_price_format));
                }
            }
        });
        ArrayList<TAUnit> units = act.talmefenService.getUnits();
        AutotakeBonusesAdapter adapter = new AutotakeBonusesAdapter(act, units);
        // Tapping a bonus row moves the slider to the position getClosestHigherDistance returns
        // for that bonus's distance. A zero distance or a negative result leaves the slider where
        // it is.
        adapter.setCallback((position) -> {
            int dist_to_match = adapter.getItem(position).getDistance();
            if (dist_to_match != 0) {
                int new_pos = DistanceMatcher.getClosestHigherDistance(dist_to_match);
                if (new_pos >= 0) {
                    sbAutotakeRadius.setProgress(new_pos);
                }
            }
        });
        rvBonuses.setLayoutManager(new LinearLayoutManager(act, RecyclerView.VERTICAL, false));
        rvBonuses.setAdapter(adapter);
        configAutotakeDialog = new androidx.appcompat.app.AlertDialog.Builder(act)
                .setTitle(R.string.autotake_config_title)
                .setView(autotakeSettingsView)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    float newValue;
                    // The price is checked again on save. An empty, unparsable, zero or negative
                    // value sets the error and returns before anything is written, so no
                    // preference changes.
                    try {
                        Editable value = tvAutotakeMinPriceValue.getText();
                        if (value == null) {
                            tilAutotakeMinPriceValue.setError(getString(R.string.wrong_price_format));
                            return;
                        }
                        newValue = Float.parseFloat(value.toString());
                        if (newValue <= 0) {
                            tilAutotakeMinPriceValue.setError(getString(R.string.wrong_price_format));
                            return;
                        }
                        else
                            tilAutotakeMinPriceValue.setError(null);
                    }
                    catch (NumberFormatException | NullPointerException e) {
                        tilAutotakeMinPriceValue.setError(getString(R.string.wrong_price_format));
                        return;
                    }
                    // All three settings go into one apply, and reloadAutotakeSettings runs after
                    // it so the service can read the new values.
                    SharedPreferences.Editor editor = act.sPref.edit();
                    editor.putFloat("AutotakeMinPriceValue", newValue);
                    editor.putBoolean("AutotakeMinPrice", swAutotakeMinPrice.isChecked());
                    editor.putInt("AutotakeDistance", DistanceMatcher.match(sbAutotakeRadius.getProgress()));
                    editor.apply();
                    act.talmefenService.reloadAutotakeSettings();

                    // The texts are rebuilt from the service's parameters after the reload, not
                    // from the dialog fields, so they show what the service took. The status title
                    // changes only while ROBOT is active; the robot card text always changes.
                    TalmefenService.AutotakeParameters params = act.talmefenService.getAutotakeParameters();
                    int matched = DistanceMatcher.matchBack(params.getDistance());
                    String distanceText = DistanceMatcher.distanceToString(act, matched);
                    String status_title;
                    String price_text = "";
                    if (params.getHighPrice()) {
                        Price highPrice = params.getHighPriceValue();
                        price_text = highPrice.toString(false);
                        for (TAUnit u : act.talmefenService.getUnits()) {
                            price_text += " " + getString(CommonFunctions.getCurrencySymbolId(u));
                            break;
                        }
                        status_title = getString(R.string.status_robot_title_with_expensive, distanceText, price_text);
                    }
                    else {
                        status_title = getString(R.string.status_robot_title, distanceText);
                    }
                    if (act.talmefenService.getWorkingStatus() == WorkingStatus.ROBOT)
                        breakTitle.setText(status_title);
                    SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.status_robot));
                    sb.append("\n");
                    if (params.getHighPrice())
                        sb.append(getString(R.string.status_robot_title_with_expensive_btn, distanceText, price_text));
                    else
                        sb.append(getString(R.string.status_robot_title, distanceText));
                    tvStatusAutotake.setText(sb);
                })
                .setNegativeButton(R.string.close, null)
                .create();
        configAutotakeDialog.show();
    }


    /**
     * Routes clicks by view id. The status button toggles the cards with no chosen status. Rest
     * and work set the status in the service, then close the cards with that status, so the chosen
     * card fades in place. These paths expect the service to be present.
     */
    @Override
    public void onClick(View v) {
        MainMaterialActivity act = (MainMaterialActivity)getActivity();
        if (act == null)
            return;
        int id = v.getId();
        if (id == R.id.fabBusyAndCurb) {
            toggleWorkStatusButtons(null, true);
        }
        else if (id == R.id.tvStatusRest) {
            WorkingStatus status = WorkingStatus.REST;
            act.talmefenService.setWorkingStatus(status, false);
            toggleWorkStatusButtons(status, true);
        }
        else if (id == R.id.tvStatusWork) {
            WorkingStatus status = WorkingStatus.WORKING;
            act.talmefenService.setWorkingStatus(status, false);
            toggleWorkStatusButtons(status, true);
        }
        else if (id == R.id.tvStatusRobot) {
            // Tapping the robot card marks the autotake explanation as seen even when the overlay
            // permission is missing; in that case the status is left unchanged and the cards stay
            // open.
            SharedPreferences.Editor editor = act.sPref.edit();
            editor.putBoolean("AUTOTAKE_INFO_SHOWN", true);
            editor.apply();
            boolean have_overlay_permission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                have_overlay_permission = Settings.canDrawOverlays(act);
            if (have_overlay_permission) {
                WorkingStatus status = WorkingStatus.ROBOT;
                act.talmefenService.setWorkingStatus(status, false);
                toggleWorkStatusButtons(status, true);
            }
        }
        else if (id == R.id.bEnableGPS) {
            act.enableGPS();
        }
        else if (id == R.id.bConfigAutotake) {
            configAutotake();
        }
    }

    /**
     * True while hideWaitButton has hidden the status button; showWaitButton clears it.
     */
    boolean isFabHidden = false;
    /**
     * Hides the status button and the status text card while a list is touched. Does nothing when
     * the button is not visible. Any open status cards are closed first, without animation.
     */
    private void hideWaitButton() {
        if (fabCurbAndBusy.getVisibility() == View.VISIBLE) {
            // Hide FAB
            Context context = getContext();
            if (context == null)
                return;
            if (isWorkStatusesShown)
                toggleWorkStatusButtons(null, false);
            ConstraintLayout mainLayout = ((ConstraintLayout) rootView);
            TransitionManager.beginDelayedTransition(mainLayout);
            ConstraintSet ct = new ConstraintSet();
            ct.clone(mainLayout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ct.setMargin(R.id.vFABSpacer, ConstraintSet.RIGHT, CommonFunctions.DPtoPX(context, 28));
            else
                ct.setMargin(R.id.vFABSpacer, ConstraintSet.RIGHT, CommonFunctions.DPtoPX(context, 40));
            ct.setVisibility(R.id.cvStatusText, View.GONE);
            ct.setVisibility(R.id.fabBusyAndCurb, View.GONE);
            ct.applyTo(mainLayout);
            isFabHidden = true;
        }
    }

    /**
     * switchWorkingStatus redraws the button from the service and shows it, so releasing a touch
     * restores whatever status is current at that moment.
     */
    void showWaitButton() {
        switchWorkingStatus();
        isFabHidden = false;
    }

    /**
     * Returns false so the list still receives the touch and scrolls with it; performClick on
     * release runs the view's click handling.
     */
    View.OnTouchListener listTouchListener = (v, event) -> {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            hideWaitButton();
        }
        else if(event.getAction() == MotionEvent.ACTION_UP){

            showWaitButton();
            v.performClick();
        }
        return false;
    };

    /**
     * Only watches the gesture: the super call returns false, so stop cells still receive their
     * touches.
     */
    RecyclerView.OnItemTouchListener itemTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            if(e.getAction() == MotionEvent.ACTION_DOWN)
            {
                hideWaitButton();
            }
            else if(e.getAction() == MotionEvent.ACTION_UP){

                showWaitButton();
            }
            return super.onInterceptTouchEvent(rv, e);
        }
    };

    /**
     * The stop whose orders are listed, or null when the list is not filtered to a stop.
     */
    private StopInfo stopInfoShown = null;

    /**
     * Opens a stop's orders. It fills the header with the stop title and driver count, filters the
     * list to the stop's zone and shows the orders tab. A zone id of 0 gets the out_of_stop title
     * instead of the stop's own title.
     */
    private void showStopOrders(StopInfo stopInfo) {
        stopInfoShown = stopInfo;
        String title;
        if (stopInfo.getZone_id() == 0)
            title = getString(R.string.out_of_stop);
        else
            title = stopInfo.getTitle();
        zoneTitle.setText(title);
        zoneDriversCount.setText(Integer.toString(stopInfo.getDriversCount()));
        ordersAdapter.setFilterMode(BoxAdapter.OrdersFilterMode.ZONE, stopInfo.getZone_id());
        zoneTitleGroup.setVisibility(View.VISIBLE);
        // The icon is set without animation here; driverRegisteredAtStop animates it when the
        // registration later changes.
        changeRegistrationIcon(false);
        switchTab(ORDERS_TAB);
    }

    /**
     * True while the map follows orders and the driver's position. A drag sets it to false, and
     * the fix button sets it back.
     */
    private boolean isMapFixed = true;

    private void hideStopOrders() {
        zoneTitleGroup.setVisibility(View.GONE);
    }

    /**
     * Shows one tab and hides the other two.
     */
    void switchTab(int tab) {
        switch (tab) {
            case STOPS_TAB:
                stopsTab.setVisibility(View.VISIBLE);
                ordersTab.setVisibility(View.GONE);
                mapTab.setVisibility(View.GONE);
                // requestLayout runs after the map group is hidden, so the constraints around it
                // are laid out again.
                mapTab.requestLayout();
                mapNotice.setVisibility(View.GONE);
                // Opening the stops grid scrolls to the first cell of the driver's current zone,
                // when that zone has one.
                StopsAdapter adapter = (StopsAdapter)stopsList.getAdapter();
                if (adapter != null) {
                    ArrayList<Integer> positions = adapter.getZonePositions(adapter.getCurrentZone());
                    if (!positions.isEmpty()) {
                        scrollToCurrentZone(positions.get(0));
                    }
                }
                break;
            case ORDERS_TAB:
                stopsTab.setVisibility(View.GONE);
                ordersTab.setVisibility(View.VISIBLE);
                mapTab.setVisibility(View.GONE);
                mapTab.requestLayout();
                mapNotice.setVisibility(View.GONE);
                break;
            case MAP_TAB:
                stopsTab.setVisibility(View.GONE);
                ordersTab.setVisibility(View.GONE);
                mapTab.setVisibility(View.VISIBLE);
                // The map tab only redraws the overlay; drawMapOverlay decides whether the notice
                // about orders without address shows.
                drawMapOverlay();
                break;
            // Any other value, such as -1 while permits are awaited, hides all three tabs and the
            // notice.
            default:
                stopsTab.setVisibility(View.GONE);
                ordersTab.setVisibility(View.GONE);
                mapTab.setVisibility(View.GONE);
                mapTab.requestLayout();
                mapNotice.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Last location from distanceUpdated. It is null until the first fix, and whether it is set
     * changes how drawMapOverlay frames the map.
     */
    private Location curPos;
    boolean isMapEnabled = false;
    /**
     * Built on the first draw that finds it empty and reused on every later draw.
     */
    private final ArrayList<Polygon> specialZonesPolygons = new ArrayList<>();
    /**
     * Sets the map up once the fragment is added and resumed: tiles, the fix button, drag
     * detection and zoom buttons. isMapEnabled is set before the first draw, because
     * drawMapOverlay returns early while it is false. Zoom 14 is set after that draw.
     */
    private void initMap() {
        if (!isAdded() || !isResumed())
            return;
        MainMaterialActivity act = (MainMaterialActivity)getActivity();
        if (act == null)
            return;
        Log.d("TADRIVER", "init map");
        // The service must be present here, because its tile server flag is read without a check.
        CommonFunctions.initMap(act, mapView, act.talmefenService.isOurTileServerAvailable());
        fixMapButton = rootView.findViewById(R.id.ibFixMap);
        if (fixMapButton != null) {
            fixMapButton.setOnClickListener((v) -> {
                if (isMapFixed == false) {
                    isMapFixed = true;
                    fixMapButton.setIconResource(R.drawable.ic_fix_map_24dp);
                    drawMapOverlay(ordersAdapter.getCurrentOrders());
                }
            });
        }
        mapController = (MapController) mapView.getController();
        // A drag, meaning a move between finger down and up, turns off map following and changes
        // the fix icon; a plain tap leaves following on. Returning false lets the map handle the
        // gesture itself.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            boolean isDown = false;
            boolean isMoved = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    isDown = true;
                if(event.getAction() == MotionEvent.ACTION_MOVE && isDown)
                {
                    isMoved = true;
                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if (isMoved) {
                        isMapFixed = false;
                        fixMapButton.setIconResource(R.drawable.ic_no_fix_map_24dp);
                    }
                    isMoved = false;
                    isDown = false;
                }
                return false;
            }
        });
        // Each zoom button zooms by one level and redraws the overlay.
        View bMapZoomIn = rootView.findViewById(R.id.bMapZoomIn);
        if (bMapZoomIn != null)
            bMapZoomIn.setOnClickListener((v) -> {
                if (mapController != null) {
                    mapController.zoomIn();
                    drawMapOverlay(ordersAdapter.getCurrentOrders());
                }
            });
        View bMapZoomOut = rootView.findViewById(R.id.bMapZoomOut);
        if (bMapZoomOut != null)
            bMapZoomOut.setOnClickListener((v) -> {
                if (mapController != null) {
                    mapController.zoomOut();
                    drawMapOverlay(ordersAdapter.getCurrentOrders());
                }
            });
        View tvOSMCredits = rootView.findViewById(R.id.tvOSMCredits);
        if (tvOSMCredits != null) {
            ((TextView)tvOSMCredits).setMovementMethod(LinkMovementMethod.getInstance());
        }
        isMapEnabled = true;
        drawMapOverlay(ordersAdapter.getCurrentOrders());
        mapController.setZoom(14);
    }

    /**
     * Redraws with the orders ordersAdapter currently shows, so the map follows the active filter.
     */
    void drawMapOverlay() {
        drawMapOverlay(ordersAdapter.getCurrentOrders());
    }
    /**
     * Rebuilds the map overlays: special zone polygons, one marker per distinct pickup point, a
     * marker for the driver, and the camera framing when the map is fixed. Returns early while the
     * map view is missing, the fragment is not resumed or the map is not enabled.
     */
    private void drawMapOverlay(ArrayList<Order> order_list) {
        if (mapView == null)
            return;
        if (!isAdded() || !isResumed())
            return;
        if (!isMapEnabled)
            return;
        ArrayList<OverlayItem> overlayItemArray = new ArrayList<>();
        ArrayList<GeoPoint> points = new ArrayList<>();
        // The overlays are cleared before the activity check, so each path past this point starts
        // from an empty map.
        mapView.getOverlays().clear();
        MainMaterialActivity act = (MainMaterialActivity)getActivity();
        if (act == null)
            return;

        // Zone polygons are built only when the cache is empty. Each ring is copied and closed by
        // appending its first point again, and a zone with no points is skipped. The fill is
        // translucent and the outline width is zero.
        if (act.talmefenService != null && specialZonesPolygons.size() == 0) {
            SparseArray<SpecialZoneGeometry> geometry = act.talmefenService.getSpecialZoneGeometry();
            for (int j = 0; j < geometry.size(); j++) {
                SpecialZoneGeometry zone_geometry = geometry.valueAt(j);
                ArrayList<GeoPoint> currentLinePoints = new ArrayList<>(zone_geometry.zone_geometry.geometry);
                if (currentLinePoints.size() == 0)
                    continue;
                currentLinePoints.add(zone_geometry.zone_geometry.geometry.get(0));
                try {
                    Polygon currentLine = new Polygon();
                    currentLine.getFillPaint().setColor(Color.argb(50, 219, 167, 44));
                    currentLine.getOutlinePaint().setStrokeWidth(0.0f);
                    currentLine.setPoints(currentLinePoints);
                    currentLine.setTitle(zone_geometry.title);
                    specialZonesPolygons.add(currentLine);
                } catch (NullPointerException e) {
                    return;
                }
            }
        }
        if (specialZonesPolygons.size() > 0)
            mapView.getOverlays().addAll(specialZonesPolygons);

        // Make map centered at the current location
        double minLat = 80d;
        double maxLat = -80d;
        double minLon = 180d;
        double maxLon = -180d;
        double nearestOrderLat = 0d, nearestOrderLon = 0d;
        // nearestOrderDist starts at 50000. An order replaces it only when its distance is
        // positive and below the current best, and only when a position is known.
        float nearestOrderDist = 50000;
        boolean orders_without_address = false;
        // With a position, the bounds start at it. Without one they start inverted, min above max,
        // so the first order coordinate becomes both bounds. For example, a single order at 55.1,
        // 37.6 leaves both latitude bounds at 55.1 and both longitude bounds at 37.6.
        if (curPos != null) {
            minLat = maxLat = curPos.getLatitude();
            minLon = maxLon = curPos.getLongitude();
        }
        for (Order ord:order_list) {
            // An order is placed on the map only if it has an address whose first latitude is
            // nonzero; any other order sets orders_without_address, which shows the map notice.
            if (ord.addresses.size() > 0 && ord.addresses.get(0).lat != 0d) {
                Address a = ord.addresses.get(0);
                GeoPoint point = new GeoPoint(a.lat, a.lon);
                if (curPos != null && ord.distance_to_get > 0 && ord.distance_to_get < nearestOrderDist) {
                    nearestOrderDist = ord.distance_to_get;
                    nearestOrderLat = a.lat;
                    nearestOrderLon = a.lon;
                }
                // With a position, only orders closer than 2000 widen the bounds; without one,
                // every placed order does.
                if (ord.distance_to_get < 2000 || curPos == null) {
                    if (a.lat < minLat)
                        minLat = a.lat;
                    if (a.lat > maxLat)
                        maxLat = a.lat;
                    if (a.lon < minLon)
                        minLon = a.lon;
                    if (a.lon > maxLon)
                        maxLon = a.lon;
                }
                // Orders at the same point share one type 1 marker that collects them all; the
                // driver's marker is type 0 and holds no orders.
                if (points.contains(point)) {
                    for (int i = 0; i < overlayItemArray.size(); i++) {
                        if (overlayItemArray.get(i).getPoint().equals(point)) {
                            ((MapPointInfo) overlayItemArray.get(i)).addOrder(ord);
                        }
                    }
                }
                else {
                    points.add(point);
                    MapPointInfo overlayItem = new MapPointInfo(getContext(), "", "",
                            point, 1);
                    overlayItem.addOrder(ord);
                    overlayItemArray.add(overlayItem);
                }
            }
            else {
                orders_without_address = true;
            }
        }
        if(curPos != null) {
            GeoPoint point = new GeoPoint(curPos.getLatitude(), curPos.getLongitude());
            MapPointInfo overlayItem = new MapPointInfo(getContext(), "", "",
                    point, 0);
            overlayItemArray.add(overlayItem);
        }
        // Framing happens only while the map is fixed, so after a drag later redraws keep the view
        // the driver moved to.
        if (isMapFixed) {
            if (curPos == null) {
                // Without a position, several orders are framed by their bounding box. With a
                // single order, maxLat and maxLon are that order's coordinates; with no order
                // address the bounds stay inverted and the map stays where it is.
                if (order_list.size() > 1) {
                    try {
                        BoundingBox b = new BoundingBox(maxLat, maxLon, minLat, minLon);
                        mapView.zoomToBoundingBox(b, true);
                    } catch (IllegalArgumentException e) {
                        float lat = -1f;
                        float lon = -1f;
                        if (curPos != null) {
                            lat = (float) curPos.getLatitude();
                            lon = (float) curPos.getLongitude();
                        }
                        CustomExceptionHandler.sendToServer(getContext(), String.format(Locale.getDefault(), "Wrong map bounding box parameters %.2f, %.2f, %.2f, %.2f, current position %.2f, %.2f", maxLat, maxLon, minLat, minLon, lat, lon), false);
                    }
                } else if (maxLat >= minLat)
                    mapController.animateTo(new GeoPoint(maxLat, maxLon));
            } else {
                // A nearby order, closer than 2000, gives a box centred on the driver that is
                // large enough for the farthest included point on each axis. For example, a driver
                // at latitude 55.00 with bounds from 54.98 to 55.03 gives a half-height of 0.03
                // and a box from 54.97 to 55.03.
                if (nearestOrderDist < 2000) {
                    double latDiff = Math.max(Math.abs(curPos.getLatitude() - minLat), Math.abs(curPos.getLatitude() - maxLat));
                    double lonDiff = Math.max(Math.abs(curPos.getLongitude() - minLon), Math.abs(curPos.getLongitude() - maxLon));
                    BoundingBox b = new BoundingBox(curPos.getLatitude() + latDiff, curPos.getLongitude() + lonDiff,
                            curPos.getLatitude() - latDiff, curPos.getLongitude() - lonDiff);
                    mapView.zoomToBoundingBox(b, true);
                } else if (nearestOrderDist < 20000) {
                    // A nearest order between 2000 and 20000 gives a box centred on the driver
                    // that just reaches that order.
                    double latDiff = Math.abs(curPos.getLatitude() - nearestOrderLat);
                    double lonDiff = Math.abs(curPos.getLongitude() - nearestOrderLon);
                    BoundingBox b = new BoundingBox(curPos.getLatitude() + latDiff, curPos.getLongitude() + lonDiff,
                            curPos.getLatitude() - latDiff, curPos.getLongitude() - lonDiff);
                    mapView.zoomToBoundingBox(b, true);
                } else {
                    // With no order closer than 20000, the map only centres on the driver at its
                    // current zoom.
                    GeoPoint point = new GeoPoint(curPos.getLatitude(), curPos.getLongitude());
                    mapController.animateTo(point);
                }
            }
        }
        // Tapping an order marker opens a dialog listing its orders with their own BoxAdapter.
        // That adapter shares listAdapterCallbacks with the main list, so choosing an order works
        // the same way. A tap on the driver's marker is consumed without action.
        ItemizedOverlayWithFocus<OverlayItem> overlay = new ItemizedOverlayWithFocus<>(act, overlayItemArray, new org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                MapPointInfo mpi = (MapPointInfo) item;
                if (mpi.getType() == 1) {
                    // Without a service no dialog is shown; the activity is asked to bind the
                    // service instead.
                    if (act.talmefenService == null) {
                        act.bindService(act.serviceIntent, act.sConn, Context.BIND_AUTO_CREATE);
                        return true;
                    }
                    ArrayList<Order> orderList = mpi.getOrders();
                    AlertDialog.Builder adb = new AlertDialog.Builder(act);
                    LayoutInflater li = LayoutInflater.from(act);
                    View view = li.inflate(R.layout.dialog_order_list, null, false);
                    RecyclerView orders_list_box = view.findViewById(R.id.lvOrders);
                    Context context = getContext();
                    orders_list_box.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                    BoxAdapter list_adapter = new BoxAdapter(act, getParentFragmentManager(), orderList, listAdapterCallbacks);
                    list_adapter.setHasStableIds(true);
                    orders_list_box.setAdapter(list_adapter);
                    list_adapter.sortList();
                    // mapListDialog is kept while the dialog is open so onOrderChosen can close
                    // it; the dismiss listener clears it.
                    adb.setOnDismissListener((di) -> {
                        mapListDialog = null;
                    });
                    adb.setView(view);
                    mapListDialog = adb.create();
                    mapListDialog.show();
                }
                return true;
            }

            // Long presses are consumed without action.
            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                return true;
            }
        });
        mapView.getOverlays().add(overlay);
        mapView.invalidate();
        // The notice shows only when the map tab is the visible one.
        if (orders_without_address && mapTab.getVisibility() == View.VISIBLE) {
            mapNotice.setVisibility(View.VISIBLE);
        }
        else
            mapNotice.setVisibility(View.GONE);
    }

    /**
     * Switches between waiting for permits and the normal lists. Nothing changes while GPS is off.
     * Waiting hides the filters, all tabs and the status button, and shows the waiting text.
     */
    void togglePermitsWaiting(boolean waiting, boolean gps_turned_on) {
        if (!gps_turned_on)
            return;
        if (waiting) {
            filterGroup.setVisibility(View.GONE);
            switchTab(-1);

            hideWaitButton();
            permitsWaiting.setVisibility(View.VISIBLE);
            MainMaterialActivity act = (MainMaterialActivity)getActivity();
            // When permit requests are pending and the photo fragment preference is set, the
            // parent fragment shows its photo fragment.
            if (act != null && !act.talmefenService.permitRequests.isEmpty()) {
                if (act.sPref.getBoolean("is_photo_fragment_shown", false)) {
                    MainFragment mf = (MainFragment) getParentFragment();
                    if (mf != null)
                        mf.showPhotoFragment();
                }
            }
        }
        else {
            // The view and default filter are chosen only when the filters come back from hidden,
            // so ordinary updates do not move the driver away from the chosen view. That choice is
            // the stops grid when the service has any stops, the list otherwise.
            if (filterGroup.getVisibility() != View.VISIBLE) {
                filterGroup.setVisibility(View.VISIBLE);
                MainMaterialActivity act = (MainMaterialActivity) getActivity();
                if (act != null) {
                    ArrayList<StopsList> stops = act.talmefenService.getStopsInfo();
                    if (stops.isEmpty())
                        switchViewMode(ViewMode.LIST, true);
                    else
                        switchViewMode(ViewMode.STOPS, true);
                }
                switchDefaultFilteringMode();
            }
            // Outside the waiting state, the status button is restored on every call.
            showWaitButton();
            permitsWaiting.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the service's orders change. It leaves the permit waiting state, loads the new
     * orders, redraws the three count badges, redraws the map when it is enabled and refreshes the
     * stops without a rebuild. requireParentFragment needs the parent to be a MainFragment.
     */
    @Override
    public void ordersListChanged(MainMaterialActivity act) {
        if (!isAdded())
            return;
        MainFragment mf = (MainFragment)requireParentFragment();
        togglePermitsWaiting(false, mf.isGPSTurnedOn());
        if (ordersAdapter == null)
            return;
        if (act.talmefenService == null)
            return;
        ArrayList<Order> orders = act.talmefenService.getCurrentOrders();
        ordersAdapter.setOrdersList(orders);
        // A badge with a positive count gets its filter colour on white; a zero or missing count
        // uses the theme's surface colours. For example, three own orders draw a 3 in
        // filter_indicator_mine on white.
        HashMap<BoxAdapter.OrdersFilterMode, Integer> filteredCounts = ordersAdapter.getFilteredCounts();
        if (getContext() != null && filteredCounts != null) {
            TypedValue tv = new TypedValue();
            act.getTheme().resolveAttribute(R.attr.colorOnSurface, tv, true);
            int text_color = tv.data;
            act.getTheme().resolveAttribute(R.attr.colorSurfaceVariant, tv, true);
            int bg_color = tv.data;
            if (filterMineButton != null) {
                Integer count = filteredCounts.get(BoxAdapter.OrdersFilterMode.MINE);
                if (count == null)
                    count = 0;
                int mine_text_color = count > 0 ? ContextCompat.getColor(getContext(), R.color.filter_indicator_mine) : text_color;
                int mine_bg_color = count > 0 ? Color.WHITE : bg_color;
                CountDrawable mineDrawable = new CountDrawable(getContext(), mine_text_color, mine_bg_color, count);
                filterMineButton.setIcon(mineDrawable);
            }
            if (filterNewButton != null) {
                Integer count = filteredCounts.get(BoxAdapter.OrdersFilterMode.NEW);
                if (count == null)
                    count = 0;
                int new_text_color = count > 0 ? ContextCompat.getColor(getContext(), R.color.filter_indicator_new) : text_color;
                int new_bg_color = count > 0 ? Color.WHITE : bg_color;
                CountDrawable newDrawable = new CountDrawable(getContext(), new_text_color, new_bg_color, count);
                filterNewButton.setIcon(newDrawable);
            }
            if (filterDeferredButton != null) {
                Integer count = filteredCounts.get(BoxAdapter.OrdersFilterMode.DEFERRED);
                if (count == null)
                    count = 0;
                // The deferred badge takes its colour from the theme attribute deferredFrameTint
                // rather than from a colour resource.
                act.getTheme().resolveAttribute(R.attr.deferredFrameTint, tv, true);
                int deferred_text_color = count > 0 ? tv.data : text_color;
                int deferred_bg_color = count > 0 ? Color.WHITE : bg_color;
                CountDrawable deferredDrawable = new CountDrawable(getContext(), deferred_text_color, deferred_bg_color, count);
                filterDeferredButton.setIcon(deferredDrawable);
            }
        }
        if (isMapEnabled)
            drawMapOverlay(ordersAdapter.getCurrentOrders());
        stopsChanged(act, false);
    }

    /**
     * Has no body, so a finished order triggers no action here.
     */
    void orderFinished(MainMaterialActivity act, long orderId) {
    }

    /**
     * Time of the last distance recalculation, in the units of getTimestampWithTimeCorrection.
     */
    private long lastDistanceRecalcTime = 0;
    /**
     * Stores the new position, recalculates distances at most once per interval of more than 5
     * timestamp units, shows the speed and redraws the map. getSpeed is in metres per second, so
     * multiplying by 3.6 gives km/h, truncated: 10 m/s shows 36.
     */
    @Override
    public void distanceUpdated(MainMaterialActivity act, Location loc) {
        curPos = loc;
        if (act.talmefenService != null && (act.talmefenService.getTimestampWithTimeCorrection() - lastDistanceRecalcTime) > 5) {
            lastDistanceRecalcTime = act.talmefenService.getTimestampWithTimeCorrection();
            if (ordersAdapter != null && curPos != null) {
                ordersAdapter.recalcDistances();
            }
        }
        if (tvSpeedInfo != null)
            tvSpeedInfo.setText(String.valueOf((int)(loc.getSpeed() * 3.6f)));
        if (isMapEnabled && ordersAdapter != null)
            drawMapOverlay(ordersAdapter.getCurrentOrders());
    }

    /**
     * Swaps one order object for another in the list.
     */
    @Override
    public void changeOrderType(Order order, Order replacement) {
        ordersAdapter.replaceItem(order, replacement);
    }

    /**
     * Reloads the list from the service only when the service's current orders still contain the
     * given id; otherwise the list is left as it is.
     */
    @Override
    public void orderCanceled(MainMaterialActivity act, long orderId) {
        ArrayList<Order> orders = act.talmefenService.getCurrentOrders();
        boolean found_current = false;
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).id == orderId) {
                found_current = true;
                break;
            }
        }
        if (!found_current)
            return;
        ordersAdapter.setOrdersList(orders);
    }

    /**
     * After an order is taken, the row selection is cleared, the row is redrawn and the list
     * switches to the MINE filter, where the order now belongs.
     */
    @Override
    public void orderTaken(Order order) {
        ordersAdapter.selected_order_id = 0;
        ordersAdapter.orderChanged(order);
        filterToggleGroup.check(R.id.filterMine);
        switchFilterMode(BoxAdapter.OrdersFilterMode.MINE);
    }

    @Override
    public void orderStatus(Order order) {
        ordersAdapter.orderChanged(order);
    }

    /**
     * State of the open choose-time dialog, filled by onChooseTimeDialogShow;
     * onChooseTimeDialogClose clears the text view and the dialog.
     */
    private TextView chooseTimeTimerText;
    private AlertDialog chooseTimeDialog;
    private Order chooseTimeOrder;
    private TimerStrThread timerStrThread;
    /**
     * A status of 1 for the selected order, matched on id, exchange provider and member id
     * together, closes the open choose-time dialog and shows the reserved toast. Afterwards the
     * adapter's reserved order is updated with the three ids.
     */
    @Override
    public void reserveOrderStatus(int status, long order_id, int exchange_id, long member_id) {
        if (ordersAdapter == null)
            return;
        if (status == 1 && ordersAdapter.selected_order != null && ordersAdapter.selected_order.id == order_id && ordersAdapter.selected_order.exchange_provider == exchange_id &&
                ordersAdapter.selected_order.member_id == member_id) {
            if (chooseTimeDialog != null && chooseTimeDialog.isShowing()) {
                chooseTimeDialog.dismiss();
                Activity activity = getActivity();
                if (activity == null)
                    return;
                Context context = activity.getApplicationContext();
                if (context == null)
                    return;
                Toast.makeText(context, R.string.reserved_str, Toast.LENGTH_LONG).show();
            }
        }
        Log.d("TADRIVER", "reserve order status " + status);
        ordersAdapter.updateReservedOrder(order_id, exchange_id, member_id);
    }

    /**
     * Ignores results for any order other than the one in the open choose-time dialog, matched on
     * all three ids. Error code 0 closes the dialog with the reserved toast; any other code shows
     * wait_seconds and restarts the countdown.
     */
    @Override
    public void orderReserved(long order_id, int exchange_provider, long member_id, int error_code, int wait_seconds) {
        if (chooseTimeOrder == null || chooseTimeOrder.id != order_id || chooseTimeOrder.exchange_provider != exchange_provider ||
                chooseTimeOrder.member_id != member_id)
            return;
        if (chooseTimeDialog != null && chooseTimeDialog.isShowing()) {
            if (error_code == 0) {
                chooseTimeDialog.dismiss();
                Activity activity = getActivity();
                if (activity == null)
                    return;
                Context context = activity.getApplicationContext();
                if (context == null)
                    return;
                Toast.makeText(context, R.string.reserved_str, Toast.LENGTH_LONG).show();
            } else {
                try {
                    if (chooseTimeTimerText != null)
                        chooseTimeTimerText.setText(String.valueOf(wait_seconds));
                    // The previous countdown thread is interrupted before a new one starts, so
                    // only one thread writes to the timer text. Any exception here ends the call
                    // quietly.
                    if (timerStrThread != null)
                        timerStrThread.interrupt();
                    timerStrThread = new TimerStrThread(chooseTimeTimerText, wait_seconds);
                    timerStrThread.start();
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    @Override
    public void takeOrderCancel() {
        ordersAdapter.selected_order_id = 0;
    }

    /**
     * Callbacks shared by the main orders adapter and the map dialog adapters. They forward order
     * actions to the parent MainFragment and track the choose-time dialog.
     */
    private final BoxAdapter.Callbacks listAdapterCallbacks = new BoxAdapter.Callbacks() {
        @Override
        public void onChooseTimeDialogShow(Order order, AlertDialog dialog, TextView timer) {
            chooseTimeTimerText = timer;
            chooseTimeDialog = dialog;
            chooseTimeOrder = order;
        }

        // Stops the countdown thread and waits for it to end before the text view reference is
        // dropped, then tells the server to release the reservation. For order 42 from provider 3
        // and member 7 the message is "unreserve_order 42 3 7".
        @Override
        public void onChooseTimeDialogClose(Order order) {
            if (timerStrThread != null) {
                timerStrThread.interrupt();
                try {
                    timerStrThread.join();
                } catch (InterruptedException e) {
                }
            }
            MainMaterialActivity act = (MainMaterialActivity) getActivity();
            if (act != null && act.talmefenService != null && act.talmefenService.isConnected())
                act.talmefenService.sendMessage("unreserve_order " + order.id + " " + order.exchange_provider + " " + order.member_id);
            chooseTimeTimerText = null;
            chooseTimeDialog = null;
        }

        // Choosing an order closes the map's order dialog first; only a choice made from a list
        // asks the parent to show the order.
        @Override
        public void onOrderChosen(Order order, boolean fromList) {
            if (mapListDialog != null && mapListDialog.isShowing()) {
                mapListDialog.dismiss();
                mapListDialog = null;
            }
            if (fromList && getParentFragment() != null)
                ((MainFragment)getParentFragment()).showCurrentOrder(order.id);
        }

        @Override
        public void onConfirmOrder(Order order, int minutes, boolean confirm_only) {
            if (getParentFragment() != null)
                ((MainFragment)getParentFragment()).confirmOrder(order, minutes, confirm_only);
        }

        @Override
        public void onSpecifyOrderTime(Order order, int minutes) {
            if (getParentFragment() != null)
                ((MainFragment)getParentFragment()).specifyTime(order, minutes);
        }
    };

    /**
     * Hides the status button when this kind of order starts.
     */
    void bordurOrderStarted() {
        fabCurbAndBusy.hide();
    }

    /**
     * Connects the fragment to the service's data. It registers with the parent, builds a new
     * BoxAdapter from the service's current orders, rebuilds the stops grid and opens any order
     * waiting in takeOrderId. Then it picks the default filter, sets up the map and applies the
     * permit waiting state. The last line reads the service without a check, so the service must
     * be present.
     */
    void onServiceConnected(MainMaterialActivity act) {
        MainFragment mf = (MainFragment)requireParentFragment();
        mf.setCurrentOrdersList(this);
        if (act.talmefenService != null) {
            act.talmefenService.setOrdersListShown(true);
            ordersAdapter = new BoxAdapter(act, getParentFragmentManager(), act.talmefenService.getCurrentOrders(), listAdapterCallbacks);
            ordersAdapter.setHasStableIds(true);
            if (ordersList != null) {
                ordersList.setAdapter(ordersAdapter);
                // ordersListChanged needs ordersAdapter set, so it runs only after the adapter is
                // attached.
                ordersListChanged(act);
                // Every order is flagged as having a changed distance, and the whole list is
                // redrawn.
                for (Order ord:act.talmefenService.getCurrentOrders())
                    ord.distance_changed = true;
                ordersAdapter.notifyDataSetChanged();
            }
            stopsChanged(act, true);
            // A pending order is shown 50 ms later, and takeOrderId is reset to -1 at once, so it
            // opens only once.
            if (act.takeOrderId != -1) {
                long takeOrderId = act.takeOrderId;
                handler.postDelayed(() -> mf.showCurrentOrder(takeOrderId),50);
                act.takeOrderId = -1;
            }
            switchDefaultFilteringMode();
        }
        initMap();
        togglePermitsWaiting(act.talmefenService.isPermitsWaitingForConfirmation, mf.isGPSTurnedOn());
    }

    /**
     * Refreshes the stops grid from the service. force_rebuild, or a grid without an adapter,
     * builds a new StopsAdapter; otherwise the existing one is updated in place and the changed
     * stops flash.
     */
    @Override
    public void stopsChanged(MainMaterialActivity act, boolean force_rebuild) {
        if (act.talmefenService == null)
            return;
        Log.d("TADRIVER", "stops msg");
        ArrayList<StopsList> stops = act.talmefenService.getStopsInfo();
        boolean stops_shown = stops.size() > 0;
        // Acts only when stops appear or disappear. The mode picker is rebuilt with or without the
        // stops mode, and newly appearing stops make the grid the default view for NEW again.
        if (stops_shown != isStopsShown) {
            ViewModesListAdapter ml = setupViewModesListAdapter(stops_shown);
            if (ml != null) {
                if (viewMode != null)
                    ml.setSelected(viewMode);
                modesList.setAdapter(ml);
            }
            isStopsShown = stops_shown;
            if (stops_shown)
                showStopsDefault = true;
        }
        if (stopsList != null) {
            if (!force_rebuild && stopsList.getAdapter() != null) {
                StopsAdapter adapter = (StopsAdapter) stopsList.getAdapter();
                // updateInfo returns the adapter positions whose orders changed; these flash 500
                // ms later. Cells that are off screen have no view holder and are skipped.
                ArrayList<Integer> changed_orders = adapter.updateInfo(stops);
                if (!changed_orders.isEmpty()) {
                    // Flash the stops whose orders changed
                    handler.postDelayed(() -> {
                        for (Integer pos: changed_orders) {
                            StopsAdapter.ViewHolder holder = (StopsAdapter.ViewHolder)stopsList.findViewHolderForAdapterPosition(pos);
                            if (holder != null && !holder.isOrdersAnimating()) {
                                holder.setOrdersAnimating(true);
                                View bg = holder.getBackgroundView();
                                View orders_info_bg = holder.getOrdersBG();
                                if (bg == null || orders_info_bg == null)
                                    continue;
                                // The cell background fades from transparent to amber and back:
                                // 500 ms per pass, five repeats in reverse mode, so six passes and
                                // about 3 s in all, ending on transparent. isOrdersAnimating keeps
                                // a second flash from starting on a cell that is still flashing.
                                ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluatorCompat(),
                                        Color.TRANSPARENT,
                                        0xffdba72c
                                );
                                colorAnim.setDuration(500);
                                colorAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                                colorAnim.setRepeatCount(5);
                                colorAnim.setRepeatMode(ValueAnimator.REVERSE);
                                colorAnim.addUpdateListener((a) -> {
                                    bg.setBackgroundColor((Integer) a.getAnimatedValue());
                                });
                                // The orders badge background is saved before the flash clears it,
                                // and restored on end or cancel. A background that is not a plain
                                // colour is restored as 0, which is transparent.
                                Drawable orders_bg = orders_info_bg.getBackground();
                                int finalOrderIconBGColor = orders_bg instanceof ColorDrawable
                                        ? ((ColorDrawable) orders_bg).getColor() : 0;
                                colorAnim.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(@NonNull Animator animation) {
                                        orders_info_bg.setBackgroundColor(Color.TRANSPARENT);
                                    }

                                    @Override
                                    public void onAnimationEnd(@NonNull Animator animation) {
                                        bg.setBackgroundColor(Color.TRANSPARENT);
                                        orders_info_bg.setBackgroundColor(finalOrderIconBGColor);
                                        holder.setOrdersAnimating(false);
                                    }

                                    @Override
                                    public void onAnimationCancel(@NonNull Animator animation) {
                                        bg.setBackgroundColor(Color.TRANSPARENT);
                                        orders_info_bg.setBackgroundColor(finalOrderIconBGColor);
                                        holder.setOrdersAnimating(false);
                                    }

                                    @Override
                                    public void onAnimationRepeat(@NonNull Animator animation) {

                                    }
                                });
                                colorAnim.start();
                            }
                        }
                    }, 500);
                }
            }
            else {
                // selected_schema 1 selects the night style; tapping a stop calls showStopOrders.
                StopsAdapter adapter = new StopsAdapter(stops, act.talmefenService.getDriver_zone_id(), act, act.selected_schema == 1,
                        this::showStopOrders);
                StopsAdapter.SpanSize sizeLookup = new StopsAdapter.SpanSize(adapter, stopsSpan);
                GridLayoutManager glm = (GridLayoutManager)stopsList.getLayoutManager();
                if (glm != null) {
                    glm.setSpanSizeLookup(sizeLookup);
                }
                stopsList.setAdapter(adapter);
                // The scroll to the driver's zone runs 500 ms after the new adapter is set.
                handler.postDelayed(() -> {
                    ArrayList<Integer> positions = adapter.getZonePositions(adapter.getCurrentZone());
                    if (!positions.isEmpty()) {
                        scrollToCurrentZone(positions.get(0));
                    }
                }, 500);

                // The view switches to the stops grid only on a forced rebuild, with the NEW
                // filter active and stops present.
                if (force_rebuild && ordersAdapter.getFilterMode() == BoxAdapter.OrdersFilterMode.NEW && stops_shown)
                    switchViewMode(ViewMode.STOPS, true);
            }
        }
    }

    /**
     * Runs when the driver's stop registration changes. If the zone differs from the one the grid
     * marks, the cells of both zones are redrawn. The grid scrolls to the new zone after 500 ms,
     * and 200 ms after that the new zone's frames blink.
     */
    @Override
    public void driverRegisteredAtStop(MainMaterialActivity act, long driver_id, String driver_name) {
        if (act.talmefenService == null)
            return;
        StopsAdapter adapter = (StopsAdapter)stopsList.getAdapter();
        if (adapter != null) {
            long currentZone = adapter.getCurrentZone();
            long newZone = act.talmefenService.getDriver_zone_id();
            if (currentZone != newZone) {
                adapter.setCurrentZone(newZone);
                for (Integer pos: adapter.getZonePositions(currentZone))
                    adapter.notifyItemChanged(pos);
                final ArrayList<Integer> positions = adapter.getZonePositions(newZone);
                for (Integer pos: positions)
                    adapter.notifyItemChanged(pos);
                handler.postDelayed(() -> {
                    if (!positions.isEmpty()) {
                        scrollToCurrentZone(positions.get(0));
                    }
                    handler.postDelayed(() -> {
                        for (Integer pos: positions) {
                            // Each blink fades the frame from invisible to opaque over 500 ms; a
                            // repeat count of 2 gives three runs.
                            AlphaAnimation animation = new AlphaAnimation(0f, 1);
                            animation.setRepeatCount(2);
                            animation.setDuration(500);
                            StopsAdapter.ViewHolder holder = (StopsAdapter.ViewHolder)stopsList.findViewHolderForAdapterPosition(pos);
                            if (holder == null)
                                continue;
                            View zoneFrame = holder.getCurrentZoneFrame();
                            if (zoneFrame == null)
                                continue;
                            zoneFrame.startAnimation(animation);
                        }
                    }, 200);
                }, 500);
            }
        }
        // An open stop's check-in button is redrawn with animation, since its registration state
        // may have changed.
        if (stopInfoShown != null)
            changeRegistrationIcon(true);
    }

    /**
     * Smoothly scrolls the stops grid to the given adapter position using the adapter's
     * CenterSmoothScroller.
     */
    private void scrollToCurrentZone(int position) {
        RecyclerView.LayoutManager lm = stopsList.getLayoutManager();
        if (lm != null) {
            RecyclerView.SmoothScroller smoothScroller = new StopsAdapter.CenterSmoothScroller(stopsList.getContext());
            smoothScroller.setTargetPosition(position);
            lm.startSmoothScroll(smoothScroller);
        }
    }

    /**
     * Updates a stop's driver count in the grid and, when that stop is open, in its header.
     */
    @Override
    public void stopInfoChanged(long zone_id, int drivers_count) {
        StopsAdapter adapter = (StopsAdapter) stopsList.getAdapter();
        if (adapter != null)
            adapter.updateDriverCount(zone_id, drivers_count);
        if (stopInfoShown != null && stopInfoShown.getZone_id() == zone_id) {
            zoneDriversCount.setText(Integer.toString(drivers_count));
        }
    }

    /**
     * True while the fragment is at least started, that is started or resumed.
     */
    @Override
    public boolean isActive() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /**
     * One Handler carries all delayed work; switchWorkingStatus removes only animateWaiting from
     * it.
     */
    private final Handler handler = new Handler();

    private boolean waiting_switch = false;
    /**
     * Alternates two waiting images every 1000 ms and reschedules itself until switchWorkingStatus
     * removes it.
     */
    private final Runnable animateWaiting = new Runnable() {
        @Override
        public void run() {
            waiting_switch = !waiting_switch;
            if (waiting_switch)
                fabCurbAndBusy.setImageResource(R.drawable.ic_waiting_1);
            else
                fabCurbAndBusy.setImageResource(R.drawable.ic_waiting_2);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Closes the mode picker when a touch lands outside it, by comparing the touch's raw position
     * with the card's global visible rect.
     */
    void onTouchEvent(MotionEvent ev) {
        if (!isAdded())
            return;
        if (modeListContainer.getVisibility() != View.VISIBLE)
            return;
        Rect container_rect = new Rect();
        modeListContainer.getGlobalVisibleRect(container_rect);
        if (!container_rect.contains((int)ev.getRawX(), (int)ev.getRawY()))
            modeListContainer.setVisibility(View.GONE);
    }

    /**
     * Redraws one order's row and refreshes the stops in place, so their order counts can flash.
     */
    @Override
    public void orderChanged(Order order) {
        ordersAdapter.orderChanged(order);
        MainMaterialActivity act = (MainMaterialActivity) getActivity();
        if (act != null)
            stopsChanged(act, false);
    }

}
