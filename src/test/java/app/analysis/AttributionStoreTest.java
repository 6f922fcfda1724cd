package app.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.sytaza.attribution.sdk.AttributionData;
import com.sytaza.attribution.sdk.AttributionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttributionStoreTest {
    @Test
    public void storesIdsAndResult() {
        Context context = RuntimeEnvironment.getApplication();
        AnalysisHelper store = new AnalysisHelper(context);
        String deviceId = store.getOrCreateDeviceId(" ");
        assertTrue(deviceId.matches("dev_[0-9a-f]{32}"));
        assertEquals(deviceId, store.getOrCreateDeviceId(""));
        assertEquals("chan", store.getOrCreateDeviceId(" chan "));
        String appInstanceId = store.getOrCreateAppInstanceId();
        assertTrue(appInstanceId.startsWith("ai_"));
        assertEquals(appInstanceId, store.getOrCreateAppInstanceId());

        AttributionData data = AnalysisHelper.parseAttributionJson("{\"clickId\":\"c1\",\"appId\":7,\"organic\":true}");
        store.saveAttributionResult(new AttributionResult("raw", "body", data, 5L));
        SharedPreferences prefs = (SharedPreferences) store.target;
        assertEquals("raw", prefs.getString("raw_value", null));
        assertEquals(5L, prefs.getLong("updated_at", 0));
        AttributionData back = AnalysisHelper.parseAttributionJson(prefs.getString("attribution_data", ""));
        assertEquals("c1", back.getClickId());
        assertEquals(Long.valueOf(7), back.getAppId());
        assertTrue(back.isOrganic());
        assertNull(back.getClickTime());
        assertNull(AnalysisHelper.parseAttributionJson("not json"));
        assertNull(AnalysisHelper.parseAttributionJson(" "));
    }
}
