/*
 * Declares the callback interface through which link, deep-link and advertising-ID results reach
 * the app, plus a debug logger under the appsFlyerClass tag.
 */
package com.cocos.afsdk;

import android.util.Log;

/**
 * The app's AppsFlyer bridge: its log and the listener its results go to.
 */
public final class appsFlyerClass {

    public interface OnResultListener {
        void onGetLink(String link);

        void onGetID(String deepLinkValue, String afSub3, String afSub4, String afSub5, String json);

        void onGetGID(String advertisingId, String userId);
    }

    public static void logFun(String message) {
        Log.d("appsFlyerClass", message);
    }
}
