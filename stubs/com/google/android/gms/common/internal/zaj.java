// Stand-in for Google Play services' connection-state interface zaj.
package com.google.android.gms.common.internal;

public interface zaj {
    boolean isConnected();
}
