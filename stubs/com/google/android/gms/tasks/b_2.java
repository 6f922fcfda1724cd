// Stand-in for Google Play services' failure listener b_2.
package com.google.android.gms.tasks;

public interface b_2 {
    void onFailure(Exception exception);
}
