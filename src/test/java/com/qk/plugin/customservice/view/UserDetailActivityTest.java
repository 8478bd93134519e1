/*
 * Starts UserDetailActivity with a title colour extra and checks three things. Its WebView loads
 * BaseActivity's "userDetail" page. Links are intercepted and opened in OtherActivity with the URL
 * and colour passed on. Back first walks WebView history and finishes only when there is none.
 */
package com.qk.plugin.customservice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.webkit.WebView;

import com.qk.plugin.customservice.utils.QKResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UserDetailActivityTest {

    /**
     * Views are found by resource name through QKResourceUtil, which looks up their ids at
     * runtime.
     */
    private static ShadowWebView web(Activity activity, String id) {
        return shadowOf((WebView) activity.findViewById(QKResourceUtil.getID(activity, id)));
    }

    @Test
    public void loadsPageOpensLinksAndGoesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class)
                .putExtra("currentColor", android.R.color.black);
        UserDetailActivity activity = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
        ShadowWebView web = web(activity, "wb_user_detail");
        assertEquals(BaseActivity.getPageUrl("userDetail"), web.getLastLoadedUrl());

        // true means the client handled the link itself by starting an activity, which is captured
        // next. The WebView argument is null, so the handler must not need it.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(null, "http://service.sdk.example/faq"));
        Intent link = shadowOf(activity).getNextStartedActivity();
        // OtherActivity is built from the captured intent to check that the URL and title colour
        // were carried over.
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class, link).setup().get();
        assertEquals("http://service.sdk.example/faq", web(other, "wb_other").getLastLoadedUrl());
        assertEquals(Color.BLACK, ((ColorDrawable) other.findViewById(
                QKResourceUtil.getID(other, "rl_other_title")).getBackground()).getColor());

        // With history present, back must call goBack exactly once and leave the activity open.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        // With no history, the title back button finishes the activity.
        activity.findViewById(QKResourceUtil.getID(activity, "btn_user_detail_back")).performClick();
        assertTrue(activity.isFinishing());
    }
}
