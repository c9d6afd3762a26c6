/*
 * Example host Activity: onCreate hands the SDK this Activity and a listener, and each listener
 * callback becomes one text line, kept in callbacks and echoed to standard output, which
 * ExampleRun polls to know which SDK event has happened.
 */
package com.example.zena2d;

import android.app.Activity;
import android.os.Bundle;

import com.evrazo.aos_zena2d_sdk.Zena2d;
import com.evrazo.aos_zena2d_sdk.listener.IListenerZena2d;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An example host app: it initialises the SDK and prints every callback that it gets.
 */
public class HostActivity extends Activity {

    /**
     * Package-private so ExampleRun can read it and append its own lines; a CopyOnWriteArrayList
     * allows adds while another thread iterates it.
     */
    final List<String> callbacks = new CopyOnWriteArrayList<>();

    private final IListenerZena2d listener = new IListenerZena2d() {
        @Override
        public void onInit(Boolean success, String msg) { print("onInit", success, msg); }
        @Override
        public void onSuccess(int type_ad, String mediaId, String msg) { print("onSuccess", type_ad, mediaId, msg); }
        @Override
        public void onError(int type_ad, String mediaId, String msg) { print("onError", type_ad, mediaId, msg); }
        @Override
        public void onCreate(int type_ad, Boolean success, String mediaId) { print("onCreate", type_ad, success, mediaId); }
        @Override
        public void onReady(int type_ad, Boolean success, String mediaId) { print("onReady", type_ad, success, mediaId); }
        @Override
        public void onClose(int type_ad, String mediaId) { print("onClose", type_ad, mediaId); }
        @Override
        public void onReward(int type_ad, String mediaId, int amount) { print("onReward", type_ad, mediaId, amount); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation of this Activity, so a recreated host initialises the SDK again.
        Zena2d.getInstance().init(this, listener);
    }

    /**
     * Joins the arguments with ", " inside parentheses; null prints as null and an empty string
     * leaves nothing, e.g. print("onCreate", 0, true, "") gives onCreate(0, true, ).
     */
    private void print(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i > 0 ? ", " : "").append(args[i]);
        }
        callbacks.add(line.append(')').toString());
        System.out.println("  " + line);
    }
}
