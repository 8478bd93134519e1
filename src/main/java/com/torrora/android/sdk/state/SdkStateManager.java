/*
 * Singleton whose release clears the shared user session and product config, so later readers of
 * GameSdkManager see null for both.
 */
package com.torrora.android.sdk.state;

import com.torrora.android.sdk.service.GameSdkManager;

public class SdkStateManager {

    private static final SdkStateManager instance = new SdkStateManager();

    public static SdkStateManager getInstance() {
        return instance;
    }

    /**
     * 释放SDK持有的用户和产品信息
     */
    public void release() {
        GameSdkManager.getInstance().setUserSession(null);
        GameSdkManager.getInstance().setProductInfo(null);
    }
}
