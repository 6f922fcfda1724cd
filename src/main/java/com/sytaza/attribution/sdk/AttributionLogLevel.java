package com.sytaza.attribution.sdk;

/**
 * SDK log levels.
 *
 * <p>This controls logs emitted through {@code android.util.Log}.</p>
 */
public enum AttributionLogLevel {
    NONE(0),
    ERROR(1),
    WARN(2),
    INFO(3),
    DEBUG(4);

    /**
     * Ordering matters: a message is logged only when the current level's code is at least the
     * message level's code, so NONE logs nothing.
     */
    public final int code;

    AttributionLogLevel(int code) {
        this.code = code;
    }
}
