package ru.talmefen.tadriver.nonmarket;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fetches grid tariffs from the dispatch server and keeps them by grid id and timestamp. The
 * request is "get_zonal_tariffs <grid_id> <timestamp>", the answer
 * "<seq> zonal_tariffs <grid_id> <timestamp> <from,to,price;...>".
 */
class GridTariffManager {
    interface Callbacks {
        void sendMessage(String command);

        /**
         * The tariff for the order with this driver_order_id has arrived.
         */
        void onTariff(String driverOrderId, GridTariff tariff);
    }

    private final Callbacks callbacks;
    private final HashMap<String, GridTariff> tariffs = new HashMap<>();
    private final HashMap<String, ArrayList<String>> waitingOrders = new HashMap<>();

    GridTariffManager(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    void getTariff(String driverOrderId, long gridId, long timestamp) {
        String key = gridId + " " + timestamp;
        GridTariff tariff = tariffs.get(key);
        if (tariff != null) {
            callbacks.onTariff(driverOrderId, tariff);
            return;
        }
        ArrayList<String> waiting = waitingOrders.get(key);
        if (waiting == null) {
            waiting = new ArrayList<>();
            waitingOrders.put(key, waiting);
        }
        waiting.add(driverOrderId);
        callbacks.sendMessage("get_zonal_tariffs " + key);
    }

    /**
     * Takes a zonal_tariffs line and hands the tariff to every order waiting for it.
     */
    void onTariffs(String line) {
        String[] parts = line.split(" ");
        if (parts.length < 5) return;
        String key = parts[2] + " " + parts[3];
        GridTariff tariff = new GridTariff(parts[4]);
        tariffs.put(key, tariff);
        ArrayList<String> waiting = waitingOrders.remove(key);
        if (waiting != null) {
            for (String driverOrderId : waiting) {
                callbacks.onTariff(driverOrderId, tariff);
            }
        }
    }
}
