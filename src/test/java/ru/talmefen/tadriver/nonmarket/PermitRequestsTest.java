/*
 * Checks the two index lookups of PermitRequests. A request is found at its position in add order,
 * and a photo is found within the request at a given position. Both return -1 for an unknown id,
 * for a photo that belongs to another request, and for a request position outside the list.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The lookups the photo screen steps through the permits with.
 */
public class PermitRequestsTest {
    @Test
    public void findsPermitsAndTheirPhotosByIdAndMinusOneOtherwise() {
        PermitRequests requests = new PermitRequests();
        PermitRequests.PermitRequest car = new PermitRequests.PermitRequest(7, "car", "");
        car.photos.add(new PermitRequests.Photo(71, "front", true));
        car.photos.add(new PermitRequests.Photo(72, "inside", true));
        PermitRequests.PermitRequest driver = new PermitRequests.PermitRequest(9, "driver", "blurred");
        driver.photos.add(new PermitRequests.Photo(91, "face", false));
        requests.add(car);
        requests.add(driver);

        // Id 9 was added second, so its index is 1. No request has id 0.
        assertEquals(1, requests.findRequestById(9));
        assertEquals(-1, requests.findRequestById(0));
        assertEquals(1, requests.findPhotoById(0, 72));
        assertEquals(0, requests.findPhotoById(1, 91));
        // Photo 71 exists only under request 0, so searching request 1 for it fails just as the
        // out-of-range positions -1 and 2 do below.
        assertEquals(-1, requests.findPhotoById(1, 71));
        assertEquals(-1, requests.findPhotoById(-1, 71));
        assertEquals(-1, requests.findPhotoById(2, 71));
    }
}
