/*
 * Holds the SDK's build-time constants and a lazily created singleton of mutable settings, which
 * are reached only through static setters and getters. setServer picks a group of base URLs for
 * the ad server, material storage and the two ETH endpoints, and the other setters override one
 * value each. Endpoint paths are built once at construction from a shared prefix, a server version
 * and an action name, and no setter changes them. The class also defines banner size, cache
 * directory names, timing and cache limits, request group codes and result-code strings.
 */
package com.evrazo.aos_zena2d_sdk;

import android.util.Log;

public final class Config {

    public static final String LOG_TAG = "zena2d";
    public static final boolean DEBUG_MODE = false;
    public static final String VERSION = "1.0.4";

//    서버링크 정의
    private static final String STAGE_AD_SERVER = "http://stage-server.example:50000";
    private static final String PRODUCT_AD_SERVER = "https://sdk.adserver.example";
    private static final String TEST_AD_SERVER = "http://test-server.example:50000";
    private static final String DEV_AD_SERVER = "";

    private static final String STAGE_AD_METERIAL = "https://material.example/stage";
    private static final String PRODUCT_AD_METERIAL = "https://cdn.material.example";
    private static final String TEST_AD_METERIAL = "https://material.example/test";
    private static final String DEV_AD_METERIAL = "https://material.example/dev";

    static final String STAGE_WEB_ETH = "http://stage.web.example";
    static final String STAGE_ETH = "https://api.example/stage";
    static final String PRODUCT_WEB_ETH = "https://web.example";
    static final String PRODUCT_ETH = "https://api.example/product";
    static final String TEST_ETH = "";
    static final String DEV_ETH = "https://api.example/dev";

    private static Config instance;
    /**
     * Creates the single instance on first use. Every static accessor goes through here, so
     * settings last for the life of the process, and a setter called before any getter still
     * writes to the instance that later reads return.
     */
    private static Config getInstance(){
        if(instance == null){
            instance = new Config();
        }
        return instance;
    }

    /**
     * PRODUCT_SERVER selects the product values of setServer, which is why the four path fields
     * below start with the PRODUCT_ constants.
     */
    private int server = Zena2d.PRODUCT_SERVER;
    private String serverPath = PRODUCT_AD_SERVER;
    private String meterialPath = PRODUCT_AD_METERIAL;
    private String ethWebPath = PRODUCT_WEB_ETH;
    private String ethPath = PRODUCT_ETH;

    static final String ETH_GETMYINFO = "/ad-eth-getmyinfo";
    static final String ETH_ADDRESSCOUNT = "/ad-eth-addresscount";
    static final String ETH_PUTADDRESS = "/ad-eth-putaddress";
    static final String ETH_WITHDRAW = "/ad-eth-withdraw";

    /**
     * These initializers can use AD_V_PATH and the other path constants declared below because
     * those are compile-time constants. Config and impression use version 1 and the rest use
     * version 3: configPath becomes "/ad/v1/CONSUMER_AD_CONFIG" and bidPath becomes
     * "/ad/v3/CONSUMER_AD_READY". No setter touches these six paths.
     */
    private String configPath = AD_V_PATH + MIN_SERVER_VERSION + CONFIG_PATH;
    private String bidPath = AD_V_PATH + MAX_SERVER_VERSION + BID_PATH;
    private String reqPath = AD_V_PATH + MAX_SERVER_VERSION + REQ_PATH;
    private String impressionPath = AD_V_PATH + MIN_SERVER_VERSION + IMPRESSION_PATH;
    private String clickPath = AD_V_PATH + MAX_SERVER_VERSION + CLICK_PATH;
    private String watchPath = AD_V_PATH + MAX_SERVER_VERSION + WATCH_PATH;
    private static final String AD_V_PATH = "/ad/v";

    private static final String CONFIG_PATH = "/CONSUMER_AD_CONFIG";
    private static final String BID_PATH = "/CONSUMER_AD_READY";
    private static final String REQ_PATH = "/CONSUMER_AD_REQ";
    private static final String IMPRESSION_PATH = "/CONSUMER_AD_IMPRESSION";
    private static final String CLICK_PATH = "/CONSUMER_AD_CLICK";
    private static final String WATCH_PATH = "/CONSUMER_AD_WATCH";

