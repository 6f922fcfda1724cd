package com.sytaza.attribution.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
    private static final String CHANNEL = "{\"attributionToken\":\"tok\",\"appId\":\"12\",\"campaignId\":\"34\","
            + "\"campaignCode\":\"cc\",\"deviceId\":\"d-1\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> outcomes = new ArrayList<>();
    private AttributionServer server;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetSdk();
        server = AppRunner.server();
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
            public void onSuccess(String eventName, String responseBody) {
                outcomes.add(eventName + " " + responseBody);
            }

            public void onFailure(String eventName, Throwable throwable) {
                outcomes.add(throwable);
            }
        };
    }

    private void meta(String key, Object value) {
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.sytaza.attribution.sdk." + key, (String) value);
    }

    private AttributionResult init() throws Exception {
        AttributionSdk.init(app, initCallback());
        AppRunner.drain();
        return (AttributionResult) outcomes.get(outcomes.size() - 1);
    }

    @Test
    public void initSendsFirstOpenAndEventsOnceThenServesTheCache() throws Exception {
        AppRunner.installApk(CHANNEL);
        AttributionData data = init().getAttributionData();
        assertEquals("clk_" + Integer.toHexString("tok".hashCode()), data.getClickId());
        assertEquals(Long.valueOf(12), data.getAppId());
        assertEquals(Long.valueOf(34), data.getCampaignId());
        assertFalse(data.isOrganic());
        assertTrue(data.getAppInstanceId().startsWith("ai_"));
        assertEquals(3, server.requests.size());
        assertTrue(server.requests.get(0).startsWith("/api/first-open {"));
        assertTrue(server.requests.get(1).contains("\"eventName\":\"first_open\""));
        assertTrue(server.requests.get(2).contains("\"eventName\":\"install\""));

        AttributionSdk.init(app, initCallback());
        assertSame(outcomes.get(0), outcomes.get(1));
        assertEquals(data.getRawJson(), AttributionSdk.getAttributionData(app).getRawJson());

        AppRunner.resetSdk();
        AttributionResult cached = init();
        assertEquals(data.getRawJson(), cached.getAttributionData().getRawJson());
        assertEquals(3, server.requests.size());
    }

    @Test
    public void initFailureAndEmptyInitUrl() throws Exception {
        meta("INIT_URL", "http://127.0.0.1:1/first-open");
        meta("MAX_RETRIES", "0");
        AttributionSdk.init(app, initCallback());
        AppRunner.drain();
        assertTrue(outcomes.get(0) instanceof java.io.IOException);
        assertFalse(AttributionSdk.initialized);

        meta("INIT_URL", " ");
        AttributionResult result = init();
        assertNull(result.getAttributionData());
        assertTrue(server.requests.isEmpty());
        assertNull(AttributionSdk.getAttributionData(app));
    }
}
