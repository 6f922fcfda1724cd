package com.cocos.afsdk;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;

import java.util.Map;
import java.util.Objects;

/**
 * Forwards AppsFlyer conversion data to the listener: af_android_url first, then deep_link_value
 * with af_sub3 to af_sub5 and json.
 */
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
    public final void onAttributionFailure(String str) {
        appsFlyerClass.logFun("12213error onAttributionFailure : " + str);
    }

    @Override
    public final void onConversionDataFail(String str) {
        appsFlyerClass.logFun("12213error getting conversion data: " + str);
    }

    @Override
    public final void onConversionDataSuccess(Map<String, Object> map) {
        String remark1Str;
        String remark2Str;
        String remark3Str;

        Log.d("++++++++++++++++++++++", "appsFlyer_Init: onConversionDataSuccess");
        for (String next : map.keySet()) {
            appsFlyerClass.logFun("###12213Conversion attribute: " + next + " = " + map.get(next));
        }

        // The casts expect String values, so a non-string value throws ClassCastException. Missing
        // keys reach the listener as null.
        remark1Str = (String) map.get("af_sub3");
        remark2Str = (String) map.get("af_sub4");
        remark3Str = (String) map.get("af_sub5");

        String jsonString = (String) map.get("json");

        appsFlyerClass.logFun("###jsonStringConversion attribute222: " + remark1Str + " af_sub4"+ remark2Str);
        String deepLinkValue = (String) map.get("af_android_url");

        ConversionListener.this.listener.onGetLink(deepLinkValue);

        String deepLinkValue2 = (String) map.get("deep_link_value");
        ConversionListener.this.listener.onGetID(deepLinkValue2, remark1Str, remark2Str,remark3Str, jsonString);


        // af_status is required, and so is is_first_launch for non-organic installs. If either is
        // missing, NullPointerException is thrown after the listener has already been called.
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
