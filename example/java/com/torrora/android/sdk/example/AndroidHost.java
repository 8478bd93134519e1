/*
 * Drives the Android framework under Robolectric for the example code and its tests. Activities
 * are launched through ActivityController and kept as a stack. Services are created on demand, and
 * the SDK service's binders are registered so bindService reaches them. step() runs the main
 * looper and then turns queued service starts and stops, activities started for a result, and
 * finishing activities into lifecycle calls and result deliveries. settle() and waitFor() repeat
 * step() with real 20 ms sleeps, and find() and roots() search the visible view trees. The two
 * static servers are created when the class loads, before any instance, and their URLs are
 * published through system properties.
 */
package com.torrora.android.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.torrora.android.sdk.service.QuickGameSdkService;

import com.qk.plugin.customservice.server.CustomServiceServer;

import gameserver.GameServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays Android's part for the example game and the tests: launches the activities and services the app starts,
 * hands the SDK service's binders to bindService, delivers activity results and lets time pass on the main looper.
 * The game server and customer-service server stand-ins are started once and the SDK and plug-in pointed at them.
 */
public class AndroidHost {

    /**
     * Static initialisers run in declaration order when the class loads, so both servers and their
     * system properties exist before any AndroidHost is constructed. A failure surfaces as an
     * ExceptionInInitializerError that wraps the IllegalStateException.
     */
    public static final GameServer server = startServer();
    public static final CustomServiceServer customService = startCustomService();

    /** The packages of the project's own code, apart from this example. */
    public static final String PROJECT_CODE = "(com\\.torrora\\.android\\.sdk\\.(?!example)|com\\.qk\\.|com\\.adsdk\\.|sdk\\.).*";

    /**
     * Intents started for a result whose component is missing or is not an Activity.
     * answerOutside() takes the newest one.
     */
    public final List<Intent> outsideIntents = new ArrayList<>();
    /**
     * The latest permission request seen by step(). Each new request replaces the previous one.
     */
    public Intent permissionRequest;
    /**
     * Every startService intent drained by step(), in order. Entries stay after their service
     * stops.
     */
    public final List<Intent> startedServices = new ArrayList<>();
    /**
     * Back stack of launched activities; the last entry is top().
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Maps a child launched for a result to {parent activity, starting intent}. When the child
     * finishes, this entry is how its result reaches the parent.
     */
    private final Map<Activity, Object[]> resultTargets = new HashMap<>();
    /**
     * At most one controller per service class. An entry exists from creation until stopService()
     * removes it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * A bare Activity that is never launched. step() polls its shadow for activities started for a
     * result.
     */
    private final Activity anyActivity = new Activity();

