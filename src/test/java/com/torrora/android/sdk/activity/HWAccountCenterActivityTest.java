/*
 * Robolectric tests of the account centre screen. Each test logs in, either as a random guest or
 * by registering an email with the password "secret1". It then opens the centre through the SDK
 * and waits for it to settle. Helpers type into and click views found by resource name, and a
 * click returns the latest toast text. The tests cover showing the user and a Facebook binding, a
 * token the server refuses, changing the password, a guest binding an email with a mailed code,
 * Facebook bind and unbind, and logout.
 */
package com.torrora.android.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.api.ApiEndpoints;
import com.torrora.android.sdk.api.RequestBuilder;
import com.torrora.android.sdk.example.AndroidHost;
import com.torrora.android.sdk.example.ExampleGame;
import com.torrora.android.sdk.resources.ResourceIds.StringIds;
import com.torrora.android.sdk.service.GameSdkManager;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.auth.AccountBinder;
import com.torrora.android.sdk.service.auth.UserCenterBinder;
import com.torrora.android.sdk.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HWAccountCenterActivityTest {

    private final AndroidHost host = new AndroidHost();
    private final ExampleGame game = host.launch(ExampleGame.class, null);
    private final QuickGameSDKImpl sdk = QuickGameSDKImpl.getInstance();

    /**
     * A null email means a guest login; otherwise the email is registered, which also logs it in.
     */
    private QuickGameSdkService login(String email) throws Exception {
        sdk.init(game, "1001", game);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // new int[3] holds three zeros, and zero is PERMISSION_GRANTED, so every requested
        // permission is granted.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        host.waitFor(game::lastEvent);
        QuickGameSdkService service = host.service(QuickGameSdkService.class);
        if (email == null) {
            new AccountBinder(service).randomLogin();
        } else {
            new AccountBinder(service).registerAccount(email, "secret1");
        }
        // Returns only once a user session exists, so the centre always opens for a logged-in
        // user.
        host.waitFor(() -> GameSdkManager.getInstance().getUserSession());
        return service;
    }

    /**
     * Waits for the centre to be on top, then settles so its request to the server has been
     * answered before any view is read.
     */
    private void center() throws Exception {
        sdk.openAccountCenter(game);
        host.waitFor(() -> host.top() instanceof HWAccountCenterActivity);
        host.settle();
    }

    private String text(String view) {
        return ((TextView) host.find(view)).getText().toString();
    }

    private void type(String view, String text) {
        ((TextView) host.find(view)).setText(text);
    }

    /**
     * The returned text is the latest toast of the test so far, so a click that shows no toast
     * returns an earlier one.
     */
    private String click(String view) {
        host.find(view).performClick();
        host.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsTheUserAndBindingsTheServerReportsOrItsError() throws Exception {
        // A Facebook login is bound before the centre opens, so the centre must report the account
        // as bound.
        new UserCenterBinder(login("info@example.com")).bindThirdLogin("fb-info", "fb-info", "facebook", "token");
        center();
        assertEquals("info@example.com", text("tv_userName"));
        assertEquals("info@example.com", text("tv_email"));
        assertEquals("bound", text("tv_bindStatus"));

        // The first centre is closed so that the next call opens a new one, which asks the server
        // again.
        host.top().finish();
        host.settle();
        // A token lifetime of zero makes the server refuse the session, and the centre shows the
        // log-in-again toast.
        AndroidHost.server.tokenLifetime = 0;
        try {
            center();
            assertEquals("Please log in again", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restores seven days in milliseconds, 7 × 24 × 3600 × 1000 = 604,800,000; the long
            // literal keeps the product in long arithmetic.
            AndroidHost.server.tokenLifetime = 7L * 24 * 3600 * 1000;
        }
    }

    @Test
    public void changesThePassword() throws Exception {
        login("pw@example.com");
        center();
        click("tv_changePassword");
        type("et_old_pw", "secret1");
        type("et_new_pw", "abc");
        // "abc" is refused on the device with the invalid-password string, before any request is
        // made.
        assertEquals(game.getString(StringIds.hwErrorPasswordInvalid), click("tv_submit"));
        type("et_old_pw", "wrong12");
        type("et_new_pw", "newpass1");
        // A wrong old password is refused by the server, whose message is shown as the toast.
        assertEquals("Old password is wrong", click("tv_submit"));
        type("et_old_pw", "secret1");
        assertEquals(game.getString(StringIds.hwSubmitSuccess), click("tv_submit"));

        // Logs in straight through the API with the new, encrypted password; a true result shows
        // that the server stored the change.
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", "pw@example.com");
        params.put("password", AppUtils.encrypt("newpass1"));
        assertTrue(ApiEndpoints.loginByName(RequestBuilder.build(game, params)).getBoolean("result"));
    }

    @Test
    public void aGuestBindsAnEmail() throws Exception {
        login(null);
        center();
        click("tv_email_bind");
        type("et_email", "bind@example.com");
        // Submitting the email sends a verification code and shows the code-sent string.
        assertEquals(game.getString(StringIds.hwMsgSendCodeSuccessful), click("tv_submit"));
        click("tv_code_resend");
        host.launch(Activity.class, null).finish(); // the player leaves during the resend countdown and comes back
        host.settle();
        // After the player returns, the resend button must accept clicks again.
        assertTrue(host.find("tv_code_resend").isClickable());
        type("et_code", "000000");
        type("et_password", "mypass1");
        assertEquals("Wrong verification code", click("tv_submit"));
        // The server keeps the last code it sent to each address, so the right code can be typed
        // here.
        type("et_code", AndroidHost.server.lastCode("bind@example.com"));
        click("tv_submit");
        assertEquals("bind@example.com", text("tv_email"));
        assertEquals("bind@example.com", text("tv_userName"));
    }

    @Test
    public void bindsAndUnbindsFacebook() throws Exception {
        login("fb@example.com");
        center();
        // The first click binds Facebook through the Facebook screen's Continue button; the second
        // click on the same view removes the binding.
        click("tv_facebook_bind");
        click("Continue");
        assertEquals("bound", text("tv_bindStatus"));
        click("tv_facebook_bind");
        assertEquals("not bound", text("tv_bindStatus"));
    }

    @Test
    public void logoutClosesTheCenter() throws Exception {
        login("out@example.com");
        center();
        click("tv_logoutAccount");
        assertEquals(game, host.top());
        // Logging out returns to the game and clears the SDK's user data.
        assertNull(QuickGameSDKImpl.getInstance().getUserData());
    }
}
