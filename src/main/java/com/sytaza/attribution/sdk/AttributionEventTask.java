/*
 * Runs one queued tracking job on the SDK executor, in one of two modes chosen by the constructor.
 * The EventReport mode forwards its stored arguments to EventReport.dispatch and stops. The
 * attribution mode loads config, takes attribution data from the in-memory cache or
 * SharedPreferences, resolves a device id and an event token, builds a payload and posts it to the
 * event URL. In that mode every early exit, success or caught exception is reported to the
 * AttributionEventCallback when one was given.
 */
package com.sytaza.attribution.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import attribution.AttributionClient;

import callbacks.ReportCallback;

import common.AppContextHolder;

import com.taurus.sdk.report.EventReport;
import com.taurus.sdk.report.ReportParams;

import events.EventSender;

import app.analysis.AnalysisHelper;

import java.util.UUID;

public final class AttributionEventTask implements Runnable {
    // 0 sends an attribution event, any other value forwards to EventReport.
    private final int mode;
    /**
     * Untrimmed name: the trimmed copy goes into the payload while callbacks receive this one.
     */
    private final String eventName;
    private final AttributionEventCallback callback;
    /**
     * Caller-supplied event token in attribution mode; null or blank makes run() generate one.
     */
    private final String param;
    private final Number value;
    private final String additionalParams;
    private final EventReport report;
    private final ReportCallback reportCallback;
    private final ReportParams reportParams;

    /**
     * EventReport mode: only report, reportCallback, reportParams, eventName and param are used;
     * the attribution fields are null.
     */
    public AttributionEventTask(EventReport report, ReportCallback reportCallback, ReportParams reportParams,
            String eventName, String param) {
        this.mode = 1;
        this.report = report;
        this.reportCallback = reportCallback;
        this.reportParams = reportParams;
        this.eventName = eventName;
        this.param = param;
        this.callback = null;
        this.value = null;
        this.additionalParams = null;
    }

    /**
     * Attribution mode, as queued by AttributionSdk.enqueueEvent; value and additionalParams go
     * into the payload as given and may be null.
     */
    public AttributionEventTask(String eventName, String param, Number value, String additionalParams,
            AttributionEventCallback callback) {
        this.mode = 0;
        this.eventName = eventName;
        this.callback = callback;
        this.param = param;
        this.value = value;
        this.additionalParams = additionalParams;
        this.report = null;
        this.reportCallback = null;
        this.reportParams = null;
    }

    @Override
    public void run() {
        if (mode != 0) {
            // This mode never touches callback, which is null here anyway.
            EventReport.dispatch(report, reportCallback, reportParams, eventName, param);
            return;
        }
        try {
            // Needs the context stored by init; without it the throw below is caught at the end
            // and reported through onFailure.
            Context context = AppContextHolder.context;
            if (context == null) {
                throw new IllegalStateException(
                        "AttributionSdk.init(context) must be called before trackEvent");
            }
            // Config is loaded for each event.
            AttributionConfig config = AttributionConfig.load(context);
            if (config.eventUrl == null || config.eventUrl.isEmpty()) {
                AttributionLog.info("trackEvent skipped: EVENT_URL is empty, event=" + eventName);
                IllegalStateException error = new IllegalStateException("EVENT_URL is empty");
                if (callback != null) {
                    callback.onFailure(eventName, error);
                }
                return;
            }
            // Same preference file AttributionSdk uses for the device id and the stored
            // attribution data.
            SharedPreferences prefs = context.getSharedPreferences(AttributionSdk.SP_NAME, Context.MODE_PRIVATE);

            // The in-memory copy wins; the stored JSON is parsed only when no cached object
            // exists.
            AttributionData data = AttributionSdk.cachedData;
            if (data == null) {
                data = AnalysisHelper.parseAttributionJson(
                        prefs.getString(AttributionSdk.KEY_ATTRIBUTION_DATA, ""));
            }
            if (data == null) {
                if (AttributionLog.level.code >= AttributionLogLevel.WARN.code) {
                    Log.w(AttributionSdk.TAG, "trackEvent skipped: attribution data is missing");
                }
                IllegalStateException error = new IllegalStateException(
                        "attribution data is missing");
                if (callback != null) {
                    callback.onFailure(eventName, error);
                }
                return;
            }

            // Channel fields come from deviceIdOverride only, not from the native channel value
            // that getDeviceId falls back to.
            AttributionChannelData channelData =
                    AttributionChannelData.parse(AttributionSdk.deviceIdOverride);
            // Only the stored id is used here; a missing one is generated as "dev_" plus the 32
            // hex digits of a random UUID without dashes and saved with apply().
            String deviceId = prefs.getString(AttributionSdk.KEY_DEVICE_ID, "");
            if (deviceId == null || deviceId.trim().isEmpty()) {
                deviceId = "dev_" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(AttributionSdk.KEY_DEVICE_ID, deviceId).apply();
            }

            String validEventToken;
            // A non-blank param is used trimmed, so "  abc " becomes "abc".
            if (param != null && !param.trim().isEmpty()) {
                validEventToken = param.trim();
            } else {

                String androidId = "";
                try {
                    androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                } catch (Exception ignored) {}

                // Otherwise the token is evt_<ANDROID_ID>_<millis>_<counter>: any character other
                // than a letter, digit or underscore becomes "_", so an id of "9f:3c" gives
                // "evt_9f_3c_<millis>_7" when the shared counter reaches 7, and an unreadable or
                // blank id becomes "unknown".
                long timestamp = System.currentTimeMillis();
                String safeAndroidId = (androidId != null && !androidId.trim().isEmpty()) ? androidId.trim() : "unknown";
                safeAndroidId = safeAndroidId.replaceAll("[^A-Za-z0-9_]", "_");

                validEventToken = "evt_" + safeAndroidId + "_" + timestamp + "_" + AttributionSdk.EVENT_COUNTER.incrementAndGet();
            }

            // eventName is non-blank here because enqueueEvent rejects blank names before
            // queueing.
            String validEventName = eventName.trim();
            String payload = AppContextHolder.buildPayload(
                    data,
                    channelData.attributionToken,
                    channelData.campaignId,
                    channelData.campaignCode,
                    deviceId,
                    validEventName,
                    validEventToken,
                    value,
                    additionalParams
            );

            // Appends "/event" unless already present: ".../api" and ".../api/" both become
            // ".../api/event".
            String eventUrl = config.eventUrl == null ? "" : config.eventUrl.trim();
            if (!eventUrl.isEmpty()) {
                if (!eventUrl.endsWith("/event")) {
                    eventUrl = eventUrl.endsWith("/") ? (eventUrl + "event") : (eventUrl + "/event");
                }
            }
            // Blocks this executor thread until the call returns, so later queued tasks wait; a
            // thrown error lands in the catch below.
            String response = AttributionClient.postWithRetry(
                    eventUrl,
                    payload,
                    config.connectTimeoutMs,
                    config.readTimeoutMs,
                    config.maxRetries
            );

            // The response is handed on before the callback runs, so onSuccess fires only if this
            // call does not throw.
            EventSender.send(response);

            if (callback != null) {
                callback.onSuccess(eventName, response);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(eventName, e);
            }
        }
    }

}
