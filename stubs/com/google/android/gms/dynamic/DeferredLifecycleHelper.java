// Stand-in for Google Play services' DeferredLifecycleHelper: the delegate, saved state and tasks
// queued until the delegate exists.
package com.google.android.gms.dynamic;

import android.os.Bundle;

import java.util.LinkedList;

@SuppressWarnings("rawtypes")
public class DeferredLifecycleHelper {
    private LifecycleDelegate delegate;
    private Bundle savedState;
    private final LinkedList pendingTasks = new LinkedList();

    public static LifecycleDelegate zaa(DeferredLifecycleHelper helper) {
        return helper.delegate;
    }

    public static LinkedList zab(DeferredLifecycleHelper helper) {
        return helper.pendingTasks;
    }

    public static void zac(DeferredLifecycleHelper helper, LifecycleDelegate delegate) {
        helper.delegate = delegate;
    }

    public static void zad(DeferredLifecycleHelper helper, Bundle savedState) {
        helper.savedState = savedState;
    }
}
