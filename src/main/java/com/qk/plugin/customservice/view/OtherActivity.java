/*
 * Shows the page named by the load_url extra in the wb_other web view. The title bar's background
 * comes from the resource id in the currentColor extra.
 */
package com.qk.plugin.customservice.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.qk.plugin.customservice.utils.QKResourceUtil;

public class OtherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(QKResourceUtil.getLayoutId(this, "qk_cs_activity_other"));
		findViewById(QKResourceUtil.getID(this, "rl_other_title"))
				.setBackgroundResource(getIntent().getIntExtra("currentColor", 0));
		WebView webView = (WebView) findViewById(QKResourceUtil.getID(this, "wb_other"));
		webView.loadUrl(getIntent().getStringExtra("load_url"));
	}
}
