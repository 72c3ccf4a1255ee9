/*
 * Works through Order.calculateTotal on hand-built orders with no special zones. Each test sets
 * only the tariff and order fields it needs and checks the total and the intermediate times of
 * CalculationResult. Times are in seconds with a 60 s time step, so time charges below come in
 * whole minutes, and money is TDecimal parsed from strings and compared through toString.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The fare rules of Order.calculateTotal that OrderTest leaves out.
 */
@RunWith(RobolectricTestRunner.class)
public class FareRulesTest {
    /**
     * An empty zone table is passed to every calculation, so no zone pricing applies.
     */
    private static final SparseArray<SpecialZonesInfo> NO_ZONES = new SparseArray<>();

    /**
     * Builds an order in the given status, with arrived and boarded stored as boarding_time2 and
     * boarding_time3. The unit and the 60 s step are set here because every test needs them.
     */
    private static Order order(int status, long arrived, long boarded) {
        Order order = new Order();
        order.unit = new TAUnit(1, "unit");
        order.status = status;
        order.boarding_time2 = arrived;
        order.boarding_time3 = boarded;
        order.tarif.time_step = 60;
        return order;
    }

    private static TDecimal money(String s) {
        return TDecimal.fromString(s);
    }

    @Test
    public void totalTimeSharesOneAllowanceBetweenPaidWaitingAndRide() {
        Order order = order(4, 1000, 1300);   // 300 s at the pickup, 180 of them the unit's free waiting
        order.unit.free_waiting = 3;
        order.waiting = 60;
        order.finish_time = 2260;             // ride 2260 - 1300 - 60 = 900 s
        Tarif t = order.tarif;
        t.freeTimeType = Tarif.FreeTimeType.TotalTime;
        t.free_total_time = 5;
        t.tarif_landing = money("100");
        t.tarif_time = money("10");
        t.tarif_waiting = money("5");

        // 120 s of paid pickup waiting and 180 s of the ride use up the 300 s; 720 s ride charged,
        // the 60 s waited during the ride charged apart: 100 + 12 * 10 + 1 * 5
        Order.CalculationResult r = order.calculateTotal(2260, NO_ZONES);
        // freeRidingTime reports the whole 300 s allowance used, rideTime only the charged part
        // after it, and payedWaitingTime the 60 s waited during the ride.
        assertEquals(300, r.freeRidingTime);
        assertEquals(720, r.rideTime);
        assertEquals(60, r.payedWaitingTime);
        assertEquals("225", r.total.toString());

        // 100 s into the ride the allowance still holds: only landing and waiting
        order.status = 3;
        // At 1460 the allowance used is 120 s of paid pickup waiting plus 100 s of ride, which
        // gives 220. That is still below 300, so rideTime is 0 and the total is 100 landing plus 1
        // minute of waiting at 5.
        r = order.calculateTotal(1460, NO_ZONES);
        assertEquals(220, r.freeRidingTime);
        assertEquals(0, r.rideTime);
        assertEquals("105", r.total.toString());

        // at the pickup, free waiting left shows as negative waiting and costs nothing
        order.status = 2;
        // At 1100, 100 s after arrival, 180 - 100 = 80 s of free waiting remain, which is reported
        // as -80.
        r = order.calculateTotal(1100, NO_ZONES);
        assertEquals(-80, r.waitingTime);
        assertEquals("100", r.total.toString());
    }

    @Test
    public void aTariffWithoutAFreeTimeTypeChargesTheWholeRide() {
        // Arrival and boarding coincide, so there is no pickup waiting.
        Order order = order(4, 1000, 1000);
        order.finish_time = 1600;             // ride 600 s, 120 of them in the suburb
        order.suburb_time = 120;
        Tarif t = order.tarif;
        t.freeTimeType = null;
        t.tarif_landing = money("100");
        t.tarif_time = money("10");
        t.tarif_time_suburb = money("20");

        // 100 + 8 min in the city * 10 + 2 min in the suburb * 20
        Order.CalculationResult r = order.calculateTotal(1600, NO_ZONES);
        assertEquals("220", r.total.toString());
        // rideTime reports only the city part of the ride: 600 - 120 = 480 s.
        assertEquals(480, r.rideTime);
    }

