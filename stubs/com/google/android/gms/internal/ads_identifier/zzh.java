// Stand-in for Google Play services' marker interface com.google.android.gms.internal.ads_identifier.zzh.
package com.google.android.gms.internal.ads_identifier;

public interface zzh {
}
