/*
 * Runnable that fetches version information through VersionInfo.fetch on whichever thread runs it
 * and hands the text to a callback.
 */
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
        // The callback always runs; it gets "" when fetch throws, after the exception is logged.
        String result = "";
        try {
            result = VersionInfo.fetch(this.context);
        }
        catch (Exception e) {
            SdkUtils.logThrowable(e);
        }
        this.callback.onResult(result);
    }
}
