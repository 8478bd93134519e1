/*
 * Checks PrefsUtil.saveIfAbsent, which writes a key only when it is missing and keeps the Java
 * type of each primitive value. Also checks getPref, which returns the stored value or the
 * caller's default.
 */
package com.adsdk.core.internal.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilTest {

    @Test
    public void saveIfAbsentKeepsTypesAndExistingValues() {
        Context context = RuntimeEnvironment.getApplication();
        // Indexes 0-4 are String, Integer, Boolean, Float and Long, and are compared by type and
        // value. Index 5 is a StringBuilder, which is expected to be stored as its string form
        // "sb".
        Object[] values = {"s", 1, true, 1.5f, 2L, new StringBuilder("sb")};
        for (int i = 0; i < values.length; i++) {
            PrefsUtil.saveIfAbsent(context, "p", "k" + i, values[i]);
        }
        // k0 already holds "s", so this second save must leave it unchanged, as the loop and the
        // getPref check confirm.
        PrefsUtil.saveIfAbsent(context, "p", "k0", "new");
        Map<String, ?> all = context.getSharedPreferences("p", Context.MODE_PRIVATE).getAll();
        for (int i = 0; i < 5; i++) {
            assertEquals(values[i], all.get("k" + i));
        }
        assertEquals("sb", all.get("k5"));
        assertEquals("s", PrefsUtil.getPref(context, "p", "k0", "d"));
        // A missing key returns the default argument.
        assertEquals("d", PrefsUtil.getPref(context, "p", "none", "d"));
    }
}
