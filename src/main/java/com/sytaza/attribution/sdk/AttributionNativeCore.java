/*
 * Exposes default URLs and the VasDolly channel value, read from the native attribution_core
 * library. Each public getter calls ensureLibraryLoaded first, so the library loads on first use.
 */
package com.sytaza.attribution.sdk;

import android.content.Context;

final class AttributionNativeCore {
    /**
     * Volatile so the unsynchronized first check in ensureLibraryLoaded sees a write made under
     * the lock.
     */
    public static volatile boolean libraryLoaded;

    public static String getDefaultEventUrl() {
        ensureLibraryLoaded();
        return nativeDefaultEventUrl();
    }

    public static String getDefaultInitUrl() {
        ensureLibraryLoaded();
        return nativeDefaultInitUrl();
    }

    public static String getVasDollyValue(Context context) {
        ensureLibraryLoaded();
        return nativeReadVasDollyValue(context);
    }

    /**
     * Double-checked locking: if System.loadLibrary throws, libraryLoaded stays false and the next
     * call tries again.
     */
    public static void ensureLibraryLoaded() {
        if (!libraryLoaded) {
            synchronized (AttributionNativeCore.class) {
                if (!libraryLoaded) {
                    System.loadLibrary("attribution_core");
                    libraryLoaded = true;
                }
            }
        }
    }

    private static native String nativeDefaultInitUrl();

    private static native String nativeDefaultEventUrl();

    private static native String nativeEventUrl(String apiBaseUrl);

    private static native String nativeReadVasDollyValue(Context context);
}
