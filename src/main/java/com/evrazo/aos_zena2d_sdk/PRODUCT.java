package com.evrazo.aos_zena2d_sdk;

/**
 * Product codes as Zena2d numbers them. name gives the string the ad server uses for a code.
 */
final class PRODUCT {

    private PRODUCT(){}

    public static final int BANNER = 0;
    public static final int INTERSTITIAL = 1;
    public static final int VIDEO = 2;
    public static final int POINT = 3;

    /**
     * An unknown code gives an empty string.
     */
    public static String name(int product){
        switch (product){
            case BANNER: return "BANNER";
            case INTERSTITIAL: return "INTERSTITIAL";
            case VIDEO: return "VIDEO";
            case POINT: return "POINT";
        }
        return "";
    }
}
