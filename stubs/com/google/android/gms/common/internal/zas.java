// Stand-in for Google Play services' marker interface com.google.android.gms.common.internal.zas.
package com.google.android.gms.common.internal;

public interface zas {
}
