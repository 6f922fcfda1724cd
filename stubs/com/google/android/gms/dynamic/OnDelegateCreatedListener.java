// Stand-in for Google Play services' OnDelegateCreatedListener.
package com.google.android.gms.dynamic;

public interface OnDelegateCreatedListener {
    void onDelegateCreated(LifecycleDelegate delegate);
}
