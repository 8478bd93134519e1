/*
 * Base for the SDK's login fragments, which build their views in initView and report through
 * isBackAllowed whether back is allowed.
 */
package com.torrora.android.sdk.dialog;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.c.ui.form.ToastUtil;
import com.torrora.android.sdk.view.QGTitleBar;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

	protected QGTitleBar titleBar;
	protected String title;
	
	protected abstract void initView(View view);
	public void onClick(View view) {}
	public abstract boolean isBackAllowed() ;
	/**
	 * A non-empty title is set on the title bar if one exists and then cleared, so it is kept only
	 * when no bar exists; either way it is also shown as a toast.
	 */
	public void setTitle(String title) {
		if(!TextUtils.isEmpty(title)) {
			this.title = title;
			if(titleBar != null) {
				titleBar.setTitleText(this.title);
				this.title = null;
			}
			ToastUtil.showToast(QuickGameSDKImpl.getInstance().getCurrentActivity(), title);
		}
	} 
}
