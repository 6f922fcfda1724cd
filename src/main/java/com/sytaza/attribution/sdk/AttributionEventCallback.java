/*
 * Receives each tracked event's outcome, keyed by the event name given to trackEvent, with the
 * response body or the error.
 */
package com.sytaza.attribution.sdk;

import androidx.annotation.NonNull;

public interface AttributionEventCallback {
    void onSuccess(@NonNull String eventName, @NonNull String responseBody);

    void onFailure(@NonNull String eventName, @NonNull Throwable throwable);
}
