// Part of the dispatch stand-in (not part of the app): the zonal grid tariffs of data.json's "zonal_grids", the
// fixed prices of transfers between special zones (zone 0: outside every special zone) that a tariff names by
// zonal_grid_id, as GridTariffManager asks for them.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class ZonalGrids {
    /** get_zonal_tariffs <grid_id> <timestamp> → zonal_tariffs <grid_id> <timestamp> <from,to,price;…>, null for an unknown grid. */
    static String answer(JsonArray grids, String[] args) {
        for (JsonElement g : grids) {
            JsonObject grid = g.getAsJsonObject();
            if (!grid.get("id").getAsString().equals(args[1]))
                continue;
            StringBuilder prices = new StringBuilder();
            for (JsonElement p : grid.getAsJsonArray("prices")) {
                JsonObject price = p.getAsJsonObject();
                prices.append(price.get("from").getAsInt()).append(',').append(price.get("to").getAsInt()).append(',')
                        .append(price.get("price").getAsString()).append(';');
            }
            return "zonal_tariffs " + args[1] + " " + args[2] + " " + prices;
        }
        return null;
    }
}
