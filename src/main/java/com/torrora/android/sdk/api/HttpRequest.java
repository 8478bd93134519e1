/*
 * Posts form parameters to a URL and parses the reply as JSON. The map version encodes keys and
 * values as UTF-8 form data and sends one POST with 10-second connect and read timeouts. It then
 * reads the whole body and returns it as a JSONObject. Any failure, including an error status or a
 * reply that is not a JSON object, is logged and gives null. The county version sends that single
 * field and reports only whether a JSON object came back.
 */
package com.torrora.android.sdk.api;

import com.torrora.android.sdk.utils.log.QGLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    private final static String TAG = "qg.http";

    public static boolean request(String county, String url) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("county", county);
        return request(url, params) != null;
    }

    /**
     * POST表单参数，返回服务器的JSON；连不上服务器时返回null
     */
    public static JSONObject request(String url, Map<String, String> inputParams) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Fields follow the map's iteration order; a null value makes URLEncoder throw, which
            // ends in the catch and gives null.
            for (Map.Entry<String, String> entry : inputParams.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // getInputStream throws for 4xx and 5xx status codes, so those replies also end in the
            // catch.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                reply.write(buffer, 0, len);
            }
            in.close();
            // The reply is decoded as UTF-8 whatever charset the server names.
            return new JSONObject(reply.toString("UTF-8"));
        } catch (Exception e) {
            QGLog.e(TAG, url + " : " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
