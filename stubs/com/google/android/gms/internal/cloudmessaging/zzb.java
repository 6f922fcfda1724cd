// Stand-in for Google Play services' marker interface com.google.android.gms.internal.cloudmessaging.zzb.
package com.google.android.gms.internal.cloudmessaging;

public interface zzb {
}
