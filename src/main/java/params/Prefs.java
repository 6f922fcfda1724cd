/*
 * Caches one Prefs per name, so each SharedPreferences file is opened once per process.
 * getInstance is synchronized so concurrent first calls share one instance, and the context of the
 * first caller is the one that opens the file.
 */
package params;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * One SharedPreferences file per name.
 */
public final class Prefs {
    private static final Map<String, Prefs> INSTANCES = new HashMap<>();

    public final SharedPreferences preferences;

    private Prefs(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static synchronized Prefs getInstance(Context context, String name) {
        Prefs prefs = INSTANCES.get(name);
        if (prefs == null) {
            prefs = new Prefs(context.getSharedPreferences(name, Context.MODE_PRIVATE));
            INSTANCES.put(name, prefs);
        }
        return prefs;
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, without reporting
        // failure.
        preferences.edit().putString(key, value).apply();
    }
}
