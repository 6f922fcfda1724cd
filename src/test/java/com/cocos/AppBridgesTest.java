/*
 * Launches the game activity the way the host would, then checks that the SDK bridges push their
 * results into it. launch() resets SDK state, starts the local server and routes binding of the
 * advertising-ID intent to a test binder. It builds the activity only after that, so the lookup
 * started during launch finds the binder. Results arrive on other threads, so tests drain queued
 * SDK work or poll with await before asserting.
 */
package com.cocos;

import static org.junit.Assert.assertArrayEquals;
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
import com.appsflyer.AppsFlyerLib;
import com.cocos.afsdk.ConversionListener;
import com.cocos.afsdk.GID;
import com.cocos.afsdk.GidResultForwarder;
import com.cocos.game.AppCcActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdBinder;
import com.sytaza.attribution.sdk.AttributionSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import support.AppRunner;

@RunWith(AppRunner.class)
public class AppBridgesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AdvertisingIdBinder binder = new AdvertisingIdBinder();
    /**
     * This is the intent the advertising-ID lookup binds to. launch() maps it to binder, and one
     * test later marks its action unbindable.
     */
    private final Intent adIdIntent = new Intent("com.google.android.gms.ads.identifier.service.START")
            .setPackage("com.google.android.gms");
    private AppCcActivity activity;

    /** The host's part: the advertising-ID service, then the launch. */
    @Before
    public void launch() throws Exception {
        AppRunner.resetSdk();
        AppRunner.server();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adIdIntent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), binder);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.cocos.game");
        // The package's launcher intent must resolve to AppCcActivity, so the test starts the
        // activity the way the home screen would.
        assertEquals(AppCcActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through its start-up lifecycle before the tests run.
        activity = Robolectric.buildActivity(AppCcActivity.class, launch).setup().get();
    }

    @Test
    public void launchInitialisesTheSdkAndReadsTheAdvertisingId() throws Exception {
        assertSame(activity, AppCcActivity.instance);
        AppRunner.drain();
        assertTrue(AttributionSdk.initialized);
        assertNotNull(AttributionSdk.cachedResult.getAttributionData());
        await(() -> activity.advertisingId != null);
        assertEquals(binder.advertisingId, activity.advertisingId);
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), activity.userId);
        // Exactly one connection was unbound, so the lookup released the service after reading the
        // ID.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // With the service unbindable, a new GID lookup forwards an empty advertising ID together
        // with the user id given to the forwarder.
        shadowOf(app).declareActionUnbindable(adIdIntent.getAction());
        new GID(app, new GidResultForwarder("user-2", activity));
        await(() -> "user-2".equals(activity.userId));
        assertEquals("", activity.advertisingId);
    }

    @Test
    public void adjustCallbacksReachTheActivity() {
        AdjustAttribution attribution = new AdjustAttribution();
        // The client is built with no reference to the activity, yet both callbacks land on the
        // launched one.
        AttributionClient client = new AttributionClient();
        client.onAttributionChanged(attribution);
        client.onGoogleAdIdRead("gaid-1");
        assertSame(attribution, activity.adjustAttribution);
        assertEquals("gaid-1", activity.googleAdId);
    }

    @Test
    public void conversionDataReachesTheActivity() {
        ConversionListener conversion = new ConversionListener(activity);
        Map<String, Object> map = new HashMap<>();
        // Each key maps to its own name plus -v, so every assertion shows which key fed which
        // field.
        String[] keys = {"af_android_url", "deep_link_value", "af_sub3", "af_sub4", "af_sub5", "json"};
        for (String key : keys) {
            map.put(key, key + "-v");
        }
        map.put("af_status", "Non-organic");
        map.put("is_first_launch", true);
        conversion.onConversionDataSuccess(map);
        assertEquals("af_android_url-v", activity.link);
        assertEquals("deep_link_value-v", activity.deepLinkValue);
        assertArrayEquals(new String[] {"af_sub3-v", "af_sub4-v", "af_sub5-v"}, activity.afSubs);
        assertEquals("json-v", activity.json);

        // Without af_status the call ends in a NullPointerException. link already holds the new
        // value by then, so link is assigned before the step that throws.
        map.remove("af_status");
        map.put("af_android_url", "second");
        assertThrows(NullPointerException.class, () -> conversion.onConversionDataSuccess(map));
        assertEquals("second", activity.link);
        conversion.onConversionDataFail("boom");
        // The launch's advertising-ID lookup may log under the same tag while this runs.
        assertTrue(ShadowLog.getLogsForTag("appsFlyerClass").stream()
                .anyMatch(log -> log.msg.equals("12213error getting conversion data: boom")));
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, which is at
     * least five seconds of sleep in all. On timeout it returns quietly and leaves the failure to
     * the assertion that follows.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
