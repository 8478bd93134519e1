/*
 * Stores a typed value in a private preference file only when its key is absent, and reads stored
 * values back as raw objects. Writes go through EditorCompat, so they may finish asynchronously.
 */
package com.adsdk.core.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsUtil {
    /**
     * An existing key is never overwritten, even with a different value; types outside the five
     * handled are stored as their toString, e.g. a Double 1.5 becomes "1.5".
     */
    public static void saveIfAbsent(Context context, String sharedPrefFileName, String valueName, Object value)  {
        SharedPreferences sp = context.getSharedPreferences(sharedPrefFileName, Context.MODE_PRIVATE);
        if(!sp.contains(valueName)) {
            SharedPreferences.Editor editor = context.getSharedPreferences(sharedPrefFileName, Context.MODE_PRIVATE).edit();
            if(value instanceof String) {
                editor.putString(valueName, (String)value);
            } else if(value instanceof Integer) {
                editor.putInt(valueName, (Integer)value);
            } else if(value instanceof Boolean) {
                editor.putBoolean(valueName, (Boolean)value);
            } else if(value instanceof Float) {
                editor.putFloat(valueName, (Float)value);
            } else if(value instanceof Long) {
                editor.putLong(valueName, (Long)value);
            } else {
                editor.putString(valueName, value.toString());
            }

            EditorCompat.applyOrCommit(editor);
        }
    }

    /**
     * Returns the value in the type it was stored with, taken from getAll, or defaultValue when
     * the key is missing; callers must cast the result.
     */
    public static Object getPref(Context context, String sharedPrefFileName, String valueName, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(sharedPrefFileName, Context.MODE_PRIVATE);
        return sp.contains(valueName) ? sp.getAll().get(valueName) : defaultValue;
    }
}
