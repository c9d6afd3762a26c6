/*
 * Calls Network's account requests against the AdServer and checks the raw responses handed to
 * IListenerNetwork listeners, one per NetworkType, and that an empty eth path sends nothing. reply
 * waits for the first line tagged with a type and strips the tag, so each answer is matched
 * regardless of arrival order.
 */
package com.evrazo.aos_zena2d_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrazo.aos_zena2d_sdk.listener.IListenerNetwork;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EthTest extends Harness {
    /**
     * Filled by listener callbacks while the test thread scans it, hence the copy-on-write list.
     */
    private final List<String> replies = new CopyOnWriteArrayList<>();

    private void listen(final ListenerManager.NetworkType type) {
        ListenerManager.getInstance().addListener(type, new IListenerNetwork() {
            public void onSuccess(int product, String medID, String response) { replies.add(type + " " + response); }
            public void onError(int product, String medID, String response) { replies.add(type + " error " + response); }
        });
    }

    private String reply(ListenerManager.NetworkType type) {
        idleUntil(() -> replies.stream().anyMatch(r -> r.startsWith(type + " ")));
        // Lines are the type name, a space and the response, or "error " then the response, so
        // cutting name length plus one leaves e.g. "{\"Error\":\"SUCCESS\"}" or "error ...".
        for (String r : replies) if (r.startsWith(type + " ")) return r.substring(type.toString().length() + 1);
        throw new AssertionError("no reply for " + type);
    }

    @Test
    public void accountCallsReachTheHostsListeners() {
        init();
        // Every type has a listener, so a response routed to the wrong type leaves its own reply
        // missing and that wait fails.
        for (ListenerManager.NetworkType type : ListenerManager.NetworkType.values()) listen(type);
        String adID = Zena2d.getInstance().getAdID();
        Network network = Network.getInstance();
        assertTrue(network.reqPutAddress(adID, "0xBEEF", ListenerManager.NetworkType.PUT_ADDRESS));
        assertEquals("{\"Error\":\"SUCCESS\"}", reply(ListenerManager.NetworkType.PUT_ADDRESS));
        // The expected answers follow from the earlier calls: once PUT_ADDRESS stores 0xBEEF, its
        // count is 1 and MYINFO shows it with 0 points, so withdrawing 1 gives NOTENOUGH_POINT.
        network.reqAddressCount("0xBEEF", ListenerManager.NetworkType.ADDRESS_COUNT);
        assertEquals("{\"Error\":\"SUCCESS\",\"Count\":1}", reply(ListenerManager.NetworkType.ADDRESS_COUNT));
        network.reqGetMyInfo(adID, ListenerManager.NetworkType.GET_MYINFO);
        assertEquals("{\"Error\":\"SUCCESS\",\"Address\":\"0xBEEF\",\"Point\":0}", reply(ListenerManager.NetworkType.GET_MYINFO));
        network.reqWithDraw(adID, "1", ListenerManager.NetworkType.WITH_DRAW);
        assertEquals("{\"Error\":\"NOTENOUGH_POINT\"}", reply(ListenerManager.NetworkType.WITH_DRAW));
    }

    @Test
    public void anEmptyEthPathSendsNothing() {
        // No init is needed because both calls must return false before anything is sent.
        Config.setEthPath("");
        assertFalse(Network.getInstance().reqGetMyInfo("id", ListenerManager.NetworkType.GET_MYINFO));
        assertFalse(Network.getInstance().reqWithDraw("id", "1", ListenerManager.NetworkType.WITH_DRAW));
        assertEquals(0, server.requests.size());
    }
}
