/*
 * Receives the init outcome: an AttributionResult on success, or the failure's Throwable.
 */
package com.sytaza.attribution.sdk;

import androidx.annotation.NonNull;

public interface AttributionCallback {
    void onSuccess(@NonNull AttributionResult result);

    void onFailure(@NonNull Throwable throwable);
}
