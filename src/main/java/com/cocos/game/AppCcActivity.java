package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.AdjustAttribution;
import com.sytaza.attribution.sdk.AttributionCallback;
import com.sytaza.attribution.sdk.AttributionResult;
import com.sytaza.attribution.sdk.AttributionSdk;

/**
 * The app's start: it initialises the attribution SDK and keeps what the SDK bridges hand it.
 */
public class AppCcActivity extends Activity {
    private static final String TAG = "AppCcActivity";

    public static AppCcActivity instance;

    public String googleAdId;
    public AdjustAttribution adjustAttribution;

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
    }

    public void onGetAdjust(AdjustAttribution attribution) {
        adjustAttribution = attribution;
    }
}
