/*
 * Static entry point that owns the SDK's shared state: one lock, one single-thread executor, the
 * event counter, init flags, cached results and a device id override. init marks initialization as
 * running under LOCK and queues an AttributionInitTask; the trackEvent overloads validate the name
 * and queue AttributionEventTask jobs on the same executor, so jobs run one at a time in
 * submission order. reportEvent sends the SDK's own events, guarded by once-only flags kept in
 * SharedPreferences. getAttributionData and getDeviceId read the preference file directly, without
 * going through the executor.
 */
package com.sytaza.attribution.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import attribution.AttributionClient;

import common.AppContextHolder;
import common.AttributionParser;

import events.EventSender;

import app.analysis.AnalysisHelper;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SDK entry point.
 */
public final class AttributionSdk {
    /**
     * Preference file shared with AttributionEventTask; KEY_ATTRIBUTION_DATA holds the data
     * object's JSON without the response wrapper that getAttributionData adds before parsing.
     */
    static final String SP_NAME = "sytaza_attribution_sdk";
    static final String KEY_ATTRIBUTION_DATA = "attribution_data";
    static final String KEY_DEVICE_ID = "device_id";
    /**
     * Once-only flags written by reportEvent after a post returns; install_reported is only read
     * here, as an extra reason to skip first_open.
     */
    private static final String KEY_FIRST_OPEN_EVENT_REPORTED = "first_open_event_reported";
    private static final String KEY_INSTALL_EVENT_REPORTED = "install_event_reported";
    private static final String KEY_INSTALL_REPORTED = "install_reported";
    static final String TAG = "AttributionSdk";
    public static final Object LOCK = new Object();
    /**
     * One worker thread, so init and event tasks never overlap and queued tasks run in submission
     * order.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    public static final AttributionClient REPORTER = new AttributionClient();
    /**
     * Shared by reportEvent and AttributionEventTask so generated tokens in one process differ
     * even within the same millisecond.
     */
    public static final AtomicLong EVENT_COUNTER = new AtomicLong();
    /**
     * Both flags are checked together under LOCK in init, so a second call neither repeats nor
     * overlaps initialization.
     */
    public static volatile boolean initialized;
    public static volatile boolean initializing;
    public static volatile AttributionResult cachedResult;
    /**
     * Read by AttributionEventTask before it falls back to the stored JSON.
     */
    public static volatile AttributionData cachedData;
    /**
     * Raw channel text: when non-blank it replaces the native channel value in getDeviceId, and
     * AttributionEventTask parses it for channel fields.
     */
    public static volatile String deviceIdOverride = "";

    /**
     * Null resets to INFO rather than turning logs off; NONE has code 0, so every level check in
     * this class fails.
     */
    public static void setLogLevel(@Nullable AttributionLogLevel logLevel) {
        AttributionLog.level = logLevel == null ? AttributionLogLevel.INFO : logLevel;
    }

    public static void init(@NonNull Context context) {
        init(context, null);
    }

    /**
     * The queued task receives the application context, not the caller's context.
     */
    public static void init(@NonNull Context context, @Nullable AttributionCallback callback) {
        Context appContext = context.getApplicationContext();
        // Check-and-set under LOCK so two threads calling at once cannot both queue an init task.
        synchronized (LOCK) {
            if (initialized) {
                AttributionLog.info("init skipped: already initialized");
                AttributionResult result = cachedResult;
                if (callback != null && result != null) {
                    // A repeat call after success gets the cached result at once on the caller's
                    // thread; with no cached result the callback is not invoked.
                    callback.onSuccess(result);
                }
                return;
            }
            if (initializing) {
                AttributionLog.info("init skipped: initialization already running");
                // A call made while an init is running returns without queueing and never invokes
                // its callback.
                return;
            }
            initializing = true;
        }
        AttributionLog.info("init started");
        EXECUTOR.execute(new AttributionInitTask(appContext, callback));
    }

