// Stand-in for Google Play services' API client zabe: connects, disconnects, tells its state.
package com.google.android.gms.common.api.internal;

public class zabe {
    private volatile boolean connected;

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
