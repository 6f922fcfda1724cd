// Stand-in for Google Play services' advertising-ID service: a Binder that answers transaction 1
// with an id it generates once.
package com.google.android.gms.ads.identifier;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public final class AdvertisingIdBinder extends Binder {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * New UUID per instance; Play services keeps one ID until a user reset.
     */
    public final String advertisingId = UUID.randomUUID().toString();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        reply.writeString(advertisingId);
        return true;
    }
}
