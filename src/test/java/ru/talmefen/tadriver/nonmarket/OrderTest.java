/*
 * Unit tests for Order's fare calculation and for its zone-distance string. The first test sets up
 * an order with a tariff and a special-zone tariff table, then checks each part of the
 * CalculationResult that calculateTotal returns. The second test writes the distances per zone to
 * a string, reads them back into a new Order, and checks that the zone order, the boarding and
 * drop-off zones, and the string itself survive the round trip.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    @Test
    public void calculateTotalAddsTariffPartsAndRounds() {
        Order order = new Order();
        // The unit's free_waiting of 5 minutes gives the 300 free seconds before boarding.
        order.unit = new TAUnit(1, "unit");
        order.unit.free_waiting = 5;
        order.status = 4;
        order.boarding_time2 = 1000;   // 420 s to boarding, 300 of them free: 120 s paid
        order.boarding_time3 = 1420;
        order.waiting = 150;
        order.finish_time = 3070;      // ride 1650 - 150 waiting = 1500 s
        order.suburb_time = 300;
        order.freeDistanceLeft = 0.5f;
        order.dropOffZoneId = 5;

        Tarif t = order.tarif;
        t.tarif_landing = new TDecimal(100, 0);
        t.tarif_distance = new TDecimal(20, 0);
        t.tarif_distance_suburb = new TDecimal(30, 0);
        t.tarif_time = new TDecimal(5, 0);
        t.tarif_time_suburb = new TDecimal(8, 0);
        t.tarif_waiting = new TDecimal(6, 0);
        // With TripAndWaiting, the 3 free minutes after the start (180 s) apply to waiting and the
        // 5 free minutes of trip time (300 s) apply to the ride.
        t.freeTimeType = Tarif.FreeTimeType.TripAndWaiting;
        t.free_waiting_after_start = 3;
        t.free_trip_time = 5;
        t.free_distance = 2;
        // A 60 s time step rounds paid time up to whole minutes: 90 s becomes 120 s.
        t.time_step = 60;
        t.rounding_price = -1;
        t.specialZonesId = 7;

        // Order.CITY_ZONE is written as zone 0 and SUBURB_ZONE as zone -1, as the string in the
        // next test shows.
        order.getDistanceInZone(Order.CITY_ZONE).distance = 10;
        order.getDistanceInZone(Order.CITY_ZONE).free_distance = 2;
        order.getDistanceInZone(Order.SUBURB_ZONE).distance = 4;
        // Zone 5 gets 3 km and 2 entries, with no free distance, charged by zone 5's entry in the
        // tariff table.
        order.addNewZone(5, new DistancesInZone(3, 2, 0));
        HashMap<Integer, SpecialZonesInfo.Tariff> zoneTariffs = new HashMap<>();
        zoneTariffs.put(5, new SpecialZonesInfo.Tariff(5, new TDecimal(15, 0), new TDecimal(10, 0), new TDecimal(0, 0), new TDecimal(25, 0)));
        SparseArray<SpecialZonesInfo> zones = new SparseArray<>();
        zones.put(7, new SpecialZonesInfo(7, "zones", zoneTariffs));

        // Calculates as of the finish time, 3070.
        Order.CalculationResult r = order.calculateTotal(3070, zones);

        // waiting: 120 + 150 - 180 free = 90 s, stepped to 120 s = 2 min * 6 = 12
        assertEquals(90, r.waitingTime);
        assertEquals(120, r.payedWaitingTime);
        assertEquals(180, r.freeWaitingTime);
        // ride: 1500 - 300 free - 300 suburb = 900 s = 15 min * 5 = 75; suburb 5 min * 8 = 40
        assertEquals(900, r.rideTime);
        assertEquals(900, r.payedRidingTime);
        assertEquals(300, r.freeRidingTime);
        assertEquals(300, r.payedRidingTimeSuburb);
        // 100 landing + 12 + (10 - 2) * 20 + 4 * 30 + 3 * 10 in the zone + 75 + 40 = 537
        assertEquals("537", r.optionsBasePrice.toString());
        // + 2 entries * 15 + 25 drop-off in the zone = 592, rounded to tens
        assertEquals("590", r.total.toString());
        assertEquals("0", r.alreadyPaid.toString());
        assertEquals("1.50", r.freeDistance.toString(true));
    }

    @Test
    public void zoneDistancesSurviveTheirString() {
        Order order = new Order();
        order.getDistanceInZone(Order.CITY_ZONE).distance = 10.5f;
        order.getDistanceInZone(Order.CITY_ZONE).free_distance = 2;
        order.getDistanceInZone(Order.SUBURB_ZONE).distance = 4;
        order.addNewZone(5, new DistancesInZone(3.25f, 2, 0.5f));
        order.boardingZoneId = 5;
        String written = order.getDistancesString(true);
        // Each zone is written as id:entrances:distance:free distance:boarding flag:drop-off flag,
        // with zones separated by semicolons. The city zone carries the drop-off flag because
        // dropOffZoneId is still 0.
        assertEquals("0:0:10.5:2.0:0:1;-1:0:4.0:0.0:0:0;5:2:3.25:0.5:1:0", written);

        Order read = new Order();
        // Set beforehand to show that reading the string overwrites it, here with 0 taken from the
        // city zone's flag.
        read.dropOffZoneId = 9;
        read.distancesFromString(written);
        assertEquals(Arrays.asList(0, -1, 5), read.getZonesOrder());
        assertEquals(5, read.boardingZoneId);
        assertEquals(0, read.dropOffZoneId);
        assertEquals(2, read.getDistanceInZone(5).entrance_count);
        // Writing what was read gives the same string back.
        assertEquals(written, read.getDistancesString(true));
    }
}
