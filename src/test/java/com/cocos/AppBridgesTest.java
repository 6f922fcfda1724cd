package com.cocos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import attribution.AttributionClient;

import com.adjust.sdk.AdjustAttribution;
import com.cocos.afsdk.ConversionListener;
import com.cocos.afsdk.GID;
import com.cocos.afsdk.GidResultForwarder;
import com.cocos.afsdk.appsFlyerClass;
import com.cocos.game.AppCcActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdBinder;
import com.sytaza.attribution.sdk.AttributionSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import support.AppRunner;

@RunWith(AppRunner.class)
public class AppBridgesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final appsFlyerClass.OnResultListener listener = new appsFlyerClass.OnResultListener() {
        public void onGetLink(String link) {
            calls.add("link " + link);
        }

        public void onGetID(String deepLinkValue, String afSub3, String afSub4, String afSub5, String json) {
            calls.add(String.join(" ", "id", deepLinkValue, afSub3, afSub4, afSub5, json));
        }

        public void onGetGID(String advertisingId, String userId) {
            calls.add("gid " + advertisingId + " " + userId);
        }
    };

    @Before
    public void setUp() throws Exception {
        AppRunner.resetSdk();
        AppRunner.server();
    }

    @Test
    public void launchInitialisesTheSdk() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.cocos.game");
        assertEquals(AppCcActivity.class.getName(), launch.getComponent().getClassName());
        AppCcActivity activity = Robolectric.buildActivity(AppCcActivity.class, launch).setup().get();
        assertSame(activity, AppCcActivity.instance);
        AppRunner.drain();
        assertTrue(AttributionSdk.initialized);
        assertNotNull(AttributionSdk.cachedResult.getAttributionData());
    }

    @Test
    public void adjustCallbacksReachTheActivity() {
        AppCcActivity activity = Robolectric.buildActivity(AppCcActivity.class).setup().get();
        AdjustAttribution attribution = new AdjustAttribution();
        AttributionClient client = new AttributionClient();
        client.onAttributionChanged(attribution);
        client.onGoogleAdIdRead("gaid-1");
        assertSame(attribution, activity.adjustAttribution);
        assertEquals("gaid-1", activity.googleAdId);
    }

    @Test
    public void conversionDataReachesTheListenerInOrder() {
        ConversionListener conversion = new ConversionListener(listener);
        Map<String, Object> map = new HashMap<>();
        String[] keys = {"af_android_url", "deep_link_value", "af_sub3", "af_sub4", "af_sub5", "json"};
        for (String key : keys) {
            map.put(key, key + "-v");
        }
        map.put("af_status", "Non-organic");
        map.put("is_first_launch", true);
        conversion.onConversionDataSuccess(map);
        assertEquals(Arrays.asList("link af_android_url-v", "id deep_link_value-v af_sub3-v af_sub4-v af_sub5-v json-v"), calls);
        map.put("af_status", "Organic");
        map.remove("is_first_launch");
        conversion.onConversionDataSuccess(map);
        map.remove("af_status");
        assertThrows(NullPointerException.class, () -> conversion.onConversionDataSuccess(map));
        assertEquals(6, calls.size());
        conversion.onConversionDataFail("boom");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("appsFlyerClass");
        assertEquals("12213error getting conversion data: boom", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void gidReadsTheAdvertisingIdFromTheService() throws Exception {
        AdvertisingIdBinder binder = new AdvertisingIdBinder();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), binder);
        new GID(app, new GidResultForwarder("user-1", listener));
        awaitCalls(1);
        assertEquals("gid " + binder.advertisingId + " user-1", calls.get(0));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        shadowOf(app).declareActionUnbindable(intent.getAction());
        new GID(app, new GidResultForwarder("user-2", listener));
        awaitCalls(2);
        assertEquals("gid  user-2", calls.get(1));
    }

    private void awaitCalls(int count) throws InterruptedException {
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
