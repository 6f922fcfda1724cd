package dates;

import java.util.TimeZone;

public final class GmtZone {
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("GMT");
}
