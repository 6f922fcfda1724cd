// Stand-in for androidx.core's gesture detector interface d.
package androidx.core.view;

import android.view.GestureDetector;

public interface d {
    void a(boolean enabled);

    boolean b();

    void c(GestureDetector.OnDoubleTapListener listener);
}
