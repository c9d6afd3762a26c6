/*
 * Callbacks through which the SDK reports its init result, ad success or error, creation,
 * readiness, close with media id, and reward amount to the host app.
 */
package com.evrazo.aos_zena2d_sdk.listener;

public interface IListenerZena2d {
    void onInit(Boolean success, String msg);

    void onSuccess(int type_ad, String mediaId, String msg);
    void onError(int type_ad, String error, String msg);

    void onCreate(int type_ad, Boolean success, String msg);
    void onReady(int type_ad, Boolean success, String msg);
    void onClose(int type_ad, String mediaId);
    void onReward(int type_ad, String reward, int amount);

}
