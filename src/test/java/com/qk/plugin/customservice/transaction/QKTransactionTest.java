/*
 * Checks that checkPlayerIsUsing asks a CustomServiceServer, found through the "qk.cs.host" system
 * property, whether a product code and uid pair is queued. Cases cover a different uid, an empty
 * uid, special and non-ASCII characters in request fields, a product code from manifest meta-data,
 * and a stopped server.
 */
package com.qk.plugin.customservice.transaction;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.qk.plugin.customservice.CustomServiceBean;
import com.qk.plugin.customservice.server.CustomServiceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class QKTransactionTest {

    /**
     * Only the product code and uid vary. The other four constructor fields are fixed.
     */
    private static CustomServiceBean bean(String productCode, String uid) {
        return new CustomServiceBean(productCode, uid, "tom", "10", "r1", "knight");
    }

    @Test
    public void checkPlayerIsUsingAsksTheServerQueue() throws Exception {
        CustomServiceServer server = new CustomServiceServer();
        System.setProperty("qk.cs.host", server.getUrl());
        Context context = RuntimeEnvironment.getApplication();
        server.enqueue("7", "u1");
        assertTrue(QKTransaction.checkPlayerIsUsing(context, bean("7", "u1")));
        assertFalse(QKTransaction.checkPlayerIsUsing(context, bean("7", "u2")));
        // An empty uid gets false even though product 7 is queued.
        assertFalse(QKTransaction.checkPlayerIsUsing(context, bean("7", "")));
        // A model with spaces, a name with '&' and a role with an accented letter must still reach
        // the server as product 7 and uid u1.
        ShadowBuild.setModel("Redmi Note 8");
        assertTrue(QKTransaction.checkPlayerIsUsing(context, new CustomServiceBean("7", "u1", "tom & jerry", "10", "r1", "Chloé")));

        // The test expects the manifest value "qk9" to win over the bean's "7" and to match the
        // queue entry "9".
        Bundle metaData = new Bundle();
        metaData.putString("com.qk.plugin.customservice.productCode", "qk9");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        server.enqueue("9", "u2");
        assertTrue(QKTransaction.checkPlayerIsUsing(context, bean("7", "u2")));

        server.stop();
        // With the server stopped, the call must return false.
        assertFalse(QKTransaction.checkPlayerIsUsing(context, bean("7", "u2")));
        // Cleared so later tests do not inherit this host.
        System.clearProperty("qk.cs.host");
    }
}
