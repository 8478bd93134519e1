package com.torrora.android.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Runs the example game under Robolectric and drives it with the commands typed on standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private static final String HELP = "commands: init <productId> | allow | deny | login | quicklogin | center | service"
            + " | pay <orderId> <goodsId> | share <serverId> <roleId> | float on|off|hide|show|allow|deny | logout | destroy | user"
            + " | screen | type <view> <text> | click <view> | web <view> <link text> | back | result ok|cancel | network on|off"
            + " | product <id> <json> | wait <seconds> | quit";

    private AndroidHost host;
    private ExampleGame game;
    private Activity shownActivity;
    private Dialog shownDialog;
    private int toasts;

    @Test
    public void run() throws Exception {
        host = new AndroidHost();
        game = host.launch(ExampleGame.class, null);
        System.out.println("[host] game server at " + AndroidHost.server.getUrl() + "; product 1001 is set up. " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                if (!command(words)) {
                    break;
                }
            } catch (Throwable e) {
                System.out.println("[host] " + e);
            }
            host.settle();
            report();
        }
    }

    private boolean command(String[] w) throws Exception {
        QuickGameSDKImpl sdk = QuickGameSDKImpl.getInstance();
        Activity top = host.top();
        switch (w[0]) {
            case "init":
                sdk.init(game, w[1], game);
                break;
            case "allow":
            case "deny":
                ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, w[0].equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (w[0].equals("allow")) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                }
                game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "login":
                sdk.login(game);
                break;
            case "quicklogin":
                sdk.quickLogin(game);
                break;
            case "center":
                sdk.openAccountCenter(game);
                break;
            case "service":
                sdk.openOnlineService(game);
                break;
            case "pay":
                QGOrderInfo order = new QGOrderInfo();
                order.setProductOrderId(w[1]);
                order.setGoodsId(w[2]);
                order.setOrderSubject("60 gems");
                order.setPayType("1");
                order.setExtrasParams("from example");
                QGRoleInfo role = new QGRoleInfo();
                role.setServerName("s1");
                role.setRoleName("hero");
                role.setRoleLevel("10");
                sdk.pay(game, order, role, game);
                break;
            case "share":
                sdk.facebookShare(game, w[1], w.length > 2 ? w[2] : "");
                break;
            case "float":
                if (w[1].equals("on")) {
                    sdk.enableFloatView(game);
                } else if (w[1].equals("off")) {
                    sdk.disableFloatView(game);
                } else if (w[1].equals("allow") || w[1].equals("deny")) {
                    ShadowSettings.setCanDrawOverlays(w[1].equals("allow"));
                } else if (w[1].equals("hide")) {
                    sdk.hideFloatView(game);
                } else {
                    sdk.showFloatView(game);
                }
                System.out.println("[host] isFloatViewHidden " + sdk.isFloatViewHidden());
                break;
            case "logout":
                System.out.println("[host] logout returned " + sdk.logout(game));
                break;
            case "destroy":
                sdk.destroy(game);
                break;
            case "user":
                System.out.println("[host] user " + (sdk.getUserData() == null ? "none" : sdk.getUserData().getUid() + " "
                        + sdk.getUserData().getUserName()) + ", bind info " + (sdk.getUserBindInfo() == null ? "none"
                        : sdk.getUserBindInfo().getEmail() + " " + sdk.getUserBindInfo().getFacebookId()));
                break;
            case "screen":
                for (View root : host.roots()) {
                    System.out.println("== " + (root == top.getWindow().getDecorView() ? top.getClass().getSimpleName() : "dialog"));
                    print(root);
                }
                break;
            case "type":
                ((EditText) host.find(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "click":
                View view = host.find(w[1] + (w.length > 2 ? " " + w[2] : ""));
                if (!view.performClick() && !(view instanceof CheckBox)) {
                    view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
                    view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
                }
                break;
            case "web":
                host.followLink((WebView) host.find(w[1]), w[2]);
                break;
            case "back":
                Dialog dialog = showingDialog();
                if (dialog != null) {
                    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else {
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            case "result":
                host.answerOutside(w[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case "network":
                ConnectivityManager manager = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(manager).setActiveNetworkInfo(w[1].equals("on") ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
                break;
            case "product":
                AndroidHost.server.putProduct(w[1], new JSONObject(w[2]));
                break;
            case "wait":
                for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000); System.currentTimeMillis() < end; ) {
                    host.step(20);
                    Thread.sleep(20);
                }
                break;
            case "quit":
                return false;
            default:
                System.out.println("[host] " + HELP);
        }
        return true;
    }

    /** Prints what changed on the screen: a new activity or dialog, and new toasts. */
    private void report() {
        if (host.top() != shownActivity) {
            shownActivity = host.top();
            System.out.println("[android] now showing " + (shownActivity == null ? "nothing" : shownActivity.getClass().getSimpleName()));
        }
        Dialog dialog = showingDialog();
        if (dialog != null && dialog != shownDialog) {
            System.out.println("[android] dialog:");
            print(dialog.getWindow().getDecorView());
        }
        shownDialog = dialog;
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[android] toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static Dialog showingDialog() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            if (ShadowDialog.getShownDialogs().get(i).isShowing()) {
                return ShadowDialog.getShownDialogs().get(i);
            }
        }
        return null;
    }

    /** The page a web view shows, the picture resource an image view shows. */
    private static String shown(View view) {
        if (view instanceof WebView) {
            return " " + ((WebView) view).getUrl();
        }
        Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        int res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return res == 0 ? "" : " " + view.getResources().getResourceEntryName(res);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = AndroidHost.idName(view);
        if (view instanceof TextView && (id != null || ((TextView) view).getText().length() > 0)) {
            System.out.println("  " + (id == null ? "" : id + ": ") + "\"" + ((TextView) view).getText() + "\""
                    + (view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [x]" : " [ ]") : ""));
        } else if (id != null && (!(view instanceof ViewGroup) || view instanceof WebView)) {
            System.out.println("  " + id + " (" + view.getClass().getSimpleName() + shown(view) + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
