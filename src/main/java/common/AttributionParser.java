/*
 * Parses the attribution server's response envelope into an AttributionData. The body must be a
 * JSON object whose code is 0. The data object is then read field by field: strings default to
 * empty, booleans to false, and numeric IDs and clickTime to null when absent or JSON null. The
 * raw text of the data object is passed as the first constructor argument.
 */
package common;

import com.sytaza.attribution.sdk.AttributionData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the attribution envelope {"code":0,"message":"...","data":{...}}.
 */
public final class AttributionParser {

    /**
     * Returns null when data is missing or null. A body that is not JSON throws
     * IllegalArgumentException, and a code other than 0 IllegalStateException with the message.
     */
    public static AttributionData parse(String body) {
        JSONObject envelope;
        try {
            // JSONException and NullPointerException from parsing both become
            // IllegalArgumentException, so callers handle one type.
            envelope = new JSONObject(body);
        } catch (JSONException | NullPointerException e) {
            throw new IllegalArgumentException("attribution response is not JSON", e);
        }
        // A missing code reads as -1, so an envelope without one is a failure; for example
        // {"data":{}} throws.
        if (envelope.optInt("code", -1) != 0) {
            throw new IllegalStateException(envelope.optString("message", "attribution request failed"));
        }
        JSONObject data = envelope.optJSONObject("data");
        if (data == null) {
            return null;
        }
        return new AttributionData(
                data.toString(),
                data.optString("clickId", ""),
                data.optString("attributionToken", ""),
                data.optString("appCode", ""),
                data.optString("campaignCode", ""),
                optLong(data, "appId"),
                optLong(data, "channelId"),
                optLong(data, "campaignId"),
                optLong(data, "streamId"),
                optLong(data, "adsetId"),
                optLong(data, "adId"),
                optLong(data, "offerId"),
                optLong(data, "landingId"),
                optLong(data, "affiliateId"),
                optLong(data, "tenantId"),
                data.optString("landingChannelCode", ""),
                data.optString("redirectUrl", ""),
                data.optString("actionType", ""),
                data.optString("packageUrl", ""),
                data.optString("country", ""),
                data.optString("regionCode", ""),
                data.optString("city", ""),
                data.optString("os", ""),
                optLong(data, "clickTime"),
                data.optString("adParamsJson", ""),
                data.optString("appInstanceId", ""),
                data.optString("attributionMethod", ""),
                data.optBoolean("organic", false),
                data.optBoolean("clickConsumed", false),
                data.optBoolean("idempotentReplay", false)
        );
    }

    private static Long optLong(JSONObject data, String key) {
        // isNull is true for a missing key or JSON null and gives null rather than 0. A
        // non-numeric string such as "x" still gives optLong's default of 0.
        return data.isNull(key) ? null : data.optLong(key);
    }
}
