package com.mivorio.dev710560.app880775;

import android.content.Context;

/** The name a share text falls back on. */
public class AppText {
	/** The string resource, or the app's name when there is none (0 or less). */
	public static String getName(Context context, int resId) {
		return resId > 0 ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
