/*
 * Runs one attribution initialization. It restores any cached result from SharedPreferences into
 * AttributionSdk's static fields and resolves the channel value. When an init URL is configured
 * and no earlier report exists, it posts the install payload and parses the response. The new
 * result is saved and published, first_open and install events are reported, and the callback
 * receives success or the thrown error. initializing is cleared in finally, whatever the outcome.
 */
package com.sytaza.attribution.sdk;

import codec.AttributionQueryEncoder;
import app.analysis.AnalysisHelper;
import attribution.AttributionClient;
import common.AppContextHolder;
import common.AttributionParser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class AttributionInitTask implements Runnable {
    public final Context context;
    public final AttributionCallback callback;

    public AttributionInitTask(Context context, AttributionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void run() {
        AppContextHolder.context = context.getApplicationContext(); // 保存進程上下文
        AnalysisHelper attributionStore = new AnalysisHelper(context);
        SharedPreferences prefs = (SharedPreferences) attributionStore.target;
        String responseBody = "";
        String rawValue = prefs.getString("raw_value", "");
        String cachedBody = prefs.getString("response_body", "");
        String cachedData = prefs.getString("attribution_data", "");
        long updatedAt = prefs.getLong("updated_at", 0L);
        AttributionData attributionData = null;
        AttributionResult attributionResult;
        // A cached result exists only when raw_value was stored non-empty; a null cached body
        // becomes an empty string.
        if (rawValue != null && !rawValue.isEmpty()) {
            attributionResult = new AttributionResult(rawValue, cachedBody == null ? "" : cachedBody,
                    AnalysisHelper.parseAttributionJson(cachedData), updatedAt);
        } else {
            attributionResult = null;
        }
        if (attributionResult != null) {
            // The cache is published before any network work, so these values stay in place even
            // if a later step throws.
            AttributionSdk.deviceIdOverride = attributionResult.getRawValue();
            AttributionSdk.cachedResult = attributionResult;
            AttributionSdk.cachedData = attributionResult.getAttributionData();
            String message = "cached attribution loaded";
            if (AttributionLog.level.code >= AttributionLogLevel.DEBUG.code) {
                Log.d("AttributionSdk", message);
            }
        }

        try {
            String value = AttributionNativeCore.getVasDollyValue(context);
            // A missing or blank channel value falls back to the cached raw value, or to an empty
            // string when there is no cache.
            if (value == null || value.trim().isEmpty()) {
                if (attributionResult == null) {
                    value = "";
                } else {
                    value = attributionResult.getRawValue();
                }
            }

            AttributionSdk.deviceIdOverride = value;
            AttributionConfig attributionConfig = AttributionConfig.load(context);
            if (attributionResult != null) {
                responseBody = attributionResult.getResponseBody();
            }
            if (attributionResult != null) {
                attributionData = attributionResult.getAttributionData();
            }
            AttributionChannelData payload = new AttributionChannelData("", "", "", "", "", "");
            String initUrl = attributionConfig.initUrl;
            boolean markFirstOpen;
            boolean reported;
            if (initUrl != null && !initUrl.isEmpty()) {
                // The request is skipped only when first open was already reported and cached
                // attribution data parsed. If that data is null, the init request is sent again.
                if (prefs.getBoolean("first_open_reported", false) && attributionData != null) {
                    AttributionLog.info("first-open skipped: already reported");
                    // payload is still needed while an event report is pending
                    if (!prefs.getBoolean("first_open_event_reported", false)
                            && !prefs.getBoolean("install_reported", false)
                            || !prefs.getBoolean("install_event_reported", false)) {
                        // && binds tighter than ||, so this runs when neither the first-open event
                        // nor install was reported, or whenever install_event_reported is still
                        // false.
                        payload = AttributionChannelData.parse(AttributionSdk.deviceIdOverride);
                    }
                    markFirstOpen = false;
                } else {
                    payload = AttributionChannelData.parse(AttributionSdk.deviceIdOverride);
                    String appInstanceId = attributionStore.getOrCreateAppInstanceId();
                    String requestBody = AttributionQueryEncoder.encode(payload, appInstanceId);
                    // An exception from the post or the parser skips saving and reporting and goes
                    // to the catch block, leaving the cached statics as they were.
                    responseBody = AttributionClient.postWithRetry(attributionConfig.initUrl, requestBody,
                            attributionConfig.connectTimeoutMs, attributionConfig.readTimeoutMs,
                            attributionConfig.maxRetries);
                    attributionData = AttributionParser.parse(responseBody);
                    markFirstOpen = true;
                }
                // reported means only that an init URL exists; on the skip path events are still
                // reported, using the cached data.
                reported = true;
            } else {
                AttributionLog.info("INIT_URL is empty, network init skipped");
                reported = false;
                markFirstOpen = false;
            }
            // Saved even when the request was skipped, so updated_at moves to now while
            // responseBody stays the cached body.
            AttributionResult newResult = new AttributionResult(AttributionSdk.deviceIdOverride, responseBody, attributionData, System.currentTimeMillis());
            attributionStore.saveAttributionResult(newResult);
            if (markFirstOpen) {
                // Set only after the save, so a failure before this point makes the next run send
                // the request again.
                prefs.edit().putBoolean("first_open_reported", true).apply();
            }
            if (reported) {
                // first_open goes out before install, both with the same data and payload. On the
                // skip path the payload can still be the empty six-field placeholder.
                AttributionSdk.reportEvent(context, attributionStore, attributionConfig, attributionData, payload, "first_open");
                AttributionSdk.reportEvent(context, attributionStore, attributionConfig, attributionData, payload, "install");
            }
            AttributionSdk.cachedResult = newResult;
            AttributionSdk.cachedData = attributionData;
            // initialized is set only here; the failure path leaves it unchanged.
            AttributionSdk.initialized = true;
            AttributionLog.info("init success");
            if (callback != null) {
                callback.onSuccess(newResult);
            }
        } catch (Throwable throwable) {
            // An exception thrown by callback.onSuccess also lands here, so the callback can get
            // onFailure after onSuccess. Catching Throwable routes Errors to onFailure as well.
            if (AttributionLog.level.code >= AttributionLogLevel.ERROR.code) {
                Log.e("AttributionSdk", "init failed", throwable);
            }
            if (callback != null) {
                callback.onFailure(throwable);
            }
        } finally {
            AttributionSdk.initializing = false;
        }
    }
}
