/*
 * Checks ImagePreviewsAdapter's attachment limits. addItem returns the new item's index, or an
 * ERROR_ constant when the file's Uri is already held, when the total size would pass 50 MB, or
 * when a sixth item is added; removing an item frees both its slot and its size.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The limits of the feedback attachments.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewsAdapterTest {
    private final ImagePreviewsAdapter adapter = new ImagePreviewsAdapter(RuntimeEnvironment.getApplication(),
            new ImagePreviewsAdapter.PreviewCallbacks() {
                @Override
                public void onOpen(ImagePreviewsAdapter.ThumbnailInfo item) {
                }

                @Override
                public void onRemove(ImagePreviewsAdapter.ThumbnailInfo item) {
                }
            });

    /**
     * Each n gives its own Uri and name, so adding the same n twice is what makes a duplicate.
     */
    private int add(int n, long size) {
        return adapter.addItem(Uri.parse("file:///f" + n), "f" + n, size);
    }

    @Test
    public void takesFiveDistinctFilesOfFiftyMegabytesTogether() {
        long mb = 1024 * 1024;
        assertEquals(0, add(0, 30 * mb));
        assertEquals(ImagePreviewsAdapter.ERROR_DUPLICATE, add(0, 1));
        // 30 MB is already held, so 20 MB plus one byte passes the 50 MB total by one byte, while
        // exactly 20 MB fits.
        assertEquals(ImagePreviewsAdapter.ERROR_TOO_LARGE, add(1, 20 * mb + 1));
        assertEquals(1, add(1, 20 * mb));
        for (int i = 2; i < 5; i++)
            assertEquals(i, add(i, 0));
        assertEquals(ImagePreviewsAdapter.ERROR_TOO_MANY, add(5, 0));

        // Removing the 30 MB item leaves four items and 20 MB, so a new 30 MB file reaches exactly
        // 50 MB and takes index 4.
        adapter.removeItem(adapter.getItems().get(0));
        assertEquals(4, add(5, 30 * mb));
        assertEquals(5, adapter.getItemCount());
    }
}
