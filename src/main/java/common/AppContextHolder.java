/*
 * Keeps a process-wide Context in a static field and builds the JSON payload for an event.
 * buildPayload always writes the event, device and AttributionData identifiers. Non-blank
 * arguments override three attribution fields, and value and params are added only when present.
 */
package common;

import android.content.Context;

import com.sytaza.attribution.sdk.AttributionData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the process context saved by init, and builds the event payload.
 */
public final class AppContextHolder {
    /**
     * Volatile, so a context stored on one thread is seen by readers on others; null until
     * something assigns it.
     */
    public static volatile Context context;

    /**
     * The attribution fields come from data unless a non-blank argument replaces them. value is
     * left out when null, and params when blank; params that are a JSON object are sent as one.
     */
    public static String buildPayload(AttributionData data, String attributionToken, String campaignId,
            String campaignCode, String deviceId, String eventName, String eventToken, Number value,
            String additionalParams) {
        try {
            // A getter that returns null leaves its key out, because JSONObject.put with a null
            // value removes the mapping.
            JSONObject payload = new JSONObject()
                    .put("eventName", eventName)
                    .put("eventToken", eventToken)
                    .put("deviceId", deviceId)
                    .put("appInstanceId", data.getAppInstanceId())
                    .put("clickId", data.getClickId())
                    .put("appId", data.getAppId())
                    .put("tenantId", data.getTenantId())
                    .put("attributionToken", orElse(attributionToken, data.getAttributionToken()))
                    .put("campaignId", orElse(campaignId, data.getCampaignId()))
                    .put("campaignCode", orElse(campaignCode, data.getCampaignCode()));
            if (value != null) {
                payload.put("value", value);
            }
            if (additionalParams != null && !additionalParams.trim().isEmpty()) {
                Object params;
                try {
                    params = new JSONObject(additionalParams);
                } catch (JSONException notAnObject) {
                    // Text that is not a JSON object is sent as a plain string: "a=1" becomes
                    // "params":"a=1", while {"k":1} becomes a nested object.
                    params = additionalParams;
                }
                payload.put("params", params);
            }
            return payload.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("event payload", e);
        }
    }

    private static Object orElse(String given, Object fallback) {
        // Blank counts as absent: orElse(" ", 5) gives 5, and orElse("x", 5) gives "x".
        return given != null && !given.trim().isEmpty() ? given : fallback;
    }
}
