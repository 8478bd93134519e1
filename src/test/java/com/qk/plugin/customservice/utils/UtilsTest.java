/*
 * Covers PermissionUtils, which asks for read-storage permission only when it is not held and
 * keeps the outcome in the static isPermission flag. Also covers DeviceInfo's persisted device id
 * and ParamUtils' product code, channel type and session id. Static state is reset by hand: the
 * flag directly, and the DeviceInfo singleton through reflection.
 */
package com.qk.plugin.customservice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void storagePermissionIsAskedOnlyWhenMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
        // Denying first forces permissions() to issue a request that can be inspected.
        shadowOf(activity.getApplication()).denyPermissions(storage);
        PermissionUtils.permissions(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionUtils.REQUEST_CODE, request.requestCode);
        assertEquals(storage, request.requestedPermissions[0]);
        // The callback is called with request code 1. In both calls the flag follows the grant
        // result: DENIED gives false and GRANTED gives true.
        new PermissionUtils().OnRequestPermissionsResultCallback(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(PermissionUtils.isPermission);
        new PermissionUtils().OnRequestPermissionsResultCallback(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(PermissionUtils.isPermission);

        // Once granted, permissions() must set the flag without a new request. assertSame shows
        // the last recorded request is still the earlier one.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        PermissionUtils.isPermission = false;
        PermissionUtils.permissions(activity);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertTrue(PermissionUtils.isPermission);
    }

    @Test
    public void deviceIdAndParamsAreKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the private static singleton so getInstance builds a new object that reads
        // preferences.
        Field instance = DeviceInfo.class.getDeclaredField("deviceInfo");
        instance.setAccessible(true);
        instance.set(null, null);
        String id = DeviceInfo.getInstance(context).getDeviceID();
        assertEquals(id, context.getSharedPreferences("qk_cs_sdk", Context.MODE_PRIVATE)
                .getString("qk_cs_sdk_device_id", null));
        // A second rebuild must return the same id, which can only come from the saved preference.
        instance.set(null, null);
        assertEquals(id, DeviceInfo.getInstance(context).getDeviceID());

        // An empty product code maps to "0". Any other code is returned as is.
        assertEquals("0", ParamUtils.getProductCode(""));
        assertEquals("5", ParamUtils.getProductCode("5"));
        assertEquals("1", ParamUtils.getChannelType());
        String session = ParamUtils.getSessionID();
        // The session id is nine digits. Repeated calls return the same String instance, so it is
        // created once and cached.
        assertTrue(session.matches("\\d{9}"));
        assertSame(session, ParamUtils.getSessionID());
    }
}
