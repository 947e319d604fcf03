package com.mivorio.dev710560.app880775;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and themes read from theme attributes. */
public class ThemeUtils {
	/** The colour a theme attribute names. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	/** The resource a reference attribute names, or 0 when the theme doesn't set it. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A context in the given theme. */
	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	public static int getPrimaryTextColor(Context themed) {
		return textColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary text colour, or the fallback when it has none. */
	public static int getSecondaryTextColor(Context themed, int fallback) {
		return textColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int textColor(Context themed, int attr, int fallback) {
		TypedArray values = themed.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0, fallback);
		} finally {
			values.recycle();
		}
	}
}
