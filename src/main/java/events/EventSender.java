/*
 * Checks the event server's reply. It must parse as a JSON object with code 0; otherwise
 * IllegalStateException carries the whole body in its message.
 */
package events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the event server's reply.
 */
public final class EventSender {

    /**
     * Returns when body is the envelope with code 0; anything else throws IllegalStateException.
     */
    public static void send(String body) {
        int code;
        try {
            // A missing code reads as -1, so {} is rejected.
            code = new JSONObject(body).optInt("code", -1);
        } catch (JSONException | NullPointerException e) {
            throw new IllegalStateException("event response is not JSON: " + body, e);
        }
        if (code != 0) {
            throw new IllegalStateException("event rejected: " + body);
        }
    }
}
