/*
 * Receives AppsFlyer attribution callbacks, logs them, and forwards selected conversion fields to
 * the appsFlyerClass.OnResultListener given at construction. Only the conversion-success callback
 * passes data on. It sends the af_android_url value through onGetLink, then deep_link_value,
 * af_sub3 to af_sub5 and the json entry through onGetID, and finally logs whether the install is
 * non-organic and a first launch. The failure and app-open callbacks only log.
 */
package com.cocos.afsdk;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;

import java.util.Map;
import java.util.Objects;

public final class ConversionListener implements AppsFlyerConversionListener {
    public final appsFlyerClass.OnResultListener listener;

    public ConversionListener(appsFlyerClass.OnResultListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onAppOpenAttribution(Map<String, String> map) {
        appsFlyerClass.logFun("12213onAppOpenAttribution: This is fake call.");
    }

    @Override
    public final void onAttributionFailure(String error) {
        appsFlyerClass.logFun("12213error onAttributionFailure : " + error);
    }

    @Override
    public final void onConversionDataFail(String error) {
        appsFlyerClass.logFun("12213error getting conversion data: " + error);
    }

    @Override
    public final void onConversionDataSuccess(Map<String, Object> map) {
        String afSub3;
        String afSub4;
        String afSub5;

        Log.d("++++++++++++++++++++++", "appsFlyer_Init: onConversionDataSuccess");
        for (String key : map.keySet()) {
            appsFlyerClass.logFun("###12213Conversion attribute: " + key + " = " + map.get(key));
        }

        // Each value is cast to String, so a non-string value under these keys throws
        // ClassCastException before either listener call runs. A missing key yields null, which is
        // passed on as is.
        afSub3 = (String) map.get("af_sub3");
        afSub4 = (String) map.get("af_sub4");
        afSub5 = (String) map.get("af_sub5");

        String jsonString = (String) map.get("json");

        appsFlyerClass.logFun("###jsonStringConversion attribute222: " + afSub3 + " af_sub4"+ afSub4);
        String link = (String) map.get("af_android_url");

        this.listener.onGetLink(link);

        String deepLinkValue = (String) map.get("deep_link_value");
        this.listener.onGetID(deepLinkValue, afSub3, afSub4,afSub5, jsonString);


        // requireNonNull throws NullPointerException if af_status or is_first_launch is absent,
        // but only after both listener calls have already run. toString lets a Boolean true match
        // the text "true".
        if (Objects.requireNonNull(map.get("af_status")).toString().equals("Non-organic")) {
            if (Objects.requireNonNull(map.get("is_first_launch")).toString().equals("true")) {
                appsFlyerClass.logFun("12213Conversion: First Launch");
            } else {
                appsFlyerClass.logFun("12213Conversion: Not First Launch");
            }
        } else {
            appsFlyerClass.logFun("12213Conversion: This is an organic install.");
        }

    }
}
