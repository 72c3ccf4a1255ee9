/*
 * Shows a full-screen dialog in which a driver picks how many minutes they need to arrive for an
 * order, with a mini map of the trip and, when an address needs clarification, a recorded message
 * player. The companion show() sets callback, order and isClarification before showNow, and
 * onCreateDialog reads them to build an AlertDialog around SelectTimeBinding: title, addresses,
 * optional map, a table of time buttons parsed from the order's unit, and dialog buttons. Each
 * time button dismisses the dialog and reports the chosen minutes through BoxAdapter.Callbacks.
 * The map's mapMode is shared by touch listeners, control buttons and a delayed re-layout, and
 * setMapMode recolors the control buttons to match it. While the dialog is open, automatic order
 * taking is paused if the service was in ROBOT status, and onDismiss or onPause restores it.
 */
package ru.talmefen.tadriver.nonmarket

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.TransitionManager
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TableRow

import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import java.util.Locale

import kotlin.jvm.JvmStatic

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

import ru.talmefen.tadriver.nonmarket.databinding.SelectTimeBinding

/**
 * Must be created through show(). An instance the framework recreates on its own has a null order,
 * so onCreateDialog returns an empty AlertDialog.
 */
class TimeToArrive_DialogFragment : DialogFragment() {

    /**
     * Receives the show, close, confirm and specify events. When it is null, every call through it
     * is skipped silently by the safe calls.
     */
    private var callback: BoxAdapter.Callbacks? = null

    /**
     * Set only by show() and not stored in arguments or saved state, so it is null after the
     * fragment is recreated.
     */
    private var order: Order? = null
    /**
     * Status captured by pauseAutotake. resumeAutotake restores ROBOT only when this value was
     * ROBOT.
     */
    private var lastWorkingStatus: WorkingStatus? = null
    /**
     * Passed in by show(). It picks the listener the time buttons get and decides whether
     * clarificationStr shows. It is independent of hasClarification, which is computed from the
     * addresses.
     */
    private var isClarification = false
    /**
     * Flipped by toggleTakeOrderMapSize. False means the small layout, in which the zoom and mode
     * buttons are hidden.
     */
    private var isMapExpanded = false
    /**
     * True between ACTION_DOWN and ACTION_UP on the map. This way scroll and zoom events caused by
     * a finger switch mapMode to OTHER, while moves made by code do not.
     */
    private var isMapUserTouched = false

    /**
     * Main-thread handler used for the delayed trip-path load and the delayed camera restore after
     * a resize.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Camera policy. CAR centers on the driver, ROUTE fits routePoints, AUTO redraws through
     * drawMap with its last flag true, and OTHER leaves the camera where the user put it.
     */
    private var mapMode = MapMode.AUTO
    /**
     * Kept so onDismiss can destroy the player. Set only when an address needs clarification.
     */
    private var recordPlayer: PlayRecordButtonDelegate? = null

    private var _binding: SelectTimeBinding? = null
    /**
     * Throws if read before onCreateDialog inflates the layout.
     */
    private val binding get() = _binding!!

