/*
 * Gives each thread its own value, chosen by kind when the thread first calls get. 0 yields Long
 * 0, 1 yields Boolean false, and any other kind yields a US-locale GMT date formatter. Per-thread
 * copies matter for the formatter because SimpleDateFormat is not thread-safe.
 */
package util;

import dates.GmtZone;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressWarnings("unchecked")
public final class ThreadLocalValues<T> extends ThreadLocal<T>
{
    public final int kind;

    public ThreadLocalValues(int kind)
    {
        this.kind = kind;
    }

    @Override
    public final T initialValue()
    {
        switch (kind)
        {
            case 0:
                return (T) Long.valueOf(0L);
            case 1:
                return (T) Boolean.valueOf(false);
            default:
                final DateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                // Strict parsing rejects out-of-range fields such as day 32 instead of rolling
                // them over.
                fmt.setLenient(false);
                fmt.setTimeZone(GmtZone.TIME_ZONE);
                return (T) fmt;
        }
    }
}
