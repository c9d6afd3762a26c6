// Stand-in for Google Play services' advertising-id service (a device service, see README).
// Tests and the example register it with Robolectric:
//   shadowOf(application).setComponentNameAndServiceForBindService(PlayServicesAdvertisingId.COMPONENT, binder)
package stub;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Parcel;

import java.util.UUID;

public class PlayServicesAdvertisingId extends Binder {
    public static final ComponentName COMPONENT = new ComponentName("com.google.android.gms",
            "com.google.android.gms.ads.identifier.service.AdvertisingIdService");
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * The id is a fresh random UUID for each instance of this stub, unlike Google Play services,
     * which keeps one advertising id per device until the user resets it.
     */
    public final String id = UUID.randomUUID().toString();
    private final boolean limitAdTracking;

    public PlayServicesAdvertisingId(boolean limitAdTracking) {
        this.limitAdTracking = limitAdTracking;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case 1:
                reply.writeNoException();
                reply.writeString(id);
                return true;
            case 2:
                data.readInt();
                reply.writeNoException();
                reply.writeInt(limitAdTracking ? 1 : 0);
                return true;
        }
        return false;
    }
}