    /**
     * Builds the dialog in a fixed order: inflate, guard on order and activity, theme, title
     * branch, address list, map setup, time buttons, dialog buttons, then the show callback and
     * the autotake pause. When order or the activity is missing, it returns a bare AlertDialog and
     * skips all later steps, including pauseAutotake.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Use the Builder class for convenient dialog construction
        _binding = SelectTimeBinding.inflate(layoutInflater, null, false)

        // Local copy so the nullable field can be smart-cast in the lambdas and code below.
        val order = order
            ?: return AlertDialog.Builder(requireContext()).create()

        // Only a null activity reaches this return. A host of another type makes the nullable cast
        // throw.
        val act = activity as MainMaterialActivity?
            ?: return AlertDialog.Builder(requireContext()).create()

        // selected_schema 0 picks the day theme; any other value picks night.
        val dayMode = act.selected_schema == 0
        val style = if (dayMode) R.style.DayThemeDialog_Big else R.style.NightThemeDialog_Big
        // Not cancelable, so the back key does not close it. It closes through its buttons, a time
        // choice or the dismiss in onPause.
        val alert = AlertDialog.Builder(requireContext(), style)
                .setView(binding.root)
                .setCancelable(false)
                .create()

        //подгрузим кнопки с интервалами.
        var btn: Button

        // Scans for the first address with need_correction == 1 and keeps its race_id as the
        // record to play; later flagged addresses are ignored. Example: flags [0,1,1] take the
        // race_id of index 1.
        var hasClarification = 0
        var recording: Long = 0
        for (i in order.addresses.indices) {
            if (order.addresses[i].need_correction == 1) {
                hasClarification = 1
                recording = order.addresses[i].race_id
                //вылетаем по первому уточнению
                break
            }
        }

        if (isClarification) {
            binding.clarificationStr.visibility = View.VISIBLE
        } else {
            binding.clarificationStr.visibility = View.GONE
        }

        // Orders with an exchange provider hide the timer text and show the external title
        // instead.
        if (order.exchange_provider > 0) {
            binding.timerStr.visibility = View.GONE
            binding.tvExternalTitle.visibility = View.VISIBLE
        } else {
            binding.tvExternalTitle.visibility = View.GONE
        }

        var delegate: PlayRecordButtonDelegate? = null

        //попытаемся отобразить описание тарифа
        if (order.tariff_description.isNotEmpty()) {
            binding.cvTariffDescription.visibility = View.VISIBLE
            binding.tvTariffDescription.text = order.tariff_description
        }

        if (hasClarification == 1) {

            // Server addresses for the player are read from the activity's shared preferences.
            val IPs = CommonFunctions.LoadIPFromSPrefs(act.sPref)
            //заполним кнопку.
            delegate = PlayRecordButtonDelegate(binding.ibListen, binding.tvRecordTimer, binding.pbLoadRecording, binding.clTakeOrder, IPs, act)

            // The player gets the race_id found above and starts loading at once, while the dialog
            // is still being built.
            delegate.setRecord(recording, true)
            delegate.loadRecord()
            recordPlayer = delegate

            binding.ibListen.show()
            binding.pbLoadRecording.visibility = View.VISIBLE
            binding.tvRecordTimer.visibility = View.VISIBLE

            CommonFunctions.boldTextView(binding.tvTitle, act.selected_schema)
            binding.tvTitle.text = act.resources.getString(R.string.how_much_time_str)
            binding.timeVariantsTable.visibility = View.VISIBLE
        } else {

            // order_time > 0 marks a deferred order. The title shows its time on the deferred
            // background and the time table is hidden, so the driver accepts with the positive
            // button added further down instead of choosing minutes.
            if (order.order_time > 0) {
                binding.tvTitle.setTextColor(Color.WHITE)

                // The color comes from the activity theme's deferredBackground attribute, so day
                // and night themes can differ.
                val typedValue = TypedValue()
                act.theme.resolveAttribute(R.attr.deferredBackground, typedValue, true)
                @ColorInt val defColor = typedValue.data
                binding.tvTitle.setTextColor(Color.WHITE)
                binding.tvTitle.setBackgroundColor(defColor)
                binding.tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_watch_later, 0, 0, 0)
                binding.tvTitle.text = act.getString(R.string.defferred_order_title, CommonFunctions.getOrderTimeStr(order.order_time, order.timeZoneOffset, Locale.getDefault()))
                binding.timeVariantsTable.visibility = View.GONE
            } else {
                binding.tvTitle.text = act.resources.getString(R.string.how_much_time_str)
                binding.timeVariantsTable.visibility = View.VISIBLE
                CommonFunctions.boldTextView(binding.tvTitle, act.selected_schema)
            }
        }

        // The address list is built for every order, whichever title branch ran above.
        var layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        CommonFunctions.generateAddressesList(order, act.selected_schema, binding.llAddresses, layoutParams, layoutInflater, null)


        //Карту показываем, только если адресов больше одного и у всех есть координаты.

        //сконфигурим карту
        val coordsExistsForAllAddrs = if (order.addresses.size > 1) {
            // The map needs at least two addresses, none with lat or lon exactly 0.0. A single
            // address, or any coordinate of 0.0, hides it. Example: three addresses where the
            // second has lon 0.0 give false.
            var allAddressesReturned = true
            for (i in order.addresses.indices) {
                if (order.addresses[i].lon == 0.0 || order.addresses[i].lat == 0.0) {
                    allAddressesReturned = false
                    break
                }
            }
            allAddressesReturned
        } else false



        // Without the map, the scroll area takes the freed space. In landscape it drops its start
        // margin and spans the width; in portrait it drops its top margin and spans the height.
        if (!coordsExistsForAllAddrs) {
            binding.miniMap.visibility = View.GONE
            binding.bEnlargeMap.visibility = View.GONE

            val lp = binding.svMain.layoutParams as ConstraintLayout.LayoutParams
            if (act.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lp.marginStart = 0
                lp.leftMargin = 0
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                lp.topMargin = 0
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            }

        } else {
            binding.miniMap.visibility = View.VISIBLE
            binding.bEnlargeMap.visibility = View.VISIBLE

            // Requires the activity's talmefenService to be set, because of the !! here and in the
            // delayed trip-path call.
            CommonFunctions.initMap(act, binding.miniMap, act.talmefenService!!.isOurTileServerAvailable)
            binding.miniMap.setMapCenterOffset(0, -40)

            // The trip path is requested 100 ms later on the main thread, using the service's last
            // good location at that moment.
            handler.postDelayed({ CommonFunctions.getTripPath(act, act.talmefenService!!.lastOKlocation, order, binding.miniMap) }, 100L)
        }

        binding.bEnlargeMap.setOnClickListener { toggleTakeOrderMapSize() }

        // Returns false so the map still receives the touch and handles panning itself.
        binding.miniMap.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                isMapUserTouched = true
            } else if (event.action == MotionEvent.ACTION_UP) {
                isMapUserTouched = false
            }
            false
        }

        // Both callbacks return false so the events are not consumed. Only finger-driven changes
        // move the mode to OTHER.
        binding.miniMap.addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent): Boolean {
                if (isMapUserTouched)
                    setMapMode(MapMode.OTHER)
                return false
            }

            override fun onZoom(event: ZoomEvent): Boolean {
                if (isMapUserTouched)
                    setMapMode(MapMode.OTHER)
                return false
            }
        })

        // Manual zoom sets OTHER, which the delayed restore in toggleTakeOrderMapSize leaves
        // untouched.
        binding.bMapZoomIn.setOnClickListener { view ->
            binding.miniMap.controller.zoomIn()
            setMapMode(MapMode.OTHER)
        }

        binding.bMapZoomOut.setOnClickListener { view ->
            binding.miniMap.controller.zoomOut()
            setMapMode(MapMode.OTHER)
        }

        binding.bMapShowRoute.setOnClickListener { view -> showWholeRoute() }
        binding.bMapShowDriver.setOnClickListener { view -> showMapDriver() }
        binding.bMapAutoScale.setOnClickListener { view -> setMapMode(MapMode.AUTO) }

        // Both listeners are shared by all time buttons. Each reads the minutes from the tag of
        // the button that was clicked.
        val confirmTimeClick = ConfirmTimeClickListener(order, alert, callback)
        val specifyTimeClick = SpecifyTimeClickListener(order, alert, callback)

        // boarding_time_variants is comma-separated, and whitespace is not trimmed. Entries that
        // fail toInt, or are zero or negative, are skipped. Example: "5,10,x,-3,15" keeps 5, 10
        // and 15, while " 10" would be skipped.
        val times = order.unit.boarding_time_variants.split(",").toTypedArray()
        var row: TableRow? = null
        var j = 0
        // Buttons per row: 4 in landscape, 3 in portrait.
        val maxCount = if (act.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 4 else 3

        var defaultBtnAdded = false
        for (s in times) {
            var parsedInt: Int
            try {
                parsedInt = s.toInt()
                if (parsedInt <= 0)
                    continue
            } catch (ignored: Exception) {
                continue
            }

            // Row breaks count only kept values, because j grows only when a button is added.
            // Example with 3 per row: five values give rows of 3 and 2.
            if (j % maxCount == 0) {
                row = TableRow(act)
                binding.timeVariantsTable.addView(row)
            }

            var res = R.layout.select_time_btn
            // The first value larger than pickup_duration gets the default-styled layout. At most
            // one button does, and none when pickup_duration is 0. Example: pickup_duration 7 with
            // 5,10,15 marks 10.
            if (order.pickup_duration != 0 && !defaultBtnAdded && order.pickup_duration < parsedInt) {
                res = R.layout.select_time_default_btn
                defaultBtnAdded = true
            }
            btn = layoutInflater.inflate(res, row, false) as Button
            // The tag keeps the raw string, which the listeners parse back with parseInt; it has
            // already passed toInt above.
            btn.tag = s
            btn.text = s + act.resources.getString(R.string.min)
            // isClarification chooses between confirming and specifying the time, whether or not a
            // record is being played.
            if (isClarification)
                btn.setOnClickListener(specifyTimeClick)
            else
                btn.setOnClickListener(confirmTimeClick)

            row?.addView(btn)
            j++
        }

        if (hasClarification == 1) {
            // delegate was created in the same hasClarification branch above, so it is set here.
            // Both buttons only destroy it, and the dialog closes as usual for an AlertDialog
            // button. onDismiss destroys it too, whichever way the dialog closes.
            val delegate2 = delegate!!
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, act.resources.getString(R.string.cancel)) { dialogInterface, i -> delegate2.destroy() }
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, act.resources.getString(R.string.complain)) { dialogInterface, i -> delegate2.destroy() }
        } else {

            // Cancel with a null listener only closes the dialog.
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, act.resources.getString(R.string.cancel), null as DialogInterface.OnClickListener?)

            // Only deferred orders get a take button. It confirms with 0 minutes and true as the
            // third argument.
            if (order.order_time > 0) {
                alert.setButton(AlertDialog.BUTTON_POSITIVE, act.resources.getString(R.string.take_order)) { dialog, id ->
                    callback?.onConfirmOrder(order, 0, true)
                }
            }
        }

        alert.setCanceledOnTouchOutside(false)

        // Hands the caller the dialog and the timerStr view before the dialog is shown.
        callback?.onChooseTimeDialogShow(order, alert, binding.timerStr)

        // Runs once after the first layout pass and then unregisters itself. If the take-order
        // panel is shorter than the scroll area, the scroll area's top margin becomes root height
        // minus panel height, and its height becomes the panel's. Example: root 600, panel 400 and
        // scroll 500 give top margin 200 and height 400.
        val layoutListener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val addrHeight = binding.svMain.measuredHeight
                val takeOrderHeight = binding.clTakeOrder.measuredHeight

                //Таким образом пытаемся решить эту проблему: при размещении клинтов друг под другом, расчитываем их размер заранее
                if (takeOrderHeight < addrHeight) {
                    var lp = binding.svMain.layoutParams as ConstraintLayout.LayoutParams
                    lp.topMargin = binding.root.measuredHeight - takeOrderHeight
                    binding.svMain.layoutParams.height = takeOrderHeight
                }

                binding.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }


        // Only landscape layouts get this height adjustment.
        if (act.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            binding.root.viewTreeObserver
                    .addOnGlobalLayoutListener(layoutListener)
        }

        // The pause runs last and only on the full build path. resumeAutotake in onDismiss and
        // onPause undoes it.
        pauseAutotake(act)

        return alert
    }

    /**
     * Records the status before changing anything, so resume knows whether to restore ROBOT. It
     * switches to WORKING only in ROBOT status with no currentOrder; with an active order the
     * status is left as is but still remembered as ROBOT.
     */
    private fun pauseAutotake(act: MainMaterialActivity) {
        lastWorkingStatus = act.talmefenService!!.workingStatus
        if (lastWorkingStatus == WorkingStatus.ROBOT) {
            //свистнем модуль автовыбора заказов.
            if (act.talmefenService!!.currentOrder == null)
                act.talmefenService!!.setWorkingStatus(WorkingStatus.WORKING, false)
        }
    }

