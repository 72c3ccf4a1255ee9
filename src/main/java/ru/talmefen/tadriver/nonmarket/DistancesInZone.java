package ru.talmefen.tadriver.nonmarket;

/**
 * Distance driven in one zone, in kilometres, the number of entries into it and the free
 * distance used there.
 */
class DistancesInZone {
    float distance;
    int entrance_count;
    float free_distance;

    DistancesInZone(float distance, int entrance_count, float free_distance) {
        this.distance = distance;
        this.entrance_count = entrance_count;
        this.free_distance = free_distance;
    }

    /**
     * "count:distance:free", the part of an Order distances entry after the zone id.
     */
    @Override
    public String toString() {
        return entrance_count + ":" + distance + ":" + free_distance;
    }
}
