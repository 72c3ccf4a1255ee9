package ru.talmefen.tadriver.nonmarket;

import java.util.ArrayList;

/**
 * The permits the dispatcher asks photos for, each with the photos to take in order.
 */
class PermitRequests extends ArrayList<PermitRequests.PermitRequest> {
    static class PermitRequest {
        final long id;
        final String title;
        /**
         * Why the previous photos were refused; "" when they were not.
         */
        final String error;
        final ArrayList<Photo> photos = new ArrayList<>();

        PermitRequest(long id, String title, String error) {
            this.id = id;
            this.title = title;
            this.error = error;
        }
    }

    static class Photo {
        final long id;
        final String title;
        final boolean isBackCameraUsed;

        Photo(long id, String title, boolean isBackCameraUsed) {
            this.id = id;
            this.title = title;
            this.isBackCameraUsed = isBackCameraUsed;
        }
    }

    /**
     * The index of the permit with this id, or -1.
     */
    int findRequestById(long id) {
        for (int i = 0; i < size(); i++) {
            if (get(i).id == id) return i;
        }
        return -1;
    }

    /**
     * The index of the photo with this id within the permit at permitIndex, or -1, also for a
     * permitIndex of -1.
     */
    int findPhotoById(int permitIndex, long id) {
        if (permitIndex < 0 || permitIndex >= size()) return -1;
        ArrayList<Photo> photos = get(permitIndex).photos;
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).id == id) return i;
        }
        return -1;
    }
}
