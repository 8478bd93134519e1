/*
 * Runs the example game inside Robolectric as one long test and turns lines typed on standard
 * input into SDK calls, UI actions and simulated device events. A daemon thread copies standard
 * input into a queue, and the test thread polls that queue every 20 ms. When nothing arrives it
 * advances the host by 20 ms; otherwise it runs one command and then settles the host. After each
 * pass, report prints what newly appeared: the top activity or dialog, notifications, toasts and,
 * when enabled, log lines. The call command reaches public methods of the game's libraries by
 * reflection and keeps one instance per class.
 */
package com.torrora.android.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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

import com.adsdk.core.internal.util.SdkUtils;
import com.qk.plugin.customservice.CustomServiceBean;
import com.qk.plugin.customservice.transaction.QKTransaction;
import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the example game under Robolectric and drives it with the commands typed on standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Printed once at start-up and again whenever the first word matches no command.
     */
    private static final String HELP = "commands: init <productId> | allow | deny | login | quicklogin | center | service"
            + " | pay <orderId> <goodsId> | share <serverId> <roleId> | float on|off|hide|show|allow|deny | logout | destroy | user"
            + " | screen | type <view> <text> | click <view> | web <view> <link text> | back | result ok|cancel | network on|off"
            + " | product <id> <json> | wait <seconds> | quit"
            + "; the game's libraries: call <class> <method> [args] [. <method> [args]]... (game = the game Activity, \"\" = empty)"
            + " | show <class> | open <activity class> | cs queue|check <productCode> <uid> | notification (tap the latest) | log on|off";

    private AndroidHost host;
    private ExampleGame game;
    /**
     * The activity and dialog that were last reported, so report prints only changes.
     */
    private Activity shownActivity;
    private Dialog shownDialog;
    /**
     * Count of toasts already reported; compared with the shadow's running total.
     */
    private int toasts;
    /**
     * The raw typed line; call and cs split it again because command only sees three words, the
     * last holding the rest of the line.
     */
    private String line;
    /**
     * Notifications already printed, compared with equals so each one is printed once.
     */
    private final List<Notification> notifications = new ArrayList<>();
    /**
     * Index of the next log entry to print, or -1 while log printing is off; "log on" starts it at
     * the current size, so entries logged earlier are skipped.
     */
    private int logs = -1;
    /**
     * One object per class for call, made on first use of an instance method and reused
     * afterwards, so state left by one call is there for the next.
     */
    private final Map<Class<?>, Object> instances = new HashMap<>();

    @Test
    public void run() throws Exception {
        host = new AndroidHost();
        game = host.launch(ExampleGame.class, null);
        System.out.println("[host] game server at " + AndroidHost.server.getUrl() + "; product 1001 is set up. " + HELP);
        // The reader thread fills this queue and the test thread drains it, so all Android work
        // stays on the test thread.
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                try {
                    for (String typed; (typed = in.readLine()) != null; ) {
                        lines.put(typed);
                    }
                    // End of input queues quit, so a piped script runs to its end and then stops
                    // the loop.
                    lines.put("quit");
                } catch (Exception e) {
                    // add cannot throw InterruptedException the way put can, and it never blocks
                    // on this unbounded queue.
                    lines.add("quit");
                }
            }
        });
        // A daemon thread, so a readLine still blocked after quit does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // time goes on while nothing is typed, as on a device
        for (boolean running = true; running; ) {
            // Waits at most 20 ms; null means nothing was typed in that time.
            line = lines.poll(20, TimeUnit.MILLISECONDS);
            try {
                if (line == null) {
                    host.step(20);
                } else {
                    // Splits into at most three words, so for product 1001 {"price": 5} the third
                    // word is the whole JSON text with its spaces.
                    running = command(line.trim().split("\\s+", 3));
                    host.settle();
                }
                report();
            } catch (Throwable e) {
                System.out.println("[host] " + e);
            }
        }
    }

    /**
     * Runs one command from at most three words and returns false only for quit, which ends the
     * loop.
     */
    private boolean command(String[] w) throws Exception {
        QuickGameSDKImpl sdk = QuickGameSDKImpl.getInstance();
        // Taken before the command runs; screen and back both use it.
        Activity top = host.top();
        switch (w[0]) {
            case "init":
                // The game is passed both as the Activity and as the SDKCallback that receives the
                // init result.
                sdk.init(game, w[1], game);
                break;
            case "allow":
            case "deny":
                // Set by the host when a permission request is made; cleared here so each request
                // is answered once.
                Intent request = host.permissionRequest;
                if (request == null) {
                    System.out.println("[host] no permission request is waiting");
                    break;
                }
                host.permissionRequest = null;
                String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                // Every requested permission gets the same answer.
                Arrays.fill(results, w[0].equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (w[0].equals("allow")) {
                    // Only allow changes the application's granted permissions, so later
                    // permission checks see them; deny leaves the grants as they were.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                }
                // Android's permission screen answers the game Activity's request as an activity result
                shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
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
                // Only the order id and goods id come from the command; subject, pay type, extras
                // and the role are fixed sample values.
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
                // The role id is optional and becomes an empty string when left out.
                sdk.facebookShare(game, w[1], w.length > 2 ? w[2] : "");
                break;
            case "float":
                if (w[1].equals("on")) {
                    sdk.enableFloatView(game);
                } else if (w[1].equals("off")) {
                    sdk.disableFloatView(game);
                } else if (w[1].equals("allow") || w[1].equals("deny")) {
                    // allow and deny only change whether overlays may be drawn; the float view
                    // itself is untouched.
                    ShadowSettings.setCanDrawOverlays(w[1].equals("allow"));
                } else if (w[1].equals("hide")) {
                    sdk.hideFloatView(game);
                } else {
                    sdk.showFloatView(game);
                }
                // Printed after every float subcommand, so the effect of each one shows at once.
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
                    // The root that is the top activity's decor view is labelled with that
                    // activity's class name, and every other root as a dialog.
                    System.out.println("== " + (root == top.getWindow().getDecorView() ? top.getClass().getSimpleName() : "dialog"));
                    print(root);
                }
                break;
            case "type":
                ((EditText) host.find(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "click":
                // A view name may contain a space, so the second and third words are joined again.
                View view = host.find(w[1] + (w.length > 2 ? " " + w[2] : ""));
                // performClick returns false when no click listener handled the click, and then a
                // touch down and up are sent instead. Check boxes are excluded because
                // performClick has already toggled them, and a touch would toggle them back.
                if (!view.performClick() && !(view instanceof CheckBox)) {
                    view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
                    view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
                }
                break;
            case "web":
                host.followLink((WebView) host.find(w[1]), w[2]);
                break;
            case "back":
                // A showing dialog gets the back key before the activity, as it sits above it on a
                // device.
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
                // on installs a connected Wi-Fi network, while off leaves no active network at
                // all.
                shadowOf(manager).setActiveNetworkInfo(w[1].equals("on") ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
                break;
            case "product":
                AndroidHost.server.putProduct(w[1], new JSONObject(w[2]));
                break;
            case "wait":
                // Real time passes as well as host time: every 20 ms of sleep the host is stepped
                // 20 ms, so wait 1.5 gives about 75 steps.
                for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000); System.currentTimeMillis() < end; ) {
                    host.step(20);
                    Thread.sleep(20);
                }
                break;
            case "call":
                // Uses the whole line, since a call chain can have any number of words.
                call(line.trim().split("\\s+"));
                break;
            case "show":
                // Reads each public field with no instance, so it prints static values.
                for (Field field : Class.forName(w[1]).getFields()) {
                    System.out.println("  " + field.getName() + " = " + field.get(null));
                }
                break;
            case "open":
                game.startActivity(new Intent(game, Class.forName(w[1])));
                break;
            case "cs":
                // Split again because cs takes four words. queue adds the product code and uid to
                // the host's customService queue. check builds a bean from them: uid 7 gives
                // username player7, role id r7, balance 100 and role name hero.
                String[] cs = line.trim().split("\\s+");
                if (cs[1].equals("queue")) {
                    AndroidHost.customService.enqueue(cs[2], cs[3]);
                } else {
                    System.out.println("[host] checkPlayerIsUsing returned " + QKTransaction.checkPlayerIsUsing(game,
                            new CustomServiceBean(cs[2], cs[3], "player" + cs[3], "100", "r" + cs[3], "hero")));
                }
                break;
            case "notification":
                List<Notification> posted = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                // Taps the most recently posted notification by sending its content intent.
                posted.get(posted.size() - 1).contentIntent.send();
                break;
            case "log":
                // on starts printing from the current end of the log, and off stops it.
                logs = w[1].equals("on") ? ShadowLog.getLogs().size() : -1;
                break;
            case "quit":
                return false;
            default:
                System.out.println("[host] " + HELP);
        }
        return true;
    }

    /** Calls a public method, then each ". method args" on what it returned; arguments are converted to the parameter types. */
    private void call(String[] w) throws Exception {
        Class<?> cls = Class.forName(w[1]);
        Object target = null;
        // i is the index of a method name, and end is the index of the next "." or the line's end;
        // after each link i moves past that dot. For call pkg.Cls get x . size, the first pass
        // calls get("x") and the second calls size() on its result.
        for (int i = 2, end; i < w.length; i = end + 1) {
            // Checked on every link, so an object returned from outside the game's libraries stops
            // the chain before its method is called.
            if (!cls.getName().matches(AndroidHost.PROJECT_CODE)) {
                throw new IllegalArgumentException(cls.getName() + " is not one of the game's libraries");
            }
            for (end = i + 1; end < w.length && !w[end].equals("."); end++) {
            }
            String[] args = Arrays.copyOfRange(w, i + 1, end);
            Method method = null;
            // Matches by name and argument count only; when several overloads fit, the last one in
            // getMethods order is used.
            for (Method candidate : cls.getMethods()) {
                if (candidate.getName().equals(w[i]) && candidate.getParameterTypes().length == args.length) {
                    method = candidate;
                }
            }
            if (method == null) {
                throw new NoSuchMethodException(cls.getName() + "." + w[i] + " with " + args.length + " arguments");
            }
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            // A static method needs no target. Otherwise, when there is no target yet, the cached
            // instance is used, or a new one is made with the public no-argument constructor and
            // cached.
            if (!isStatic && target == null) {
                target = instances.containsKey(cls) ? instances.get(cls) : cls.newInstance();
                instances.put(cls, target);
            }
            Object[] values = new Object[args.length];
            for (int k = 0; k < args.length; k++) {
                values[k] = convert(method.getParameterTypes()[k], args[k]);
            }
            // The result becomes the target of the next link, and its class becomes the class
            // searched next.
            target = method.invoke(isStatic ? null : target, values);
            System.out.println("[host] " + w[i] + " returned " + target);
            cls = target == null ? Object.class : target.getClass();
        }
    }

    @SuppressWarnings("unchecked")
    private Object convert(final Class<?> type, String arg) throws Exception {
        if (arg.equals("null")) {
            return null;
        } else if (arg.equals("\"\"")) {
            return "";
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(arg);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(arg);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(arg);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(arg);
        } else if (arg.equals("game")) {
            // game means the running game Activity when it fits the parameter; otherwise a new
            // Activity of the parameter's type is launched and passed.
            return type.isInstance(game) ? game : host.launch((Class<? extends Activity>) type, null);
        } else if (Map.class.isAssignableFrom(type)) {
            return SdkUtils.parseJsonToMap(arg);
        } else if (type.isInterface()) {
            // Any other interface gets a proxy that prints each call with its arguments and
            // returns null.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    System.out.println("[game] " + type.getSimpleName() + "." + method.getName() + " " + Arrays.toString(args));
                    return null;
                }
            });
        }
        // Strings pass through as typed; other types get the JSON value of the word, so 2.5
        // becomes a Double and {"a":1} a JSONObject.
        return type == String.class ? arg : new JSONTokener(arg).nextValue();
    }

    /** Prints what changed on the screen: a new activity or dialog, and new toasts. */
    private void report() {
        // Compared by identity, so only a different top activity is announced.
        if (host.top() != shownActivity) {
            shownActivity = host.top();
            System.out.println("[android] now showing " + (shownActivity == null ? "nothing" : shownActivity.getClass().getSimpleName()));
        }
        Dialog dialog = showingDialog();
        // Dialog content is printed only when a different dialog shows. shownDialog also becomes
        // null when none is showing, so the same dialog shown again is printed again.
        if (dialog != null && dialog != shownDialog) {
            System.out.println("[android] dialog:");
            print(dialog.getWindow().getDecorView());
        }
        shownDialog = dialog;
        List<Notification> posted = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification notification : posted) {
            if (!notifications.contains(notification)) {
                notifications.add(notification);
                System.out.println("[android] notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        // Prints every entry from the saved index to the current end, leaving logs at the new
        // size.
        for (; logs >= 0 && logs < ShadowLog.getLogs().size(); logs++) {
            ShadowLog.LogItem item = ShadowLog.getLogs().get(logs);
            System.out.println("[log] " + item.tag + ": " + item.msg);
        }
        // Only the latest toast's text is printed, so when several toasts came in one pass only
        // the last is shown, though the count catches up.
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[android] toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static Dialog showingDialog() {
        // Searches from the most recently shown dialog backwards and returns the first one still
        // showing, or null.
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
        // getCreatedFromResId is 0 when the drawable was not loaded from a resource, and then
        // nothing is added.
        int res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return res == 0 ? "" : " " + view.getResources().getResourceEntryName(res);
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, since returning here skips its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = AndroidHost.idName(view);
        // Text views are printed when they have an id or non-empty text, with [x] or [ ] for check
        // boxes. Other views are printed only when they have an id and are leaves, web views or
        // clickable groups, so plain layout containers are left out while their children are still
        // printed.
        if (view instanceof TextView && (id != null || ((TextView) view).getText().length() > 0)) {
            System.out.println("  " + (id == null ? "" : id + ": ") + "\"" + ((TextView) view).getText() + "\""
                    + (view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [x]" : " [ ]") : ""));
        } else if (id != null && (!(view instanceof ViewGroup) || view instanceof WebView || view.isClickable())) {
            System.out.println("  " + id + " (" + view.getClass().getSimpleName() + shown(view) + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
