/*
 * Resolves resource ids by name at run time, looking up anim, style, color, string, id, drawable
 * and layout resources in the app's own package without referring to R.
 */
package com.qk.plugin.customservice.utils;

import android.content.Context;

public class QKResourceUtil {

	public static int getAnimId(Context context, String idStr) {
		return getResId(context, idStr, "anim");
	}

	public static int getStyleId(Context context, String idStr) {
		return getResId(context, idStr, "style");
	}

	public static int getColorId(Context context, String idStr) {
		return getResId(context, idStr, "color");
	}

	public static int getStringId(Context context, String idStr) {
		return getResId(context, idStr, "string");
	}

	public static int getID(Context context, String idStr) {
		return getResId(context, idStr, "id");
	}
	
	public static int getDrawableId(Context context, String idStr) {
		return getResId(context, idStr, "drawable");
	}
	
	public static int getLayoutId(Context context, String idStr){
		return getResId(context, idStr, "layout");
	}

	/**
	 * getIdentifier returns 0 when no resource of that name and type exists, so callers must check
	 * for 0.
	 */
	private static int getResId(Context context, String idStr, String packageType) {
		return context.getResources().getIdentifier(idStr, packageType,
				context.getPackageName());
	}

}
