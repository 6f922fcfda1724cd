/*
 * Defers a delegate's onInflate. execute passes the activity and both stored Bundles to the
 * LifecycleDelegate from DeferredLifecycleHelper.zaa, and getType reports 0.
 */
package lifecycle.tasks;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.dynamic.DeferredLifecycleHelper;

public final class InflateTask implements LifecycleTask {

    public final DeferredLifecycleHelper lifecycleHelper;
    public final Activity activity;
    public final Bundle savedInstanceState;
    public final Bundle inflateBundle;

    public InflateTask(DeferredLifecycleHelper deferredLifecycleHelper, Activity activity, Bundle savedInstanceState, Bundle inflateBundle) {
        this.lifecycleHelper = deferredLifecycleHelper;
        this.activity = activity;
        this.savedInstanceState = savedInstanceState;
        this.inflateBundle = inflateBundle;
    }

    @Override
    public final int getType() {
        // 0 is the lowest of the step numbers the task classes here report (0, 1, 2, 4, 5).
        return 0;
    }

    @Override
    public final void execute() {
        DeferredLifecycleHelper.zaa(this.lifecycleHelper).onInflate(this.activity, this.savedInstanceState, this.inflateBundle);
    }
}