    /**
     * Can run twice, from onPause and then from the onDismiss it triggers; each call sets ROBOT
     * again with the same arguments. Does nothing when the activity or its service is gone.
     */
    private fun resumeAutotake() {
        if (lastWorkingStatus == WorkingStatus.ROBOT) {
            val act = activity as MainMaterialActivity?
            act?.talmefenService?.setWorkingStatus(WorkingStatus.ROBOT, false)
        }
    }

    /**
     * Does nothing when order is null. Otherwise it asks the order to update its trip path and
     * draws the map in the callback, passing whether the mode is AUTO.
     */
    private fun updateMap(act: MainMaterialActivity) {
        order?.let { order ->
            order.updateTripPath { order ->
                CommonFunctions.drawMap(act, binding.miniMap, act.talmefenService!!.lastOKlocation, order, mapMode == MapMode.AUTO)
            }
        }
    }

    /**
     * Resizes the map by editing a cloned ConstraintSet. Expanding attaches the map's bottom edge
     * (portrait) or right edge (landscape) to the parent and shows the five map controls;
     * collapsing reattaches that edge to svMain and hides them. isMapExpanded flips before
     * applyTo, so it describes the new layout.
     */
    private fun toggleTakeOrderMapSize() {

        val set = ConstraintSet()
        set.clone(binding.root)

        // Must come before applyTo so the constraint change is animated.
        TransitionManager.beginDelayedTransition(binding.root as ViewGroup?)

        if (isMapExpanded) {

            binding.bEnlargeMap.setImageResource(R.drawable.ic_zoom_out_map)

            if (this.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                set.connect(binding.miniMap.id, ConstraintSet.BOTTOM, binding.svMain.id, ConstraintSet.TOP)
            } else {
                set.connect(binding.miniMap.id, ConstraintSet.RIGHT, binding.svMain.id, ConstraintSet.LEFT)
            }
            set.setVisibility(binding.bMapZoomIn.id, ConstraintSet.GONE)
            set.setVisibility(binding.bMapZoomOut.id, ConstraintSet.GONE)
            set.setVisibility(binding.bMapShowRoute.id, ConstraintSet.GONE)
            set.setVisibility(binding.bMapShowDriver.id, ConstraintSet.GONE)
            set.setVisibility(binding.bMapAutoScale.id, ConstraintSet.GONE)
        } else {

            binding.bEnlargeMap.setImageResource(R.drawable.ic_zoom_in_map)

            if (this.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                set.connect(binding.miniMap.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            } else {
                set.connect(binding.miniMap.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            }

            set.setVisibility(binding.bMapZoomIn.id, ConstraintSet.VISIBLE)
            set.setVisibility(binding.bMapZoomOut.id, ConstraintSet.VISIBLE)
            set.setVisibility(binding.bMapShowRoute.id, ConstraintSet.VISIBLE)
            set.setVisibility(binding.bMapShowDriver.id, ConstraintSet.VISIBLE)
            set.setVisibility(binding.bMapAutoScale.id, ConstraintSet.VISIBLE)
        }

        //После трансформации восстановим положение карты по текущему режиму
        handler.postDelayed({
            // mapMode is read when the one-second delay ends, not when the task is posted, so a
            // mode change in that second wins. CAR and ROUTE call their show methods, which set
            // the same mode again.
            when (mapMode) {
                MapMode.CAR -> showMapDriver()
                MapMode.ROUTE -> showWholeRoute()
                MapMode.AUTO -> {
                    val act = activity as MainMaterialActivity?
                    act?.let {
                        updateMap(it)
                    }
                }
                MapMode.OTHER -> {
                }
            }
        }, 1000L)

        isMapExpanded = !isMapExpanded

        set.applyTo(binding.root)
    }

    /**
     * Fits the camera to the bounding box of routePoints enlarged by 1.35, then sets ROUTE.
     * Returns without changing the mode when the service or order is missing or there are fewer
     * than two points.
     */
    private fun showWholeRoute() {
        val act = activity as MainMaterialActivity?
        if (act?.talmefenService == null)
            return

        val order = order ?: return

        if (order.routePoints.size < 2)
            return

        // These start values from the Int limits lie outside any valid latitude or longitude, so
        // the first point replaces all four.
        var maxLat = Int.MIN_VALUE.toDouble()
        var maxLon = Int.MIN_VALUE.toDouble()
        var minLat = Int.MAX_VALUE.toDouble()
        var minLon = Int.MAX_VALUE.toDouble()

        for (point in order.routePoints) {

            if (point.latitude < minLat)
                minLat = point.latitude
            if (point.latitude > maxLat)
                maxLat = point.latitude
            if (point.longitude < minLon)
                minLon = point.longitude
            if (point.longitude > maxLon)
                maxLon = point.longitude
        }

        // osmdroid takes the arguments as north, east, south, west.
        val routeBox = BoundingBox(maxLat, maxLon, minLat, minLon)

        binding.miniMap.zoomToBoundingBox(routeBox.increaseByScale(1.35f), true)

        setMapMode(MapMode.ROUTE)
    }

    /**
     * Animates to the last good location at zoom 17 over 200 ms. A null location or a latitude of
     * 0.0 skips the move, but the mode still becomes CAR.
     */
    private fun showMapDriver() {
        val act = activity as MainMaterialActivity?
        if (act?.talmefenService == null)
            return

        val lastLocation = act.talmefenService!!.lastOKlocation
        if (lastLocation != null && lastLocation.latitude != 0.0) {
            binding.miniMap.controller
                    .animateTo(GeoPoint(lastLocation.latitude, lastLocation.longitude), 17.0, 200L)
        }

        setMapMode(MapMode.CAR)
    }

    //конфигурим кнопочки зума
    private fun setMapMode(newMapMode: MapMode) {

        // Without a context or the activity nothing changes, not even mapMode. The active mode's
        // button is tinted work_mode and the others colorAccent; OTHER leaves all three on
        // colorAccent. Only AUTO also redraws the map.
        val ctx = context ?: return

        val act = activity as MainMaterialActivity?
                ?: return


        mapMode = newMapMode

        Log.d("TADRIVER", "mapModeSet: $newMapMode")

        when (mapMode) {
            MapMode.CAR -> {
                ViewCompat.setBackgroundTintList(binding.bMapShowRoute, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)))
                ViewCompat.setBackgroundTintList(binding.bMapShowDriver, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.work_mode)))
                ViewCompat.setBackgroundTintList(binding.bMapAutoScale, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)))
            }
            MapMode.ROUTE -> {
                ViewCompat.setBackgroundTintList(binding.bMapShowRoute, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.work_mode)))
                ViewCompat.setBackgroundTintList(binding.bMapShowDriver, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)))
                ViewCompat.setBackgroundTintList(binding.bMapAutoScale, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)))
            }
            MapMode.AUTO -> {
                ViewCompat.setBackgroundTintList(binding.bMapShowRoute, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)))
                ViewCompat.setBackgroundTintList(binding.bMapShowDriver, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)))
                ViewCompat.setBackgroundTintList(binding.bMapAutoScale, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.work_mode)))
                updateMap(act)
            }
            MapMode.OTHER -> {
                ViewCompat.setBackgroundTintList(binding.bMapShowRoute, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)))
                ViewCompat.setBackgroundTintList(binding.bMapShowDriver, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)))
                ViewCompat.setBackgroundTintList(binding.bMapAutoScale, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)))
            }
        }

    }

    /**
     * Runs however the dialog closes. The player is destroyed first even when there is no order;
     * with no order, the close callback and resume are skipped.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        recordPlayer?.destroy()

        val order = order ?: return

        callback?.onChooseTimeDialogClose(order)

        resumeAutotake()
    }

    /**
     * Leaving the screen closes the dialog instead of keeping it across the pause. Resume runs
     * here and again from the onDismiss this triggers.
     */
    override fun onPause() {
        super.onPause()

        resumeAutotake()

        dismiss()

    }

    /**
     * Dismisses first, then reports the tag's minutes with false as the third argument, then tells
     * the order list the order was chosen.
     */
    private class ConfirmTimeClickListener(var order: Order, var alert: AlertDialog, var callbacks: BoxAdapter.Callbacks?) : View.OnClickListener {

        override fun onClick(v: View) {
            //закроем диалог
            if (alert.isShowing) {
                    alert.dismiss()
            }


            //дёрнем коллбек
            callbacks?.onConfirmOrder(order, Integer.parseInt(v.tag as String), false)


            //            уведомим списку заказов о попытке взятия
            callbacks?.onOrderChosen(order, false)

        }
    }

    /**
     * Same steps as ConfirmTimeClickListener, but the minutes go to onSpecifyOrderTime.
     */
    private class SpecifyTimeClickListener(var order: Order, var alert: AlertDialog, var callbacks: BoxAdapter.Callbacks?) : View.OnClickListener {

        override fun onClick(v: View) {
            //закроем диалог
            if (alert.isShowing) {
                    alert.dismiss()
            }


            //дёрнем коллбек
            callbacks?.onSpecifyOrderTime(order, Integer.parseInt(v.tag as String))

            //            уведомим списку заказов о попытке взятия
            callbacks?.onOrderChosen(order, false)

        }
    }

    companion object {

        /**
         * Fields are set before showNow because onCreateDialog reads them during that synchronous
         * call. The window size is set afterwards, once the dialog exists, so the dialog fills the
         * screen.
         */
        @JvmStatic
        fun show(currentOrder: Order, callback: BoxAdapter.Callbacks, fm: FragmentManager, isClarification: Boolean) {
            val frag = TimeToArrive_DialogFragment()
            frag.callback = callback
            frag.order = currentOrder
            frag.isClarification = isClarification
            frag.showNow(fm, "TimeToArriveDialog")
            //задаем размеры окна явно
            frag.dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}
