/*
 * Shows an operation history list and money, distance and order statistics for a chosen date
 * period, as a paged list or as pie and stacked-bar charts. Every request goes out as a text
 * command through the hosting activity's service (get_history_new, get_statistics). Replies come
 * back through onHistory and onStatistics, which decode URL-encoded JSON and fill the adapter or
 * the charts. The period popup sets rangeStart and rangeEnd, which every request reads; the tab
 * sets currentChartMode, and the Total/Days toggle picks the statistic key. Per-day bar data is
 * kept in per-mode lists and regrouped into day, week or month bars as the user zooms.
 * lastStackMode skips rebuilds that would not change the grouping, and getStats resets it before
 * each new reply.
 */
package ru.talmefen.tadriver.nonmarket

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.tabs.TabLayout
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import org.json.JSONException
import org.json.JSONObject
import ru.talmefen.tadriver.nonmarket.databinding.HistoryFragmentBinding

/**
 * Expects to be hosted by MainMaterialActivity: most methods return early or do nothing under
 * another host. binding is usable only after onCreateView has inflated the layout.
 */
class HistoryFragment : Fragment() {
    /**
     * Bundle keys written in onSaveInstanceState; onCreateView reads back only RANGE_START,
     * RANGE_END and PERIOD_TYPE.
     */
    companion object {
        const val STACK_NAME = "History"
        const val IS_VIEW_MODE_CHART = "IsViewModeChart"
        const val CHART_TAB = "ChartTab"
        const val IS_CHART_MODE_TOTAL = "iSChartModeTotal"
        const val RANGE_START = "RangeStart"
        const val RANGE_END = "RangeEnd"
        const val PERIOD_TYPE = "PeriodType"
    }

    /**
     * The active statistics tab. raw is the integer stored under CHART_TAB, and the mode picks the
     * money_, distance_ or orders_ prefix of the get_statistics key.
     */
    enum class ChartMode(val raw: Int)  {
        MONEY(0),
        DISTANCE(1),
        ORDERS(2)
    }

    private var _binding: HistoryFragmentBinding? = null
    /**
     * Throws if touched before onCreateView inflates the layout, or after onCreateView returned a
     * plain View for a host of the wrong type.
     */
    private val binding get() = _binding!!

    /**
     * Page size reported by the last history reply; a page with fewer history rows than this is
     * treated as the final one.
     */
    private var rowsCount = 0
    /**
     * Passed to the adapter so it can stop asking for more pages; reset whenever page 0 is
     * requested.
     */
    private var lastPage = false
    /**
     * Set while a history page request is outstanding, so refresh, load-more and mode switches
     * cannot send a second one. onHistory clears it when the reply is handled.
     */
    private var pageRequested = false
    private var listAdapter: HistoryNewAdapter? = null
    /**
     * Both ends start as the same instant, a one-day range, until switchPeriod or the saved state
     * replaces them. Requests format them as yyyy-MM-dd, so only the date part reaches the server.
     */
    private var rangeStart = Date()
    private var rangeEnd = rangeStart
    private var currentChartMode = ChartMode.MONEY
    /**
     * Main-thread handler, used only to delay the reload after state restoration.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Index into R.array.history_periods; 7 is the custom range chosen in the date picker. It is
     * saved under PERIOD_TYPE and re-applied in onCreateView.
     */
    private var periodType = 0
    /**
     * Each period row carries its index as its tag, set in makePeriodSelectionList, so clicking a
     * row applies that period and sends a new request.
     */
    private val periodSelectListener = View.OnClickListener { view ->
        switchPeriod(view.tag as Int, false)
    }

    /**
     * Per-order figures taken from the orders array of a history reply and copied into the list
     * header of every entry that belongs to that order. The distances arrive already rounded to
     * one decimal, and addresses is filled after construction.
     */
    class HistoryOrderInfo(val total: String, val currency: String, val pickupDistance: Double, val orderDistance: Double) {
        var addresses = ArrayList<String>()
    }

