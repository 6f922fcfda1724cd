// Stand-in for Google Play services' marker interface com.google.android.gms.internal.common.zze.
package com.google.android.gms.internal.common;

public interface zze {
}
