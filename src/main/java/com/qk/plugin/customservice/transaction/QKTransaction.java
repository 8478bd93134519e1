/*
 * Asks a remote service whether the current player is queuing for customer service.
 * checkPlayerIsUsing settles on a product code, with manifest metadata winning over the bean or
 * SDK value. It then builds a GET URL from channel, device, session, user and role values and
 * sends it with 5-second timeouts. It reads isQueuing from the JSON reply, and any failure along
 * the way yields false.
 */
package com.qk.plugin.customservice.transaction;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.qk.plugin.customservice.CustomServiceBean;
import com.qk.plugin.customservice.utils.CommonUtils;
import com.qk.plugin.customservice.utils.DeviceInfo;
import com.qk.plugin.customservice.utils.Logger;
import com.qk.plugin.customservice.utils.ParamUtils;
import com.quickjoy.lib.jkhttp.HttpClient;
import com.quickjoy.lib.jkhttp.Request;
import com.quickjoy.lib.jkhttp.Response;

import org.json.JSONObject;

public class QKTransaction {
	private static String tag = "qk.cs.con";
	/**
	 * The host can be set through the qk.cs.host system property, which is read once, when the
	 * class loads.
	 */
	private static String baseUrl = System.getProperty("qk.cs.host", "https://service.sdk.example")
			+ "/open/checkPlayerIsUsing.php";

	public static boolean checkPlayerIsUsing(Context context,
			CustomServiceBean bean) {
		// Starting value: the bean's code if it is non-empty, otherwise the one ParamUtils looks
		// up, otherwise "0".
		String productCode = ParamUtils.getProductCode(bean.getProductCode());
		try {

			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (null != appInfo) {
				if (null != appInfo.metaData) {
					String code = appInfo.metaData
							.getString("com.qk.plugin.customservice.productCode");
					if (!TextUtils.isEmpty(code)) {
						// The manifest value replaces the earlier one after its first two
						// characters are dropped; a value shorter than two characters throws here,
						// and the catch below keeps the earlier code.
						productCode = code.substring(2, code.length());
						Log.e(tag,
								"productCode comes from androidManifest.xml "
										+ productCode);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(baseUrl).append("?channelCode=")
				.append(Uri.encode(ParamUtils.getChannelType()))
				.append("&deviceId=")
				.append(Uri.encode(DeviceInfo.getInstance(context).getDeviceID()))
				.append("&deviceName=")
				.append(Uri.encode(CommonUtils.getDeviceName()))
				.append("&deviceOs=")
				.append(Uri.encode(CommonUtils.getDeviceOS()))
				.append("&platform=").append("android")
				.append("&productCode=").append(Uri.encode(productCode))
				.append("&sessionId=")
				.append(ParamUtils.getSessionID())
				.append("&uid=").append(Uri.encode(bean.getUid()))
				.append("&username=")
				.append(Uri.encode(bean.getUsername()))
				.append("&userRoleBalance=")
				.append(Uri.encode(bean.getRoleBalance()))
				.append("&userRoleId=")
				.append(Uri.encode(bean.getRoleId()))
				.append("&userRoleName=")
				.append(Uri.encode(bean.getRoleName()));

		String url = stringBuilder.toString();

		Logger.e(tag, url);

		try {
			HttpClient client = new HttpClient.Builder().connectTimeout(5000)
					.readTimeout(5000).build();
			Request request = new Request.Builder().url(url).get().build();
			Response response = client.newCall(request).excute();
			String jsonStr = response.asString();
			Logger.e(tag, jsonStr);
			// A reply that lacks the text data skips parsing and falls through to false.
			if (jsonStr.contains("data")) {
				JSONObject jsonObj = new JSONObject(jsonStr);
				String strData = jsonObj.optString("data");
				// The data field is read as a string and parsed again, so it must hold a JSON
				// object or the catch leads to false.
				JSONObject jsonObject = new JSONObject(strData);
				int isQueuing = jsonObject.optInt("isQueuing", 0);
				// Only isQueuing equal to 1 counts as true; a missing field defaults to 0.
				boolean result =isQueuing == 1;
				Log.d(tag, "isQueuing:true");
				return result;
			}
		} catch (Exception e) {
			// Network errors, timeouts and bad JSON all end here and return false.
			Log.d(tag, "jsonObj parse error.isQueuing:false");
		}
	
		return false;
	}

}
