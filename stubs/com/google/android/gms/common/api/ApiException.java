// Stand-in for Google Play services' ApiException: an exception carrying a Status.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public final Status mStatus;

    public ApiException(Status status) {
        super(status.statusCode + ": " + status.statusMessage);
        this.mStatus = status;
    }

    public int getStatusCode() {
        return mStatus.statusCode;
    }
}
