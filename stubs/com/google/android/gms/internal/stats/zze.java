// Stand-in for Google Play services' marker interface com.google.android.gms.internal.stats.zze.
package com.google.android.gms.internal.stats;

public interface zze {
}
