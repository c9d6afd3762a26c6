/*
 * Runs one ad service for a host activity, driven by server replies routed back through callbacks.
 * The flow is: init starts an advertising ID lookup, whose callback sends the config request, and
 * the config reply fills Config and reports onInit. readyAd sends a bid, the bid reply downloads
 * the ad's files, and the download callback marks the bid ready and reports onReady. createAd then
 * sends a request whose reply shows a banner or launches an interstitial or video activity. Bids
 * live in BidManager keyed by product. Impressions, clicks and video watches are reported back
 * while the ad is shown.
 */
package com.evrazo.aos_zena2d_sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evrazo.aos_zena2d_sdk.listener.IListenerDownLoad;
import com.evrazo.aos_zena2d_sdk.listener.IListenerNetwork;
import com.evrazo.aos_zena2d_sdk.listener.IListenerZena2d;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Singleton that listens both to the host application's activity lifecycle and to advertising ID
 * lookups, keeping all ad state in its fields.
 */
public class Zena2d implements Application.ActivityLifecycleCallbacks, AdvertisingIdClient.Listener {
    /**
     * Product codes; readyAd, createAd and isReadyAd act only on codes below POINT, so POINT is
     * never bid or requested.
     */
    public static final int BANNER = 0;
    public static final int INTERSTITIAL = 1;
    public static final int VIDEO = 2;
    public static final int POINT = 3;
    /**
     * Server selectors for setServer; 0 to 3 go to Config, while CHANGE_SERVER is not a server
     * index.
     */
    public static final int CHANGE_SERVER = -1;
    public static final int DEV_SERVER = 0;
    public static final int STAGE_SERVER = 1;
    public static final int PRODUCT_SERVER = 2;
    public static final int TEST_SERVER = 3;
    /**
     * Counts self-campaign rebids for the current bid chain; adBid resets it and refreshBid raises
     * it, and one counter serves every product.
     */
    private int bidRefreshCount = 0;
    /**
     * Radio firmware version, or empty when the platform reports none.
     */
    private String band = "";
    /**
     * UTC time of the first init, kept in shared preferences so later runs reuse it.
     */
    private String installTime = "";
    private IListenerZena2d mainListener;
    /**
     * The static instance keeps Activity references alive, so the lint warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static Zena2d instance;
    /**
     * Set when the config request is sent, not when it succeeds; a failed config clears it so the
     * next advertising ID callback retries.
     */
    private boolean isInit = false;
    /**
     * isBannerReady is set by readyAd(BANNER) and consumed by createAd. isBannerRemove stays true
     * until createAd, and reqToAd builds a banner only while it is false.
     */
    private boolean isBannerReady = false;
    private boolean isBannerRemove = true;
    private PackageEventReceiver receiver;
    private Banner banner;
    /**
     * The host activity, the ad screen currently open, and the last intent used to open one, which
     * onActivityResumed relaunches while no ad screen is registered.
     */
    private Activity clientActivity;
    private Activity subActivity;
    private Intent subIntent;
    private ProgressDialog progressDialog;
    /**
     * Null until the lookup finishes or after it fails; getAdID treats null like limited ad
     * tracking.
     */
    private AdvertisingIdClient.AdInfo adInfo;

    private Zena2d(){}

    /**
     * Creates the single instance on first call and returns the same one after that.
     */
    public static Zena2d getInstance(){
        if(instance == null){
            instance = new Zena2d();
        }
        return instance;
    }

