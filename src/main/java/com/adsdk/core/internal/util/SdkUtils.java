/*
 * Static helpers for manifest metadata and package version lookup, AES encryption with Base64
 * output, request signing by MD5 over sorted key=value pairs plus a salt, JSON-to-map parsing,
 * dispatch of background tasks through TaskExecutor and stack-trace logging.
 */
package com.adsdk.core.internal.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import com.adsdk.core.internal.callback.ResultCallback;

public final class SdkUtils {
    private static final String TAG = "qk.ad.sdk.su";
    // secret appended to the sorted parameters before hashing
    private static final String SIGN_SALT = "YOUR_SIGN_SALT";

    /**
     * Returns "" when the package lookup fails or there is no metadata bundle, and null when the
     * bundle lacks the key.
     */
    public static String getMetaData(Activity context, String key) {
        String metaData = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                metaData = ai.metaData.getString(key);
            }
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "metaData = " + metaData);
        return metaData;
    }

    /**
     * versionCode as a decimal string, or "" when the package lookup fails.
     */
    public static String getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionCode = "";
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode+"";
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * The key bytes must be 16, 24 or 32 long for AES, otherwise init throws and null is returned.
     * PKCS5 padding rounds output up to 16-byte blocks, e.g. 5 bytes of data give 16 bytes, 24
     * Base64 characters plus the trailing newline Base64.DEFAULT adds.
     */
    public static String encryptAes(String data, String key)
    {
        byte[] encrypted = null;
        try
        {
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(),"AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = cipher.doFinal(data.getBytes());
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
        return encrypted == null ? null : Base64.encodeToString(encrypted,Base64.DEFAULT);
    }

    /**
     * Returns null for a null or empty map. TreeMap sorts keys naturally, so {b=2, a=1} yields
     * "a=1&b=2&" plus the salt, hashed to 32 lowercase hex characters; a null value is appended as
     * "null".
     */
    public static String signParams(HashMap<String, Object> params) {
        if (params == null || params.size() == 0) {
            return null;
        }
        StringBuffer buffer = new StringBuffer("");
        TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
        treeMap.putAll(params);
        Iterator<String> iterator = treeMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            buffer.append(key).append("=").append(treeMap.get(key)).append("&");
        }
        buffer.append(SIGN_SALT);
        return md5Hex(buffer.toString());
    }

    /**
     * Hashes the UTF-8 bytes and returns lowercase hex, each byte padded to two digits.
     */
    private static String md5Hex(String str) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(str.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] md5Bytes = md5.digest();
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            int val = md5Bytes[i] & 0xff;
            if (Integer.toHexString(val).length() == 1) {
                hexValue.append("0").append(Integer.toHexString(val));
            } else {
                hexValue.append(Integer.toHexString(val));
            }
        }
        return hexValue.toString();
    }

    /**
     * Copies only top-level keys, so nested objects stay as JSONObject or JSONArray values; any
     * parse failure returns null rather than a partial map.
     */
    public static HashMap<String, Object> parseJsonToMap(String jsonStr) {
        HashMap<String, Object> map = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<String> iterator = jsonObject.keys();
            String key = null;
            map = new HashMap<String, Object>();
            while (iterator.hasNext()) {
                key = iterator.next();
                map.put(key, jsonObject.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
            map = null;
        }
        return map;
    }

    /**
     * The callback runs on whichever thread the executor uses for the task.
     */
    public static void runInBackground(Context context, ResultCallback callback) {
        TaskExecutor.getInstance().execute(new InfoFetchTask(context, callback));
    }

    public static void runRetryAsync(Context context) {
        TaskExecutor.getInstance().execute(new RetryRequestTask(context));
    }

    /**
     * Writes the full stack trace at debug level between begin and end markers under TAG.
     */
    public static void logThrowable(Throwable throwable) {
        Log.d(TAG, "====printThrowableInfo begin====");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        String stackTrace = sw.toString();
        Log.d(TAG, stackTrace);
        Log.d(TAG, "====printThrowableInfo end====");
    }

}
