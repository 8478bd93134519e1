/*
 * Shows Facebook gift activities for one server and role. On create it adds like, invite and
 * web-view fragments, registers for five local broadcasts, and binds the SDK service's
 * Facebook-share binder, whose connection calls initFbActivity. Clicks start the like,
 * game-request or share flows through ShareActivity, and onActivityResult reports each outcome to
 * the binder. Broadcasts carry the gift list that rebuilds both fragments, and their action
 * selects the success message. A result that arrives before the binder connects waits in
 * pendingResult, and url survives re-creation through the saved instance state.
 */
package com.torrora.android.sdk.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.facebook.share.ShareActivity;
import com.torrora.android.sdk.facebook.ui.fragment.InviteGiftFragment;
import com.torrora.android.sdk.facebook.ui.fragment.LikeGiftFragment;
import com.torrora.android.sdk.facebook.ui.fragment.MessageDialog;
import com.torrora.android.sdk.facebook.ui.fragment.WebViewFragment;
import com.torrora.android.sdk.facebook.ui.model.GiftInfo;
import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.auth.FacebookShareBinder;
import com.torrora.android.sdk.utils.SdkEnvironment;
import com.torrora.android.sdk.utils.log.QGLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Facebook礼包活动：点赞、邀请好友、分享后向服务器报告，完成的礼包可以领取
 */
