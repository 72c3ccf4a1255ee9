/*
 * Checks the stops screen end to end, and the stops adapter's row layout on its own. The
 * end-to-end test starts a local DispatchServer, launches the app, logs in and then waits on
 * conditions through pump. Rows are read through cell and text, which give null and an empty
 * string while a row is not yet bound, so a waiting condition stays false until the list catches
 * up. The adapter test builds StopsAdapter directly from small lists and starts no server, which
 * is why tearDown checks server for null.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AppLauncher;
import standin.DispatchServer;

/**
 * Stops from the app's start, logged in as driver5, whom the stand-in sends its two stop lists: Центр (Тверская
 * with 2 drivers and order 501, Белорусский вокзал, outside the stops with order 502) and Аэропорты.
 */
@RunWith(RobolectricTestRunner.class)
public class StopsTest {
    private DispatchServer server;
    private MainMaterialActivity activity;

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        if (server != null)
            server.stop();
    }

    private static boolean pump(BooleanSupplier done) {
        return AppLauncher.pump(done, 20000);
    }

    private RecyclerView stops() {
        return activity.findViewById(R.id.stopsList);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position with no bound holder, so a row
     * that is off screen or not yet laid out reads as null here.
     */
    private View cell(int position) {
        RecyclerView.ViewHolder holder = stops().findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    private String text(View parent, int id) {
        return parent == null ? "" : ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the positive button of the most recent dialog, so it must come right after the click
     * that opens the check-in confirmation, with no other dialog opened in between.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void stopsShowCountsOrdersAndCheckIn() throws Exception {
        server = new DispatchServer(0).start();
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver5", "secret5");
        // Seven rows are two list headers plus five stop rows. Requiring cell(3) makes sure the
        // first list's rows, down to the out-of-stop row, are bound before their texts are read.
        assertTrue(pump(() -> stops() != null && stops().isShown() && stops().getAdapter() != null
                && stops().getAdapter().getItemCount() == 7 && cell(3) != null));
        assertEquals("Центр", text(cell(0), R.id.tvTitle));
        assertEquals(Arrays.asList("Тверская", "2", "1"), Arrays.asList(text(cell(1), R.id.tvTitle),
                text(cell(1), R.id.tvDriversCount), text(cell(1), R.id.tvOrdersCount)));
        assertEquals(activity.getString(R.string.out_of_stop), text(cell(3), R.id.tvTitle));
        assertEquals("1", text(cell(3), R.id.tvOrdersCount));

        // A stop's orders, and checking in there.
        cell(1).performClick();
        // The zone header is reached through zoneTitle's parent and kept, so the later waits read
        // the drivers count from this same view.
        View zone = (View) activity.findViewById(R.id.zoneTitle).getParent();
        assertTrue(pump(() -> text(zone, R.id.zoneTitle).equals("Тверская")));
        RecyclerView orders = activity.findViewById(R.id.ordersList);
        ArrayList<Long> shown = new ArrayList<>();
        for (int i = 0; i < orders.getAdapter().getItemCount(); i++)
            shown.add(orders.getAdapter().getItemId(i));
        assertEquals(Arrays.asList(501L), shown);
        activity.findViewById(R.id.checkInButton).performClick();
        confirm();
        // Checking in makes zone 11 the driver's zone and adds the driver to its count, so 2
        // becomes 3.
        assertTrue(pump(() -> activity.talmefenService.getDriver_zone_id() == 11 && text(zone, R.id.tvDriversCount).equals("3")));
        assertTrue(activity.talmefenService.getIs_manual_driver_zone());

        // A new order at the stop comes with the next stops line.
        server.orders.push(504);
        activity.findViewById(R.id.backToAllStops).performClick();
        assertTrue(pump(() -> text(cell(1), R.id.tvOrdersCount).equals("2") && text(cell(1), R.id.tvDriversCount).equals("3")));
        assertEquals(R.drawable.current_stop_background, org.robolectric.Shadows.shadowOf(
                cell(1).findViewById(R.id.vCurrentZoneFrame).getBackground()).getCreatedFromResId());

        cell(1).performClick();
        activity.findViewById(R.id.checkInButton).performClick();
        confirm();
        // Checking in again at the stop the driver already holds leaves it: the zone id drops to 0
        // and the count goes back from 3 to 2.
        assertTrue(pump(() -> activity.talmefenService.getDriver_zone_id() == 0 && text(zone, R.id.tvDriversCount).equals("2")));
    }

    /**
     * Each zone id becomes a StopInfo built from that id alone, so the adapter test depends only
     * on how many zones each list holds and which ids repeat.
     */
    private static StopsList list(long id, long... zoneIds) {
        ArrayList<StopInfo> zones = new ArrayList<>();
        for (long z : zoneIds)
            zones.add(new StopInfo(z, 0, z, "", 0, 0));
        return new StopsList(id, "", zones);
    }

    @Test
    public void adapterPositionsPerList() {
        StopsAdapter.Callback none = zone -> { };
        // Lists of two and three zones give 2 + 3 rows plus one header per list, 7 in all. The
        // headers sit at 0 and 3, and zone 11, which is in both lists, is at 1 and at 3 + 1 + 1 =
        // 5.
        StopsAdapter two = new StopsAdapter(new ArrayList<>(Arrays.asList(list(1, 11, 12), list(2, 21, 11, 22))), 11,
                RuntimeEnvironment.getApplication(), false, none);
        assertEquals(7, two.getItemCount());
        ArrayList<Integer> headers = new ArrayList<>();
        for (int i = 0; i < two.getItemCount(); i++)
            if (two.getItemViewType(i) == StopsAdapter.VIEW_TYPE_HEADER)
                headers.add(i);
        assertEquals(Arrays.asList(0, 3), headers);
        assertEquals(Arrays.asList(1, 5), two.getZonePositions(11));

        // A single list gets no header, so its three zones fill positions 0 to 2 and zone 13 is at
        // 2; an empty list of lists gives no rows.
        StopsAdapter one = new StopsAdapter(new ArrayList<>(Arrays.asList(list(1, 11, 12, 13))), 0,
                RuntimeEnvironment.getApplication(), false, none);
        assertEquals(3, one.getItemCount());
        assertEquals(StopsAdapter.VIEW_TYPE_DATA, one.getItemViewType(0));
        assertEquals(Arrays.asList(2), one.getZonePositions(13));
        assertEquals(0, new StopsAdapter(new ArrayList<>(), 0, RuntimeEnvironment.getApplication(), false, none).getItemCount());
    }
}
