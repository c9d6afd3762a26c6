/*
 * One network result kept as its NetworkType, product code, media id, response text and success
 * flag, all set only by the constructor and read through package-private getters.
 */
package com.evrazo.aos_zena2d_sdk;

/**
 * One network result that ListenerManager keeps until a listener for its type is registered.
 */
class NetworkResObj {
    private ListenerManager.NetworkType type;
    private int product;
    private String medID;
    private String message;
    private boolean success;

    NetworkResObj( ListenerManager.NetworkType type, int product, String medID, String message, boolean success ) {
        this.type = type;
        this.product = product;
        this.medID = medID;
        this.message = message;
        this.success = success;
    }

    ListenerManager.NetworkType getType() { return type; }

    int getProduct() { return product; }

    String getMedID() { return medID; }

    String getMessage() { return message; }

    boolean isSuccess() { return success; }
}
