package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in the app's one preferences file.
 */
public class PreferenceStore {

    public static final String PREFS_NAME = "sharedPrefs";

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when there is none. */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
