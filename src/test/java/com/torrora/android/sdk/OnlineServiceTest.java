/*
 * Checks that openOnlineService opens an external ACTION_VIEW link only when init succeeded and
 * the server's product config enables online service. The helper runs init, grants the permission
 * prompt and waits for the init callback. It then logs in with a random account if product info
 * loaded, calls openOnlineService and lets background work settle. Refusals are read back from
 * ERROR logs under the "qg.impl" tag.
 */
package com.torrora.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import com.torrora.android.sdk.example.AndroidHost;
import com.torrora.android.sdk.example.ExampleGame;
import com.torrora.android.sdk.service.GameSdkManager;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.auth.AccountBinder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OnlineServiceTest {

    /**
     * Instance fields, so JUnit builds a new host and game for each test method.
     */
    private final AndroidHost host = new AndroidHost();
    private final ExampleGame game = host.launch(ExampleGame.class, null);
    private final QuickGameSDKImpl sdk = QuickGameSDKImpl.getInstance();

    private void openOnlineService(String productId) throws Exception {
        // Cleared so waitFor sees the event from this init and not an earlier one.
        game.events.clear();
        sdk.init(game, productId, game);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // new int[3] holds three zeros, and PERMISSION_GRANTED is 0, so every permission is
        // granted.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        host.waitFor(game::lastEvent);
        // Login is attempted only when init loaded product info. After a failed init,
        // openOnlineService is called with no user.
        if (sdk.getProductInfo() != null) {
            new AccountBinder(host.service(QuickGameSdkService.class)).randomLogin();
            host.waitFor(() -> GameSdkManager.getInstance().getUserSession());
        }
        sdk.openOnlineService(game);
        host.settle();
    }

    @Test
    public void opensTheUrlTheServerGivesOnlyWhenEnabled() throws Exception {
        // 2010 has online service disabled, and 9999 is not configured.
        AndroidHost.server.putProduct("2010", new JSONObject("{payWay:'3',onlineService:{enabled:false}}"));
        openOnlineService("9999");
        openOnlineService("2010");
        // Neither call may start an outside intent.
        assertTrue(host.outsideIntents.isEmpty());
        StringBuilder errors = new StringBuilder();
        // Only ERROR messages are joined with ';'. The expected string holds one message per
        // refused call, in call order: failed init first, then disabled feature.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("qg.impl")) {
            errors.append(item.type == Log.ERROR ? item.msg + ";" : "");
        }
        assertEquals("在线客服调用失败: 初始化失败或参数为空;在线客服调用失败: 功能未启用;", errors.toString());

        openOnlineService("1001");
        Intent view = host.outsideIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link is the server's /service path with the logged-in uid as the query.
        assertEquals(AndroidHost.server.getUrl() + "/service?uid=" + sdk.getUserData().getUid(), view.getDataString());
    }
}
