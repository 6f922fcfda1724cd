/*
 * Holds the six string fields of a first-open attribution record and builds one from JSON text.
 * The constructor turns every null argument into an empty string, so readers never see null. parse
 * maps blank input to an all-empty record, reads each known key with an empty default and ignores
 * any other keys.
 */
package com.sytaza.attribution.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Six-field view of the first-open JSON. Every field is non-null, and null inputs are stored as
 * "".
 */
public final class AttributionChannelData {
    public final String appInstanceId;
    public final String appId;
    public final String attributionToken;
    public final String campaignId;
    public final String campaignCode;
    public final String deviceId;

    public AttributionChannelData(String appInstanceId, String appId,
                            String attributionToken,
                            String campaignId, String campaignCode,
                             String deviceId) {
        // Example: new AttributionChannelData(null, "7", ...) stores an empty appInstanceId and an
        // appId of "7".
        this.appInstanceId = appInstanceId == null ? "" : appInstanceId;
        this.appId = appId == null ? "" : appId;
        this.attributionToken = attributionToken == null ? "" : attributionToken;
        this.campaignId = campaignId == null ? "" : campaignId;
        this.campaignCode = campaignCode == null ? "" : campaignCode;
        this.deviceId = deviceId == null ? "" : deviceId;
    }

    /**
     * Null or blank input gives an all-empty instance, not an error. Keys absent from the JSON
     * become "".
     */
    public static AttributionChannelData parse(String rawValue) {
        String trimmed;
        if (rawValue == null) {
            trimmed = "";
        } else {
            // Trimming first means input of only spaces or line breaks counts as blank below.
            trimmed = rawValue.trim();
        }

        if (trimmed.isEmpty()) {
            return new AttributionChannelData("", "", "", "", "", "");
        }

        try {
            // Only a JSON object is accepted. An array or a bare value throws JSONException.
            JSONObject json = new JSONObject(trimmed);
            // optString converts other value types to text, so {"appId":7} gives an appId of "7".
            String appInstanceId = json.optString("appInstanceId", "");
            String appId = json.optString("appId", "");
            String attributionToken = json.optString("attributionToken", "");
            String campaignId = json.optString("campaignId", "");
            String campaignCode = json.optString("campaignCode", "");
            String deviceId = json.optString("deviceId", "");
            return new AttributionChannelData(appInstanceId, appId, attributionToken, campaignId, campaignCode, deviceId);
        } catch (JSONException exception) {
            // Rethrown unchecked, so callers need no JSONException handling.
            throw new IllegalArgumentException("VasDolly value must be first-open JSON", exception);
        }
    }
}
