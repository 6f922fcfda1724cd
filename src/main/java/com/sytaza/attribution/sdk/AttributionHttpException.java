/*
 * An IOException that also carries the HTTP status code, so code catching IOException can still
 * read the status alongside the message.
 */
package com.sytaza.attribution.sdk;

import java.io.IOException;

public final class AttributionHttpException extends IOException {
    public final int statusCode;

    public AttributionHttpException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
