/*
 * Before each test the instance field of every SDK singleton and PointWindowWeb's static webView
 * are set to null by reflection, so no state carries over; then a new server is started and the
 * server, material and eth paths point at it before the host Activity is built. Subclasses call
 * init to wait for a successful onInit, then poll with await or idleUntil, which run the main
 * looper while replies arrive on other threads. After each test any live banner is destroyed and
 * the server stopped.
 */
package com.evrazo.aos_zena2d_sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evrazo.aos_zena2d_sdk.listener.IListenerZena2d;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stub.AdServer;
import stub.PlayServicesAdvertisingId;

/**
 * A host app under Robolectric: fresh SDK singletons, the stand-in ad server, the Play-services
 * stand-in and a host Activity whose listener records every callback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected AdServer server;
    protected PlayServicesAdvertisingId playServices;
    protected ActivityController<Activity> host;
    protected Activity activity;
    /**
     * One line per callback, the name then its arguments joined with spaces; an empty media id
     * leaves a trailing space, e.g. "onReady 0 true ".
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final IListenerZena2d listener = new IListenerZena2d() {
        public void onInit(Boolean success, String msg) { events.add("onInit " + success + " " + msg); }
        public void onSuccess(int type, String mediaId, String msg) { events.add("onSuccess " + type + " " + mediaId + " " + msg); }
        public void onError(int type, String mediaId, String msg) { events.add("onError " + type + " " + mediaId + " " + msg); }
        public void onCreate(int type, Boolean success, String mediaId) { events.add("onCreate " + type + " " + success + " " + mediaId); }
        public void onReady(int type, Boolean success, String mediaId) { events.add("onReady " + type + " " + success + " " + mediaId); }
        public void onClose(int type, String mediaId) { events.add("onClose " + type + " " + mediaId); }
        public void onReward(int type, String mediaId, int amount) { events.add("onReward " + type + " " + mediaId + " " + amount); }
    };

    @Before
    public void startHost() throws Exception {
        // Every listed class must declare a static field named instance, or setStatic throws and
        // the test errors before it starts.
        for (Class<?> c : new Class<?>[]{Zena2d.class, Config.class, BidManager.class, ListenerManager.class,
                CacheManager.class, Network.class}) {
            setStatic(c, "instance", null);
        }
        setStatic(PointWindowWeb.class, "webView", null);
        server = new AdServer(Paths.get("stubs", "server"), 0);
        Config.setServerPath(server.url());
        Config.setMeterialPath(server.url());
        Config.setEthPath(server.url());
        // limitAdTracking() is read here, so a subclass chooses the flag by overriding that
        // method.
        playServices = new PlayServicesAdvertisingId(limitAdTracking());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(PlayServicesAdvertisingId.COMPONENT, playServices);
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
    }

    @After
    public void stopServer() throws Exception {
        // A banner a test left live is destroyed before the server stops, so it does not outlive
        // the test.
        Banner banner = field(Zena2d.getInstance(), "banner");
        if (banner != null) banner.onDestroyed();
        server.stop();
    }

    /**
     * Default for every subclass; AdvertisingIdClientTest overrides it with true.
     */
    protected boolean limitAdTracking() {
        return false;
    }

    protected void init() {
        Zena2d.getInstance().init(activity, listener);
        // Success means onInit true with an empty message.
        await("onInit true ");
    }

    /** Idles the main looper until the event is recorded, for at most 10 s. */
    protected void await(String event) {
        idleUntil(() -> events.contains(event));
        // Fails with the events seen so far when the line never came.
        assertTrue("no " + event + " in " + events, events.contains(event));
    }

    protected void idleUntil(BooleanSupplier done) {
        idleUntil(done, 10000);
    }

    protected void idleUntil(BooleanSupplier done, long millis) {
        // Returns quietly at the deadline; callers assert afterwards, and a true condition returns
        // before any idling.
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next Activity that the host was asked to start. */
    protected Intent nextStarted() {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Removes the Intent from the queue, so consecutive calls see consecutive starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected int count(String path) {
        // Counts exact path matches, e.g. two CONSUMER_AD_REQ entries give 2, while holding the
        // request list's own lock.
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(path::equals).count();
        }
    }

    /** The first view of the given class under the root, or null. */
    static <T extends android.view.View> T find(android.view.View root, Class<T> type) {
        // Depth-first with the root before its children; the first match in child order wins.
        if (type.isInstance(root)) return type.cast(root);
        if (!(root instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup group = (android.view.ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            T found = find(group.getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A release at x, y after a press there, as a finger gives it. */
    static void tap(android.view.View view, float x, float y) {
        // Down at time 0 and up at 10 ms at the same point.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    static <T> T field(Object target, String name) {
        // Uses target's runtime class, so a field declared on a superclass needs the
        // three-argument form, as BannerTest uses for Animation.mListener.
        return field(target.getClass(), target, name);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> c, Object target, String name) {
        try {
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field becomes an AssertionError, so a renamed field fails
            // the test.
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        // The null target is ignored for a static field.
        field.set(null, value);
    }
}
