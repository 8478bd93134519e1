/*
 * Sends one stored request again as a URL-encoded form POST. When the server answers with a 2xx
 * status, it removes that URL's entry from the qk_ad_sdk_retry_req preferences. Any other outcome
 * leaves the entry in place.
 */
package com.adsdk.core.internal.util;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

final class RetryClient {
    static void doRequest(Context context, String requestUrl, HashMap<String, Object> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Values go through String.valueOf, so a null value is sent as the text null.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append("&");
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            Log.d("qk.ad.sdk.su", "retry " + requestUrl + " code = " + code);
            // Only a 2xx status clears the stored entry; other codes and exceptions leave it
            // pending.
            if (code >= 200 && code < 300) {
                EditorCompat.applyOrCommit(context.getSharedPreferences("qk_ad_sdk_retry_req", Context.MODE_PRIVATE).edit().remove(requestUrl));
            }
        } catch (Exception e) {
            // Failures are logged and go no further, so the caller gets no sign of them.
            SdkUtils.logThrowable(e);
        } finally {
            // Runs on success and failure alike, releasing the connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
