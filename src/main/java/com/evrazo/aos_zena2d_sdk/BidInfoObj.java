/*
 * Holds one bid for a product and media ID: the bid JSON, and the file names, billing type and
 * Reward flag taken from it. loadCount counts this bid's images. plusLoadCount returns true once
 * the count reaches the number of files, for example on the third call with 3 files.
 * minusLoadCount returns true once the count falls to 0 or below, and Banner then drops the bid.
 * plusLoadCount reads fileNames, which only setBidInfo assigns.
 */
package com.evrazo.aos_zena2d_sdk;

import java.util.ArrayList;

import org.json.JSONObject;

class BidInfoObj {
    /**
     * The -2 default is always replaced by the constructor's argument.
     */
    private int product = -2;
    private int loadCount = 0;
    private String medID;
    private ArrayList<String> fileNames;
    private JSONObject bidInfo;

    private boolean isReady = false;
    private boolean isReq = false;
    private boolean isAuto = false;
    private boolean isImpression = false;
    private boolean isEth = false;
    private String billingType;

    BidInfoObj( final String medID, final int product, final boolean isAuto ) {
        this.medID = medID;
        this.product = product;
        this.isAuto = isAuto;
    }

    boolean plusLoadCount() {
        loadCount++;
        return fileNames.size() <= loadCount;
    }

    boolean minusLoadCount() {
        loadCount--;
        return loadCount <= 0;
    }

    int getProduct() { return product; }

    int getLoadCount() {
        return loadCount;
    }

    String getMedID() {
        return medID;
    }

    ArrayList<String> getFileNames() {
        return fileNames;
    }

    String getBillingType() { return billingType; }

    JSONObject getBidInfo() {
        return bidInfo;
    }

    void setBidInfo(JSONObject bidInfo) {
        this.bidInfo = bidInfo;
        // fileNames comes from "MatNames", and getEth reports the "Reward" value.
        fileNames = Util.JsonObjectGetArrayList( bidInfo, "MatNames" );
        billingType = Util.getValueStr( bidInfo, "BillingType" );
        isEth = Util.getValueBoolean( bidInfo, "Reward" );
    }

    boolean getReady() {
        return isReady;
    }

    void setReady() {
        isReady = true;
    }

    boolean getReq() {
        return isReq;
    }

    void setReq( boolean isReq ) {
        this.isReq = isReq;
    }

    boolean getAuto() {
        return isAuto;
    }

    void setAuto( boolean isAuto ) {
        this.isAuto = isAuto;
    }

    boolean getImpression() {
        return isImpression;
    }

    void setImpression(boolean isImpression) {
        this.isImpression = isImpression;
    }

    boolean getEth() {
        return isEth;
    }

    void setEth(boolean eth) {
        isEth = eth;
    }
}