    /**
     * These are the only two version numbers used in the paths above, so changing one changes
     * every path built from it.
     */
    static final int MIN_SERVER_VERSION = 1;
    static final int MAX_SERVER_VERSION = 3;

//    디렉토리 정의
    static final int BANNER_WIDTH       = 640;
    static final int BANNER_HEIGHT      = 100;

    /**
     * These directory segments have a slash on both sides and are returned by getMiddlePath.
     * CACHE_DIR has no slash because FileManager adds the separators around it.
     */
    static final String BANNER_PATH      = "/banner/";
    static final String INTERSTITIAL_PATH = "/interstitial/";
    static final String VIDEO_PATH        = "/video/";
    public static final String CACHE_DIR        = "Zena2d";

    static final String TMP          = ".tmp";

    /**
     * Defaults to INTEGER. setCoordinateAccuracy stores any string without checking it against
     * INTEGER or DECIMAL.
     */
    private String coordinateAccuracy = INTEGER;
    static final String INTEGER    = "integer";
    static final String DECIMAL    = "decimal";

    static final String POINT_WINDOW = "point.window";

    /**
     * Starts at BANNER_ROLLING_INTERVAL and can be changed by setBannerRollingInterval. The
     * rolling duration has no instance field, so getBannerRollingDuration always returns the
     * constant.
     */
    private int         bannerRollingInterval = BANNER_ROLLING_INTERVAL;
    static final int    BANNER_ROLLING_INTERVAL = 60000;
    static final int    BANNER_ROLLING_DURATION = 1000; //ms

    private int         bidRefreshMax = BID_REFRESH_MAX;
    static final int    BID_REFRESH_MAX = 5;

    private long cacheSizeByte = CACHE_SIZE_BYTE;
    /**
     * 256*1024*1024 is 268,435,456, computed in int arithmetic and then widened to long. It stays
     * below Integer.MAX_VALUE (2,147,483,647), so nothing overflows, but a larger limit written
     * this way would need a long operand.
     */
    static final long CACHE_SIZE_BYTE = 256*1024*1024; //256M

    static final String WEB_CLOSE = "http://close/";

    /**
     * Only STAGE_SERVER, PRODUCT_SERVER and TEST_SERVER choose paths. Any other value is stored in
     * server but leaves every path unchanged. The three path setters below override a single
     * path, and a later setServer call replaces those overrides.
     */
    static void setServer(int server){
        Config config = getInstance();
        config.server = server;
        switch (server){
            case Zena2d.STAGE_SERVER:
                config.serverPath = STAGE_AD_SERVER;
                config.meterialPath = STAGE_AD_METERIAL;
                config.ethWebPath = STAGE_WEB_ETH;
                config.ethPath = STAGE_ETH;
                break;
            case Zena2d.PRODUCT_SERVER:
                config.serverPath = PRODUCT_AD_SERVER;
                config.meterialPath = PRODUCT_AD_METERIAL;
                config.ethWebPath = PRODUCT_WEB_ETH;
                config.ethPath = PRODUCT_ETH;
                break;
            case Zena2d.TEST_SERVER:
                config.serverPath = TEST_AD_SERVER;
                config.meterialPath = TEST_AD_METERIAL;
                config.ethWebPath = TEST_ETH;
                config.ethPath = TEST_ETH;
                break;
        }
    }

    static void setServerPath(String serverPath) {
        Config config = getInstance();
        config.serverPath = serverPath;
    }

    static void setMeterialPath(String meterialPath) {
        Config config = getInstance();
        config.meterialPath = meterialPath;
    }

    /**
     * Changes only ethPath. ethWebPath has no setter and changes only through setServer.
     */
    static void setEthPath(String ethPath) {
        Config config = getInstance();
        config.ethPath = ethPath;
    }

    static void setBannerRollingInterval(int bannerRollingInterval) {
        Config config = getInstance();
        config.bannerRollingInterval = bannerRollingInterval;
    }

