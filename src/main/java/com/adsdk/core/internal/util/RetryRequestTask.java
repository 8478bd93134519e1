/*
 * Replays requests saved in the "qk_ad_sdk_retry_req" preference file, where each key is a request
 * URL and each value is JSON text of its parameters. Each entry is parsed into a map and passed to
 * RetryClient.doRequest; entries that fail to parse are logged and skipped. This task removes no
 * entries itself.
 */
package com.adsdk.core.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class RetryRequestTask implements Runnable {
    private final Context context;

    RetryRequestTask(Context c) {
        this.context = c;
    }

    @Override
    public final void run() {
        SharedPreferences SP = this.context.getSharedPreferences("qk_ad_sdk_retry_req", Context.MODE_PRIVATE);
        Map<String, ?> map = SP.getAll();
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String requestUrl = iterator.next();
            // toString lets non-string stored values still yield text; text that is not a JSON
            // object makes parseJsonToMap return null.
            String jsonValue = map.get(requestUrl).toString();
            HashMap<String, Object> mapValue = SdkUtils.parseJsonToMap(jsonValue);
            if(mapValue!=null) {
                Log.d("qk.ad.sdk.su", "checkNeedRetryRequest doRequest");
                RetryClient.doRequest(this.context, requestUrl, mapValue);
            }else {
                Log.d("qk.ad.sdk.su", "checkNeedRetryRequest but mapValue is null, do nothing");
            }
        }
    }
}