    /**
     * Reports a single SDK event such as "first_open" or "install"; those two are sent at most once.
     */
    public static void reportEvent(
            Context context,
            AnalysisHelper store,
            AttributionConfig config,
            AttributionData data,
            AttributionChannelData channelData,
            String eventName
    ) {
        // Null data means nothing to report; this is logged at DEBUG only.
        if (data == null) {
            if (AttributionLog.level.code >= AttributionLogLevel.DEBUG.code) {
                Log.d(TAG, "init attributionData == null");
            }
            return;
        }
        // first_open is skipped when either its own flag or install_reported is set.
        if ("first_open".equals(eventName)
                && (((SharedPreferences) store.target).getBoolean(KEY_FIRST_OPEN_EVENT_REPORTED, false)
                || ((SharedPreferences) store.target).getBoolean(KEY_INSTALL_REPORTED, false))) {
            AttributionLog.info("first_open event skipped: already reported");
            return;
        }
        if ("install".equals(eventName)
                && ((SharedPreferences) store.target).getBoolean(KEY_INSTALL_EVENT_REPORTED, false)) {
            AttributionLog.info("install event skipped: already reported");
            return;
        }
        String configuredUrl = config.eventUrl;
        String eventUrl;
        // Same normalization as AttributionEventTask: a null or blank URL becomes "", and any
        // other gets "/event" appended unless it already ends with it.
        if (configuredUrl != null && !configuredUrl.trim().isEmpty()) {
            eventUrl = configuredUrl.trim();
            if (!eventUrl.endsWith("/event")) {
                eventUrl = eventUrl.endsWith("/") ? eventUrl.concat("event") : eventUrl.concat("/event");
            }
        } else {
            eventUrl = "";
        }
        if (eventUrl.isEmpty()) {
            AttributionLog.info(eventName.concat(" event skipped: EVENT_URL is empty"));
            return;
        }
        try {
            // Every exception from here on, including from getOrCreateDeviceId or the post, is logged
            // at ERROR and swallowed; nothing reaches the caller.
            String deviceId = store.getOrCreateDeviceId(channelData.deviceId);
            // Logs the whole data object, token included, at DEBUG.
            String message = "init attributionData=" + data;
            if (AttributionLog.level.code >= AttributionLogLevel.DEBUG.code) {
                Log.d(TAG, message);
            }
            String androidId = "";
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {
            }
            long timestamp = System.currentTimeMillis();
            String safeAndroidId = (androidId != null && !androidId.trim().isEmpty()) ? androidId.trim() : "unknown";
            // Same format as in AttributionEventTask, e.g. "evt_unknown_<millis>_3" when
            // ANDROID_ID cannot be read and the counter reaches 3.
            String eventToken = "evt_" + safeAndroidId.replaceAll("[^A-Za-z0-9_]", "_") + "_" + timestamp + "_"
                    + EVENT_COUNTER.incrementAndGet();
            String payload = AppContextHolder.buildPayload(
                    data,
                    channelData.attributionToken,
                    channelData.campaignId,
                    channelData.campaignCode,
                    deviceId,
                    eventName,
                    eventToken,
                    null,
                    null
            );
            EventSender.send(AttributionClient.postWithRetry(
                    eventUrl,
                    payload,
                    config.connectTimeoutMs,
                    config.readTimeoutMs,
                    config.maxRetries
            ));
            // Flags are written only after postWithRetry and EventSender.send return, so a thrown
            // error leaves the event eligible for the next call.
            if ("first_open".equals(eventName)) {
                ((SharedPreferences) store.target).edit().putBoolean(KEY_FIRST_OPEN_EVENT_REPORTED, true).apply();
                return;
            }
            if ("install".equals(eventName)) {
                ((SharedPreferences) store.target).edit().putBoolean(KEY_INSTALL_EVENT_REPORTED, true).apply();
            }
        } catch (Exception e) {
            // Failures reach only the log, at ERROR level; the caller cannot tell the event was
            // not sent.
            String message = eventName.concat(" event report failed");
            if (AttributionLog.level.code >= AttributionLogLevel.ERROR.code) {
                Log.e(TAG, message, e);
            }
        }
    }

    /**
     * Each trackEvent overload forwards to enqueueEvent, passing null for an omitted param, value,
     * extraParams or callback.
     */
    public static void trackEvent(@NonNull String eventName) {
        enqueueEvent(eventName, null, null, null, null);
    }

