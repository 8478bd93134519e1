/*
 * Robolectric tests that drive the QuickGameSDKImpl instance against an ExampleGame launched in
 * AndroidHost. They check the floating icon, the overlay-permission prompt, destroy, logout, and
 * the heartbeats that AndroidHost.server counts per uid. Every test first runs init, which answers
 * the game's permission request and waits for the game to report a successful init. The login
 * helper returns only after both the user data and the first heartbeat have arrived, so later
 * heartbeat counts can be asserted exactly. The prompt test resets the SDK's toastShown field by
 * reflection, so its toast count does not depend on the tests run before it.
 */
package com.torrora.android.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.activity.HWAccountCenterActivity;
import com.torrora.android.sdk.example.AndroidHost;
import com.torrora.android.sdk.example.ExampleGame;
import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.service.auth.AccountBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QuickGameSdkServiceTest {

    private final AndroidHost host = new AndroidHost();
    /**
     * The game is launched while the test object is built, before init runs, and JUnit builds a
     * new test object for each test method.
     */
    private final ExampleGame game = host.launch(ExampleGame.class, null);
    private final QuickGameSDKImpl sdk = QuickGameSDKImpl.getInstance();

    @Before
    public void init() throws Exception {
        sdk.init(game, "1001", game);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // new int[3] holds three zeros, and 0 is PackageManager.PERMISSION_GRANTED, so up to three
        // requested permissions are all reported as granted.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        // A test goes on only once the game's last event is the successful init callback.
        assertEquals("onInitFinished true", host.waitFor(game::lastEvent));
    }

    private String login() throws Exception {
        new AccountBinder(host.service(QuickGameSdkService.class)).randomLogin();
        // getUserData stays null until the random login completes, so the lambda yields null until
        // then and the new uid afterwards.
        String uid = host.waitFor(() -> sdk.getUserData() == null ? null : sdk.getUserData().getUid());
        // Waiting for exactly one heartbeat means login returns right after the first online
        // report. The heartbeat test relies on this when it expects a count of 2 after one more
        // interval.
        host.waitFor(() -> AndroidHost.server.heartbeats(uid) == 1);
        return uid;
    }

    private void assertIcon(boolean shown) {
        // settle lets pending work run first, so the icon's presence reflects the SDK calls made
        // just before.
        host.settle();
        if (shown) {
            host.find("qg_float_view");
        } else {
            // When the icon view is absent, find is expected to fail with an AssertionError, which
            // assertThrows catches.
            assertThrows(AssertionError.class, () -> host.find("qg_float_view"));
        }
    }

    @Test
    public void theFloatingIconOpensTheAccountCenter() throws Exception {
        // The overlay permission is granted here so that the icon can appear; the prompt test
        // leaves it ungranted.
        ShadowSettings.setCanDrawOverlays(true);
        sdk.enableFloatView(game);
        assertIcon(true);
        // Clicking the icon must bring HWAccountCenterActivity to the top of the host.
        host.find("qg_float_view").performClick();
        host.waitFor(() -> host.top() instanceof HWAccountCenterActivity);
        sdk.disableFloatView(game);
        assertIcon(false);
        sdk.hideFloatView(game);
        assertFalse(sdk.isFloatViewHidden());
        assertIcon(true);
        sdk.showFloatView(game);
        assertTrue(sdk.isFloatViewHidden());
        assertIcon(false);
    }

    @Test
    public void withoutTheOverlayPermissionThePromptShowsOnce() throws Exception {
        // toastShown is private state of the SDK instance; clearing it makes the single-toast
        // count below hold whatever earlier tests did.
        Field toastShown = QuickGameSDKImpl.class.getDeclaredField("toastShown");
        toastShown.setAccessible(true);
        toastShown.set(sdk, false);
        sdk.enableFloatView(game);
        // The second enableFloatView without the permission must not raise another toast, so the
        // count stays at 1.
        sdk.enableFloatView(game);
        assertIcon(false);
        assertEquals(1, ShadowToast.shownToastCount());
        // The toast must show the SDK's string resource that asks for the floating-window
        // permission.
        assertEquals(game.getString(ResourceIds.StringIds.hwOpenFloatingWindowPermission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyStopsTheServicesAndClearsTheSession() throws Exception {
        // Logging in first gives destroy a session and a running connection service to end.
        login();
        ShadowSettings.setCanDrawOverlays(true);
        sdk.enableFloatView(game);
        assertIcon(true);
        sdk.destroy(game);
        assertIcon(false);
        // Both services must be gone after destroy, as host.service reports them.
        assertNull(host.service(QuickGameSdkService.class));
        assertNull(host.service(QGConnectionService.class));
        assertNull(sdk.getUserData());
        assertNull(GameSdkManager.getInstance().getProductInfo());
    }

    @Test
    public void theServerSeesTheUserOnlineUntilLogoutEndsTheSessionAndTheIcon() throws Exception {
        String uid = login();
        // Login already produced heartbeat 1, so advancing the main looper by one
        // HEARTBEAT_INTERVAL must make the server count reach 2.
        ShadowLooper.idleMainLooper(QGConnectionService.HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
        host.waitFor(() -> AndroidHost.server.heartbeats(uid) == 2);
        ShadowSettings.setCanDrawOverlays(true);
        sdk.enableFloatView(game);
        assertIcon(true);
        assertTrue(sdk.logout(game));
        assertIcon(false);
        assertNull(GameSdkManager.getInstance().getUserSession());
        assertNull(sdk.getUserData());
        assertNull(host.service(QGConnectionService.class));
        // After logout, two more intervals pass and pending work is settled, yet the count must
        // stay at 2, showing that no heartbeat is sent once the session ends.
        ShadowLooper.idleMainLooper(QGConnectionService.HEARTBEAT_INTERVAL * 2, TimeUnit.MILLISECONDS);
        host.settle();
        assertEquals(2, AndroidHost.server.heartbeats(uid));
    }
}
