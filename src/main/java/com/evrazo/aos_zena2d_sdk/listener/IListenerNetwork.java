package com.evrazo.aos_zena2d_sdk.listener;

/**
 * Result of one server call, handed on by ListenerManager for the NetworkType it was registered for.
 */
public interface IListenerNetwork {
    void onSuccess(int product, String medID, String response);
    void onError(int product, String medID, String response);
}
