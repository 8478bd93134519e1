/*
 * Covers SdkUtils: manifest meta-data and version lookup, AES encryption, parameter signing and
 * JSON parsing. It also covers two background jobs run through TaskExecutor. drain() waits by
 * queueing a latch countdown after the earlier work, so the asserts assume that earlier tasks
 * finish before it. The retry test seeds the retry preference file with URL-to-JSON entries and
 * serves them from a local HTTP server.
 */
package com.adsdk.core.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Robolectric's mutable PackageInfo for this app. Edits to it are what PackageManager returns
     * to the code under test.
     */
    private PackageInfo packageInfo() {
        return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
    }

    /**
     * await's boolean result is ignored. After 20 seconds the test carries on and any unfinished
     * work shows up as a failed assertion.
     */
    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
    }

    @Test
    public void helpers() throws Exception {
        PackageInfo pi = packageInfo();
        pi.versionCode = 42;
        pi.versionName = "1.4.2";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With a null meta-data bundle, the lookup must return an empty string.
        pi.applicationInfo.metaData = null;
        assertEquals("", SdkUtils.getMetaData(activity, "qk_channel"));
        pi.applicationInfo.metaData = new Bundle();
        pi.applicationInfo.metaData.putString("qk_channel", "gp");
        assertEquals("gp", SdkUtils.getMetaData(activity, "qk_channel"));
        assertEquals("42", SdkUtils.getVersionCode(context));
        assertEquals("1.4.2", SdkUtils.getVersionName(context));

        // An independent AES/ECB/PKCS5Padding cipher with the same 16-byte key decrypts the
        // result. encryptAes must therefore return Base64 ciphertext in exactly that mode and
        // padding.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));
        String sealed = SdkUtils.encryptAes("uid=7", "0123456789abcdef");
        assertEquals("uid=7", new String(cipher.doFinal(Base64.decode(sealed, Base64.DEFAULT))));

        HashMap<String, Object> params = new HashMap<String, Object>();
        // An empty map and a null map both give a null signature.
        assertNull(SdkUtils.signParams(params));
        assertNull(SdkUtils.signParams(null));
        // An Integer value and a value containing a space fix how values are turned to text and
        // ordered before hashing. The expected 32-character hex digest pins that exact result.
        params.put("b", "x y");
        params.put("a", 1);
        assertEquals("d87bd13ea553ae2ef5c48a21d5a29332", SdkUtils.signParams(params));

        // The parsed map must equal params, so the JSON number 1 must come back equal to Integer
        // 1. Malformed JSON gives null.
        assertEquals(params, SdkUtils.parseJsonToMap("{\"a\":1,\"b\":\"x y\"}"));
        assertNull(SdkUtils.parseJsonToMap("{a"));
    }

    @Test
    public void runInBackgroundGivesVersionInfo() throws Exception {
        packageInfo().versionCode = 7;
        packageInfo().versionName = "2.0";
        final List<String> results = new ArrayList<String>();
        // The first task uses this package and the second a package name that does not exist. The
        // expected list shows success as a JSON object and lookup failure as "", in submission
        // order.
        SdkUtils.runInBackground(context, results::add);
        SdkUtils.runInBackground(new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "no.such.app";
            }
        }, results::add);
        drain();
        assertEquals(Arrays.asList("{\"versionName\":\"2.0\",\"versionCode\":7}", ""), results);
    }

    @Test
    public void runRetryAsyncReplaysStoredRequests() throws Exception {
        final List<String> bodies = new ArrayList<String>();
        // Port 0 lets the OS pick a free port. The handler records each request body and answers
        // 200 only for /ok and 500 for any other path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The "\\A" delimiter makes Scanner return the whole body as one token.
            bodies.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        SharedPreferences store = context.getSharedPreferences("qk_ad_sdk_retry_req", Context.MODE_PRIVATE);
        // Keys are full request URLs and values are JSON. The expected bodies show that JSON is
        // sent as URL-encoded form data, for example {"uid":7,"ev":"pay now"} becomes
        // uid=7&ev=pay+now.
        store.edit().putString(base + "/ok", "{\"uid\":7,\"ev\":\"pay now\"}").putString(base + "/no", "{\"n\":1}").commit();
        try {
            SdkUtils.runRetryAsync(context);
            drain();
        } finally {
            server.stop(0);
        }
        // Compared as sets because the two stored requests may be sent in either order.
        assertEquals(new HashSet<String>(Arrays.asList("uid=7&ev=pay+now", "n=1")), new HashSet<String>(bodies));
        // Only the entry answered with 200 is removed. The URL that got 500 stays stored for a
        // later retry.
        assertEquals(new HashSet<String>(Arrays.asList(base + "/no")), store.getAll().keySet());
    }
}
