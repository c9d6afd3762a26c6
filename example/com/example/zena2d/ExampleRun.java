/*
 * Drives the example host app through one SDK session in a single Robolectric test. It points the
 * SDK at the AdServer built from the stubs/server directory by filling in the settings screen,
 * then runs a banner, an interstitial, a video, the point window and an address call, in that
 * order. Each step acts as the user would, then waits for the matching line in
 * HostActivity.callbacks, which the host's listener fills. Activities that the SDK asks the host
 * to start are taken from the host shadow's queue by next, built by open with the host paused, and
 * torn down by close, which resumes the host.
 */
package com.example.zena2d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.evrazo.aos_zena2d_sdk.ListenerManager;
import com.evrazo.aos_zena2d_sdk.Network;
import com.evrazo.aos_zena2d_sdk.R;
import com.evrazo.aos_zena2d_sdk.Zena2d;
import com.evrazo.aos_zena2d_sdk.listener.IListenerNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.AdServer;
import stub.PlayServicesAdvertisingId;

/**
 * Runs the example host app under Robolectric, which stands in for the device, against the stand-in
 * ad server and Play services; this class does the user's part. Not part of the normal test run:
 * mvn -B -ntp test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Set in run before any helper is used; open, close, next, waitFor and print all read it.
     */
    private ActivityController<HostActivity> host;

    @Test
    public void run() throws Exception {
        // Built first so its url() can be typed into the settings screen later; the finally block
        // stops it even when a wait fails.
        AdServer server = new AdServer(Paths.get("stubs", "server"), 0);
        // Binding to the Play-services component now returns this object, built with limited
        // tracking off, so the advertising-id lookup made during init gets an id.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                PlayServicesAdvertisingId.COMPONENT, new PlayServicesAdvertisingId(false));
        Zena2d zena2d = Zena2d.getInstance();
        try {
            step("start the host app (its first config goes to the built-in server)");
            // setup() runs create, start and resume, and HostActivity.onCreate calls init, so this
            // first onInit is matched by prefix whatever its result.
            host = Robolectric.buildActivity(HostActivity.class).setup();
            waitFor("onInit(");

            step("setServer(CHANGE_SERVER): ETC and the stand-in server's URL " + server.url());
            // The settings Activity the SDK starts next is taken from the queue and built by
            // open().
            zena2d.setServer(Zena2d.CHANGE_SERVER);
            ActivityController<? extends Activity> setting = open();
            Spinner spinner = setting.get().findViewById(R.id.serverSpinner);
            // Position 3 is the ETC entry named in the step text; idle(200) lets the selection
            // handler run before the fields are filled.
            spinner.setSelection(3);
            idle(200);
            // The server, material and eth fields all get the one URL, so every kind of request
            // reaches the same AdServer.
            for (int id : new int[]{R.id.serverInput, R.id.meterialInput, R.id.ethInput}) {
                ((EditText) setting.get().findViewById(id)).setText(server.url());
            }
            setting.get().findViewById(R.id.closeBtn).performClick();
            close(setting);
            // Closing the settings screen leads to a second init, which must now succeed with an
            // empty message.
            waitFor("onInit(true, )");

            // Product codes in the awaited lines follow PRODUCT: 0 banner, 1 interstitial, 2
            // video, 3 point window.
            step("banner: readyAd, createAd, removeBanner");
            zena2d.readyAd(Zena2d.BANNER, "banner-1");
            waitFor("onReady(0, true, )");
            zena2d.createAd(Zena2d.BANNER);
            waitFor("onCreate(0, true, )");
            zena2d.removeBanner();
            waitFor("onClose(0, banner-1)");

            step("interstitial: readyAd, createAd, tap, close");
            zena2d.readyAd(Zena2d.INTERSTITIAL, "interstitial-1");
            waitFor("onReady(1, true, )");
            zena2d.createAd(Zena2d.INTERSTITIAL);
            ActivityController<? extends Activity> interstitial = open();
            waitFor("onCreate(1, true, )");
            // A down and an up at the same point, 10 ms apart, make a tap on the first ImageView
            // in the interstitial's window; opened() then expects a started Activity.
            View image = find(interstitial.get().getWindow().getDecorView(), ImageView.class);
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
            opened();
            waitFor("onReward(1, ETH, 10)");
            // Back closes the ad; close idles 100 ms before destroying so work posted by the back
            // press runs first.
            interstitial.get().onBackPressed();
            close(interstitial);

            step("video: readyAd, createAd, played to its end, close");
            zena2d.readyAd(Zena2d.VIDEO, "video-1");
            waitFor("onReady(2, true, )");
            zena2d.createAd(Zena2d.VIDEO);
            ActivityController<? extends Activity> video = open();
            waitFor("onCreate(2, true, )");
            // Advances the main looper's clock by 6 s, so timed work for the video runs without
            // real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            opened();
            video.get().onBackPressed();
            // Here onClose is awaited before the screen is destroyed; for the point window it is
            // awaited after.
            waitFor("onClose(2, video-1)");
            close(video);

            step("point window: createPointWindow, back");
            zena2d.createPointWindow();
            ActivityController<? extends Activity> point = open();
            WebView web = find(point.get().getWindow().getDecorView(), WebView.class);
            // Newlines are stripped so the URL prints on one line.
            System.out.println("  loads " + shadowOf(web).getLastLoadedUrl().replace("\n", ""));
            point.get().onBackPressed();
            close(point);
            waitFor("onClose(3, )");

            step("eth: reqPutAddress");
            // This result bypasses the host's listener, so print appends it to the host's list
            // with an eth prefix for waitFor to match.
            ListenerManager.getInstance().addListener(ListenerManager.NetworkType.PUT_ADDRESS, new IListenerNetwork() {
                @Override
                public void onSuccess(int product, String medID, String response) { print("onSuccess", response); }
                @Override
                public void onError(int product, String medID, String response) { print("onError", response); }
            });
            // The PUT_ADDRESS type selects the listener registered above.
            Network.getInstance().reqPutAddress(zena2d.getAdID(), "0x00000000000000000000000000000000000000e1",
                    ListenerManager.NetworkType.PUT_ADDRESS);
            waitFor("eth onSuccess(");
            step("done");
        } finally {
            server.stop();
        }
    }

    /**
     * Writes to the same list as the host's listener, so network results and SDK callbacks share
     * one record.
     */
    private void print(String name, String response) {
        host.get().callbacks.add("eth " + name + "(" + response + ")");
        System.out.println("  eth " + name + "(" + response + ")");
    }

    private static void step(String text) {
        System.out.println("== " + text);
    }

    /** Builds the Activity that the SDK asked the host to start, with the host paused behind it. */
    private ActivityController<? extends Activity> open() throws ClassNotFoundException {
        Intent intent = next();
        System.out.println("  starts " + intent.getComponent().getShortClassName());
        // The host is paused before the new screen is built, as when another Activity covers it;
        // close resumes it.
        host.pause();
        // The class is loaded by name from the Intent's component, so any screen the SDK starts
        // can be built, and the Intent is passed on unchanged.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Pause, stop, destroy is the normal teardown order; the host resumes only after, matching the
     * pause in open.
     */
    private void close(ActivityController<? extends Activity> screen) {
        idle(100);
        screen.pause().stop().destroy();
        host.resume();
    }

    private void opened() {
        // Prints the data URI of the next started Intent, or null if it has none.
        System.out.println("  opens " + next().getDataString());
    }

    private Intent next() {
        // Peek waits without consuming; get then removes the Intent, so each start is handed out
        // once and the next call sees the following one.
        until(() -> shadowOf(host.get()).peekNextStartedActivity() != null, "an Activity to start");
        return shadowOf(host.get()).getNextStartedActivity();
    }

    private void waitFor(String callback) {
        // Prefix match over every line ever recorded, since the list is never cleared, so a wait
        // can be satisfied by a line from an earlier step.
        until(() -> host.get().callbacks.stream().anyMatch(c -> c.startsWith(callback)), callback);
    }

    /** Idles the main looper until done, for at most 20 s. */
    private static void until(BooleanSupplier done, String what) {
        // Wall-clock deadline: each round idles the looper, sleeps 10 ms and idles again, and an
        // AssertionError ends the run when 20 s pass.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no " + what);
            idle(10);
        }
    }

    /**
     * Runs queued main-thread work, sleeps so other threads can post their results, then runs what
     * they posted.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first with the root checked before its children; returns the first match in child
     * order, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
