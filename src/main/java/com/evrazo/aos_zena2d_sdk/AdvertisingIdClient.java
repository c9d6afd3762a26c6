/*
 * Each getAdvertisingId call binds the service with the application context. Once connected, a new
 * thread runs two binder transactions, the id first and then the limit-ad-tracking flag, unbinds
 * and posts the outcome through a main-looper Handler. When the bind returns false or throws
 * SecurityException, the connection is unbound and a failure is posted at once. The listener gets
 * either the finish or the fail method; nothing is posted if the service binds but never connects.
 */
package com.evrazo.aos_zena2d_sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

/**
 * Reads the advertising id from Google Play services' advertising-id service. The service is
 * bound, read through its binder off the main thread and unbound; the listener is called on the
 * main thread.
 */
public class AdvertisingIdClient {

    /**
     * The action, package and descriptor address the Play-services advertising-id service;
     * transaction codes 1 and 2 are the method numbers sent to its binder and must match that
     * service's interface.
     */
    static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    static final String PACKAGE = "com.google.android.gms";
    static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    static final int TRANSACTION_GET_ID = 1;
    static final int TRANSACTION_IS_LIMIT = 2;

    public interface Listener {
        void onAdvertisingIdClientFinish(AdInfo adInfo);
        void onAdvertisingIdClientFail(Exception e);
    }

    /**
     * Built only inside this class; both values are final once constructed.
     */
    public static class AdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static void getAdvertisingId(Context context, final Listener listener) {
        final Context appContext = context.getApplicationContext();
        // A Handler on the main looper, so deliver runs the listener on the main thread whichever
        // thread finishes.
        final Handler handler = new Handler(Looper.getMainLooper());
        Intent intent = new Intent(ACTION);
        // setPackage makes the Intent explicit, which bindService requires.
        intent.setPackage(PACKAGE);

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder service) {
                final ServiceConnection self = this;
                // Binder calls can block, so they run on a new thread, not on the main thread
                // where onServiceConnected is called.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AdInfo adInfo = null;
                        Exception error = null;
                        try {
                            // A null binder becomes an error, so the listener still hears a
                            // failure.
                            if (service == null) throw new IllegalStateException("no advertising id service");
                            adInfo = new AdInfo(getId(service), isLimitAdTracking(service));
                        } catch (Exception e) {
                            error = e;
                        }
                        // Unbinding happens on every path, success or error, before the result is
                        // posted.
                        unbind(appContext, self);
                        deliver(handler, listener, adInfo, error);
                    }
                }).start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        boolean bound = false;
        try {
            // Returns false when no service matches; a SecurityException is logged and left as
            // false, so both reach the failure branch.
            bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.d(Config.LOG_TAG, "AdvertisingIdClient : " + e.getMessage());
        }
        if (!bound) {
            // Unbinds even after a failed bind, since the connection can stay registered; an
            // IllegalArgumentException from it is logged in unbind.
            unbind(appContext, connection);
            deliver(handler, listener, null, new IllegalStateException("advertising id service not found"));
        }
    }

    /**
     * Writes the interface token, runs transaction 1, rethrows any remote exception through
     * readException, then reads the id; both parcels are recycled in finally.
     */
    private static String getId(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(TRANSACTION_GET_ID, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean isLimitAdTracking(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            binder.transact(TRANSACTION_IS_LIMIT, data, reply, 0);
            reply.readException();
            // Any non-zero int is true: 1 gives true, 0 gives false.
            return 0 != reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * An IllegalArgumentException, thrown when the connection is not registered, is logged and
     * swallowed.
     */
    private static void unbind(Context context, ServiceConnection connection) {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException e) {
            Log.d(Config.LOG_TAG, "AdvertisingIdClient : " + e.getMessage());
        }
    }

    /**
     * Every caller passes either a non-null adInfo or a non-null error, so the fail method never
     * receives null.
     */
    private static void deliver(Handler handler, final Listener listener, final AdInfo adInfo, final Exception error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adInfo != null) listener.onAdvertisingIdClientFinish(adInfo);
                else listener.onAdvertisingIdClientFail(error);
            }
        });
    }
}
