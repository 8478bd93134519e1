/*
 * Shows user details in a WebView through BaseActivity's hooks: a layout, a WebView and the load
 * type "userDetail". The title bar takes its colour from the "currentColor" extra. Link taps open
 * OtherActivity, passing that same colour along. Back first steps through WebView history and only
 * then closes the screen with a slide-out animation.
 */
package com.qk.plugin.customservice.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qk.plugin.customservice.utils.QKResourceUtil;

public class UserDetailActivity extends BaseActivity {
	private WebView webView;
	private int curColorId;

	@Override
	protected WebView getWebView() {
		// onCreate calls webView.setWebViewClient after super.onCreate, so this field must already
		// be set by that point.
		this.webView = (WebView) findViewById(QKResourceUtil.getID(this,"wb_user_detail"));
		return this.webView;
	}

	@Override
	protected String getLoadType() {
		return "userDetail";
	}

	@Override
	protected View getView() {
		return View.inflate(this, QKResourceUtil.getLayoutId(this,"qk_cs_activity_user_detail"), null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The colour defaults to 0 when the extra is missing, and it is passed on unchanged to
		// OtherActivity.
		this.curColorId = getIntent().getIntExtra("currentColor", 0);
		View backBtn = findViewById(QKResourceUtil.getID(this,"btn_user_detail_back"));
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doBack();
			}
		});
		View title = findViewById(QKResourceUtil.getID(this,"rl_user_detail_title"));
		title.setBackgroundResource(curColorId);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent it = new Intent (UserDetailActivity.this,OtherActivity.class);
				it.putExtra("load_url", url);
				it.putExtra("currentColor", curColorId);
				startActivity(it);

				overridePendingTransition(
						QKResourceUtil.getAnimId(UserDetailActivity.this,"qk_cs_in_from_right"),
						QKResourceUtil.getAnimId(UserDetailActivity.this,"qk_cs_remain"));
				// Returning true keeps this WebView from loading the link, so every link opens in
				// OtherActivity instead.
				return true;
			}
		});

	}
	private void doBack() {
		// Back navigation steps through page history before finishing, so the activity closes only
		// from its first page.
		if(this.webView.canGoBack()){
			this.webView.goBack();
		}else{
			this.finish();
			// 动画
			overridePendingTransition(
					QKResourceUtil.getAnimId(this,"qk_cs_remain"),
					QKResourceUtil.getAnimId(this,"qk_cs_out_from_right"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(webView!=null){
			webView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(webView!=null){
			webView.onPause();
		}
	}

	@Override
	public void onBackPressed() {
		doBack();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(webView!=null){
			// Loading a blank page before destroy stops the current content from continuing to
			// run.
			webView.loadUrl("about:blank");
		}
		if(webView!=null){
			webView.destroy();
			webView=null;
		}
	}
}
