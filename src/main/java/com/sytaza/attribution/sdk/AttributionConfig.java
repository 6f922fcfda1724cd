/*
 * Holds the endpoints, HTTP timeouts and retry count for the attribution SDK. load builds it from
 * the app's manifest meta-data, with fallbacks. Each URL starts from an AttributionNativeCore
 * default and is replaced only by a non-blank meta-data entry. The numeric settings go through
 * readIntMeta with defaults of 5000 ms, 5000 ms and 2 retries.
 */
package com.sytaza.attribution.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class AttributionConfig {
    public final String initUrl;
    public final String eventUrl;
    public final int connectTimeoutMs;
    public final int readTimeoutMs;
    public final int maxRetries;

    public AttributionConfig(String initUrl, String eventUrl, int connectTimeoutMs, int readTimeoutMs, int maxRetries) {
        this.initUrl = initUrl;
        this.eventUrl = eventUrl;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        // A negative retry count is clamped, so -3 becomes 0 and maxRetries is never negative.
        this.maxRetries = Math.max(0, maxRetries);
    }

    public static AttributionConfig load(Context context) {
        String eventUrl;
        String initUrl;
        // A failed package lookup or absent meta-data leaves an empty Bundle, so every read below
        // falls back to its default instead of failing.
        Bundle metaData = Bundle.EMPTY;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                metaData = Bundle.EMPTY;
            } else {
                metaData = info.metaData;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            metaData = Bundle.EMPTY;
        }

        initUrl = AttributionNativeCore.getDefaultInitUrl();
        Object initUrlObj = metaData.get("com.sytaza.attribution.sdk.INIT_URL");
        if (initUrlObj != null) {
            // String.valueOf accepts any meta-data type, so a numeric entry becomes its text form.
            // A blank or whitespace-only value keeps the default.
            String text = String.valueOf(initUrlObj);
            if (!text.trim().isEmpty()) {
                initUrl = text;
            }
        }

        eventUrl = AttributionNativeCore.getDefaultEventUrl();
        Object eventUrlObj = metaData.get("com.sytaza.attribution.sdk.EVENT_URL");
        if (eventUrlObj != null) {
            String text = String.valueOf(eventUrlObj);
            if (!text.trim().isEmpty()) {
                eventUrl = text;
            }
        }
        return new AttributionConfig(
                initUrl,
                eventUrl,
                readIntMeta(metaData, "com.sytaza.attribution.sdk.CONNECT_TIMEOUT_MS", 5000),
                readIntMeta(metaData, "com.sytaza.attribution.sdk.READ_TIMEOUT_MS", 5000),
                readIntMeta(metaData, "com.sytaza.attribution.sdk.MAX_RETRIES", 2)
        );
    }

    /**
     * Accepts a Number, truncated by intValue so 2.9 gives 2, or a decimal string such as "3".
     * Anything else returns fallback, including null, "abc" or " 3" with a space.
     */
    public static int readIntMeta(Bundle bundle, String key, int fallback) {
        Object value = bundle.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }
}
