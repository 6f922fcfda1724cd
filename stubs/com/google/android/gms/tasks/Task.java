// Stand-in for Google Play services' Task: a result that may be set or canceled.
package com.google.android.gms.tasks;

public class Task<TResult> {
    volatile TResult result;
    private volatile boolean canceled;

    /**
     * Returns null before a result is set; Play services throws IllegalStateException.
     */
    public TResult getResult() {
        return result;
    }

    public void c() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
