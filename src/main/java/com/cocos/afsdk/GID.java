/*
 * Looks up the Google advertising ID by binding to the Google Play services identifier service,
 * and hands it to a callback. The constructor keeps the application context and submits a
 * DeferredResultTask to a single-thread executor, so that work runs off the calling thread.
 * requestAdvertiseId runs the blocking lookup on whichever thread calls it.
 */
package com.cocos.afsdk;

import android.content.Context;
import android.content.Intent;

import connection.AdIdServiceConnection;
import common.DeferredResultTask;
import identifier.AdIdInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GID {
    private final Context context;

    public interface OnResultListener {
        void onResult(String advertisingId);
    }

    public GID(Context context, OnResultListener onResultListener) {
        // The application context is kept instead of the caller's, so an Activity is not held for
        // the length of the background lookup.
        this.context = context.getApplicationContext();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new DeferredResultTask(12, this, onResultListener));
        // Its thread ends once the lookup is done.
        executor.shutdown();
    }

    public static void requestAdvertiseId(GID gid, OnResultListener onResultListener) {
        gid.deliverResult(onResultListener);
    }

    /**
     * Blocks until the service connection puts a binder in its binderQueue, then reads the ID over
     * that binder. The finally block unbinds whether the read succeeds or the wait is interrupted.
     * An empty string comes back when binding fails or the wait is interrupted.
     */
    private String getAdvertiseId()  {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        AdIdServiceConnection adIdServiceConnection = new AdIdServiceConnection();
        if (context.bindService(intent, adIdServiceConnection, Context.BIND_AUTO_CREATE)) {
            try {
                return new AdIdInterface(adIdServiceConnection.binderQueue.take()).getAdvertisingId();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                context.unbindService(adIdServiceConnection);
            }
        }
        return "";
    }

    private void deliverResult(OnResultListener onResultListener) {
        onResultListener.onResult(getAdvertiseId());
    }
}
