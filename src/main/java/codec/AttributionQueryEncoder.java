/*
 * Turns attribution channel data into the first-open request body as a JSON string, and writes
 * debug lines under the ParamsUtils log tag. encode copies five channel fields and takes the app
 * instance ID from its argument, so the channel's own appInstanceId never reaches the body.
 */
package codec;

import android.util.Log;

import com.sytaza.attribution.sdk.AttributionChannelData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the first-open request body and writes the params debug log.
 */
public final class AttributionQueryEncoder {

    /**
     * The channel fields of payload, with the given appInstanceId in place of the channel's.
     */
    public static String encode(AttributionChannelData payload, String appInstanceId) {
        try {
            return new JSONObject()
                    .put("appInstanceId", appInstanceId)
                    .put("appId", payload.appId)
                    .put("attributionToken", payload.attributionToken)
                    .put("campaignId", payload.campaignId)
                    .put("campaignCode", payload.campaignCode)
                    .put("deviceId", payload.deviceId)
                    .toString();
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers of encode need no
            // handler.
            throw new IllegalArgumentException("first-open body", e);
        }
    }

    public static void log(String message) {
        Log.d("ParamsUtils", message);
    }
}