    static void setBidRefreshMax(int bidRefreshMax) {
        Config config = getInstance();
        config.bidRefreshMax = bidRefreshMax;
    }

    /**
     * Stores the value as given, with no check here for zero or negative sizes.
     */
    static void setCacheSizeByte(long cacheSizeByte) {
        Config config = getInstance();
        config.cacheSizeByte = cacheSizeByte;
    }

    static void setCoordinateAccuracy(String coordinateAccuracy) {
        Config config = getInstance();
        config.coordinateAccuracy = coordinateAccuracy;
    }

    /**
     * Returns the last value given to setServer even when it matched no case, so it can disagree
     * with the current paths.
     */
    static int getServer(){
        return getInstance().server;
    }
    static String getServerPath(){
        return getInstance().serverPath;
    }
    static String getMeterialPath(){
        return getInstance().meterialPath;
    }
    static String getEthWebPath() {
        return getInstance().ethWebPath;
    }
    static String getEthPath() {
        return getInstance().ethPath;
    }
    static String getConfigPath(){
        return getInstance().configPath;
    }
    static String getBidPath(){
        return getInstance().bidPath;
    }
    static String getReqPath(){
        return getInstance().reqPath;
    }
    static String getImpressionPath(){
        return getInstance().impressionPath;
    }
    static String getClickPath(){
        return getInstance().clickPath;
    }
    static String getWatchPath(){
        return getInstance().watchPath;
    }
    static int getBannerRollingDuration(){
        return BANNER_ROLLING_DURATION;
    }
    static int getBannerRollingInterval(){
        return getInstance().bannerRollingInterval;
    }
    static int getBidRefreshMax(){
        return getInstance().bidRefreshMax;
    }
    static long getCacheSizeByte(){
        return getInstance().cacheSizeByte;
    }
    static String getCoordinateAccuracy(){
        return getInstance().coordinateAccuracy;
    }

    /**
     * Banner, interstitial and video each have a directory. Any other type is logged and returns an
     * empty string instead of a directory.
     */
    static String getMiddlePath(int productType){
        switch (productType){
            case Zena2d.BANNER: return BANNER_PATH;
            case Zena2d.INTERSTITIAL: return INTERSTITIAL_PATH;
            case Zena2d.VIDEO: return VIDEO_PATH;
        }
        Log.d(Config.LOG_TAG, "getMiddlePath : ProductTypeError");
        return "";
    }

// ------------------------------------- Code Group -------------------------------------

    static final String BID = "BID";
    static final String REQ = "REQ";
    static final String IMPRESSION = "IMPRESSION";
    static final String CLICK = "CLICK";
    static final String WATCH = "WATCH";
    static final String CONFIG = "CONFIG";

// ------------------------------------- Result Codes -------------------------------------

    public static final String SUCCESS = "SUCCESS";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String RESPONSE_ERROR = "RESPONSE_ERROR";
    public static final String NOT_FILE = "NOT_FILE";
    public static final String NO_ADID = "NO_ADID";
    public static final String AD_NOTFOUND = "AD_NOTFOUND";
    public static final String AD_DISABLED = "AD_DISABLED";
    public static final String EXCEEDED_IMPRESSION = "EXCEEDED_IMPRESSION";
    public static final String NEED_ADDR = "NEED_ADDR";
    public static final String INVALID_ADDR = "INVALID_ADDR";
    public static final String IS_BLOCKED = "IS_BLOCKED";
    public static final String NOTENOUGH_POINT = "NOTENOUGH_POINT";
    public static final String WITHDRAW_TIMEOUT = "WITHDRAW_TIMEOUT";
    public static final String INSUFFICIENT_FUNDS = "INSUFFICIENT_FUNDS";
    public static final String ONLY_ONCEDAY = "ONLY_ONCEDAY";
    public static final String UNKNOWN_MEDID = "UNKNOWN_MEDID";
    public static final String CANNOT_EDITADDR = "CANNOT_EDITADDR";
    public static final String EXCEEDED_ADDR = "EXCEEDED_ADDR";
    public static final String AD_EXPIRED = "AD_EXPIRED";
    public static final String ALREADY_ADREQ = "ALREADY_ADREQ";

}
