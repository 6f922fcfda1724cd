/*
 * Drives AttributionSdk end to end against the local attribution server that AppRunner starts.
 * Channel data is written into the APK, and settings are injected as manifest meta-data. Init and
 * event callbacks append to one outcomes list, so tests read results by position in call order.
 * Each test starts from a reset SDK with the server's request log cleared. The cases cover
 * first-open reporting and caching, failing and disabled init, the trackEvent overloads and their
 * guards, device-ID precedence, log levels, and forwarding to EventReport.
 */
package com.sytaza.attribution.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.taurus.sdk.report.EventReport;
import com.taurus.sdk.report.ReportParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import server.AttributionServer;
import support.AppRunner;

@RunWith(AppRunner.class)
public class AttributionSdkTest {
    /**
     * This is the channel JSON written into the test APK; its token, ids and deviceId feed the
     * expectations below.
     */
    private static final String CHANNEL = "{\"attributionToken\":\"tok\",\"appId\":\"12\",\"campaignId\":\"34\","
            + "\"campaignCode\":\"cc\",\"deviceId\":\"d-1\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds results, throwables and event strings in the order they arrive.
     */
    private final List<Object> outcomes = new ArrayList<>();
    private AttributionServer server;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetSdk();
        server = AppRunner.server();
        // Clearing the log limits request counts to what this test sends.
        server.requests.clear();
    }

    private AttributionCallback initCallback() {
        return new AttributionCallback() {
            public void onSuccess(AttributionResult result) {
                outcomes.add(result);
            }

            public void onFailure(Throwable throwable) {
                outcomes.add(throwable);
            }
        };
    }

    private AttributionEventCallback eventCallback() {
        return new AttributionEventCallback() {
            // Events are recorded as name|body or name|message strings so they can be compared
            // directly.
            public void onSuccess(String eventName, String responseBody) {
                outcomes.add(eventName + "|" + responseBody);
            }

            public void onFailure(String eventName, Throwable throwable) {
                outcomes.add(eventName + "|" + throwable.getMessage());
            }
        };
    }

    /**
     * Writes a value into the app's manifest meta-data under the SDK's key prefix, which is where
     * the configuration reads its settings.
     */
    private void meta(String key, String value) {
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.sytaza.attribution.sdk." + key, value);
    }

    private AttributionResult init() throws Exception {
        AttributionSdk.init(app, initCallback());
        AppRunner.drain();
        // Returns the latest outcome cast to AttributionResult. If init failed, a throwable is
        // last and the cast throws ClassCastException.
        return (AttributionResult) outcomes.get(outcomes.size() - 1);
    }

    @Test
    public void initSendsFirstOpenAndEventsOnceThenServesTheCache() throws Exception {
        AppRunner.installApk(CHANNEL);
        AttributionData data = init().getAttributionData();
        // The expected click id is clk_ plus the hex of the token's String hash. For tok that hash
        // is 116·961 + 111·31 + 107 = 115024, which is 1c150 in hex, giving clk_1c150.
        assertEquals("clk_" + Integer.toHexString("tok".hashCode()), data.getClickId());
        assertEquals(Long.valueOf(12), data.getAppId());
        assertEquals(Long.valueOf(34), data.getCampaignId());
        assertFalse(data.isOrganic());
        assertTrue(data.getAppInstanceId().startsWith("ai_"));
        // One init makes three posts in this order: the first-open call, then the first_open
        // event, then the install event.
        assertEquals(3, server.requests.size());
        assertTrue(server.requests.get(0).startsWith("/api/first-open {"));
        assertTrue(server.requests.get(1).contains("\"eventName\":\"first_open\""));
        assertTrue(server.requests.get(2).contains("\"eventName\":\"install\""));

        // A second init calls back at once, before any drain, with the very same result object.
        AttributionSdk.init(app, initCallback());
        assertSame(outcomes.get(0), outcomes.get(1));
        assertEquals(data.getRawJson(), AttributionSdk.getAttributionData(app).getRawJson());

        // After a reset the result is rebuilt from stored data: the raw JSON matches and no new
        // request is sent.
        AppRunner.resetSdk();
        AttributionResult cached = init();
        assertEquals(data.getRawJson(), cached.getAttributionData().getRawJson());
        assertEquals(3, server.requests.size());
    }

    @Test
    public void initFailureAndEmptyInitUrl() throws Exception {
        // An unreachable local port with no retries makes init report the IOException and stay
        // uninitialised.
        meta("INIT_URL", "http://127.0.0.1:1/first-open");
        meta("MAX_RETRIES", "0");
        AttributionSdk.init(app, initCallback());
        AppRunner.drain();
        assertTrue(outcomes.get(0) instanceof java.io.IOException);
        assertFalse(AttributionSdk.initialized);
        // While initializing is set, another init is dropped without calling back, so outcomes
        // keeps one entry.
        AttributionSdk.initializing = true;
        AttributionSdk.init(app, initCallback());
        AppRunner.drain();
        assertEquals(1, outcomes.size());
        AttributionSdk.initializing = false;

        // A blank INIT_URL turns init into a success with null data and no network request.
        meta("INIT_URL", " ");
        AttributionResult result = init();
        assertNull(result.getAttributionData());
        assertTrue(server.requests.isEmpty());
        assertNull(AttributionSdk.getAttributionData(app));
    }

    @Test
    public void trackEventPostsThroughEveryOverload() throws Exception {
        init();
        outcomes.clear();
        server.requests.clear();
        AttributionEventCallback callback = eventCallback();
        // All eight calls post, but only the four overloads that take a callback add outcomes, in
        // the order b, d, f, h.
        AttributionSdk.trackEvent("a");
        AttributionSdk.trackEvent("b", callback);
        AttributionSdk.trackEvent("c", "p");
        AttributionSdk.trackEvent("d", "p", callback);
        AttributionSdk.trackEvent("e", 1, "x");
        AttributionSdk.trackEvent("f", 2, "x", callback);
        AttributionSdk.trackEvent("g", "p", 3, "x");
        AttributionSdk.trackEvent(" h ", " tok-1 ", 9.5, "{\"sku\":\"a\"}", callback);
        AppRunner.drain();
        assertEquals(8, server.requests.size());
        assertEquals(4, outcomes.size());
        // The callback keeps the untrimmed name " h ", while the posted payload trims both the
        // name and the token.
        assertTrue(outcomes.get(3).toString().startsWith(" h |{\"code\":0"));
        // The last request belongs to h. Its params string arrives as a nested JSON object, and
        // its deviceId matches getDeviceId.
        JSONObject payload = new JSONObject(server.requests.get(7).substring("/api/event ".length()));
        assertEquals("h", payload.getString("eventName"));
        assertEquals("tok-1", payload.getString("eventToken"));
        assertEquals(9.5, payload.getDouble("value"), 0);
        assertEquals("a", payload.getJSONObject("params").getString("sku"));
        assertEquals(AttributionSdk.getDeviceId(app), payload.getString("deviceId"));
    }

    @Test
    public void trackEventFailuresAndEventUrlForms() throws Exception {
        AttributionEventCallback callback = eventCallback();
        // A blank name fails at once, without a drain, so this check runs before any queued work.
        AttributionSdk.trackEvent(" ", callback);
        assertEquals(" |eventName must not be blank", outcomes.remove(0));
        // Before init, with no application context recorded, the event fails with this message.
        AttributionSdk.trackEvent("x", callback);
        AppRunner.drain();
        assertEquals("x|AttributionSdk.init(context) must be called before trackEvent", outcomes.remove(0));
        // Setting the context holder passes the first check, but with no attribution data stored
        // the event still fails.
        common.AppContextHolder.context = app;
        AttributionSdk.trackEvent("x", callback);
        AppRunner.drain();
        assertEquals("x|attribution data is missing", outcomes.remove(0));
        // A blank EVENT_URL is reported even though the data is still missing, so the URL check
        // runs before the data check.
        meta("EVENT_URL", " ");
        AttributionSdk.trackEvent("x", callback);
        AppRunner.drain();
        assertEquals("x|EVENT_URL is empty", outcomes.remove(0));

        meta("INIT_URL", "http://127.0.0.1:18080/api/first-open");
        init();
        // A base URL with a trailing slash and a URL already ending in event both reach the same
        // event path, hence two matching requests.
        for (String url : new String[] {"http://127.0.0.1:18080/api/", "http://127.0.0.1:18080/api/event"}) {
            meta("EVENT_URL", url);
            AttributionSdk.trackEvent("x", callback);
        }
        AppRunner.drain();
        assertEquals(2, server.requests.stream().filter(r -> r.startsWith("/api/event {\"eventName\":\"x\"")).count());
    }

    @Test
    public void deviceIdComesFromTheChannelThenTheStoreThenANewId() throws Exception {
        // An unreadable APK path and an APK without a channel both give an empty channel value.
        app.getApplicationInfo().sourceDir = "/nonexistent.apk";
        assertEquals("", AttributionNativeCore.getVasDollyValue(app));
        AppRunner.installApk(null);
        assertEquals("", AttributionNativeCore.getVasDollyValue(app));
        // With no channel, a dev_ id of 32 hex digits is generated, and the next call returns the
        // same id.
        String generated = AttributionSdk.getDeviceId(app);
        assertTrue(generated.matches("dev_[0-9a-f]{32}"));
        assertEquals(generated, AttributionSdk.getDeviceId(app));
        // A channel deviceId outranks the generated one and is kept after the channel is removed.
        AppRunner.installApk(CHANNEL);
        assertEquals(CHANNEL, AttributionNativeCore.getVasDollyValue(app));
        assertEquals("d-1", AttributionSdk.getDeviceId(app));
        AppRunner.installApk(null);
        assertEquals("d-1", AttributionSdk.getDeviceId(app));
        // deviceIdOverride outranks every other source, and its deviceId is trimmed.
        AttributionSdk.deviceIdOverride = "{\"deviceId\":\" o-2 \"}";
        assertEquals("o-2", AttributionSdk.getDeviceId(app));
    }

    @Test
    public void logLevelDecidesWhatReachesLog() {
        AttributionSdk.setLogLevel(AttributionLogLevel.NONE);
        AttributionLog.info("hidden");
        // A null level falls back to INFO.
        AttributionSdk.setLogLevel(null);
        assertEquals(AttributionLogLevel.INFO, AttributionLog.level);
        AttributionLog.info("shown");
        // Only the message logged after the reset reaches the AttributionSdk tag.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AttributionSdk");
        assertEquals(1, logs.size());
        assertEquals("shown", logs.get(0).msg);
    }

    @Test
    public void reportModeForwardsToEventReport() {
        EventReport report = EventReport.getInstance();
        ReportParams params = new ReportParams();
        // Run with an EventReport, the task dispatches to it directly. Positions 1 to 3 of the
        // recorded call hold the params, the name and the value.
        new AttributionEventTask(report, null, params, "level_up", "3").run();
        Object[] dispatched = report.dispatched.get(report.dispatched.size() - 1);
        assertSame(params, dispatched[1]);
        assertEquals("level_up", dispatched[2]);
        assertEquals("3", dispatched[3]);
    }
}
