/*
 * One class covering two steps, chosen by the constructor's type. 0 runs onStart and reports 4,
 * and any other value runs onResume and reports 5.
 */
package lifecycle.tasks;

import com.google.android.gms.dynamic.DeferredLifecycleHelper;

public final class StartResumeTask implements LifecycleTask {

    public final int type;
    public final DeferredLifecycleHelper lifecycleHelper;

    public StartResumeTask(DeferredLifecycleHelper helper, int type) {
        this.type = type;
        this.lifecycleHelper = helper;
    }

    @Override
    public final int getType() {
        // Only exactly 0 means start: 1 and -3 both map to resume.
        switch (this.type) {
            case 0:
                return 4;
            default:
                return 5;
        }
    }

    @Override
    public final void execute() {
        switch (this.type) {
            case 0:
                DeferredLifecycleHelper.zaa(this.lifecycleHelper).onStart();
                return;
            default:
                DeferredLifecycleHelper.zaa(this.lifecycleHelper).onResume();
        }
    }
}
