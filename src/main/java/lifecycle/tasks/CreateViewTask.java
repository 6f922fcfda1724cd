/*
 * Defers view creation. execute empties the container, asks the helper's delegate to build a view
 * from the stored inflater, parent and Bundle, then adds that view. getType reports 2.
 */
package lifecycle.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.LifecycleDelegate;

public final class CreateViewTask implements LifecycleTask {

    public final DeferredLifecycleHelper lifecycleHelper;
    public final FrameLayout container;
    public final LayoutInflater inflater;
    public final ViewGroup parent;
    public final Bundle savedState;

    public CreateViewTask(DeferredLifecycleHelper deferredLifecycleHelper, FrameLayout container, LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.lifecycleHelper = deferredLifecycleHelper;
        this.container = container;
        this.inflater = layoutInflater;
        this.parent = viewGroup;
        this.savedState = bundle;
    }

    @Override
    public final int getType() {
        return 2;
    }

    @Override
    public final void execute() {
        // Clearing first means the container holds only the newly created view, even if execute
        // runs more than once.
        this.container.removeAllViews();
        LifecycleDelegate delegate = DeferredLifecycleHelper.zaa(this.lifecycleHelper);
        this.container.addView(delegate.onCreateView(this.inflater, this.parent, this.savedState));
    }
}
