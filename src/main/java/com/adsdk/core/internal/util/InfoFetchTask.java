package com.adsdk.core.internal.util;

import android.content.Context;

import com.adsdk.core.internal.callback.ResultCallback;

final class InfoFetchTask implements Runnable {
    private final Context context;
    private final ResultCallback callback;

    InfoFetchTask(Context c, ResultCallback resultCallback) {
        this.context = c;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        try {
            String result = VersionInfo.fetch(this.context);
            this.callback.onResult(result);
        }
        catch (Exception e) {
            this.callback.onResult("");
            SdkUtils.logThrowable(e);
        }
    }
}
