/*
 * Drives an interstitial ad from ready to close. The show helper readies the ad, waits for its
 * ready event, lets createAd start the Interstitial screen and builds that screen from the started
 * intent. The first test taps inside the image and expects the store link, a reward and a close by
 * the button. The second sets the reward to zero, releases a tap outside the image first, and
 * closes with back.
 */
package com.evrazo.aos_zena2d_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InterstitialTest extends Harness {

    /**
     * The screen is built from the very intent the SDK started, so it receives the same extras a
     * real launch would carry.
     */
    private Interstitial show() {
        init();
        Zena2d.getInstance().readyAd(Zena2d.INTERSTITIAL, "interstitial-1");
        await("onReady 1 true ");
        Zena2d.getInstance().createAd(Zena2d.INTERSTITIAL);
        Intent intent = nextStarted();
        assertEquals(Interstitial.class.getName(), intent.getComponent().getClassName());
        Interstitial screen = Robolectric.buildActivity(Interstitial.class, intent).setup().get();
        assertTrue(events.contains("onCreate 1 true "));
        return screen;
    }

    private ImageView image(Interstitial screen) {
        return find(screen.getWindow().getDecorView(), ImageView.class);
    }

    @Test
    public void aTapInsideClicksThroughAndPaysTheReward() {
        Interstitial screen = show();
        assertNotNull(image(screen).getDrawable());
        // The impression is reported asynchronously, so the test waits for the count to reach one
        // before asserting on it.
        idleUntil(() -> count("/ad/v1/CONSUMER_AD_IMPRESSION") == 1);
        assertEquals(1, count("/ad/v1/CONSUMER_AD_IMPRESSION"));

        tap(image(screen), 10, 10);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/details?id=com.example.game", view.getDataString());
        await("onReward 1 ETH 10");

        tap(find(screen.getWindow().getDecorView(), Button.class), 5, 5);
        assertTrue(events.contains("onClose 1 interstitial-1"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noRewardForZeroAndNoClickForAReleaseOutside() {
        // With Rewards set to 0 for interstitial-a, a click-through must not produce any onReward.
        server.data.setProperty("ad.interstitial-a.Rewards", "0");
        Interstitial screen = show();
        // At x = -5 the release lies left of the image, so no activity may start; the tap at (10,
        // 10) that follows does start one.
        tap(image(screen), -5, 10);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        tap(image(screen), 10, 10);
        nextStarted();
        idleUntil(() -> count("/ad/v3/CONSUMER_AD_CLICK") == 1);
        // Waits a further 300 ms on a condition that never holds, so a late onReward would have
        // time to show up before the check.
        idleUntil(() -> false, 300);
        assertFalse(events.stream().anyMatch(e -> e.startsWith("onReward")));

        screen.onBackPressed();
        assertTrue(events.contains("onClose 1 interstitial-1"));
    }
}
