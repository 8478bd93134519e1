/*
 * Shows a short wait dialog whose message is the tag passed to show, and closes it by itself about
 * 1.6 seconds later. show resets the counter and starts a daemon Timer that posts ticks to
 * countdownHandler, which decrements remaining and dismisses once it has reached -1. Back key
 * presses are swallowed, and onDismiss stops the timer and notifies the optional listener.
 */
package com.torrora.android.sdk.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.torrora.android.sdk.utils.SdkEnvironment;

import java.util.Timer;
import java.util.TimerTask;

public class TimedWaitDialog extends DialogFragment {
	
	String message;
	Timer timer;
	float density;
	/**
	 * Ticks left before the dismiss; reset to 2 on each show.
	 */
	int remaining = 2;
	
	public interface DismissListener {
		public void onDismissed();
	}
	
	private DismissListener listener = null;
	
	public static TimedWaitDialog newInstance() {
		TimedWaitDialog f = new TimedWaitDialog();
		return f;
	}
	
	public void setListener(DismissListener listener) {
		this.listener = listener;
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
		density = metrics.density;
		
		View view = getActivity().getLayoutInflater().inflate(SdkEnvironment.Layouts.qg_wait_dialog, null);
		
		TextView messageText = (TextView) view.findViewById(SdkEnvironment.Ids.wait_message_view);
		messageText.setText(message);
		
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = (int) (280 * density);
		layoutParams.height = (int) (60 * density);			
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		
		getDialog().setContentView(view, layoutParams);
		getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(SdkEnvironment.Drawables.qg_dialog_background));
	
		// Consuming the back key means the user cannot close the dialog; only the timer can.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface handleKeyDialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					return true;
				}
				return false;
			}
		});
		return null;
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		message = tag;
		super.show(manager, tag);
		
		remaining = 2;
		// Cancels any timer left from an earlier show, so only one timer drives the counter.
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		
		timer = new Timer(true);
		TimerTask task = new TimerTask() {
			public void run() {
				countdownHandler.sendEmptyMessage(1);
			}
		};
		// The first tick comes after 1000 ms, then one every 200 ms: remaining goes from 2 to 1 at
		// 1.0 s, to 0 at 1.2 s and to -1 at 1.4 s, and the tick at 1.6 s dismisses.
		timer.scheduleAtFixedRate(task, 1000, 200);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		// The listener is notified on every dismiss, including the timed one.
		if(listener != null){
			listener.onDismissed();
		}
	}
	
	/**
	 * Bound to the looper of the constructing thread, so dismiss runs there and not on the Timer
	 * thread.
	 */
	Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(remaining == -1){
				dismiss();
			} else {
				remaining--;
			}
		}
	};
}
