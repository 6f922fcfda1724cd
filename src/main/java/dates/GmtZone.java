/*
 * Shared GMT TimeZone constant for formatting and parsing HTTP dates.
 */
package dates;

import java.util.TimeZone;

/**
 * The zone of HTTP dates.
 */
public final class GmtZone {
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("GMT");
}
