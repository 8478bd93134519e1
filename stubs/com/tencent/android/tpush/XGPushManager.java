// Stand-in for Tencent XG push (a push service that cannot be had here): it keeps the device's
// registration, account and tags, and answers a registration with the device's token.
package com.tencent.android.tpush;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class XGPushManager {
    public static String token;
    public static String account;
    public static final Set<String> tags = new LinkedHashSet<>();

    public static void registerPush(Context context, String acc, XGIOperateCallback callback) {
        registerPush(context, acc);
        // The callback runs at once here, on the calling thread, with a token made on the device;
        // the real XG service calls back only after registering over the network.
        callback.onSuccess(token, 0);
    }

    public static void registerPush(Context context, String acc) {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        account = acc;
    }

    public static void setTag(Context context, String tag) {
        tags.add(tag);
    }

    public static void deleteTag(Context context, String tag) {
        tags.remove(tag);
    }

    public static void unregisterPush(Context context) {
        token = null;
        account = null;
        tags.clear();
    }
}
