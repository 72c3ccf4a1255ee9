/*
 * Runs the history screen, opened from drawer item 5, in the ru-RU locale, so sums show comma
 * decimals and Russian labels. It runs against a local DispatchServer whose ledger holds driver1's
 * operations and orders. setUp logs in, waits for the service's units and for pie data, and keeps
 * the pie and day-bar charts. Tests either add ledger operations and watch the screen reload, feed
 * raw history lines straight into HistoryFragment.onHistory, or bind the row adapters by hand.
 * Helpers pick periods, set a custom range in the date picker by reflection, sum the bar entries
 * per date key, and send synthetic single-finger and pinch MotionEvents that pump the looper after
 * each event.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppLauncher.pump;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.material.datepicker.DateSelector;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.tabs.TabLayout;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import kotlin.Unit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import ru.talmefen.tadriver.nonmarket.databinding.HistoryRowBinding;
import ru.talmefen.tadriver.nonmarket.databinding.HistoryRowNewBinding;
import standin.AppLauncher;
import standin.DispatchServer;

/**
 * HistoryFragment from the drawer against the stand-in's ledger of driver1 (its orders and operations of the last weeks,
 * and those a test records): the operations list, the statistics charts, the periods; the period and grouping rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class HistoryTest {
    /**
     * The day format used by row times and by "Период: from - to" labels.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * A space and the ruble sign, the suffix of every sum in the statistics.
     */
    private static final String RUB = " ₽";
    private DispatchServer server;
    private MainMaterialActivity activity;
    private PieChart pie;
    private BarChart bars;

    @Before
    public void setUp() throws Exception {
        server = new DispatchServer(0).start();
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "secret1");
        assertTrue(pump(() -> activity.talmefenService != null && !activity.talmefenService.getUnits().isEmpty(), 20000));
        // Position 5 of the drawer opens the history screen; no item view is needed.
        activity.<android.widget.ListView>findViewById(R.id.lvMainMenu).performItemClick(null, 5, 5);
        // The assignment inside the condition keeps the pie chart for the tests once its data has
        // loaded.
        assertTrue(pump(() -> (pie = activity.findViewById(R.id.pieChart)) != null && pie.getData() != null, 10000));
        bars = activity.findViewById(R.id.dayChart);
    }

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        server.stop();
    }

    @Test
    public void operationsListPagesRefreshesAndShowsReceipts() throws Exception {
        long now = Instant.now().getEpochSecond();
        // Twenty-five type-106 operations of 10 at the current time, all newer than the ledger's
        // own entries.
        for (int i = 0; i < 25; i++) server.ledger.operation("driver1", now, 106, 10, 0, "", 0);
        ((ViewGroup) activity.findViewById(R.id.modeToggleGroup)).getChildAt(1).performClick();
        RecyclerView list = activity.findViewById(R.id.historyList);
        // A page holds 20 rows.
        assertTrue(pump(() -> list.getAdapter().getItemCount() == 20, 10000));
        // The last row on screen asks for the next page: five top-ups more and today's two seed operations.
        list.scrollToPosition(19);
        // 20 + 5 + 2 = 27 rows after the second page loads.
        assertTrue(pump(() -> list.getAdapter().getItemCount() == 27, 10000));
        list.scrollToPosition(26);
        pump(() -> false, 200);

        // The last row is the ledger's own order from today at 08:30, with its sum, pickup and
        // trip distances, and first address.
        HistoryRowNewBinding order = row(list, 26);
        assertEquals(LocalDate.now().format(DAY) + " 08:30", order.time.getText().toString());
        assertEquals("450" + activity.getString(R.string.rub), order.orderSum.getText().toString());
        assertEquals("Подача: 1,8 км, по заказу: 9,4 км", order.distanceInfo.getText().toString());
        assertEquals("ул. Садовая, 3", text(order.llAddresses.getChildAt(0).findViewById(R.id.tvAddress)));
        // Row 26's first payment is the type-201 commission, shown negative with the cash icon;
        // row 25's is the +100 partner payment, in another text colour and without a receipt
        // button.
        HistoryRowBinding commission = payment(list, 26), partner = payment(list, 25);
        assertEquals(activity.getString(R.string.history_operation_201), text(commission.commentStr));
        assertEquals(R.drawable.ic_history_cash, shadowOf(commission.commentStr.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals("-45.00", text(commission.profitStr));
        assertEquals("+100.00", text(partner.profitStr));
        assertNotEquals(commission.profitStr.getCurrentTextColor(), partner.profitStr.getCurrentTextColor());
        assertEquals(View.GONE, partner.ibReceipt.getVisibility());

        // The receipt button loads the receipt from the server and shows it in a dialog with the
        // owner and the document number.
        commission.ibReceipt.performClick();
        assertTrue(pump(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals("ООО «Такси-стенд»", text(ShadowDialog.getLatestDialog().findViewById(R.id.tvTaxiOwner)));
        assertEquals("0000009001", text(ShadowDialog.getLatestDialog().findViewById(R.id.tvDocN)));

        // A new type-101 operation of 500, which only shows once the list reloads.
        server.ledger.operation("driver1", now, 101, 500, 0, "", 0);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // directly does what a swipe would do.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(activity.findViewById(R.id.srlHistory))).onRefresh();
        // The refresh resets the list to a single 20-row first page, with the new operation at the
        // top.
        assertTrue(pump(() -> list.getAdapter().getItemCount() == 20, 10000));
        list.scrollToPosition(0);
        pump(() -> false, 200);
        assertEquals("+500.00", text(payment(list, 0).profitStr));
    }

    @Test
    public void statisticsTabsShowTotalsBarsAndPercent() {
        // 45 + 100 + 405 = 550, the total in the pie's centre text.
        assertEquals("550,00" + RUB + "\nДоход", pie.getCenterText().toString());
        assertEquals(List.of("Комиссии 45,00" + RUB, "Партнёрская программа 100,00" + RUB, "Заработок 405,00" + RUB), legend());
        assertEquals("Поступления: 100,00" + RUB, text(activity.findViewById(R.id.accountOperationsIncome)));
        // The first click switches the slice labels to percent, and the second click switches them
        // back to rubles.
        activity.findViewById(R.id.pieModePercent).performClick();
        assertEquals("45,0 %", pie.getData().getDataSet().getValueFormatter().getFormattedValue(45f));
        activity.findViewById(R.id.pieModePercent).performClick();
        assertEquals("45,00" + RUB, pie.getData().getDataSet().getValueFormatter().getFormattedValue(45f));

        // Index 4 is the last seven days, as the table in periodsChooseTheirRanges shows (i = 2,
        // period = i + 2).
        choosePeriod(4);
        activity.findViewById(R.id.radioButtonDays).performClick();
        assertTrue(pump(() -> bars.getData() != null && bars.isShown(), 10000));
        // Daily bars run from six days ago to today, one per date, keyed by their x value read as
        // an epoch day.
        assertEquals(LocalDate.now().minusDays(6).datesUntil(LocalDate.now().plusDays(1)).collect(Collectors.toList()),
                new ArrayList<>(grouped(d -> d).keySet()));
        // The x axis formats an epoch day as dd.MM.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM")),
                bars.getXAxis().getValueFormatter().getFormattedValue(LocalDate.now().toEpochDay()));
        // A tap on today's bar, the last one.
        pump(() -> false, 600);
        // The chart is drawn once into a bitmap so that it has rendered its bars before the tap
        // arrives.
        bars.draw(new Canvas(Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888)));
        // At 93% of the width the tap falls on the last of the seven bars, which is today's.
        touch(bars, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, bars.getWidth() * 0.93f);
        touch(bars, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, bars.getWidth() * 0.93f);
        assertEquals(LocalDate.now().format(DAY), text(activity.findViewById(R.id.chartSelectedTitle)));
        // For the selected day the legend also lists penalties, at 0,00.
        assertEquals(List.of("Комиссии 45,00" + RUB, "Штрафы 0,00" + RUB, "Партнёрская программа 100,00" + RUB,
                "Заработок 405,00" + RUB), legend());

        TabLayout tabs = activity.findViewById(R.id.tlStatsModes);
        tabs.getTabAt(1).select();
        assertTrue(pump(() -> pie.getData() != null && pie.isShown(), 10000));
        // 5,2 km pickup + 29,7 km on orders = 34,9 km in the centre.
        assertEquals("34,9 км\nПробег", pie.getCenterText().toString());
        assertEquals(List.of("Подача 5,2 км", "По заказу 29,7 км"), legend());
        tabs.getTabAt(2).select();
        assertTrue(pump(() -> pie.getData() != null && pie.isShown(), 10000));
        assertEquals(List.of("Выполнено 3", "Отменено 1", "Доступно 1"), legend());
    }

    @Test
    public void customRangeBarsGroupByMonthsWeeksAndDaysAsZoomed() throws Exception {
        // 118 days back to today inclusive makes 119 days, as the daily bar count below shows.
        LocalDate from = LocalDate.now().minusDays(118), to = LocalDate.now();
        pickRange(from, to);
        assertEquals("Период: " + from.format(DAY) + " - " + to.format(DAY), text(activity.findViewById(R.id.selectPeriodBtn)));
        activity.findViewById(R.id.radioButtonDays).performClick();
        assertTrue(pump(() -> bars.getData() != null && bars.isShown(), 10000));

        // A range this long starts out grouped by month, and the days button is relabelled to say
        // so.
        assertEquals(activity.getString(R.string.history_chart_monthly), text(activity.findViewById(R.id.radioButtonDays)));
        Map<LocalDate, List<Float>> months = grouped(d -> d);
        // Spreading two fingers from 200 to 600 px zooms in one step, from months to weeks and
        // then to days.
        pinch(bars, 200, 600);
        assertEquals(activity.getString(R.string.history_chart_weekly), text(activity.findViewById(R.id.radioButtonDays)));
        Map<LocalDate, List<Float>> weeks = grouped(d -> d);
        pinch(bars, 200, 600);
        assertEquals(activity.getString(R.string.history_chart_daily), text(activity.findViewById(R.id.radioButtonDays)));
        assertEquals(119, grouped(d -> d).size());
        // Summing the daily bars by the first day of their month reproduces the monthly map, and
        // summing them by Monday reproduces the weekly map. So monthly and weekly bars sit on
        // those dates and carry the same totals.
        assertEquals(months, grouped(d -> d.withDayOfMonth(1)));
        assertEquals(weeks, grouped(d -> d.with(DayOfWeek.MONDAY)));
    }

    @Test
    public void customRangeKeepsThePickedDaysWestOfUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // West of UTC, a picker's UTC-midnight date read in local time would fall on the day
        // before; the label must still show the picked days.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            LocalDate from = LocalDate.now().minusDays(9), to = LocalDate.now().minusDays(2);
            pickRange(from, to);
            assertEquals("Период: " + from.format(DAY) + " - " + to.format(DAY), text(activity.findViewById(R.id.selectPeriodBtn)));
        } finally {
            // Restores the default zone for later tests even when the assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pagesWithoutReceiptIdsReplaceTheRowsShown() throws Exception {
        ((ViewGroup) activity.findViewById(R.id.modeToggleGroup)).getChildAt(1).performClick();
        RecyclerView list = activity.findViewById(R.id.historyList);
        assertTrue(pump(() -> list.getAdapter().getItemCount() > 0, 10000));
        pump(() -> false, 500);
        // Gets the fragment that owns the list, so raw server lines can be fed to it without the
        // network.
        HistoryFragment history = FragmentManager.findFragment(list);
        // Three rows with receipt ids replace whatever the first page showed.
        history.onHistory(historyPage(true, "01.03.2026 10:00", "01.03.2026 11:00", "01.03.2026 12:00"));
        pump(() -> false, 500);
        assertEquals(3, list.getAdapter().getItemCount());

        // A shorter first page replaces the list: the rows left show the new page.
        history.onHistory(historyPage(true, "02.03.2026 10:00", "02.03.2026 11:00"));
        pump(() -> false, 500);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("02.03.2026 10:00", row(list, 0).time.getText().toString());
        assertEquals("02.03.2026 11:00", row(list, 1).time.getText().toString());

        // A first page without receipt ids also replaces the rows, and its operation then has no
        // receipt button.
        history.onHistory(historyPage(false, "03.03.2026 10:00"));
        pump(() -> false, 500);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("03.03.2026 10:00", row(list, 0).time.getText().toString());
        assertEquals(View.GONE, payment(list, 0).ibReceipt.getVisibility());
    }

    @Test
    public void reusedRowsShowTheirOwnIconsAndDistances() {
        // One ViewHolder is bound to two items in turn, as recycling would; the second bind must
        // clear what the first set.
        FrameLayout parent = new FrameLayout(activity);
        // Type 201 gets a leading icon, while type 300 gets none and formats its comment into
        // history_operation_300.
        HistorySubviewAdapter payments = new HistorySubviewAdapter(activity, new ArrayList<>(List.of(
                new HistoryItem(201, "", "-45.00", "55.00", 0L), new HistoryItem(300, "перевод", "+5.00", "60.00", 0L))), id -> Unit.INSTANCE);
        HistorySubviewAdapter.ViewHolder payment = payments.onCreateViewHolder(parent, 0);
        payments.onBindViewHolder(payment, 0);
        assertNotNull(payment.getBinding().commentStr.getCompoundDrawables()[0]);
        payments.onBindViewHolder(payment, 1);
        assertEquals(activity.getString(R.string.history_operation_300, "перевод"), text(payment.getBinding().commentStr));
        assertNull(payment.getBinding().commentStr.getCompoundDrawables()[0]);

        // A top-up with no order and no distances, then an order with 1,8 and 9,4 km: the distance
        // line hides for the first and shows again for the second.
        HistoryListItem topUp = new HistoryListItem("01.03.2026 10:00", 0L, "", "", 0.0, 0.0, new ArrayList<>(),
                new ArrayList<>(List.of(new HistoryItem(106, "", "+10.00", "100.00", 0L))));
        HistoryListItem order = new HistoryListItem("01.03.2026 11:00", 9L, "450.00", "RUB", 1.8, 9.4, new ArrayList<>(List.of("ул. Садовая, 3")),
                new ArrayList<>(List.of(new HistoryItem(201, "", "-45.00", "55.00", 0L))));
        HistoryNewAdapter rows = new HistoryNewAdapter(activity, new ArrayList<>(List.of(topUp, order)), new HistoryNewAdapter.Callbacks() {
            @Override
            public void onLoadMore(int page) {
            }

            @Override
            public void onReceipt(long id) {
            }
        });
        HistoryNewAdapter.ViewHolder row = rows.onCreateViewHolder(parent, 0);
        rows.onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.getBinding().distanceInfo.getVisibility());
        rows.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.getBinding().distanceInfo.getVisibility());
    }

    @Test
    public void periodsChooseTheirRanges() {
        LocalDate today = LocalDate.now(), monday = today.with(DayOfWeek.MONDAY), month = today.withDayOfMonth(1);
        // Expected ranges by period: this week Monday to Sunday, last week, the last seven days,
        // this month, last month, then yesterday and today. A null end marks a single-day period.
        LocalDate[][] ranges = {{monday, monday.plusDays(6)}, {monday.minusDays(7), monday.minusDays(1)},
                {today.minusDays(6), today}, {month, month.plusMonths(1).minusDays(1)}, {month.minusMonths(1), month.minusDays(1)},
                {today.minusDays(1), null}, {today, null}};
        // Turns the bars on first, so that every period below has bar data to compare.
        choosePeriod(4);
        activity.findViewById(R.id.radioButtonDays).performClick();
        assertTrue(pump(() -> bars.getData() != null, 10000));
        for (int i = 0; i < ranges.length; i++) {
            // i = 0..4 gives periods 2..6, while i = 5 gives 1 (yesterday) and i = 6 gives 0
            // (today).
            int period = i < 5 ? i + 2 : 6 - i;
            LocalDate start = ranges[i][0], end = ranges[i][1] == null ? start : ranges[i][1];
            choosePeriod(period);
            // Single-day periods show their name from history_periods and disable the days button;
            // the others show their dates.
            assertEquals(ranges[i][1] == null ? "Период: " + activity.getResources().getStringArray(R.array.history_periods)[period]
                    : "Период: " + start.format(DAY) + " - " + end.format(DAY), text(activity.findViewById(R.id.selectPeriodBtn)));
            assertEquals(ranges[i][1] != null, activity.findViewById(R.id.radioButtonDays).isEnabled());
            // The daily bars: one per day of the range.
            List<LocalDate> days = start.datesUntil(end.plusDays(1)).collect(Collectors.toList());
            assertTrue("period " + period, pump(() -> bars.getData() != null && days.equals(new ArrayList<>(grouped(d -> d).keySet())), 10000));
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Opens the period list and clicks the child at index; index 7 is the custom range used by
     * pickRange.
     */
    private void choosePeriod(int index) {
        activity.findViewById(R.id.selectPeriodBtn).performClick();
        ((ViewGroup) activity.findViewById(R.id.periodsListView)).getChildAt(index).performClick();
        pump(() -> false, 300);
    }

    /** Chooses the custom period and confirms from..to in its date range picker. */
    private void pickRange(LocalDate from, LocalDate to) throws Exception {
        // The date picker opens as the first child fragment of the fragment holding the pie chart.
        choosePeriod(7);
        MaterialDatePicker<?> picker = (MaterialDatePicker<?>) FragmentManager.findFragment(pie).getChildFragmentManager().getFragments().get(0);
        Field selector = MaterialDatePicker.class.getDeclaredField("dateSelector");
        selector.setAccessible(true);
        // The picker's selector is private; selecting twice sets the range start and then its end.
        // Each day is given as its UTC midnight in milliseconds, the form the picker's dates take.
        for (LocalDate d : List.of(from, to))
            ((DateSelector<?>) selector.get(picker)).select(d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        picker.requireView().findViewById(com.google.android.material.R.id.confirm_button).performClick();
    }

    /** A first-page history_new line with an operation without an order at each time; receipt ids only withReceipts. */
    private static String historyPage(boolean withReceipts, String... times) throws Exception {
        JSONArray operations = new JSONArray();
        for (int i = 0; i < times.length; i++) {
            JSONObject operation = new JSONObject().put("operation", 106).put("comment", "").put("profit", "+10.00")
                    .put("balanceEnd", "100.00").put("order_id", 0).put("time", times[i]);
            if (withReceipts) operation.put("receiptId", String.valueOf(9100 + i));
            operations.put(operation);
        }
        JSONObject page = new JSONObject().put("history", operations).put("orders", new JSONArray()).put("page", 0).put("rows", 20);
        return "1 history_new " + URLEncoder.encode(page.toString(), "UTF-8");
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row not laid out, so callers scroll to
     * the row and pump first.
     */
    private static HistoryRowNewBinding row(RecyclerView list, int position) {
        return ((HistoryNewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position)).getBinding();
    }

    /** The first payment item of a row. */
    private static HistoryRowBinding payment(RecyclerView list, int position) {
        return ((HistorySubviewAdapter.ViewHolder) row(list, position).paymentItems.findViewHolderForAdapterPosition(0)).getBinding();
    }

    /**
     * Reads the legend labels in the order the Flow lists their ids.
     */
    private List<String> legend() {
        return Arrays.stream(activity.<Flow>findViewById(R.id.flowLegend).getReferencedIds())
                .mapToObj(id -> text(activity.findViewById(id))).collect(Collectors.toList());
    }

    /** The bars' values summed per key of each bar's first day. */
    private Map<LocalDate, List<Float>> grouped(UnaryOperator<LocalDate> key) {
        Map<LocalDate, List<Float>> sums = new TreeMap<>();
        for (BarEntry e : bars.getData().getDataSets().get(0).getEntries()) {
            float[] values = e.getYVals();
            List<Float> sum = sums.computeIfAbsent(key.apply(LocalDate.ofEpochDay((long) e.getX())),
                    k -> new ArrayList<>(Collections.nCopies(values.length, 0f)));
            for (int i = 0; i < values.length; i++) sum.set(i, sum.get(i) + values[i]);
        }
        return sums;
    }

    /** Two fingers on the chart's middle line, spread from one span to another in ten moves. */
    private static void pinch(View view, float from, float to) {
        // Every event shares the same down time; only the event time advances, by 20 ms per move.
        long t = SystemClock.uptimeMillis();
        float c = view.getWidth() / 2f;
        touch(view, t, MotionEvent.ACTION_DOWN, c - from / 2);
        // The second finger goes down with pointer index 1 packed into the action.
        touch(view, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, c - from / 2, c + from / 2);
        // With 200 to 600 the step is 40, so the spans 200, 240 ... 600 make eleven move events.
        for (float span = from; span <= to; span += (to - from) / 10) touch(view, t += 20, MotionEvent.ACTION_MOVE, c - span / 2, c + span / 2);
        touch(view, t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, c - to / 2, c + to / 2);
        touch(view, t, MotionEvent.ACTION_UP, c - to / 2);
    }

    /** One event of a finger at each x on the view's middle line. */
    private static void touch(View view, long t, int action, float... xs) {
        // Every pointer sits on the view's vertical middle at its own x.
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = view.getHeight() / 2f;
        }
        // The ids array always holds 0 and 1, but only the first xs.length entries are used; 1, 1
        // are the x and y precisions and the source is the touchscreen.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.length, new int[]{0, 1}, coords, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        pump(() -> false, 50);
    }
}
