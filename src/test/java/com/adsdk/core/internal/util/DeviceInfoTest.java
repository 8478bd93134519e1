/*
 * Checks that DeviceInfo is a process-wide singleton that creates a device id, stores it in
 * SharedPreferences and reuses any stored id. It also checks that model, SDK level and screen
 * metrics are read from the Robolectric environment. The @After hook clears the private static
 * "instance" field, so the next getInstance call builds a new object from preferences.
 */
package com.adsdk.core.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @After
    public void reset() {
        // Without this, later tests in the same JVM would get the cached instance and its old id.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "instance", null);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void readsDeviceAndKeepsId() {
        Context context = RuntimeEnvironment.getApplication();
        // An empty stored id counts as absent: the asserts below expect getInstance to generate a
        // non-empty id and write it back under the same key.
        context.getSharedPreferences("qk_ad_sdk", Context.MODE_PRIVATE).edit().putString("qk_ad_sdk_device_id", "").commit();
        DeviceInfo info = DeviceInfo.getInstance(context);
        String id = info.getDeviceId();
        assertNotEquals("", id);
        assertEquals(id, context.getSharedPreferences("qk_ad_sdk", Context.MODE_PRIVATE).getString("qk_ad_sdk_device_id", null));
        context.getSharedPreferences("qk_ad_sdk", Context.MODE_PRIVATE).edit().putString("qk_ad_sdk_device_id", "KEPT").commit();
        // Dropping the singleton forces the next getInstance to read "KEPT" from preferences
        // instead of the cached id.
        reset();
        assertEquals("KEPT", DeviceInfo.getInstance(context).getDeviceId());

        // `info` is still the first instance. Its metrics come from the @Config qualifiers:
        // 360x640 dp at xhdpi density 2.0 gives 720x1280 px.
        assertEquals("robolectric", info.getModel());
        assertEquals("35", info.getSdkVersion());
        assertEquals(720, info.getScreenWidth());
        assertEquals(1280, info.getScreenHeight());
        assertEquals(2f, info.getDensity(), 0f);
    }
}
