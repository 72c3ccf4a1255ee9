/*
 * Pins DistanceMatcher's mapping from seek-bar positions 0 to 29 to radius steps in metres and
 * back again, its closest-higher-step search and its text labels. Positions outside the series are
 * clamped to the first or last step.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The radius steps the settings' and the autotake's seek bars move through.
 */
@RunWith(RobolectricTestRunner.class)
public class DistanceMatcherTest {
    @Test
    public void positionsMapToTheStepsAndBackClampedToTheSeries() {
        // Positions below 0 fall back to the first step and positions from 29 up to the last, so
        // -1 gives 200 and 30 gives 15000.
        assertEquals(200, DistanceMatcher.match(-1));
        assertEquals(400, DistanceMatcher.match(2));
        assertEquals(1200, DistanceMatcher.match(9));
        assertEquals(15000, DistanceMatcher.match(29));
        assertEquals(15000, DistanceMatcher.match(30));
        for (int position = 0; position < 30; position++)
            assertEquals(position, DistanceMatcher.matchBack(DistanceMatcher.match(position)));
        // 1100 lies between step 8 (1000) and step 9 (1200), and matchBack only accepts an exact
        // step, so it returns -1.
        assertEquals(-1, DistanceMatcher.matchBack(1100));
    }

    @Test
    public void closestHigherStepIsAnIndex() {
        // The result is a step index, not a distance: 250 is above step 0's 200 and lands on index
        // 1, and anything past the last step's 15000 has no index and gives -1.
        assertEquals(0, DistanceMatcher.getClosestHigherDistance(0));
        assertEquals(1, DistanceMatcher.getClosestHigherDistance(250));
        assertEquals(8, DistanceMatcher.getClosestHigherDistance(1000));
        assertEquals(29, DistanceMatcher.getClosestHigherDistance(15000));
        assertEquals(-1, DistanceMatcher.getClosestHigherDistance(15001));
    }

    @Test
    public void labelsFollowThePositionClampedToTheList() {
        Context context = RuntimeEnvironment.getApplication();
        // Labels use Russian units and a decimal comma, and the position is clamped the same way
        // as in match: -1 reads as the first step and 40 as the last.
        assertEquals("200 м", DistanceMatcher.distanceToString(context, -1));
        assertEquals("1 км", DistanceMatcher.distanceToString(context, 8));
        assertEquals("2,5 км", DistanceMatcher.distanceToString(context, 14));
        assertEquals("15 км", DistanceMatcher.distanceToString(context, 40));
    }
}
