/*
 * Checks, without a server, the rules behind the orders list: BoxAdapter's per-filter counts, the
 * orders each filter mode keeps and their sort order, and TalmefenService.isOrderCanBeTaken. The
 * orders are built with only the fields each rule reads, and the adapter gets an activity that is
 * built but never set up.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the orders list and the takes rest on: BoxAdapter's filters, counts and order, and
 * TalmefenService.isOrderCanBeTaken.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersRulesTest {
    /**
     * An order with just an id and a status; every other field keeps Order's defaults.
     */
    private static Order order(long id, int status) {
        Order o = new Order();
        o.id = id;
        o.status = status;
        return o;
    }

    private static List<Long> ids(ArrayList<Order> orders) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Order o : orders)
            ids.add(o.id);
        return ids;
    }

    @Test
    public void boxAdapterFiltersCountsAndSortsTheOrders() {
        Order autotake = order(1, 1);
        autotake.isAutotake = true;
        Order inProgress = order(2, 3);
        Order takenLater = order(3, 1);
        takenLater.driver_receive_time = 1000;
        takenLater.boarding_time = 10;
        Order deferredTaken = order(4, 7);
        deferredTaken.driver_receive_time = 1200;
        deferredTaken.order_time = 1500;
        Order byOperator = order(5, 0);
        byOperator.offeredByOperator = true;
        Order rush = order(6, 0);
        rush.increase_rush_order = TDecimal.fromString("100.00");
        Order near = order(7, 0);
        near.distance_to_get = 300;
        near.create_stop_zone_id = 9;
        Order far = order(8, 0);
        far.distance_to_get = 800;
        Order unknownLow = order(20, 0);
        Order unknownHigh = order(30, 0);
        Order deferredOffered = order(10, 7);
        deferredOffered.distance_to_get = 500;
        Order deferredNew = order(11, 0);
        deferredNew.order_time = 5000;
        ArrayList<Order> orders = new ArrayList<>(Arrays.asList(unknownLow, far, deferredNew, near, rush, deferredOffered,
                byOperator, takenLater, unknownHigh, deferredTaken, inProgress, autotake));
        // The activity is only created, not set up; the other arguments are null because these
        // checks do not use them.
        BoxAdapter adapter = new BoxAdapter(Robolectric.buildActivity(MainMaterialActivity.class).get(), null, orders, null);

        // NEW holds 5, 6, 7, 8, 10, 20 and 30; DEFERRED holds only 11; MINE holds 1, 2, 3 and 4.
        assertEquals(7, (int) adapter.getFilteredCounts().get(BoxAdapter.OrdersFilterMode.NEW));
        assertEquals(1, (int) adapter.getFilteredCounts().get(BoxAdapter.OrdersFilterMode.DEFERRED));
        assertEquals(4, (int) adapter.getFilteredCounts().get(BoxAdapter.OrdersFilterMode.MINE));
        adapter.setFilterMode(BoxAdapter.OrdersFilterMode.MINE, -1);
        // In MINE, 3 (received at 1000) comes before 4 (received at 1200), then 2, then the
        // autotake order 1, which is not the order ALL uses.
        assertEquals(List.of(3L, 4L, 2L, 1L), ids(adapter.getCurrentOrders()));
        adapter.setFilterMode(BoxAdapter.OrdersFilterMode.DEFERRED, -1);
        assertEquals(List.of(11L), ids(adapter.getCurrentOrders()));
        adapter.setFilterMode(BoxAdapter.OrdersFilterMode.NEW, -1);
        // The NEW filter keeps the order the list was given in.
        assertEquals(List.of(20L, 8L, 7L, 6L, 10L, 5L, 30L), ids(adapter.getCurrentOrders()));
        adapter.setFilterMode(BoxAdapter.OrdersFilterMode.ZONE, 9);
        // ZONE with 9 keeps only the order whose create_stop_zone_id is 9.
        assertEquals(List.of(7L), ids(adapter.getCurrentOrders()));

        // Autotake first, then by status; taken ones by their time, new ones offered by the
        // operator, rush increase, distance, and the unknown distances last, higher id first.
        adapter.setFilterMode(BoxAdapter.OrdersFilterMode.ALL, -1);
        adapter.sortList();
        ArrayList<Long> sorted = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            sorted.add(adapter.getItemId(i));
        // Among the new orders, 10 (500 m) falls between 7 (300 m) and 8 (800 m), and 30 comes
        // before 20 because of its higher id.
        assertEquals(List.of(1L, 2L, 4L, 3L, 5L, 6L, 7L, 10L, 8L, 30L, 20L, 11L), sorted);
    }

    @Test
    public void isOrderCanBeTakenCountsTheOtherTakenOrdersAgainstTheUnitsLimits() {
        TAUnit unit = new TAUnit(1, "unit");
        Order current = order(1, 0);
        current.unit = unit;
        // An order_time makes this the deferred order of the same unit.
        Order deferred = order(2, 0);
        deferred.unit = unit;
        deferred.order_time = 5000;
        Order heldCurrent = order(3, 1);
        ArrayList<Order> orders = new ArrayList<>(Arrays.asList(current, deferred, heldCurrent));

        // The held order 3 has status 1 and no order_time, so it counts as a taken current order
        // and fills the unit's default current limit.
        assertFalse(TalmefenService.isOrderCanBeTaken(orders, current));
        assertTrue(TalmefenService.isOrderCanBeTaken(orders, deferred));
        // With an order_time of 4000, order 3 counts as deferred instead: the current take becomes
        // allowed and the deferred one is refused.
        heldCurrent.order_time = 4000;
        assertTrue(TalmefenService.isOrderCanBeTaken(orders, current));
        assertFalse(TalmefenService.isOrderCanBeTaken(orders, deferred));
        // The order itself does not count, once taken.
        heldCurrent.status = 0;
        current.status = 1;
        assertTrue(TalmefenService.isOrderCanBeTaken(orders, current));
        // Without a unit there are no limits to check against, and the answer is false.
        current.unit = null;
        assertFalse(TalmefenService.isOrderCanBeTaken(orders, current));
    }
}
