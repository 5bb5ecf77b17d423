/*
 * Wraps the default SharedPreferences in static getters and setters, each looking the file up
 * again through prefs. Every write opens its own editor and calls apply, so readers see the change
 * at once and it reaches disk in the background. removeAll batches several removals into one
 * apply. Set values are copied in both directions.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings: one SharedPreferences file (the default one, which the settings screen and
 * consent SDK also use). Several names stand for the same operation: contains = containsKey =
 * hasKey, setBoolean = putBoolean, removeAll = removeKeys = clearKeys, get/putXSetting = get/putX.
 */
public final class SettingsStore {
    private SettingsStore() {
    }

    public static SharedPreferences prefs(Context context) {
        // Uses the application context when there is one, and falls back to the given context when
        // getApplicationContext returns null.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static boolean containsKey(Context context, String key) {
        return contains(context, key);
    }

    public static boolean hasKey(Context context, String key) {
        return contains(context, key);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        // As with SharedPreferences itself, a key holding another type throws ClassCastException
        // rather than returning def.
        return prefs(context).getBoolean(key, def);
    }

    public static boolean getBooleanDefault(Context context, String key, boolean def) {
        return getBoolean(context, key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply reports no failure; nothing here waits for the write.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static int getIntSetting(Context context, String key, int def) {
        return getInt(context, key, def);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putIntSetting(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static long getLong(Context context, String key, long def) {
        // Longs and ints are stored as distinct types, so a value written by putInt cannot be read
        // back here.
        return prefs(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static float getFloat(Context context, String key, float def) {
        return prefs(context).getFloat(key, def);
    }

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        // def is returned when the key is absent, and it may be null.
        return prefs(context).getString(key, def);
    }

    public static String getStringSetting(Context context, String key, String def) {
        return getString(context, key, def);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putStringSetting(Context context, String key, String value) {
        putString(context, key, value);
    }

    /** Returns a copy, so callers may change the set and put it back. */
    public static Set<String> getStringSet(Context context, String key, Set<String> def) {
        // Reading with null first lets def be returned untouched. A stored set is copied because
        // the set SharedPreferences returns must not be modified.
        Set<String> set = prefs(context).getStringSet(key, null);
        return set == null ? def : new HashSet<>(set);
    }

    public static void putStringSet(Context context, String key, Set<String> value) {
        // Copies value so later changes by the caller do not reach the stored set. A null value
        // removes the key.
        prefs(context).edit().putStringSet(key, value == null ? null : new HashSet<>(value)).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    public static void removeAll(Context context, String[] keys) {
        // One editor serves all keys, so they are removed together in a single apply. A key that
        // is absent is ignored.
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void removeKeys(Context context, String[] keys) {
        removeAll(context, keys);
    }

    public static void clearKeys(Context context, String[] keys) {
        removeAll(context, keys);
    }
}