    @Test
    public void fixedPriceAddsOnlyWaitingBeyondTheAllowanceAndTheRushIncrease() {
        Order order = order(4, 1000, 1600);
        order.unit.free_waiting = 3;
        order.finish_time = 2600;
        order.fix_price = money("500");
        order.increase_rush_order = money("50");
        // The seat option, the 10 km of distance and tarif_time are all set but stay out of the
        // fixed-price total: 500 + 12 + 50 = 562.
        order.carOptions.put(3L, new CarOption(3, "seat", money("100"), money("0")));
        order.getDistanceInZone(Order.CITY_ZONE).distance = 10;
        Tarif t = order.tarif;
        t.freeTimeType = Tarif.FreeTimeType.TotalTime;
        t.free_total_time = 5;
        t.tarif_distance = money("20");
        t.tarif_time = money("10");
        t.tarif_waiting = money("6");

        // 600 - 180 = 420 s paid pickup waiting, 120 s beyond the 300 s allowance: 2 min * 6
        Order.CalculationResult r = order.calculateTotal(2600, NO_ZONES);
        assertEquals(120, r.payedWaitingTime);
        assertEquals("562", r.total.toString());

        // Boarding at 1400 gives 400 s at the pickup, 220 of them paid after the 180 free.
        order.boarding_time3 = 1400;
        order.waiting = 60;                   // 220 + 60 s stay within the allowance
        // Only the fixed price and the rush increase remain: 500 + 50.
        assertEquals("550", order.calculateTotal(2600, NO_ZONES).total.toString());
    }

    @Test
    public void optionsAndIncreasesAddToTheBaseThenTheSumIsRounded() {
        Order order = order(4, 1000, 1000);
        order.finish_time = 1000;
        order.getDistanceInZone(Order.CITY_ZONE).distance = 10;
        order.carOptions.put(1L, new CarOption(1, "luggage", money("50"), money("0")));
        order.carOptions.put(2L, new CarOption(2, "pet", money("0"), money("10")));
        order.carOptions.put(4L, new CarOption(4, "comfort", money("0"), money("5")));
        order.increase_defer = money("20");
        order.increase_rush_order = money("30");
        Tarif t = order.tarif;
        t.tarif_landing = money("100");
        t.tarif_distance = money("20");
        // Rounding setting -1 is expected to round to tens, so 445 becomes 450 and 215 becomes
        // 220.
        t.rounding_price = -1;

        // base 100 + 10 km * 20 = 300; + 50 + 10% and 5% of 300 + 20 + 30 = 445, rounded to tens
        Order.CalculationResult r = order.calculateTotal(1000, NO_ZONES);
        assertEquals("300", r.optionsBasePrice.toString());
        assertEquals("450", r.total.toString());

        // a final minimal tariff leaves landing and waiting as the base: 100 + 50 + 15 + 50 = 215
        t.tarif_minimal_is_final = 1;
        // The 10 km distance charge no longer counts toward the base, so the percentage options
        // apply to 100 alone: 10 + 5 = 15.
        r = order.calculateTotal(1000, NO_ZONES);
        assertEquals("100", r.optionsBasePrice.toString());
        assertEquals("220", r.total.toString());
    }

    @Test
    public void distanceBeyondTheIncreaseThresholdCostsExtra() {
        Order order = order(4, 1000, 1000);
        order.finish_time = 1000;
        // The two zones add up to 12.5 km, which is 2.5 km over the threshold of 10.
        order.getDistanceInZone(Order.CITY_ZONE).distance = 8.5f;
        order.getDistanceInZone(Order.SUBURB_ZONE).distance = 4;
        Tarif t = order.tarif;
        t.tarif_distance = money("20");
        t.tarif_distance_suburb = money("30");
        t.increase_distance_threshold = 10;
        t.increase_distance_tarif = money("5");

        // 8.5 * 20 + 4 * 30 + (12.5 - 10) * 5
        Order.CalculationResult r = order.calculateTotal(1000, NO_ZONES);
        assertEquals("2.50", r.distanceIncreasePayedDistance.toString(true));
        // The formula sums to 170 + 120 + 12.5 = 302.5, and the total shows 303, rounded up to a
        // whole number.
        assertEquals("303", r.total.toString());
    }

    @Test
    public void discountThenCashlessAndDebtCoverTheTotal() {
        Order order = order(4, 1000, 1000);
        order.finish_time = 1000;
        order.tarif.tarif_landing = money("400");
        // The discount comes off first, and the 400 - 50 = 350 left is what cashless and debt then
        // cover.
        order.max_discount = money("50");

        order.max_cashless = money("100");
        Order.CalculationResult r = order.calculateTotal(1000, NO_ZONES);
        assertEquals("100", r.alreadyPaid.toString());
        assertEquals("250", r.total.toString());

        order.max_cashless = money("0");
        // With debt allowed and no cashless, up to max_debt of the 350 counts as already paid: 300
        // paid, 50 left.
        order.allow_debt = 1;
        order.max_debt = money("300");
        r = order.calculateTotal(1000, NO_ZONES);
        assertEquals("300", r.alreadyPaid.toString());
        assertEquals("50", r.total.toString());

        // A debt limit above the remainder is capped, so alreadyPaid stops at 350 and the total is
        // 0.
        order.max_debt = money("400");
        r = order.calculateTotal(1000, NO_ZONES);
        assertEquals("350", r.alreadyPaid.toString());
        assertEquals("0", r.total.toString());

        // A discount larger than the 400 fare still leaves the total at 0, not below it.
        order.max_discount = money("500");
        assertEquals("0", order.calculateTotal(1000, NO_ZONES).total.toString());
    }
}
