package com.torrora.android.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 在线状态服务，收到connect_end时停止
 */
public class QGConnectionService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "connect_end".equals(intent.getAction())) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
