/*
 * Covers small SDK calls. The loading dialog is shown once at a time, clearBid forgets readied
 * ads, and the Util helpers for hits, IDs, coordinate strings, masking, pattern filtering, sorting
 * and JSON lookups return the values asserted here.
 */
package com.evrazo.aos_zena2d_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.graphics.Rect;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmallCallsTest extends Harness {

    @Test
    public void oneLoadingDialogAtATime() {
        init();
        Zena2d.getInstance().startDialog(activity);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Zena2d.getInstance().startDialog(activity);
        // A second startDialog while one is showing creates no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        Zena2d.getInstance().stopDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void clearBidDropsTheReadyAds() {
        init();
        Zena2d.getInstance().readyAd(Zena2d.INTERSTITIAL, "interstitial-1");
        await("onReady 1 true ");
        Zena2d.getInstance().clearBid();
        assertFalse(Zena2d.getInstance().isReadyAd(Zena2d.INTERSTITIAL));
        assertNull(BidManager.getInstance().getBidInfo(Zena2d.INTERSTITIAL, false));
    }

    @Test
    public void utilHelpers() {
        Rect rect = new Rect(100, 0, 300, 50);
        assertTrue(Util.isHit(50, 10, rect));
        assertFalse(Util.isHit(200, 10, rect));
        assertFalse(Util.isHit(0, 10, rect));
        assertNotEquals(Util.getUniqueId(), Util.getUniqueId());

        // In integer mode each coordinate is truncated (12.36 → 12, 3.9 → 3); in DECIMAL mode it
        // is rounded to one place (12.36 → 12.4).
        assertEquals("12,3", Util.posToStr(12.36f, 3.9f));
        Config.setCoordinateAccuracy(Config.DECIMAL);
        assertEquals("12.4,3.9", Util.posToStr(12.36f, 3.9f));

        // true masks the first 3 characters, false masks the last 3.
        assertEquals("***def", Util.strToAsterisk("abcdef", 3, true));
        assertEquals("abc***", Util.strToAsterisk("abcdef", 3, false));
        // Only the characters matching the pattern are kept, here the digits of a1b2c3.
        assertEquals("123", Util.strToRegex("a1b2c3", "\\d"));

        Map<String, Integer> map = new HashMap<>();
        map.put("a", 1);
        map.put("b", 3);
        map.put("c", 2);
        // Keys come out by descending value: b=3, c=2, a=1.
        assertEquals(List.of("b", "c", "a"), new ArrayList<>(Util.sortByValues(map).keySet()));
        // Index 1 of a one-element MatNames array gives null rather than an exception.
        assertNull(Util.getValueStr(Util.strToJson("{\"MatNames\":[\"x\"]}"), "MatNames", 1));
    }
}
