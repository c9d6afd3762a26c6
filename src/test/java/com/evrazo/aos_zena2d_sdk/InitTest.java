/*
 * Runs init once, then asserts that the SDK's ad ID equals playServices.id and that Config holds
 * the expected banner interval, 50 MiB cache size, bid refresh limit and integer coordinates.
 */
package com.evrazo.aos_zena2d_sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InitTest extends Harness {

    @Test
    public void initAppliesTheConfigAndReportsSuccess() {
        init();
        assertEquals(playServices.id, Zena2d.getInstance().getAdID());
        assertEquals(2000, Config.getBannerRollingInterval());
        assertEquals(50L * 1024 * 1024, Config.getCacheSizeByte());
        assertEquals(3, Config.getBidRefreshMax());
        assertEquals("integer", Config.getCoordinateAccuracy());
    }
}
