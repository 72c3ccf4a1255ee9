package ru.talmefen.tadriver.nonmarket;

/**
 * One address of an order. lat and lon of 0 mean the address has no coordinates.
 */
public class Address {
    private final String address;
    double lat;
    double lon;
    /**
     * 1 when the coordinates are exact.
     */
    int precision;
    /**
     * 1 when the address waits for a correction by the driver; race_id names its voice record.
     */
    int need_correction;
    long race_id;

    Address(String address, int need_correction, long race_id) {
        this.address = address;
        this.need_correction = need_correction;
        this.race_id = race_id;
    }

    String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return address;
    }
}
