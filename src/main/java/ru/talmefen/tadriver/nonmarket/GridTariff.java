package ru.talmefen.tadriver.nonmarket;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Fixed prices of trips between pairs of special zones, read from "from,to,price;..." entries.
 * Entries that do not parse are skipped.
 */
class GridTariff {
    private final HashMap<String, Float> prices = new HashMap<>();
    private final HashSet<Integer> zone_ids = new HashSet<>();

    GridTariff(String source) {
        for (String entry : source.split(";")) {
            String[] parts = entry.split(",");
            if (parts.length != 3) continue;
            try {
                int from = Integer.parseInt(parts[0]);
                int to = Integer.parseInt(parts[1]);
                prices.put(from + ":" + to, Float.parseFloat(parts[2]));
                zone_ids.add(from);
                zone_ids.add(to);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * The price from zone from to zone to, multiplied by ratio.
     */
    float getPrice(int from, int to, float ratio) {
        Float price = prices.get(from + ":" + to);
        if (price == null) {
            throw new IllegalArgumentException("No grid price from zone " + from + " to zone " + to);
        }
        return price * ratio;
    }

    HashSet<Integer> getZone_ids() {
        return zone_ids;
    }
}
