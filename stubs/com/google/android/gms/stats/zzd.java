// Stand-in for Google Play services' marker interface com.google.android.gms.stats.zzd.
package com.google.android.gms.stats;

public interface zzd {
}
