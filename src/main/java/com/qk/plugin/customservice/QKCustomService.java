/*
 * Provides a lazily created singleton whose one action opens the chat page in OtherActivity.
 */
package com.qk.plugin.customservice;

import android.content.Context;
import android.content.Intent;

import com.qk.plugin.customservice.view.BaseActivity;
import com.qk.plugin.customservice.view.OtherActivity;

public class QKCustomService {
    private static QKCustomService instance;

    /**
     * Synchronized so that concurrent first calls still create just one instance.
     */
    public static synchronized QKCustomService getInstance() {
        if (instance == null) {
            instance = new QKCustomService();
        }
        return instance;
    }

    public void startChatActivity(Context context) {
        Intent intent = new Intent(context, OtherActivity.class);
        intent.putExtra("load_url", BaseActivity.getPageUrl("chat"));
        // NEW_TASK lets a non-Activity context, such as the application, start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
