/*
 * Checks that ListenerManager keeps network results that arrive while no listener is registered
 * for their type, and hands each one over when a listener of that type is added.
 */
package com.evrazo.aos_zena2d_sdk;

import static org.junit.Assert.assertEquals;

import com.evrazo.aos_zena2d_sdk.listener.IListenerNetwork;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ListenerManagerTest extends Harness {
    private final List<String> replies = new ArrayList<>();

    private IListenerNetwork recorder(final String name) {
        return new IListenerNetwork() {
            public void onSuccess(int product, String medID, String response) { replies.add(name + " " + response); }
            public void onError(int product, String medID, String response) { replies.add(name + " error"); }
        };
    }

    /**
     * Reads the private responseList by reflection to count the results still waiting; a missing
     * field fails the test as an AssertionError.
     */
    private int buffered() {
        try {
            java.lang.reflect.Field field = ListenerManager.class.getDeclaredField("responseList");
            field.setAccessible(true);
            return ((List<?>) field.get(ListenerManager.getInstance())).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aResultWithNoListenerWaitsForTheOneThatRegistersLater() {
        Network.getInstance().reqPutAddress("id-1", "0xA", ListenerManager.NetworkType.PUT_ADDRESS);
        Network.getInstance().reqAddressCount("0xA", ListenerManager.NetworkType.ADDRESS_COUNT);
        idleUntil(() -> buffered() == 2);

        // Adding the ADDRESS_COUNT listener delivers only its own buffered reply, and the
        // PUT_ADDRESS result waits until its listener is added.
        ListenerManager.getInstance().addListener(ListenerManager.NetworkType.ADDRESS_COUNT, recorder("count"));
        assertEquals(List.of("count {\"Error\":\"SUCCESS\",\"Count\":1}"), replies);
        ListenerManager.getInstance().addListener(ListenerManager.NetworkType.PUT_ADDRESS, recorder("put"));
        assertEquals("put {\"Error\":\"SUCCESS\"}", replies.get(1));
        assertEquals(2, replies.size());
    }
}
