/*
 * Shows incoming new-order offers in a dialog-style screen: the driver can take an order, cancel
 * it, or close the whole queue. Order identifiers arrive through the launching intent and later
 * through onNewIntent, and wait in a queue. Once TalmefenService is bound, pollNextOrder turns the
 * next identifier into an Order, and showOrderInfo renders it. Opening the time-button panel sends
 * reserve_order to the server, and the reply in onServerMessage can start a countdown. Taking,
 * cancelling and closing all go through the service. Service callbacks such as onOrdersListChanged
 * prune the queue and re-render it. showOrderInfo reads orderShown and talmefenService without
 * null checks, so it may only run after a successful pollNextOrder while the service is bound.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.transition.TransitionManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import ru.talmefen.tadriver.nonmarket.databinding.NewOrderDialogBinding;

/**
 * Fields used below but not declared here, such as talmefenService, sPref, sConn, serviceIntent,
 * Login, Password, inKioskMode and selected_schema, are inherited from the superclass.
 */
public class NewOrderNotificationActivity extends ModActivity {
    /**
     * The autotake countdown starts from this many seconds measured from the order's receive_time.
     * For example, an order received 10 seconds ago starts at 15.
     */
    private static final long AUTOTAKE_TIMEOUT_SEC = 25L;
    private NewOrderDialogBinding binding;
    /**
     * Null until the first pollNextOrder succeeds. Most handlers below dereference it directly.
     */
    private Order orderShown;
    /**
     * pollNextOrder sets this to true and showOrderInfo clears it at its end. Timer setup
     * therefore runs once per newly shown order, not on every refresh of the same order.
     */
    private boolean isAnotherOrder;
    /**
     * Unit whose boarding-time buttons are currently built. It is compared by reference to decide
     * whether the buttons must be rebuilt.
     */
    private TAUnit currentUnit;
    /**
     * At most one countdown is tracked. The reference is cleared when a non-autotake countdown
     * finishes or when the code interrupts it.
     */
    private CountdownToZeroThread timerThread;
    /**
     * Holds only orders not yet shown. The order on screen is not in the queue, which is why the
     * counters display size() + 1.
     */
    private LinkedList<OrderIdentificationInfo> ordersToShow;
    private PlayRecordButtonDelegate playRecordButtonDelegate;
    /**
     * True when the running countdown came from a reservation reply rather than from the order's
     * driver_time. Closing the panel stops only that kind of countdown.
     */
    private boolean isTimerModeSelect = false;
    /**
     * Recording id currently loaded into playRecordButtonDelegate. A matching id avoids recreating
     * the delegate.
     */
    private long recordId = 0;
    /**
     * Correction mode of the previous showOrderInfo call. The correction layout changes are
     * applied only when switching into that mode.
     */
    private boolean needCorrectionMode = false;
    /**
     * Shared by every countdown this screen starts, whatever its source.
     */
    CountdownToZeroThread.Callback timerCallback = new CountdownToZeroThread.Callback() {
        @Override
        public void tick(long secondsLeft) {
            // Always two digits, so 7 seconds shows as "07".
            binding.tvTimer.setText(String.format(Locale.getDefault(), "%02d", secondsLeft));
        }

        @Override
        public void finish() {
            // For autotake orders the timer stays on screen and the panel stays open. Otherwise
            // the timer is hidden and the reference is cleared first, so closing the panel here
            // only sends unreserve_order and does not interrupt anything.
            if (!orderShown.isAutotake) {
                ConstraintSet set = new ConstraintSet();
                set.clone(binding.clNewOrderDialog);
                set.setVisibility(binding.tvTimer.getId(), View.GONE);
                set.applyTo(binding.clNewOrderDialog);
                timerThread = null;
                if (binding.cvTimeButtons.getVisibility() == View.VISIBLE) {
                    toggleTimeButtonsPanel();
                }
            }
        }
    };
    /**
     * Id of the last autotake order for which the autotake sound was started; -1 means none yet.
     */
    long lastAutotakeOrderId = -1;
    /**
     * Shared by bTakeTimeOrder and every generated time button. The view's tag carries the
     * minutes. If the service is not bound, the tap only starts binding and is dropped, so the
     * driver has to tap again.
     */
    private final View.OnClickListener takeOrderButtonClickListener = view -> {
        if (talmefenService == null) {
            bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
            return;
        }
        // In demo mode the first tap only shows the dialog and stores the flag, so the order is
        // not taken. Later taps go through normally.
        if (talmefenService.getDemoMode() && !sPref.getBoolean("DEMO_ALERT_SHOWN", false)) {
            CommonFunctions.showDemoModeDialog(this);
            SharedPreferences.Editor editor = sPref.edit();
            editor.putBoolean("DEMO_ALERT_SHOWN", true);
            editor.apply();
            return;
        }
        // The tag must be an Integer; for example, the "10" button gives 10 and bTakeTimeOrder
        // gives 0.
        int minutes = (int) view.getTag();
        // An autotake order is already assigned, so only the arrival time is sent. Its completion
        // arrives as MSG_ACK in onServerMessage.
        if (orderShown.isAutotake) {
            talmefenService.specifyOrderArriveTime(orderShown.id, minutes);
        } else {
            talmefenService.takeOrder(orderShown.id, minutes, orderShown.exchange_provider, orderShown.member_id, orderShown.unit.id, orderShown.counter, orderShown.status, 0, 0);
        }
        // If the service still has no current order right after the call, the main screen opens
        // and this dialog closes. Otherwise the dialog stays open.
        if (talmefenService.getCurrentOrder() == null) {
            CommonFunctions.startActivity(this, MainMaterialActivity.class,
                    Login, Password, inKioskMode, new Bundle()
            );
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle extras) {
        canCallAlarm = false;
        super.onCreate(extras);
        // Same transition pair that finish() uses when the dialog closes.
        overridePendingTransition(R.anim.show_dialog_activity, R.anim.hide_dialog_activity);
        // The saved-state argument is replaced by the intent extras. Without extras there is no
        // order to show.
        extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        Login = extras.getString("Login");
        Password = extras.getString("Password");
        inKioskMode = extras.getBoolean("inKioskMode");
        // The first connection registers this screen under the "SDA" key, which onPause removes,
        // and resolves the first queued order. When nothing resolves, pollNextOrder has already
        // finished the activity, so the map is not set up. On later reconnects orderShown is kept
        // and only the callback and map are set up again.
        sConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                talmefenService = ((TalmefenService.ServiceBinder) service).getService();
                talmefenService.setCallback("SDA", NewOrderNotificationActivity.this);
                if (orderShown == null) {
                    if (!pollNextOrder()) {
                        return;
                    }
                    showOrderInfo();

                }
                initMap();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                talmefenService = null;
            }
        };
        serviceIntent = new Intent(this, TalmefenService.class);
        // Missing keys read as 0, as Bundle getters return 0 by default.
        long orderId = extras.getLong("order_id");
        int exchangeProvider = extras.getInt("exchangeProvider");
        long memberId = extras.getLong("memberId");
        ordersToShow = new LinkedList<>();
        ordersToShow.add(new OrderIdentificationInfo(orderId, memberId, exchangeProvider));
        // The theme is chosen before the binding is inflated, so the views resolve attributes from
        // the right theme. Without a stored value the scheme is 1.
        selected_schema = sPref.getInt("color_schema", 1); //Сменная тема
        if (selected_schema == 0) {
            setTheme(R.style.TransparentDialogDay);
        } else {
            setTheme(R.style.TransparentDialogNight);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0xff_00_00_00);
        }
        binding = NewOrderDialogBinding.inflate(getLayoutInflater()); // вот теперь можно привязать биндинг
        setContentView(binding.getRoot());
        // Scheme 0 gets a light card and any other value a dark one, matching the theme chosen
        // above.
        if (selected_schema == 0) {
            binding.cvTariffDescription.setCardBackgroundColor(0xFFEEEEEE);
        } else {
            binding.cvTariffDescription.setCardBackgroundColor(0xFF666666);

        }
        // Starts at 1, because only the launching order is known so far.
        binding.tvTotalNewOrders.setText(getString(R.string.total_new_orders, 1));
        // Tag 0 makes the shared listener pass 0 minutes.
        binding.bTakeTimeOrder.setTag(0);
        binding.bTakeTimeOrder.setOnClickListener(takeOrderButtonClickListener);
        // Toggles the time-button panel and hides the map first. For an order already marked
        // reserved, only a toast appears. If the panel is open with a reservation countdown, the
        // timer is hidden and stopped before the toggle closes the panel.
        binding.bTakeOrder.setOnClickListener(v -> {
            if (binding.mvMap.getVisibility() == View.VISIBLE) {
                toggleMap();
            }
            if (orderShown.reserved == 1) {
                Context context = getApplicationContext();
                if (context != null) {
                    Toast.makeText(context, R.string.reserved_str, Toast.LENGTH_LONG).show();
                }
            } else {
                if ((binding.cvTimeButtons.getVisibility() == View.VISIBLE) && (isTimerModeSelect)) {
                    ConstraintSet set = new ConstraintSet();
                    set.clone(binding.clNewOrderDialog);
                    set.setVisibility(binding.tvTimer.getId(), View.GONE);
                    set.applyTo(binding.clNewOrderDialog);
                    if (timerThread != null) {
                        timerThread.interrupt();
                        timerThread = null;
                    }
                }
                toggleTimeButtonsPanel();
            }
        });
        // For autotake orders the assignment is also cancelled. Then the notification is removed
        // and the next queued order is shown; an empty queue makes pollNextOrder finish the
        // activity.
        binding.bCancel.setOnClickListener(v -> {
            if (talmefenService == null) {
                bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
                return;
            }
            if (orderShown.isAutotake) {
                talmefenService.cancelOrder(orderShown.id, 0);
            }
            talmefenService.removeNewOrderNotification(orderShown.id, true);
            if (!pollNextOrder()) {
                return;
            }
            showOrderInfo();
        });
        // Drops the shown order and every queued one before closing, so no notification stays
        // behind.
        binding.bClose.setOnClickListener(v -> {
            if (talmefenService == null) {
                bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
                return;
            }
            talmefenService.removeNewOrderNotification(orderShown.id, true);
            OrderIdentificationInfo o;
            while ((o = ordersToShow.poll()) != null) {
                talmefenService.removeNewOrderNotification(o.id, true);
            }
            finish();
        });
        binding.bShowMap.setOnClickListener(v -> {
            if (talmefenService == null) {
                bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
                return;
            }
            toggleMap();
        });
        // While a finger moves on the map, the root is told not to intercept. Drags then pan the
        // map instead of scrolling the dialog, and the lock is released on up or cancel.
        binding.mvMap.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    binding.getRoot().requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    binding.getRoot().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    binding.getRoot().requestDisallowInterceptTouchEvent(false);
            }
            return v.onTouchEvent(event);
        });
    }

    /**
     * Does nothing when the order has no addresses or its first address sits at 0,0. Showing the
     * map closes a non-autotake time panel, requests the trip path from the last known location,
     * and swaps the panel for the map. Hiding the map leaves the panel INVISIBLE, so it stays
     * closed.
     */
    private void toggleMap() {
        if (orderShown.addresses.size() == 0 ||
                (orderShown.addresses.get(0).lat == 0 && orderShown.addresses.get(0).lon == 0)) {
        } else {
            if (binding.mvMap.getVisibility() == View.VISIBLE) {
                ConstraintSet set = new ConstraintSet();
                set.clone(binding.clNewOrderDialog);
                set.setVisibility(binding.mvMap.getId(), View.GONE);
                set.setVisibility(binding.cvTimeButtons.getId(), View.INVISIBLE);
                set.applyTo(binding.clNewOrderDialog);
            } else {
                if ((binding.cvTimeButtons.getVisibility() == View.VISIBLE) && !orderShown.isAutotake) {
                    toggleTimeButtonsPanel();
                }
                CommonFunctions.getTripPath(this, talmefenService.lastOKlocation, orderShown, binding.mvMap);
                TransitionManager.beginDelayedTransition(binding.clNewOrderDialog);
                ConstraintSet set = new ConstraintSet();
                set.clone(binding.clNewOrderDialog);
                set.setVisibility(binding.mvMap.getId(), View.VISIBLE);
                set.setVisibility(binding.cvTimeButtons.getId(), View.GONE);
                set.applyTo(binding.clNewOrderDialog);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.show_dialog_activity, R.anim.hide_dialog_activity);
    }

    /**
     * The panel's current visibility chooses the direction. Opening sends reserve_order with id,
     * provider and member, and closing sends unreserve_order. Server replies are handled in
     * onServerMessage.
     */
    private void toggleTimeButtonsPanel() {
        if (binding.cvTimeButtons.getVisibility() != View.VISIBLE) {
            //показываем панель
            if (!orderShown.isAutotake && !isOrderCanBeTaken()) {
                orderCanNotBeTakenNotify();
                return;
            }

            // Without a connection the panel still opens, but no reservation is requested.
            if (!orderShown.isAutotake && talmefenService != null && talmefenService.isConnected()) {
                talmefenService.sendMessage("reserve_order " + orderShown.id + " " + orderShown.exchange_provider + " " + orderShown.member_id);
            }
            binding.cvTimeButtons.setVisibility(View.VISIBLE);
            if (orderShown.isAutotake) {
                binding.cvTimeButtons.setCardBackgroundColor(ContextCompat.getColor(this, R.color.robot_mode));
            } else {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.colorSecondaryContainer, typedValue, true);
                binding.cvTimeButtons.setCardBackgroundColor(typedValue.data);
            }
            binding.bTakeOrder.setIconResource(R.drawable.ic_expand_less);
            AnimationSet animationSet = new AnimationSet(true);
            // The panel slides down from one dialog height above while fading in, over 250 ms.
            Animation anim = new TranslateAnimation(0, 0, -binding.clNewOrderDialog.getMeasuredHeight(), 0);
            AlphaAnimation fade = new AlphaAnimation(0, 1);
            animationSet.addAnimation(anim);
            animationSet.addAnimation(fade);
            animationSet.setDuration(250);
            binding.cvTimeButtons.clearAnimation();
            binding.cvTimeButtons.setAnimation(animationSet);
            ViewCompat.animate(binding.cvTimeButtons);

        } else {
            if (talmefenService != null && talmefenService.isConnected() && orderShown != null) {
                talmefenService.sendMessage("unreserve_order " + orderShown.id + " " + orderShown.exchange_provider + " " + orderShown.member_id);
            }
            // Only a reservation countdown is stopped here; a driver_time countdown keeps running.
            if (timerThread != null && isTimerModeSelect) {
                ConstraintSet set = new ConstraintSet();
                set.clone(binding.clNewOrderDialog);
                set.setVisibility(binding.tvTimer.getId(), View.GONE);
                set.applyTo(binding.clNewOrderDialog);
                timerThread.interrupt();
                timerThread = null;
            }
            binding.bTakeOrder.setIconResource(R.drawable.ic_expand_more);
            AnimationSet animationSet = new AnimationSet(true);
            // The view becomes INVISIBLE only in onAnimationEnd. During the 250 ms slide-out,
            // visibility checks still see VISIBLE.
            Animation anim = new TranslateAnimation(0, 0, 0, -binding.clNewOrderDialog.getMeasuredHeight());
            AlphaAnimation fade = new AlphaAnimation(1, 0);
            animationSet.addAnimation(anim);
            animationSet.addAnimation(fade);
            animationSet.setDuration(250);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    binding.cvTimeButtons.clearAnimation();
                    binding.cvTimeButtons.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            binding.cvTimeButtons.clearAnimation();
            binding.cvTimeButtons.setAnimation(animationSet);
            ViewCompat.animate(binding.cvTimeButtons);
        }
    }

    private void orderCanNotBeTakenNotify() {
        // The player releases itself when the error sound completes.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.error);
        mp.start();
        mp.setOnCompletionListener(mediaPlayer -> mp.release());
        Context context = getApplicationContext();
        if (context != null) {
            Toast.makeText(context, R.string.unfinished_order_str, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        // Binding is tied to onResume and onPause, so talmefenService is null while the screen is
        // paused.
        if (talmefenService == null) {
            bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unregisters the callback, cancels autotake and unbinds. Setting the field to null makes
        // later taps bind again instead of calling a disconnected service.
        if (talmefenService != null) {
            talmefenService.removeCallback("SDA");
            talmefenService.soundNotifyThread.cancelAutotake();
            unbindService(sConn);
            talmefenService = null;
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            long orderId = extras.getLong("order_id");
            int exchangeProvider = extras.getInt("exchangeProvider");
            long memberId = extras.getLong("memberId");
            ordersToShow.add(new OrderIdentificationInfo(orderId, memberId, exchangeProvider));
            binding.tvTotalNewOrders.setText(getString(R.string.total_new_orders, (ordersToShow.size() + 1)));
        }
    }

    /**
     * Collects the visibility changes in one ConstraintSet cloned from the current layout, then
     * applies it once near the end with a transition.
     */
    private void showOrderInfo() {
        ConstraintSet set = new ConstraintSet();
        set.clone(binding.clNewOrderDialog);
        long correctionRecordId = 0;
        boolean coordsPresent = false;
        boolean isCorrectionMode = false;
        // Stops at the first address that needs correction and takes its race_id as the recording.
        // coordsPresent only needs one address with both coordinates nonzero, and it is used only
        // outside correction mode.
        for (Address address : orderShown.addresses) {
            if (address.lat != 0.0 && address.lon != 0.0) {
                coordsPresent = true;
            }
            if (address.need_correction == 1) {
                isCorrectionMode = true;
                correctionRecordId = address.race_id;
                break;
            }
        }
        // Options and price set to GONE here are set again by their own checks further down, and
        // the later call on the same set wins. The map button stays hidden. The play delegate is
        // rebuilt only when the recording id changes.
        if (isCorrectionMode) {
            if (!needCorrectionMode) {
                set.setVisibility(binding.ibListen.getId(), View.VISIBLE);
                set.setVisibility(binding.tvOptions.getId(), View.GONE);
                set.setVisibility(binding.tvPrice.getId(), View.GONE);
                set.setVisibility(binding.tvDistance.getId(), View.GONE);
                set.setVisibility(binding.bShowMap.getId(), View.GONE);
                if (correctionRecordId != recordId) {
                    if (playRecordButtonDelegate != null) {
                        playRecordButtonDelegate.destroy();
                    }
                    // The server list from preferences is passed to the delegate that loads the
                    // recording.
                    ArrayList<String> servers = CommonFunctions.LoadIPFromSPrefs(sPref);
                    playRecordButtonDelegate = new PlayRecordButtonDelegate(binding.ibListen, binding.tvRecordTimer, binding.pbLoadRecording, binding.clNewOrderDialog, servers, this);
                    playRecordButtonDelegate.setRecord(correctionRecordId, true);
                    binding.ibListen.setImageResource(R.drawable.ic_play_arrow);
                    set.setVisibility(binding.pbLoadRecording.getId(), View.GONE);
                    set.setVisibility(binding.tvRecordTimer.getId(), View.GONE);
                    recordId = correctionRecordId;
                }
            }
        } else {
            set.setVisibility(binding.ibListen.getId(), View.GONE);
            set.setVisibility(binding.pbLoadRecording.getId(), View.GONE);
            set.setVisibility(binding.tvRecordTimer.getId(), View.GONE);
            if (coordsPresent) {
                set.setVisibility(binding.bShowMap.getId(), View.VISIBLE);
            } else {
                set.setVisibility(binding.bShowMap.getId(), View.GONE);
            }
        }
        needCorrectionMode = isCorrectionMode;
        // Address rows are rebuilt from scratch for each order shown.
        binding.llAddresses.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            CommonFunctions.generateAddressesList(orderShown, selected_schema, binding.llAddresses, lp, inflater, null);
        }
        if (orderShown.comment.isEmpty()) {
            set.setVisibility(R.id.commentStr, View.GONE);
        } else {
            binding.commentStr.setText(orderShown.comment);
            set.setVisibility(R.id.commentStr, View.VISIBLE);
        }
        // The time is formatted with the order's time zone offset and the device locale.
        if (orderShown.order_time > 0) {
            String orderTimeStr = getResources().getString(R.string.defferred_order_title,
                    CommonFunctions.getOrderTimeStr(orderShown.order_time, orderShown.getTimeZoneOffset(), getResources().getConfiguration().locale));
            binding.tvDeferred.setText(orderTimeStr);
            set.setVisibility(binding.tvDeferred.getId(), View.VISIBLE);
        } else {
            set.setVisibility(binding.tvDeferred.getId(), View.GONE);
        }
        if (orderShown.id != lastAutotakeOrderId) { //если что-то поменялось, сбрасываем таймер повтора заказа-робота
            talmefenService.soundNotifyThread.cancelAutotake();
        }
        // Autotake hides the header, disables the take button and forces the panel open. The sound
        // starts once per order id. For example, after autotake order 5, showing order 7 cancels
        // it above, and lastAutotakeOrderId stays 5.
        if (orderShown.isAutotake) {
            Log.d("TADRIVER", "autotake mode");
            binding.cvHeader.setVisibility(View.GONE);
            binding.bTakeOrder.setEnabled(false);
            binding.tvTitle.setText(R.string.autotake_order_title);
            if (lastAutotakeOrderId != orderShown.id) {
                lastAutotakeOrderId = orderShown.id;
                talmefenService.soundNotifyThread.autotake();
            }
            if (binding.cvTimeButtons.getVisibility() != View.VISIBLE) {
                toggleTimeButtonsPanel();
            }
            if (selected_schema == 0) {
                binding.clNewOrderDialog.setBackgroundResource(R.drawable.order_list_item_bg_autotake_day);
            } else {
                binding.clNewOrderDialog.setBackgroundResource(R.drawable.order_list_item_bg_autotake_night);
            }
        } else {
            binding.cvHeader.setVisibility(View.VISIBLE);
            binding.bTakeOrder.setEnabled(true);
            binding.tvTitle.setText(R.string.new_order);

            if (orderShown.offeredByOperator) {
                Log.d("TADRIVER", "offered by operator");
                if (selected_schema == 0)
                    binding.clNewOrderDialog.setBackgroundResource(R.drawable.order_list_item_bg_offered_day);
                else
                    binding.clNewOrderDialog.setBackgroundResource(R.drawable.order_list_item_bg_offered_night);
            } else
                binding.clNewOrderDialog.setBackgroundColor(Color.TRANSPARENT);
        }
        // Orders with a positive exchange_provider show the external title. The tariff card
        // appears only when the description is non-empty.
        if (orderShown.exchange_provider > 0) {
            set.setVisibility(binding.tvExternalTitle.getId(), View.VISIBLE);
            binding.tvTariffDescription.setText(orderShown.tariff_description);
            if (!orderShown.tariff_description.equals("")) {
                set.setVisibility(binding.cvTariffDescription.getId(), View.VISIBLE);
            } else {
                set.setVisibility(binding.cvTariffDescription.getId(), View.GONE);
            }
        } else {
            set.setVisibility(binding.tvExternalTitle.getId(), View.GONE);
        }
        // Car option titles are joined with ", " and the trailing separator is cut, so "A, B, "
        // becomes "A, B".
        StringBuilder options = new StringBuilder();
        for (Map.Entry<Long, CarOption> e : orderShown.carOptions.entrySet()) {
            options.append(e.getValue().title).append(", ");
        }
        if (options.length() > 2) {
            options.delete(options.length() - 2, options.length());
        }
        String cashlessColor;
        String ratingColor;
        if (selected_schema == 0) {
            cashlessColor = getString(R.string.cashlessLightColor);
            ratingColor = getString(R.string.ratingLightColor);
        } else {
            cashlessColor = getString(R.string.cashlessDarkColor);
            ratingColor = getString(R.string.ratingDarkColor);
        }
        String optionsText = options.toString();
        if (orderShown.tarif.display_title == 1) {
            // The separator after the tariff title depends on whether car options exist, not on
            // optionsText.
            optionsText = "<font color='" + cashlessColor + "'>" + orderShown.tarif.title + "</font>" + (orderShown.carOptions.size() > 0 ? ", " : "") + optionsText;
        }
        // Each block from here prepends, so the final text reads opposite to code order: the fine
        // line, late bonus, long-landing bonus, landing increase, cashless label, then tariff and
        // options. A separator is added only when text already follows.
        if (orderShown.max_cashless.isPositive()) {
            optionsText = "<font color='" + cashlessColor + "'>" + getResources().getString(R.string.cashless_text) + "</font>" + (optionsText.length() > 0 ? ", " : "") + optionsText;
        }
        if (!orderShown.adaptive_landing_increase.isZero()) {
            String postfix = getResources().getString(R.string.landing) + " +" +
                    orderShown.adaptive_landing_increase.toString() + " " +
                    getResources().getString(CommonFunctions.getCurrencySymbolId(orderShown.unit));
            optionsText = "<font color='" + cashlessColor + "'>" + postfix + "</font>" + (optionsText.length() > 0 ? ", " : "") + optionsText;
        }
        if (orderShown.long_land_points != 0) {
            optionsText = "<font color='" + ratingColor + "'>" + getString(R.string.bonus_long_landing, orderShown.long_land_points) + "</font>" + (optionsText.length() > 0 ? ", " : "") + optionsText;
        }
        if (orderShown.late_order_points != 0) {
            optionsText = "<font color='" + ratingColor + "'>" + getString(R.string.bonus_late_order, orderShown.late_order_points) + "</font>" + (optionsText.length() > 0 ? ", " : "") + optionsText;
        }
        if (!orderShown.give_fine.isZero()) {
            optionsText = "<font color='red'>" + getString(R.string.give_fine_info,
                    orderShown.give_fine.toString() , getString(CommonFunctions.getCurrencySymbolId(orderShown.unit))
            ) + "</font><br/>" + optionsText;
        }
        // The font tags become colored spans. Visibility is judged on the raw string including its
        // markup.
        binding.tvOptions.setText(Html.fromHtml(optionsText), TextView.BufferType.SPANNABLE);
        if (optionsText.length() == 0) {
            set.setVisibility(binding.tvOptions.getId(), View.GONE);
        } else {
            set.setVisibility(binding.tvOptions.getId(), View.VISIBLE);
        }
        String price;
        // A fixed price wins over the estimate, and the rush increase is added to either one. For
        // example, a fixed 300 plus 50 shows "350" and the currency symbol, while an estimate gets
        // a "~ " prefix.
        if (!orderShown.fix_price.isZero()) {
            price = TDecimal.add(orderShown.fix_price, orderShown.increase_rush_order) + " " + getResources().getString(CommonFunctions.getCurrencySymbolId(orderShown.unit));
            binding.tvPrice.setText(price);
            set.setVisibility(binding.tvPrice.getId(), View.VISIBLE);
        } else if (!orderShown.pre_price.isZero()) {
            price = "~ " + TDecimal.add(orderShown.pre_price, orderShown.increase_rush_order) + " " + getResources().getString(CommonFunctions.getCurrencySymbolId(orderShown.unit));
            binding.tvPrice.setText(price);
            set.setVisibility(binding.tvPrice.getId(), View.VISIBLE);
        } else {
            set.setVisibility(binding.tvPrice.getId(), View.GONE);
        }
        // кнопки времени пересоздаются только при смене юнита
        if (orderShown.unit != currentUnit) {
            currentUnit = orderShown.unit;
            // The variants are comma-separated. Non-numeric or non-positive entries are skipped,
            // and rows hold 3 buttons, or 4 in landscape. For example, "5,10,x,15,20" gives 5, 10,
            // 15 in the first row and 20 in the second.
            String[] times = orderShown.unit.boarding_time_variants.split(",");
            int maxColumnsNum = 3;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                maxColumnsNum = 4;
            }
            Button btn;
            int createdBtnNum = 0;
            boolean isDriverTimeSet = false;
            TableRow tlRow = null;
            LayoutInflater layInflater = getLayoutInflater();
            binding.tlTakeOrderButtons.removeAllViews();
            for (String variant : times) {
                int time;
                try {
                    time = Integer.parseInt(variant);
                    if (time <= 0) {
                        continue;
                    }
                } catch (Exception e) {
                    continue;
                }
                if (createdBtnNum % maxColumnsNum == 0 || tlRow == null) {
                    tlRow = new TableRow(this);
                    binding.tlTakeOrderButtons.addView(tlRow);
                }
                int layoutId;
                // Only the first variant greater than pickup_duration gets the default-style
                // layout. With pickup 7 and variants 5,10,15, the 10 button is highlighted.
                if (orderShown.pickup_duration != 0 && !isDriverTimeSet && orderShown.pickup_duration < time) {
                    layoutId = R.layout.select_time_default_btn;
                    isDriverTimeSet = true;
                } else {
                    layoutId = R.layout.select_time_btn;
                }
                btn = (Button) layInflater.inflate(layoutId, tlRow, false);
                // The tag is read back by the shared listener as the minutes to send.
                btn.setTag(Integer.valueOf(variant));
                btn.setText(variant + getResources().getString(R.string.min));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
                btn.setOnClickListener(takeOrderButtonClickListener);
                tlRow.addView(btn);
                createdBtnNum++;
            }
        }
        // Runs only once per newly polled order, so a refresh of the same order keeps the running
        // countdown.
        if (isAnotherOrder) {
            if (orderShown.isAutotake) {
                set.setVisibility(binding.tvTimer.getId(), View.VISIBLE);
                binding.tvTimer.setTextColor(ContextCompat.getColor(this, R.color.robot_mode));
                if (timerThread != null) {
                    timerThread.interrupt();
                }
                // The autotake remaining time is 25 minus the seconds since receive_time. For
                // example, receive_time 1000 and now 1010 give 15.
                long secondsPassed = (System.currentTimeMillis() / 1000) - orderShown.receive_time;
                long secondsLeft = AUTOTAKE_TIMEOUT_SEC - secondsPassed;
                binding.tvTimer.setText(String.format(Locale.getDefault(), "%02d", secondsLeft));
                timerThread = new CountdownToZeroThread(secondsLeft, timerCallback);
                timerThread.start();
            } else {
                // For example, driver_time 60 with 20 seconds elapsed leaves 40. A countdown
                // starts only when the result is positive. It is not marked as reservation mode,
                // so closing the panel keeps it running.
                long secondsPassed = (System.currentTimeMillis() / 1000) - orderShown.receive_time; //секунды
                long secondsLeft = orderShown.driver_time - secondsPassed;
                // Any previous countdown is stopped and hidden even when no new one follows.
                if (timerThread != null) {
                    set.setVisibility(binding.tvTimer.getId(), View.GONE);
                    timerThread.interrupt();
                }
                if (secondsLeft > 0) {
                    binding.tvTimer.setTextColor(ContextCompat.getColor(this, R.color.newOrderTimer));
                    timerThread = new CountdownToZeroThread(secondsLeft, timerCallback);
                    isTimerModeSelect = false;
                    timerThread.start();
                }
                int drawable_expand_id = (binding.cvTimeButtons.getVisibility() != View.VISIBLE) ? R.drawable.ic_expand_more : R.drawable.ic_expand_less;
                // A reserved order gets its panel closed, the block icon and no timer. Otherwise
                // the button is enabled, and the timer shows only while both driver_time and the
                // remaining seconds are positive.
                if (orderShown.reserved == 1) {
                    if (binding.cvTimeButtons.getVisibility() == View.VISIBLE) {
                        toggleTimeButtonsPanel();
                    }
                    binding.bTakeOrder.setIconResource(R.drawable.ic_block_black_18dp);
                    binding.bTakeOrder.setPadding(binding.bCancel.getPaddingLeft(), binding.bCancel.getPaddingTop(), binding.bCancel.getPaddingRight(), binding.bCancel.getPaddingBottom());
                    set.setVisibility(binding.tvTimer.getId(), View.GONE);
                } else {
                    binding.bTakeOrder.setEnabled(true);
                    binding.bTakeOrder.setIconResource(drawable_expand_id);
                    if ((orderShown.driver_time > 0) && (secondsLeft > 0)) {
                        binding.tvTimer.setText(String.valueOf(secondsLeft));
                        set.setVisibility(binding.tvTimer.getId(), View.VISIBLE);
                    } else {
                        binding.bTakeOrder.setPadding(binding.bCancel.getPaddingLeft(), binding.bCancel.getPaddingTop(), binding.bCancel.getPaddingRight(), binding.bCancel.getPaddingBottom());
                        set.setVisibility(binding.tvTimer.getId(), View.GONE);
                    }
                }
            }
        }
        // Deferred orders, or those with counter 1, get the single button that sends 0 minutes
        // instead of the time grid.
        if ((orderShown.order_time > 0) || (orderShown.counter == 1)) {
            binding.tvTimeButtonsTitle.setVisibility(View.GONE);
            binding.bTakeTimeOrder.setVisibility(View.VISIBLE);
            binding.tlTakeOrderButtons.setVisibility(View.GONE);
        } else {
            binding.tvTimeButtonsTitle.setVisibility(View.VISIBLE);
            binding.bTakeTimeOrder.setVisibility(View.GONE);
            binding.tlTakeOrderButtons.setVisibility(View.VISIBLE);
        }
        android.transition.TransitionManager.beginDelayedTransition(binding.clNewOrderDialog);
        set.applyTo(binding.clNewOrderDialog);
        // Runs after applyTo because it clones the layout itself. Called earlier, applyTo would
        // overwrite its distance visibility with the state cloned at the start.
        updateDistance();
        isAnotherOrder = false;
    }

    /**
     * Converts meters to kilometres with one decimal in the device locale, so 2500 shows as 2.5.
     * The layout is touched only when the visibility actually has to change.
     */
    private void updateDistance() {
        if (orderShown == null) {
            return;
        }
        if (orderShown.distance_to_get > 0) {
            String distanceStr = String.format(Locale.getDefault(), "%.01f ", orderShown.distance_to_get / 1000f) + getString(R.string.km);
            binding.tvDistance.setText(distanceStr);
            if (binding.tvDistance.getVisibility() == View.GONE) {
                ConstraintSet set = new ConstraintSet();
                set.clone(binding.clNewOrderDialog);
                set.setVisibility(binding.tvDistance.getId(), View.VISIBLE);
                set.applyTo(binding.clNewOrderDialog);
            }
        } else {
            if (binding.tvDistance.getVisibility() == View.VISIBLE) {
                ConstraintSet set = new ConstraintSet();
                set.clone(binding.clNewOrderDialog);
                set.setVisibility(binding.tvDistance.getId(), View.GONE);
                set.applyTo(binding.clNewOrderDialog);
            }
        }
    }

    @Override
    public void onDistanceUpdate(float distance, Location location, final int type, final String tag) {
        if (tag.equals("GPS")) {
            updateDistance();
        }
    }

    @Override
    public void onOrdersListChanged() {
        super.onOrdersListChanged();
        if ((orderShown != null) && !isOrderCanBeTaken()) {
            finish();
            return;
        }
        ArrayList<Order> current_orders = talmefenService.getCurrentOrders();
        // Iterates over an array copy so that queued ids the service no longer lists can be
        // removed during the loop. Matching uses id, provider and member.
        for (OrderIdentificationInfo o : ordersToShow.toArray(new OrderIdentificationInfo[0])) {
            boolean found = false;
            for (Order it : current_orders) {
                if ((it.id == o.id) && (it.exchange_provider == o.exchangeProvider) && (it.member_id == o.memberId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ordersToShow.remove(o);
            }
        }
        boolean isShownOrderStillExist = false;
        // The shown order is matched with Order.equals. When it is gone, the next order is shown
        // and the canceled label flashes; an empty queue has already finished the activity.
        for (Order order : current_orders) {
            if (order.equals(orderShown)) {
                isShownOrderStillExist = true;
                break;
            }
        }
        if (!isShownOrderStillExist) {
            if (!pollNextOrder()) {
                return;
            }
            animateOrderChanged();
        }
        binding.tvTotalNewOrders.setText(getString(R.string.total_new_orders, (ordersToShow.size() + 1)));
        showOrderInfo();
    }

    /**
     * Fades the label in over one second, reverses once, and hides it when the animation ends.
     */
    private void animateOrderChanged() {
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(1);
        anim.setDuration(1000);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                binding.tvOrderCanceled.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        binding.tvOrderCanceled.setVisibility(View.VISIBLE);
        binding.tvOrderCanceled.startAnimation(anim);
    }

    /**
     * Skips ids the service cannot resolve. An empty queue finishes the activity and returns
     * false, so callers must stop and not call showOrderInfo.
     */
    private boolean pollNextOrder() {
        do {
            OrderIdentificationInfo next = ordersToShow.poll();
            if (next == null) {
                finish();
                return false;
            }
            orderShown = talmefenService.getOrderById(next.id, next.exchangeProvider, next.memberId);
            if (orderShown != null) {
                if (binding.cvTimeButtons.getVisibility() == View.VISIBLE) {
                    toggleTimeButtonsPanel();
                }
                isAnotherOrder = true;
                return true;
            }
        } while (true);
    }

    @Override
    public void onServerMessage(int type, Object data) {
        super.onServerMessage(type, data);
        // Fields 2 to 5 are the order id, provider, member and result, and field 6 holds seconds
        // when the result is nonzero. Only replies for the shown order count, and parse errors are
        // ignored.
        if (type == ConnectionThread.MSG_ORDER_RESERVED) {//reserve take order answer
            String[] parts = ((String) data).split(" ");
            try {
                long orderId = Long.parseLong(parts[2]);
                int exchangeProvider = Integer.parseInt(parts[3]);
                int memberId = Integer.parseInt(parts[4]);
                int result = Integer.parseInt(parts[5]);
                if ((orderShown != null) && (orderShown.id == orderId) && (orderShown.exchange_provider == exchangeProvider) && (orderShown.member_id == memberId)) {
                    // Closes the panel, shows the same toast as a reserved order, and hides the
                    // timer.
                    if (result == 0) { //order reserved
                        if (binding.cvTimeButtons.getVisibility() == View.VISIBLE) {
                            toggleTimeButtonsPanel();
                        }
                        Context context = getApplicationContext();
                        if (context != null) {
                            Toast.makeText(context, R.string.reserved_str, Toast.LENGTH_LONG).show();
                        }
                        ConstraintSet set = new ConstraintSet();
                        set.clone(binding.clNewOrderDialog);
                        set.setVisibility(binding.tvTimer.getId(), View.GONE);
                        set.applyTo(binding.clNewOrderDialog);
                    } else {
                        try {
                            // A nonzero result starts a reservation countdown from field 6 minus
                            // one, e.g. 30 gives 29, unless a countdown is already running.
                            if (timerThread == null) {
                                binding.tvTimer.setTextColor(ContextCompat.getColor(this, R.color.takeOrderTimer));
                                ConstraintSet set = new ConstraintSet();
                                set.clone(binding.clNewOrderDialog);
                                if (binding.cvTimeButtons.getVisibility() == View.VISIBLE) {
                                    binding.bTakeOrder.setIconResource(R.drawable.ic_expand_less);
                                } else {
                                    binding.bTakeOrder.setIconResource(R.drawable.ic_expand_more);
                                }
                                set.setVisibility(binding.tvTimer.getId(), View.VISIBLE);
                                set.applyTo(binding.clNewOrderDialog);
                                timerThread = new CountdownToZeroThread(Integer.parseInt(parts[6]) - 1, timerCallback);
                                isTimerModeSelect = true;
                                timerThread.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {

            }
        }else if (type==ConnectionThread.MSG_RESERVE_ORDER_STATUS) {//reserve taken order answer
            String[] parts = ((String) data).split(" ");
            try {
                long orderId = Long.parseLong(parts[2]);
                int exchangeProvider = Integer.parseInt(parts[3]);
                int memberId = Integer.parseInt(parts[4]);
                int answer = Integer.parseInt(parts[5]);
                if ((orderShown != null) && (orderShown.id == orderId) && (orderShown.exchange_provider == exchangeProvider) && (orderShown.member_id == memberId)) {
                    // Answer 1 shows the block icon. Any other answer restores the arrow that
                    // matches the panel state.
                    if (answer==1) {
                        binding.bTakeOrder.setIconResource(R.drawable.ic_block_black_18dp);
                    } else {
                        if (binding.cvTimeButtons.getVisibility() == View.VISIBLE) {
                            binding.bTakeOrder.setIconResource(R.drawable.ic_expand_less);
                        } else {
                            binding.bTakeOrder.setIconResource(R.drawable.ic_expand_more);
                        }
                    }
                }
            } catch (Exception e) {

            }
        } else if (type == ConnectionThread.MSG_ACK) {
            String[] parts = ((String) data).split(" ");
            // Completes the autotake path. Once the server acknowledges the arrival time for the
            // shown autotake order, the main screen opens with that order id.
            if (parts.length > 3 && parts[2].equals("specify_arrive_time")) {
                long autotakeOrderId = Long.parseLong(parts[3]);
                if (orderShown.id == autotakeOrderId && orderShown.isAutotake) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("OrderId", orderShown.id);
                    CommonFunctions.startActivity(this, MainMaterialActivity.class, Login, Password, inKioskMode, bundle);
                    finish();
                }
            }
        }
    }

    @Override
    public void onServerStatusChanged(TalmefenService.ServiceConnectionStatus status) {

    }

    private void initMap() {
        // Passes the service's tile server availability into the map setup. It is called only
        // after the service connects.
        CommonFunctions.initMap(this, binding.mvMap, talmefenService.isOurTileServerAvailable());
    }

    private boolean isOrderCanBeTaken() {
        // While unbound, binding is started and the method answers true, so callers proceed as if
        // the order could be taken.
        if (talmefenService == null) {
            bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
            return true;
        }
        ArrayList<Order> current_orders = talmefenService.getCurrentOrders();
        return TalmefenService.isOrderCanBeTaken(current_orders, orderShown);
    }

    @Override
    public void onGPSStatusChanged(boolean gpsOn, boolean mockDetected) {
        // Losing GPS or detecting a mock location closes the dialog.
        if (!gpsOn || mockDetected) {
            finish();
        }
    }
}
