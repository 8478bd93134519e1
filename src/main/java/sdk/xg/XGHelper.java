/*
 * Static helper that manages push-notification account binding, tags and device registration
 * through XGPushManager for one Cocos2dx activity. onCreate must run before any other method,
 * because each of them uses the stored activity.
 */
package sdk.xg;

import android.util.Log;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class XGHelper {

	/**
	 * Shared by all the static methods and null until onCreate sets it.
	 */
	private static Cocos2dxActivity _activity;

	public static void onCreate(Cocos2dxActivity activity) {
		_activity = activity;
	}

	public static void init() {
		XGPushConfig.enableDebug(_activity, true);
	}

	public static void doSetAccount(String account) {
		// The registration result arrives through the callback and is only logged under the TPush
		// tag: the device token on success, or the error code and message on failure.
		XGPushManager.registerPush(_activity.getApplicationContext(), account,
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object data, int flag) {
						Log.d("TPush", "注册信鸽成功，设备token为：" + data);
					}

					@Override
					public void onFail(Object data, int errCode, String msg) {
						Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
					}
				});
	}

	// Registering with the account "*" unbinds the current account
	public static void doDelAccount() {
		XGPushManager.registerPush(_activity.getApplicationContext(), "*");
	}

	public static void doSetTag(String tag) {
		// Tag calls and unregistering pass the activity itself, while the account calls pass its
		// application context.
		XGPushManager.setTag(_activity, tag);
	}

	public static void doDelTag(String tag) {
		XGPushManager.deleteTag(_activity, tag);
	}

	public static void doUnRegisterDevice() {
		XGPushManager.unregisterPush(_activity);
	}
}
