/*
 * Defers a delegate's onCreate. execute fetches the LifecycleDelegate through
 * DeferredLifecycleHelper.zaa and passes it the stored Bundle, and getType reports 1 as the step
 * number.
 */
package lifecycle.tasks;

import android.os.Bundle;

import com.google.android.gms.dynamic.DeferredLifecycleHelper;

public final class CreateTask implements LifecycleTask {

    public final DeferredLifecycleHelper lifecycleHelper;
    public final Bundle savedState;

    public CreateTask(DeferredLifecycleHelper deferredLifecycleHelper, Bundle savedState) {
        this.lifecycleHelper = deferredLifecycleHelper;
        this.savedState = savedState;
    }

    @Override
    public final int getType() {
        return 1;
    }

    @Override
    public final void execute() {
        DeferredLifecycleHelper.zaa(this.lifecycleHelper).onCreate(this.savedState);
    }
}
