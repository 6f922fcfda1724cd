/*
 * Keeps the raw config and two values taken from it in static fields. It also offers a typed
 * lookup of one JSON key and opens Prefs under an empty name using EventReport's context.
 */
package params;

import com.taurus.sdk.report.EventReport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The raw config and the values AttributionClient reads from it, guarded by this class's monitor.
 */
public final class AttributionParser {
    public static String rawConfig;
    public static String shareConfigId;
    public static String url;

    /**
     * The key's value when it is an instance of type; otherwise, or for bad JSON, null.
     */
    public static Object readValue(String json, String key, Class<?> type) {
        try {
            Object value = new JSONObject(json).opt(key);
            // A value of another type gives null: readValue("{\"n\":1}", "n", String.class) is
            // null because 1 is parsed as an Integer.
            return type.isInstance(value) ? value : null;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static Prefs getPrefs() {
        return Prefs.getInstance(EventReport.getInstance().getContext(), "");
    }
}
