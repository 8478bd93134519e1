/*
 * Shows a single customer-service notification whose large icon is a head image fetched from a
 * URL, with the latest icon cached in the "icon" preferences as a Base64 PNG next to its URL.
 * notify decides among three icon sources: the bundled default icon, the cached one or a fresh
 * download. Only a download runs on an AsyncTask, and its result is posted back on the main
 * thread. sendNotification registers the click receiver the first time it runs. The static counter
 * n is shared between sendNotification, which raises it, and the receiver, which resets it when
 * the notification is tapped.
 */
package com.qk.plugin.customservice.view;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.qk.plugin.customservice.QKCustomService;
import com.qk.plugin.customservice.utils.QKResourceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class QKNotification {

	/**
	 * Unread count shown in the notification text; raised after each post and reset to 1 by
	 * NotificationClickReceiver.
	 */
	public static int n = 1;

	public static InputStream myInputStream = null;
	public static String TAG = "NOTI-TAG";

	/**
	 * Set by registReceiver; sendNotification registers myReceiver only while this is false.
	 */
	public static  boolean isAlreadyResgist = false;

	static NotificationClickReceiver myReceiver = new NotificationClickReceiver();

	public static void notify(final Context context, final String  url, final String content){

		// No network logs and returns with no notification. An empty url with content falls back
		// to the bundled head icon. Empty content always ends in a toast and no notification.
		if ((!isNetWork(context))||url.length()==0||content.length()==0){

			if(!isNetWork(context)){
				Log.e(TAG, "Please Check Your Network!");
				return ;
			}

			if(url.length()==0&&content.length()!=0){

				Resources res = context.getResources();
				Bitmap bmp = BitmapFactory.decodeResource(res,QKResourceUtil.getDrawableId(context,"qk_cs_mini_head_icon"));

				sendNotification(context, bmp,content);
				return ;
			}

			Log.e(TAG, "Please enter content");
			Toast.makeText(context, "请输入消息内容", Toast.LENGTH_SHORT).show();
			return ;
		}

		// A url equal to the cached one reuses the stored Base64 icon instead of downloading.
		// Example: calling with the same url twice downloads once, then reads the preferences.
		if(url.equals(QKNotification.readUrl(context))){
			Log.e("SAME URL-READ",QKNotification.readUrl(context));
			sendNotification(context, QKNotification.convertStringToIcon(QKNotification.readBitmap(context)),content);
			return ;
		}

		Log.e("New URL-DOWNLOAD",url);

		// The network fetch runs in doInBackground; onPostExecute runs on the main thread, where
		// the notification is posted.
		new AsyncTask<String,Void,Bitmap>() {

			Bitmap bitmap =null;
			@Override
			protected Bitmap doInBackground(String... params) {

				try {
					URL myFileUrl = new URL(url);

					HttpURLConnection conn =(HttpURLConnection)myFileUrl.openConnection();

					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					// Connect timeout is 3000 ms; any IOException returns null, so onPostExecute
					// uses the default icon.
					conn.setConnectTimeout(3000);
					conn.connect();
					InputStream is = conn.getInputStream();

					bitmap = BitmapFactory.decodeStream(is);

					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {

				super.onPostExecute(result);

				// A null result covers both a failed request and a body that BitmapFactory could
				// not decode.
				if(result==null){

					Resources res = context.getResources();
					Bitmap bmp = BitmapFactory.decodeResource(res,QKResourceUtil.getDrawableId(context,"qk_cs_mini_head_icon"));
					sendNotification(context, bmp,content);

				}else{

					sendNotification(context, result,content);
					// Caching only after a successful download lets the next call with this url
					// take the cached path.
					storageHeadIcon(context,url, QKNotification.convertIconToString(result));

				}
			}
		}.execute(url);
	}

	private static void sendNotification(Context context,Bitmap bitmap,String content) {

		if(!QKNotification.isAlreadyResgist){
			QKNotification.registReceiver(context);
		}

		// Tapping the notification broadcasts the "REFRESH" action, which is the action myReceiver
		// is registered for.
		Intent intent = new Intent("REFRESH");

		PendingIntent contentIntent = PendingIntent
				.getBroadcast(context, 0, intent, 0);

		NotificationManager notifyManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setLargeIcon(bitmap).setSmallIcon(QKResourceUtil.getDrawableId(context,"qk_cs_notificaion_mini_icon"))
				.setAutoCancel(true).setContentTitle("游戏客服").setContentText(content+"("+n+"条未读消息)")
				.setContentIntent(contentIntent);

		// The fixed id 1 makes each call replace the previous notification rather than add one.
		// The text carries the running count, e.g. the third message shows "(3条未读消息)".
		notifyManager.notify(1, builder.build());

		// Incremented after building, so the text shown always counts the current message.
		n++;
	}

	public static void storageHeadIcon(Context context,String url,String inputString) {
		Log.e(TAG, "===========begin storage=================");

		// The url and its icon are written in one commit, so a stored url always has its matching
		// icon string.
		SharedPreferences sp =context.getSharedPreferences("icon", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor =sp.edit();

		editor.putString("url", url);
		editor.putString("inputString", inputString);

		editor.commit();

		Log.i("Input url string", inputString);
		Log.i("Input bitmap string", inputString);
		Log.e(TAG, "===========over storage=================");
	}

	public static String readUrl(Context context){

		SharedPreferences sp =context.getSharedPreferences("icon", Context.MODE_PRIVATE);
		// Returns null until something is stored, so the first call never matches a url and
		// downloads.
		String url =sp.getString("url", null);
		return url;
	}

	public static String readBitmap(Context context){

		Log.e(TAG, "===========begin read=================");

		SharedPreferences sp =context.getSharedPreferences("icon", Context.MODE_PRIVATE);
		String inputString =sp.getString("inputString", null);

		Log.i("Read bitmap string", inputString);

		Log.e(TAG, "===========over read=================");

		return inputString;
	}

	public static String convertIconToString(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect. Decoding uses the same
		// Base64.DEFAULT flag.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] appicon = baos.toByteArray();

		return Base64.encodeToString(appicon, Base64.DEFAULT);
	}

	public static Bitmap convertStringToIcon(String st) {

		Bitmap bitmap = null;

		try {
			byte[] bitmapArray;
			bitmapArray = Base64.decode(st, Base64.DEFAULT);

			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);

		} catch (Exception e) {}

		return bitmap;
	}

	static void registReceiver(Context context){
		Log.e("TAG", "Regeist Receiver");

		IntentFilter filter = new IntentFilter();
		filter.addAction("REFRESH");
		context.registerReceiver(myReceiver, filter);
		QKNotification.isAlreadyResgist = true;
	}

	static void unRegist(Context context){
		context.unregisterReceiver(myReceiver);
	}

	public static class NotificationClickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("TAG", "BROADCAST ON RECEIVEE");
			// Opens the chat screen and then resets the unread count, so the next notification
			// shows 1.
			QKCustomService.getInstance().startChatActivity(context);

			n = 1;
		}
	}

	public static boolean isNetWork(Context con){
		boolean netState = false;
		ConnectivityManager connec = (ConnectivityManager) con .getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取实例
		NetworkInfo netInfo = connec.getActiveNetworkInfo(); // 连接信息
		// True only when an active network exists and is connected; a null NetworkInfo means no
		// network.
		if (netInfo != null && netInfo.isConnected()) { // 判断此条接入是否激活且已经连接
			netState = true;
		}
		return netState;

	}
}
