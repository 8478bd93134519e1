/*
 * Drives QKNotification.notify through its cases. Without a network nothing is posted, and an
 * empty message only shows a toast. Each posted notification uses id 1 and shows the text with a
 * running unread count. A remote large icon is loaded in the background and polled through
 * readUrl. Tapping the notification opens OtherActivity on the server's chat page.
 */
package com.qk.plugin.customservice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.qk.plugin.customservice.server.CustomServiceServer;
import com.qk.plugin.customservice.utils.QKResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QKNotificationTest {

    /**
     * Text of notification id 1, the only id the asserts read.
     */
    private static String text(ShadowNotificationManager nm) {
        return nm.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void notifyShowsMessagesAndTapOpensChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CustomServiceServer server = new CustomServiceServer();
        System.setProperty("qk.cs.host", server.getUrl());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network can be restored after the no-network case.
        NetworkInfo network = cm.getActiveNetworkInfo();
        ShadowNotificationManager nm =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        shadowOf(cm).setActiveNetworkInfo(null);
        QKNotification.notify(app, "", "hi");
        // With no active network, nothing is posted.
        assertEquals(0, nm.size());
        shadowOf(cm).setActiveNetworkInfo(network);

        QKNotification.notify(app, "", "");
        // An empty message only shows a toast. The next message reads "(1…)", so neither this call
        // nor the no-network call increased the count.
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());

        QKNotification.notify(app, "", "hi");
        // First posted message: count 1, appended to the text.
        assertEquals("hi(1条未读消息)", text(nm));
        assertEquals(QKResourceUtil.getDrawableId(app, "qk_cs_notificaion_mini_icon"),
                nm.getNotification(1).getSmallIcon().getResId());

        String icon = server.getUrl() + "/icon.png";
        QKNotification.notify(app, icon, "new");
        // Polls up to 500 times at 10 ms each (about 5 s), idling the main looper so posted
        // callbacks run. It stops once readUrl returns a value, meaning the icon load has
        // finished.
        for (int i = 0; i < 500 && QKNotification.readUrl(app) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("new(2条未读消息)", text(nm));
        assertNotNull(nm.getNotification(1).getLargeIcon());
        // After the server stops, the "again" notification is still expected to carry a large
        // icon, from the earlier load.
        server.stop();
        QKNotification.notify(app, icon, "again");
        assertEquals("again(3条未读消息)", text(nm));
        assertNotNull(nm.getNotification(1).getLargeIcon());

        // Sending the content intent and idling the looper runs the tap handler. That handler must
        // start OtherActivity with load_url set to host + "/chat.html".
        nm.getNotification(1).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, QKNotification.n);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(OtherActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(server.getUrl() + "/chat.html", chat.getStringExtra("load_url"));
        System.clearProperty("qk.cs.host");
        // Reset so later tests go through registration again.
        QKNotification.isAlreadyResgist = false;
    }
}