    public static void trackEvent(
            @NonNull String eventName,
            @Nullable AttributionEventCallback callback
    ) {
        enqueueEvent(eventName, null, null, null, callback);
    }

    public static void trackEvent(@NonNull String eventName, @NonNull String param) {
        enqueueEvent(eventName, param, null, null, null);
    }

    public static void trackEvent(
            @NonNull String eventName,
            @NonNull String param,
            @Nullable AttributionEventCallback callback
    ) {
        enqueueEvent(eventName, param, null, null, callback);
    }

    public static void trackEvent(
            @NonNull String eventName,
            @NonNull Number value,
            @NonNull String extraParams
    ) {
        trackEvent(eventName, value, extraParams, null);
    }

    public static void trackEvent(
            @NonNull String eventName,
            @NonNull Number value,
            @NonNull String extraParams,
            @Nullable AttributionEventCallback callback
    ) {
        enqueueEvent(eventName, null, value, extraParams, callback);
    }

    public static void trackEvent(
            @NonNull String eventName,
            @NonNull String param,
            @NonNull Number value,
            @NonNull String extraParams
    ) {
        enqueueEvent(eventName, param, value, extraParams, null);
    }

    public static void trackEvent(
            @NonNull String eventName,
            @NonNull String param,
            @NonNull Number value,
            @NonNull String extraParams,
            @Nullable AttributionEventCallback callback
    ) {
        enqueueEvent(eventName, param, value, extraParams, callback);
    }

    /**
     * Reads only the stored copy, never cachedData; a blank stored value or a RuntimeException
     * while parsing yields null.
     */
    @Nullable
    public static AttributionData getAttributionData(@NonNull Context context) {
        AttributionData data = null;
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String cachedValue = prefs.getString(KEY_ATTRIBUTION_DATA, "");
        if (cachedValue != null && !cachedValue.trim().isEmpty()) {
            try {
                // The stored data is wrapped as a successful response before parsing.
                data = AttributionParser.parse(
                        "{\"code\":0,\"message\":\"success\",\"data\":" + cachedValue + "}");
            } catch (RuntimeException ignored) {
            }
        }
        return data;
    }

    /**
     * Resolution order: the device id parsed from deviceIdOverride or, when that is blank, from
     * the native channel value; then the stored id; then a new "dev_" id. A channel-derived id
     * overwrites the stored one on every call.
     */
    @NonNull
    public static String getDeviceId(@NonNull Context context) {
        if (context == null) {
            return "";
        }
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String resolved = "";
        try {
            String override = deviceIdOverride;
            String rawValue = override == null || override.trim().isEmpty()
                    ? AttributionNativeCore.getVasDollyValue(appContext)
                    : override;
            // A RuntimeException here leaves resolved as "" and falls through to the stored id.
            resolved = AttributionChannelData.parse(rawValue).deviceId;
        } catch (RuntimeException ignored) {
        }

        String deviceId;
        if (!resolved.trim().isEmpty()) {
            deviceId = resolved.trim();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
            return deviceId;
        }

        deviceId = prefs.getString(KEY_DEVICE_ID, "");
        if (deviceId == null || deviceId.trim().isEmpty()) {
            // New id: "dev_" plus the UUID's 32 hex digits, saved so later calls return the same
            // value.
            deviceId = "dev_" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Validates on the caller's thread: a null or blank name fails synchronously through onFailure
     * with the original, possibly null, name. A valid name is queued untrimmed and the task trims
     * it.
     */
    public static void enqueueEvent(
            @NonNull String eventName,
            @Nullable String param,
            @Nullable Number value,
            @Nullable String additionalParams,
            @Nullable AttributionEventCallback callback
    ) {
        String validEventName = eventName == null ? null : eventName.trim();
        if (validEventName == null || validEventName.isEmpty()) {
            if (AttributionLog.level.code >= AttributionLogLevel.WARN.code) {
                Log.w(TAG, "trackEvent skipped: empty event name");
            }
            IllegalArgumentException error =
                    new IllegalArgumentException("eventName must not be blank");
            if (callback != null) {
                callback.onFailure(eventName, error);
            }
            return;
        }
        EXECUTOR.execute(new AttributionEventTask(
                eventName,
                param,
                value,
                additionalParams,
                callback
        ));
    }
}
