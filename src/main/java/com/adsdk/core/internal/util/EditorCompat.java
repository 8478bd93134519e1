/*
 * Writes SharedPreferences edits asynchronously through apply when that method can be found by
 * reflection, and synchronously through commit otherwise. The lookup runs once at class load.
 */
package com.adsdk.core.internal.util;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class EditorCompat {
    /**
     * Null when Editor has no apply method, which sends every call straight to commit.
     */
    private static final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        }catch (NoSuchMethodException ignored){
        }
        return null;
    }

    public static void applyOrCommit(SharedPreferences.Editor editor) {
        try {
            if (applyMethod != null) {
                applyMethod.invoke(editor);
                return;
            }
        }catch (IllegalArgumentException ignored) {
        }catch (IllegalAccessException ignored) {
        }catch (InvocationTargetException ignored) {
        }
        // Reached when apply is missing or its reflective call failed, so the edits are still
        // written.
        editor.commit();
    }
}