public class FacebookShareActivity extends FragmentActivity implements LikeGiftFragment.LikeGiftListener,
        InviteGiftFragment.InviteGiftListener, View.OnClickListener {

    private final static String TAG = "qg.facebookshare";

    /**
     * The index of a received action selects the entry at the same position in messages, so the
     * two lists must stay aligned. Index 0 (FB_ACT_INIT) maps to 0, which shows no message.
     */
    private final static List<String> ACTIONS = Arrays.asList("com.torrora.android.sdk.FB_ACT_INIT",
            "com.torrora.android.sdk.FB_LIKE_EVENT", "com.torrora.android.sdk.FB_INVITE_EVENT",
            "com.torrora.android.sdk.FB_SHARE_EVENT", "com.torrora.android.sdk.FB_USER_CLAIM_EVENT");

    //各广播成功时的提示
    private final int[] messages = {0, ResourceIds.StringIds.hwFacebookLikeSuccess, ResourceIds.StringIds.hwFacebookInviteSuccess,
            ResourceIds.StringIds.hwFacebookShareSuccess, ResourceIds.StringIds.hwShareHadReward};

    private String serverInfo;
    private String roleInfo;
    private String url;
    /**
     * Null until the service connects and again after it disconnects.
     */
    private FacebookShareBinder binder;
    private LikeGiftFragment likeFragment;
    private InviteGiftFragment inviteFragment;
    private WebViewFragment webViewFragment;
    /**
     * Set by showGifts from a gift of type share. The share button does nothing while it is null.
     */
    private GiftInfo shareGift;
    /**
     * Holds at most one deferred result; a second early result replaces the first.
     */
    private Runnable pendingResult;
    private final List<GiftInfo> likeGifts = new ArrayList<GiftInfo>();
    private final List<GiftInfo> inviteGifts = new ArrayList<GiftInfo>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (FacebookShareBinder) service;
            // Initialises for this server and role before any deferred result is replayed below.
            binder.initFbActivity(serverInfo, roleInfo);
            if (pendingResult != null) { //界面重建后先到的Facebook结果，服务连上后再报告
                pendingResult.run();
                pendingResult = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            QGLog.d(TAG, intent.getAction() + " " + data);
            try {
                // On success, data is a JSON array of gifts. On failure, it is a JSON object whose
                // message is shown when present; otherwise the generic error text is shown.
                if (intent.getBooleanExtra("result", false)) {
                    showGifts(new JSONArray(data));
                    // Example: FB_INVITE_EVENT has index 2 in ACTIONS, so the invite-success text
                    // is shown.
                    int message = messages[ACTIONS.indexOf(intent.getAction())];
                    if (message != 0) {
                        showMessage(getString(message));
                    }
                } else {
                    String message = new JSONObject(data).optString("message");
                    showMessage(TextUtils.isEmpty(message) ? getString(SdkEnvironment.ErrorKeys.generic_error) : message);
                }
            } catch (JSONException e) {
                // Malformed data is only logged, and the screen stays unchanged.
                QGLog.LogException(e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.hwActivityGift);
        serverInfo = getIntent().getStringExtra("serverInfo");
        roleInfo = getIntent().getStringExtra("roleInfo");
        // Restores the page liked or shared before re-creation, which a late Facebook result still
        // needs for its report.
        url = savedInstanceState == null ? null : savedInstanceState.getString("url");
        findViewById(ResourceIds.ViewIds.hwIvFacebookLike).setOnClickListener(this);
        findViewById(ResourceIds.ViewIds.hwIvFacebookShare).setOnClickListener(this);
        findViewById(ResourceIds.ViewIds.hwFacebookShareClose).setOnClickListener(this);

        // All three fragments share one container. The web view starts hidden, and later clicks
        // switch visibility with show and hide instead of replacing fragments.
        likeFragment = LikeGiftFragment.newInstance();
        inviteFragment = InviteGiftFragment.newInstance();
        webViewFragment = WebViewFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(ResourceIds.ViewIds.hwFlContainer, likeFragment)
                .add(ResourceIds.ViewIds.hwFlContainer, inviteFragment)
                .add(ResourceIds.ViewIds.hwFlContainer, webViewFragment).hide(webViewFragment).commit();

        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // Registered before binding, so the receiver is already in place when calls made on
        // connection produce broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, QuickGameSdkService.class).setAction(QuickGameSdkService.ACTION_BIND_FACEBOOK_SHARE),
                connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View view) {
        // The close button finishes and the like button restores the two list fragments. Any other
        // registered click, the share button, shares only once a share gift is known.
        if (view.getId() == ResourceIds.ViewIds.hwFacebookShareClose) {
            finish();
        } else if (view.getId() == ResourceIds.ViewIds.hwIvFacebookLike) {
            getSupportFragmentManager().beginTransaction().show(likeFragment).show(inviteFragment).hide(webViewFragment).commit();
        } else if (shareGift != null) {
            share();
        }
    }

    //显示分享页并打开Facebook分享
    private void share() {
        // Shows the web view with the gift's page and keeps the page in url for the result report
        // before opening the Facebook share flow.
        getSupportFragmentManager().beginTransaction().hide(likeFragment).hide(inviteFragment).show(webViewFragment).commit();
        url = shareGift.getUrl();
        webViewFragment.loadUrl(url);
        ShareActivity.share(this, url);
    }

    @Override
    public void onLikeItemClick(View view, int index) {
        // A claimable gift is claimed and the share gift opens sharing. Any other gift starts a
        // Facebook like of its page, with url kept for the report.
        GiftInfo gift = likeGifts.get(index);
        if (gift.canClaimLikeGift()) {
            binder.fbUserClaimEvent(serverInfo, roleInfo, gift.getActId(), "1");
        } else if (gift == shareGift) {
            share();
        } else {
            url = gift.getUrl();
            ShareActivity.like(this, url);
        }
    }

    @Override
    public void onInviteItemClick(View view, int index) {
        GiftInfo gift = inviteGifts.get(index);
        // The award icon claims the invite gift. A click elsewhere in the item sends a game
        // request with the gift's content.
        if (view.getId() == ResourceIds.ViewIds.hwInviteIvAward) {
            binder.fbUserClaimEvent(serverInfo, roleInfo, gift.getActId(), "1");
        } else {
            ShareActivity.gameRequest(this, gift.getContent());
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no binder to report to, the call wraps itself so that onServiceConnected re-runs it
        // with the same arguments.
        if (binder == null) {
            pendingResult = new Runnable() {
                @Override
                public void run() {
                    onActivityResult(requestCode, resultCode, data);
                }
            };
            return;
        }
        boolean ok = resultCode == RESULT_OK;
        // Likes and game requests are reported only on RESULT_OK; otherwise a cancel message is
        // shown. A share is always reported, with "1" for OK and "0" otherwise. Other request
        // codes are ignored.
        if (requestCode == ShareActivity.REQUEST_LIKE) {
            if (ok) {
                binder.fbLikeEvent(serverInfo, roleInfo, "edge.create", url);
            } else {
                showMessage(getString(ResourceIds.StringIds.hwFacebookLikeCancel));
            }
        } else if (requestCode == ShareActivity.REQUEST_GAME_REQUEST) {
            if (ok) {
                // Sends the invite count from the result extra as a string, "0" when the extra is
                // absent.
                binder.fbInviteEvent(serverInfo, roleInfo, String.valueOf(data.getIntExtra(ShareActivity.EXTRA_COUNT, 0)));
            } else {
                showMessage(getString(ResourceIds.StringIds.hwFacebookInviteCancel));
            }
        } else if (requestCode == ShareActivity.REQUEST_SHARE) {
            binder.fbShareEvent(serverInfo, roleInfo, url, ok ? "1" : "0");
        }
    }

    //服务器返回的活动：邀请的放入邀请列表，点赞和分享放入点赞列表
    private void showGifts(JSONArray gifts) throws JSONException {
        // Clears the fragments and lists before refilling them, so list indices match the item
        // indices the click callbacks receive. Example: [like, invite, share] gives likeGifts
        // [like, share] and inviteGifts [invite].
        likeFragment.clearItems();
        inviteFragment.clearItems();
        likeGifts.clear();
        inviteGifts.clear();
        for (int i = 0; i < gifts.length(); i++) {
            GiftInfo gift = new GiftInfo(gifts.getJSONObject(i));
            if ("invite".equals(gift.getType())) {
                inviteGifts.add(gift);
                inviteFragment.showGift(gift);
            } else {
                likeGifts.add(gift);
                likeFragment.showGift(gift);
                if ("share".equals(gift.getType())) {
                    shareGift = gift;
                }
            }
        }
    }

    private void showMessage(String message) {
        // commitAllowingStateLoss lets a broadcast arriving after onSaveInstanceState still show
        // the dialog; a plain commit would throw IllegalStateException there.
        getSupportFragmentManager().beginTransaction().add(MessageDialog.newInstance(message), "message").commitAllowingStateLoss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding from onCreate before super runs.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }
}
