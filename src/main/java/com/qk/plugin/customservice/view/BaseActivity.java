/*
 * Base for activities that show one web page. Subclasses supply the content view, its web view and
 * a page type. onCreate sets the view first and then loads the URL built for that type.
 */
package com.qk.plugin.customservice.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public abstract class BaseActivity extends Activity {

	protected abstract WebView getWebView();

	protected abstract String getLoadType();

	protected abstract View getView();

	public static String getPageUrl(String loadType) {
		// The host comes from the qk.cs.host system property when set; a load type of chat gives
		// the host followed by /chat.html.
		return System.getProperty("qk.cs.host", "http://service.sdk.example") + "/" + loadType + ".html";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view must be set before loading, because the web view comes from the subclass's
		// layout.
		setContentView(getView());
		getWebView().loadUrl(getPageUrl(getLoadType()));
	}
}
