/*
 * Starts the app's attribution work when the activity is created and keeps the results it is
 * handed in public fields. onCreate first publishes the activity through the static instance
 * field. It then initialises the attribution SDK, whose callback only logs, registers an AppsFlyer
 * conversion listener, starts Adjust with an attribution-change listener, asks Adjust for the
 * Google ad ID and starts the GID advertising-ID lookup. The three OnResultListener methods and
 * onGetAdjust each log or store their arguments, overwriting whatever an earlier call left.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import attribution.AttributionClient;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.appsflyer.AppsFlyerLib;
import com.cocos.afsdk.ConversionListener;
import com.cocos.afsdk.GID;
import com.cocos.afsdk.GidResultForwarder;
import com.cocos.afsdk.appsFlyerClass;
import com.sytaza.attribution.sdk.AttributionCallback;
import com.sytaza.attribution.sdk.AttributionResult;
import com.sytaza.attribution.sdk.AttributionSdk;

/**
 * The app's start: it initialises the attribution SDK, sets the AppsFlyer, Adjust and
 * advertising-ID bridges going and keeps what they hand it.
 */
public class AppCcActivity extends Activity implements appsFlyerClass.OnResultListener {
    private static final String TAG = "AppCcActivity";
    /** The app's own Adjust app token goes here; Adjust checks for 12 characters. */
    private static final String ADJUST_APP_TOKEN = "apptoken1234";

    /**
     * Set in onCreate before any SDK is started; null until an activity is created, and replaced
     * by each new one.
     */
    public static AppCcActivity instance;

    public String googleAdId;
    public AdjustAttribution adjustAttribution;
    public String link;
    public String deepLinkValue;
    public String[] afSubs;
    public String json;
    public String advertisingId;
    public String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        AttributionSdk.init(this, new AttributionCallback() {
            @Override
            public void onSuccess(AttributionResult result) {
                Log.i(TAG, "attribution init success: " + result.getAttributionData());
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "attribution init failed", throwable);
            }
        });
        AppsFlyerLib.getInstance().registerConversionListener(this, new ConversionListener(this));
        AdjustConfig config = new AdjustConfig(this, ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_SANDBOX);
        config.setOnAttributionChangedListener(new AttributionClient());
        Adjust.initSdk(config);
        Adjust.getGoogleAdId(this, new AttributionClient());
        // The forwarder is given the AppsFlyer UID as read at this moment, together with this
        // activity as its listener.
        new GID(this, new GidResultForwarder(AppsFlyerLib.getInstance().getAppsFlyerUID(this), this));
    }

    @Override
    public void onGetLink(String link) {
        Log.i(TAG, "link: " + link);
        this.link = link;
    }

    @Override
    public void onGetID(String deepLinkValue, String afSub3, String afSub4, String afSub5, String json) {
        Log.i(TAG, "deep link value: " + deepLinkValue + ", json: " + json);
        this.deepLinkValue = deepLinkValue;
        // The sub values are kept in argument order: afSubs[0] is afSub3 and afSubs[2] is afSub5.
        this.afSubs = new String[] {afSub3, afSub4, afSub5};
        this.json = json;
    }

    @Override
    public void onGetGID(String advertisingId, String userId) {
        Log.i(TAG, "advertising id: " + advertisingId + ", user id: " + userId);
        this.advertisingId = advertisingId;
        this.userId = userId;
    }

    public void onGetAdjust(AdjustAttribution attribution) {
        adjustAttribution = attribution;
    }
}