    /**
     * Used while the percent toggle is on, when the pie chart passes percentages. For example,
     * 37.26 becomes "37.3 %", with the decimal separator of the default locale.
     */
    private val percentFormatter = object : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            return String.format(Locale.getDefault(), "%.1f %%", value)
        }
    }

    /**
     * currency stays empty until onStatistics sets it from the service's units, so an early format
     * gives "12.50 " with a trailing space. Shared by the pie values, legends, centre text and
     * money bars.
     */
    private val moneyFormatter = object : ValueFormatter() {
        private var currency = ""

        fun setCurrency(currency: String) {
            this.currency = currency
        }

        override fun getFormattedValue(value: Float): String {
            return String.format(Locale.getDefault(), "%.2f %s", value, currency)
        }
    }

    /**
     * The unit text is set once in onCreateView from R.string.km. For example, 7.26 is formatted
     * as "7.3" followed by that unit.
     */
    private val distanceFormatter = object : ValueFormatter() {
        private var km = ""

        fun setKM(km: String) {
            this.km = km
        }

        override fun getFormattedValue(value: Float): String {
            return String.format(Locale.getDefault(), "%.1f %s", value, km)
        }
    }

    /**
     * Truncates rather than rounds: 3.9 shows as "3". Order counts are whole numbers, so this only
     * drops float noise.
     */
    private val piecesFormatter = object : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            return value.toInt().toString()
        }
    }

    /**
     * Raw per-day rows from the last money_days reply. Grouping sums into copies, so these stay
     * unchanged and can be regrouped any number of times as the zoom changes.
     */
    private var moneyDataItems = ArrayList<MoneyStatisticsItem>()
    /**
     * Which optional money categories the last money_days reply listed in has_fields. The same
     * flags decide the stack segments, the bar colours and the legend chips, so all three stay
     * aligned.
     */
    private var moneyStatisticsVisibility = MoneyStatisticsVisibility()

    /**
     * Raw per-day pickup and order distances from the last distance_days reply, regrouped by
     * groupDistanceData.
     */
    private var distanceDataItems = ArrayList<DistanceStatisticsItem>()

    /**
     * Raw per-day order counts from the last orders_days reply, regrouped by groupOrdersData.
     */
    private var ordersDataItems = ArrayList<OrdersStatisticsItem>()

    /**
     * One-time styling of the pie chart; slice data and the centre text are set later by
     * onStatistics.
     */
    private fun setupPieChart() {
        val activity = activity as? MainMaterialActivity ?: return

        binding.pieChart.apply {
            description.isEnabled = false
            setDrawCenterText(true)
            setDrawEntryLabels(false)
            // A start angle of 315 degrees, so the first slice begins at the upper left.
            rotationAngle = 45.0f + 270.0f
            isRotationEnabled = true
            isDrawHoleEnabled = true
            setHoleColor(Color.TRANSPARENT)
            setTransparentCircleAlpha(0)
            // The hole takes 48% of the radius, leaving room for the centre text set by
            // onStatistics.
            holeRadius = 40.0f + 8.0f
            setExtraOffsets(32.0f, 8.0f, 32.0f, 8.0f)
            // Colour scheme 0 gets black labels and any other scheme gets white, the same rule
            // used for the axes and value text.
            setEntryLabelColor(if (activity.selected_schema == 0) Color.BLACK else Color.WHITE)
            setEntryLabelTextSize(14.0f)
            legend.isEnabled = false
        }
    }

    /**
     * One-time styling and listeners for the stacked bar chart. Its x values are whole day numbers
     * since the epoch, set by the group*Data methods.
     */
    private fun setupDayChart() {
        val activity = activity as? MainMaterialActivity ?: return

        binding.dayChart.apply {
            description.isEnabled = false
            legend.isEnabled = false
            setPinchZoom(false)
            setDrawGridBackground(false)
            setDrawBarShadow(false)
            setDrawValueAboveBar(false)
            isScaleYEnabled = false
            isHighlightFullBarEnabled = true
            setExtraBottomOffset(8.0f)

            // Selecting a bar fills the legend chips with that bar's values, and clearing the
            // selection shows labels only. The casts hold because this chart only ever receives
            // BarEntry data.
            setOnChartValueSelectedListener(object: OnChartValueSelectedListener {
                override fun onValueSelected(e: Entry?, h: Highlight?) {
                    when (currentChartMode) {
                        HistoryFragment.ChartMode.MONEY -> updateMoneyLegend(e as BarEntry)
                        HistoryFragment.ChartMode.DISTANCE -> updateDistanceLegend(e as BarEntry)
                        HistoryFragment.ChartMode.ORDERS -> updateOrdersLegend(e as BarEntry)
                    }
                }
                override fun onNothingSelected() {
                    when (currentChartMode) {
                        HistoryFragment.ChartMode.MONEY -> updateMoneyLegend(null)
                        HistoryFragment.ChartMode.DISTANCE -> updateDistanceLegend(null)
                        HistoryFragment.ChartMode.ORDERS -> updateOrdersLegend(null)
                    }
                }
            })

            setOnChartGestureListener(object : OnChartGestureListener {
                override fun onChartScale(me: MotionEvent?, scaleX: Float, scaleY: Float) {
                    // The visible span in x units, which are days. For example, a 90-day axis
                    // zoomed 3x gives 30, so the chart regroups to daily bars; zooming back out to
                    // 90 switches to monthly bars.
                    val range = binding.dayChart.xAxis.mAxisRange / binding.dayChart.scaleX
                    when (currentChartMode) {
                        HistoryFragment.ChartMode.MONEY -> groupMoneyData(range)
                        HistoryFragment.ChartMode.DISTANCE -> groupDistanceData(range)
                        HistoryFragment.ChartMode.ORDERS -> groupOrdersData(range)
                    }
                }

                override fun onChartGestureStart(
                    me: MotionEvent?,
                    lastPerformedGesture: ChartTouchListener.ChartGesture?
                ) {
                }

                override fun onChartGestureEnd(
                    me: MotionEvent?,
                    lastPerformedGesture: ChartTouchListener.ChartGesture?
                ) {
                }

                override fun onChartLongPressed(me: MotionEvent?) {}
                override fun onChartDoubleTapped(me: MotionEvent?) {}
                override fun onChartSingleTapped(me: MotionEvent?) {}
                override fun onChartFling(
                    me1: MotionEvent?,
                    me2: MotionEvent?,
                    velocityX: Float,
                    velocityY: Float
                ) {
                }

                override fun onChartTranslate(me: MotionEvent?, dX: Float, dY: Float) {}
            })

            axisLeft.apply {
                // Bars start at zero; every stacked value is a sum, distance or count, and
                // negative money earnings are clamped to 0 in onStatistics.
                axisMinimum = 0f
                setTextColor(if (activity.selected_schema == 0) Color.BLACK else Color.WHITE)
                textSize = 14.0f
            }

            axisRight.isEnabled = false

            xAxis.apply {
                position = XAxis.XAxisPosition.BOTTOM
                // TimeUnit.DAYS.toDays(1) is 1, so axis labels fall at most once per day number.
                granularity = TimeUnit.DAYS.toDays(1).toFloat()
                textSize = 14.0f
                // The starting label formatter, replaced by groupXData whenever the stack mode
                // changes.
                valueFormatter = LineChartXAxisValueFormatter(StackMode.DAY)
                setTextColor(when (activity.selected_schema) {
                    0 -> Color.BLACK
                    else -> Color.WHITE
                })
            }
        }
    }

    /**
     * The Days button only makes sense for a multi-day range; every branch of switchPeriod calls
     * this with rangeStart != rangeEnd.
     */
    private fun toggleDayCharts(isEnabled: Boolean) {
        binding.radioButtonDays.isEnabled = isEnabled
    }

    /**
     * The local midnight of the calendar day whose UTC midnight is utcMillis.
     */
    private fun localDay(utcMillis: Long): Date {
        // Reads the date fields in UTC, so a picker value at UTC midnight does not slip to the
        // previous day in zones west of UTC.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        utc.timeInMillis = utcMillis
        val local = Calendar.getInstance()
        // clear() zeroes the time fields, so the result is local midnight of that date.
        local.clear()
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
        return local.time
    }

    /**
     * Index order must match R.array.history_periods. When relabelOnly is true, only the button
     * label is rebuilt (restore path) and no request is sent. periodType is stored even when the
     * index is out of range, and the method then returns without changing the range.
     */
    private fun switchPeriod(selected: Int, relabelOnly: Boolean) {
        periodType = selected
        // Requires the array order to match the indices handled below.
        val periods = resources.getStringArray(R.array.history_periods)

        if (selected >= periods.size) return
        // Only used for the button title; requests use their own yyyy-MM-dd format.
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        when (selected) {
            // Today. rangeEnd is the same Date object as rangeStart, so the Days button is
            // disabled for single-day periods like this one.
            0 -> {
                val title = periods[selected]
                rangeStart = Date()
                rangeEnd = rangeStart
                binding.selectPeriodBtn.text = getString(R.string.history_period, title)
                binding.periodListBG.visibility = View.GONE
                if (!relabelOnly) requestStatUpdate()
                toggleDayCharts(rangeStart != rangeEnd)
            }
            1 -> {
                val title = periods[selected]
                // Yesterday: 86,400,000 ms before now. The time of day is kept, but only the date
                // reaches the server.
                rangeStart = Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24)
                rangeEnd = rangeStart
                binding.selectPeriodBtn.text = getString(R.string.history_period, title)
                binding.periodListBG.visibility = View.GONE
                if (!relabelOnly) requestStatUpdate()
                toggleDayCharts(rangeStart != rangeEnd)
            }
            2 -> {
                // Current week, from the Monday of the calendar's week to six days later.
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                rangeStart = calendar.time
                val start = sdf.format(calendar.time)
                calendar.add(Calendar.DAY_OF_WEEK, 6)
                rangeEnd = calendar.time
                val end = sdf.format(calendar.time)
                val title = "$start - $end"
                binding.selectPeriodBtn.text = getString(R.string.history_period, title)
                binding.periodListBG.visibility = View.GONE
                if (!relabelOnly) requestStatUpdate()
                toggleDayCharts(rangeStart != rangeEnd)
            }
            3 -> {
                // Previous week: the Monday of the current week moved back seven days, then six
                // days forward for the end.
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                calendar.add(Calendar.DAY_OF_MONTH, -7)
                rangeStart = calendar.time
                val start = sdf.format(calendar.time)
                calendar.add(Calendar.DAY_OF_MONTH, 6)
                rangeEnd = calendar.time
                val end = sdf.format(calendar.time)
                val title = "$start - $end"
                binding.selectPeriodBtn.text = getString(R.string.history_period, title)
                binding.periodListBG.visibility = View.GONE
                if (!relabelOnly) requestStatUpdate()
                toggleDayCharts(rangeStart != rangeEnd)
            }
            4 -> {
                // A rolling seven days: today minus six days through today, e.g. Wednesday back to
                // the previous Thursday.
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.DAY_OF_MONTH, -6)
                rangeStart = calendar.time
                val start = sdf.format(calendar.time)
                calendar.add(Calendar.DAY_OF_MONTH, 6)
                rangeEnd = calendar.time
                val end = sdf.format(calendar.time)
                val title = "$start - $end"
                binding.selectPeriodBtn.text = getString(R.string.history_period, title)
                binding.periodListBG.visibility = View.GONE
                if (!relabelOnly) requestStatUpdate()
                toggleDayCharts(rangeStart != rangeEnd)
            }
            5 -> {
                val calendar = Calendar.getInstance()
                // Current month, from day 1 to getActualMaximum, which is 28, 29, 30 or 31
                // depending on the month.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                rangeStart = calendar.time
                val start = sdf.format(calendar.time)
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                rangeEnd = calendar.time
                val end = sdf.format(calendar.time)
                val title = "$start - $end"
                binding.selectPeriodBtn.text = getString(R.string.history_period, title)
                binding.periodListBG.visibility = View.GONE
                if (!relabelOnly) requestStatUpdate()
                toggleDayCharts(rangeStart != rangeEnd)
            }
            6 -> {
                val calendar = Calendar.getInstance()
                // Day 1 is set before stepping back a month, so the start is the first day of the
                // previous month, and its last day is computed for that month.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.add(Calendar.MONTH, -1)
                rangeStart = calendar.time
                val start = sdf.format(calendar.time)
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                rangeEnd = calendar.time
                val end = sdf.format(calendar.time)
                val title = "$start - $end"
                binding.selectPeriodBtn.text = getString(R.string.history_period, title)
                binding.periodListBG.visibility = View.GONE
                if (!relabelOnly) requestStatUpdate()
                toggleDayCharts(rangeStart != rangeEnd)
            }
            7 -> {
                // Custom range. During a relabel the stored range, for example one restored from
                // the bundle, is only formatted into the button title.
                binding.periodListBG.visibility = View.GONE
                if (relabelOnly) {
                    val title = "${sdf.format(rangeStart)} - ${sdf.format(rangeEnd)}"
                    binding.selectPeriodBtn.text = getString(R.string.history_period, title)
                } else {
                    val dateRangePicker =
                        MaterialDatePicker.Builder.dateRangePicker()
                            .build()
                    // Picker selections are epoch milliseconds of the chosen first and last days'
                    // UTC midnights, kept as the same days at local midnight like the other
                    // periods. Choosing them triggers a request directly, because the range is not
                    // known until the user confirms.
                    dateRangePicker.addOnPositiveButtonClickListener { selection ->
                        rangeStart = localDay(selection.first!!)
                        rangeEnd = localDay(selection.second!!)
                        val title = "${sdf.format(rangeStart)} - ${sdf.format(rangeEnd)}"
                        binding.selectPeriodBtn.text = getString(R.string.history_period, title)
                        requestStatUpdate()
                        toggleDayCharts(rangeStart != rangeEnd)
                    }
                    // The picker is shown through the child fragment manager, so it is tied to
                    // this fragment's lifecycle.
                    dateRangePicker.show(childFragmentManager, dateRangePicker.toString())

                }
            }
        }
    }

    /**
     * Reloads whatever the screen currently shows: page 0 of the list in list mode, otherwise the
     * statistic matching the active tab and the Total/Days toggle.
     */
    private fun requestStatUpdate() {
        // In list mode there is no chart to refresh, so the list restarts from page 0 for the new
        // range.
        if (binding.modeToggleGroup.checkedButtonId != R.id.modeStat) {
            addDetailsPage(0)
            return
        }
        when (currentChartMode) {
            ChartMode.MONEY -> {
                if (binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonTotal) {
                    // Keys take the form mode_total or mode_days, and onStatistics dispatches on
                    // the same strings in the reply's what field.
                    getStats("money_total")
                } else {
                    getStats("money_days")
                }
            }

            ChartMode.DISTANCE -> {
                if (binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonTotal) {
                    getStats("distance_total")
                } else {
                    getStats("distance_days")
                }
            }
            ChartMode.ORDERS -> {
                if (binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonTotal) {
                    getStats("orders_total")
                } else {
                    getStats("orders_days")
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The view mode, tab and Total/Days choice are saved as the chart-mode flag, ChartMode.raw
        // and the Total flag.
        outState.putBoolean(IS_VIEW_MODE_CHART, binding.modeToggleGroup.checkedButtonId == R.id.modeStat)
        outState.putInt(CHART_TAB, currentChartMode.raw)
        outState.putBoolean(IS_CHART_MODE_TOTAL, binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonTotal)

        // Dates are stored as epoch milliseconds and rebuilt with Date(long) in onCreateView.
        outState.putLong(RANGE_START, rangeStart.time)
        outState.putLong(RANGE_END, rangeEnd.time)
        outState.putInt(PERIOD_TYPE, periodType)
    }

    /**
     * Builds one clickable text row per entry of history_periods, in array order, inside the popup
     * list.
     */
    private fun makePeriodSelectionList() {
        val periods = resources.getStringArray(R.array.history_periods)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        // 12 dp on the sides and half of that, 6 dp, above and below each row.
        val sidePadding = CommonFunctions.DPtoPX(requireContext(), 12.0f)
        for (index in periods.indices) {
            val title = periods[index]
            // The style is passed as defStyleAttr, the third constructor argument.
            val tv = TextView(requireContext(), null, R.style.Widget_Material3_Button_TextButton)
            tv.layoutParams = layoutParams
            tv.text = title
            tv.tag = index
            val verticalPadding = sidePadding / 2
            tv.setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding)
            tv.setOnClickListener(periodSelectListener)
            binding.periodsListView.addView(tv)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A binding that already exists is reused, so the listeners, tabs and legend views are not
        // built a second time.
        if (_binding != null) return binding.root
        // Under a host other than MainMaterialActivity, an empty view is returned and nothing is
        // inflated, so binding must not be used afterwards.
        val act = activity as? MainMaterialActivity ?: return View(context)

        _binding = HistoryFragmentBinding.inflate(inflater, container, false)

        makePeriodSelectionList()

        // The period button only toggles the popup; rows hide it again through switchPeriod, and
        // onTouchEvent hides it on outside touches.
        binding.selectPeriodBtn.setOnClickListener {
            binding.periodListBG.visibility = if (binding.periodListBG.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // Restores the range and period index. The reload is posted to run 200 ms later, after the
        // rest of this method has set up the toggles and listeners.
        if (savedInstanceState != null) {
            this.rangeStart = Date(savedInstanceState.getLong(RANGE_START))
            this.rangeEnd = Date(savedInstanceState.getLong(RANGE_END))
            this.periodType = savedInstanceState.getInt(PERIOD_TYPE)
            handler.postDelayed({
                this.requestStatUpdate()
            }, 200)
        }
        // relabelOnly rebuilds the title without a request. For preset periods 0 to 6 this also
        // recomputes the range from today, so only the custom period keeps the restored dates.
        switchPeriod(periodType, true)

        // Only the button that becomes checked matters; the unchecked callback of the other button
        // is ignored.
        binding.modeToggleGroup.addOnButtonCheckedListener { toggleButton, id, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener

            if (id == R.id.modeStat) {
                binding.chartModeToggleGroup.visibility = View.VISIBLE
                binding.srlHistory.visibility = View.GONE
                binding.tlStatsModes.visibility = View.VISIBLE
                // Switching to charts reloads the statistic for the current tab and toggle,
                // because the range may have changed while the list was shown.
                requestStatUpdate()
            } else {
                binding.chartModeToggleGroup.visibility = View.GONE
                binding.pieChart.visibility = View.GONE
                binding.dayChart.visibility = View.GONE
                binding.srlHistory.visibility = View.VISIBLE
                binding.accountOperationsGroup.visibility = View.GONE
                binding.pieModePercent.visibility = View.GONE
                binding.tlStatsModes.visibility = View.GONE

                // Legend chips are views in the root layout, so they must be removed explicitly
                // when the charts are hidden.
                clearLegendView()
                // Clears any outstanding-request flag, so the page 0 request below is not
                // swallowed by an older request whose reply never arrived.
                pageRequested = false
                if (act.talmefenService != null) {
                    addDetailsPage(0)
                }
            }
        }

        setupPieChart()
        setupDayChart()

        binding.apply {
            // Total shows the pie chart; the account operations bar appears only on the money tab.
            radioButtonTotal.setOnClickListener {
                clearLegendView()
                dayChart.visibility = View.GONE
                chartSelectedTitle.visibility = View.GONE
                accountOperationsGroup.visibility = if (currentChartMode == ChartMode.MONEY) View.VISIBLE else View.GONE
                pieChart.visibility = View.VISIBLE
                when (currentChartMode) {
                    ChartMode.MONEY -> getStats("money_total")
                    ChartMode.DISTANCE -> getStats("distance_total")
                    ChartMode.ORDERS -> getStats("orders_total")
                }
            }
            // Days shows the bar chart and hides the pie's extras before requesting per-day rows
            // for the current tab.
            radioButtonDays.setOnClickListener {
                clearLegendView()
                accountOperationsGroup.visibility = View.GONE
                pieModePercent.visibility = View.GONE
                pieChart.visibility = View.GONE
                dayChart.visibility = View.VISIBLE
                dayChart.setFitBars(true)
                when (currentChartMode) {
                    ChartMode.MONEY -> getStats("money_days")
                    ChartMode.DISTANCE -> getStats("distance_days")
                    ChartMode.ORDERS -> getStats("orders_days")
                }
            }
        }

        // Total is the starting view for the statistics cards.
        binding.radioButtonTotal.isChecked = true

        // The adapter asks for receipts and further pages through these callbacks. Load-more
        // requests go through addDetailsPage, so pageRequested blocks duplicates.
        listAdapter = HistoryNewAdapter(requireContext(), ArrayList(), object : HistoryNewAdapter.Callbacks {
            override fun onReceipt(id: Long) {
                if (act.talmefenService != null)
                    // Nothing is sent when the activity has no service; the receipt reply is not
                    // handled here.
                    act.talmefenService.sendMessage("get_receipt $id")
            }

            override fun onLoadMore(page: Int) {
                addDetailsPage(page)
            }
        })
        binding.historyList.adapter = listAdapter
        binding.historyList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Pull-to-refresh reloads from page 0, which also clears the list and resets lastPage.
        binding.srlHistory.setOnRefreshListener {
            addDetailsPage(0)
        }

        binding.srlHistory.setColorSchemeResources(
            R.color.chatBackgroundInDay1,
            R.color.chatBackgroundInDay2,
            R.color.chatBackgroundInDay3,
            R.color.chatBackgroundInDay4,
            R.color.chatBackgroundInDay5
        )

        // Set before any distance value is formatted, so distance labels always carry the unit
        // text.
        distanceFormatter.setKM(getString(R.string.km))
        // Switches the current pie between percentages and absolute values, picking the absolute
        // formatter that matches the active tab.
        binding.pieModePercent.addOnCheckedChangeListener { toggleButton, isChecked ->
            if (isChecked) {
                // data is null between a request and its reply, since getStats clears it; the safe
                // call then does nothing.
                binding.pieChart.data?.setValueFormatter(percentFormatter)
                binding.pieChart.setUsePercentValues(true)
            } else {
                binding.pieChart.data?.setValueFormatter(
                    when(currentChartMode) {
                        ChartMode.MONEY -> moneyFormatter
                        ChartMode.DISTANCE -> distanceFormatter
                        ChartMode.ORDERS -> piecesFormatter
                    }
                )

                binding.pieChart.setUsePercentValues(false)
            }
            binding.pieChart.invalidate()
        }

        // The tabs are added and the first one selected; switchTab is then called directly to put
        // the screen into money mode and send the first money_total request.
        setupTabs()
        binding.tlStatsModes.selectTab(binding.tlStatsModes.getTabAt(0))
        switchTab(ChartMode.MONEY)

        return binding.root
    }

    /**
     * Each tab's tag holds its ChartMode, which the selection listener reads back; a tab without a
     * ChartMode tag is ignored.
     */
    private fun setupTabs() {
        binding.tlStatsModes.apply {
            val tab = newTab()
            tab.text = getString(R.string.history_tab_money)
            tab.tag = ChartMode.MONEY
            tab.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_history_cash)
            addTab(tab)

            val tab2 = newTab()
            tab2.text = getString(R.string.history_tab_distance)
            tab2.tag = ChartMode.DISTANCE
            tab2.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_map_marker_distance)
            addTab(tab2)

            val tab3 = newTab()
            tab3.text = getString(R.string.history_tab_orders)
            tab3.tag = ChartMode.ORDERS
            tab3.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_history_briefcase_check)
            addTab(tab3)

            this.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    tab.tag ?: return

                    val mode = tab.tag as? ChartMode ?: return
                    switchTab(mode)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        }
    }

    /**
     * Resets the toggle to Total and requests that tab's totals. currentChartMode is assigned
     * last: nothing called above reads it, and replies that arrive later see the new mode.
     */
    fun switchTab(mode: ChartMode) {
        when (mode) {
            ChartMode.MONEY -> {
                binding.firstCardTitle.text = getString(R.string.period_income_expenses)
                binding.accountOperationsGroup.visibility = View.VISIBLE
                // check() selects the button without running its click listener, so the request
                // below is the only one sent.
                binding.chartModeToggleGroup.check(R.id.radioButtonTotal)
                getStats("money_total")
            }
            ChartMode.DISTANCE -> {
                binding.firstCardTitle.text = getString(R.string.mileage)
                binding.accountOperationsGroup.visibility = View.GONE
                binding.chartModeToggleGroup.check(R.id.radioButtonTotal)
                getStats("distance_total")
            }
            ChartMode.ORDERS -> {
                binding.firstCardTitle.text = getString(R.string.orders)
                binding.accountOperationsGroup.visibility = View.GONE
                binding.chartModeToggleGroup.check(R.id.radioButtonTotal)
                getStats("orders_total")
            }
        }
        currentChartMode = mode
    }

    /**
     * Requests one history page for the current range. page 0 starts over: lastPage resets and the
     * adapter is emptied before the reply arrives.
     */
    private fun addDetailsPage(page: Int) {
        // A request is already outstanding; this call is dropped rather than queued.
        if (pageRequested) return
        val act = activity as? MainMaterialActivity ?: return

        if (page == 0) {
            lastPage = false
            listAdapter?.clear()
        }

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Without a connected service nothing is sent and pageRequested stays false, so a later
        // refresh can try again.
        if (act.talmefenService != null && act.talmefenService.isConnected) {
            pageRequested = true
            // The command is "get_history_new <start> <end> <page>", with both dates formatted as
            // yyyy-MM-dd.
            act.talmefenService.sendMessage("get_history_new ${sdf.format(rangeStart)} ${sdf.format(rangeEnd)} $page")
            binding.srlHistory.isRefreshing = true
        }
    }

    /**
     * Sends one statistics request and blanks both charts while it is in flight. The reply arrives
     * through onStatistics, which hides the progress indicator.
     */
    private fun getStats(what: String) {
        val act = activity as? MainMaterialActivity ?: return
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        if (act.talmefenService != null && act.talmefenService.isConnected) {
            act.talmefenService.sendMessage("get_statistics $what ${sdf.format(rangeStart)} ${sdf.format(rangeEnd)}")
            // Forces the next group*Data call to rebuild even if the new reply lands in the same
            // stack mode as the old data.
            lastStackMode = null
            binding.pieChart.centerText = null
            binding.pieChart.data = null
            binding.pieChart.invalidate()
            binding.updateChartPB.show()
            binding.dayChart.data = null
            binding.dayChart.invalidate()
        }
    }

    /**
     * Handles a history reply. The third space-separated token is URL-encoded JSON with history,
     * orders, page and rows. Entries that share an order are merged under one list item carrying
     * that order's totals.
     */
    fun onHistory(msg: String) {
        // The encoded token has no spaces, so it arrives whole in parts[2].
        val parts = msg.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        try {
            val decoded = URLDecoder.decode(parts[2], "UTF-8")
            val json = JSONObject(decoded)
            val historyArray = json.optJSONArray("history") ?: return
            val ordersArray = json.optJSONArray("orders") ?: return
            val page = json.optInt("page")
            var clearAll = false
            // Page 0 replaces the adapter's content and scrolls back to the top.
            if (page == 0) clearAll = true

            val outList = ArrayList<HistoryListItem>()

            rowsCount = json.optInt("rows")
            // A short page means there is nothing left to load. For example, with rows 20, a page
            // of 13 entries sets lastPage.
            if (historyArray.length() < rowsCount) lastPage = true

            // Orders are indexed by id first, so history entries can look up their order in
            // constant time.
            val orders = HashMap<Long, HistoryOrderInfo>()
            for (i in 0 until ordersArray.length()) {
                val order = ordersArray.getJSONObject(i)
                val total = order.getString("total")
                val currency = order.getString("currency")
                // Distances are rounded to one decimal: 3.456 × 10 = 34.56 rounds to 35, which
                // gives 3.5.
                val pickupDist = (order.getDouble("get_dist") * 10.0).roundToLong()
                val clientDist = (order.getDouble("order_dist") * 10.0).roundToLong()
                val item = HistoryOrderInfo(total, currency, (pickupDist.toDouble()) / 10.0, (clientDist.toDouble()) / 10.0)
                val orderId = order.getLong("id")
                val addresses = order.getJSONArray("addresses")
                for (k in 0 until addresses.length()) {
                    item.addresses.add(addresses.optString(k))
                }
                orders[orderId] = item
            }

            // History rows are turned into list items in reply order.
            for (i in 0 until historyArray.length()) {
                val entry = historyArray.getJSONObject(i)
                var op = entry.optInt("operation")
                val comment = entry.optString("comment")
                val profit = entry.optString("profit")
                val balance = entry.optString("balanceEnd")
                // An operation without a receipt id gets 0, which hides its receipt button.
                val receiptId = entry.optString("receiptId").toLongOrNull() ?: 0L

                val item = HistoryItem(op, comment, profit, balance, receiptId)

                val orderId = entry.optLong("order_id")
                val dateString = entry.optString("time")
                var inserted = false

                // An entry with an order id joins the most recent list item for that order,
                // searching from the end. Entries with id 0 are never merged.
                if (orderId != 0L) {
                    for (l in outList.indices.reversed()) {
                        if (outList[l].orderId == orderId) {
                            outList[l].items.add(item)
                            inserted = true
                            break
                        }
                    }
                }

                if (!inserted) {
                    val order = orders[orderId]
                    // If the order is missing from the orders array, the item is built with order
                    // id 0, so later entries for that order also stay separate.
                    val histListItem = if (orderId != 0L && order != null) {
                        HistoryListItem(dateString, orderId, order.total, order.currency, order.pickupDistance, order.orderDistance, order.addresses, ArrayList())
                    } else HistoryListItem(dateString, 0L, "", "", 0.0, 0.0, ArrayList(), ArrayList())
                    histListItem.items.add(item)
                    outList.add(histListItem)
                }
            }

            // The adapter receives the page number, the clear flag and whether this was the last
            // page, and decides how to merge.
            listAdapter!!.addItems(outList, page, clearAll, lastPage)
            if (clearAll) {
                binding.historyList.scrollToPosition(0)
            }
        } catch (e: JSONException) {
            Log.d("TADriver", "!!!! Exception: $e")
        } catch (e: UnsupportedEncodingException) {
            Log.d("TADriver", "!!!! Exception: $e")
        }

        // Reached after either caught exception as well, so the spinner stops and the next page
        // can be requested.
        binding.srlHistory.isRefreshing = false
        pageRequested = false
    }

    /**
     * The grouping the bar chart currently shows; null means no bars have been built for the
     * latest reply. The legend methods use it to format the selected bar's date.
     */
    private var lastStackMode: StackMode? = null

    /**
     * Rebuilds the distance legend chips, with values when a bar is selected and labels only when
     * entry is null. The chip order and colours match the stack order in groupDistanceData.
     */
    private fun updateDistanceLegend(entry: BarEntry?) {
        clearLegendView()

        binding.chartSelectedTitle.visibility = if (entry == null) View.GONE else View.VISIBLE

        entry?.let {
            // The title's date format follows the current grouping: a day, a week pattern from
            // resources, or month and year.
            val df = when (lastStackMode ?: StackMode.DAY) {
                StackMode.DAY -> SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                StackMode.WEEK -> {
                    val weekTitle = getString(R.string.history_bar_selected_title_week)
                    SimpleDateFormat(weekTitle, Locale.getDefault())
                }
                StackMode.MONTH -> SimpleDateFormat("MMMM yyyy", Locale.getDefault())
            }

            val dataItem = it.data as DistanceStatisticsItem
            // ts is in seconds; Date expects milliseconds.
            val date = Date(dataItem.ts * 1000)
            binding.chartSelectedTitle.text =
                getString(R.string.history_bar_selected_title, df.format(date))
        }

        val legendIds: ArrayList<Int> = arrayListOf()

        run {
            val label = getString(R.string.history_distance_chart_to_get)
            val distance = (entry?.data as? DistanceStatisticsItem)?.pickupDistance
            // Each run block adds one chip. A null value gives a label-only chip, while a selected
            // bar gives "label value" with the value in bold.
            makeLegendView(legendIds, distance?.toFloat(), distanceFormatter, label, -6053819)
        }

        run {
            val label = getString(R.string.history_distance_chart_order)
            val distance = (entry?.data as? DistanceStatisticsItem)?.orderDistance
            makeLegendView(legendIds, distance?.toFloat(), distanceFormatter, label, -12278967)
        }

        // Handing the ids to the Flow helper lays the chips out; clearLegendView later removes
        // these same views.
        binding.flowLegend.referencedIds = legendIds.toIntArray()
    }

    /**
     * Picks a grouping from the visible day span and rebuilds the bars when it changes. Weekly
     * buckets start on the Monday of rangeStart's week, and monthly buckets on each month's first
     * day.
     */
    private fun groupDistanceData(days: Float) {
        if (distanceDataItems.isEmpty()) return

        // Under 35 days gives daily bars, under 90 weekly, otherwise monthly. A 31-day range
        // therefore stays daily, 60 days groups by week and 120 by month.
        val stackMode = when {
            days < 35f -> StackMode.DAY
            days < 90f -> StackMode.WEEK
            else -> StackMode.MONTH
        }

        // Zoom gestures fire often; rebuilding only on a mode change keeps the selection and data
        // stable.
        if (lastStackMode == stackMode) return

        lastStackMode = stackMode


        // 604,800 seconds for a week and 86,400 for a day; only the weekly bucket formula uses it.
        val stackSeconds = (if (stackMode == StackMode.WEEK) TimeUnit.DAYS.toSeconds(7).toInt() else TimeUnit.DAYS.toSeconds(1).toInt())

        var startTimestamp = 0L
        if (stackMode == StackMode.WEEK) {
            val calendar = Calendar.getInstance()
            calendar.time = rangeStart
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            startTimestamp = calendar.time.time / 1000
        } else {
            startTimestamp = rangeStart.time / 1000
        }

        val items = ArrayList<DistanceStatisticsItem>()
        // Daily mode uses the reply rows as they are, one bar per row.
        if (stackMode == StackMode.DAY) {
            items.addAll(distanceDataItems)
        } else {
            // Each row goes into its bucket's start timestamp. Weekly example: with start S and a
            // row at S + 777,600 s (nine days), 777,600 / 604,800 = 1, so the key is S + 604,800,
            // the second week.
            val dict = HashMap<Long, DistanceStatisticsItem>()
            val calendar = Calendar.getInstance()
            for (item in distanceDataItems) {
                val ts = if (stackMode == StackMode.WEEK) {
                    ((item.ts - startTimestamp) / stackSeconds) * stackSeconds.toLong() + startTimestamp
                } else {
                    calendar.time = Date(item.ts * 1000)
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    calendar.time.time / 1000
                }
                val ref = dict[ts]
                if (ref != null) {
                    ref.add(item)
                } else {
                    // The first row of a bucket is copied with the bucket timestamp, so the sums
                    // made by add() never change the original rows in distanceDataItems.
                    dict[ts] = item.copy(ts = ts)
                }
            }

            items.addAll(dict.values)
            // HashMap values come out in no particular order, so the bars are sorted by time.
            items.sortBy { it.ts }
        }

        binding.dayChart.xAxis.valueFormatter = LineChartXAxisValueFormatter(stackMode)

        // The Days button is relabelled daily, weekly or monthly to match the grouping.
        binding.radioButtonDays.text = when (stackMode) {
            StackMode.DAY -> getString(R.string.history_chart_daily)
            StackMode.WEEK -> getString(R.string.history_chart_weekly)
            StackMode.MONTH -> getString(R.string.history_chart_monthly)
        }

        // The old selection no longer matches the new bars, so the legend falls back to labels
        // only.
        updateDistanceLegend(null)

        val entries = ArrayList<BarEntry>()
        for (item in items) {
            val values = ArrayList<Float>()

            values.add(item.pickupDistance)
            values.add(item.orderDistance)

            // The x value is whole days since the epoch, so 86,400 s × n maps to n.
            val days = TimeUnit.SECONDS.toDays(item.ts).toFloat()
            entries.add(BarEntry(days, values.toFloatArray(), null, item))
        }

        val colors = arrayListOf(-6053819, -12278967)

        val set = BarDataSet(entries, "")

        set.setDrawIcons(false)
        set.colors = colors
        set.valueTextSize = 12.0f
        set.valueFormatter = distanceFormatter

        val dataSets = ArrayList<IBarDataSet>()
        dataSets.add(set)

        val data = BarData(dataSets)
        data.setValueTextColor(Color.WHITE)

        // Bar widths are in x units, which are days: 0.8 leaves a gap between daily bars, and 6
        // and 28 fill most of a week or month.
        data.barWidth = when (stackMode) {
            StackMode.DAY -> (0.8f)
            StackMode.WEEK -> (6f)
            StackMode.MONTH -> (28f)
        }

        binding.dayChart.data = data
        // Clears any highlight left from the previous data.
        binding.dayChart.highlightValues(null)
    }

    /**
     * Same scheme as updateDistanceLegend, with four count chips and no formatter, so counts show
     * as whole numbers. The chip order matches the stack order in groupOrdersData.
     */
    private fun updateOrdersLegend(entry: BarEntry?) {
        clearLegendView()

        binding.chartSelectedTitle.visibility = if (entry == null) View.GONE else View.VISIBLE

        entry?.let {
            val df = when (lastStackMode ?: StackMode.DAY) {
                StackMode.DAY -> SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                StackMode.WEEK -> {
                    val weekTitle = getString(R.string.history_bar_selected_title_week)
                    SimpleDateFormat(weekTitle, Locale.getDefault())
                }
                StackMode.MONTH -> SimpleDateFormat("MMMM yyyy", Locale.getDefault())
            }

            val dataItem = it.data as OrdersStatisticsItem
            val date = Date(dataItem.ts * 1000)
            binding.chartSelectedTitle.text =
                getString(R.string.history_bar_selected_title, df.format(date))
        }

        val legendIds: ArrayList<Int> = arrayListOf()

        run {
            val label = getString(R.string.history_orders_complete)
            val count = (entry?.data as? OrdersStatisticsItem)?.complete
            val color = -12278967
            makeLegendView(legendIds, count, null, label, color)
        }

        run {
            val label = getString(R.string.history_orders_canceled)
            val count = (entry?.data as? OrdersStatisticsItem)?.canceled
            val color = -6077089
            makeLegendView(legendIds, count, null, label, color)
        }

        run {
            val label = getString(R.string.history_orders_offered)
            val count = (entry?.data as? OrdersStatisticsItem)?.offered
            val color = -5209535
            makeLegendView(legendIds, count, null, label, color)
        }

        run {
            val label = getString(R.string.history_orders_available)
            val count = (entry?.data as? OrdersStatisticsItem)?.available
            val color = -6053819
            makeLegendView(legendIds, count, null, label, color)
        }

        binding.flowLegend.referencedIds = legendIds.toIntArray()
    }

    /**
     * Same grouping logic as groupDistanceData, applied to the order counts.
     */
    private fun groupOrdersData(days: Float) {
        if (ordersDataItems.isEmpty()) return

        val stackMode = when {
            days < 35f -> StackMode.DAY
            days < 90f -> StackMode.WEEK
            else -> StackMode.MONTH
        }

        if (lastStackMode == stackMode) return

        lastStackMode = stackMode

        val stackSeconds = (if (stackMode == StackMode.WEEK) TimeUnit.DAYS.toSeconds(7).toInt() else TimeUnit.DAYS.toSeconds(1).toInt())

        var startTimestamp = 0L
        if (stackMode == StackMode.WEEK) {
            val calendar = Calendar.getInstance()
            calendar.time = rangeStart
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            startTimestamp = calendar.time.time / 1000
        } else {
            startTimestamp = rangeStart.time / 1000
        }

        val items = ArrayList<OrdersStatisticsItem>()
        if (stackMode == StackMode.DAY) {
            items.addAll(ordersDataItems)
        } else {
            val dict = HashMap<Long, OrdersStatisticsItem>()
            val calendar = Calendar.getInstance()
            for (item in ordersDataItems) {
                val ts = if (stackMode == StackMode.WEEK) {
                    ((item.ts - startTimestamp) / stackSeconds) * stackSeconds.toLong() + startTimestamp
                } else {
                    calendar.time = Date(item.ts * 1000)
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    calendar.time.time / 1000
                }
                val ref = dict[ts]
                if (ref != null) {
                    ref.add(item)
                } else {
                    dict[ts] = item.copy(ts = ts)
                }
            }

            items.addAll(dict.values)
            items.sortBy { it.ts }
        }

        binding.dayChart.xAxis.valueFormatter =
            LineChartXAxisValueFormatter(stackMode)

        binding.radioButtonDays.text = when (stackMode) {
            StackMode.DAY -> getString(R.string.history_chart_daily)
            StackMode.WEEK -> getString(R.string.history_chart_weekly)
            StackMode.MONTH -> getString(R.string.history_chart_monthly)
        }

        updateOrdersLegend(null)

        val entries = ArrayList<BarEntry>()
        for (item in items) {
            val values = ArrayList<Float>()

            // Segment order must stay aligned with the colours below and the chip order in
            // updateOrdersLegend.
            values.add(item.complete)
            values.add(item.canceled)
            values.add(item.offered)
            values.add(item.available)

            val days = TimeUnit.SECONDS.toDays(item.ts).toFloat()
            entries.add(BarEntry(days, values.toFloatArray(), null, item))
        }

        val colors = arrayListOf(-12278967, -6077089, -5209535, -6053819)

        val set = BarDataSet(entries, "")

        set.setDrawIcons(false)
        set.colors = colors
        set.valueTextSize = 12.0f
        set.valueFormatter = piecesFormatter

        val dataSets = ArrayList<IBarDataSet>()
        dataSets.add(set)

        val data = BarData(dataSets)
        data.setValueTextColor(Color.WHITE)

        data.barWidth = when (stackMode) {
            StackMode.DAY -> (0.8f)
            StackMode.WEEK -> (6f)
            StackMode.MONTH -> (28f)
        }

        binding.dayChart.data = data
        binding.dayChart.highlightValues(null)
    }

    /**
     * Money legend chips. The optional categories appear only when the last money_days reply
     * listed them in has_fields, and the earnings chip is always added last, matching the stack
     * order.
     */
    private fun updateMoneyLegend(entry: BarEntry?) {
        clearLegendView()

        binding.chartSelectedTitle.visibility = if (entry == null) View.GONE else View.VISIBLE

        entry?.let {
            val df = when (lastStackMode ?: StackMode.DAY) {
                StackMode.DAY -> SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                StackMode.WEEK -> {
                    val weekTitle = getString(R.string.history_bar_selected_title_week)
                    SimpleDateFormat(weekTitle, Locale.getDefault())
                }
                StackMode.MONTH -> SimpleDateFormat("MMMM yyyy", Locale.getDefault())
            }

            // The cast holds because the money bars always carry a MoneyStatisticsItem as entry
            // data.
            val dataItem = it.data as MoneyStatisticsItem
            val date = Date(dataItem.ts * 1000)
            binding.chartSelectedTitle.text =
                getString(R.string.history_bar_selected_title, df.format(date))
        }

        val legendIds: ArrayList<Int> = arrayListOf()

        if (moneyStatisticsVisibility.hasBuyShift) run {
            val label = getString(R.string.history_money_buy_shift)
            val earnings = (entry?.data as? MoneyStatisticsItem)?.buyShift
            val color = -6077089
            makeLegendView(legendIds, earnings, moneyFormatter, label, color)
        }

        if (moneyStatisticsVisibility.hasCommissions) run {
            val label = getString(R.string.history_money_commissions)
            val earnings = (entry?.data as? MoneyStatisticsItem)?.commissions
            val color = -6053819
            makeLegendView(legendIds, earnings, moneyFormatter, label, color)
        }

        if (moneyStatisticsVisibility.hasPenalties) run {
            val label = getString(R.string.history_money_penalties)
            val earnings = (entry?.data as? MoneyStatisticsItem)?.penalties
            val color = -6077115
            makeLegendView(legendIds, earnings, moneyFormatter, label, color)
        }

        if (moneyStatisticsVisibility.hasAwards) run {
            val label = getString(R.string.history_money_awards)
            val earnings = (entry?.data as? MoneyStatisticsItem)?.awards
            val color = -12223325
            makeLegendView(legendIds, earnings, moneyFormatter, label, color)
        }

        if (moneyStatisticsVisibility.hasPartners) run {
            val label = getString(R.string.history_money_partners)
            val earnings = (entry?.data as? MoneyStatisticsItem)?.partners
            val color = -7819199
            makeLegendView(legendIds, earnings, moneyFormatter, label, color)
        }

        run {
            val label = getString(R.string.history_money_earnings)
            val earnings = (entry?.data as? MoneyStatisticsItem)?.earnings
            val color = -12278967
            makeLegendView(legendIds, earnings, moneyFormatter, label, color)
        }

        binding.flowLegend.referencedIds = legendIds.toIntArray()
    }

    /**
     * Same grouping logic as groupDistanceData for money rows, except that the stack segments and
     * their colours depend on moneyStatisticsVisibility.
     */
    private fun groupMoneyData(days: Float) {
        if (moneyDataItems.isEmpty()) return

        val stackMode = when {
            days < 35f -> StackMode.DAY
            days < 90f -> StackMode.WEEK
            else -> StackMode.MONTH
        }

        if (lastStackMode == stackMode) return

        lastStackMode = stackMode

        val stackSeconds = (if (stackMode == StackMode.WEEK) TimeUnit.DAYS.toSeconds(7).toInt() else TimeUnit.DAYS.toSeconds(1).toInt())

        var startTimestamp = 0L
        if (stackMode == StackMode.WEEK) {
            val calendar = Calendar.getInstance()
            calendar.time = rangeStart
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            startTimestamp = calendar.time.time / 1000
        } else {
            startTimestamp = rangeStart.time / 1000
        }

        val items = ArrayList<MoneyStatisticsItem>()
        if (stackMode == StackMode.DAY) {
            items.addAll(moneyDataItems)
        } else {
            val dict = HashMap<Long, MoneyStatisticsItem>()
            val calendar = Calendar.getInstance()
            for (item in moneyDataItems) {
                val ts = if (stackMode == StackMode.WEEK) {
                    ((item.ts - startTimestamp) / stackSeconds) * stackSeconds.toLong() + startTimestamp
                } else {
                    calendar.time = Date(item.ts * 1000)
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    calendar.time.time / 1000
                }
                val ref = dict[ts]
                if (ref != null) {
                    ref.add(item)
                } else {
                    dict[ts] = item.copy(ts = ts)
                }
            }

            items.addAll(dict.values)
            items.sortBy { it.ts }
        }

        binding.dayChart.xAxis.valueFormatter = LineChartXAxisValueFormatter(stackMode)

        binding.radioButtonDays.text = when (stackMode) {
            StackMode.DAY -> getString(R.string.history_chart_daily)
            StackMode.WEEK -> getString(R.string.history_chart_weekly)
            StackMode.MONTH -> getString(R.string.history_chart_monthly)
        }

        updateMoneyLegend(null)

        val entries = ArrayList<BarEntry>()
        for (item in items) {
            val values = ArrayList<Float>()

            // Stack segments are added in a fixed order that must match the colours below and
            // the legend order in updateMoneyLegend. Only the fields the server reported are
            // included, and earnings is always the last segment.
            if (moneyStatisticsVisibility.hasBuyShift)      values.add(item.buyShift)
            if (moneyStatisticsVisibility.hasCommissions)   values.add(item.commissions)
            if (moneyStatisticsVisibility.hasPenalties)     values.add(item.penalties)
            if (moneyStatisticsVisibility.hasAwards)        values.add(item.awards)
            if (moneyStatisticsVisibility.hasPartners)      values.add(item.partners)
            values.add(item.earnings)

            val days = TimeUnit.SECONDS.toDays(item.ts).toFloat()
            entries.add(BarEntry(days, values.toFloatArray(), null, item))
        }

        // Colours are appended under the same conditions and in the same order as the stack values
        // above, so segment i gets colour i.
        var colors = ArrayList<Int>()

        if (moneyStatisticsVisibility.hasBuyShift)      colors.add(-6077089)
        if (moneyStatisticsVisibility.hasCommissions)   colors.add(-6053819)
        if (moneyStatisticsVisibility.hasPenalties)     colors.add(-6077115)
        if (moneyStatisticsVisibility.hasAwards)        colors.add(-12223325)
        if (moneyStatisticsVisibility.hasPartners)      colors.add(-7819199)
        colors.add(-12278967)

        val set = BarDataSet(entries, "")

        set.setDrawIcons(false)
        set.colors = colors
        set.valueTextSize = 12.0f
        // Zero segments print nothing, so absent categories do not show a "0.00" label inside a
        // bar.
        set.valueFormatter = object: ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                return if (value != 0.0f) {
                    moneyFormatter.getFormattedValue(value)
                } else ""
            }
        }

        val dataSets = ArrayList<IBarDataSet>()
        dataSets.add(set)

        val data = BarData(dataSets)
        data.setValueTextColor(Color.WHITE)

        data.barWidth = when (stackMode) {
            StackMode.DAY -> (0.8f)
            StackMode.WEEK -> (6f)
            StackMode.MONTH -> (28f)
        }

        binding.dayChart.data = data
        binding.dayChart.highlightValues(null)
    }

    /**
     * Handles a statistics reply. The third space-separated token is URL-encoded JSON whose what
     * field selects a total (pie) or daily (bar) view for one of the three modes. An unknown what
     * value changes nothing except hiding the progress indicator.
     */
    fun onStatistics(msg: String) {
        val parts = msg.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
        val act = activity as? MainMaterialActivity ?: return

        var currency = ""
        // The first unit with a non-empty currency code supplies the symbol; with none, the money
        // values carry no symbol.
        for (item in act.talmefenService?.units ?: emptyList()) {
            if (item.currency.isNotEmpty()) {
                currency = getString(CommonFunctions.getCurrencySymbolIdForCode(item.currency))
                break
            }
        }
        moneyFormatter.setCurrency(currency)

        // The currency is updated even for a reply that is too short to hold a payload.
        if (parts.size < 3) return

        // The same black-or-white rule as the chart setup, applied to the pie's value text and
        // centre text.
        val textColor = if (act.selected_schema == 0) Color.BLACK else Color.WHITE

        try {
            val decoded = URLDecoder.decode(parts[2], "UTF-8")
            val json = JSONObject(decoded)

            when (json.optString("what")) {
                "money_total" -> {
                    // Removes the previous chips before the pie legend is rebuilt below.
                    clearLegendView()

                    val incomeValue = json.optDouble("total_plus").toFloat()
                    val expenseValue = json.optDouble("total_minus").toFloat()

                    // With no income and no expenses the bar is set to half of 2, an even split,
                    // instead of an empty max.
                    if (expenseValue == 0f && incomeValue == 0f) {
                        binding.moneyAccountIncome.max = 2
                        binding.moneyAccountIncome.progress = 1
                    } else {
                        // Scaled by 100 to keep cents in the integer progress bar. For example,
                        // income 300.50 and expenses 99.50 give max 40000 and progress 30050.
                        binding.moneyAccountIncome.max = ((incomeValue + expenseValue) * 100).toInt()
                        binding.moneyAccountIncome.progress = (incomeValue * 100).toInt()
                    }

                    binding.accountOperationsIncome.text = getString(R.string.account_income, moneyFormatter.getFormattedValue(incomeValue))
                    binding.accountOperationsExpenses.text = getString(R.string.account_expenses, moneyFormatter.getFormattedValue(expenseValue))

                    val entries = ArrayList<PieEntry>()
                    val colors = ArrayList<Int>()
                    val pieChartLegendIds = ArrayList<Int>()

                    val revenue = json.optDouble("revenue").toFloat()
                    val buyShift = json.optDouble("buy_shift").toFloat()
                    val commissions = json.optDouble("commissions").toFloat()
                    val penalties = json.optDouble("penalties").toFloat()
                    val awards = json.optDouble("awards").toFloat()
                    val partners = json.optDouble("partners").toFloat()

                    // Net of the deductions only. For example, revenue 500 with commissions 600
                    // gives -100, shown below as a 100 expenses slice.
                    val earnings = revenue - buyShift - commissions - penalties
                    // The centre text shows revenue plus awards and partners, not the earnings
                    // slice.
                    val total = revenue + (awards + partners)

                    // A slice and its chip are added only for non-zero categories, so the entries,
                    // colours and chips stay index-aligned.
                    if (buyShift != 0f) {
                        val label = getString(R.string.history_money_buy_shift)
                        entries.add(PieEntry(buyShift, label))
                        colors.add(-6077089)
                        makeLegendView(pieChartLegendIds, buyShift, moneyFormatter, label, -6077089)
                    }

                    if (commissions != 0f) {
                        val label = getString(R.string.history_money_commissions)
                        entries.add(PieEntry(commissions, label))
                        colors.add(-6053819)
                        makeLegendView(pieChartLegendIds, commissions, moneyFormatter, label, -6053819)
                    }

                    if (penalties != 0f) {
                        val label = getString(R.string.history_money_penalties)
                        entries.add(PieEntry(penalties, label))
                        colors.add(-6077115)
                        makeLegendView(pieChartLegendIds, penalties, moneyFormatter, label, -6077115)
                    }

                    if (awards != 0f) {
                        val label = getString(R.string.history_money_awards)
                        entries.add(PieEntry(awards, label))
                        colors.add(-12223325)
                        makeLegendView(pieChartLegendIds, awards, moneyFormatter, label, -12223325)
                    }

                    if (partners != 0f) {
                        val label = getString(R.string.history_money_partners)
                        entries.add(PieEntry(partners, label))
                        colors.add(-7819199)
                        makeLegendView(pieChartLegendIds, partners, moneyFormatter, label, -7819199)
                    }

                    // Positive earnings get an earnings slice and negative ones an expenses slice
                    // of the absolute amount; exactly zero adds neither.
                    if (earnings > 0f) {
                        val label = getString(R.string.history_money_earnings)
                        entries.add(PieEntry(earnings, label))
                        colors.add(-12278967)
                        makeLegendView(pieChartLegendIds, earnings, moneyFormatter, label, -12278967)
                    } else if (earnings < 0f) {
                        val label = getString(R.string.history_money_expenses)
                        val expenses = Math.abs(earnings)
                        entries.add(PieEntry(expenses, label))
                        colors.add(-4567995)
                        makeLegendView(pieChartLegendIds, expenses, moneyFormatter, label, -4567995)
                    }

                    binding.flowLegend.referencedIds = pieChartLegendIds.toIntArray()

                    val dataSet = PieDataSet(entries, "")
                    dataSet.apply {
                        setDrawIcons(false)
                        xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
                        yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
                        valueLineColor = textColor
                        valueLinePart1Length = 0.3f
                        sliceSpace = 4f
                        selectionShift = 0f
                        setColors(colors)
                    }

                    val data = PieData(dataSet)
                    data.apply {
                        setValueFormatter(moneyFormatter)
                        setValueTextSize(14f)
                        setValueTextColor(textColor)
                    }

                    // Unchecking before the new data is set means the fresh pie starts in absolute
                    // values with the formatter set just above.
                    binding.pieModePercent.isChecked = false
                    binding.pieChart.data = data
                    binding.pieChart.centerText = generateCenterMoneyPieChartText(total, textColor)
                    binding.pieChart.highlightValues(null)

                    // The reply may arrive after the user switched to Days, so the pie is only
                    // shown if Total is still checked.
                    if (binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonTotal) {
                        binding.dayChart.visibility = View.GONE
                        binding.chartSelectedTitle.visibility = View.GONE
                        binding.accountOperationsGroup.visibility = if (currentChartMode == ChartMode.MONEY) View.VISIBLE else View.GONE
                        binding.pieChart.visibility = View.VISIBLE
                        binding.pieModePercent.visibility = View.VISIBLE
                        binding.pieChart.animateY(500, Easing.EaseInOutQuad)
                    }
                }
                "money_days" -> {
                    // Each has_fields code sets one visibility flag; codes other than s, c, p, a
                    // and b are ignored.
                    val hasFields = json.getJSONArray("has_fields")

                    // The flags and rows are reset, so categories from an earlier reply cannot
                    // leak into this one.
                    moneyStatisticsVisibility.clear()
                    moneyDataItems.clear()

                    val labels = ArrayList<String>((hasFields.length() - 1).coerceAtLeast(0))
                    val colors = ArrayList<Int>(labels.size)

                    for (j in 0 until hasFields.length()) {
                        when (hasFields.getString(j)) {
                            "s" -> moneyStatisticsVisibility.hasBuyShift = true
                            "c" -> moneyStatisticsVisibility.hasCommissions = true
                            "p" -> moneyStatisticsVisibility.hasPenalties = true
                            "a" -> moneyStatisticsVisibility.hasAwards = true
                            "b" -> moneyStatisticsVisibility.hasPartners = true
                        }
                    }

                    if (moneyStatisticsVisibility.hasBuyShift) {
                        labels.add(getString(R.string.history_money_buy_shift))
                        colors.add(-6077089)
                    }
                    if (moneyStatisticsVisibility.hasCommissions) {
                        labels.add(getString(R.string.history_money_commissions))
                        colors.add(-6053819)
                    }
                    if (moneyStatisticsVisibility.hasPenalties) {
                        labels.add(getString(R.string.history_money_penalties))
                        colors.add(-6077115)
                    }
                    if (moneyStatisticsVisibility.hasAwards) {
                        labels.add(getString(R.string.history_money_awards))
                        colors.add(-12223325)
                    }
                    if (moneyStatisticsVisibility.hasPartners) {
                        labels.add(getString(R.string.history_money_partners))
                        colors.add(-7819199)
                    }

                    labels.add(getString(R.string.history_money_earnings))
                    colors.add(-12278967)

                    // The chips are rebuilt as labels only for the new category set.
                    updateMoneyLegend(null)

                    // Optional columns are read only when their flag is set, so a category not
                    // listed in has_fields stays 0. getDouble throws if a listed column is
                    // missing, and the catch below then abandons the reply.
                    val statsArray = json.getJSONArray("stats")
                    var startTimestamp: Long = Long.MAX_VALUE
                    var endTimestamp: Long = Long.MIN_VALUE
                    for (j in 0 until statsArray.length()) {
                        val item = statsArray.getJSONObject(j)
                        val revenue = item.getDouble("revenue").toFloat()
                        var buyShift = 0f
                        if (moneyStatisticsVisibility.hasBuyShift) {
                            buyShift = item.getDouble("buy_shift").toFloat()
                        }
                        var commissions = 0f
                        if (moneyStatisticsVisibility.hasCommissions) {
                            commissions = item.getDouble("commissions").toFloat()
                        }
                        var penalties = 0f
                        if (moneyStatisticsVisibility.hasPenalties) {
                            penalties = item.getDouble("penalties").toFloat()
                        }
                        var awards = 0f
                        if (moneyStatisticsVisibility.hasAwards) {
                            awards = item.getDouble("awards").toFloat()
                        }
                        var partners = 0f
                        if (moneyStatisticsVisibility.hasPartners) {
                            partners = item.getDouble("partners").toFloat()
                        }
                        // Per-day earnings are clamped at 0, so a loss day shows an empty earnings
                        // segment rather than a negative one. Example: revenue 1000, commissions
                        // 150, penalties 50 gives 800.
                        var earnings = revenue - buyShift - commissions - penalties
                        if (earnings < 0f) earnings = 0f

                        val ts = item.getLong("ts")

                        if (ts < startTimestamp) startTimestamp = ts
                        if (ts > endTimestamp) endTimestamp = ts

                        moneyDataItems.add(MoneyStatisticsItem(ts, buyShift, commissions, penalties, awards, partners, earnings))
                    }

                    // An inclusive day count. For example, rows on day numbers 19000 through 19029
                    // give 30, which selects daily bars.
                    val timespan = (TimeUnit.SECONDS.toDays(endTimestamp) - TimeUnit.SECONDS.toDays(startTimestamp)) + 1

                    // getStats reset lastStackMode, so this call builds the bars even when the
                    // mode matches the previous data.
                    groupMoneyData(timespan.toFloat())
                    binding.dayChart.setFitBars(true)
                    binding.dayChart.invalidate()

                    // Like the Total check above: the bars are only revealed if Days is still
                    // selected when the reply arrives.
                    if (binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonDays) {
                        binding.accountOperationsGroup.visibility = View.GONE
                        binding.pieChart.visibility = View.GONE
                        binding.dayChart.visibility = View.VISIBLE
                        binding.dayChart.animateY(500, Easing.EaseInOutQuad)
                    }
                }
                "distance_total" -> {
                    clearLegendView()

                    // The centre shows pickup plus order distance, the sum of the two slices built
                    // below.
                    val total = json.optDouble("distance_pick_up").toFloat() + json.optDouble("distance").toFloat()

                    binding.pieChart.centerText = generateCenterDistancePieChartText(total, textColor)

                    val entries = ArrayList<PieEntry>()
                    val colors = ArrayList<Int>()
                    val pieChartLegendIds = ArrayList<Int>()

                    val toJob = json.optDouble("distance_pick_up").toFloat()
                    if (toJob != 0f) {
                        val label = getString(R.string.history_distance_chart_to_get)
                        entries.add(PieEntry(toJob, label))
                        colors.add(-6053819)
                        makeLegendView(pieChartLegendIds, toJob, distanceFormatter, label, -6053819)
                    }

                    val withClient = json.optDouble("distance").toFloat()
                    if (withClient != 0f) {
                        val label = getString(R.string.history_distance_chart_order)
                        entries.add(PieEntry(withClient, label))
                        colors.add(-12278967)
                        makeLegendView(pieChartLegendIds, withClient, distanceFormatter, label, -12278967)
                    }

                    binding.flowLegend.referencedIds = pieChartLegendIds.toIntArray()

                    val dataSet = PieDataSet(entries, "")
                    dataSet.apply {
                        setDrawIcons(false)
                        sliceSpace = 4f
                        selectionShift = 0f
                        xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
                        yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
                        valueLineColor = textColor
                        valueLinePart1Length = 0.3f
                        setColors(colors)
                    }

                    val data = PieData(dataSet)
                    data.setValueFormatter(distanceFormatter)
                    data.setValueTextSize(14f)
                    data.setValueTextColor(textColor)

                    binding.pieModePercent.isChecked = false
                    binding.pieChart.data = data

                    binding.pieChart.invalidate()

                    if (binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonTotal) {
                        binding.dayChart.visibility = View.GONE
                        binding.chartSelectedTitle.visibility = View.GONE
                        binding.accountOperationsGroup.visibility = if (currentChartMode == ChartMode.MONEY) View.VISIBLE else View.GONE
                        binding.pieChart.visibility = View.VISIBLE
                        binding.pieModePercent.visibility = View.VISIBLE
                        binding.pieChart.animateY(500, Easing.EaseInOutQuad)
                    }
                }
                "orders_total" -> {
                    clearLegendView()

                    // The orders pie has a fixed centre label, since each slice already shows its
                    // own count.
                    binding.pieChart.centerText = generateCenterOrdersPieChartText(textColor)

                    val entries = ArrayList<PieEntry>()
                    val colors = ArrayList<Int>()
                    val pieChartLegendIds = ArrayList<Int>()

                    val completeValue = json.optDouble("complete").toFloat()
                    if (completeValue != 0f) {
                        val label = getString(R.string.history_orders_complete)
                        entries.add(PieEntry(completeValue, label))
                        colors.add(-12278967)
                        makeLegendView(pieChartLegendIds, completeValue, null, label, -12278967)
                    }

                    val canceledValue = json.optDouble("canceled").toFloat()
                    if (canceledValue != 0f) {
                        val label = getString(R.string.history_orders_canceled)
                        entries.add(PieEntry(canceledValue, label))
                        colors.add(-6077089)
                        makeLegendView(pieChartLegendIds, canceledValue, null, label, -6077089)
                    }

                    val offeredValue = json.optDouble("offered").toFloat()
                    if (offeredValue != 0f) {
                        val label = getString(R.string.history_orders_offered)
                        entries.add(PieEntry(offeredValue, label))
                        colors.add(-5209535)
                        makeLegendView(pieChartLegendIds, offeredValue, null, label, -5209535)
                    }

                    val availableValue = json.optDouble("available").toFloat()
                    if (availableValue != 0f) {
                        val label = getString(R.string.history_orders_available)
                        entries.add(PieEntry(availableValue, label))
                        colors.add(-6053819)
                        makeLegendView(pieChartLegendIds, availableValue, null, label, -6053819)
                    }

                    binding.flowLegend.referencedIds = pieChartLegendIds.toIntArray()

                    val dataSet = PieDataSet(entries, "")
                    dataSet.apply {
                        setDrawIcons(false)
                        sliceSpace = 4f
                        selectionShift = 0f
                        xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
                        yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
                        valueLineColor = textColor
                        valueLinePart1Length = 0.3f
                        setColors(colors)
                    }

                    val data = PieData(dataSet)
                    data.setValueFormatter(piecesFormatter)
                    data.setValueTextSize(14f)
                    data.setValueTextColor(textColor)

                    binding.pieModePercent.isChecked = false
                    binding.pieChart.data = data

                    binding.pieChart.invalidate()

                    if (binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonTotal) {
                        binding.dayChart.visibility = View.GONE
                        binding.chartSelectedTitle.visibility = View.GONE
                        binding.accountOperationsGroup.visibility = if (currentChartMode == ChartMode.MONEY) View.VISIBLE else View.GONE
                        binding.pieChart.visibility = View.VISIBLE
                        binding.pieModePercent.visibility = View.VISIBLE
                        binding.pieChart.animateY(500, Easing.EaseInOutQuad)
                    }
                }
                "distance_days" -> {
                    // Rows need ts, pickup and distance; a missing field throws JSONException and
                    // the rest of this reply is dropped.
                    val statsArray = json.getJSONArray("stats")
                    distanceDataItems.clear()

                    var startTimestamp: Long = Long.MAX_VALUE
                    var endTimestamp: Long = Long.MIN_VALUE
                    for (i in 0 until statsArray.length()) {
                        val ts = statsArray.getJSONObject(i).getLong("ts")
                        distanceDataItems.add(
                            DistanceStatisticsItem(
                                ts,
                                statsArray.getJSONObject(i).getDouble("pickup").toFloat(),
                                statsArray.getJSONObject(i).getDouble("distance").toFloat()
                            )
                        )
                        if (ts < startTimestamp) startTimestamp = ts
                        if (ts > endTimestamp) endTimestamp = ts
                    }
                    // The same inclusive day count as money_days, used to choose the initial
                    // grouping.
                    val timespan = ((TimeUnit.SECONDS.toDays(endTimestamp) - TimeUnit.SECONDS.toDays(startTimestamp)) + 1).toFloat()

                    groupDistanceData(timespan)

                    binding.dayChart.setFitBars(true)
                    binding.dayChart.invalidate()

                    if (binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonDays) {
                        binding.accountOperationsGroup.visibility = View.GONE
                        binding.pieChart.visibility = View.GONE
                        binding.dayChart.visibility = View.VISIBLE
                        binding.dayChart.animateY(500, Easing.EaseInOutQuad)
                    }
                }
                "orders_days" -> {
                    // Rows need ts and all four counts, read the same way as the distance rows.
                    val statsArray = json.getJSONArray("stats")
                    ordersDataItems.clear()

                    var startTimestamp: Long = Long.MAX_VALUE
                    var endTimestamp: Long = Long.MIN_VALUE
                    for (i in 0 until statsArray.length()) {
                        val ts = statsArray.getJSONObject(i).getLong("ts")
                        ordersDataItems.add(
                            OrdersStatisticsItem(
                                ts,
                                statsArray.getJSONObject(i).getDouble("complete").toFloat(),
                                statsArray.getJSONObject(i).getDouble("canceled").toFloat(),
                                statsArray.getJSONObject(i).getDouble("offered").toFloat(),
                                statsArray.getJSONObject(i).getDouble("available").toFloat()
                            )
                        )
                        if (ts < startTimestamp) startTimestamp = ts
                        if (ts > endTimestamp) endTimestamp = ts
                    }
                    val timespan = ((TimeUnit.SECONDS.toDays(endTimestamp) - TimeUnit.SECONDS.toDays(startTimestamp)) + 1).toFloat()

                    groupOrdersData(timespan)

                    binding.dayChart.setFitBars(true)
                    binding.dayChart.invalidate()

                    if (binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonDays) {
                        binding.accountOperationsGroup.visibility = View.GONE
                        binding.pieChart.visibility = View.GONE
                        binding.dayChart.visibility = View.VISIBLE
                        binding.dayChart.animateY(500, Easing.EaseInOutQuad)
                    }
                }
            }
        } catch (e: JSONException) {
            Log.d("TADriver", "!!!! Exception: $e")
        } catch (e: UnsupportedEncodingException) {
            Log.d("TADriver", "!!!! Exception: $e")
        }
        // Runs after both caught exceptions as well, so the progress indicator never stays visible
        // after a reply.
        binding.updateChartPB.hide()
    }

    /**
     * Removes every chip currently listed in flowLegend from the root layout and empties the list.
     * Every legend rebuild calls it first, so chips never accumulate.
     */
    private fun clearLegendView() {
        for (legendId in binding.flowLegend.referencedIds) {
            binding.root.removeView(binding.root.findViewById(legendId))
        }
        binding.flowLegend.referencedIds = intArrayOf()
    }

    /**
     * Creates one coloured chip as a TextView in the root ConstraintLayout and records its
     * generated id in legendIds. The caller then hands the whole list to flowLegend.
     */
    private fun makeLegendView(
        legendIds: ArrayList<Int>,
        value: Float?,
        formatter: ValueFormatter?,
        label: String,
        backgroundColor: Int,
    ) {
        val sidePadding = CommonFunctions.DPtoPX(requireContext(), 4.0f)

        val layoutParams = ConstraintLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val tv = TextView(requireContext()).apply {
            this.layoutParams = layoutParams
            if (value != null) {
                // Without a formatter the value is truncated to an integer, which is used for
                // order counts.
                val formattedValue = (formatter?.getFormattedValue(value) ?: value.toInt().toString())
                val labelText = "$label $formattedValue"
                val spannableString = SpannableString(labelText)
                // The bold span starts one character after the label, skipping the joining space,
                // and covers just the value.
                spannableString.setSpan(StyleSpan(Typeface.BOLD), label.length+1, labelText.length, 0)
                setText(spannableString)
            } else {
                setText(label)
            }
            setTextColor(Color.WHITE)
            // mutate() gives this chip its own drawable state, so tinting one chip does not
            // recolour the others that share the resource.
            val legendItemBG = ContextCompat.getDrawable(requireContext(), R.drawable.statistics_legend_item_bg)?.mutate()
            legendItemBG?.colorFilter = PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP)
            background = legendItemBG
            setPadding(sidePadding * 2, sidePadding, sidePadding * 2, sidePadding)
            // A fresh id is required, because Flow and clearLegendView find chips by id.
            id = View.generateViewId()
        }
        legendIds.add(tv.id)

        // The chip is added to the root; its position comes from flowLegend once the ids are
        // assigned.
        binding.root.addView(tv)
    }

    /**
     * Builds the money centre text. The spans assume the resource string begins with the formatted
     * amount followed by one separator character: the amount is drawn at 2x and the rest at 1.5x.
     */
    private fun generateCenterMoneyPieChartText(income: Float, textColor: Int): SpannableString {
        val formattedMoney = moneyFormatter.getFormattedValue(income)
        val centerText = SpannableString(getString(R.string.history_money_center, formattedMoney))
        centerText.setSpan(RelativeSizeSpan(2.0f), 0, formattedMoney.length, 0)
        centerText.setSpan(StyleSpan(Typeface.NORMAL), formattedMoney.length+1, centerText.length, 0)
        centerText.setSpan(RelativeSizeSpan(1.5f), formattedMoney.length+1, centerText.length, 0)
        centerText.setSpan(ForegroundColorSpan(textColor), 0, centerText.length, 0)
        return centerText
    }

    private fun generateCenterDistancePieChartText(distance: Float, textColor: Int): SpannableString {
        // Forces a comma decimal and drops a trailing ",0": 12.0 becomes "12" and 12.5 becomes
        // "12,5", in either locale decimal style.
        val distanceString = String.format(Locale.getDefault(), "%.1f", distance).replace(".", ",").replace(",0", "")
        val centerText = SpannableString(getString(R.string.history_milage_center, distanceString))
        // The part before the first newline is enlarged. If the resource has no newline,
        // firstLineEnd is -1 and the 1.5x span below covers the whole text.
        val firstLineEnd = centerText.indexOf('\n')
        if (firstLineEnd > 0) centerText.setSpan(RelativeSizeSpan(2.3f), 0, firstLineEnd, 0)
        centerText.setSpan(StyleSpan(Typeface.NORMAL), firstLineEnd+1, centerText.length, 0)
        centerText.setSpan(RelativeSizeSpan(1.5f), firstLineEnd+1, centerText.length, 0)
        centerText.setSpan(ForegroundColorSpan(textColor), 0, centerText.length, 0)
        return centerText
    }

    /**
     * A fixed label at 1.5x in the current text colour.
     */
    private fun generateCenterOrdersPieChartText(textColor: Int): SpannableString {
        val centerText = SpannableString(getString(R.string.history_orders_center))
        centerText.setSpan(StyleSpan(Typeface.NORMAL), 0, centerText.length, 0)
        centerText.setSpan(RelativeSizeSpan(1.5f), 0, centerText.length, 0)
        centerText.setSpan(ForegroundColorSpan(textColor), 0, centerText.length, 0)
        return centerText
    }

    /**
     * Hides the period popup when a touch lands outside it. The event's raw coordinates are
     * compared against the popup's global visible rectangle, which is in screen terms.
     */
    fun onTouchEvent(ev: MotionEvent) {
        // A fragment that is not added may have no binding, so the event is ignored.
        if (!isAdded) return

        if (binding.periodListBG.visibility != View.VISIBLE) return

        val listBounds = Rect()
        binding.periodListBG.getGlobalVisibleRect(listBounds)
        if(!listBounds.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
            binding.periodListBG.visibility = View.GONE
        }
    }

    /**
     * Mutable flags filled from has_fields; clear() resets them all before each money_days reply
     * is parsed.
     */
    private class MoneyStatisticsVisibility {
        var hasBuyShift = false
        var hasCommissions = false
        var hasPenalties = false
        var hasAwards = false
        var hasPartners = false

        fun clear() {
            hasBuyShift = false
            hasCommissions = false
            hasPenalties = false
            hasAwards = false
            hasPartners = false
        }
    }

    /**
     * One distance bar. ts is epoch seconds, and add() accumulates another row into this one when
     * rows share a bucket; copy(ts = …) makes the bucket's own instance first.
     */
    data class DistanceStatisticsItem(val ts: Long, var pickupDistance: Float, var orderDistance: Float) {
        fun add(from: DistanceStatisticsItem) {
            pickupDistance += from.pickupDistance
            orderDistance += from.orderDistance
        }
    }

    /**
     * One orders bar with four stacked counts; add() sums another row's counts into this bucket.
     */
    data class OrdersStatisticsItem(val ts: Long, var complete: Float, var canceled: Float, var offered: Float, var available: Float) {
        fun add(from: OrdersStatisticsItem) {
            complete += from.complete
            canceled += from.canceled
            offered += from.offered
            available += from.available
        }
    }

    /**
     * One money bar with five optional categories plus earnings. Because add() sums the already
     * clamped daily earnings, a weekly or monthly bucket never holds negative earnings.
     */
    data class MoneyStatisticsItem(val ts: Long, var buyShift: Float, var commissions: Float, var penalties: Float, var awards: Float, var partners: Float, var earnings: Float) {
        fun add(from: MoneyStatisticsItem) {
            buyShift += from.buyShift
            commissions += from.commissions
            penalties += from.penalties
            awards += from.awards
            partners += from.partners
            earnings += from.earnings
        }
    }
}
