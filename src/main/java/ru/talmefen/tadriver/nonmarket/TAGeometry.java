/*
 * Parses a semicolon-separated list of "longitude,latitude" pairs into a point list and a bounding
 * box, then answers whether a map point lies inside the contour they describe. Only the source
 * string is stored as a serialized field. The constructor rebuilds the point list and the box from
 * it, and the Gson deserializer also goes through that constructor, so every instance is ready for
 * inContour once it is created.
 */
package ru.talmefen.tadriver.nonmarket;

import android.graphics.RectF;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

class TAGeometry {
    /**
     * Reads only "geometry_str" and calls the constructor, so the transient list and box are built
     * rather than left unset.
     */
    static JsonDeserializer<TAGeometry> deserializer = (json, type, context) -> {
        JsonObject o = json.getAsJsonObject();
        return new TAGeometry(o.get("geometry_str").getAsString());
    };

    transient ArrayList<GeoPoint> geometry;
    private final String geometry_str;
    private transient RectF boundingBox;

    TAGeometry(String g) {
        geometry_str = g;
        createFromString();
    }

    private void createFromString() {
        geometry = new ArrayList<>();
        // The box starts inverted (left 180, right -180, top -90, bottom 90), so the first parsed
        // point replaces every edge; top ends as the largest latitude, bottom the smallest. With
        // no points the box stays inverted and inContour rejects every point.
        boundingBox = new RectF(180, -90, -180, 90);

        if (geometry_str != null && !geometry_str.trim().equals("")) {
            String[] str_points = geometry_str.split(";");

            // A NumberFormatException stops parsing at the bad pair but keeps the points read
            // before it, e.g. "1,2;x,3;4,5" yields one point.
            try {
                for (String str_p : str_points) {
                    String[] p = str_p.split(",");
                    float lon = Float.parseFloat(p[0]);
                    float lat = Float.parseFloat(p[1]);
                    // Pairs are longitude first, while GeoPoint takes latitude first, hence the
                    // swapped order.
                    geometry.add(new GeoPoint(lat, lon));

                    if (lon < boundingBox.left)
                        boundingBox.left = lon;
                    if (lon > boundingBox.right)
                        boundingBox.right = lon;
                    if (lat < boundingBox.bottom)
                        boundingBox.bottom = lat;
                    if (lat > boundingBox.top)
                        boundingBox.top = lat;
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    private double[] getX() {
        double[] r = new double[geometry.size()];
        for (int i = 0; i < geometry.size(); i++)
            r[i] = geometry.get(i).getLongitude();

        return r;
    }

    private double[] getY() {
        double[] r = new double[geometry.size()];
        for (int i = 0; i < geometry.size(); i++)
            r[i] = geometry.get(i).getLatitude();

        return r;
    }


    // ray casting point-in-polygon test, with a bounding box pre-check
    boolean inContour(TAMapPoint p) {
        boolean result = false;
        // p.x is compared as a longitude and p.y as a latitude, matching how the box was filled.
        if (p.x < boundingBox.left || p.x > boundingBox.right || p.y < boundingBox.bottom || p.y > boundingBox.top)
            return false;

        int polySides = geometry.size();
        double[] xp = getX();
        double[] yp = getY();
        double x = p.x;
        double y = p.y;

        // j trails i by one and starts at the last vertex, so each pass tests the edge from vertex
        // j to vertex i, and the first pass closes the ring.
        for (int i = 0, j = polySides - 1; i < polySides; j = i++) {
            //checking each...
            if (((yp[i] <= y) && (y < yp[j])) || ((yp[j] <= y) && (y < yp[i]))) { //there could be right crossings - add one in this case
                // The half-open test above never passes for a horizontal edge, so yp[j] - yp[i] is
                // never zero here. This computes the edge's longitude at the point's latitude and
                // toggles when the point lies west of it. Example: for the square 0..10 and the
                // point (5,5), only the edges at x 0 and 10 qualify, 5 < 10 toggles once, so the
                // point is inside.
                if (x < (xp[j] - xp[i]) * (y - yp[i]) / (yp[j] - yp[i]) + xp[i]) {
                    result = !result;
                }
            }
        }

        //Yes: an odd number of edges cut the ray - it could be 1,3,5,7 etc
        //No: an even number of edges cut the ray - it could be 0,2,4,6 etc
        return result;
    }


    public String toString() {
        return geometry_str;
    }
}
