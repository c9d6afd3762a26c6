package com.evrazo.aos_zena2d_sdk;

/**
 * Platform codes. 1 is Android, the code PointWindowWeb sends as platform=1.
 */
final class PLATFORM {

    private PLATFORM(){}

    public static final int ANDROID = 1;

    /**
     * An unknown code gives an empty string.
     */
    public static String name(int platform){
        if (platform == ANDROID) return "ANDROID";
        return "";
    }
}
