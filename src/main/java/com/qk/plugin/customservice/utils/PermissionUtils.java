/*
 * Tracks in the static isPermission flag whether READ_EXTERNAL_STORAGE is granted. permissions
 * checks the grant and, if it is missing, asks for it with REQUEST_CODE and sets the flag false.
 * The callback then sets the flag from the user's answer.
 */
package com.qk.plugin.customservice.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class PermissionUtils {
	public static final  int REQUEST_CODE = 1;
	public static boolean isPermission = true;

	public static void permissions(Activity activity){
		Log.e("qk.plugin.CustomService","permissions-permissions");
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			isPermission = false;
			ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
		}else{
			isPermission = true;
		}
	}

	/**
	 * Reads only the first grant result and ignores requestCode; as an instance method, it must be
	 * called on a PermissionUtils object.
	 */
	public void OnRequestPermissionsResultCallback(int requestCode,
			String[] permissions, int[] grantResults) {
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {//同意。
			Log.e("PermissionUtils", "Request Permission Successed");
			isPermission = true;
		} else {//拒绝。
			Log.e("PermissionUtils", "Request Permission Failed, Please Open Setting");
			isPermission = false;
		}
	}
}
