/*
 * Plain holder for a special zone's id, title and tariffs keyed by integer. Each tariff holds a
 * geometry id and four prices as TDecimal: enter, distance, pickup and dropoff.
 */
package ru.talmefen.tadriver.nonmarket;

import java.util.HashMap;

class SpecialZonesInfo {
    int id;
    String title;
    HashMap<Integer, Tariff> tariffs;

    SpecialZonesInfo(int id, String title, HashMap<Integer, Tariff> tariffs) {
        this.id = id;
        this.title = title;
        this.tariffs = tariffs;
    }

    static class Tariff {
        int geometry_id;
        TDecimal enter_price;
        TDecimal distance_price;
        TDecimal pickup_price;
        TDecimal dropoff_price;

        Tariff(int geometry_id, TDecimal enter_price, TDecimal distance_price, TDecimal pickup_price, TDecimal dropoff_price) {
            this.geometry_id = geometry_id;
            this.enter_price = enter_price;
            this.distance_price = distance_price;
            this.pickup_price = pickup_price;
            this.dropoff_price = dropoff_price;
        }
    }
}
