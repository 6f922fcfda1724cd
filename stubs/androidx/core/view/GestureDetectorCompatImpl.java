// Stand-in for the implementation interface of androidx.core's GestureDetectorCompat, which
// current releases no longer have.
package androidx.core.view;

import android.view.GestureDetector;

public interface GestureDetectorCompatImpl {
    void setIsLongpressEnabled(boolean enabled);

    boolean isLongpressEnabled();

    void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener);
}
