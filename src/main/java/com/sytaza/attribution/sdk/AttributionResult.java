/*
 * Immutable outcome handed to AttributionCallback: a raw value, the response body, optional parsed
 * AttributionData and an update time in milliseconds. Unlike AttributionData, its Strings are
 * stored as passed, with no null-to-empty conversion.
 */
package com.sytaza.attribution.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class AttributionResult {
    private final String rawValue;
    private final String responseBody;
    private final AttributionData attributionData;
    private final long updatedAtMillis;

    /**
     * For results with no parsed data; getAttributionData then returns null.
     */
    public AttributionResult(
            @NonNull String rawValue,
            @NonNull String responseBody,
            long updatedAtMillis
    ) {
        this(rawValue, responseBody, null, updatedAtMillis);
    }

    public AttributionResult(
            @NonNull String rawValue,
            @NonNull String responseBody,
            @Nullable AttributionData attributionData,
            long updatedAtMillis
    ) {
        this.rawValue = rawValue;
        this.responseBody = responseBody;
        this.attributionData = attributionData;
        this.updatedAtMillis = updatedAtMillis;
    }

    @Nullable
    public AttributionData getAttributionData() {
        return attributionData;
    }

    @NonNull
    public String getRawValue() {
        return rawValue;
    }

    @NonNull
    public String getResponseBody() {
        return responseBody;
    }

    public long getUpdatedAtMillis() {
        return updatedAtMillis;
    }
}
