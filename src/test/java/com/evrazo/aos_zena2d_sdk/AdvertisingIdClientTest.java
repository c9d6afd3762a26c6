/*
 * Checks the advertising-id lookup against Harness's Play-services binding, here with limited
 * tracking on: a read returns the service's id and flag on the main thread, an unbindable action
 * yields an exception, and init reports failure without an id. Results from both listener methods
 * go into one list in arrival order.
 */
package com.evrazo.aos_zena2d_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class AdvertisingIdClientTest extends Harness {
    private final List<Object> results = new ArrayList<>();
    private final AdvertisingIdClient.Listener idListener = new AdvertisingIdClient.Listener() {
        public void onAdvertisingIdClientFinish(AdvertisingIdClient.AdInfo adInfo) {
            // Both callbacks assert the main looper, so a delivery from the worker thread fails
            // the test.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(adInfo);
        }

        public void onAdvertisingIdClientFail(Exception e) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(e);
        }
    };

    /**
     * Overrides Harness so playServices reports limited tracking in every test here.
     */
    @Override
    protected boolean limitAdTracking() {
        return true;
    }

    @Test
    public void idAndFlagComeFromTheServiceOnTheMainThread() {
        AdvertisingIdClient.getAdvertisingId(activity, idListener);
        idleUntil(() -> !results.isEmpty());
        AdvertisingIdClient.AdInfo info = (AdvertisingIdClient.AdInfo) results.get(0);
        assertEquals(playServices.id, info.getId());
        assertTrue(info.isLimitAdTrackingEnabled());
    }

    @Test
    public void noServiceFails() {
        // Makes the bind fail, so getAdvertisingId takes its not-bound path.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(AdvertisingIdClient.ACTION);
        AdvertisingIdClient.getAdvertisingId(activity, idListener);
        idleUntil(() -> !results.isEmpty());
        assertNotNull((Exception) results.get(0));
    }

    @Test
    public void limitedTrackingFailsInitWithoutAnId() {
        Zena2d.getInstance().init(activity, listener);
        // Harness's record of onInit(false, "no adid").
        await("onInit false no adid");
        assertEquals(null, Zena2d.getInstance().getAdID());
    }
}
