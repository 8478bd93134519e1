/*
 * A Robolectric test that calls XGHelper's static methods in order and reads back, from the
 * XGPushConfig and XGPushManager stubs, what reached the push service: debug mode, the account
 * with its token, tags, account removal and unregistering.
 */
package sdk.xg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class XGHelperTest {

    @Test
    public void pushCallsReachThePushService() {
        // onCreate receives a Cocos2dxActivity before init and every later call.
        XGHelper.onCreate(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get());
        XGHelper.init();
        assertTrue(XGPushConfig.debug);

        XGHelper.doSetAccount("player-9");
        assertEquals("player-9", XGPushManager.account);
        assertNotNull(XGPushManager.token);
        boolean logged = false;
        // At least one TPush log line must end with the token the registration produced.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TPush")) {
            logged |= item.msg.endsWith(XGPushManager.token);
        }
        assertTrue(logged);

        XGHelper.doSetTag("vip");
        XGHelper.doSetTag("eu");
        XGHelper.doDelTag("vip");
        // Tags vip and eu are added and vip is removed, so only eu remains.
        assertEquals(Collections.singleton("eu"), XGPushManager.tags);

        XGHelper.doDelAccount();
        // Removing the account sets "*" as the account instead of clearing it.
        assertEquals("*", XGPushManager.account);

        XGHelper.doUnRegisterDevice();
        assertNull(XGPushManager.token);
    }
}
