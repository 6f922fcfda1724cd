// Stand-in for the analytics SDK's EventReport: holds the host app's context and records the
// events dispatched to it.
package com.taurus.sdk.report;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EventReport {
    private static final EventReport INSTANCE = new EventReport();

    private Context context;
    public final List<Object[]> dispatched = new ArrayList<>();

    public static EventReport getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public static void dispatch(EventReport report, Object callback, ReportParams params, String eventName, String param) {
        synchronized (report.dispatched) {
            report.dispatched.add(new Object[] {callback, params, eventName, param});
        }
    }
}
