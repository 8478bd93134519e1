/*
 * Tests QuickGameSDKImpl.init against the example host's test server. init requests location,
 * phone-state and storage permissions, fetches the product config and reports onInitFinished to
 * the game. Cases: a full config parsed into ProductInfo, with the init service started and the
 * channel id copied to external storage. An unknown product, after which login, pay, user data and
 * logout answer as uninitialised. No network, where init ends only after a failure dialog is
 * dismissed.
 */
package com.torrora.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.example.AndroidHost;
import com.torrora.android.sdk.example.ExampleGame;
import com.torrora.android.sdk.model.ProductInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class QuickGameSDKImplTest {

    private final AndroidHost host = new AndroidHost();
    private final ExampleGame game = host.launch(ExampleGame.class, null);
    private final QuickGameSDKImpl sdk = QuickGameSDKImpl.getInstance();

    /**
     * Also fixes the permission order. Granting only phone state still lets init go on, since the
     * first test expects "onInitFinished true".
     */
    private String init(String productId) throws Exception {
        sdk.init(game, productId, game);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        return host.waitFor(game::lastEvent);
    }

    @Test
    public void initFetchesTheProductAndStartsTheService() throws Exception {
        // Unquoted keys and single quotes are accepted by org.json's lenient parser.
        AndroidHost.server.putProduct("2001", new JSONObject("{payWay:'2',payFast:'0',walletInfo:{package:'com.wallet',activity:'com.wallet.Pay'},"
                + "onlineService:{enabled:true},logoInfo:{logoUrl:'http://logo'},updateInfo:{versionCode:1,versionName:'1.0'}}"));
        // Storage must read as mounted for the channel id file to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("onInitFinished true", init("2001"));

        ProductInfo info = sdk.getProductInfo();
        assertEquals("2", info.getPayWay());
        assertEquals("0", info.getPayFast());
        assertEquals("com.wallet.Pay", info.getWalletInfo().getActivity());
        assertTrue(info.getOnlineService().isEnabled());
        assertEquals("http://logo", info.getLogoInfo().getLogoUrl());
        assertEquals(1, info.getUpdateInfo().getVersionCode());
        // The first started service must carry the init action. The game stays on top, so init
        // opened no screen over it.
        assertEquals("com.torrora.android.ACTION_INIT", host.startedServices.get(0).getAction());
        assertEquals(game, host.top());

        // the channel id comes from the game's assets and is copied to the sdcard and the package folder
        assertEquals("google", sdk.getChannelId());
        // The same cid.qg content is expected in the quickgame folder and in a subfolder named
        // after the game package.
        File dir = new File(Environment.getExternalStorageDirectory(), "quickgame");
        assertEquals("google", new String(Files.readAllBytes(new File(dir, "cid.qg").toPath())));
        assertEquals("google", new String(Files.readAllBytes(new File(dir, game.getPackageName() + "/cid.qg").toPath())));
    }

    @Test
    public void anUnknownProductFailsAndTheSdkAnswersAsUninitialised() throws Exception {
        // An unknown product makes init report false.
        assertEquals("onInitFinished false", init("9999"));

        sdk.login(game);
        assertEquals("onLoginFinished no user state 3 activity or callback is null", game.lastEvent());
        QGOrderInfo order = new QGOrderInfo();
        order.setProductOrderId("o1");
        order.setExtrasParams("x");
        // With a null role, the failure has an empty first field, hence the double space, and a
        // reason. With a role, the failure echoes order id o1 and extras x.
        sdk.pay(game, order, null, game);
        assertEquals("onPayFailed  order or role is null", game.lastEvent());
        sdk.pay(game, order, new QGRoleInfo(), game);
        assertEquals("onPayFailed o1 x", game.lastEvent());
        assertNull(sdk.getUserData());
        assertNull(sdk.getUserBindInfo());
        // Without init, there is no user or bind info and logout returns false.
        assertEquals(false, sdk.logout(game));
    }

    @Test
    public void withoutNetworkTheInitFailedDialogEndsInit() throws Exception {
        // No active network before init starts.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sdk.init(game, "1001", game);
        // The grant and the all-zero results let init pass the permission step and reach the
        // network check.
        shadowOf(game).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);

        // The latest dialog must use the network-failure title, and no callback may fire while it
        // shows.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(game.getString(com.torrora.android.sdk.resources.ResourceIds.StringIds.hwNetworkDialogTitle), dialog.getTitle());
        assertNull(game.lastEvent());
        // Dismissing the dialog is what ends init with onInitFinished false.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("onInitFinished false", host.waitFor(game::lastEvent));
    }
}