    /**
     * Points the SDK's API URL property at the new server and seeds product 1001 with payWay 3,
     * payFast 1 and online service enabled. Checked exceptions become IllegalStateException.
     */
    private static GameServer startServer() {
        try {
            GameServer server = new GameServer();
            System.setProperty("quickgame.api.url", server.getUrl());
            server.putProduct("1001", new JSONObject().put("payWay", "3").put("payFast", "1")
                    .put("onlineService", new JSONObject().put("enabled", true)));
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Follows the same pattern for the customer-service server, whose URL is published as
     * qk.cs.host.
     */
    private static CustomServiceServer startCustomService() {
        try {
            CustomServiceServer server = new CustomServiceServer();
            System.setProperty("qk.cs.host", server.getUrl());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public AndroidHost() {
        // a new app process: no receivers left from an earlier one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Creates the SDK service up front without starting it, so its bind actions already
        // resolve to its binders before any activity calls bindService.
        service(QuickGameSdkService.class, null);
    }

    /**
     * Pauses and stops the current top first, then builds the new activity with setup(), which
     * takes it from create through resume. Only one activity is ever in the foreground.
     */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        Activity top = top();
        if (top != null) {
            controller(top).pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /**
     * Null when the stack is empty.
     */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /**
     * Null if the class was never created or has been stopped.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return services.containsKey(cls) ? (T) services.get(cls).get() : null;
    }

    /** One step of Android's work; true if something happened. */
    @SuppressWarnings("unchecked")
    public boolean step(long millis) {
        // Runs main-looper work due within millis of simulated time first, so posted tasks can
        // queue the starts, stops and finishes that the rest of this step handles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        boolean busy = false;
        Intent intent;
        // Each queued start creates the service if needed and calls onStartCommand. Any start
        // counts as activity.
        while ((intent = app.getNextStartedService()) != null) {
            startedServices.add(intent);
            service((Class<? extends Service>) classOf(intent), intent);
            busy = true;
        }
        // stopService() reports true only when a live controller existed, so stopping an unknown
        // service does not keep settle() busy.
        while ((intent = app.getNextStoppedService()) != null) {
            busy |= stopService(classOf(intent));
        }
        // Iterates over a copy because stopService() removes map entries. Calls to stopSelf are
        // visible only through the shadow flag.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                busy |= stopService(cls);
            }
        }
        // Background threads running project code count as busy, so settle() also waits for
        // network requests and tasks.
        busy |= sdkCodeRunning();
        // Captured before any launch in this step, so every child launched here records the
        // activity that was on top when the step began.
        Activity top = top();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(anyActivity).getNextStartedActivityForResult()) != null) {
            // Removes the matching entry from the plain started-activity queue as well.
            app.getNextStartedActivity();
            busy = true;
            Class<?> cls = classOf(started.intent);
            // Permission requests are recorded and printed, never launched. A later request
            // replaces permissionRequest.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                permissionRequest = started.intent;
                System.out.println("[android] asks for " + Arrays.toString(started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            } else if (cls == null || !Activity.class.isAssignableFrom(cls)) {
                outsideIntents.add(started.intent);
                System.out.println("[android] no app in this host for " + started.intent);
            } else {
                Activity child = launch((Class<? extends Activity>) cls, started.intent);
                // Plain startActivity calls carry a negative request code. Only real requests made
                // while a parent exists register a result target.
                if (started.requestCode >= 0 && top != null) {
                    resultTargets.put(child, new Object[] {top, started.intent});
                }
            }
        }
        // Iterates over a copy because finished controllers are removed. Example: A launched B for
        // a result and B called finish(). Then B is paused, stopped and destroyed, and A gets
        // receiveResult with B's result code and intent. Because B was on top, A is then restarted
        // and resumed.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                busy = true;
                // Checked before removal, because top() changes once the controller leaves the
                // list.
                boolean wasTop = activity == top();
                controller.pause().stop().destroy();
                activities.remove(controller);
                Object[] target = resultTargets.remove(activity);
                if (target != null) {
                    shadowOf((Activity) target[0]).receiveResult((Intent) target[1], shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
                if (wasTop && top() != null) {
                    controller(top()).restart().resume();
                }
            }
        }
        return busy;
    }

    /** Lets Android and the background work run until nothing has happened for a while. */
    public void settle() {
        // Stops after 15 consecutive quiet steps or after 400 steps, whichever comes first. Any
        // busy step resets the count to 0. It never throws when the limit is reached.
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 15; i++) {
            quiet = step(20) ? 0 : quiet + 1;
            sleep();
        }
    }

    /**
     * Calls the condition before each step. Null or Boolean.FALSE means "not yet", and any other
     * value is returned, for example a found view or TRUE. After 500 tries, each followed by a 20
     * ms step and a 20 ms sleep, it throws AssertionError.
     */
    public <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            step(20);
            sleep();
        }
        throw new AssertionError("timed out");
    }

    /** Answers the outside app started for a result (e.g. a wallet) from the activity that started it. */
    public void answerOutside(int resultCode, Intent data) {
        // Takes the newest outside intent and delivers the result to whatever activity is on top
        // now. An empty list throws IndexOutOfBoundsException.
        Intent intent = outsideIntents.remove(outsideIntents.size() - 1);
        shadowOf(top()).receiveResult(intent, resultCode, data);
    }

    /** Plays the web view's part for a link on its page: requests it without following redirects, hands the address to the page's client. */
    public void followLink(WebView view, String text) throws Exception {
        // Reads the page text directly from the WebView's last loaded URL.
        URL page = new URL(shadowOf(view).getLastLoadedUrl());
        Scanner scanner = new Scanner(page.openStream(), "UTF-8");
        // With the \A delimiter, next() returns the whole stream as one token.
        String html = scanner.useDelimiter("\\A").next();
        scanner.close();
        // Matches an anchor whose text follows the href immediately and ends at the next tag.
        // Example: <a href="/pay?x=1">Pay< matches "Pay". The text is quoted, so regex characters
        // in it are taken literally.
        Matcher link = Pattern.compile("href=\"([^\"]*)\">" + Pattern.quote(text) + "<").matcher(html);
        if (!link.find()) {
            throw new AssertionError("no link " + text + " on " + html);
        }
        // Resolves relative hrefs against the page URL. With redirects off, a redirect's Location
        // header becomes the target; otherwise the link's own URL is used. The client sees only
        // the first hop.
        HttpURLConnection connection = (HttpURLConnection) new URL(page, link.group(1)).openConnection();
        connection.setInstanceFollowRedirects(false);
        String url = connection.getHeaderField("Location") == null ? connection.getURL().toString() : connection.getHeaderField("Location");
        connection.disconnect();
        // Loads the URL only if the client does not claim it, which is how WebView treats
        // shouldOverrideUrlLoading.
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
    }

    /** The view with this id name or text (name#2 for the second one), in the showing dialog first, then in the top activity. */
    public View find(String name) {
        // "ok#2" yields the base name "ok" and index 1, and "ok#1" is the same as "ok". Matches
        // are collected root by root in roots() order, depth first within each root.
        boolean numbered = name.matches(".+#\\d+");
        int index = numbered ? Integer.parseInt(name.substring(name.lastIndexOf('#') + 1)) - 1 : 0;
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            find(root, numbered ? name.substring(0, name.lastIndexOf('#')) : name, found);
        }
        // Throws instead of returning null, so callers can use the view directly.
        if (found.size() <= index) {
            throw new AssertionError("no view " + name);
        }
        return found.get(index);
    }

    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        // Order is overlay windows, then shown dialogs from newest to oldest, then the top
        // activity's decor view. That order decides which match find() counts first.
        for (View view : ((ShadowWindowManagerImpl) shadowOf((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                roots.add(view);
            }
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks backwards so the most recently shown dialog is searched first. Dismissed dialogs
        // and dialogs without a window are skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).getWindow() != null) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    /**
     * Null for views without a positive id. Ids with no resource entry make getResourceEntryName
     * throw Resources.NotFoundException, which is caught here as null.
     */
    public static String idName(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * An invisible or gone view is skipped together with its whole subtree. A view matches by
     * resource entry name or by exact TextView text, so buttons also match by their label.
     */
    private static void find(View view, String name, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (name.equals(idName(view)) || (view instanceof TextView && name.equals(((TextView) view).getText().toString()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), name, found);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return (ActivityController<Activity>) controller;
            }
        }
        throw new IllegalStateException();
    }

    @SuppressWarnings("unchecked")
    private void service(Class<? extends Service> cls, Intent intent) {
        if (!services.containsKey(cls)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
            // For the SDK service, registers the binder that onBind returns for each of the four
            // bind actions. Each action gets its own onBind call, and a bindService with that
            // intent then connects to this instance.
            if (cls == QuickGameSdkService.class) {
                for (String action : new String[] {QuickGameSdkService.ACTION_BIND_ACCOUNT, QuickGameSdkService.ACTION_BIND_USER_CENTER,
                        QuickGameSdkService.ACTION_BIND_PAYMENT, QuickGameSdkService.ACTION_BIND_FACEBOOK_SHARE}) {
                    Intent bind = new Intent(RuntimeEnvironment.getApplication(), cls).setAction(action);
                    app.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(RuntimeEnvironment.getApplication(), cls),
                            controller.get().onBind(bind));
                }
            }
        }
        if (intent != null) {
            services.get(cls).get().onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Destroys and forgets the service. Returns false when none was running.
     */
    private boolean stopService(Class<?> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) {
            controller.destroy();
        }
        return controller != null;
    }

    /** True while a thread other than this one runs the project's code (a request, a task, a timer's work). */
    private static boolean sdkCodeRunning() {
        // The regex excludes the example package. A frame in com.torrora.android.sdk.service
        // matches, while com.torrora.android.sdk.example.AndroidHost does not.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Skips the calling thread, so only other threads are checked.
            for (StackTraceElement frame : thread.getKey() == Thread.currentThread() ? new StackTraceElement[0] : thread.getValue()) {
                if (frame.getClassName().matches(PROJECT_CODE)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Class<?> classOf(Intent intent) {
        // Null for implicit intents and for class names not on the classpath. step() treats both
        // as outside apps.
        try {
            return intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void sleep() {
        try {
            // A real 20 ms pause that gives background threads wall-clock time. An interrupt
            // restores the thread's interrupt flag instead of discarding it.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
