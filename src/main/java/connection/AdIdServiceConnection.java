/*
 * Passes the binder of a bound advertising-ID service to another thread through an unbounded
 * queue. onServiceConnected offers the binder, a waiting thread can take it, and a disconnection
 * changes nothing.
 */
package connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands the advertising-ID service's binder to the thread waiting on binderQueue.
 */
public final class AdIdServiceConnection implements ServiceConnection {
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>();

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binderQueue.offer(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
