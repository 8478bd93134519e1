/*
 * Binder that only holds a reference to the SDK service and offers no operations.
 */
package com.torrora.android.sdk.service.auth;

import android.os.Binder;

import com.torrora.android.sdk.service.QuickGameSdkService;

public class ServiceBinder extends Binder {
    private QuickGameSdkService service;

    public ServiceBinder(QuickGameSdkService service) {
        this.service = service;
    }
}
