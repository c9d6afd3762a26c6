/*
 * Feeds results straight into ListenerManager.onListener and checks the host callback each one
 * produces, as Harness records it. Failures of AD_CONFIG give onInit false, AD_BID and
 * AD_IMPRESSION give onReady false, AD_REQ gives onCreate or onReady false depending on the stored
 * bid, AD_CLICK and AD_VIDEOWATCH give onError, and SUCCESS on AD_IMPRESSION gives nothing.
 */
package com.evrazo.aos_zena2d_sdk;

import static org.junit.Assert.assertEquals;

import com.evrazo.aos_zena2d_sdk.ListenerManager.NetworkType;

import org.junit.Test;

public class ErrorRoutingTest extends Harness {

    /**
     * Clears events first and joins what the one call adds with "|", so an empty result means no
     * callback; media id m and success true are fixed.
     */
    private String route(NetworkType type, int product, String response) {
        events.clear();
        ListenerManager.getInstance().onListener(type, product, "m", response, true);
        return String.join("|", events);
    }

    @Test
    public void eachResultCodeReachesTheHostAsZena2dRoutesIt() {
        init();
        String fail = "{\"Error\":\"%s\"}";
        assertEquals("onInit false UNKNOWN", route(NetworkType.AD_CONFIG, -2, String.format(fail, "UNKNOWN")));
        assertEquals("onReady 1 false UNKNOWN_MEDID", route(NetworkType.AD_BID, 1, String.format(fail, "UNKNOWN_MEDID")));
        assertEquals("onReady 2 false AD_DISABLED", route(NetworkType.AD_BID, 2, String.format(fail, "AD_DISABLED")));
        assertEquals("onReady 0 false EXCEEDED_IMPRESSION", route(NetworkType.AD_IMPRESSION, 0, String.format(fail, "EXCEEDED_IMPRESSION")));
        assertEquals("onCreate 1 false AD_EXPIRED", route(NetworkType.AD_REQ, 1, String.format(fail, "AD_EXPIRED")));
        assertEquals("onError 1 IS_BLOCKED {\"Error\":\"IS_BLOCKED\"}", route(NetworkType.AD_CLICK, 1, String.format(fail, "IS_BLOCKED")));
        // A null response is reported as RESPONSE_ERROR with an empty message.
        assertEquals("onError 2 RESPONSE_ERROR ", route(NetworkType.AD_VIDEOWATCH, 2, null));
        assertEquals("", route(NetworkType.AD_IMPRESSION, 0, "{\"Error\":\"SUCCESS\"}"));
    }

    @Test
    public void aFailedRequestOfAManualBidFailsItsCreate() {
        init();
        // The BidInfoObj stored for the product decides the routing: built with false, an AD_REQ
        // failure gives onCreate; built with true, it gives onReady.
        BidManager.getInstance().addBidInfo(1, new BidInfoObj("m", 1, false));
        assertEquals("onCreate 1 false UNKNOWN", route(NetworkType.AD_REQ, 1, "{\"Error\":\"UNKNOWN\"}"));
        BidManager.getInstance().addBidInfo(0, new BidInfoObj("m", 0, true));
        assertEquals("onReady 0 false UNKNOWN", route(NetworkType.AD_REQ, 0, "{\"Error\":\"UNKNOWN\"}"));
    }
}
