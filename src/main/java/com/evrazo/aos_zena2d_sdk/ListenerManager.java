/*
 * Routes network results and download events to registered listeners. A lazily created singleton
 * holds one network listener per NetworkType, one download listener per DownLoadType and one main
 * listener. A network result that arrives with no listener for its type is buffered in
 * responseList. When a listener for that type registers later, the buffered results are replayed
 * to it and removed from the buffer.
 */
package com.evrazo.aos_zena2d_sdk;

import android.util.Log;

import com.evrazo.aos_zena2d_sdk.listener.IListenerDownLoad;
import com.evrazo.aos_zena2d_sdk.listener.IListenerNetwork;
import com.evrazo.aos_zena2d_sdk.listener.IListenerZena2d;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListenerManager{

    public enum DownLoadType {
        BANNER,
        INTERSTITIAL,
        VIDEO,
        ALL
    }
    public enum NetworkType {
        AD_CONFIG,
        AD_BID,
        AD_REQ,
        AD_IMPRESSION,
        AD_CLICK,
        AD_VIDEOWATCH,
        ADDRESS_COUNT,
        GET_MYINFO,
        PUT_ADDRESS,
        WITH_DRAW
    }

    private static ListenerManager instance;
    private Map<NetworkType, IListenerNetwork> networkMap = new HashMap<>();
    private Map<DownLoadType, IListenerDownLoad> downLoadMap = new HashMap<>();
    private ArrayList<NetworkResObj> responseList = new ArrayList<>();
    private IListenerZena2d mainListener;

    private ListenerManager() {}

    public static ListenerManager getInstance() {
        if (instance == null) {
            instance = new ListenerManager();
        }
        return instance;
    }

    /**
     * Replays any buffered results for the type before the new listener is stored, so results
     * produced before registration still reach it. A second registration for the same type
     * replaces the first.
     */
    public void addListener(ListenerManager.NetworkType type, IListenerNetwork listener) {
        onResObj(type, listener);
        removeListener(type);

        networkMap.put(type, listener);
    }

    private void onResObj(NetworkType type, IListenerNetwork listener) {
        if(responseList.size() == 0) return;
        NetworkResObj resObj;
        // Walks backward so that remove(i) shifts only entries already visited. onListener inserts
        // at index 0, so the oldest result is last: results A then B give [B, A], and the loop
        // delivers A first, then B.
        for (int i = responseList.size() - 1; i >= 0; --i){
            resObj = responseList.get(i);
            if(resObj.getType() == type) {
                if (resObj.isSuccess())
                    listener.onSuccess(resObj.getProduct(), resObj.getMedID(), resObj.getMessage());
                else
                    listener.onError(resObj.getProduct(), resObj.getMedID(), resObj.getMessage());

                responseList.remove(i);
            }
        }
    }

    void onListener(NetworkType nType, int product, String medID, String message, boolean success) {
        if(checkKey(networkMap, nType)) {
            IListenerNetwork listener = networkMap.get(nType);
            if (success) listener.onSuccess(product, medID, message);
            else         listener.onError(product, medID, message);
        }
        else {
            // A buffered result stays until a listener for its type registers or clearList runs.
            responseList.add(0, new NetworkResObj(nType, product, medID, message, success));
            Log.d(Config.LOG_TAG, "responseList: " + responseList.size());
        }
    }

    public void removeListener(ListenerManager.NetworkType type) {
        if(checkKey(networkMap, type))
            networkMap.remove(type);
    }

    void addListener(ListenerManager.DownLoadType type, IListenerDownLoad listener) {
        removeListener(type);
        downLoadMap.put(type, listener);
    }

    /**
     * Returns null when no listener is registered for the type.
     */
    IListenerDownLoad getListener(DownLoadType type) {
        if (checkKey(downLoadMap, type))
            return downLoadMap.get(type);
        return null;
    }

    void removeListener(ListenerManager.DownLoadType type) {
        if(checkKey(downLoadMap, type))
            downLoadMap.remove(type);
    }

    <T extends Serializable> boolean checkKey(Map map, T t){
        return map.containsKey(t);
    }

    /////////////////////////////////////////// 메모리관리 ///////////////////////////////////////////

    void clear(){
        Log.d(Config.LOG_TAG, "networkMap: " + networkMap.size());
        Log.d(Config.LOG_TAG, "downLoadMap: " + downLoadMap.size());

        // Drops every listener, including the main listener, but keeps buffered responses.
        // clearList empties those separately.
        networkMap.clear();
        downLoadMap.clear();
        mainListener = null;
    }

    void clearList(){
        Log.d(Config.LOG_TAG, "responseList: " + responseList.size());
        responseList.clear();
    }

    /**
     * Returns its argument, so a caller can store and use the listener in one expression.
     */
    IListenerZena2d setMainListener(IListenerZena2d mainListener) {
        this.mainListener = mainListener;
        return mainListener;
    }

    public IListenerZena2d getMainListener(){
        return mainListener;
    }
}
