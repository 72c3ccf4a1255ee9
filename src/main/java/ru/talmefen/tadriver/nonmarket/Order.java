/*
 * Models one taxi order on the driver side, with its addresses, tariff, timestamps, per-zone
 * distances and grid transfers, and computes its fare. calculateTotal derives pre-boarding
 * waiting, waiting after boarding, ride time and suburb time from the stored timestamps through
 * the get*Time helpers. It then prices distances per zone, uses either grid transfer prices or
 * landing, distance and time charges, and applies options, surcharges, rounding, discount and
 * cashless or debt limits. Distances and transfers round-trip through semicolon-separated strings,
 * and those strings feed getTaximeterInfo. updateTripPath fetches a road route asynchronously, and
 * toggleSuburbTime opens and closes suburb-time intervals under a lock, re-posting itself on a
 * Handler while free ride time remains.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class Order {
    /**
     * Route points in order. updateTripPath treats a point whose lon and lat are both 0 as unset,
     * and then drops the whole route.
     */
    public ArrayList<Address> addresses = new ArrayList<>();
    /**
     * In calculateTotal, each option adds its price_fix plus price_percent of optionsBasePrice.
     * This happens only for orders without a fixed price.
     */
    HashMap<Long,CarOption> carOptions = new HashMap<>();
    String dispatcher_phone;
    long create_stop_zone_id = 0;
    String comment = "";
    int allow_clientsapp_share = 0;
    boolean isClientsAppShareShown = false;
    int clientsapp_share_allow_qrcode = 0;
    int clientsapp_share_allow_messages = 0;
    String clientsapp_share_text = "";
    String clientsapp_share_link = "";
    float clientsapp_auto_share_minutes = 0;
    String clientsapp_auto_share_sound = "standard";
    int clientsapp_auto_share_close_seconds = 0;
    boolean isAutotake = false;
    int transferStartZoneId = 0;
    boolean offeredByOperator = false;
    transient boolean distance_changed = false;
    /**
     * Route geometry as GeoPoints (lat, lon), replaced as a whole on each successful fetch.
     */
    ArrayList<GeoPoint> routePoints = new ArrayList<>();
    /**
     * The "lon,lat;lon,lat" string from the last successful fetch. An unchanged address list then
     * skips the HTTP request.
     */
    String routeHash = "";
    /**
     * Set while a route request is in flight. updateTripPath returns at once while it is true, so
     * only one request runs at a time.
     */
    transient boolean isRouteUpdating = false;
    /**
     * Distances keyed by zone id. CITY_ZONE and SUBURB_ZONE are seeded by the constructor and
     * re-added by distancesFromString. Any other key is a special zone, priced through
     * SpecialZonesInfo in calculateTotal.
     */
    private HashMap<Integer,DistancesInZone> distance_in_zones = new HashMap<>();
    /**
     * Zone ids in the order they were added, because the HashMap keeps no order.
     * getDistancesString writes zones in this order.
     */
    private ArrayList<Integer> zones_order = new ArrayList<>();
    /**
     * Zones whose pickup_price (boarding) and dropoff_price (drop-off) are charged once. They are
     * also written as the two 1/0 flags of the taximeter distance string.
     */
    int boardingZoneId = 0;
    int dropOffZoneId = 0;
    int currentZoneId = 0; // Зона в которой находится машина
    /**
     * Subtracted from tarif.free_distance to give the free distance reported in CalculationResult.
     */
    float freeDistanceLeft = 0;
    /**
     * Lock for toggleSuburbTime, which can run both from callers and from its own delayed retries
     * on the handler.
     */
    private final transient Object suburbTimeSync = new Object();
    boolean isFirstCoordinates = true;
    /**
     * When false, toggleSuburbTime opens a suburb-time interval, provided no waiting period is
     * open.
     */
    boolean in_city = true;
    public long id;
    public int status;
    public int boarding_time;    // время начала посадки
    /**
     * Used, together with order_time, as the start of pre-boarding waiting in
     * getPayedWaitingBeforeBoarding.
     */
    long boarding_time2; // время начала посадки
    /**
     * End of pre-boarding waiting once status has left STATUS_WAITING_FOR_CLIENT, and the start
     * point of getRideTime.
     */
    long boarding_time3; // время начала посадки
    public String call_from_phone;   // Телефон заказчика (клиента)
    public String contact_phone;    // Телефон для связи
    public transient float distance_to_get;    // Расстояние от ТА до точки подачи
    public transient int pickup_duration; // время до подачи
    public transient float pickup_distance; // дистанция до подачи
    public transient long pickup_distance_update_time; // время обновления данных на основе дистанций

    public long order_time; // время взятия заказа

    public long receive_time; // время поступления заказа на сервер
    public long driver_receive_time;

    /**
     * Ends both ride time and an open suburb interval when status is STATUS_COMPLETE.
     */
    long finish_time;    // время окончания ride
    /**
     * Start of the open suburb interval; 0 means no interval is open.
     */
    long start_suburb_time; // время начала загородного движения
    public int driver_time;
    int default_btn;
    transient long first_idle_time;
    transient long first_ride_time;
    int distance_without_boarding_flag1;
    int distance_without_boarding_flag2;

    String skey;

    /**
     * Subtracted from the total after rounding; a result at or below zero is clamped to zero.
     */
    TDecimal max_discount = new TDecimal(0,0);
    /**
     * Largest part of the total that calculateTotal moves into alreadyPaid. When allow_debt is 1,
     * max_debt is added to this limit.
     */
    TDecimal max_cashless = new TDecimal(0,0);
    int exchange_provider = 0;
    String driver_order_id = "";
    int extern = 0;
    long member_id = 0;

    public Tarif tarif = new Tarif();
    int reserved = 0;

    float distance_without_boarding = 0;
    public int allow_debt;
    public TDecimal max_debt = new TDecimal(0,0);
    public TAUnit unit;
    public TAUnit initial_unit;
    /**
     * Flat surcharge added to metered and grid totals only, not to fixed-price totals.
     */
    TDecimal increase_defer = new TDecimal(0,0);
    public TDecimal increase_rush_order = new TDecimal(0,0);
    TDecimal adaptive_landing_increase = new TDecimal(0,0);
    public TDecimal pre_price = new TDecimal(0,0);
    /**
     * A non-zero fix_price replaces metered pricing. Ride and suburb time are then zeroed, and
     * only waiting and increase_rush_order are added to it.
     */
    public TDecimal fix_price = new TDecimal(0,0);


    int counter = 0;
    int play_sound = 1;

    String tariff_description = "";

    /**
     * Sum of the closed waiting periods after boarding. The open period, if any, is measured from
     * start_waiting.
     */
    long waiting = 0;
    /**
     * Sum of the closed suburb intervals. toggleSuburbTime adds to it each time an interval
     * closes.
     */
    long suburb_time = 0;

    TDecimal give_fine = new TDecimal(0,0);

    long zonal_tariff_id = 0;
    long zonal_tariff_timestamp = 0;

    /**
     * Subtracted from the price of every transfer leg after the first; a negative result becomes
     * zero.
     */
    TDecimal grid_deduct_from_second_trip = new TDecimal(0,0);
    /**
     * When non-null, transfer legs are priced from it. A non-zero sum of those prices replaces
     * landing, distance, time and zone pricing.
     */
    GridTariff gridTariff = null;

    /**
     * One leg of a grid trip between two zones with its price. The copy constructor shares the
     * price object instead of making a new one.
     */
    static class TransferRaceInfo {
        int startZoneId;
        int endZoneId;
        TDecimal price;
        TransferRaceInfo() {
            startZoneId = 0;
            endZoneId = 0;
            price = new TDecimal(0, 0);
        }
        TransferRaceInfo(TransferRaceInfo tri) {
            startZoneId = tri.startZoneId;
            endZoneId = tri.endZoneId;
            price = tri.price;
        }
    }
    /**
     * Closed legs. The open leg starts at transferStartZoneId and is added by getCurrentTransfers.
     */
    ArrayList<TransferRaceInfo> completedTransferRaces = new ArrayList<>();

    int long_land_points = 0;
    int late_order_points = 0;

    int call1_status = 0;
    int call2_status = 0;
    int sms1_status = 0;
    int sms2_status = 0;
    int push1_status = 0;
    int push2_status = 0;

    /**
     * Keys for the two base zones. Any other zone id is treated as a special zone.
     */
    static final int CITY_ZONE = 0;
    static final int SUBURB_ZONE = -1;

    /**
     * Snapshot returned by calculateTotal. distances is the order's own live map, not a copy.
     */
    static class CalculationResult {
        TDecimal total;
        TDecimal alreadyPaid;
        TDecimal optionsBasePrice;
        long waitingTime;
        long rideTime;
        TDecimal distanceIncreasePayedDistance;
        HashMap<Integer,DistancesInZone> distances;
        TDecimal freeDistance;
        long freeRidingTime;
        long freeWaitingTime;
        long payedWaitingTime;
        long payedRidingTime;
        long payedRidingTimeSuburb;
        long rideTimeSuburb;
        ArrayList<TransferRaceInfo> gridTransfers;
        CalculationResult(TDecimal total, TDecimal alreadyPaid, TDecimal optionsBasePrice, long waitingTime, long rideTime, HashMap<Integer, DistancesInZone> distances, TDecimal distanceIncreasePayedDistance, TDecimal freeDistance, long freeRidingTime, long freeWaitingTime, long payedWaitingTime, long payedRidingTime, long rideTimeSuburb, long payedRidingTimeSuburb, ArrayList<TransferRaceInfo> gridTransfers) {
            this.total = total;
            this.alreadyPaid = alreadyPaid;
            this.optionsBasePrice = optionsBasePrice;
            this.distanceIncreasePayedDistance = distanceIncreasePayedDistance;
            this.waitingTime = waitingTime;
            this.rideTime = rideTime;
            this.distances = distances;
            this.freeDistance = freeDistance;
            this.freeRidingTime = freeRidingTime;
            this.freeWaitingTime = freeWaitingTime;
            this.payedWaitingTime = payedWaitingTime;
            this.payedRidingTime = payedRidingTime;
            this.rideTimeSuburb = rideTimeSuburb;
            this.payedRidingTimeSuburb = payedRidingTimeSuburb;
            this.gridTransfers = gridTransfers;
        }
    }

    /**
     * Supplies the current timestamp, so toggleSuburbTime can read a fresh time on each delayed
     * retry.
     */
    interface GetTimeCallback {
        long getTimestamp();
    }

    interface TripPathUpdatedCallback {
        void onUpdate(Order order);
    }

    /**
     * Calls cb exactly once per call that gets past the isRouteUpdating check: at once when a
     * point is unset or the route is unchanged, otherwise when the request ends.
     */
    void updateTripPath(TripPathUpdatedCallback cb) {
        if (isRouteUpdating) return;
        // Coordinates are written longitude first, e.g. two points give "37.6,55.7;37.5,55.8". The
        // same string is the routeHash key.
        StringBuilder coords_str = new StringBuilder();
        boolean field_good = true;
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).lon == 0 && addresses.get(i).lat == 0) {
                field_good = false;
            }
            coords_str.append(addresses.get(i).lon).append(",").append(addresses.get(i).lat);
            if (i < addresses.size() - 1) {
                coords_str.append(";");
            }
        }
        // Any unset point clears the route without a request, so the map shows no partial route.
        if (!field_good) {
            routePoints.clear();
            cb.onUpdate(this);
            return;
        }
        if (!coords_str.toString().equals(routeHash)) {
            // Set before the request starts, and cleared in both the result and the error
            // callback.
            isRouteUpdating = true;
            // Unless the route_server setting names one, one of two hosts is picked at random on each request.
            String url = TalmefenApplication.hostSetting(TalmefenApplication.ROUTE_SERVER, "https://osrm"
                    +(new Random().nextBoolean()?"2" : "")
                    +".routes.example/")+"route/v1/driving/"+coords_str+"?overview=full&geometries=geojson";
            new HttpRequest(url, "GET", null, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
                @Override
                public void onJSONResult(JSONObject response) {
                    if (response != null) {
                        try {
                            // Only the first route returned is used.
                            JSONArray routes = new JSONArray(response.get("routes").toString());
                            if (routes.length() > 0) {
                                JSONObject route = routes.getJSONObject(0);
                                if (route.has("geometry") && ((JSONObject)route.get("geometry")).has("coordinates")) {
                                    JSONArray coordinates = new JSONArray(((JSONObject)route.get("geometry")).get("coordinates").toString());
                                    routePoints.clear();
                                    // routeHash is only updated when geometry is present, so a
                                    // response without it makes the next call request again.
                                    routeHash = coords_str.toString();
                                    for (int i = 0; i < coordinates.length(); i++) {
                                        JSONArray crd = coordinates.getJSONArray(i);
                                        if (crd.length() > 1) {
                                            // GeoJSON pairs are [lon, lat], and GeoPoint takes
                                            // latitude first, hence index 1 before 0.
                                            GeoPoint nextPoint = new GeoPoint(Double.parseDouble(crd.get(1).toString()), Double.parseDouble(crd.get(0).toString()));
                                            routePoints.add(nextPoint);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached after success, a JSON error or a null response. In the failure cases
                    // routePoints keeps its previous contents.
                    isRouteUpdating = false;
                    cb.onUpdate(Order.this);
                }

                @Override
                public void onStringResult(String response) {

                }

                @Override
                public void onCheck(boolean isActionApplied) {

                }

                @Override
                public void onError(String error) {
                    // On a request error the old route stays, and the flag is cleared so a later
                    // call can retry.
                    isRouteUpdating = false;
                    cb.onUpdate(Order.this);
                }
            }).start();
        } else {
            cb.onUpdate(this);
        }
    }

    static final int WAITING_START = 1;
    static final int WAITING_STOP = 0;
    /**
     * Non-zero while a waiting period after boarding is open; the period's length is measured from
     * this value.
     */
    long start_waiting = 0;   // время начала ожидания

    static final int WAITING_TOOGLE_DRIVER = 0;
    static final int WAITING_TOOGLE_AUTO   = 1;
    @Override
    public String toString() {
        // Compact form of status and id only.
        return "status="+status+"&id="+id;
    }

    /**
     * Seeds both base zones, so the city and suburb lookups and the taximeter string always find
     * entries for them.
     */
    public Order() {
        distance_in_zones.put(CITY_ZONE, new DistancesInZone(0,0, 0));
        distance_in_zones.put(SUBURB_ZONE, new DistancesInZone(0,0, 0));
        zones_order.add(CITY_ZONE);
        zones_order.add(SUBURB_ZONE);
    }

    int getTimeZoneOffset() {
        // Returns 0 when no unit is attached.
        return unit != null ? unit.tz_offset /* час. пояс*/ : 0;
    }

    /**
     * Two orders are equal when id, member_id and exchange_provider all match. Other fields, such
     * as status or prices, are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Order) {
            Order other = (Order) obj;
            if (other.id == id && other.member_id == member_id && other.exchange_provider == exchange_provider) result = true;
        }
        return result;
    }

    /**
     * Sums raw float distances over every zone, special zones included, with no rounding and no
     * free-distance deduction.
     */
    float getTotalDistanceInZones() {
        float result = 0;
        for (Map.Entry<Integer,DistancesInZone> entry : distance_in_zones.entrySet()) {
            result += entry.getValue().distance;
        }
        return result;
    }

    /**
     * Returns the map itself, so changes made by the caller change this order.
     */
    HashMap<Integer,DistancesInZone> getZoneDistances() {
        return distance_in_zones;
    }

    DistancesInZone getDistanceInZone(int id) {
        return distance_in_zones.get(id);
    }

    /**
     * Emits "zoneId:<DistancesInZone string>" per zone, separated by ';' and in zones_order. Zone
     * ids missing from the map are skipped. In taximeter form, boarding and drop-off flags are
     * appended: a zone that is both gives "…:1:1", boarding only gives "…:1:0".
     */
    String getDistancesString(boolean forTaximeter) {
        StringBuilder res = new StringBuilder();
        for(int zoneId : zones_order) {
            if (null != distance_in_zones.get(zoneId)) {
                if (res.length() > 0) res.append(";");
                res.append(zoneId).append(":").append(distance_in_zones.get(zoneId));
                if (forTaximeter) {
                    if (zoneId == boardingZoneId && zoneId == dropOffZoneId) {
                        res.append(":1:1");
                    } else if (zoneId == boardingZoneId) {
                        res.append(":1:0");
                    } else if (zoneId == dropOffZoneId) {
                        res.append(":0:1");
                    } else {
                        res.append(":0:0");
                    }
                }
            }
        }
        return res.toString();
    }

    /**
     * Parses entries of at least four fields (zone, count, distance, free distance); entries of
     * six or more also carry boarding and drop-off flags. Entries that are short or not numeric
     * are skipped. Example: "" splits to one empty item, nothing is parsed and the state stays
     * unchanged.
     */
    void distancesFromString(String source) {
        String[] items = source.split(";");
        if (items.length > 0) {
            HashMap<Integer,DistancesInZone> res = new HashMap<>();
            ArrayList<Integer> new_zones_order = new ArrayList<>();
            for(String item : items) {
                String[] fields = item.split(":");
                if (fields.length>=4) {
                    try {
                        int zoneId = Integer.parseInt(fields[0]);
                        int cnt = Integer.parseInt(fields[1]);
                        float distance = Float.parseFloat(fields[2]);
                        float free_distance = Float.parseFloat(fields[3]);
                        res.put(zoneId, new DistancesInZone(distance, cnt, free_distance));
                        new_zones_order.add(zoneId);
                        if (fields.length >= 6) {
                            if (fields[4].equals("1")) {
                                // A flag of 1 moves boardingZoneId here. Without any flag the
                                // previous boarding and drop-off zones are kept.
                                boardingZoneId = zoneId;
                            }
                            if (fields[5].equals("1")) {
                                dropOffZoneId = zoneId;
                            }
                        }
                    } catch (NumberFormatException e) {
                        // malformed entries are skipped
                    }
                }
            }
            // The map and order are replaced only when at least one entry parsed. Missing base
            // zones are appended at the end with zero distances.
            if (res.size() > 0) {
                if (!res.containsKey(CITY_ZONE)) {
                    res.put(CITY_ZONE, new DistancesInZone(0, 0, 0));
                    new_zones_order.add(CITY_ZONE);
                }
                if (!res.containsKey(SUBURB_ZONE)) {
                    res.put(SUBURB_ZONE, new DistancesInZone(0, 0, 0));
                    new_zones_order.add(SUBURB_ZONE);
                }
                distance_in_zones = res;
                zones_order = new_zones_order;
            }
        }
    }

    void setZoneDistances(HashMap<Integer,DistancesInZone> zoneDistances) {
        distance_in_zones = zoneDistances;
    }
    ArrayList<Integer> getZonesOrder() {
        return zones_order;
    }
    void setZonesOrder(ArrayList<Integer> order) {
        zones_order = order;
    }

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * creates the Order.
     */
    private final transient Handler handler = new Handler();
    private transient Runnable toogleSuburbTimeRunnable = null;
    /**
     * Runs only while the order is in progress. Leaving the city with no suburb interval and no
     * waiting open starts suburb timing once free ride time is used up; until then it re-checks
     * every 500 ms. Returning to the city, or starting to wait, closes the interval. Example:
     * start 1000, now 1300 adds 300 to suburb_time.
     */
    void toggleSuburbTime(GetTimeCallback getTimeNow) {
        synchronized (suburbTimeSync) {
            if (status != CommonFunctions.STATUS_IN_PROGRESS) {
                return;
            }
            long ts_now = getTimeNow.getTimestamp();
            if (!in_city && start_suburb_time == 0 && start_waiting == 0) {
                if (!hasFreeRideTimeLeft(ts_now)) {
                    start_suburb_time = ts_now;
                } else {
                    // retry later while free ride time is still left
                    if (toogleSuburbTimeRunnable != null) {
                        handler.removeCallbacks(toogleSuburbTimeRunnable);
                        toogleSuburbTimeRunnable = null;
                    }
                    toogleSuburbTimeRunnable = () -> toggleSuburbTime(getTimeNow);
                    handler.postDelayed(toogleSuburbTimeRunnable, 500);
                }
            } else if (in_city || start_waiting != 0) {
                if (start_suburb_time != 0) {
                    suburb_time += ts_now - start_suburb_time;
                    start_suburb_time = 0;
                }
            }
        }
    }

    /**
     * Active only when the increase tariff is non-zero and the total over every zone, rounded to 2
     * places, exceeds the rounded threshold.
     */
    boolean isDistanceIncreaseActive() {
        float distance = 0;
        for(DistancesInZone e : distance_in_zones.values()) {
            distance += e.distance;
        }
        return !tarif.increase_distance_tarif.isZero() && round2(distance,2) - round2(tarif.increase_distance_threshold, 2) > 0;
    }

    /**
     * Paid city distance: the rounded distance minus the rounded free distance, floored at zero.
     * Example: 5.236 and 2 give 5.24 − 2.00 = 3.24.
     */
    TDecimal getCityDistance() {
        DistancesInZone dz = distance_in_zones.get(CITY_ZONE);
        if (dz == null) {
            return new TDecimal(0,0);
        }
        TDecimal added = TDecimal.sub(TDecimal.fromFloat(round2(dz.distance, 2)), TDecimal.fromFloat(round2(dz.free_distance, 2)));
        if (!added.isPositive()) {
            added = new TDecimal(0, 0); // free distance can be more than distance
        }
        return added;
    }
    /**
     * Same rule as getCityDistance, applied to the suburb zone entry.
     */
    TDecimal getSuburbDistance() {
        DistancesInZone dz = distance_in_zones.get(SUBURB_ZONE);
        if (dz == null) {
            return new TDecimal(0,0);
        }
        TDecimal added = TDecimal.sub(TDecimal.fromFloat(round2(dz.distance, 2)), TDecimal.fromFloat(round2(dz.free_distance, 2)));
        if (!added.isPositive()) {
            added = new TDecimal(0, 0); // free distance can be more than distance
        }
        return added;
    }

    /**
     * Formats signed seconds as h:mm:ss, or as m:ss when under an hour. Example: 3725 gives
     * "1:02:05", and -75 gives "-1:15".
     */
    static String timeToStr(long time) {
        String sign = "";
        if (time < 0) {
            sign = "-";
            time = -time;
        }
        long hours = time / 3600;
        long minutes = (time % 3600) / 60;
        long seconds = time % 60;
        if (hours != 0) {
            return String.format(Locale.getDefault(), "%s%d:%02d:%02d", sign, hours, minutes, Math.abs(seconds));
        } else {
            return String.format(Locale.getDefault(), "%s%d:%02d", sign, minutes, Math.abs(seconds));
        }
    }

    /**
     * True only when the first city geometry has more than two points. unit must be non-null here.
     */
    boolean hasCityBorders() {
        return unit.city_geometry.size() > 0 && unit.city_geometry.get(0).geometry.size() > 2;
    }

    /**
     * Tells toggleSuburbTime whether suburb timing must still wait. TotalTime with a fixed price
     * and non-negative pre-boarding waiting compares combined waiting with free_total_time
     * minutes. Otherwise, TotalTime checks ride plus both waits against that allowance, for
     * non-fixed orders only. TripAndWaiting compares ride time with free_trip_time minutes, and
     * any other type returns false.
     */
    private boolean hasFreeRideTimeLeft(long ts_now) {
        boolean result = false;
        long payedWaitingBeforeBoarding = getPayedWaitingBeforeBoarding(ts_now);
        long waitingTimeAfterBoarding = getWaitingTimeAfterBoarding(ts_now);
        long rideTime = getRideTime(ts_now);
        if (tarif.freeTimeType == Tarif.FreeTimeType.TotalTime) {
            long total = rideTime + payedWaitingBeforeBoarding + waitingTimeAfterBoarding;

            if (payedWaitingBeforeBoarding >= 0 && !fix_price.isZero()) { // fix_price
                if (tarif.free_total_time>0 && (payedWaitingBeforeBoarding+waitingTimeAfterBoarding) <= Math.round(tarif.free_total_time * 60)) {
                    result = true;
                }
            } else {
                if (total < (long)(tarif.free_total_time * 60)) {
                    if (fix_price.isZero()
                            && (total != 0
                                || tarif.free_total_time != 0)) {
                        result = true;
                    }
                }
            }
        } else if (tarif.freeTimeType == Tarif.FreeTimeType.TripAndWaiting) {
            result = rideTime < (long)tarif.free_trip_time * 60;
        }
        return result;
    }

    /**
     * Runs from the later of order_time and boarding_time2 (boarding_time2 alone when order_time
     * is 0) to now while waiting for the client, or to boarding_time3 afterwards, minus
     * unit.free_waiting minutes. Example: start 1000, now 1400, free 5 gives 100. A negative value
     * is remaining free time.
     */
    long getPayedWaitingBeforeBoarding(long ts_now) {
        final long beforeBoardingStartPoint = order_time > 0 ? Math.max(order_time, boarding_time2) : boarding_time2;
        long payedWaitingBeforeBoarding = (status != CommonFunctions.STATUS_WAITING_FOR_CLIENT ? boarding_time3 : ts_now) - beforeBoardingStartPoint - ((long)(unit.free_waiting * 60));
        // Clamped to zero only from STATUS_IN_PROGRESS onward, so while waiting for the client the
        // negative remainder stays visible to callers.
        if (status >= CommonFunctions.STATUS_IN_PROGRESS && payedWaitingBeforeBoarding < 0) {
            payedWaitingBeforeBoarding = 0;
        }
        return payedWaitingBeforeBoarding;
    }

    /**
     * Zero before the trip starts. Afterwards it is the closed periods plus the open one, if any.
     */
    long getWaitingTimeAfterBoarding(long ts_now) {
        long waitingTimeAfterBoarding;
        if (status<CommonFunctions.STATUS_IN_PROGRESS) {
            waitingTimeAfterBoarding = 0;
        } else {
            if (start_waiting>0) {
                waitingTimeAfterBoarding = waiting + (ts_now-start_waiting);
            } else {
                waitingTimeAfterBoarding = waiting;
            }
        }
        return waitingTimeAfterBoarding;
    }

    /**
     * Time from boarding to now, or to finish_time when complete, minus all waiting. Example:
     * boarding_time3 1000, now 2000, waiting 120 and an open wait since 1900 give 2000 − 1000 −
     * 120 − 100 = 780.
     */
    long getRideTime(long ts_now) {
        long rideTime;
        if (status < CommonFunctions.STATUS_IN_PROGRESS) {
            rideTime = 0;
        } else {
            long trip_end_point = 0;
            if (status == CommonFunctions.STATUS_IN_PROGRESS) trip_end_point = ts_now;
            else if (status == CommonFunctions.STATUS_COMPLETE) trip_end_point = finish_time;
            rideTime = trip_end_point - boarding_time3 - waiting;
            if (start_waiting>0) {
                // the waiting period in progress is not ride time
                rideTime -= (ts_now - start_waiting);
            }
        }
        return rideTime;
    }

    /**
     * Closed suburb time plus the open interval, which ends at finish_time on completed orders and
     * at ts_now otherwise.
     */
    long getSuburbTime(long ts_now) {
        long rideTimeSuburb = suburb_time;
        if (start_suburb_time>0) {
            long suburb_end_point = status == CommonFunctions.STATUS_COMPLETE ? finish_time : ts_now;
            rideTimeSuburb += suburb_end_point - start_suburb_time;
        }
        return rideTimeSuburb;
    }

    /**
     * Rounds a time up to a multiple of tarif.time_step, and writes 1 into the tariff when the
     * step is 1 or less. Example: step 60 turns 130 into 180 and leaves 120 as 120. A negative
     * time rounds toward zero, so -130 becomes -120.
     */
    private long applyTimeStep(long time) {
        if (tarif.time_step <= 1) {
            tarif.time_step = 1;
        }
        return (time / tarif.time_step * tarif.time_step) + ((time%tarif.time_step>0?1:0) * tarif.time_step );
    }

    /**
     * Empty without a grid tariff. Taximeter mode appends an unpriced open leg ending in zone 0,
     * and only when transferStartZoneId is non-zero. Pricing mode appends the open leg priced to
     * currentZoneId, less the deduction when earlier legs exist.
     */
    ArrayList<TransferRaceInfo> getCurrentTransfers(boolean forTaximeter) {
        ArrayList<TransferRaceInfo> result = new ArrayList<>();
        if (gridTariff != null) {
            result = new ArrayList<>(completedTransferRaces);
            if (forTaximeter) {
                if (transferStartZoneId != 0) {
                    TransferRaceInfo tri = new TransferRaceInfo();
                    tri.startZoneId = transferStartZoneId;
                    tri.endZoneId = 0;
                    tri.price = new TDecimal(0, 0);
                    result.add(tri);
                }
            } else {
                try {
                    TransferRaceInfo tri = new TransferRaceInfo();
                    tri.startZoneId = transferStartZoneId;
                    tri.endZoneId = currentZoneId;
                    tri.price = TDecimal.fromFloat(gridTariff.getPrice(transferStartZoneId, currentZoneId, tarif.tarif_ratio));
                    if (result.size() > 0) {
                        tri.price = TDecimal.sub(tri.price, grid_deduct_from_second_trip);
                        // Only a negative price is replaced; zero stays zero.
                        if (!tri.price.isPositive() && !tri.price.isZero()) {
                            tri.price = new TDecimal(0, 0); // не может быть отрицательного
                        }
                    }
                    result.add(tri);
                } catch (IllegalArgumentException e) {
                    // If the grid price lookup throws, the whole list is dropped. calculateTotal
                    // then sees a zero transfer sum and falls back to metered pricing.
                    return new ArrayList<>();
                }
            }
        }
        return result;
    }
    /**
     * Writes "start,end,price;" for each leg, with a trailing ';'. parseTransfersString reads this
     * form back.
     */
    String getTransfersInfo(boolean forTaximeter) {
        StringBuilder result = new StringBuilder();
        ArrayList<TransferRaceInfo> transfers = getCurrentTransfers(forTaximeter);
        for (TransferRaceInfo transfer : transfers) {
            result.append(transfer.startZoneId).append(",").append(transfer.endZoneId).append(",").append(transfer.price.toString()).append(";");
        }
        return result.toString();
    }

    /**
     * Each component is computed first: waiting and ride charges by free-time type, suburb time,
     * then distance and zone prices. The total is then assembled from a fixed price, grid
     * transfers or meter components. Finally it is rounded, discounted and split into alreadyPaid
     * and the remainder. specialZonesInfos must be non-null.
     */
    CalculationResult calculateTotal(long timestamp, SparseArray<SpecialZonesInfo> specialZonesInfos) {
        TDecimal total;

        long payedWaitingBeforeBoarding = getPayedWaitingBeforeBoarding(timestamp);
        long waitingTimeAfterBoarding = getWaitingTimeAfterBoarding(timestamp);
        long rideTime;
        long fixPriceSum = 0;

        TDecimal waitingPrice = new TDecimal(0, 0);

        long rideTimeSuburb = 0;
        long payedWaiting = 0;

        long payedRidingTime = 0;
        long chargedRideTime = 0;
        long freeRidingTime = 0;
        long freeWaitingTime = 0;

        long payedRidingTimeSuburb = 0;

        // With a fixed price no ride or suburb time is charged. Waiting is still measured below.
        if (!fix_price.isZero()) {
            rideTime = 0;
            rideTimeSuburb = 0;
        } else {
            rideTime = getRideTime(timestamp);
            rideTimeSuburb = getSuburbTime(timestamp);
        }

        TDecimal ridePrice = new TDecimal(0,0);
        // TotalTime gives one allowance of free_total_time minutes, shared by pre-boarding
        // waiting, ride and waiting after boarding.
        if (tarif.freeTimeType == Tarif.FreeTimeType.TotalTime) {
            // Temporarily holds pre-boarding waiting plus ride time; it is replaced by the final
            // free ride time below.
            freeRidingTime = payedWaitingBeforeBoarding + rideTime;
            long total_time = freeRidingTime + waitingTimeAfterBoarding;
            if (payedWaitingBeforeBoarding >= 0) {
                if (!fix_price.isZero()) { // fix_price
                    // Fixed price: the combined waiting beyond the allowance is charged. Example:
                    // allowance 600 s and waiting 700 s leave 100 s, which a 60 s step rounds to
                    // 120 s, so 2 × tarif_waiting.
                    fixPriceSum = waitingTimeAfterBoarding + payedWaitingBeforeBoarding;
                    waitingTimeAfterBoarding = fixPriceSum - Math.round(tarif.free_total_time * 60);
                    if (waitingTimeAfterBoarding < 0) {
                        waitingPrice = new TDecimal(0, 0);
                        waitingTimeAfterBoarding = 0;
                        payedWaiting = 0;
                    } else {
                        fixPriceSum = (long)(tarif.free_total_time * 60);
                        payedWaiting = applyTimeStep(waitingTimeAfterBoarding);
                        waitingPrice = TDecimal.mul( TDecimal.fromFloat((float)payedWaiting / 60f), tarif.tarif_waiting);
                    }
                } else {
                    // Metered: pre-boarding waiting beyond the allowance is added to the waiting
                    // charged after boarding.
                    if (payedWaitingBeforeBoarding > (long) (tarif.free_total_time * 60)) {
                        waitingTimeAfterBoarding += payedWaitingBeforeBoarding - tarif.free_total_time*60;
                    }

                    payedWaiting = applyTimeStep(waitingTimeAfterBoarding);
                    waitingPrice = TDecimal.mul( TDecimal.fromFloat((float)payedWaiting / 60f), tarif.tarif_waiting);
                }
            } else {
                // A negative pre-boarding value means free waiting remains. Nothing is charged,
                // and that negative remainder is reported as the waiting time.
                waitingPrice = new TDecimal(0, 0);
                waitingTimeAfterBoarding = payedWaitingBeforeBoarding;
                payedWaiting = 0;
            }

            // Over the allowance, the whole allowance counts as free ride time. The part of it not
            // used by pre-boarding waiting is taken off the ride. Example: allowance 600,
            // pre-boarding 200 and ride 1000 give a ride of 600, and suburb time is then excluded.
            if (total_time >= (long)(tarif.free_total_time * 60)) {
                freeRidingTime = (long)(tarif.free_total_time * 60);
                if (payedWaitingBeforeBoarding >= 0) {
                    if (payedWaitingBeforeBoarding < (long) (tarif.free_total_time * 60)) {
                        rideTime += payedWaitingBeforeBoarding - freeRidingTime;
                    }
                }
                if (rideTime < 0) rideTime = 0;
                chargedRideTime = rideTime - rideTimeSuburb;
                payedRidingTime = applyTimeStep(chargedRideTime);
                ridePrice = TDecimal.mul(TDecimal.fromFloat((float)payedRidingTime / 60f), tarif.tarif_time);
            } else {
                // Within the allowance nothing is charged for the ride. payedRidingTime carries
                // the raw ride time here.
                if (fix_price.isZero()) {
                    if (payedWaitingBeforeBoarding <= 0) freeRidingTime = rideTime;
                } else {
                    freeRidingTime = fixPriceSum;
                }
                ridePrice = new TDecimal(0, 0);
                chargedRideTime = 0;
                payedRidingTime = rideTime;
            }
            freeWaitingTime = 0;
        } else if (tarif.freeTimeType == Tarif.FreeTimeType.TripAndWaiting) {
            // TripAndWaiting has separate allowances: free_waiting_after_start minutes for both
            // waits together, and free_trip_time minutes for the ride.
            if (payedWaitingBeforeBoarding < 0) {
                // время до посадки не меняем если оно <0
                payedWaiting = 0;
                waitingPrice = new TDecimal(0, 0);
                freeWaitingTime = 0;
            } else {
                // Example: a 3-minute allowance (180 s) with 100 s + 150 s of waiting leaves 70 s,
                // which a 60 s step charges as 120 s.
                freeWaitingTime = payedWaitingBeforeBoarding + waitingTimeAfterBoarding;
                if (freeWaitingTime > tarif.free_waiting_after_start * 60) {
                    payedWaitingBeforeBoarding = freeWaitingTime - Math.round((tarif.free_waiting_after_start * 60));
                    payedWaiting = applyTimeStep(payedWaitingBeforeBoarding);
                    waitingPrice = TDecimal.mul(TDecimal.fromFloat((float)payedWaiting / 60f), tarif.tarif_waiting);
                    freeWaitingTime = (long) (tarif.free_waiting_after_start * 60);
                } else {
                    payedWaitingBeforeBoarding = payedWaiting = 0;
                    waitingPrice = new TDecimal(0, 0);
                }
            }

            // первые N минут поездки без взимания
            if (rideTime > (long) tarif.free_trip_time * 60) {
                freeRidingTime = (long) (tarif.free_trip_time * 60);
                // The charged ride excludes the free minutes and the suburb time, which is priced
                // separately at the suburb rate.
                chargedRideTime = rideTime - freeRidingTime - rideTimeSuburb;
                payedRidingTime = applyTimeStep(chargedRideTime);
                ridePrice = TDecimal.mul(TDecimal.fromFloat((float)payedRidingTime / 60f), tarif.tarif_time);
            } else {
                ridePrice = new TDecimal(0, 0);
                chargedRideTime = 0;
                freeRidingTime = rideTime;
                payedRidingTime = 0;
            }
            // The waiting reported in the result is the payable excess before stepping, or 0 when
            // within the allowance, or 0 when pre-boarding waiting is negative.
            waitingTimeAfterBoarding = payedWaitingBeforeBoarding;
        } else {
            // Any other free time type charges no waiting and gives no free ride time. Suburb
            // time is charged separately at the suburb rate.
            payedWaiting = 0;
            waitingTimeAfterBoarding = 0;
            freeRidingTime = 0;
            freeWaitingTime = 0;
            chargedRideTime = rideTime - rideTimeSuburb;
            payedRidingTime = applyTimeStep(chargedRideTime);
            ridePrice = TDecimal.mul(TDecimal.fromFloat((float)payedRidingTime / 60f), tarif.tarif_time);
        }

        // Suburb time is charged in every free-time mode. With a fixed price it is zero.
        payedRidingTimeSuburb = applyTimeStep(rideTimeSuburb);
        TDecimal ridePriceSuburb = TDecimal.mul(TDecimal.fromFloat((float)payedRidingTimeSuburb / 60f), tarif.tarif_time_suburb);

        TDecimal distancePrice = new TDecimal(0,0);
        TDecimal zonesPrice = new TDecimal(0,0);

        TDecimal totalDistance = new TDecimal(0,0);
        // totalDistance adds every zone, special zones included. Base zones pay their distance
        // beyond the free distance at the city or suburb rate. Special zones pay entry price ×
        // entrance_count, the pickup and drop-off prices once, and a distance price when set. A
        // zone with no tariff entry adds nothing.
        if (distance_in_zones.size() > 0) {
            // SparseArray.get returns null for an unknown id; special zones are then left
            // unpriced.
            SpecialZonesInfo specialZonesInfo = specialZonesInfos.get(tarif.specialZonesId);
            for (Map.Entry<Integer,DistancesInZone> entry : distance_in_zones.entrySet()) {
                int zoneId = entry.getKey();
                DistancesInZone dz = entry.getValue();
                totalDistance = TDecimal.add(totalDistance, TDecimal.fromFloat(Order.round2(dz.distance, 2)));
                if (zoneId == CITY_ZONE || zoneId == SUBURB_ZONE) {
                    TDecimal added = TDecimal.sub(TDecimal.fromFloat(Order.round2(dz.distance, 2)), TDecimal.fromFloat(Order.round2(dz.free_distance, 2)));
                    if (!added.isPositive()) {
                        added = new TDecimal(0, 0); // free distance can be more than distance
                    }
                    if (zoneId == CITY_ZONE) {
                        distancePrice = TDecimal.add(distancePrice, TDecimal.mul(added, tarif.tarif_distance));
                    } else {
                        distancePrice = TDecimal.add(distancePrice, TDecimal.mul(added, tarif.tarif_distance_suburb));
                    }
                } else {
                    if (specialZonesInfo != null) {
                        SpecialZonesInfo.Tariff tariffForZone = specialZonesInfo.tariffs.get(zoneId);
                        if (tariffForZone != null) {
                            zonesPrice = TDecimal.add(zonesPrice, TDecimal.mulInt(tariffForZone.enter_price, dz.entrance_count));
                            if (boardingZoneId == zoneId) {
                                zonesPrice = TDecimal.add(zonesPrice, tariffForZone.pickup_price);
                            }
                            if (dropOffZoneId == zoneId) {
                                zonesPrice = TDecimal.add(zonesPrice, tariffForZone.dropoff_price);
                            }
                            if (!tariffForZone.distance_price.isZero()) {
                                TDecimal added = TDecimal.sub(TDecimal.fromFloat(Order.round2(dz.distance, 2)), TDecimal.fromFloat(Order.round2(dz.free_distance, 2)));
                                if (!added.isPositive()) {
                                    added = new TDecimal(0, 0); // free distance can be more than distance
                                }
                                distancePrice = TDecimal.add(distancePrice, TDecimal.mul(added, tariffForZone.distance_price));
                            }
                        }
                    }
                }
            }
        }

        TDecimal optionsBasePrice = new TDecimal(0,0);
        TDecimal distanceIncreasePayedDistance = new TDecimal(0,0);

        ArrayList<TransferRaceInfo> currentTransfers = getCurrentTransfers(false);
        // A fixed price takes only waiting and the rush surcharge. Options, defer surcharge and
        // zone prices are skipped.
        if (!fix_price.isZero()) {
            total = TDecimal.add(new TDecimal(fix_price), waitingPrice);
            if (!increase_rush_order.isZero()) {
                total = TDecimal.add(total, increase_rush_order);
            }
        } else {
            TDecimal pricesSum = new TDecimal(0, 0);
            if (gridTariff != null) {
                for (TransferRaceInfo tri : currentTransfers) {
                    pricesSum = TDecimal.add(pricesSum, tri.price);
                }
            }
            // A non-zero grid sum replaces landing, distance and time prices, and zone prices are
            // not added later.
            if (!pricesSum.isZero()) {
                // grid tariff: transfers price plus waiting
                total = TDecimal.add(new TDecimal(pricesSum), waitingPrice);
            } else {
                total = new TDecimal(tarif.tarif_landing);

                // The increase rate applies to the total distance over all zones beyond the
                // threshold. Example: 12.5 with threshold 10 charges 2.5 ×
                // increase_distance_tarif.
                if (!tarif.increase_distance_tarif.isZero()) {
                    TDecimal increaseDistanceThresholdDecimal = TDecimal.fromFloat(Order.round2(tarif.increase_distance_threshold, 2));
                    if (totalDistance.isGreaterThan(increaseDistanceThresholdDecimal)) {
                        distanceIncreasePayedDistance = TDecimal.sub(totalDistance, increaseDistanceThresholdDecimal);
                        distancePrice = TDecimal.add(distancePrice, TDecimal.mul(distanceIncreasePayedDistance, tarif.increase_distance_tarif));
                    }
                }

                total = TDecimal.add(total, waitingPrice);
                // When the minimal price is final, only landing and waiting stay here. Options,
                // surcharges and zone prices are still added below.
                if (tarif.tarif_minimal_is_final == 0) {
                    total = TDecimal.add(total, distancePrice);
                    total = TDecimal.add(total, ridePrice);
                    total = TDecimal.add(total, ridePriceSuburb);
                }
            }

            // Percent options are taken from this snapshot, so they do not compound. Example: base
            // 300 with a 10 % option and a 20 fixed option gives 350.
            optionsBasePrice = new TDecimal(total);
            // fix_price is zero in this branch, so options apply to every metered or grid order.
            if (fix_price.isZero()) {
                for (Map.Entry<Long, CarOption> entry : carOptions.entrySet()) {
                    total = TDecimal.add(total, entry.getValue().price_fix);
                    total = TDecimal.add(total, TDecimal.div(TDecimal.mul(optionsBasePrice, entry.getValue().price_percent), TDecimal.fromFloat(100f)));
                }
            }

            if (!increase_defer.isZero()) {
                total = TDecimal.add(total, increase_defer);
            }
            if (!increase_rush_order.isZero()) {
                total = TDecimal.add(total, increase_rush_order);
            }

            if (pricesSum.isZero()) {
                total = TDecimal.add(total, zonesPrice);
            }
        }

        // Rounding is done before the discount and the cashless split.
        total = TDecimal.roundPrice(total, tarif.rounding_price);

        total = TDecimal.sub(total, max_discount);
        if (!total.isPositive()) {
            total = new TDecimal(0,0);
        }

        TDecimal alreadyPaid = new TDecimal(0, 0);

        // The prepaid limit is max_cashless, plus max_debt when allow_debt is 1. Example: cashless
        // 100, debt 50, total 400: 400 exceeds 150, cashless is positive and 400 > 100, so
        // alreadyPaid is 100 and 300 remains.
        TDecimal max_bonus_discount = max_cashless;
        if (this.allow_debt == 1) { // В безналичном разрешен расход средств собственного счета
            max_bonus_discount = TDecimal.add(max_bonus_discount, this.max_debt);
        }
        if (max_bonus_discount.isPositive()) {
            if (TDecimal.compare(total, max_bonus_discount) == 1) {
                if (max_cashless.isPositive()) {
                    if (TDecimal.compare(total, max_cashless) == 1) {
                        alreadyPaid = max_cashless;
                        total = TDecimal.sub(total, alreadyPaid);
                    } else {
                        alreadyPaid = total;
                        total = new TDecimal(0, 0);
                    }
                } else {
                    if (TDecimal.compare(total, max_debt) == 1) {
                        alreadyPaid = max_debt;
                        total = TDecimal.sub(total, alreadyPaid);
                    } else {
                        alreadyPaid = max_debt;
                        total = new TDecimal(0, 0);
                    }
                }
            } else {
                // A total within the limit is prepaid in full, and nothing remains to collect.
                alreadyPaid = total;
                total = new TDecimal(0, 0);
            }
        }

        // Reports the free distance used: tarif.free_distance minus freeDistanceLeft, capped at
        // tarif.free_distance. Example: 3 and 1 give 2.
        TDecimal freeDistance = TDecimal.fromFloat(tarif.free_distance);
        TDecimal dist = TDecimal.sub(freeDistance, TDecimal.fromFloat(freeDistanceLeft));
        freeDistance = TDecimal.compare(dist, freeDistance) > 0 ? freeDistance : dist;
        // A step of 1 (also after applyTimeStep forced it up to 1) zeroes the paid times in the
        // result. Prices already computed are unaffected.
        if (tarif.time_step == 1) {
            payedRidingTime = payedRidingTimeSuburb = payedWaiting = 0;
        }

        return new CalculationResult(total, alreadyPaid, optionsBasePrice, waitingTimeAfterBoarding, chargedRideTime, distance_in_zones, distanceIncreasePayedDistance, freeDistance, freeRidingTime, freeWaitingTime, payedWaiting, payedRidingTime, rideTimeSuburb, payedRidingTimeSuburb, currentTransfers);
    }

    /**
     * Each record needs exactly three comma-separated parts. The last valid record becomes the
     * open leg, keeping only its start zone; earlier records become completed legs. With no valid
     * record the state is left unchanged. Reading back getTransfersInfo(true) output restores its
     * zone-0 placeholder as the open leg.
     */
    void parseTransfersString(String source) {
        String[] records = source.split(";");
        ArrayList<TransferRaceInfo> transfers = new ArrayList<>();
        for (String record : records) {
            String[] parts = record.split(",");
            if (parts.length == 3) {
                try {
                    TransferRaceInfo tri = new TransferRaceInfo();
                    tri.startZoneId = Integer.parseInt(parts[0]);
                    tri.endZoneId = Integer.parseInt(parts[1]);
                    tri.price = TDecimal.fromString(parts[2]);
                    transfers.add(tri);
                } catch (NumberFormatException ex) {
                    // malformed records are skipped
                }
            }
        }
        if (transfers.size() > 0) {
            transferStartZoneId = transfers.get(transfers.size() - 1).startZoneId;
            completedTransferRaces.clear();
            for (int i = 0; i < transfers.size() - 1; i++) {
                completedTransferRaces.add(new TransferRaceInfo(transfers.get(i)));
            }
        }
    }

    /**
     * Closes the open leg at currentZoneId with its grid price, minus the deduction when earlier
     * legs exist, and opens the next leg there. If the price lookup throws, nothing changes.
     * gridTariff must be non-null.
     */
    void fixTransfer() {
        try {
            TransferRaceInfo tri = new TransferRaceInfo();
            tri.startZoneId = transferStartZoneId;
            tri.endZoneId = currentZoneId;
            tri.price = TDecimal.fromFloat(gridTariff.getPrice(transferStartZoneId, currentZoneId, tarif.tarif_ratio));
            if (!grid_deduct_from_second_trip.isZero() && completedTransferRaces.size() > 0) {
                tri.price = TDecimal.sub(tri.price, grid_deduct_from_second_trip);
                if (!tri.price.isPositive() && !tri.price.isZero()) {
                    tri.price = new TDecimal(0, 0); // не может быть отрицательного
                }
            }
            completedTransferRaces.add(tri);
            transferStartZoneId = currentZoneId;
        } catch (IllegalArgumentException e) {
            // no grid price for this pair of zones
        }
    }
    /**
     * An existing zone id is ignored, so its first DistancesInZone and its position in zones_order
     * are kept.
     */
    void addNewZone(int zoneId, DistancesInZone dz) {
        if (distance_in_zones.containsKey(zoneId)) {
            return;
        }
        distance_in_zones.put(zoneId, dz);
        zones_order.add(zoneId);
    }
    /**
     * Multiplies by 10^n (10 for any n ≤ 1), truncates, and rounds half up from the fraction.
     * Example: 5.236 with n = 2 gives 523.6, then 524, then 5.24. A negative value such as -1.236
     * gives -1.23.
     */
    static float round2(float num, int n) {
        int pow10 = 10;
        for (int i = 1; i < n; i++) {
            pow10 *= 10;
        }
        float fnum = num * pow10;
        int inum = (int)fnum;
        if (fnum - inum >= 0.5f) {
            inum++;
        }
        return (float)inum / pow10;
    }

    /**
     * Builds "taximeter mode=full&order_id=…&distances=…&transfers=…&waiting=…". Distances and
     * transfers use taximeter form, and waiting is the raw after-boarding waiting, including any
     * open period.
     */
    String getTaximeterInfo(long timestamp) {
        StringBuilder result = new StringBuilder("taximeter mode=full");
        result.append("&order_id=").append(id);
        result.append("&distances=").append(getDistancesString(true));
        result.append("&transfers=").append(getTransfersInfo(true));
        result.append("&waiting=").append(getWaitingTimeAfterBoarding(timestamp));
        return result.toString();
    }
}
