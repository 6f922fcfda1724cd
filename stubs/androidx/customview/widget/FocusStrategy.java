// Stand-in for androidx.customview's FocusStrategy with its adapters made public.
package androidx.customview.widget;

import android.graphics.Rect;

public final class FocusStrategy {

    public interface BoundsAdapter<T> {
        void obtainBounds(T node, Rect outBounds);
    }

    public interface CollectionAdapter<T, V> {
        V get(T collection, int index);

        int size(T collection);
    }
}
