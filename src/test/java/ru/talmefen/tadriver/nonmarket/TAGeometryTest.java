package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TAGeometryTest {
    @Test
    public void inContourTellsInsideFromOutside() {
        // An L shape: a bar along the bottom and one up the left side.
        TAGeometry l = new TAGeometry("0,0;4,0;4,1;1,1;1,4;0,4");
        assertTrue(l.inContour(new TAMapPoint(3, 0.5)));
        assertTrue(l.inContour(new TAMapPoint(0.5, 3)));
        assertFalse(l.inContour(new TAMapPoint(3, 3)));     // in the notch, inside the bounding box
        assertFalse(l.inContour(new TAMapPoint(5, 0.5)));   // beyond the bounding box
    }
}