    /**
     * onInit is not called from here: the advertising ID lookup finishes later and its callback
     * runs adConfig. Callbacks must be registered before that lookup starts, because every reply
     * is routed through them.
     */
    public void init(Activity activity, IListenerZena2d listener){
        if(instance == null) return;
        this.clientActivity = activity;
        this.clientActivity.getApplication().registerActivityLifecycleCallbacks(this);

        mainListener = ListenerManager.getInstance().setMainListener(listener);
        setListener();
        checkLocalData();
        checkEmulator();
        checkAdid();

        Log.d(Config.LOG_TAG, "init");

        // A banner left from an earlier init is rebuilt on the current activity, keeping its
        // refresh count and queued bids.
        if(banner == null) return;
        // Runs on a separate thread so the 100 ms pause does not block the caller; the rebuild is
        // posted to the UI thread, as every Banner construction in this class is.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                clientActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int refreshMax = banner.getTimeCount();
                        ArrayList<BidInfoObj> list = banner.getBidInfoObjs();
                        banner.onDestroyed();
                        banner = new Banner(clientActivity, refreshMax, false);
                        banner.addBidInfoObjs(list);
                    }
                });
            }
        }).start();
    }

    /**
     * Watches package install, removal and replacement; the package data scheme is needed for
     * these broadcasts to match. onActivityDestroyed unregisters it.
     */
    private void setReceiver(){
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        receiver = new PackageEventReceiver();
        clientActivity.registerReceiver(receiver, filter);
    }

    /**
     * Builds one callback per request type plus one for file downloads and registers them with
     * ListenerManager. Every reply goes through checkResError first, which returns null after it
     * has already reported the failure.
     */
    private void setListener(){
        IListenerNetwork configListener = new IListenerNetwork() {
            @Override
            public void onSuccess(int product, String medID, String response) {
                JSONObject jsonObject = checkResError(product, Config.CONFIG, response);
                if(jsonObject == null) return;

                // Keys and Values are parallel lists paired by index; for example a value of 30
                // for "Banner rolling time" becomes 30000 ms, and 50 for "Maximum cache size"
                // becomes 52428800 bytes.
                ArrayList<String> keys = Util.JsonObjectGetArrayList(jsonObject, "Keys");
                ArrayList<String> values = Util.JsonObjectGetArrayList(jsonObject, "Values");

                Map<String, String> map = new HashMap<>();
                for (int i = 0; i < keys.size(); i++) {
                    map.put(keys.get(i), values.get(i));
                }

                Config.setCoordinateAccuracy(map.get("Coordinate accuracy"));
                Config.setBannerRollingInterval(Integer.parseInt(map.get("Banner rolling time")) * 1000);
                Config.setCacheSizeByte(Integer.parseInt(map.get("Maximum cache size")) * 1024 * 1024);
                Config.setBidRefreshMax(Integer.parseInt(map.get("Number of ad re-requests")));

                // The cache size is set just above, so CacheManager is first created here with the
                // configured limit.
                CacheManager.getInstance();//Config.setCacheSizeByte 다음에 호출

                mainListener.onInit(true, "");
            }

            @Override
            public void onError(int product, String medID, String response) {
                // Clearing isInit lets the next advertising ID callback, which happens on every
                // resume, send the config again.
                isInit = false;
                mainListener.onInit(false, response);
            }
        };

        IListenerNetwork bidListener = new IListenerNetwork() {
            @Override
            public void onSuccess(int product, String medID, String response) {
                JSONObject jsonObject = checkResError(product, Config.BID, response);
                if(jsonObject == null) return;

                // adBid normally created this entry already; a new one is made when it was dropped
                // while the bid was in flight.
                BidInfoObj bidInfoObj = BidManager.getInstance().getBidInfo(product, false);
                if(bidInfoObj == null){
                    bidInfoObj = new BidInfoObj(medID, product, false);
                    BidManager.getInstance().addBidInfo(product, bidInfoObj);
                }

                // A campaign pointing at the host app's own package is not shown; the bid is
                // repeated instead, up to the configured limit.
                if(checkEqualPackageName(checkUrl(jsonObject))){//check main package = url package
                    refreshBid(product, medID);
                }else{
                    bidInfoObj.setBidInfo(jsonObject);
                    bidToDownLoad(product, bidInfoObj);
                }
            }

            @Override
            public void onError(int product, String medID, String response) {
                // Dropping the entry lets a later readyAd start a fresh bid.
                BidManager.getInstance().getBidInfo(product, true);
                mainListener.onReady(product, false, response);
            }
        };

        IListenerNetwork reqListener = new IListenerNetwork() {
            @Override
            public void onSuccess(int product, String medID, String response) {
                JSONObject jsonObject = checkResError(product, Config.REQ, response);
                if(jsonObject == null) return;

                BidInfoObj bidInfoObj = BidManager.getInstance().getBidInfo(product, false);
                // Auto bids are removed and queued into the showing banner, while manual bids go
                // to reqToAd to be displayed.
                if(bidInfoObj.getAuto()){
                    bidInfoObj = BidManager.getInstance().getBidInfo(product, true);
                    if(banner != null) banner.addBidInfoObj(bidInfoObj);
                }else{
                    reqToAd(product);
                }
            }

            @Override
            public void onError(int product, String medID, String response) {
                // The entry is removed either way; auto failures are reported as onReady and
                // manual ones as onCreate.
                BidInfoObj bidInfoObj = BidManager.getInstance().getBidInfo(product, true);
                if(bidInfoObj.getAuto()){
                    mainListener.onReady(product, false, response);
                }else mainListener.onCreate(product, false, response);
            }
        };

        IListenerNetwork impressionListener = new IListenerNetwork() {
            @Override
            public void onSuccess(int product, String medID, String response) {
                // Only errors matter for impressions, so a success reply is not used further.
                checkResError(product, Config.IMPRESSION, response);
            }

            @Override
            public void onError(int product, String medID, String response) {
                mainListener.onError(product, Config.IMPRESSION, response);
            }
        };

        IListenerNetwork clickListener = new IListenerNetwork() {
            @Override
            public void onSuccess(int product, String medID, String response) {
                JSONObject jsonObject = checkResError(product, Config.CLICK, response);
                if(jsonObject == null) return;

                // Only interstitial clicks pay rewards. A missing count parses as 0, and any count
                // of 0 or less returns without calling onReward.
                if(INTERSTITIAL == product){
                    String sRewards = Util.getValueStr(jsonObject, "Rewards");
                    int rewards = "".equals(sRewards) ? 0 : Integer.parseInt(sRewards);
                    if(rewards <= 0) return;

                    mainListener.onReward(product, Util.getValueStr(jsonObject, "Reward"), rewards);
                }
            }

            @Override
            public void onError(int product, String medID, String response) {
                mainListener.onError(product, Config.CLICK, response);
            }
        };

        IListenerNetwork watchListener = new IListenerNetwork() {
            @Override
            public void onSuccess(int product, String medID, String response) {
                JSONObject jsonObject = checkResError(product, Config.WATCH, response);
                if(jsonObject == null) return;

                String sRewards = Util.getValueStr(jsonObject, "Rewards");
                // Unlike clicks, a watch reports onReward even when the count is 0, then closes
                // the open ad screen.
                int rewards = "".equals(sRewards) ? 0 : Integer.parseInt(sRewards);
                mainListener.onReward(product, Util.getValueStr(jsonObject, "Reward"), rewards);

                if(subActivity != null) ((AdView)subActivity).onClose();
            }

            @Override
            public void onError(int product, String medID, String response) {
                mainListener.onError(product, Config.WATCH, response);
                if(subActivity != null) ((AdView)subActivity).onClose();
            }
        };

        IListenerDownLoad downLoadListener = new IListenerDownLoad() {
            @Override
            public void onDownLoad(File file, View view, int product) {
                // Runs for every file, cached or downloaded, with a null view from bidToDownLoad.
                BidInfoObj bidInfoObj = BidManager.getInstance().getBidInfo(product, false);

                // Each file of a bid, cached or freshly downloaded, passes through here once. The
                // bid is marked ready only when plusLoadCount returns true. A failed file of the
                // same bid has already dropped it.
                if(bidInfoObj == null || !bidInfoObj.plusLoadCount()) return;
                bidInfoObj.setReady();

                // An auto bid goes straight on to its request, whereas a manual bid waits for the
                // app to call createAd after onReady.
                if(bidInfoObj.getAuto()){
                    adReq(product);
                }else mainListener.onReady(product, true, "");
            }

            @Override
            public void onDownLoadError(String message, int product) {
                // One failed file drops the whole bid, so the other files' callbacks find no entry
                // and stop.
                BidManager.getInstance().getBidInfo(product, true);
                mainListener.onReady(product, false, message);
            }
        };

        ListenerManager.getInstance().addListener(ListenerManager.NetworkType.AD_CONFIG, configListener);
        ListenerManager.getInstance().addListener(ListenerManager.NetworkType.AD_BID, bidListener);
        ListenerManager.getInstance().addListener(ListenerManager.NetworkType.AD_REQ, reqListener);
        ListenerManager.getInstance().addListener(ListenerManager.NetworkType.AD_IMPRESSION, impressionListener);
        ListenerManager.getInstance().addListener(ListenerManager.NetworkType.AD_CLICK, clickListener);
        ListenerManager.getInstance().addListener(ListenerManager.NetworkType.AD_VIDEOWATCH, watchListener);
        ListenerManager.getInstance().addListener(ListenerManager.DownLoadType.ALL, downLoadListener);
    }

    /**
     * Parses the reply and branches on its Error field. SUCCESS and ALREADY_ADREQ return the JSON;
     * every other case reports through mainListener and returns null. A null response reports
     * RESPONSE_ERROR. For example, a not-found answer to a banner bid drops the bid, reports
     * onReady false and removes the shown banner.
     */
    private JSONObject checkResError(int product, String from, String response){
        if (response == null) {
            mainListener.onError(product, Config.RESPONSE_ERROR, "");
            return null;
        }

        JSONObject resJson = Util.strToJson(response);
        String error = Util.getValueStr(resJson, "Error");
        switch (error) {
            case Config.SUCCESS:
                return resJson;

            case Config.UNKNOWN:
            case Config.UNKNOWN_MEDID:
                checkResUnknown(error, product, from, response);
                break;

            case Config.AD_NOTFOUND:
            case Config.AD_DISABLED:
            case Config.EXCEEDED_IMPRESSION:
                BidManager.getInstance().getBidInfo(product, true);
                mainListener.onReady(product, false, error);
                // Only a bid reply for the banner product tears down a banner that is showing.
                if(Config.BID.equals(from) && BANNER == product && banner != null) removeBanner();
                break;

            case Config.AD_EXPIRED:
                BidManager.getInstance().getBidInfo(product, true);
                mainListener.onCreate(product, false, error);
                break;

            // Treated as success so that a bid recycled by removeBanner, which the server has
            // already seen, can continue.
            case Config.ALREADY_ADREQ:
                Log.d(Config.LOG_TAG, "error : " + error + " - " + product + " - " + response);
                return resJson;

            default:
                checkResUnknown(error, product, from, response);
                Log.d(Config.LOG_TAG, "error : " + error + " - " + product + " - " + from);
        }

        return null;
    }

    /**
     * Reports a failure in the form expected by the request it answered: onInit for config,
     * onReady for bids, onReady or onCreate for requests depending on the auto flag, and onError
     * otherwise.
     */
    private void checkResUnknown(String error, int product, String from, String response){
        switch (from){
            case Config.CONFIG:
                isInit = false;
                mainListener.onInit(false, error);
                break;

            case Config.BID:
                BidManager.getInstance().getBidInfo(product, true);
                mainListener.onReady(product, false, error);
                break;

            case Config.REQ:
                BidInfoObj bidInfoObj = BidManager.getInstance().getBidInfo(product, true);
                if(bidInfoObj.getAuto()){
                    mainListener.onReady(product, false, error);
                }else mainListener.onCreate(product, false, error);
                break;

            case Config.WATCH:
                mainListener.onError(product, error, response);
                // A failed watch also closes the ad screen, matching watchListener.onError.
                if(subActivity != null) ((AdView)subActivity).onClose();
                break;

            default:
                mainListener.onError(product, error, response);
        }
    }

    private String checkUrl(JSONObject jsonObject){//open url or create point window
        return Util.getValueStr(jsonObject, "CampURL");
    }

    private boolean checkEqualPackageName(String campUrl){
        String packageName = "";
        if(campUrl != null && !"".equals(campUrl)){
            String[] str = campUrl.split("=");
            if(2 == str.length) packageName = str[1];
        }

        Log.d(Config.LOG_TAG, "checkEqualPackageName: " + clientActivity.getPackageName() + " : " + packageName);
        return clientActivity.getPackageName().equals(packageName);
    }

    /**
     * With a limit of 3, the fourth self-campaign reply in one chain drops the bid and reports
     * AD_NOTFOUND. Without an ad ID the entry is dropped and nothing else is reported, since
     * getAdID has already shown a toast.
     */
    private void refreshBid(int product, String medID){
        bidRefreshCount++;
        if(bidRefreshCount > Config.getBidRefreshMax()){
            BidManager.getInstance().getBidInfo(product, true);
            mainListener.onReady(product, false, Config.AD_NOTFOUND);
            return;
        }

        String adID = getAdID();
        if(adID == null){
            BidManager.getInstance().getBidInfo(product, true);
        }else{
            Network.getInstance().reqBidInfo(product, adID, medID, ListenerManager.NetworkType.AD_BID);
        }

        Log.d(Config.LOG_TAG, "bidRefreshCount: " + bidRefreshCount + " / " + Config.getBidRefreshMax());
    }

    private void bidToDownLoad(int product, BidInfoObj bidInfoObj){
        // Cached files are passed straight to the download callback on this thread. Missing ones
        // are fetched from the material path plus the product's middle path and saved at the
        // FileManager path, with the directory created first.
        for(String fileName : bidInfoObj.getFileNames()){
            File file = FileManager.getFile(fileName);
            if(file != null){
                IListenerDownLoad listener = ListenerManager.getInstance().getListener(ListenerManager.DownLoadType.ALL);
                if(listener != null) listener.onDownLoad(file, null, product);
                Log.d(Config.LOG_TAG, "load : " + file.getPath());
                continue;
            }

            String fUrl = Config.getMeterialPath() + Config.getMiddlePath(product) + fileName;
            String fPath = FileManager.getFilePath(fileName);
            FileManager.createDir();
            Network.getInstance().reqDownLoad(fUrl, fPath, ListenerManager.DownLoadType.ALL, null, product);
        }
        Log.d(Config.LOG_TAG, "AD BillingType : " + Util.getValueStr(bidInfoObj.getBidInfo(), "BillingType"));
    }

    /**
     * Removes the bid before showing it. getBidObj returns null and reports an error when the
     * files are gone.
     */
    private void reqToAd(int product){
        switch (product){
            case BANNER:
                final BidInfoObj bannerInfo = getBidObj(product, true);
                // The banner is built only if removeBanner has not run since createAd, so a late
                // reply cannot bring back a removed banner.
                if(bannerInfo != null && !isBannerRemove){
                    clientActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            banner = new Banner(clientActivity, 0, true);
                            banner.addBidInfoObj(bannerInfo);
                        }
                    });
                }
                break;

            case INTERSTITIAL:
                BidInfoObj bidInfoObj = getBidObj(product, true);
                // The ad screen gets the bid as a JSON string extra and reads medID and isEth from
                // the other extras.
                if(bidInfoObj != null) startActivity(Interstitial.class, bidInfoObj.getMedID(), bidInfoObj.getEth(), bidInfoObj.getBidInfo().toString());
                break;

            case VIDEO:
                bidInfoObj = getBidObj(product, true);
                if(bidInfoObj != null) startActivity(VideoExo.class, bidInfoObj.getMedID(), bidInfoObj.getEth(), bidInfoObj.getBidInfo().toString());
                break;
        }
    }

    /**
     * On the first run the current UTC time is stored as "yyyy-MM-dd HH:mm:ss". After that the
     * stored value is returned unchanged, so it keeps the first init time.
     */
    private void checkLocalData(){
        SharedPreferences pref = clientActivity.getSharedPreferences("zena2d", Context.MODE_PRIVATE);
        if(!"".equals(pref.getString("installTime", ""))){
            installTime = pref.getString("installTime", "");
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        installTime = sdf.format(new Date());

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("installTime", installTime);
        editor.apply();
    }

    private void checkEmulator(){
        // getRadioVersion can return null, which becomes "" so getBand never returns null; an
        // empty value is logged as an emulator.
        band = Build.getRadioVersion();
        if(band == null) band = "";
        Log.d(Config.LOG_TAG, "isEmulator : " + band.equals(""));
    }

    private void checkAdid(){
        // Asynchronous; the result arrives in onAdvertisingIdClientFinish or
        // onAdvertisingIdClientFail. It is called at init and on every resume, so adInfo stays
        // current.
        AdvertisingIdClient.getAdvertisingId(clientActivity, this);
    }

    private Boolean checkInit(){
        if(!isInit) Log.d(Config.LOG_TAG, "no init complete");
        return isInit;
    }

    /**
     * Starts a manual bid; the result arrives later through onReady. A banner is refused while one
     * is shown. isBannerReady is set even if adBid returned early, for example when there is no ad
     * ID.
     */
    public void readyAd(int product, String medID){
        if(!checkInit()) return;//zena2d không init xong thì trả

        switch (product){
            case BANNER:
                if(banner != null){
                    mainListener.onReady(product, false, "removeBanner call before");
                    return;
                }
                adBid(product, medID, false);
                isBannerReady = true;
                break;

            default:
                if(POINT > product) adBid(product, medID, false);
                break;
        }
    }

    /**
     * True only when the product's files exist and its bid is marked ready. A banner also needs a
     * readyAd that createAd has not yet consumed. This does not check init.
     */
    public boolean isReadyAd(int product){
        switch (product){
            case BANNER:
                BidInfoObj bidInfoObj = BidManager.getInstance().getBidInfo(product, false);
                if(!BidManager.getInstance().isFile(product) || !bidInfoObj.getReady() || !isBannerReady){
                    return false;
                }
                return true;

            default:
                if(POINT <= product) return false;
                bidInfoObj = BidManager.getInstance().getBidInfo(product, false);
                if(!BidManager.getInstance().isFile(product) || !bidInfoObj.getReady()){
                    return false;
                }
                return true;
        }
    }

    /**
     * A banner needs a prior readyAd and no banner on screen. Clearing isBannerRemove here is what
     * lets reqToAd build it.
     */
    public void createAd(int product){
        if(!checkInit()) return;//zena2d không init xong thì trả

        switch (product){
            case BANNER:
                if(banner != null || !isBannerReady) return;
                isBannerReady = false;
                isBannerRemove = false;
                adReq(product);
                break;

            default:
                if(POINT > product) adReq(product);
                break;
        }
    }

    /**
     * Sends a request only for a ready bid that has not been requested yet. setReq(true) blocks
     * duplicate requests until the entry is removed or recycled by removeBanner.
     */
    private void adReq(int product){
        String adID = getAdID();
        if(adID == null) return;

        BidInfoObj bidInfoObj = getBidObj(product, false);
        if(bidInfoObj == null || !bidInfoObj.getReady() || bidInfoObj.getReq()) return;
        bidInfoObj.setReq(true);
        String bidID = Util.getValueStr(bidInfoObj.getBidInfo(), "BidID");
        Network.getInstance().reqReqInfo(product, adID, bidInfoObj.getMedID(), bidID, ListenerManager.NetworkType.AD_REQ);
    }

    /**
     * When the product's files are missing, the entry is fetched (and removed if asked) only to
     * choose the error: onError for auto bids, onCreate false otherwise. It then returns null.
     */
    private BidInfoObj getBidObj(int product, Boolean remove){
        if(BidManager.getInstance().isFile(product)){
            return BidManager.getInstance().getBidInfo(product, remove);
        }else{
            BidInfoObj bidInfoObj = BidManager.getInstance().getBidInfo(product, remove);
            if(bidInfoObj != null && bidInfoObj.getAuto()) mainListener.onError(product, "readyAd call before", "");
            else mainListener.onCreate(product, false, "readyAd call before");
            return null;
        }
    }

    /**
     * The intent is remembered before launch so onActivityResumed can relaunch it if the ad screen
     * has not registered itself through setSubActivity.
     */
    private void startActivity(Class<?> cls, String medID, Boolean isEth, String bidInfo){
        Intent intent = new Intent(clientActivity, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("medID", medID);
        intent.putExtra("isEth", isEth);
        intent.putExtra("bidInfo", bidInfo);
        setSubIntent(intent);
        clientActivity.startActivity(intent);
    }

    /**
     * Called with isAuto true to chain requests for rotation and false from readyAd. A ready bid
     * whose files exist is reused: auto bids go to the request, and manual bids report onReady at
     * once.
     */
    void adBid(int product, String medID, boolean isAuto){
        String adID = getAdID();
        if(adID == null) return;

        BidInfoObj bidInfoObj = BidManager.getInstance().getBidInfo(product, false);
        if(BidManager.getInstance().isFile(product) && bidInfoObj.getReady()){//bid 실행되면서 file 이 실제 존재 && 다운 completed
            if(isAuto){
                bidInfoObj.setAuto(true);
                adReq(product);
            }else{
                mainListener.onReady(product, true, "");
            }
            return;
        }else{//file 다운 중 or bid 진행 중
            if(bidInfoObj != null && bidInfoObj.getReady()){//file 이 삭제 됨.
                BidManager.getInstance().getBidInfo(product, true);
                bidInfoObj = null;
            }
        }

        // Only a missing entry starts a new bid, resetting the rebid counter. An entry still
        // bidding or downloading is left alone, so repeated readyAd calls send one bid.
        if(bidInfoObj == null){
            bidRefreshCount = 0;
            bidInfoObj = new BidInfoObj(medID, product, isAuto);
            BidManager.getInstance().addBidInfo(product, bidInfoObj);
            Network.getInstance().reqBidInfo(product, adID, medID, ListenerManager.NetworkType.AD_BID);
        }else{
            Log.d(Config.LOG_TAG, "Biding or DownLoading...");
            return;
        }
    }

    /**
     * The flags are set before the null check so that a request reply still in flight will not
     * build a banner.
     */
    public void removeBanner(){
        isBannerReady = false;
        isBannerRemove = true;
        if(banner == null) return;

        clientActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String medID = banner.getMedID();
                ArrayList<BidInfoObj> bidInfoObjs = banner.getBidInfoObjs();

                banner.onDestroyed();
                banner = null;

                // The close callback uses the product of the banner's first queued entry.
                mainListener.onClose(bidInfoObjs.get(0).getProduct(), medID);

                // Entries that were not shown go back to BidManager as manual bids, so their
                // downloaded files can be reused. Each was requested already, so its request mark
                // is cleared for the next createAd (the server answers ALREADY_ADREQ).
                for (BidInfoObj objs : bidInfoObjs){
                    if(!objs.getImpression()){
                        objs.setReq(false);
                        objs.setAuto(false);
                        BidManager.getInstance().addBidInfo(objs.getProduct(), objs);
                        Log.d(Config.LOG_TAG, "recycle: " + objs.getFileNames());
                    }
                }
            }
        });
    }

    /**
     * Drops every stored bid for every product.
     */
    public void clearBid(){
        BidManager.getInstance().clear();
    }

    /**
     * Called by ad screens when an ad is shown; the BidID comes from the bid JSON, and without an
     * ad ID nothing is sent.
     */
    void adImpression(int product, String medID, JSONObject jsonObject){
        String adID = getAdID();
        if(adID == null) return;

        String bidID = Util.getValueStr(jsonObject, "BidID");
        Network.getInstance().reqImpression(product, adID, medID, bidID, ListenerManager.NetworkType.AD_IMPRESSION);
    }

    /**
     * An empty campaign URL does nothing. The point-window marker opens the point window without a
     * click report. Any other URL is reported and opened, without waiting for the report's reply.
     */
    void adClick(int product, String medID, JSONObject jsonObject, String xyPos){
        String adID = getAdID();
        if(adID == null) return;

        String bidID = Util.getValueStr(jsonObject, "BidID");
        String url = checkUrl(jsonObject);
        if(url == null || "".equals(url)) return;

        if(Config.POINT_WINDOW.equals(url)){
            createPointWindow();
        }else{
            Network.getInstance().reqAdClick(product, adID, medID, bidID,
                    url, xyPos,ListenerManager.NetworkType.AD_CLICK);
            openUrl(url);
        }
    }

    /**
     * Opens the campaign URL without reporting a click.
     */
    void adOpen(JSONObject jsonObject){
        String url = checkUrl(jsonObject);
        if(url == null || "".equals(url)) return;
        openUrl(url);
    }

    void openUrl(String url){
        // startActivity throws ActivityNotFoundException when no installed app handles the URL.
        Intent webpage = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        clientActivity.startActivity(webpage);
    }

    /**
     * The reply goes to watchListener, which pays the reward and closes the ad screen.
     */
    void adVideoWatch(int product, String medID, JSONObject jsonObject, String xyPos){
        String adID = getAdID();
        if(adID == null) return;

        String bidID = Util.getValueStr(jsonObject, "BidID");
        Network.getInstance().reqAdVideoWatch(product, adID, medID, bidID,
                xyPos,ListenerManager.NetworkType.AD_VIDEOWATCH);
    }

    /**
     * Passes the ad ID to the point window as Base64 of its UTF-8 bytes; with Base64.DEFAULT the
     * text ends in a line break. If encoding fails, the extra stays empty.
     */
    public void createPointWindow(){
        if(!checkInit()) return;//zena2d không init xong thì trả

        String adID = getAdID();
        if(adID == null) return;

        String resource = "";
        try {
            resource = Base64.encodeToString(adID.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(clientActivity, PointWindowWeb.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("resource", resource);
        setSubIntent(intent);
        clientActivity.startActivity(intent);
    }

    private boolean getLimitAdTrackingEnabled(){
        // Null adInfo counts as limited, so no ID is used before the lookup finishes.
        return adInfo == null || adInfo.isLimitAdTrackingEnabled();
    }

    /**
     * Returns null with a toast when tracking is limited or the ID is unknown, and also when the
     * ID is not 36 characters long. Every caller stops on null.
     */
    public String getAdID() {
        String adid = getLimitAdTrackingEnabled() ? null : adInfo.getId();
        if(adid == null){
            Toast.makeText(clientActivity, R.string.adidLimitToast, Toast.LENGTH_SHORT).show();
            return null;
        }
        if(36 != adid.length()){
            Toast.makeText(clientActivity, R.string.invalidAdid, Toast.LENGTH_SHORT).show();
            adid = null;
        }
        return adid;
    }

    public void setServer(int num){
        // CHANGE_SERVER opens the Setting screen; any other number selects that server's paths.
        if(CHANGE_SERVER == num) clientActivity.startActivity(new Intent(clientActivity, Setting.class));
        else Config.setServer(num);
    }

    /**
     * Returns the server index currently held by Config.
     */
    public int getServer(){
        return Config.getServer();
    }

    /**
     * Radio version captured at init, "" when none.
     */
    String getBand(){
        return band;
    }

    String getInstallTime(){
        return installTime;
    }

    Activity getClientActivity(){
        return clientActivity;
    }

    void setSubActivity(Activity activity){
        subActivity = activity;
    }

    Activity getSubActivity(){
        return subActivity;
    }

    void setSubIntent(Intent intent){
        this.subIntent = intent;
    }

    Intent getSubIntent(){
        return subIntent;
    }

    /**
     * Shows at most one indeterminate dialog; further calls are ignored until stopDialog. The
     * message text comes from the host activity's resources.
     */
    public void startDialog(Context context){
        if (progressDialog != null) return;
        progressDialog = ProgressDialog.show(context, "", clientActivity.getResources().getString(R.string.loading), true);
    }

    public void stopDialog(){
        if (progressDialog == null) return;
        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * isInit becomes true before the reply, so readyAd is accepted while the config is in flight.
     * With no ad ID, isInit stays false and the next resume tries again.
     */
    private void adConfig(){
        String adID = getAdID();

        if(adID == null){
            mainListener.onInit(false, "no adid");
        }else{
            isInit = true;
            Network.getInstance().reqConfig(adID, ListenerManager.NetworkType.AD_CONFIG);
        }
    }

    @Override
    public void onAdvertisingIdClientFinish(AdvertisingIdClient.AdInfo adInfo) {
        this.adInfo = adInfo;
        if(!isInit) adConfig();
    }

    @Override
    public void onAdvertisingIdClientFail(Exception e) {
        this.adInfo = null;
        if(!isInit) adConfig();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(activity == clientActivity) if(banner != null) banner.onResumed();
        if(subActivity == null && subIntent != null) clientActivity.startActivity(subIntent);
        checkAdid();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(activity == clientActivity) if(banner != null) banner.onPaused();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if(activity != clientActivity) return;
        clientActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(banner != null) banner.onDestroyed();
            }
        });

        if(receiver != null) clientActivity.unregisterReceiver(receiver);
        clientActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
        stopDialog();
        ListenerManager.getInstance().clearList();
        ListenerManager.getInstance().clear();
        clientActivity = null;
        subActivity = null;
    }

    /**
     * Reports the network as available in every case.
     */
    boolean checkNetwork(){
        return true;
    }
}
