/*
 * Adapts a GID result to appsFlyerClass.OnResultListener: it logs the stored user ID and the
 * advertising ID received, then passes both to onGetGID, advertising ID first.
 */
package com.cocos.afsdk;

public final class GidResultForwarder implements GID.OnResultListener {
    public final String userId;
    public final appsFlyerClass.OnResultListener listener;

    public GidResultForwarder(String userId, appsFlyerClass.OnResultListener listener) {
        this.userId = userId;
        this.listener = listener;
    }

    @Override
    public final void onResult(String advertisingId) {
        appsFlyerClass.logFun("###asduid" + "onResult: " + this.userId);
        appsFlyerClass.logFun("###asd" + "onResult: " + advertisingId);
        this.listener.onGetGID(advertisingId, this.userId);
    }
}
