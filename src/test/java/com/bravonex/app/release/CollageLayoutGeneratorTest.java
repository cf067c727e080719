/*
 * Checks that CollageLayoutGenerator splits a 100 x 100 square into n regions for every n from 2
 * to 9, each region of positive size, lying inside the square, with areas adding up to the whole
 * square.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollageLayoutGeneratorTest {
    @Test
    public void regionsTileTheSquare() {
        // splitRegions is called with 0 for every n, so only the region count varies between
        // rounds.
        for (int n = 2; n <= 9; n++) {
            List<GridShape> regions = new CollageLayoutGenerator(n).splitRegions(0);
            assertEquals(n, regions.size());
            float area = 0;
            for (GridShape r : regions) {
                assertTrue(r.shapeWidth > 0 && r.shapeHeight > 0);
                // Each bound gets 0.01 of slack, so float rounding at an edge (an x of -0.004,
                // say) still passes.
                assertTrue(r.shapeX >= -0.01f && r.shapeY >= -0.01f);
                assertTrue(r.shapeX + r.shapeWidth <= 100.01f && r.shapeY + r.shapeHeight <= 100.01f);
                area += r.shapeWidth * r.shapeHeight;
            }
            // The areas must add up to 100 x 100 = 10000, within 1 to absorb float error summed
            // over up to 9 regions.
            assertEquals(10000f, area, 1f);
        }
    }
}
