/*
 * Defines the SDK's integer status codes as constants in a class that cannot be instantiated. The
 * codes fall into numeric ranges: negative sentinel values, success and unknown, common ad codes,
 * an SDK marker and ad-server codes.
 */
package com.evrazo.aos_zena2d_sdk;

final class ERROR {

    /**
     * Private, so the class serves only as a namespace for its constants.
     */
    private ERROR(){}

    /**
     * FIRST (-1) and INVALID (-2) are the only negative codes and sit below SUCCESS (0) and
     * UNKNOWN (1).
     */
    public static final int FIRST = -1;

    public static final int INVALID = -2;

    public static final int SUCCESS = 0;

    public static final int UNKNOWN = 1;


    /**
     * ADSERVER_TEST is 0x201 (513), one above LAST_SDK at 0x200 (512).
     */
    public static final int ADSERVER_TEST = 0x201;
    public static final int LAST_SDK = 0x200;


    // region Common ErrorCode

    public static final int LAST_COMMON = 0x80;
    public static final int AD_NOTFOUND = 0x81;
    public static final int AD_DISABLED = 0x82;
    public static final int EXCEEDED_IMPRESSION = 0x83;
    public static final int NEED_ADDR = 0x84;
    public static final int INVALID_ADDR = 0x85;
    public static final int IS_BLOCKED = 0x86;
    public static final int NOTENOUGH_POINT = 0x87;
    public static final int WITHDRAW_TIMEOUT = 0x88;
    public static final int INSUFFICIENT_FUNDS = 0x89;
    public static final int ONLY_ONCEDAY = 0x8a;
    public static final int UNKNOWN_MEDID = 0x8b;
    public static final int CANNOT_EDITADDR = 0x8c;
    public static final int EXCEEDED_ADDR = 0x8d;
    public static final int AD_EXPIRED = 0x8e;
    public static final int ALREADY_ADREQ = 0x8f;
    public static final int TRYAGAIN_LATER = 0x90;

    // endregion


    public static final int LAST_ADSERVER = 0x400;
    public static final int NEED_SIGNUP = 0x401;
    public static final int ALREADY_SIGNUP = 0x402;
    public static final int TOKEN_EXPIRED = 0x403;
    public static final int DUPLICATE_EMAIL = 0x404;
    public static final int DUPLICATE_PACKAGE = 0x405;
    public static final int INVALID_SESSIONKEY = 0x406;
    public static final int INVALID_CONFTOKEN = 0x407;
    public static final int NEED_SIGNIN = 0x408;
    public static final int NEED_REFRESHTOKEN = 0x409;
    public static final int API_FORBIDDEN = 0x40a;
    public static final int API_NOTFOUND = 0x40b;
    public static final int INVALID_PW = 0x40c;
    public static final int UNKNOWN_TIMEZONE = 0x40d;
    public static final int DAYLIMIT_LESSTHAN = 0x40e;
    public static final int PROLIMIT_LESSTHAN = 0x40f;
    public static final int GREATER_THANZERO = 0x410;
    public static final int EXCEEDED_SCHEDULE = 0x411;
    public static final int CANNOT_START = 0x412;
    public static final int CANNOT_STOP = 0x413;
    public static final int CANNOT_EDIT = 0x414;
    public static final int EXCEEDED_CAMPBUDGET = 0x415;
    public static final int EXCEEDED_DAYLIMIT = 0x416;
    public static final int EXCEEDED_PROLIMIT = 0x417;
    public static final int ACCEPT_WAITING = 0x418;
    public static final int DUPLICATE_ID = 0x419;
    public static final int NO_PERMISSION = 0x41a;
    public static final int INVALID_PERIOD = 0x41b;
    public static final int DUPLICATE_REQUEST = 0x41c;
    public static final int MUSTBE_STOPPED = 0x41d;
    public static final int ONLY_BUSINESSMAIL = 0x41e;
    public static final int NEED_ACCOUNT = 0x41f;
    public static final int NOTENOUGH_REVENUE = 0x420;
    public static final int INVALID_TRACKURLAOS = 0x421;
    public static final int INVALID_TRACKURLIOS = 0x422;
    public static final int LAST = 0x423;

}
