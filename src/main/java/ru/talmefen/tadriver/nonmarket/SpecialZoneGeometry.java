/*
 * Holds one special zone's id, update timestamp, title and geometry, parsing the geometry string
 * into a TAGeometry on construction.
 */
package ru.talmefen.tadriver.nonmarket;

import com.google.gson.annotations.Expose;

class SpecialZoneGeometry {
    @Expose
    int id;
    @Expose
    long timestamp;
    @Expose
    String title; // TODO: убедиться, что это необходимо
    @Expose
    TAGeometry zone_geometry;

    SpecialZoneGeometry(int id, long timestamp, String title, String zone_geometry) {
        this.id = id;
        this.timestamp = timestamp;
        this.title = title;
        this.zone_geometry = new TAGeometry(zone_geometry);
    }
}
