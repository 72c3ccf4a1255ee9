package ru.talmefen.tadriver.nonmarket;

/**
 * A tariff of a unit. Prices are per order, kilometre or minute; free allowances are kilometres
 * or minutes. time_step is in seconds, rounding_price is a TDecimal.roundPrice rule.
 */
public class Tarif {
    enum FreeTimeType {
        TotalTime,
        TripAndWaiting
    }

    long id;
    long unit_id;
    String title = "";
    int display_title;
    int type;
    int tarif_minimal_is_final;
    int specialZonesId;
    long zonal_grid_id;
    long zonal_tariff_timestamp;

    TDecimal tarif_landing = new TDecimal(0, 0);
    TDecimal tarif_distance = new TDecimal(0, 0);
    TDecimal tarif_distance_suburb = new TDecimal(0, 0);
    TDecimal tarif_time = new TDecimal(0, 0);
    TDecimal tarif_time_suburb = new TDecimal(0, 0);
    TDecimal tarif_waiting = new TDecimal(0, 0);
    TDecimal increase_distance_tarif = new TDecimal(0, 0);
    TDecimal grid_deduct_from_second_trip = new TDecimal(0, 0);

    FreeTimeType freeTimeType = FreeTimeType.TripAndWaiting;
    float free_distance;
    float free_total_time;
    float free_trip_time;
    float free_waiting;
    float free_waiting_after_start;
    float increase_distance_threshold;
    float rounding_price;
    int time_step = 1;
    float idle_speed;
    int idle_start_after_seconds;
    /**
     * Multiplies the grid tariff prices.
     */
    float tarif_ratio = 1;
}
