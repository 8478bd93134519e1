/*
 * Robolectric tests that drive the Facebook share screen through the SDK and against the host's
 * server. Each test gets its own host and example game, and the @Before method initialises the SDK
 * and logs in a guest. The test then opens the screen with server "s1" and role "r1" and clicks
 * views found by resource name. Helpers read the like and invite list rows, answer the
 * ShareActivity screen with one of its buttons, and read and touch the dialog message that
 * follows. The tests cover the gifts the server reports, the like, share and invite flows, a like
 * answered after recreation, and the cases where nothing opens.
 */
package com.torrora.android.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.ShareActivity;
import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.example.AndroidHost;
import com.torrora.android.sdk.example.ExampleGame;
import com.torrora.android.sdk.facebook.ui.item.InviteItem;
import com.torrora.android.sdk.facebook.ui.item.LikeItem;
import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.service.GameSdkManager;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.auth.AccountBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareActivityTest {

    /**
     * JUnit builds a new test instance for each test, so every test starts with its own host and a
     * freshly launched game.
     */
    private final AndroidHost host = new AndroidHost();
    private final ExampleGame game = host.launch(ExampleGame.class, null);
    /**
     * The SDK is a singleton, so its state carries over between tests unless a test resets it, as
     * the session calls below do.
     */
    private final QuickGameSDKImpl sdk = QuickGameSDKImpl.getInstance();

    @Before
    public void initAndLogInAGuest() throws Exception {
        // The game is passed both as the calling activity and as the third argument, and its
        // recorded events are what the helpers wait on.
        sdk.init(game, "1001", game);
        // Init asks for permissions; the test answers the last request with three grants so that
        // init can go on.
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Returns once the game has recorded an event, which here is the end of init.
        host.waitFor(game::lastEvent);
        ((AccountBinder) host.service(QuickGameSdkService.class).onBind(new Intent(QuickGameSdkService.ACTION_BIND_ACCOUNT))).randomLogin();
        // Waits for a user session so that every test starts with a logged-in guest.
        host.waitFor(() -> GameSdkManager.getInstance().getUserSession());
    }

    /**
     * The first like row only appears once the screen has loaded the server's gifts, so waiting
     * for it means the data is in place before the activity is returned.
     */
    private FacebookShareActivity open() throws Exception {
        sdk.facebookShare(game, "s1", "r1");
        host.waitFor(() -> like(0) != null);
        return (FacebookShareActivity) host.top();
    }

    /**
     * Returns null, rather than throwing, while the list is missing or too short, so it can be
     * polled by waitFor; with two rows, index 1 gives the second row and index 2 gives null.
     */
    private LikeItem like(int index) {
        ListView list = (ListView) host.top().findViewById(ResourceIds.ViewIds.hwListViewLikeGift);
        return list == null || list.getCount() <= index ? null : (LikeItem) list.getItemAtPosition(index);
    }

    private InviteItem invite() {
        // Unlike like(), this assumes the invite list exists and has a first row.
        return (InviteItem) ((ListView) host.top().findViewById(ResourceIds.ViewIds.hwListViewInvertGift)).getItemAtPosition(0);
    }

    /** Clicks the view, answers the Facebook stand-in's screen with the button (and the friends invited) and waits for the message. */
    private String facebook(String view, String button, String friends) throws Exception {
        host.find(view).performClick();
        // Waits until the Facebook screen is on top before its fields and buttons are looked up.
        host.waitFor(() -> host.top() instanceof ShareActivity);
        // Friends are only given for invites; the number typed here is what the server adds to the
        // invite count.
        if (friends != null) {
            ((EditText) host.find("edit")).setText(friends);
        }
        host.find(button).performClick();
        return message();
    }

    private String message() throws Exception {
        // A second window root means a dialog is showing over the activity; until one appears the
        // lambda yields null and waitFor keeps polling.
        TextView message = (TextView) host.waitFor(() -> host.roots().size() > 1 ? host.find("hw_dialog_fragment_content") : null);
        // Finds the view by the message's own text and sends it a touch with action 0
        // (ACTION_DOWN), then settles so the dialog's reaction is handled before the text is
        // returned.
        host.find(message.getText().toString()).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 0, 0, 0));
        host.settle();
        return message.getText().toString();
    }

    @Test
    public void opensWithTheGiftsTheServerHoldsForTheRole() throws Exception {
        open();
        assertEquals("Like us on Facebook", like(0).getMainText());
        assertEquals("Like our page and get 50 gems", like(0).getSubText());
        // The hwUnfini drawable marks a gift that has not been earned yet.
        assertEquals(ResourceIds.DrawableIds.hwUnfini, like(0).getUnfinished());
        assertEquals("Share the game", like(1).getMainText());
        assertEquals("Invite friends", invite().getMainText());
        // The invite gift counts up from 0 towards 5 and offers no award until the count is
        // reached.
        assertEquals("0", invite().getCurNum());
        assertEquals("5", invite().getTotalNum());
        assertNull(invite().getAward());
    }

    @Test
    public void likeMakesTheLikeGiftClaimableAndClaimClaimsIt() throws Exception {
        open();
        // Cancelling first checks that a refused like changes nothing before the real like is
        // made.
        assertEquals("Like cancelled", facebook("hw_like_iv_unfini", "Cancel", null));
        assertEquals("You liked our page on Facebook", facebook("hw_like_iv_unfini", "Like", null));
        // After the like, the row's button switches to the claim drawable.
        assertEquals(ResourceIds.DrawableIds.hwBtnClaimSelector, like(0).getUnfinished());
        FacebookShareActivity activity = (FacebookShareActivity) host.top();
        Activity other;
        // Holding the server's lock delays its answer to the claim until after another activity
        // has been launched over the share screen.
        synchronized (AndroidHost.server) { // the server answers while the player is away
            host.find("hw_like_iv_unfini").performClick();
            other = host.launch(Activity.class, null);
        }
        // The message fragment must be added to the share activity even though that activity is no
        // longer on top.
        host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("message"));
        // Finishing the other activity brings the share screen back, so message() can find the
        // dialog.
        other.finish();
        assertEquals("The gift has been sent to your role", message());
        // Once claimed, the row goes back to the unearned drawable.
        assertEquals(ResourceIds.DrawableIds.hwUnfini, like(0).getUnfinished());
    }

    @Test
    public void aLikeAnsweredAfterTheScreenIsRecreatedIsReported() throws Exception {
        FacebookShareActivity first = open();
        host.find("hw_like_iv_unfini").performClick();
        host.waitFor(() -> host.top() instanceof ShareActivity);
        Bundle state = new Bundle();
        // Saves the first instance's state while the Facebook screen is still on top, as Android
        // does before recreating an activity.
        first.onSaveInstanceState(state);
        // The new instance is built from the same intent and saved state but left unresumed, so
        // the result below arrives before onResume, in the order Android uses.
        ActivityController<FacebookShareActivity> recreated = Robolectric.buildActivity(FacebookShareActivity.class, first.getIntent())
                .create(state).start().postCreate(state);
        FacebookShareActivity second = recreated.get();
        second.onActivityResult(ShareActivity.REQUEST_LIKE, Activity.RESULT_OK, null);
        recreated.resume();
        Fragment message = host.waitFor(() -> second.getSupportFragmentManager().findFragmentByTag("message"));
        // The like result is reported through the fragment's "content" argument, which shows that
        // the recreated screen still knew a like was pending.
        assertEquals("You liked our page on Facebook", message.getArguments().getString("content"));
    }

    @Test
    public void invitedFriendsAreCountedUntilTheGiftCanBeClaimed() throws Exception {
        open();
        // Three of the five invites are counted, so there is still no award.
        assertEquals("Your friends have been invited", facebook("hw_invite_iv_mail", "Send", "3"));
        assertEquals("3", invite().getCurNum());
        assertNull(invite().getAward());
        // Two more bring the count to 3 + 2 = 5, which equals the total, so the claim button
        // appears.
        facebook("hw_invite_iv_mail", "Send", "2");
        assertEquals("5", invite().getCurNum());
        assertEquals(ResourceIds.DrawableIds.hwBtnClaimSelector, (int) invite().getAward());
        host.find("hw_invite_iv_award").performClick();
        assertEquals("The gift has been sent to your role", message());
        // After the claim the award is cleared again.
        assertNull(invite().getAward());
    }

    @Test
    public void shareShowsTheSharePageAndReportsItsStatus() throws Exception {
        open();
        assertEquals("Share was not completed", facebook("hw_iv_facebook_share", "Cancel", null));
        // Even a cancelled share leaves the share page shown, loaded from the server's /share/page
        // address.
        WebView page = (WebView) host.find("hw_webview");
        assertEquals(AndroidHost.server.getUrl() + "/share/page", shadowOf(page).getLastLoadedUrl());
        assertEquals("Shared on Facebook", facebook("hw_iv_facebook_share", "Share", null));
        // A completed share makes the second row, "Share the game", claimable.
        assertEquals(ResourceIds.DrawableIds.hwBtnClaimSelector, like(1).getUnfinished());
        host.find("hw_iv_facebook_like").performClick();
        host.settle();
        // The like gift list has to be findable again after switching back to the like tab.
        host.find("hw_list_view_like_gift");
        host.find("hw_facebook_share_close").performClick();
        host.settle();
        assertEquals(game, host.top());
    }

    @Test
    public void withoutUserOrIdsNothingOpensAndServerErrorsAreShown() throws Exception {
        // An empty role id is refused and only logged, as is the call below made without a
        // session; neither opens a screen.
        sdk.facebookShare(game, "s1", "");
        GameSdkManager.getInstance().setUserSession(null);
        sdk.facebookShare(game, "s1", "r1");
        host.settle();
        assertEquals(game, host.top());
        assertTrue(ShadowLog.getLogsForTag("qg.impl").toString().contains("serverId or roleId is null"));
        assertTrue(ShadowLog.getLogsForTag("qg.impl").toString().contains("userInfo null"));

        // A session whose token the server rejects opens no share screen and only shows the
        // log-in-again message.
        GameSdkManager.getInstance().setUserSession(UserSession.parse("{token:'old',userData:{uid:'100001'}}"));
        sdk.facebookShare(game, "s1", "r1");
        assertEquals("Please log in again", message());
    }
}
