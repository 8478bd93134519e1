/*
 * Shows a small non-cancelable dialog that counts down from three and then hands a saved token to
 * the host through onCountdownEnd. show starts a daemon Timer whose ticks are posted to
 * countdownHandler, which updates the count text on the handler's looper. Dismissing early, by
 * tapping the count or through onPause, stops the timer and reports onCancelled. Once the host has
 * a result it calls showResult, which switches to the success state and closes the dialog half a
 * second later.
 */
package com.torrora.android.sdk.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrora.android.sdk.activity.HWLoginActivity;
import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.utils.SdkEnvironment;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownLoginDialog extends DialogFragment implements View.OnClickListener {
	TextView nameText;
	TextView statusText;
	TextView countText;
	ProgressBar progressBar;
	ImageView statusIcon;
	String userName;
	String lastToken;
	int userStatus;
	/**
	 * Seconds left, reduced by one on each tick.
	 */
	int countdown = 3;
	Timer timer;
	/**
	 * Static, so every instance shares it; written in onCreate and read in onCreateView to size
	 * the window.
	 */
	static float density;
	private Callback callback;

	
	public static CountdownLoginDialog newInstance(String userName, String lastToken,int userStatus) {
		return newInstance(userName, lastToken, userStatus,false);
	}

	public static CountdownLoginDialog newInstance(String userName, String lastToken,int userStatus,  boolean isCloseSwitch) {
		CountdownLoginDialog f = new CountdownLoginDialog();
		Bundle args = new Bundle();
		args.putString("user_name", userName);
		args.putString("last_token", lastToken);
		args.putInt("user_status", userStatus);
		args.putBoolean("close_switch", isCloseSwitch);
		f.setArguments(args);
		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
		Bundle args = getArguments();
		// Values are read only when the arguments contain user_name; otherwise the fields keep
		// their defaults of null and 0.
		if (args != null && args.containsKey("user_name")) {
			userName = args.getString("user_name");
			lastToken = args.getString("last_token");
			userStatus = args.getInt("user_status");

		}
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams();
		// The window is 280 dp wide; for example, at density 2.0 that is 560 px, and the height
		// wraps the content.
		windowLayoutParams.width = (int) (280 * density);
		windowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG;
		windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		View mView = View.inflate(getActivity(), SdkEnvironment.Layouts.qg_switch_account, null);
		nameText = (TextView) mView.findViewById(SdkEnvironment.Ids.name_view);
		if (!TextUtils.isEmpty(userName)) {
			String showMessage = userName;
			SpannableStringBuilder builder = new SpannableStringBuilder(showMessage);

			builder.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(SdkEnvironment.Colors.qg_text_color_og)),
					showMessage.indexOf(userName), showMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			nameText.setText(builder);
		} else {
			nameText.setVisibility(View.GONE);
		}
		// status 14 replaces the name with a fixed label
		if (userStatus == 14) {
			nameText.setText(ResourceIds.StringIds.hwGuestLogin);
			
		}

		statusText = (TextView) mView.findViewById(SdkEnvironment.Ids.status_view);
		countText = (TextView) mView.findViewById(SdkEnvironment.Ids.count_view);
		countText.setOnClickListener(this);

		progressBar = (ProgressBar) mView.findViewById(SdkEnvironment.Ids.progress);
		statusIcon = (ImageView) mView.findViewById(SdkEnvironment.Ids.status_icon);

		// The content is put straight onto the dialog with these params, and the method returns
		// null, so the fragment provides no view of its own.
		getDialog().setContentView(mView, windowLayoutParams);
		getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(SdkEnvironment.Drawables.qg_dialog_background));
		// Neither back nor an outside tap can cancel; tapping the count text is how the user
		// closes it.
		getDialog().setCancelable(false);

		String msg = getString(ResourceIds.StringIds.hwSwitchAccount) + " " + countdown;
		// Shows the starting count, 3, colored through highlightText.
		countText.setText(highlightText(msg, "" + countdown));
		return null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an HWLoginActivity, or this cast throws.
		callback = ((HWLoginActivity) activity).getCountdownCallback();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen ends the dialog; onDismiss then reports onCancelled if the count has
		// not yet run out.
		dismissAllowingStateLoss();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// A non-null timer means the countdown is still running; the final tick sets it to null,
		// so a dismiss after onCountdownEnd does not also report onCancelled.
		if (timer != null) {
			timer.cancel();
			timer = null;
			if (countdown > 0) {
				if (callback != null)
					callback.onCancelled();
			}
		}
		
		super.onDismiss(dialog);
	}

	@Override
	public void onClick(View v) {
		dismissAllowingStateLoss();
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		int result = super.show(transaction, tag);
		// Only this overload of show starts the timer; the first tick comes after one second and
		// then one per second, so starting from 3, onCountdownEnd fires about three seconds after
		// show.
		timer = new Timer(true);
		TimerTask task = new TimerTask() {
			public void run() {
				countdownHandler.sendEmptyMessage(1);
			}
		};
		timer.scheduleAtFixedRate(task, 1000, 1000);

		return result;
	}

	/**
	 * Created without a Looper argument, so messages run on the looper of the thread that
	 * constructs the dialog, where the views are touched, and not on the Timer thread.
	 */
	Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (timer == null) // a tick queued before the timer was cancelled
				return;

			countdown--;

			if (countdown <= 0) {
				if (timer != null)
					timer.cancel();
				timer = null;
				countText.setVisibility(View.GONE);
				getDialog().setCancelable(false);
				callback.onCountdownEnd(lastToken);
			} else {
				// Intermediate ticks refresh the text only while the dialog is showing.
				if (getDialog() == null || !getDialog().isShowing())
					return;
				String text = getString(ResourceIds.StringIds.hwSwitchAccount) + " " + countdown;
				countText.setText(highlightText(text, "" + countdown));
			}
		}
	};

	private SpannableStringBuilder highlightText(String wholeText, String highlightWord) {
		// The first occurrence is highlighted; for example, wholeText "abc 3" with word "3" gives
		// startIndex 4 and a span over 4..5. If the word is absent, the text comes back plain.
		int startIndex = wholeText.indexOf(highlightWord);
		if(startIndex < 0){
			return new SpannableStringBuilder(wholeText);
		} else {
			int endIndex = startIndex + highlightWord.length();
			SpannableStringBuilder spanStr = new SpannableStringBuilder(wholeText);
			spanStr.clearSpans();
			spanStr.replace(startIndex, endIndex, highlightWord);
			
			// The span only supplies the color through updateDrawState; its onClick is empty, and
			// taps are handled by the listener set on countText.
			ColoredClickSpan clickSpan = new ColoredClickSpan();
			spanStr.setSpan(clickSpan, startIndex, highlightWord.length() + startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			return spanStr;
		}
	}
	private class ColoredClickSpan extends ClickableSpan {
		@Override
		public void onClick(View widget) {
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(Color.parseColor("#ef3f0e"));
		}
	}

	public interface Callback {
		public void onCountdownEnd(String token);

		public void onCancelled();

		public void onResultShown();
	}

	public void showResult(String result) {
		// Without a callback the dialog is detached from its host, so it closes without showing a
		// result.
		if(callback == null) {
			dismissAllowingStateLoss();
			return;
		}


		if (userName != null && !TextUtils.isEmpty(userName)) {
			String showMessage = null;
			// The name is shown when the result and the user name overlap in either direction; for
			// example, result "ab" and name "abc" match because the name contains the result.
			if (result != null && !TextUtils.isEmpty(result) && !TextUtils.isEmpty(userName)
					&& (result.equals(userName)
							|| result.contains(userName)
							|| userName.contains(result))) {
				// result matches the user name
				if (callback != null)
					showMessage = userName;

			}
			// A guest session overrides the match, and userName is set to the same string so that
			// indexOf below finds it at 0.
			if(com.torrora.android.sdk.service.GameSdkManager.getInstance().getUserSession().getUserData().isGuest()) {
				showMessage = getString(ResourceIds.StringIds.hwGuest);
				userName = getString(ResourceIds.StringIds.hwGuest);
			}
			if(!TextUtils.isEmpty(showMessage)) {
				SpannableStringBuilder builder = new SpannableStringBuilder(showMessage);
				builder.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(SdkEnvironment.Colors.qg_text_color_og)),
						showMessage.indexOf(userName), showMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				nameText.setText(builder);
			}
		}

		statusText.setText(ResourceIds.StringIds.hwLoginSuccess);
		progressBar.setVisibility(View.GONE);
		statusIcon.setVisibility(View.VISIBLE);

		((HWLoginActivity) getActivity()).getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (callback != null){
					callback.onResultShown();
				}
				try {
					dismissAllowingStateLoss();
				}catch (Exception e){}
			}
		}, 500);
	}
}
