package ru.talmefen.tadriver.nonmarket;

/**
 * A point on the map: x is the longitude, y the latitude.
 */
class TAMapPoint {
    final double x;
    final double y;

    TAMapPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
