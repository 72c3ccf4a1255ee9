// Part of the dispatch stand-in (not part of the app): the map tiles and the driving routes the app's maps
// ask for, served over HTTP on the stand-in's port (the settings tile_server and route_server point here).
// Tiles are plain; a route runs from point to point along the longitude, then along the latitude.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class Maps {
    static final String TILES = "/1/osm-map/", ROUTE = "/route/v1/driving/";
    private static final Pattern TILE = Pattern.compile("\\d+/\\d+/\\d+\\.png");
    /** km/h the routes are driven at. */
    private static final double SPEED = 30;
    private static byte[] tile;

    record Answer(String status, String type, byte[] body) {
    }

    /** The answer to GET path (query included), or null when the path is neither a tile nor a route. */
    static Answer get(String path) {
        if (path.startsWith(TILES) && TILE.matcher(path.substring(TILES.length())).matches())
            return new Answer("200 OK", "image/png", tile());
        if (!path.startsWith(ROUTE))
            return null;
        JsonObject answer = new JsonObject();
        try {
            answer.add("routes", route(path.substring(ROUTE.length()).split("\\?")[0]));
            answer.addProperty("code", "Ok");
            return new Answer("200 OK", "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            answer.addProperty("code", "InvalidQuery");
            return new Answer("400 Bad Request", "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static synchronized byte[] tile() {
        if (tile == null) {
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(0xEE, 0xEA, 0xDF));
            g.fillRect(0, 0, 256, 256);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            tile = png.toByteArray();
        }
        return tile;
    }

    /** One route through "lon,lat;lon,lat;…": its GeoJSON line, metres and seconds. */
    private static JsonArray route(String points) {
        JsonArray line = new JsonArray();
        double metres = 0, lon = 0, lat = 0;
        String[] p = points.split(";");
        if (p.length < 2)
            throw new IllegalArgumentException("a route needs two points");
        for (int i = 0; i < p.length; i++) {
            String[] c = p[i].split(",");
            double nextLon = Double.parseDouble(c[0]), nextLat = Double.parseDouble(c[1]);
            if (i > 0) {
                line.add(point(nextLon, lat));
                metres += distance(lat, lon, lat, nextLon) + distance(lat, nextLon, nextLat, nextLon);
            }
            line.add(point(nextLon, nextLat));
            lon = nextLon;
            lat = nextLat;
        }
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "LineString");
        geometry.add("coordinates", line);
        JsonObject route = new JsonObject();
        route.add("geometry", geometry);
        route.addProperty("distance", Math.round(metres * 10) / 10.0);
        route.addProperty("duration", Math.round(metres / (SPEED / 3.6) * 10) / 10.0);
        JsonArray routes = new JsonArray();
        routes.add(route);
        return routes;
    }

    private static JsonArray point(double lon, double lat) {
        JsonArray point = new JsonArray();
        point.add(lon);
        point.add(lat);
        return point;
    }

    /** Metres between two points on the sphere. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
