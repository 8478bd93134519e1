/*
 * Declares one callback that hands back a result as a single string.
 */
package com.adsdk.core.internal.callback;

public interface ResultCallback {
    void onResult(String result);
}
