/*
 * Supplies request parameters. Product code and channel type are looked up through reflection on
 * com.quicksdk.Extend when that class is present, and the session id is random.
 */
package com.qk.plugin.customservice.utils;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Random;

public class ParamUtils {

	private static String SessionID = null;

	public static String getProductCode(String productCode) {
		String result = "0";
		// A non-empty argument is returned unchanged. Otherwise the extras config key
		// qk_plugin_product_code is read, and a missing class or a null or empty value gives "0".
		if (TextUtils.isEmpty(productCode)) {
			try {
				Class<?> qkClass = Class.forName("com.quicksdk.Extend");
				Method instanceMethod = qkClass.getDeclaredMethod("getInstance");
				Object qkObject = instanceMethod.invoke(null);
				Method method = qkClass.getDeclaredMethod("getExtrasConfig",
						String.class);
				Object code = method.invoke(qkObject, "qk_plugin_product_code");
				result = code == null ? "0" : String.valueOf(code);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("qk.plugin.CustomService", "getProductCode fail,qk class is null");
			}
			if (TextUtils.isEmpty(result)) {
				result = "0";
			}
		} else {
			result = productCode;
		}
				
		return result;
	}

	public static String getChannelType() {
		String channelType = "1";
		try {
			Class<?> qkClass = Class.forName("com.quicksdk.Extend");
			Method method = qkClass.getDeclaredMethod("getInstance");
			Object qkObject = method.invoke(null);

			method = qkClass.getDeclaredMethod("getChannelType");
			// Stays "1" when the reflective lookup fails; a null return becomes the text "null".
			channelType= String.valueOf(method.invoke(qkObject));
		} catch (Exception e) {
			Log.d("qk.plugin.CustomService", "getChannelType fail,qk class is null");
		}
		
		return channelType;
	}

	public static String getSessionID() {
		// Nine random decimal digits, built once and kept in a static field for the rest of the
		// process; leading zeros can occur, e.g. "042917365".
		if (SessionID == null) {
			Random rand = new Random();
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < 9; i++)
				builder.append(rand.nextInt(10));
			SessionID = new String(builder);
		}
		return SessionID;
	}

}
