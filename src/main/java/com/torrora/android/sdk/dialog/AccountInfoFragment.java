/*
 * Shows the current account name and the device uid inside the login activity, and lets the user
 * confirm an update by passing the update's download URL to a listener supplied by the host
 * activity. initView builds everything from the product info held by GameSdkManager: the logo,
 * whether a close button and a working back button appear, and the text of both labels. For a
 * forced update no close button is added and back is disabled, so confirm is the only action left;
 * isBackAllowed also returns false.
 */
package com.torrora.android.sdk.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrora.android.sdk.activity.HWLoginActivity;
import com.torrora.android.sdk.model.LogoInfo;
import com.torrora.android.sdk.model.ProductInfo;
import com.torrora.android.sdk.model.UpdateInfo;
import com.torrora.android.sdk.service.GameSdkManager;
import com.torrora.android.sdk.utils.AppUtils;
import com.torrora.android.sdk.utils.SdkEnvironment;
import com.torrora.android.sdk.view.QGTitleBar;

public class AccountInfoFragment extends BaseFragment implements View.OnClickListener {
	Button confirmButton;
	/**
	 * Set in onAttach and cleared in onDetach, so it can only be used while the fragment is
	 * attached.
	 */
	Listener callback;
	/**
	 * Null when there is no product info or the product carries no update; onClick then ignores
	 * the confirm button.
	 */
	UpdateInfo updateInfo;
	
	public interface Listener{
		public void onConfirm(String downloadUrl);
	}
	
	public static AccountInfoFragment newInstance() {
		AccountInfoFragment f = new AccountInfoFragment();
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout) getActivity().getLayoutInflater().inflate(
				SdkEnvironment.Layouts.qg_account_info,
				null);
		initView(view);
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an HWLoginActivity, or this cast throws ClassCastException.
		callback = ((HWLoginActivity)activity).getAccountInfoListener();
	}
	
	@Override
	public void onDetach() {
		callback = null;
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		((HWLoginActivity)getActivity()).setCurrentFragment(this);
		super.onResume();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	protected void initView(View view) {
		titleBar = (QGTitleBar)view.findViewById(SdkEnvironment.Ids.title_bar);
		titleBar.setTitle(SdkEnvironment.ErrorKeys.account_info_title);
		
		ProductInfo product = GameSdkManager.getInstance().getProductInfo();
		if(product != null && product.getLogoInfo() != null){
			LogoInfo logo = product.getLogoInfo();
			if(!TextUtils.isEmpty(logo.getLogoUrl())){
				titleBar.setLogo(logo.getLogoUrl());
			} else {
				titleBar.hideLogo();
			}
		} else {
			titleBar.hideLogo();
		}
        titleBar.hideLeftButton();
        titleBar.hideRightButton();
		updateInfo = product == null ? null : product.getUpdateInfo();
	
		// Both title bar buttons were hidden just above, so only an optional update gets a close
		// button; a missing or forced update gets none.
		if (updateInfo != null && !updateInfo.isForceUpdate()) {
			titleBar.setRightButton(
					SdkEnvironment.Drawables.qg_close,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getActivity().finish();
						}
					});
		}
		
		TextView accountView = (TextView)view.findViewById(SdkEnvironment.Ids.account_view);
		String firstPart = view.getResources().getString(SdkEnvironment.ErrorKeys.account_label);
		String name = updateInfo == null ? "" : updateInfo.getName();
		String secondPart=" "+name;
		String account=firstPart+secondPart;
		SpannableStringBuilder builder = new SpannableStringBuilder(account);
		// The color runs from the first occurrence of the name to the end of the text; with an
		// empty name indexOf returns 0, so the whole line, label included, is colored.
		builder.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(SdkEnvironment.Colors.qg_text_highlight)),account.indexOf(""+name),account.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		accountView.setText(builder);
		
		TextView uidView = (TextView)view.findViewById(SdkEnvironment.Ids.uid_view);
		String uid = AppUtils.getUid(getActivity());
		firstPart=view.getResources().getString(SdkEnvironment.ErrorKeys.uid_label);
		secondPart=" "+uid;
		String ui=firstPart+secondPart;
		builder = new SpannableStringBuilder(ui);
		// Colors the uid the same way, starting at its first occurrence in the combined text.
		builder.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(SdkEnvironment.Colors.qg_text_highlight)),ui.indexOf(""+uid),ui.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		uidView.setText(builder);
		
		Button backButton = (Button)view.findViewById(SdkEnvironment.Ids.back_button);
		// A forced update disables back, leaving confirm as the only way forward; otherwise back
		// closes the activity.
		if ( updateInfo != null && updateInfo.isForceUpdate() ) {
			backButton.setEnabled(false);
		}else {
			backButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		}

		
		confirmButton = (Button)view.findViewById(SdkEnvironment.Ids.confirm_button);
		confirmButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		// Acts only when an update exists; callback is used without a null check, which relies on
		// clicks arriving only while attached.
		if (view.getId() == confirmButton.getId() && updateInfo != null) {
			String downloadUrl=updateInfo.getDownloadUrl();
			callback.onConfirm(downloadUrl);
		}
	}
	
	@Override
	public boolean isBackAllowed() {
		return false;
	}
}
