/*
 * Robolectric tests of the login screen and the flows it opens: account login with form checks,
 * sign-up behind the agreement, a guest becoming an email account, password reset by mailed code,
 * Facebook login, the auto-login countdown, the update screen, back handling, and the answer for a
 * user who is already logged in. Each test initialises the SDK with a product id the host's server
 * knows, then clicks and types into views found by resource name. ended() waits for the game's
 * next callback event and clears the list, so later checks only see newer events. register()
 * creates an account and then drops the session, so that the login form opens.
 */
package com.torrora.android.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.example.AndroidHost;
import com.torrora.android.sdk.example.ExampleGame;
import com.torrora.android.sdk.model.QGUserHolder;
import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.service.GameSdkManager;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.auth.AccountBinder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HWLoginActivityTest {

    private final AndroidHost host = new AndroidHost();
    private final ExampleGame game = host.launch(ExampleGame.class, null);
    private final QuickGameSDKImpl sdk = QuickGameSDKImpl.getInstance();

    private void init(String productId) throws Exception {
        sdk.init(game, productId, game);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        // Init must end with a successful init event before any test goes on.
        assertEquals("onInitFinished true", ended());
    }

    private String ended() throws Exception {
        String event = host.waitFor(game::lastEvent);
        // Clearing the events lets a later game.events.isEmpty() mean that nothing has been
        // reported since.
        game.events.clear();
        return event;
    }

    private AccountBinder binder() {
        return (AccountBinder) host.service(QuickGameSdkService.class).onBind(new Intent().setAction(QuickGameSdkService.ACTION_BIND_ACCOUNT));
    }

    /**
     * The session is cleared after registering, so that login() shows the form instead of
     * answering at once for the logged-in user.
     */
    private String register(String account) throws Exception {
        binder().registerAccount(account, "secret1");
        String uid = host.waitFor(sdk::getUserData).getUid();
        GameSdkManager.getInstance().setUserSession(null);
        return uid;
    }

    private void type(String name, String text) {
        ((EditText) host.find(name)).setText(text);
    }

    private String text(String name) {
        return ((TextView) host.find(name)).getText().toString();
    }

    /**
     * performClick returns false when a view has no click listener; the ACTION_UP touch then
     * reaches views that react to touches instead.
     */
    private void click(String name) {
        View view = host.find(name);
        if (!view.performClick()) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        host.settle();
    }

    private void login() {
        sdk.login(game);
        host.settle();
    }

    @Test
    public void accountLoginChecksTheFormThenAsksTheServer() throws Exception {
        init("1001");
        String uid = register("al@example.com");
        login();
        // An empty form is refused on the device with a toast and the error background on the
        // email box.
        click("tv_login");
        assertEquals("Please enter your e-mail", ShadowToast.getTextOfLatestToast());
        assertEquals(ResourceIds.DrawableIds.hwInputboxBgError, shadowOf(host.find("ll_email").getBackground()).getCreatedFromResId());
        type("et_email", "al@example");
        type("et_password", "wrong12");
        click("tv_login");
        assertEquals("Please enter a valid e-mail", ShadowToast.getTextOfLatestToast());
        assertTrue(game.events.isEmpty());

        type("et_email", "al@example.com");
        // With the server's lock held, the login request cannot finish, so the waiting dialog is
        // still up; idling the main looper shows it, and a volume-up key must leave it showing.
        synchronized (AndroidHost.server) { // the server answers once the key is pressed
            host.find("tv_login").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog waiting = ShadowDialog.getLatestDialog();
            waiting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            assertTrue(waiting.isShowing());
        }
        host.settle();
        // The server's wrong-password reply appears in the message view rather than in a toast.
        assertEquals("Wrong password", text("message_view"));
        type("et_password", "secret1");
        click("tv_login");
        assertEquals("al@example.com", text("tv_userName"));
        // The event carries the uid, the account name, state 1 and an empty message, which leaves
        // the trailing space.
        assertEquals("onLoginFinished " + uid + " al@example.com state 1 ", ended());
    }

    @Test
    public void registerNeedsTheAgreementTicked() throws Exception {
        init("1001");
        login();
        click("tv_register");
        // The agreement text names the product id given to init.
        assertEquals("User agreement of product 1001", text("tv_content"));
        type("et_email", "reg@example.com");
        type("et_password", "secret1");
        click("tv_signUp");
        // Sign-up is refused until the agreement box is ticked.
        assertEquals("*Not agree", ShadowToast.getTextOfLatestToast());
        click("cb_agree");
        click("tv_signUp");
        assertTrue(ended().matches("onLoginFinished \\d+ reg@example.com state 1 "));
    }

    @Test
    public void aGuestCanBecomeAnEmailAccountAndTipsCanBeSwitchedOff() throws Exception {
        init("1001");
        sdk.quickLogin(game);
        host.settle();
        String uid = sdk.getUserData().getUid();
        // cb_ignore turns the tips off before the guest moves on to registration.
        click("cb_ignore");
        click("tv_register");
        type("et_email", "up@example.com");
        click("tv_submit");
        click("tv_code_resend");
        type("et_code", AndroidHost.server.lastCode("up@example.com"));
        type("et_password", "secret1");
        click("tv_submit");
        // The uid stays that of the guest, so the guest account became the email account.
        assertEquals("onLoginFinished " + uid + " up@example.com state 1 ", ended());

        GameSdkManager.getInstance().setUserSession(null);
        login();
        click("count_view");
        click("tv_freePlay");
        // The backreference \1 requires the name to be "Guest" followed by the same digits as the
        // uid.
        assertTrue(ended().matches("onLoginFinished (\\d+) Guest\\1 state 1 "));
    }

    @Test
    public void forgotPasswordResetsWithTheMailedCode() throws Exception {
        init("1001");
        register("fp@example.com");
        login();
        click("tv_forgot");
        type("et_email", "fp@example.com");
        click("tv_submit");
        click("tv_code_resend");
        // After a resend, the button refuses clicks and shows the seconds left, digits followed by
        // "s".
        assertFalse(host.find("tv_code_resend").isClickable());
        assertTrue(text("tv_code_resend").matches("\\d+s"));
        String code = AndroidHost.server.lastCode("fp@example.com");
        // Adds one to the real code, wraps it at 1,000,000 and pads it to six digits, which always
        // gives a different code: "000123" becomes "000124" and "999999" becomes "000000".
        type("et_code", String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        type("et_password", "newpass1");
        click("tv_submit");
        assertEquals("Wrong verification code", text("message_view"));
        type("et_code", code);
        click("tv_submit");
        assertTrue(ended().endsWith(" fp@example.com state 1 "));

        // Logging in with the new password shows that the reset was stored on the server.
        binder().loginAccount("fp@example.com", "newpass1");
        assertNotNull(host.waitFor(sdk::getUserData));
    }

    @Test
    public void facebookLoginOrCancel() throws Exception {
        init("1001");
        login();
        click("ib_facebook");
        click("Cancel");
        // Cancelling the Facebook screen leaves the login form showing "cancel" in its message
        // view.
        assertEquals("cancel", text("message_view"));
        click("ib_facebook");
        click("Continue");
        assertTrue(ended().matches("onLoginFinished \\d+ fb_\\d+ state 1 "));
    }

    /** Opens the login screen without idling the looper, so the countdown (a real-time Timer) is read as it starts. */
    private void openCountdown() throws Exception {
        sdk.login(game);
        // Waits for a login screen that is not finishing; the countdown is read before anything
        // else can run.
        host.waitFor(() -> host.top() instanceof HWLoginActivity && !host.top().isFinishing());
    }

    @Test
    public void autoLoginCountsDownWithTheSavedToken() throws Exception {
        init("1001");
        sdk.quickLogin(game);
        host.settle();
        // Continuing as a guest saves the guest's token for the auto-login below.
        click("tv_continue");
        String guest = ended();
        GameSdkManager.getInstance().setUserSession(null);
        openCountdown();
        assertEquals("Guest login", text("name_view"));
        // The countdown has only just started, so the button shows a number from 1 to 3.
        assertTrue(text("count_view").matches("Switch account [1-3]"));
        // When the countdown ends, the saved token logs the same guest in again, giving the same
        // event.
        assertEquals(guest, ended());

        GameSdkManager.getInstance().setUserSession(null);
        openCountdown();
        // Clicking the countdown stops the auto-login, and fl_exit then cancels, which ends the
        // login with state 2.
        click("count_view");
        click("fl_exit");
        assertEquals("onLoginFinished no user state 2 login cancelled", ended());
        // A negative lifetime makes the saved token expired already, so the form opens with the
        // expired-login message.
        AndroidHost.server.tokenLifetime = -1;
        try {
            login();
            host.waitFor(() -> host.top().findViewById(ResourceIds.ViewIds.tvLogin));
            assertEquals("Login expired, please log in again", text("message_view"));
        } finally {
            AndroidHost.server.tokenLifetime = 7L * 24 * 3600 * 1000;
        }
    }

    @Test
    public void aForcedUpdateOpensTheDownloadAddressAndStays() throws Exception {
        // Product 1003 carries a forced update to version 2.0, so init opens the update screen.
        AndroidHost.server.putProduct("1003", new JSONObject("{payWay:'3',updateInfo:{versionCode:2,versionName:'2.0',forceUpdate:true,"
                + "downloadUrl:'http://game.example/2.0.apk'}}"));
        init("1003");
        host.settle();
        assertEquals("com.torrora.android.sdk.download_update", host.top().getIntent().getAction());
        assertEquals("Version: 2.0", text("account_view"));
        // A forced update disables the back button, and pressing back must not leave the screen
        // either.
        assertFalse(host.find("back_button").isEnabled());
        host.top().onBackPressed();
        click("confirm_button");
        // Confirming sends an ACTION_VIEW intent to the download address, which the host records
        // as leaving the app, and the update screen stays open.
        assertEquals(Intent.ACTION_VIEW, host.outsideIntents.get(0).getAction());
        assertEquals("http://game.example/2.0.apk", host.outsideIntents.get(0).getDataString());
        assertNotNull(host.find("confirm_button"));
    }

    @Test
    public void theUpdateScreenOpensBeforeTheProductIsKnown() throws Exception {
        init("1001");
        // With no product info the update cannot be known to be forced, so back stays enabled.
        GameSdkManager.getInstance().setProductInfo(null);
        host.launch(HWLoginActivity.class, new Intent(game, HWLoginActivity.class).setAction("com.torrora.android.sdk.download_update"));
        host.settle();
        assertTrue(host.find("back_button").isEnabled());
    }

    @Test
    public void onlyTheLoginScreenInFrontAnswersOverAnOptionalUpdate() throws Exception {
        // This update has no forceUpdate flag, so it is optional.
        AndroidHost.server.putProduct("1004", new JSONObject("{payWay:'3',updateInfo:{versionCode:2,versionName:'2.0'}}"));
        init("1004");
        host.waitFor(() -> host.top() instanceof HWLoginActivity);
        login();
        click("ib_facebook");
        click("Continue");
        assertTrue(ended().matches("onLoginFinished \\d+ fb_\\d+ state 1 "));
        // After the login finishes, the optional update screen is still there and has reported
        // nothing further.
        assertNotNull(host.find("confirm_button"));
        assertTrue(game.events.isEmpty());
    }

    @Test
    public void backFromTheFormEndsLoginWithoutUser() throws Exception {
        init("1001");
        login();
        // Back on the form cancels the login with state 2 and finishes the screen.
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("onLoginFinished no user state 2 login cancelled", ended());
        assertTrue(host.top().isFinishing());
    }

    @Test
    public void aLoggedInUserIsAnsweredAtOnce() throws Exception {
        init("1001");
        binder().registerAccount("in@example.com", "secret1");
        String uid = host.waitFor(sdk::getUserData).getUid();
        sdk.login(game);
        // A logged-in user gets the login event at once, without waiting, and no screen opens over
        // the game.
        assertEquals("onLoginFinished " + uid + " in@example.com state 1 ", game.lastEvent());
        assertEquals(game, host.top());
        // The holder's message is never set, so this event ends in "null" rather than an empty
        // field.
        QGUserHolder holder = new QGUserHolder();
        holder.setStateCode(1);
        sdk.checkLoginState(holder);
        assertEquals("onLoginFinished " + uid + " in@example.com state 1 null", game.lastEvent());
    }
}
