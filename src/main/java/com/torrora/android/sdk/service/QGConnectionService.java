/*
 * Each start command cancels any pending heartbeat, then either stops on connect_end or beats at
 * once. Every beat reposts itself on the main looper after HEARTBEAT_INTERVAL until the session is
 * gone or the service is destroyed. The network call runs on a new thread per beat, so the main
 * thread never waits on it.
 */
package com.torrora.android.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.torrora.android.sdk.api.ApiEndpoints;
import com.torrora.android.sdk.api.RequestBuilder;
import com.torrora.android.sdk.model.UserSession;

import java.util.HashMap;

/**
 * 在线状态服务：登录后定时向服务器报告用户在线，收到connect_end时停止
 */
public class QGConnectionService extends Service {

    /**
     * 30 * 1000 ms, one beat every 30 seconds.
     */
    public final static long HEARTBEAT_INTERVAL = 30 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            UserSession session = GameSdkManager.getInstance().getUserSession();
            // With no logged-in user there is nothing to report, so the service stops and no
            // further beat is scheduled.
            if (session == null || session.getUserData() == null) {
                stopSelf();
                return;
            }
            final HashMap<String, Object> params = new HashMap<>();
            params.put("uid", session.getUserData().getUid());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ApiEndpoints.userOnLine(RequestBuilder.build(QGConnectionService.this, params));
                }
            }).start();
            handler.postDelayed(this, HEARTBEAT_INTERVAL);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first keeps a repeated start from running two heartbeat chains side by side.
        handler.removeCallbacks(heartbeat);
        if (intent != null && "connect_end".equals(intent.getAction())) {
            stopSelf();
        } else {
            heartbeat.run();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(heartbeat);
        super.onDestroy();
    }
}
