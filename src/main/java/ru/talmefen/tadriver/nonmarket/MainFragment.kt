/*
 * Hosts the driver's main screen, which has a toolbar status header, a navigation drawer menu and
 * the frameMain container where the child screens are swapped: orders list, current order, chat,
 * history, settings, rating, feedback and photo. It implements the service callback interface and
 * routes each event to whichever child screen is at least STARTED, keeping typed references to the
 * children that fragmentResumed refreshes. The child back stack stays shallow: the orders list is
 * the root entry, and most show methods pop back to it before pushing one screen, which
 * onBackPressed relies on. One shared alert field holds the fragment's dialog and is dismissed
 * before each new one. Blink loops, indicator resets and delayed actions all run on one
 * main-looper Handler.
 */
package ru.talmefen.tadriver.nonmarket

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import ru.talmefen.tadriver.nonmarket.databinding.ChooseCarDialogBinding
import ru.talmefen.tadriver.nonmarket.databinding.MainViewFragmentBinding
import ru.talmefen.tadriver.nonmarket.databinding.UnitsListBinding

/**
 * Implements the service callback interface, so the service's events arrive at the overrides
 * below. Most overrides forward only when the target child's lifecycle is at least STARTED, which
 * keeps updates away from screens whose views are not showing.
 */
class MainFragment : Fragment(),
    TalmefenService.TalmefenServiceCallbacks {
    /**
     * Backing field for the view binding. onCreateView inflates it only when it is null, so a
     * second onCreateView on the same instance reuses the earlier view tree.
     */
    private var _binding: MainViewFragmentBinding? = null

    /**
     * Non-null accessor used for every view access in this class. It throws while _binding is
     * null, so runnables and callbacks that touch views must only run while the view exists.
     */
    internal val binding get() = _binding!!

    /**
     * Created by initDrawerToggle. Show methods switch its drawer indicator off when a sub-screen
     * is pushed, and showOrdersList or onBackPressed switch it back on.
     */
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    /**
     * Main-looper handler shared by the blink loops, the indicator resets, the delayed dialogs and
     * the car-row highlight. Calling removeCallbacks on it is the only way those loops are stopped
     * from outside.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Single slot for this fragment's dialog. Each place that builds a dialog dismisses the
     * previous one first, so at most one of them is on screen. List click handlers also use it to
     * close the dialog they belong to.
     */
    private var alert: AlertDialog? = null
    /**
     * Last connection state drawn in the header. onServerStatusChanged recolors the toolbar only
     * when a new status differs from this value, and then stores the new value.
     */
    private var currentIsConnected = false
    /**
     * Countdown started by showBackTimer. It is interrupted and cleared in onPause and on back
     * navigation, so its finish callback cannot fire an extra back press later.
     */
    private var backTimer: CountdownToZeroThread? = null
    /**
     * False when GPS is off or a mock location was reported (see onGPSStatusChanged). It is passed
     * to the orders list with every togglePermitsWaiting call.
     */
    var isGPSTurnedOn = true
    /**
     * Status text last written to the header. onServerStatusChanged compares against it to skip
     * rebuilding the spanned text when nothing changed.
     */
    private var lastStatusStr = ""

    /**
     * Typed references to the child screens. The show methods set them, and fragmentResumed and
     * onCreateView refresh them after recreation. Callers still check isAdded or the lifecycle
     * state, because a reference can point to a screen that is no longer shown.
     */
    private var ordersListFragment: OrdersList_Fragment? = null
    private var currentOrderFragment: CurrentOrder_Fragment? = null
    private var photoFragment: Photo_Fragment? = null
    private var chatFragment: Chat_Fragment? = null
    private var historyFragment: HistoryFragment? = null
    private var settingsFragment: Settings_Fragment? = null
    private var ratingFragment: Rating_Fragment? = null
    private var leaveFeedbackFragment: LeaveFeedbackFragment? = null
    private var feedbackFragment: Feedback_Fragment?= null
    /**
     * Running shift countdown. MSG_SHIFT_LEFT interrupts and replaces it, and the callback's
     * finish clears it.
     */
    internal var shiftCountdown: CountdownToZeroThread? = null
    /**
     * Drawer menu adapter. It is rebuilt whole when MSG_CONNECT_FRIEND_PROGRAM_ENABLED arrives,
     * and the menu click listener reads its flags to work out item positions.
     */
    private var mMainMenuAdapter: DrawerMenuAdapter? = null
    /**
     * Delegate for order-list events, set through setCurrentOrdersList and reset to
     * ordersListFragment when the current order screen is left. Most list callbacks also require
     * isActive() before they forward anything.
     */
    private var currentOrdersList: MainMaterialActivity.OrdersListInterface? = null
    /**
     * Id of a current order to reopen after recreation, or -1 for none. onCreateView restores it
     * from the saved state, and onServiceConnected consumes it because the current order screen
     * needs the service.
     */
    private var showOrderId: Long = -1
    /**
     * Blink loop for the unread-message icon. Each run flips visibility between VISIBLE and
     * INVISIBLE and reposts itself 500 ms later, so one full blink takes a second. The loop ends
     * by itself once the fragment is no longer added; otherwise only removeCallbacks stops it.
     * onUnreadMessagesChanged calls removeCallbacks before any repost, so two chains never run
     * together.
     */
    private val blinkNewMessageIcon: Runnable = object : Runnable {
        override fun run() {
            if (isAdded) {
                val isShown = binding.headView.ivNewMessage.getVisibility() == View.VISIBLE
                binding.headView.ivNewMessage.setVisibility(if (isShown) View.INVISIBLE else View.VISIBLE)
                handler.postDelayed(this, 500)
            }
        }
    }
    /**
     * Same 500 ms blink, for the low-balance icon. onServerStatusChanged starts it only when the
     * notice turns visible, and removeCallbacks stops it when the notice is hidden or silenced.
     */
    private val blinkLowBalanceIcon: Runnable = object : Runnable {
        override fun run() {
            if (isAdded) {
                val isShown = binding.headView.ivBalanceNotify.getVisibility() == View.VISIBLE
                binding.headView.ivBalanceNotify.setVisibility(if (isShown) View.INVISIBLE else View.VISIBLE)
                handler.postDelayed(this, 500)
            }
        }
    }
    /**
     * Same blink, for the low-shift icon, with the same start and stop points as the low-balance
     * loop.
     */
    private val blinkLowShiftIcon: Runnable = object : Runnable {
        override fun run() {
            if (isAdded) {
                val isShown = binding.headView.ivShiftNotify.getVisibility() == View.VISIBLE
                binding.headView.ivShiftNotify.setVisibility(if (isShown) View.INVISIBLE else View.VISIBLE)
                handler.postDelayed(this, 500)
            }
        }
    }

    /**
     * Writes the remaining shift time into tvShift, treating the count as seconds.
     */
    internal val shiftCountdownCallback: CountdownToZeroThread.Callback =
        object : CountdownToZeroThread.Callback {
            override fun tick(t: Long) {
                // Splits seconds into h:mm:ss. For example, t = 3725 gives hours 1, minutes 125 /
                // 60 = 2 and seconds 5, shown as 1:02:05. Hours are not padded and can go above
                // 24.
                val hours = t / 3600
                val minutes = t % 3600 / 60
                val seconds = t % 60
                val timerStr =
                    String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds)
                binding.driverInfo.tvShift.setText(timerStr)
            }

            // Clears the field, so the next MSG_SHIFT_LEFT does not interrupt a thread that has
            // already ended.
            override fun finish() {
                shiftCountdown = null
            }
        }

    /**
     * Drawer menu click handler. Positions 0 to 7 are fixed. Items after them shift depending on
     * which optional entries the adapter shows, so the listener recomputes those positions from
     * the adapter flags at click time.
     */
    private val mainMenuClickListener =
        AdapterView.OnItemClickListener { adapterView: AdapterView<*>?, view: View?, position: Int, l: Long ->
            val act = activity as MainMaterialActivity
            when (position) {
                0 -> startBordurOrder()
                // Calls the operator through the shared helper, passing the service and the
                // selected color scheme.
                1 -> CommonFunctions.callOperator(
                    act,
                    act.talmefenService, act.selected_schema
                )

                2 -> showChatFragment()
                3 -> rechargeAccount()
                4 -> buyShift()
                5 -> showHistoryFragment()
                6 -> chooseCar()
                7 -> showSettingsFragment()
                else -> {
                    // The entries after position 7 come in this order: connect-friend (only when
                    // enabled), feedback, alarm manual (only when alarm is enabled), about. With
                    // both flags on they sit at 8, 9, 10 and 11. With neither, 8 is feedback and 9
                    // is about. A null adapter counts as both flags off.
                    val connect_friend_enabled =
                        if (mMainMenuAdapter != null) mMainMenuAdapter!!.connect_friend_program_enabled else false
                    val alarm_enabled =
                        if (mMainMenuAdapter != null) mMainMenuAdapter!!.getAlarmEnabled() else false
                    // Position 8 opens connect-friend only when the program is enabled; otherwise
                    // position 8 falls through to the feedback check below.
                    if (position == 8 && mMainMenuAdapter != null && mMainMenuAdapter!!.connect_friend_program_enabled) showConnectFriendVariants()
                    else if (position == 8 + (if (connect_friend_enabled) 1 else 0)) {
                        showSendFeedbackFragment()
                    }
                    else if ((position == (8 + 1 + (if (connect_friend_enabled) 1 else 0))) && (mMainMenuAdapter != null && mMainMenuAdapter!!.getAlarmEnabled())) {
                        startActivity(Intent(act, AlarmManualActivity::class.java))
                    } else if (position == 8 + 1 + (if (alarm_enabled) 1 else 0) + (if (connect_friend_enabled) 1 else 0)
                    ) {
                        showAbout()
                    }
                }
            }
            // The drawer is closed after every tap, including positions that match no branch.
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        }

    /**
     * Clears the flash that MSG_HEARTBEAT puts on hbIndicator.
     */
    private val turnOffIndicator = Runnable {
        // Posted 500 ms after each heartbeat. The heartbeat handler removes the pending post
        // first, so steady heartbeats keep the flash on, and it clears 500 ms after the last one.
        binding.headView.hbIndicator.setBackgroundColor(
            Color.TRANSPARENT
        )
    }
    /**
     * Returns the accuracy text to white. onDistanceUpdate tints it on each GPS fix and reposts
     * this 200 ms later, so the text flashes briefly per fix.
     */
    private val gpsIndicatorReset = Runnable {
        binding.headView.accuracyStr.setTextColor(
            Color.WHITE
        )
    }

    /**
     * Empty; this screen does not react to distance errors.
     */
    override fun onDistanceError(type: Int, message: String?) {
    }

    /**
     * Empty; update notices from the service are not handled on this screen.
     */
    override fun onUpdateAvailable(version: String?) {
    }

    /**
     * Builds the main screen. It sets the toolbar as the action bar, prepares the drawer and its
     * menu, and wires the header and driver-info taps. It then either re-reads the child
     * references (on recreation) or adds the orders list as the root back stack entry. It also
     * schedules a pending screen from the activity, asks for location permission and, after 2 s,
     * may open the alarm manual.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (_binding == null) {
            _binding = MainViewFragmentBinding.inflate(inflater, container, false)
        }
        // The cast throws if the host is not MainMaterialActivity; the rest of this class relies
        // on that host throughout.
        val act = getActivity() as MainMaterialActivity
        act.setSupportActionBar(binding.headView.tbMain)
        val supportActionBar = act.supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false)
            supportActionBar.setDisplayShowCustomEnabled(true)
            supportActionBar.setDisplayShowHomeEnabled(true)
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setHomeButtonEnabled(true)
        }

        // Scheme 0 gets a white drawer background; any other scheme value gets dark gray.
        if (act.selected_schema == 0) binding.navigationDrawer.setBackgroundColor(Color.WHITE)
        else binding.navigationDrawer.setBackgroundColor(Color.DKGRAY)
        // The toggle is created before it is added as a listener. syncState then sets the
        // hamburger or arrow to match the drawer's current state.
        initDrawerToggle(act)
        if (mDrawerToggle != null) {
            binding.drawerLayout.addDrawerListener(mDrawerToggle!!)
            mDrawerToggle!!.syncState()
        }
        // Defaults to false while no service is connected. MSG_CONNECT_FRIEND_PROGRAM_ENABLED
        // rebuilds the menu with the server's value later.
        val connect_friend_program_enabled =
            if (act.talmefenService != null) act.talmefenService!!.connect_friend_program_enabled else false
        mMainMenuAdapter =
            DrawerMenuAdapter(getContext(), 0, act.inKioskMode, connect_friend_program_enabled)
        binding.lvMainMenu.setAdapter(mMainMenuAdapter)
        binding.lvMainMenu.setOnItemClickListener(mainMenuClickListener)
        // Tapping the queue area shows the queue text currently on screen inside a dialog. This
        // dialog is not stored in alert, so later dialogs do not dismiss it.
        binding.headView.llQueueLayout.setOnClickListener { v: View? ->
            AlertDialog.Builder(
                act
            )
                .setTitle(R.string.queue_dialog_title)
                .setMessage(
                    getString(
                        R.string.queue_dialog_text,
                        binding.headView.queueStr.getText().toString()
                    )
                )
                .setPositiveButton(R.string.close, null)
                .create()
                .show()
        }

        binding.headView.vNewMessageContainer.setOnClickListener { v: View? -> showChatFragment() }

        // Tapping the low-balance notice offers a recharge, or silences the notice. Silencing
        // writes a flag to the activity preferences, hides the icon and stops its blink loop.
        binding.headView.vBalanceNotify.setOnClickListener { v: View? ->
            if (alert != null) {
                alert!!.dismiss()
            }
            alert = AlertDialog.Builder(act)
                .setMessage(
                    getString(
                        R.string.low_balance_desc,
                        act.talmefenService.getBalance()
                    )
                )
                .setPositiveButton(R.string.close, null)
                .setNegativeButton(
                    R.string.recharge_balance
                ) { dialogInterface: DialogInterface?, i: Int -> rechargeAccount() }
                .setNeutralButton(
                    R.string.ack_low
                ) { dialogInterface: DialogInterface?, i: Int ->
                    val e = act.sPref.edit()
                    e.putBoolean(MainMaterialActivity.NOTIFY_LOW_BALANCE_SILENCED, true)
                    e.apply()
                    // onServerStatusChanged tests this visibility to decide whether to show the
                    // notice, toast and start blinking again, so hiding it here resets that
                    // decision.
                    binding.headView.vBalanceNotify.setVisibility(View.GONE)
                    handler.removeCallbacks(blinkLowBalanceIcon)
                }
                .create()
            alert!!.show()
        }
        // Tapping the low-shift notice follows the same pattern as the balance notice. The
        // service's shift value is divided by 60 for the message, so it appears in minutes.
        binding.headView.vShiftNotifiy.setOnClickListener { v: View? ->
            if (alert != null) {
                alert!!.dismiss()
            }
            alert = AlertDialog.Builder(act)
                .setMessage(
                    getString(
                        R.string.low_shift_desc,
                        act.talmefenService.getShiftLeft() / 60
                    )
                )
                .setPositiveButton(R.string.close, null)
                .setNegativeButton(
                    R.string.buy_shift
                ) { dialogInterface: DialogInterface?, i: Int -> buyShift() }
                .setNeutralButton(
                    R.string.ack_low
                ) { dialogInterface: DialogInterface?, i: Int ->
                    val e = act.sPref.edit()
                    e.putBoolean(MainMaterialActivity.NOTIFY_LOW_SHIFT_SILENCED, true)
                    e.apply()
                    binding.headView.vShiftNotifiy.setVisibility(View.GONE)
                    handler.removeCallbacks(blinkLowShiftIcon)
                }
                .create()
            alert!!.show()
        }
        // Runs on a tap on the timer or on its expiry, since showBackTimer's finish calls
        // callOnClick. It restores the up arrow, performs a back press, hides the timer and zeroes
        // the current order's close countdown length.
        binding.headView.tvBackTimer.setOnClickListener { view: View? ->
            if (supportActionBar != null) supportActionBar.setDisplayHomeAsUpEnabled(true)
            act.onBackPressedDispatcher.onBackPressed()
            binding.headView.tvBackTimer.setVisibility(View.GONE)
            if (currentOrderFragment != null) currentOrderFragment!!.closeCountDownTimerLength = 0
        }

        binding.driverInfo.tvCarNumber.setOnClickListener { v: View? -> chooseCar() }
        binding.driverInfo.tvCarInfo.setOnClickListener { v: View? -> chooseCar() }
        binding.driverInfo.llShift.setOnClickListener { v: View? -> buyShift() }
        binding.driverInfo.llRating.setOnClickListener { v: View? -> showRatingFragment() }
        binding.bLogout.setOnClickListener { v: View? -> logout() }
        binding.bExit.setOnClickListener { v: View? -> exitApp() }

        // After recreation the child manager already holds the old fragments, so only the
        // references are re-read. Adding a new orders list here would stack a second root screen.
        if (savedInstanceState != null) {
            val fragments = getChildFragmentManager().getFragments()
            for (f in fragments) {
                if (f is OrdersList_Fragment) {
                    ordersListFragment = f
                }
                if (f is CurrentOrder_Fragment) {
                    currentOrderFragment = f
                }
            }
        } else {
            // On first start the orders list becomes back stack entry 1. Other screens are pushed
            // above it, and onBackPressed treats a count of 1 as being on the orders list.
            ordersListFragment = OrdersList_Fragment()

            getChildFragmentManager().beginTransaction()
                .add(R.id.frameMain, ordersListFragment!!).addToBackStack("orders")
                .commit()
        }

        // A screen name left by the activity opens 100 ms later and is then cleared, so it opens
        // only once. An unknown name is just cleared.
        if (act.showFragment.isNotEmpty()) {
            handler.postDelayed({
                when (act.showFragment) {
                    "History" -> showHistoryFragment()
                    "Chat" -> showChatFragment()
                    "Settings" -> showSettingsFragment()
                }
                act.showFragment = ""
            }, 100)
        }

        // Only fine location is checked here. Request code 9 comes back through
        // onPermissionsResult, which handles the location result by permission name.
        val permissions: MutableList<String> = ArrayList()
        if (ContextCompat.checkSelfPermission(
                act,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_DENIED
        ) permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        // Set when a permission or overlay dialog is opened here, so the delayed alarm manual
        // below does not appear on top of it.
        var asked_permission = false
        if (permissions.size > 0) {
            asked_permission = true
            ActivityCompat.requestPermissions(
                act,
                permissions.toTypedArray(),
                9
            )
        } else if (!ExternalTaxometer.canBeShown(act)) {
            if (act.sPref.getBoolean(
                    "external_taxometer_ask_permission",
                    true
                )
            ) {
                asked_permission = true
                val ips = CommonFunctions.LoadIPFromSPrefs(act.sPref)
                CommonFunctions.showServiceDialog(
                    act,
                    act.sPref.getString(MainMaterialActivity.LOGIN, ""),
                    act.sPref.getString(MainMaterialActivity.PASSWORD, ""),
                    ips, ServiceDialogActivity.D_REQUEST_OVERLAY_PERMISSION, null
                )
            }
        }

        // Two seconds later the alarm manual opens only if all of these hold: no dialog was raised
        // above, there is no current order, the alarm feature is on, and alarm_manual_shown3 is
        // still false. With no service yet, nothing happens.
        handler.postDelayed({
            val talmefenService = act.talmefenService
            if (talmefenService != null) {
                val order = talmefenService.currentOrder
                if (!asked_permission && order == null && (act.talmefenService.getAlarmEnabled()) && !act.sPref.getBoolean(
                        "alarm_manual_shown3",
                        false
                    )
                ) startActivity(Intent(act.applicationContext, AlarmManualActivity::class.java))
            }
        }, 2000)

        // The demo banner text is HTML from resources; its visibility is set later from the
        // service's demo mode.
        binding.tvDemoMode.text = HtmlCompat.fromHtml(getString(R.string.demo_mode_top_title), 0)
        binding.tvDemoMode.setOnClickListener { v: View? -> CommonFunctions.showDemoModeDialog(act) }
        // Reads back what onSaveInstanceState wrote. The order is reopened in onServiceConnected
        // once the service is available.
        if (savedInstanceState != null && savedInstanceState.getBoolean(CURRENT_ORDER_SHOWN, false)) {
            showOrderId = savedInstanceState.getLong(CURRENT_ORDER_ID, -1)
        }

        return binding.root
    }

    /**
     * Stops the back countdown while paused. Nothing restarts it, so a pending automatic back
     * press is dropped.
     */
    override fun onPause() {
        super.onPause()
        if (backTimer != null) {
            backTimer!!.interrupt()
            backTimer = null
        }
    }

    /**
     * On every resume it closes the drawer, sets window flags and hides the keyboard. If the
     * service exists, it replays onServiceConnected so children catch up on state missed while
     * paused. It then re-links the child references through fragmentResumed.
     */
    override fun onResume() {
        super.onResume()
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        // On API 30 and up the window draws edge to edge instead of fitting system windows.
        if (Build.VERSION.SDK_INT >= 30) {
            if (getActivity() != null && getActivity()!!.getWindow() != null) getActivity()!!.getWindow()
                .setDecorFitsSystemWindows(false)
        }
        if (getActivity() != null && getActivity()!!.getWindow() != null)
            // Resize mode makes the layout shrink when the soft keyboard opens.
            getActivity()!!.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        if (getActivity() is MainMaterialActivity) (getActivity() as MainMaterialActivity?)!!.hideKeyboard()
        if (getActivity() is MainMaterialActivity && (getActivity() as MainMaterialActivity?)!!.talmefenService != null) onServiceConnected((getActivity() as MainMaterialActivity?)!!.talmefenService)

        val fm = getChildFragmentManager()
        val fragments = fm.getFragments()
        for (item in fragments) {
            fragmentResumed(item)
        }
    }

    /**
     * Creates the drawer toggle bound to the toolbar. Toolbar navigation taps, used while the
     * indicator shows the up arrow, go to the activity's back dispatcher. If more than one back
     * stack entry exists, as after recreation on a sub-screen, the arrow is shown from the start.
     */
    private fun initDrawerToggle(activity: MainMaterialActivity) {
        mDrawerToggle =
            MainFragmentDrawerToggle(activity, this, binding.drawerLayout, binding.headView.tbMain)
        mDrawerToggle!!.setToolbarNavigationClickListener { v: View? ->
            activity.onBackPressedDispatcher.onBackPressed()
        }
        if (getChildFragmentManager().getBackStackEntryCount() > 1) mDrawerToggle!!.setDrawerIndicatorEnabled(
            false
        )
    }

    /**
     * Shows the stored rating with two decimals and drops a zero fraction: 4.5 gives 4.50, and 5.0
     * gives 5.00 and then 5. Both the point and the comma form are stripped because the format
     * follows the default locale. A missing Rating preference shows 0.
     */
    fun updateRating() {
        val activity = getActivity() as MainMaterialActivity
        var rating = activity.sPref.getFloat("Rating", 0f)
        var ratingStr: String = String.format(Locale.getDefault(), "%.2f", rating)
        ratingStr = ratingStr.replace(".00", "")
        ratingStr = ratingStr.replace(",00", "")
        binding.driverInfo.tvRating.text = ratingStr
    }

    /**
     * Shows chat above the orders list. The instance is reused, and if it is already added the
     * call does nothing. If a sub-screen is already pushed (count above 1), it is popped first, so
     * the stack stays at the root plus one screen.
     */
    private fun showChatFragment() {
        if (chatFragment == null) chatFragment = Chat_Fragment()
        else if (chatFragment!!.isAdded) return
        mDrawerToggle?.setDrawerIndicatorEnabled(false)
        val fm = getChildFragmentManager()
        if (fm.getBackStackEntryCount() > 1) fm.popBackStack()
        fm.beginTransaction().replace(R.id.frameMain, chatFragment!!)
            .addToBackStack("Chat").commit()
    }

    /**
     * Same reuse and single-level push as chat. It also closes the drawer, since it opens from the
     * driver-info header.
     */
    private fun showRatingFragment() {
        if (ratingFragment == null) ratingFragment = Rating_Fragment()
        else if (ratingFragment!!.isAdded) return
        mDrawerToggle?.setDrawerIndicatorEnabled(false)
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        val fm = getChildFragmentManager()
        if (fm.getBackStackEntryCount() > 1) fm.popBackStack()
        fm.beginTransaction().replace(R.id.frameMain, ratingFragment!!)
            .addToBackStack(Rating_Fragment.STACK_NAME).commit()
    }

    /**
     * History always gets a new instance and locks the activity to portrait. onBackPressed sets
     * orientation back to unspecified when the History entry is popped.
     */
    private fun showHistoryFragment() {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        historyFragment = HistoryFragment()
        mDrawerToggle?.setDrawerIndicatorEnabled(false)
        val fm = getChildFragmentManager()
        if (fm.getBackStackEntryCount() > 1) fm.popBackStack()
        fm.beginTransaction().replace(R.id.frameMain, historyFragment!!)
            .addToBackStack("History").commit()
    }

    /**
     * Same reuse and single-level push as chat.
     */
    private fun showSettingsFragment() {
        if (settingsFragment == null) settingsFragment = Settings_Fragment()
        else if (settingsFragment!!.isAdded) return
        mDrawerToggle?.setDrawerIndicatorEnabled(false)
        val fm = getChildFragmentManager()
        if (fm.getBackStackEntryCount() > 1) fm.popBackStack()
        fm.beginTransaction().replace(R.id.frameMain, settingsFragment!!)
            .addToBackStack("Settings").commit()
    }

    /**
     * Same reuse and single-level push, under the entry name Feedback_Fragment.
     */
    fun showSendFeedbackFragment() {
        if (feedbackFragment == null) feedbackFragment = Feedback_Fragment()
        else if (feedbackFragment!!.isAdded) return
        mDrawerToggle?.setDrawerIndicatorEnabled(false)
        val fm = getChildFragmentManager()
        if (fm.getBackStackEntryCount() > 1) fm.popBackStack()
        fm.beginTransaction().replace(R.id.frameMain, feedbackFragment!!)
            .addToBackStack("Feedback_Fragment").commit()
    }

    /**
     * Pushes the leave-feedback screen on top of whatever is shown. It does not pop first and does
     * not change the drawer indicator. checkForLeaveFeedback is its caller.
     */
    private fun showLeaveFeedbackFragment() {
        if (leaveFeedbackFragment == null) leaveFeedbackFragment = LeaveFeedbackFragment()
        else if (leaveFeedbackFragment!!.isAdded) return
        val fm = getChildFragmentManager()

        fm.beginTransaction().replace(R.id.frameMain, leaveFeedbackFragment!!)
            .addToBackStack("LeaveFeedbackFragment").commit()
    }

    /**
     * Pops the top entry without checking the count. When only the orders list is on the stack,
     * this removes the root entry itself, and a new photo screen is pushed in its place. The
     * orders list reference is dropped, so callbacks stop reaching it. onBackPressed finishes the
     * activity when the photo entry is at the bottom.
     */
    fun showPhotoFragment() {
        if (photoFragment != null && photoFragment!!.isAdded) return

        photoFragment = Photo_Fragment()
        if (ordersListFragment != null) ordersListFragment = null

        val fm = getChildFragmentManager()

        fm.popBackStack()

        fm.beginTransaction().replace(R.id.frameMain, photoFragment!!)
            .addToBackStack(Photo_Fragment.STACK_NAME).commit()
    }

    /**
     * Ends the photo step. It clears the service flag so onServiceConnected will not reopen photo,
     * pops the photo entry, and puts a new orders list in frameMain without a back stack entry.
     * The stack can then be empty, and onBackPressed finishes the activity at a count of 0.
     */
    fun closePhoto() {
        val act = getActivity() as MainMaterialActivity

        if (act.talmefenService != null) act.talmefenService!!.needToStartPhotoActivity = false
        ordersListFragment = OrdersList_Fragment()
        val fm = getChildFragmentManager()
        fm.popBackStack()

        fm.beginTransaction().replace(R.id.frameMain, ordersListFragment!!).commit()
    }

    /**
     * Sets the delegate that receives order-list events from the service callbacks.
     */
    fun setCurrentOrdersList(delegate: MainMaterialActivity.OrdersListInterface) {
        currentOrdersList = delegate
    }

    /**
     * Generic error dialog, used when an action needs the service and act.talmefenService is null.
     */
    private fun showNoServerConnectionDialog(c: Context) {
        if (alert != null) alert!!.dismiss()
        alert = AlertDialog.Builder(c)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getString(R.string.error))
            .setMessage(getString(R.string.no_server_connection))
            .setNegativeButton(getString(R.string.close), null)
            .create()
        alert!!.show()
    }

    /**
     * Recharge offers a single choice. Picking it sends a request through the service. With no
     * service the error dialog appears; a service that exists but is disconnected gets no message
     * and shows no dialog.
     */
    private fun rechargeAccount() {
        val selections = arrayOf<CharSequence>(resources.getString(R.string.via_sberbank))
        val act = getActivity() as MainMaterialActivity
        if (alert != null) alert!!.dismiss()
        alert = AlertDialog.Builder(act)
            .setTitle(R.string.recharge_balance)
            .setItems(
                selections
            ) { dialogInterface: DialogInterface?, i: Int ->
                if (i == 0) {
                    val service = act.talmefenService
                    if (service != null) {
                        if (service.isConnected) {
                            service.sendMessage("get_sberbank_announce")
                        }
                    } else showNoServerConnectionDialog(act)
                }
            }
            .create()
        alert!!.show()
    }

    /**
     * Only sends the request for shift variants. A null service or a disconnected one is handled
     * the same way as in rechargeAccount.
     */
    private fun buyShift() {
        val act = getActivity() as MainMaterialActivity
        val service = act.talmefenService
        if (service != null) {
            if (service.isConnected) {
                service.sendMessage("get_shifts_variants")
            }
        } else showNoServerConnectionDialog(act)
    }

    /**
     * Requests the connect-friend variants, handling a null or disconnected service the same way.
     */
    private fun showConnectFriendVariants() {
        val act = getActivity() as MainMaterialActivity
        val service = act.talmefenService
        if (service != null) {
            if (service.isConnected) {
                service.sendMessage("get_connect_friend_variants")
            }
        } else showNoServerConnectionDialog(act)
    }

    /**
     * Car picker. A missing service, or a current car id of 0, shows the no-connection dialog
     * instead. The list comes from the service with the current car preselected. Choosing a
     * different car calls the service's chooseCar and closes the dialog.
     */
    private fun chooseCar() {
        val act = getActivity() as MainMaterialActivity
        if (act.talmefenService == null) {
            showNoServerConnectionDialog(act)
            return
        }
        val current_car_id = act.talmefenService!!.currentCarId
        if (current_car_id == 0) {
            showNoServerConnectionDialog(act)
            return
        }
        val carsList = act.talmefenService!!.getCarList()

        val inflater = LayoutInflater.from(act)
        if (inflater == null) return
        val carsBinding = ChooseCarDialogBinding.inflate(inflater, null, false)

        val adapter = ArrayAdapter(
            act,
            android.R.layout.simple_list_item_1, carsList
        )
        carsBinding.lvCars.setAdapter(adapter)
        // Index of the current car. It stays 0 if the car is not in the list, so the first row is
        // highlighted in that case.
        var current_pos = 0
        for (i in carsList.indices) {
            if (carsList.get(i).id == current_car_id) {
                current_pos = i
                break
            }
        }
        // Delayed 200 ms so the list inside the dialog has been laid out by the time the row is
        // selected and tinted.
        handler.postDelayed({
            carsBinding.lvCars.setSelection(current_pos)
            // the row may be not laid out (not visible) yet
            carsBinding.lvCars.getChildAt(current_pos)?.setBackgroundColor(
                ContextCompat.getColor(
                    act,
                    R.color.colorAccent
                )
            )
        }, 200)

        // Tapping the current car is ignored and leaves the dialog open. alert refers to this
        // dialog here, because it is assigned below before the list can be tapped.
        carsBinding.lvCars.setOnItemClickListener { adapterView: AdapterView<*>?, view: View?, i: Int, l: Long ->
            if (act.talmefenService == null) return@setOnItemClickListener
            val car = carsBinding.lvCars.getItemAtPosition(i) as TalmefenService.CarInfo
            if (car.id == current_car_id) return@setOnItemClickListener
            if (act.talmefenService != null) act.talmefenService!!.chooseCar(car.id)
            alert?.dismiss()
        }
        if (alert != null) alert!!.dismiss()
        alert = AlertDialog.Builder(act)
            .setTitle(R.string.choose_car)
            .setView(carsBinding.getRoot())
            .setNeutralButton(R.string.cancel, null)
            .create()

        alert!!.show()
    }

    /**
     * The activity builds and returns the exit dialog; keeping it in alert lets the next dialog
     * dismiss it.
     */
    private fun exitApp() {
        if (alert != null) alert!!.dismiss()
        val act = getActivity() as MainMaterialActivity
        alert = act.exitApp()
    }

    /**
     * With as?, logout does nothing when the host is not MainMaterialActivity.
     */
    private fun logout() {
        val act = getActivity() as? MainMaterialActivity
        act?.logout()
    }

    /**
     * Builds the confirmation text for a curb order: a question line, a heading, then one
     * tab-indented line per non-zero tariff part, each with the unit's currency and a per-minute
     * or per-km suffix. Lines come in this order: landing, time, suburb time, distance, waiting,
     * free distance, free time. For example, a tariff with only landing 50 and distance 20 yields
     * the question, the heading, a landing line and a distance line.
     */
    private fun getTariffDescription(bordur_tarif: Tarif, unit: TAUnit): String {
        val delimiter = "\n"
        var res = getString(R.string.start_curb_order_quest) + delimiter + "\t"
        val currency = getString(CommonFunctions.getCurrencyId(unit))
        val min = getString(R.string.min)
        val km = getString(R.string.km)
        // Grid tariffs append the grid description text as it is; other tariffs get the tariff
        // word, a colon and a line break.
        res += if (bordur_tarif.zonal_grid_id > 0)
            getString(R.string.curb_tariff_grids_description) else getString(R.string.tarif) + ":" + delimiter

        if (!bordur_tarif.tarif_landing.isZero) {
            res += "\t " + getString(R.string.landing3) + " - " + bordur_tarif.tarif_landing.toString() + " " + currency + delimiter
        }

        if (!bordur_tarif.tarif_time.isZero) {
            res += "\t " + getString(R.string.trip_time3) + " - " + bordur_tarif.tarif_time.toString() + " " + currency + "/" + min + delimiter
        }

        if (!bordur_tarif.tarif_time_suburb.isZero) {
            res += ("\t " + getString(R.string.trip_time_suburb) + " - " + bordur_tarif.tarif_time_suburb.toString() + " " + currency + "/" + min + delimiter)
        }

        // When a suburb distance rate exists, the city rate next to it gets the in-city label.
        // Otherwise the single rate uses the plain distance label.
        if (!bordur_tarif.tarif_distance_suburb.isZero) {
            if (!bordur_tarif.tarif_distance.isZero) res =
                res + "\t " + getString(R.string.in_city3) + " - " + bordur_tarif.tarif_distance.toString() + " " + currency + "/" + km + delimiter
            res = res + "\t " + getString(R.string.distance_suburb3) + " - " + bordur_tarif.tarif_distance_suburb.toString() + " " + currency + "/" + km + delimiter
        } else {
            if (!bordur_tarif.tarif_distance.isZero)
                res =
                    res + "\t " + getString(R.string.distance3) + " - " + bordur_tarif.tarif_distance.toString() + " " + currency + "/" + km + delimiter
        }

        if (!bordur_tarif.tarif_waiting.isZero) res =
            res + "\t " + getString(R.string.waiting3) + " - " + bordur_tarif.tarif_waiting.toString() + " " + currency + "/" + min + delimiter

        // Free distance is shown with two decimals in the default locale; for example 1.5 km
        // appears as 1.50.
        if (bordur_tarif.free_distance > 0) res =
            res + "\t "+ getString(R.string.free_distance) + " - " + String.format(
                Locale.getDefault(), "%.2f", bordur_tarif.free_distance
            ) + " " + km + delimiter

        // Only the free-time fields that match freeTimeType are listed. TotalTime shows one total,
        // and TripAndWaiting shows trip time and waiting-after-start separately. Any other type
        // adds nothing.
        if (bordur_tarif.freeTimeType === Tarif.FreeTimeType.TotalTime) {
            // Free time is multiplied by 60 before Order.timeToStr, so a value of 5 is passed as
            // 300.
            if (bordur_tarif.free_total_time > 0) res = res + "\t " + getString(R.string.free_total_time) + " - " + Order.timeToStr(
                (bordur_tarif.free_total_time * 60).toLong()
            ) + " " + min + delimiter
        } else if (bordur_tarif.freeTimeType === Tarif.FreeTimeType.TripAndWaiting) {
            if (bordur_tarif.free_trip_time > 0) res = res + "\t " +
                    getString(R.string.free_trip_time) + " - " + Order.timeToStr(
                (bordur_tarif.free_trip_time * 60).toLong()
            ) + " " + min + delimiter

            if (bordur_tarif.free_waiting_after_start > 0) res = res + "\t " +
                    getString(R.string.free_waiting) + " - " + Order.timeToStr(
                (bordur_tarif.free_waiting_after_start * 60).toLong()
            ) + " " + min + delimiter
        }
        return res
    }

    /**
     * Starts a curb order. With several units the driver picks one from a list; with one unit the
     * confirmation appears directly; with none, a message says there are no curb tariffs.
     * Confirming creates a local Order already in progress, registers it with the service, opens
     * the current order screen and sends a busy command.
     */
    private fun startBordurOrder() {
        val act = getActivity() as MainMaterialActivity

        val bordur_units = act.talmefenService.getBordurUnits()
        if (bordur_units.size > 1) {
            if (alert != null) alert!!.dismiss()
            // A copy of the unit list, so positions tapped in the adapter line up with this list
            // when the unit is read back.
            val unitChoices = ArrayList(bordur_units)
            val inflater = layoutInflater
            val unitsBinding = UnitsListBinding.inflate(inflater, null, false)

            val adapter = ArrayAdapter(
                act, R.layout.unit_row,
                unitChoices.toTypedArray()
            )
            unitsBinding.unitsListView.setAdapter(adapter)
            unitsBinding.unitsListView.setOnItemClickListener { adapterView: AdapterView<*>?, view: View?, i: Int, l: Long ->
                val talmefenService = act.talmefenService
                if (talmefenService != null) {
                    val tunit = unitChoices.get(i)
                    val bordur_tarif = talmefenService.getBordurTarif(tunit.id)
                    // A unit without a curb tariff is ignored on tap, and the list dialog stays
                    // open.
                    if (bordur_tarif == null) return@setOnItemClickListener
                    val description = getTariffDescription(bordur_tarif, tunit)
                    val bordur_accounting = tunit.bordur_accounting
                    if (alert != null) alert!!.dismiss()
                    alert = AlertDialog.Builder(act)
                        .setTitle(R.string.confirm)
                        .setMessage(description)
                        .setPositiveButton(
                            R.string.yes2
                        ) { dialogInterface: DialogInterface?, which: Int ->
                            if (ordersListFragment != null && ordersListFragment!!.isAdded) ordersListFragment!!.bordurOrderStarted()

                            if (ordersListFragment != null && ordersListFragment!!.isAdded) ordersListFragment!!.bordurOrderStarted()

                            val order = Order()
                            // driver_order_id is a SHA-1 hash of the login plus the current time
                            // in ms, and is set only when the unit keeps curb accounting. It ties
                            // the stored command and the grid tariff request to this order.
                            if (bordur_accounting) order.driver_order_id = HttpFunctions.getHash(
                                "SHA-1", act.sPref.getString(MainMaterialActivity.LOGIN, "") + System.currentTimeMillis()
                            )

                            // boarding_time is set non-zero so the order counts as boarded; this
                            // class opens the current order screen only for orders with a non-zero
                            // boarding_time. boarding_time2 and boarding_time3 get the service's
                            // corrected timestamp.
                            order.boarding_time = 1
                            order.boarding_time2 = talmefenService.getTimestampWithTimeCorrection()
                            order.boarding_time3 = order.boarding_time2
                            order.status = CommonFunctions.STATUS_IN_PROGRESS
                            order.tarif = bordur_tarif
                            order.unit = unitChoices.get(i)
                            // One address with a fixed label and zero numeric fields is added, so
                            // the order's address list is not empty.
                            order.addresses.add(
                                Address(
                                    "С бордюра",
                                    0,
                                    0
                                )
                            )
                            // Tariff values are copied onto the order: free distance starts at the
                            // tariff's full amount, and the zonal grid fields are carried over.
                            order.freeDistanceLeft = bordur_tarif.free_distance
                            order.zonal_tariff_id = bordur_tarif.zonal_grid_id
                            order.zonal_tariff_timestamp = bordur_tarif.zonal_tariff_timestamp
                            order.grid_deduct_from_second_trip = bordur_tarif.grid_deduct_from_second_trip
                            order.isFirstCoordinates = true
                            // The order is added, made current and saved before
                            // showCurrentOrder(0) runs, so the service already holds it when the
                            // screen is created.
                            talmefenService.addCurrentOrder(order)
                            talmefenService.setNewCurrentOrder()
                            talmefenService.saveCurrentOrders()
                            // A non-zero grid id triggers a fetch of the grid tariff, keyed by the
                            // order's driver_order_id and the tariff timestamp.
                            if (bordur_tarif.zonal_grid_id != 0L) talmefenService.gridTariffManager.getTariff(
                                order.driver_order_id,
                                bordur_tarif.zonal_grid_id, bordur_tarif.zonal_tariff_timestamp
                            )
                            showCurrentOrder(0)
                            var command: String
                            // With accounting on, the command carries unit id, tariff id, special
                            // zones id, corrected timestamp and driver_order_id, separated by
                            // spaces, and is stored through DBAdapter before it is sent. With
                            // accounting off, only the bare word busy is sent.
                            if (bordur_accounting) {
                                command = "busy " + bordur_tarif.unit_id + " " + bordur_tarif.id + " " + bordur_tarif.specialZonesId + " " + talmefenService.getTimestampWithTimeCorrection() + " " + order.driver_order_id
                                val dba = DBAdapter(act)
                                dba.insertCommand(command)
                            } else command = "busy"
                            talmefenService.sendMessage(command)
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                    alert!!.show()
                }
            }

            // The unit list dialog cannot be cancelled by a tap outside. The Close button
            // dismisses it, and a tap on a unit replaces it with the confirmation.
            alert = AlertDialog.Builder(act)
                .setTitle(
                    getResources().getString(
                        R.string.select_unit
                    )
                )
                .setView(unitsBinding.getRoot())
                .setCancelable(false)
                .setNegativeButton(R.string.close, null)
                .create()
            alert!!.show()
        } else if (bordur_units.size > 0) {
            val talmefenService = act.talmefenService
            if (talmefenService != null) {
                val tunit = bordur_units.get(0)
                val bordur_tarif = talmefenService.getBordurTarif(tunit.id)
                if (bordur_tarif == null) return
                val description = getTariffDescription(bordur_tarif, tunit)
                val bordur_accounting = tunit.bordur_accounting
                if (alert != null) alert!!.dismiss()
                alert = AlertDialog.Builder(act)
                    .setTitle(R.string.confirm)
                    .setMessage(description)
                    .setPositiveButton(
                        R.string.yes2
                    ) { dialogInterface: DialogInterface?, i: Int ->
                        if (ordersListFragment != null && ordersListFragment!!.isAdded) ordersListFragment!!.bordurOrderStarted()

                        // Dismisses the confirmation explicitly before the order is built.
                        alert!!.dismiss()
                        val order = Order()
                        if (bordur_accounting) order.driver_order_id = HttpFunctions.getHash(
                            "SHA-1", act.sPref.getString(MainMaterialActivity.LOGIN, "") + System.currentTimeMillis()
                        )

                        order.boarding_time = 1
                        // Server time in seconds, as on the path with several units.
                        order.boarding_time2 = talmefenService.getTimestampWithTimeCorrection()
                        order.boarding_time3 = order.boarding_time2
                        order.status = CommonFunctions.STATUS_IN_PROGRESS
                        order.tarif = bordur_tarif
                        order.addresses.add(
                            Address(
                                "С бордюра",
                                0,
                                0
                            )
                        )
                        if (bordur_units.size > 0) order.unit =
                            bordur_units.get(0) else order.unit = TAUnit(0, "")
                        order.freeDistanceLeft = bordur_tarif.free_distance
                        order.zonal_tariff_id = bordur_tarif.zonal_grid_id
                        order.zonal_tariff_timestamp = bordur_tarif.zonal_tariff_timestamp
                        order.grid_deduct_from_second_trip = bordur_tarif.grid_deduct_from_second_trip
                        order.isFirstCoordinates = true
                        talmefenService.addCurrentOrder(order)
                        talmefenService.setNewCurrentOrder()
                        talmefenService.saveCurrentOrders()
                        if (bordur_tarif.zonal_grid_id != 0L) talmefenService.gridTariffManager.getTariff(
                            order.driver_order_id,
                            bordur_tarif.zonal_grid_id, bordur_tarif.zonal_tariff_timestamp
                        )
                        showCurrentOrder(0)
                        val command =
                            "busy " + bordur_tarif.unit_id + " " + bordur_tarif.id + " " + bordur_tarif.specialZonesId + " " + talmefenService.getTimestampWithTimeCorrection() + " " + order.driver_order_id
                        val dba = DBAdapter(act)
                        dba.insertCommand(command)
                        talmefenService.sendMessage(command)
                    }
                    .setNeutralButton(R.string.cancel, null)
                    .create()
                alert!!.show()
            }
        } else {
            // No curb units: only an informational dialog is shown.
            if (alert != null) alert!!.dismiss()
            alert = AlertDialog.Builder(act)
                .setMessage(R.string.no_bordur_tariffs)
                .setNegativeButton(R.string.close, null)
                .create()
            alert!!.show()
        }
    }

    /**
     * Opens a fresh current order screen for the given id; a new curb order passes 0.
     */
    fun showCurrentOrder(order_id: Long) {
        currentOrderFragment = CurrentOrder_Fragment()
        currentOrderFragment!!.setOrderId(order_id)
        mDrawerToggle?.setDrawerIndicatorEnabled(false)
        val fm = getChildFragmentManager()

        // Queues pops down to the root entry first. The pops and the replace run in the order they
        // were queued, so the result is the orders list plus this screen.
        var i = fm.getBackStackEntryCount()
        while (i > 1) {
            fm.popBackStack()
            i--
        }
        val activity = getActivity() as MainMaterialActivity
        if (activity.talmefenService != null)
        // на случай если окажется что отображается экран с
            activity.talmefenService!!.hideExternalTaxometer() // добровольным согласием пользователя на внешний таксометр

        fm.beginTransaction().replace(R.id.frameMain, currentOrderFragment!!).addToBackStack(
            CurrentOrder_Fragment.STACK_NAME
        ).commit()
    }

    /**
     * Saves the shown order id only when the current order screen is at least STARTED;
     * onCreateView restores it into showOrderId.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) {
            outState.putBoolean(CURRENT_ORDER_SHOWN, true)
            outState.putLong(CURRENT_ORDER_ID, currentOrderFragment!!.getOrderId())
        }
    }

    /**
     * Shows the About dialog with the app's version code. If the package lookup fails, nothing is
     * shown. The newer package-info and version-code calls are used where the SDK level allows
     * them.
     */
    private fun showAbout() {
        val packageInfo: PackageInfo
        val act = getActivity() as MainMaterialActivity

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = act.packageManager
                    .getPackageInfo(act.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageInfo = act.packageManager.getPackageInfo(act.packageName, 0)
            }
        } catch (nameNotFoundException: PackageManager.NameNotFoundException) {
            return
        }

        val service = act.talmefenService
        val beta: String
        // A marker suffix is appended only when a service exists and getPlayMarketMode() returns
        // false.
        beta = if (service != null && !service.getPlayMarketMode()) "β" else ""


        val app_ver: String
        app_ver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toString()
        else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toString()
        }

        if (alert != null) alert!!.dismiss()
        alert = AlertDialog.Builder(act)
            .setTitle(R.string.about)
            .setMessage(
                getString(R.string.about_str1) + " " + app_ver + beta + " " + getString(
                    R.string.about_str2
                )
            )
            .setNeutralButton(
                getResources()
                    .getString(R.string.close), null
            )
            .create()
        alert!!.show()
    }

    /**
     * Pushes the service state into this screen. It starts an update check, then either opens the
     * photo screen when the service asks for it, or forwards the connection to each started child
     * screen. Afterwards it refreshes car, driver title, unread count, the alarm menu flag and the
     * demo banner, and finally reopens a current order saved before recreation.
     */
    fun onServiceConnected(talmefenService: TalmefenService) {
        // Returns early when detached or hosted elsewhere, before any view is touched.
        val act = getActivity() as? MainMaterialActivity ?: return
        act.checkForUpdates()

        if (talmefenService.needToStartPhotoActivity) showPhotoFragment()
        else {
            if (ordersListFragment != null && ordersListFragment!!.lifecycle.currentState.isAtLeast(
                    Lifecycle.State.STARTED
                )
            ) ordersListFragment!!.onServiceConnected(act)
            if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                    Lifecycle.State.STARTED
                )
            ) currentOrderFragment!!.onServiceConnected(act)
            if (chatFragment != null && chatFragment!!.lifecycle.currentState.isAtLeast(
                    Lifecycle.State.STARTED
                )
            ) chatFragment!!.onServiceConnected(act)
            if (settingsFragment != null && settingsFragment!!.lifecycle.currentState.isAtLeast(
                    Lifecycle.State.STARTED
                )
            ) settingsFragment!!.onServiceConnected()
            if (ratingFragment != null && ratingFragment!!.lifecycle.currentState.isAtLeast(
                    Lifecycle.State.STARTED
                )
            ) ratingFragment!!.onServiceConnected(act)
            if (photoFragment != null && photoFragment!!.lifecycle.currentState.isAtLeast(
                    Lifecycle.State.STARTED
                )
            ) photoFragment!!.onServiceConnected(act)
        }


        // A car id of 0 means no car, so the car labels keep their current text.
        if (talmefenService.currentCarId != 0) onCarsListChanged(talmefenService.currentCarId.toLong())

        var driverTitle = talmefenService.getDriverTitle()
        // A null or empty driver title falls back to the stored login.
        if (driverTitle == null || driverTitle.isEmpty()) driverTitle =
            act.sPref.getString(MainMaterialActivity.LOGIN, "") ?: ""

        binding.driverInfo.tvDriverLogin.text = driverTitle

        talmefenService.refreshUnreadCount()

        if (mMainMenuAdapter != null) {
            mMainMenuAdapter!!.setAlarmEnabled(talmefenService.getAlarmEnabled())
        }

        binding.tvDemoMode.visibility = if (talmefenService.getDemoMode()) View.VISIBLE else View.GONE
        // Consumed once: it is reset to -1 so later resumes do not reopen the order.
        if (showOrderId != -1L) {
            showCurrentOrder(showOrderId)
            showOrderId = -1
        }
    }

    /**
     * Decides whether to push the leave-feedback screen. It waits until the service has run at
     * least 60 s, the list delegate is active and no non-deferred current order exists. The first
     * time, it needs at least 15 finished orders from the service; after that it goes by the
     * stored LeaveFeedbackUntil time.
     */
    private fun checkForLeaveFeedback() {
        // The service start time is in ms and the difference is divided by 1000 to compare
        // seconds, so 59.9 s of uptime still returns.
        if ((System.currentTimeMillis() - TalmefenService.serviceStartedTime) / 1000 < 60) return
        val act = getActivity() as MainMaterialActivity

        if (currentOrdersList == null || !currentOrdersList!!.isActive()) return
        val service = act.talmefenService
        if (service == null) return
        val current_orders = service.getCurrentOrders()
        val has_active_orders = current_orders.any { order: Order -> order.status != CommonFunctions.STATUS_DEFERRED }
        if (!has_active_orders) {
            val shown = act.sPref.getBoolean("LeaveFeedbackShown", false)
            val show_count = act.sPref.getInt("LeaveFeedbackCount", 0)
            var show = false
            if (!shown) {
                val finished_orders = service.getFinishedOrdersCount()
                Log.d("TADRIVER", "Orders complete within 24 hours: $finished_orders")
                if (finished_orders >= 15) show = true
            } else {
                val until = act.sPref.getLong("LeaveFeedbackUntil", 0)
                // LeaveFeedbackUntil is in seconds. The check passes once that value minus 20 days
                // (1 728 000 s) is not later than now.
                if (until - 20 * 24 * 3600 <= System.currentTimeMillis() / 1000) show = true
            }
            if (show) {
                val e = act.sPref.edit()
                e.putBoolean("LeaveFeedbackShown", true)
                // When the screen is shown, LeaveFeedbackUntil becomes now plus 14 days (1 209 600
                // s), but only while LeaveFeedbackCount is below 2. This method reads that count
                // and never writes it.
                if (show_count < 2)
                    e.putLong("LeaveFeedbackUntil", System.currentTimeMillis() / 1000 + 14 * 24 * 3600)
                e.apply()
                showLeaveFeedbackFragment()
            }
        }
    }

    /**
     * Re-links the typed reference for a child screen; onResume calls it for every child. Types
     * not listed here, such as LeaveFeedbackFragment, are not re-linked.
     */
    fun fragmentResumed(f: Fragment) {
        if (f is OrdersList_Fragment) ordersListFragment = f
        if (f is CurrentOrder_Fragment) currentOrderFragment = f
        if (f is Chat_Fragment) chatFragment = f
        if (f is HistoryFragment) historyFragment = f
        if (f is Settings_Fragment) settingsFragment = f
        if (f is Photo_Fragment) photoFragment = f
        if (f is Rating_Fragment) ratingFragment = f
        if (f is Feedback_Fragment) feedbackFragment = f
    }

    /**
     * Returns to the orders list. It queues pops down to the root entry, restores the hamburger
     * and, if the list is started, switches it to tab 1. The tab switch runs before the queued
     * pops execute.
     */
    fun showOrdersList() {
        val fm = getChildFragmentManager()
        var i = fm.getBackStackEntryCount()
        while (i > 1) {
            fm.popBackStack()
            i--
        }
        mDrawerToggle?.setDrawerIndicatorEnabled(true)
        if (ordersListFragment != null && ordersListFragment!!.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) ordersListFragment!!.switchTab(1)
    }

    /**
     * Tries to take an order. The order must be among the service's current orders, matched by id,
     * exchange provider and member. Orders with status above 0 are counted, split into deferred
     * (order_time above 0) and current, and compared with the unit's limits. Over the limit, an
     * error sound plays and a forbidden dialog appears. Otherwise the order is confirmed in a
     * dialog when the unit requires it and force is false, or taken directly.
     */
    fun confirmOrder(selected_order: Order, arrive_time: Int, force: Boolean) {
        val act = getActivity() as MainMaterialActivity

        val service = act.talmefenService
        if (service == null) return
        val orders = service.getCurrentOrders()

        var current_orders_count = 0
        var deferred_orders_count = 0
        var order_found = false
        for (o in orders) {
            if (o.status > 0) {
                if (o.order_time > 0) deferred_orders_count++
                else current_orders_count++
            }
            if (o.id == selected_order.id && o.exchange_provider == selected_order.exchange_provider &&
                o.member_id == selected_order.member_id
            ) order_found = true
        }
        if (!order_found) return

        // The selected order is itself in the list, so it is counted when its status is above 0.
        // For example, with max_current_orders_per_driver 2, one order in progress plus a selected
        // order with status 1 makes 2 and blocks the take.
        if ((selected_order.order_time > 0 && deferred_orders_count >= selected_order.unit.max_deferred_orders_per_driver) ||
            (selected_order.order_time <= 0L && current_orders_count >= selected_order.unit.max_current_orders_per_driver)
        ) {
            // Can't take, prompt user with problem
            MediaPlayer.create(act.baseContext, R.raw.error).apply { setOnCompletionListener { it.release() } }.start()
            if (alert != null) alert!!.dismiss()
            alert = AlertDialog.Builder(requireContext())
                .setTitle(resources.getString(R.string.forbidden))
                .setMessage(resources.getString(R.string.unfinished_order_str))
                .setNeutralButton(R.string.close, null)
                .create()
            alert!!.show()
            return
        }
        if (selected_order.unit.driver_confirmations != 0 && !force) {
            val rowlparam = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // The confirmation layout lists each address with a route marker: one address gets
            // SINGLE, and three get START, MIDDLE and END.
            val mInflater = LayoutInflater.from(requireContext())
            val layout = mInflater
                .inflate(R.layout.take_order_confirm_dialog, null, false) as LinearLayout
            var addr_row: View?
            for (i in selected_order.addresses.indices) {
                addr_row = mInflater.inflate(R.layout.addresses_row, layout, false)
                if (addr_row != null) {
                    val div_icon = addr_row.findViewById<DestinationIndicatorView>(R.id.divIcon)
                    if (div_icon != null) {
                        if (i == 0) {
                            if (selected_order.addresses.size == 1) div_icon.setType(DestinationIndicatorView.IndicatorType.SINGLE)
                            else div_icon.setType(DestinationIndicatorView.IndicatorType.START)
                        } else if (i == selected_order.addresses.size - 1) {
                            div_icon.setType(DestinationIndicatorView.IndicatorType.END)
                        } else div_icon.setType(DestinationIndicatorView.IndicatorType.MIDDLE)
                    }
                    val address = addr_row.findViewById<TextView>(R.id.tvAddress)
                    if (address != null) {
                        address.text = selected_order.addresses.get(i).address
                    }
                    layout.addView(addr_row, rowlparam)
                }
            }
            // Below the addresses goes a centered line with the arrival time in minutes.
            val text = TextView(layout.getContext())
            text.text =
                (resources.getString(R.string.boarding_time_str) + " " + arrive_time + " " + resources.getString(
                    R.string.min
                ))
            // API 23 and up uses the one-argument setTextAppearance; older levels need the context
            // too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) text.setTextAppearance(android.R.style.TextAppearance_Medium)
            else text.setTextAppearance(
                requireContext(),
                android.R.style.TextAppearance_Medium
            )
            text.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            layout.addView(text, rowlparam)

            if (alert != null) alert!!.dismiss()
            // Yes takes the order with the chosen arrival time. Cancel tells an active list
            // delegate that the take was cancelled. Closing the dialog with back does neither.
            alert = AlertDialog.Builder(requireContext())
                .setTitle(resources.getString(R.string.take_order_quest))
                .setView(layout)
                .setPositiveButton(
                    R.string.yes2
                ) { dialogInterface: DialogInterface?, i: Int ->
                    service.takeOrder(
                        selected_order.id,
                        arrive_time,
                        selected_order.exchange_provider,
                        selected_order.member_id,
                        selected_order.unit.id,
                        0, selected_order.status, 0, 0
                    )
                }
                .setNeutralButton(
                    R.string.cancel
                ) { dialogInterface: DialogInterface?, i: Int ->
                    if (currentOrdersList != null && currentOrdersList!!.isActive()) currentOrdersList!!.takeOrderCancel()
                }
                .create()
            alert!!.show()
        } else {
            // No confirmation required, or forced: the order is taken at once with the same
            // arguments.
            service.takeOrder(
                selected_order.id,
                arrive_time,
                selected_order.exchange_provider,
                selected_order.member_id,
                selected_order.unit!!.id,
                0, selected_order.status, 0, 0
            )
        }
    }

    /**
     * Sends a new arrival time for the order and opens its current order screen right away,
     * without waiting for a reply.
     */
    fun specifyTime(selected_order: Order, arrive_time: Int) {
        val act = getActivity() as MainMaterialActivity

        val service = act.talmefenService
        if (service == null) return
        service.specifyOrderArriveTime(selected_order.id, arrive_time)

        showCurrentOrder(selected_order.id)
    }

    /**
     * Applies a connection status to the header: toolbar color on connect changes, queue position,
     * status text with login, GPS icon and accuracy, OBD icon, and the low-balance and low-shift
     * notices. Returns early for a null status or a detached host.
     */
    override fun onServerStatusChanged(status: TalmefenService.ServiceConnectionStatus?) {
        if (status == null) return
        val act = getActivity() as? MainMaterialActivity ?: return
        if (currentIsConnected != status.isConnected) {
            if (status.isConnected) {
                binding.headView.flToolbarBackground.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.online_night
                    )
                )
            } else {
                // Going offline also hides the queue area.
                binding.headView.llQueueLayout.setVisibility(View.GONE)
                binding.headView.flToolbarBackground.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.offline_night
                    )
                )
            }
            // Settings is told only when the state actually changes, and only if it is added.
            if (settingsFragment != null && settingsFragment!!.isAdded) settingsFragment!!.serverConnectionChanged()
            currentIsConnected = status.isConnected
        }

        // The queue area shows only when the position text has non-blank content and show_queue is
        // true; otherwise it is hidden. Visibility is written only when it differs from the
        // current one.
        if (status.queuePos != null && status.queuePos.trim { it <= ' ' }.isNotEmpty()) {
            if (status.show_queue) {
                if (binding.headView.llQueueLayout.getVisibility() != View.VISIBLE) binding.headView.llQueueLayout.setVisibility(
                    View.VISIBLE
                )
                binding.headView.queueStr.setText(status.queuePos)
            } else {
                if (binding.headView.llQueueLayout.getVisibility() != View.GONE) binding.headView.llQueueLayout.setVisibility(
                    View.GONE
                )
            }
        } else {
            if (binding.headView.llQueueLayout.getVisibility() != View.GONE) binding.headView.llQueueLayout.setVisibility(
                View.GONE
            )
        }

        // The status line is rebuilt only when its text changed. The login is appended on a second
        // line of the same spanned text.
        if (status.status != lastStatusStr) {
            val ssb = SpannableStringBuilder(status.status)
            val name =
                "\n" + act.sPref.getString(MainMaterialActivity.LOGIN, "")

            // при достаточной длине текста строка будет длиной примерно полторы строки (а то и больше),
            // так что шрифт для второй строки (логина) делается меньше
            val s = SpannableString(name)
            // The span starts at index 1, so the leading newline keeps normal size and only the
            // login is scaled to 60%.
            s.setSpan(RelativeSizeSpan(0.6f), 1, s.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            ssb.append(s)
            binding.headView.ConnectionStatusText.setText(ssb)
            lastStatusStr = status.status
        }

        // GPS off: disabled icon, empty accuracy and 16 dp left padding. GPS on: icon and
        // background depend on whether there is a true fix, the padding grows to 28 dp, and
        // accuracy shows its number, or ? when it is 0.
        if (!status.isGPSActive) {
            binding.headView.ivGSPStatus.setImageResource(R.drawable.ic_gps_disabled_tb)
            binding.headView.accuracyStr.setText("")
            binding.headView.accuracyStr.setPadding(
                CommonFunctions.DPtoPX(act, 16f),
                0,
                CommonFunctions.DPtoPX(
                    act, 4f
                ),
                0
            )
            binding.headView.accuracyStr.setBackgroundResource(R.drawable.gps_off_tb_bg)
        } else {
            if (!status.hasGPSTrueFix) {
                binding.headView.ivGSPStatus.setImageResource(R.drawable.ic_no_gps_tb)
                binding.headView.accuracyStr.setBackgroundResource(R.drawable.gps_nofix_tb_bg)
            } else {
                binding.headView.ivGSPStatus.setImageResource(R.drawable.ic_gps_fixed_tb)
                binding.headView.accuracyStr.setBackgroundResource(R.drawable.gps_tb_bg)
            }
            binding.headView.accuracyStr.setPadding(
                CommonFunctions.DPtoPX(act, 28f),
                0,
                CommonFunctions.DPtoPX(
                    act, 4f
                ),
                0
            )
            if (status.navAccuracy == 0) binding.headView.accuracyStr.setText("?")
            else binding.headView.accuracyStr.setText(status.navAccuracy.toString())
        }

        // An OBD error icon takes priority over the normal OBD icon; with neither flag set, the
        // icon is hidden.
        if (status.hasOBDError) {
            binding.headView.ivOBDIcon.setImageResource(R.drawable.ic_obd_off_tb)
            binding.headView.ivOBDIcon.setVisibility(View.VISIBLE)
        } else {
            if (status.isOBDUsed) {
                binding.headView.ivOBDIcon.setImageResource(R.drawable.ic_obd_tb)
                binding.headView.ivOBDIcon.setVisibility(View.VISIBLE)
            } else binding.headView.ivOBDIcon.setVisibility(View.GONE)
        }
        // The notice, the toast and the blink loop start together only on the change from hidden
        // to visible, so repeated statuses do not stack loops or toasts. Clearing the flag undoes
        // all three.
        if (status.notifyLowBalance) {
            if (binding.headView.vBalanceNotify.getVisibility() != View.VISIBLE) {
                binding.headView.vBalanceNotify.setVisibility(View.VISIBLE)
                Toast.makeText(
                    act.applicationContext,
                    getString(
                        R.string.low_balance_desc,
                        act.talmefenService.getBalance()
                    ),
                    Toast.LENGTH_SHORT
                ).show()
                handler.postDelayed(blinkLowBalanceIcon, 500)
            }
        } else {
            if (binding.headView.vBalanceNotify.getVisibility() == View.VISIBLE) {
                binding.headView.vBalanceNotify.setVisibility(View.GONE)
                handler.removeCallbacks(blinkLowBalanceIcon)
            }
        }
        // Low shift follows the same show-once, stop-on-clear rule; the toast shows shift left
        // divided by 60.
        if (status.notifyLowShift) {
            if (binding.headView.vShiftNotifiy.getVisibility() != View.VISIBLE) {
                binding.headView.vShiftNotifiy.setVisibility(View.VISIBLE)
                Toast.makeText(
                    act.applicationContext,
                    getString(
                        R.string.low_shift_desc,
                        act.talmefenService.getShiftLeft() / 60
                    ),
                    Toast.LENGTH_SHORT
                ).show()
                handler.postDelayed(blinkLowShiftIcon, 500)
            }
        } else {
            if (binding.headView.vShiftNotifiy.getVisibility() == View.VISIBLE) {
                binding.headView.vShiftNotifiy.setVisibility(View.GONE)
                handler.removeCallbacks(blinkLowShiftIcon)
            }
        }
    }

    /**
     * Forwards the new current order to the current order screen, if it is started.
     */
    override fun onCurrentOrderChanged(current_order: Order?) {
        if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) currentOrderFragment!!.orderChanged(
            current_order,
            getActivity() as MainMaterialActivity
        )
    }

    /**
     * Forwards list changes to the delegate and then runs the leave-feedback check, both only when
     * a delegate is set.
     */
    override fun onOrdersListChanged() {
        if (currentOrdersList != null) {
            currentOrdersList!!.ordersListChanged(getActivity() as MainMaterialActivity)
            checkForLeaveFeedback()
        }
    }

    /**
     * Dispatches server messages by type. Many payloads are space-separated strings whose useful
     * fields start at index 2. A parse failure either falls back to a default or drops the
     * message, depending on the case. Returns when detached or when there is no service.
     */
    override fun onServerMessage(type: Int, data: Any?) {
        val act = getActivity() as? MainMaterialActivity ?: return

        val service = act.talmefenService
        if (service == null) return
        val current_orders = service.getCurrentOrders()
        val current_order = service.currentOrder
        when (type) {
            // Authentication error: a missing or blank text is replaced with the generic message,
            // and the activity returns to login.
            ConnectionThread.MSG_AUTH_ERROR -> {
                var error = data as String?
                if (error == null || error.trim { it <= ' ' }.isEmpty()) error =
                    getString(R.string.authorization_error)
                act.returnToLogin(error)
            }

            ConnectionThread.MSG_ORDER_STATUS -> {
                // Order id, extern flag and member id are read from fields 2, 4 and 5. A missing
                // or bad field stays 0; for example, a payload with only three fields yields
                // extern 0 and member 0.
                val info = (data as String).split(" ".toRegex(), limit = 0).toTypedArray()
                var order_id: Long = 0
                try {
                    order_id = info[2].toLong()
                } catch (e: Exception) {
                }
                var order_extern = 0
                try {
                    order_extern = info[4].toInt()
                } catch (e: Exception) {
                }
                var member_id: Long = 0
                try {
                    member_id = info[5].toInt().toLong()
                } catch (e: Exception) {
                }

                if (currentOrdersList != null && currentOrdersList!!.isActive()) {
                    val order = service.getOrderById(order_id, order_extern, member_id)
                    if (order != null) currentOrdersList!!.orderStatus(order)
                }
            }

            ConnectionThread.MSG_CHANGE_ORDER_TYPE -> {
                // Finds the first order that matches the old id and extern flag, rewrites its id
                // and extern in place, writes it back at the same index and notifies an active
                // delegate. A payload of another type ends the handling.
                val change = data as? ConnectionThread.ChangeOrderInfo ?: return
                for (i in current_orders!!.indices) {
                    val order = current_orders[i]
                    if (order.id != change.oldId || order.extern != change.oldExtern) continue
                    order.id = change.newId
                    order.extern = change.newExtern
                    val old = current_orders.set(i, order)
                    if (currentOrdersList != null && currentOrdersList!!.isActive()) currentOrdersList!!.changeOrderType(
                        old,
                        order
                    )
                    break
                }
            }

            // Needs at least three fields. Field 2 becomes the current order screen's id; a
            // non-number drops the message.
            ConnectionThread.MSG_SET_ORDER_ID -> {
                val messages = (data as String).split(" ".toRegex(), limit = 0).toTypedArray()
                if (messages.size > 2) {
                    val id: Long
                    try {
                        id = messages[2].toLong()
                    } catch (e: NumberFormatException) {
                        return
                    }
                    if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                            Lifecycle.State.STARTED
                        )
                    ) currentOrderFragment!!.setOrderId(id)
                }
            }

            // Field 2 is the taken order's id. An active delegate gets that order from the
            // service. If it is the service's current order and has a non-zero boarding time, its
            // screen is opened.
            ConnectionThread.MSG_TAKE_ORDER -> {
                val messages = (data as String).split(" ".toRegex(), limit = 0).toTypedArray()
                if (messages.size > 2) {
                    val id: Long
                    try {
                        id = messages[2].toLong()
                    } catch (e: NumberFormatException) {
                        return
                    }
                    if (currentOrdersList != null && currentOrdersList!!.isActive()) {
                        val new_order = service.getOrderById(id, 0, 0)
                        if (new_order != null) currentOrdersList!!.orderTaken(new_order)
                    }
                    if (current_order != null && current_order.id == id) {
                        if (current_order.boarding_time != 0) showCurrentOrder(id)
                    }
                }
            }

            ConnectionThread.MSG_MESSAGE -> {
                if (chatFragment != null && chatFragment!!.lifecycle.currentState.isAtLeast(
                        Lifecycle.State.STARTED
                    )
                ) chatFragment!!.onMessage(data as String)
            }

            // Each heartbeat flashes hbIndicator in the offline color until turnOffIndicator
            // clears it.
            ConnectionThread.MSG_HEARTBEAT -> {
                binding.headView.hbIndicator.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.offline_night
                    )
                )
                handler.removeCallbacks(turnOffIndicator)
                handler.postDelayed(turnOffIndicator, 500)
            }

            ConnectionThread.MSG_MESSAGES -> {
                if (chatFragment != null && chatFragment!!.lifecycle.currentState.isAtLeast(
                        Lifecycle.State.STARTED
                    )
                ) chatFragment!!.onMessages(data as String)
            }

            ConnectionThread.MSG_MESSAGE_READ -> {
                if (chatFragment != null && chatFragment!!.lifecycle.currentState.isAtLeast(
                        Lifecycle.State.STARTED
                    )
                ) {
                    // The payload is the id of the read message. A non-number drops it, and
                    // nothing is parsed while chat is not started.
                    val id: Long
                    try {
                        id = (data as String).toLong()
                    } catch (e: NumberFormatException) {
                        return
                    }
                    chatFragment!!.onMessageRead(id)
                }
            }

            ConnectionThread.MSG_MESSAGE_ACK -> {
                if (chatFragment != null && chatFragment!!.lifecycle.currentState.isAtLeast(
                        Lifecycle.State.STARTED
                    )
                ) chatFragment!!.onMessageAck(data as String)
            }

            ConnectionThread.MSG_NEW_MESSAGES -> {
                if (chatFragment != null && chatFragment!!.lifecycle.currentState.isAtLeast(
                        Lifecycle.State.STARTED
                    )
                ) chatFragment!!.onMessageNewMessages()
            }

            // Acknowledgement. Field 2 names the command and field 3 optionally holds its order
            // id. A missing or invalid id stays -1, and the order-related branches act only on ids
            // above 0. The snapshot ack needs no id, and commands not listed are ignored.
            ConnectionThread.MSG_ACK -> {
                val messages = (data as String).split(" ".toRegex(), limit = 0).toTypedArray()
                val command = messages[2]

                var ack_order_id: Long = -1
                if (messages.size > 3) {
                    try {
                        ack_order_id = messages[3].toLong()
                    } catch (ex: Exception) {
                        ack_order_id = -1
                    }
                }

                when (command) {
                    "arrived_at_the_boarding" -> {
                        if (ack_order_id > 0 && currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                                Lifecycle.State.STARTED
                            )
                        ) currentOrderFragment!!.onArrivedACKMessage(ack_order_id)
                    }

                    "boarding" -> {
                        if (ack_order_id > 0 && currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                                Lifecycle.State.STARTED
                            )
                        ) currentOrderFragment!!.onBoardingACKMessage(ack_order_id)
                    }

                    "finish_order" -> {
                        // A finish ack updates both the orders list and the current order screen,
                        // each only if started.
                        if (ack_order_id > 0) {
                            if (ordersListFragment != null && ordersListFragment!!.lifecycle.currentState.isAtLeast(
                                    Lifecycle.State.STARTED
                                )
                            ) ordersListFragment!!.orderFinished(act, ack_order_id)
                            if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                                    Lifecycle.State.STARTED
                                )
                            ) currentOrderFragment!!.onFinishACKMessage(act, ack_order_id)
                        }
                    }

                    "cancel_order" -> {
                        if (ack_order_id > 0) {
                            if (currentOrdersList != null && currentOrdersList!!.isActive()) currentOrdersList!!.orderCanceled(
                                act,
                                ack_order_id
                            )
                            if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                                    Lifecycle.State.STARTED
                                )
                            ) currentOrderFragment!!.onCancelACKMessage(act, ack_order_id)
                        }
                    }

                    "snapshot" -> {
                        if (photoFragment != null && photoFragment!!.isAdded) photoFragment!!.onSnapshotACK(
                            act
                        )
                    }
                }
            }

            // Reservation result: fields 2 to 6 are order id, exchange provider, member id, error
            // code and wait seconds. Any missing or invalid field drops the whole message without
            // notice.
            ConnectionThread.MSG_ORDER_RESERVED -> {
                val fields = (data as String).split(" ".toRegex(), limit = 0).toTypedArray()
                try {
                    val order_id = fields[2].toLong()
                    val exchange_provider = fields[3].toInt()
                    val member_id = fields[4].toInt().toLong()
                    val error_code = fields[5].toInt()
                    val wait_seconds = fields[6].toInt()
                    if (currentOrdersList != null && currentOrdersList!!.isActive()) currentOrdersList!!.orderReserved(
                        order_id,
                        exchange_provider,
                        member_id,
                        error_code,
                        wait_seconds
                    )
                } catch (ex: Exception) {
                }
            }

            // Reservation status with fields 2 to 5, parsed on the same all-or-nothing basis.
            ConnectionThread.MSG_RESERVE_ORDER_STATUS -> {
                val data_arr = (data as String).split(" ".toRegex(), limit = 0).toTypedArray()
                try {
                    val order_id = data_arr[2].toLong()
                    val exchange_provider = data_arr[3].toInt()
                    val member_id = data_arr[4].toInt().toLong()
                    val status = data_arr[5].toInt()
                    if (currentOrdersList != null && currentOrdersList!!.isActive()) currentOrdersList!!.reserveOrderStatus(
                        status,
                        order_id,
                        exchange_provider,
                        member_id
                    )
                } catch (ex: Exception) {
                }
            }

            ConnectionThread.MSG_HISTORY_NEW -> {
                if (historyFragment != null && historyFragment!!.lifecycle.currentState.isAtLeast(
                        Lifecycle.State.STARTED
                    )
                ) historyFragment!!.onHistory(data as String)
            }

            ConnectionThread.MSG_STATISTICS -> {
                if (historyFragment != null && historyFragment!!.lifecycle.currentState.isAtLeast(
                        Lifecycle.State.STARTED
                    )
                ) historyFragment!!.onStatistics(data as String)
            }

            // Balance is formatted with two decimals, the point is replaced by a comma, a ,00
            // ending is removed, and the first unit's currency is appended. 123.5 gives 123,50 and
            // 100 gives 100. With no units, the text ends in a space.
            ConnectionThread.MSG_BALANCE_DRIVER -> {
                val units = service.getUnits()
                var balance_units = ""
                if (units.size > 0) balance_units = getString(CommonFunctions.getCurrencyId(units[0]))
                var balanceStr = String.format(Locale.getDefault(), "%.02f", service.getBalance())
                balanceStr = balanceStr.replace(".", ",")
                balanceStr = balanceStr.replace(",00", "")
                balanceStr = "$balanceStr $balance_units"
                binding.driverInfo.tvBalance.text = balanceStr

            }

            // A permits request from the server opens the photo screen.
            ConnectionThread.MSG_PERMITS_REQUEST -> showPhotoFragment()

            // The permits waiting and confirmed messages toggle the orders list's waiting state,
            // passing the current GPS flag.
            ConnectionThread.MSG_PERMITS_WAITING -> {
                if (ordersListFragment != null && ordersListFragment!!.lifecycle.currentState.isAtLeast(
                        Lifecycle.State.STARTED
                    )
                )
                    ordersListFragment!!.togglePermitsWaiting(true, isGPSTurnedOn)
            }

            ConnectionThread.MSG_PERMITS_CONFIRMED -> {
                if (ordersListFragment != null && ordersListFragment!!.lifecycle.currentState.isAtLeast(
                        Lifecycle.State.STARTED
                    )
                )
                    ordersListFragment!!.togglePermitsWaiting(false, isGPSTurnedOn)
            }

            // An empty title falls back to the stored login.
            ConnectionThread.MSG_DRIVER_TITLE -> {
                var res = data as String
                if (res.isEmpty()) res = act.sPref.getString(MainMaterialActivity.LOGIN, "") ?: ""
                binding.driverInfo.tvDriverLogin.text = res
            }

            // Restarts the shift countdown from the service's value; a value of 0 or less shows
            // -:-- instead.
            ConnectionThread.MSG_SHIFT_LEFT -> {
                if (shiftCountdown != null) {
                    shiftCountdown!!.interrupt()
                    shiftCountdown = null
                }
                val shift = service.getShiftLeft()
                if (shift > 0) {
                    val countdown = CountdownToZeroThread(shift, shiftCountdownCallback)
                    countdown.start()
                    shiftCountdown = countdown
                } else {
                    binding.driverInfo.tvShift.text = "-:--"
                }
            }

            ConnectionThread.MSG_RATING -> {
                updateRating()
            }

            // Fields 2 and 3 go to the rating screen; payloads with fewer than four fields are
            // ignored.
            ConnectionThread.MSG_RATING_INFO -> {
                if (ratingFragment != null && ratingFragment!!.isAdded) {
                    val rating_info = (data as String).split(" ".toRegex(), limit = 0).toTypedArray()
                    if (rating_info.size > 3) ratingFragment!!.onRatingInfo(
                        rating_info[2],
                        rating_info[3]
                    )
                }
            }

            ConnectionThread.MSG_ALARM_ENABLED -> {
                if (mMainMenuAdapter != null) {
                    mMainMenuAdapter!!.setAlarmEnabled(service.getAlarmEnabled())
                }
            }

            // The payload is an Int, with 1 meaning enabled. The drawer menu adapter is recreated
            // with that flag, which changes the positions the click listener computes.
            ConnectionThread.MSG_CONNECT_FRIEND_PROGRAM_ENABLED -> {
                val enabled = (data as Int) == 1
                mMainMenuAdapter = DrawerMenuAdapter(
                    getContext(), 0, act.inKioskMode,
                    enabled
                )
                binding.lvMainMenu.setAdapter(mMainMenuAdapter)
            }

            // Stop registration: field 2 is the stop id, field 3 the status, and field 4 is 1 when
            // the result came from an order push. An active delegate is told in every case. Only
            // push-originated results show a dialog, and only for disabled or success.
            ConnectionThread.MSG_DRIVER_REGISTERED_AT_STOP -> {
                val res = (data as String).split(" ".toRegex(), limit = 0).toTypedArray()
                if (res.size > 4) {
                    var stop_id: Long = -1
                    try {
                        stop_id = res[2].toLong()
                    } catch (e: NumberFormatException) {
                        return
                    }
                    val status = res[3]
                    val from_order_push = res[4] == "1"
                    if (currentOrdersList != null && currentOrdersList!!.isActive()) currentOrdersList!!.driverRegisteredAtStop(
                        act,
                        stop_id,
                        status
                    )
                    if (from_order_push) {
                        if (status == "disabled") {
                            if (alert != null) alert!!.dismiss()
                            alert = AlertDialog.Builder(act)
                                .setMessage(R.string.register_at_the_stop_disabled)
                                .setNegativeButton(R.string.close, null)
                                .create()
                            alert!!.show()
                        } else if (status == "success") {
                            if (alert != null) alert!!.dismiss()
                            alert = AlertDialog.Builder(act)
                                .setMessage(R.string.register_at_the_stop_success)
                                .setNegativeButton(R.string.close, null)
                                .create()
                            alert!!.show()
                        }
                    }
                }
            }

            ConnectionThread.MSG_STOPS -> {
                if (currentOrdersList != null && currentOrdersList!!.isActive()) currentOrdersList!!.stopsChanged(
                    act, true
                )
            }

            // Stop info is URL-encoded JSON carrying id and drivers. Decoding and JSON errors are
            // printed, and the message is dropped.
            ConnectionThread.MSG_STOP_INFO -> try {
                val json_string = URLDecoder.decode(data as String, "UTF-8")
                val stopInfo = JSONObject(json_string)
                val stop_id = stopInfo.getLong("id")
                val drivers = stopInfo.getInt("drivers")
                if (currentOrdersList != null && currentOrdersList!!.isActive()) currentOrdersList!!.stopInfoChanged(
                    stop_id,
                    drivers
                )
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            ConnectionThread.MSG_DEMO_MODE -> binding.tvDemoMode.visibility = if (service.getDemoMode()) View.VISIBLE else View.GONE

            ConnectionThread.MSG_MAKE_SCREENSHOT -> {
                if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                        Lifecycle.State.STARTED
                    )
                ) currentOrderFragment!!.makeScreenshot()
            }
        }
    }

    /**
     * After a status change, the current order screen opens when the orders list is started, the
     * status is none of canceled, start waiting, end waiting or deferred, and the service's
     * current order has a non-zero boarding time. A started current order screen always receives
     * the new status.
     */
    override fun onOrderStatusChange(new_status: Int) {
        val act = getActivity() as? MainMaterialActivity ?: return

        if ((ordersListFragment != null && ordersListFragment!!.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )) && new_status != CommonFunctions.STATUS_CANCELED &&
            new_status != CommonFunctions.ACTION_START_WAITING &&
            new_status != CommonFunctions.ACTION_END_WAITING &&
            new_status != CommonFunctions.STATUS_DEFERRED
        ) {
            val service = act.talmefenService
            if (service != null) {
                val current_order = service.currentOrder
                if (current_order != null && current_order.boarding_time != 0) showCurrentOrder(
                    current_order.id
                )
            }
        }

        if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) {
            currentOrderFragment!!.orderStatusChanged(new_status)
        }
    }

    /**
     * Passes the idle waiting seconds left to the current order screen, if it is started.
     */
    override fun onIdleWaitingThreshold(seconds_left: Int) {
        if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) currentOrderFragment!!.onIdleTimer(
            getActivity() as MainMaterialActivity,
            seconds_left
        )
    }

    /**
     * Ignored unless this fragment is started. A GPS fix writes the accuracy in whole meters in
     * dark green, which gpsIndicatorReset turns white 200 ms later. The list delegate gets the
     * location, and the current order map is refreshed.
     */
    override fun onDistanceUpdate(
        distance: Float,
        last_ok_location: Location?,
        satellites: Int,
        provider: String?
    ) {
        if (!this.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        if (provider == "GPS" && last_ok_location != null) {
            binding.headView.accuracyStr.setText(last_ok_location.accuracy.toInt().toString())
            binding.headView.accuracyStr.setTextColor(0xFF003F22.toInt())
            handler.removeCallbacks(gpsIndicatorReset)
            handler.postDelayed(gpsIndicatorReset, 200)
        }
        if (currentOrdersList != null && currentOrdersList!!.isActive()) currentOrdersList!!.distanceUpdated(
            getActivity() as MainMaterialActivity,
            last_ok_location
        )
        if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) currentOrderFragment!!.updateMap(getActivity() as MainMaterialActivity, null)
    }

    /**
     * Updates the drawer badge and the header icon. The blink chain is removed first so only one
     * runs. With unread messages it restarts and the icon shows; with none, the container is
     * hidden 200 ms later.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onUnreadMessagesChanged(unread_count: Int) {
        if (!this.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        if (mMainMenuAdapter != null) {
            mMainMenuAdapter!!.unreadCount = unread_count
            mMainMenuAdapter!!.notifyDataSetChanged()
        }
        handler.removeCallbacks(blinkNewMessageIcon)
        if (unread_count > 0) {
            handler.postDelayed(blinkNewMessageIcon, 500)
            binding.headView.vNewMessageContainer.setVisibility(View.VISIBLE)
        } else handler.postDelayed(
            { binding.headView.vNewMessageContainer.setVisibility(View.GONE) },
            200
        )
    }

    /**
     * A mock location counts as GPS off. If a mock is detected while the current order screen is
     * started, a back press leaves that screen. A started orders list is then updated for one of
     * three cases: mock, GPS off or GPS on. Permits waiting and the map overlay are redrawn last.
     */
    override fun onGPSStatusChanged(gps_status: Boolean, mock_detected: Boolean) {
        if (!this.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        isGPSTurnedOn = gps_status && !mock_detected
        if (mock_detected) {

            if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                    Lifecycle.State.STARTED
                )
            ) requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        if (ordersListFragment != null && ordersListFragment!!.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) {
            // Calls onOrdersListChanged first, which can also run the leave-feedback check.
            onOrdersListChanged()
            // Mock: shows the mock error and hides the enable button, the filters and the curb
            // button. GPS off: shows the disabled layout and hides the filters. GPS on: resets the
            // filter to new and shows the wait button.
            if (mock_detected) {
                ordersListFragment!!.tvGPSError.setText(R.string.mock_detected)
                ordersListFragment!!.enableGPS.setVisibility(View.GONE)
                ordersListFragment!!.gpsDisabledLayout.setVisibility(View.VISIBLE)
                ordersListFragment!!.switchTab(-1)
                ordersListFragment!!.filterGroup.setVisibility(View.GONE)
                ordersListFragment!!.fabCurbAndBusy.hide()
            } else {
                ordersListFragment!!.gpsDisabledLayout.setVisibility(if (gps_status) View.GONE else View.VISIBLE)
                ordersListFragment!!.enableGPS.setVisibility(View.VISIBLE)
                ordersListFragment!!.tvGPSError.setText(R.string.gps_disabled_error)
                ordersListFragment!!.filterGroup.setVisibility(if (!gps_status) View.GONE else View.VISIBLE)
                if (gps_status) {
                    ordersListFragment!!.filterToggleGroup.check(R.id.filterNew)
                    ordersListFragment!!.switchDefaultFilteringMode()
                    ordersListFragment!!.showWaitButton()
                } else {
                    ordersListFragment!!.switchTab(-1)
                    ordersListFragment!!.fabCurbAndBusy.hide()
                }
            }
            val service = (getActivity() as MainMaterialActivity?)!!.talmefenService
            if (service != null) ordersListFragment!!.togglePermitsWaiting(
                service.isPermitsWaitingForConfirmation,
                isGPSTurnedOn
            )
            if (ordersListFragment!!.isMapEnabled) ordersListFragment!!.drawMapOverlay()
        }
    }

    /**
     * Tells a started current order screen that a new order dialog is about to appear.
     */
    override fun onNewOrderDialogWillBeShown() {
        if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) currentOrderFragment!!.newOrderDialogWillBeShown = true
    }

    /**
     * Looks up the given car id in the service's list and writes its number and its make with
     * model. An id not in the list leaves the labels unchanged.
     */
    override fun onCarsListChanged(current_car_id: Long) {
        val act = getActivity() as? MainMaterialActivity ?: return

        val service = act.talmefenService
        if (service == null) return
        val carList = service.getCarList()
        for (car in carList) {
            if (car.id.toLong() == current_car_id) {
                binding.driverInfo.tvCarNumber.text = car.nomer
                binding.driverInfo.tvCarInfo.text = car.marka + " " + car.model
            }
        }
    }

    /**
     * Forwards a non-null changed order to an active delegate, but only while this fragment is
     * started.
     */
    override fun onOrderChanged(changed_order: Order?) {
        if (!this.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        if (currentOrdersList != null && currentOrdersList!!.isActive()) {
            if (changed_order != null) currentOrdersList!!.orderChanged(changed_order)
        }
    }

    /**
     * Receipt waiting state goes only to a started current order screen, both when it begins and
     * when it stops.
     */
    override fun onWaitingForReceipt() {
        if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) currentOrderFragment!!.waitingForReceipt()
    }

    override fun onStopWaitingForReceipt() {
        if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) currentOrderFragment!!.stopWaitingForReceipt()
    }

    /**
     * A receipt goes to the current order screen if it is started. Otherwise, if history is
     * started, it is shown through the current order screen's static helper.
     */
    override fun onReceipt(info: String?) {
        if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) currentOrderFragment!!.onReceipt(info)
        else if (historyFragment != null && historyFragment!!.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) CurrentOrder_Fragment.showReceipt(context, info)
    }

    /**
     * A working status change makes a started orders list refresh its status.
     */
    override fun onWorkingStatusChanged(status: WorkingStatus?) {
        if (!this.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        if (ordersListFragment != null && ordersListFragment!!.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) ordersListFragment!!.switchWorkingStatus()
    }

    /**
     * Handles permission results forwarded by the activity. Codes 6, 7 and 300 go to a started
     * settings screen. Code 8 goes to a started photo screen when the first result is granted.
     * Whatever the code, each location and storage result is then checked by name: location
     * granted restarts the service, storage granted restarts the activity with the stored
     * credentials, and each denial is collected.
     */
    fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val activity = getActivity() as MainMaterialActivity
        when (requestCode) {
            6, 7, 300 -> if (settingsFragment != null && settingsFragment!!.lifecycle.currentState.isAtLeast(
                    Lifecycle.State.STARTED
                )
            ) settingsFragment!!.onRequestPermissionResult(activity, requestCode, grantResults)

            8 -> {
                if (photoFragment != null && photoFragment!!.lifecycle.currentState.isAtLeast(
                        Lifecycle.State.STARTED
                    )
                )
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) photoFragment!!.initPreview()
            }
        }
        // Denials build the message and the list of permissions to ask for again; for example,
        // both denied gives two messages joined by a newline.
        var alert_title = ""
        val needed_ids: MutableList<String> = ArrayList()
        for (j in permissions.indices) {
            if (permissions[j] == Manifest.permission.ACCESS_FINE_LOCATION) {
                if (grantResults[j] == PackageManager.PERMISSION_GRANTED) activity.restartService()
                else {
                    alert_title += getString(R.string.gps_permission_denied_message)
                    needed_ids.add(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }
            if (permissions[j] == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                if (grantResults[j] == PackageManager.PERMISSION_GRANTED) {
                    val ips = CommonFunctions.LoadIPFromSPrefs(activity.sPref)
                    CommonFunctions.restartActivity(
                        activity,
                        activity.sPref.getString(MainMaterialActivity.LOGIN, ""),
                        activity.sPref.getString(MainMaterialActivity.PASSWORD, ""),
                        activity.inKioskMode, ips!!
                    )
                } else {
                    if (alert_title.isNotEmpty()) alert_title += "\n"
                    alert_title += getString(R.string.write_external_storage_denied_message)
                    needed_ids.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }

        // Yes asks for the denied permissions again with code 9, which comes back here. Cancel may
        // show the overlay permission dialog when the external taxometer cannot be shown.
        if (needed_ids.size > 0) {
            if (alert != null) alert!!.dismiss()
            alert = AlertDialog.Builder(requireContext())
                .setTitle(resources.getString(R.string.permissions_missing_title))
                .setMessage(alert_title + getString(R.string.request_permission_again))
                .setPositiveButton(
                    R.string.yes
                ) { dialogInterface: DialogInterface?, i: Int ->
                    ActivityCompat.requestPermissions(
                        activity,
                        needed_ids.toTypedArray(),
                        9
                    )
                }
                .setNeutralButton(
                    R.string.cancel
                ) { dialogInterface: DialogInterface?, i: Int ->
                    if (!ExternalTaxometer.canBeShown(activity)) {
                        val ips = CommonFunctions.LoadIPFromSPrefs(activity.sPref)
                        CommonFunctions.showServiceDialog(
                            activity,
                            activity.sPref.getString(MainMaterialActivity.LOGIN, ""),
                            activity.sPref.getString(MainMaterialActivity.PASSWORD, ""),
                            ips, ServiceDialogActivity.D_REQUEST_OVERLAY_PERMISSION, null
                        )
                    }
                }
                .create()
            // A tap outside does not close this dialog, so the driver must pick one of the two
            // buttons.
            alert!!.setCanceledOnTouchOutside(false)
            alert!!.show()
        }
    }

    /**
     * Shows a countdown in the toolbar and hides the up arrow. Each tick writes the seconds left.
     * At the end, callOnClick runs the timer's click listener, which performs the back press. The
     * thread is kept in backTimer so onPause and back navigation can interrupt it.
     */
    fun showBackTimer(timer_length: Long) {
        val activity = getActivity() as MainMaterialActivity
        val supportActionBar = activity.supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(false)
        }
        binding.headView.tvBackTimer.setVisibility(View.VISIBLE)
        binding.headView.tvBackTimer.setText(timer_length.toString())
        val thread = CountdownToZeroThread(
            timer_length,
            object : CountdownToZeroThread.Callback {
                override fun tick(t: Long) {
                    binding.headView.tvBackTimer.setText(t.toString())
                }

                override fun finish() {
                    binding.headView.tvBackTimer.callOnClick()
                    backTimer = null
                }
            })
        thread.start()
        backTimer = thread
    }

    /**
     * Back handling, called by the activity. An open drawer is closed first. Above the root entry,
     * the keyboard is hidden, the top entry is popped and the back timer is stopped. Leaving the
     * current order also handles finished-order follow-ups, and leaving History unlocks the
     * orientation.
     */
    fun onBackPressed() {
        val fm = getChildFragmentManager()
        val backStackEntriesCount = fm.getBackStackEntryCount()
        val act = getActivity() as MainMaterialActivity
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) binding.drawerLayout.closeDrawer(
            GravityCompat.START
        )
        else {
            if (backStackEntriesCount > 1) {
                val imm =
                    act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val view = act.currentFocus
                if (view != null) imm.hideSoftInputFromWindow(
                    view.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
                // The name of the entry being popped decides the follow-up; a null entry or null
                // name becomes empty.
                val last_entry = fm.getBackStackEntryAt(backStackEntriesCount - 1)
                var name = if (last_entry != null) last_entry.name else ""
                if (name == null) name = ""
                fm.popBackStack()
                if (backTimer != null) {
                    backTimer!!.interrupt()
                    backTimer = null
                }
                if (name == CurrentOrder_Fragment.STACK_NAME) {
                    binding.headView.tvBackTimer.setVisibility(View.GONE)
                    if (currentOrderFragment != null) currentOrderFragment!!.closeCountDownTimerLength = 0

                    val service = act.talmefenService
                    if (service != null) {
                        // After a finished order, if another non-deferred order with status above
                        // 0 exists, the service reminds the driver of it. Otherwise a pending
                        // update is offered, through the in-app update status when
                        // getPlayMarketMode() is true or through the stored update version when it
                        // is false. Whenever a service exists, its finished order is cleared.
                        if (service.getFinishedOrder() != null) {
                            val orders = service.currentOrders
                            var has_current_orders = false
                            for (o in orders) {
                                if (o.status > 0 && o.order_time == 0L) {
                                    has_current_orders = true
                                    break
                                }
                            }

                            if (has_current_orders) service.sayRemindNextOrder()
                            else {
                                if (service.getPlayMarketMode()) {
                                    // Any status other than NONE: a downloaded update is offered
                                    // at once, and any other status requests the update with
                                    // request code 11.
                                    if (act.updateStatus !== CheckUpdateGooglePlay.UpdateStatus.NONE) {
                                        if (act.updateStatus === CheckUpdateGooglePlay.UpdateStatus.DOWNLOADED) {
                                            act.updateDownloaded("")
                                        } else act.updateChecker.requestUpdate(act, 11)
                                    }
                                } else {
                                    val version = service.updateVersion
                                    if (version.isNotEmpty())
                                        act.updateDownloaded(version)
                                }
                            }
                        }
                        service.setFinishedOrder(null)
                    }
                    // The orders list becomes the delegate again.
                    currentOrdersList =
                        ordersListFragment
                } else if (name == "History") requireActivity().requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

                // popBackStack is asynchronous, so this count still includes the entry just
                // popped. A value of 2 or less means only the root remains, so the hamburger
                // returns and the leave-feedback check runs 500 ms later.
                if (fm.getBackStackEntryCount() <= 2) {
                    mDrawerToggle?.setDrawerIndicatorEnabled(true)
                    handler.postDelayed({ this.checkForLeaveFeedback() }, 500)
                }
            } else if (backStackEntriesCount == 0 || (fm.getBackStackEntryAt(0).name == Photo_Fragment.STACK_NAME)) {
                // Reached with an empty stack, or when the only entry is the photo screen; a
                // single orders-list entry at the bottom does nothing.
                if (getActivity() != null)
                    getActivity()!!.finish()
            }
        }
    }

    /**
     * Passes touches to the orders list and history screens whenever their references exist,
     * whether or not those screens are showing.
     */
    fun onTouchEvent(event: MotionEvent) {
        if (ordersListFragment != null) {
            ordersListFragment!!.onTouchEvent(event)
        }
        if (historyFragment != null) {
            historyFragment!!.onTouchEvent(event)
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreateView.
     */
    companion object {
        val CURRENT_ORDER_SHOWN: String = "CurrentOrderShown"
        val CURRENT_ORDER_ID: String = "CurrentOrderId"
    }
}
