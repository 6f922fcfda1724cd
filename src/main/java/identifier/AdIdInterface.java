/*
 * Calls the advertising-ID service's first binder transaction directly, with parcels built by
 * hand, and reads the ID string from the reply. Both parcels are recycled in finally on every
 * path.
 */
package identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the advertising-ID service's binder interface.
 */
public final class AdIdInterface {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final IBinder binder;

    public AdIdInterface(IBinder binder) {
        this.binder = binder;
    }

    /**
     * Transaction 1 returns the id; a RemoteException gives "".
     */
    public String getAdvertisingId() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(1, data, reply, 0);
            // readException has to come before readString, because the reply begins with the
            // remote call's exception header.
            reply.readException();
            return reply.readString();
        } catch (RemoteException e) {
            return "";
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
