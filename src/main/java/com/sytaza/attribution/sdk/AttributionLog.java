/*
 * Gates SDK log output by a shared volatile level: a message reaches Log.i only when the level's
 * code is at least INFO's, and a change made on any thread applies from the next call.
 */
package com.sytaza.attribution.sdk;

import android.util.Log;

public abstract class AttributionLog {
    public static volatile AttributionLogLevel level = AttributionLogLevel.INFO;

    public static void info(String message) {
        if (AttributionLog.level.code >= AttributionLogLevel.INFO.code) {
            Log.i("AttributionSdk", message);
        }
    }
}
