/*
 * Stores SDK settings in one private SharedPreferences file. put picks the typed setter from the
 * runtime type of the value, and get picks the typed getter from the type of the default. A key
 * must be read with a default of the type it was written as: a value put as the String "1" and
 * read with an Integer default makes the platform getter throw ClassCastException. getString and
 * putString skip this type dispatch for plain text.
 */
package com.zalbezo.gp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences. get answers with the type of its default: String, Boolean, Integer, Long
 * or Float.
 */
public class PrefsUtil {
    private static final String FILE_NAME = "zalbezo_sdk";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, such as Double, is stored as its toString text; a null value is put
            // as a null string, which the editor treats as removing the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates the in-memory map at once and writes to disk later, so a get right after
        // this already sees the value.
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // A String or null default reads the key as a string; a default of any other type, such as
        // Double, fails this cast with ClassCastException.
        return sp.getString(key, (String) defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
