/*
 * Shows a fixed-size, non-focusable dialog holding one line of text, taken from the tag passed to
 * show, so the tag doubles as the message. onCreateView attaches the inflated view to the dialog
 * directly, sized 280 by 60 dp, and returns null.
 */
package com.torrora.android.sdk.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.torrora.android.sdk.utils.SdkEnvironment;

public class MessageDialog extends DialogFragment {
	
	String message;

	public static MessageDialog newInstance() {
		MessageDialog f = new MessageDialog();
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float density = metrics.density;
		
		View view = getActivity().getLayoutInflater().inflate(SdkEnvironment.Layouts.qg_message_dialog, null);
		
		TextView messageText = (TextView) view.findViewById(SdkEnvironment.Ids.message_view);
		// With an empty tag the layout's own text is left in place.
		if(!TextUtils.isEmpty(message)) {
			messageText.setText(message);
		}
		
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = (int) (280 * density);
		// For example, density 1.5 gives a window of 420 by 90 px.
		layoutParams.height = (int) (60 * density);
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		
		getDialog().setContentView(view, layoutParams);
		getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(SdkEnvironment.Drawables.qg_dialog_background));
	
		return null;
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		// Stored before super.show so that onCreateView, which runs later, can find the text.
		message = tag;
		super.show(manager, tag);
	}
}
