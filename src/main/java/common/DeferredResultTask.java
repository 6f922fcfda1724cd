/*
 * Runnable that, when run, casts its stored target to GID and its listener to GID.OnResultListener
 * and passes both to GID.requestAdvertiseId, so a wrong type only fails at that point.
 */
package common;

import com.cocos.afsdk.GID;

/**
 * The background step of GID: looks up the advertising ID and hands it to the listener.
 */
public final class DeferredResultTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object listener;

    public DeferredResultTask(int kind, Object target, Object listener) {
        this.kind = kind;
        this.target = target;
        this.listener = listener;
    }

    @Override
    public void run() {
        GID.requestAdvertiseId((GID) target, (GID.OnResultListener) listener);
    }
}
