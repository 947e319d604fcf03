package com.mivorio.dev710560.app880775;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Checks and display forms of the links a web screen meets. */
public class UriUtils {
	/** The app's own links use the scheme "mivorio", e.g. mivorio://Website659527/index.html. */
	public static boolean isAppUri(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/** A tel: link with the separators (spaces, dashes, brackets) taken out of its number. */
	public static Uri cleanUri(Uri uri) {
		return Uri.parse(uri.getScheme() + ":" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
	}

	/** Web pages and the app's asset pages load in the WebView. */
	public static boolean loadsInWebView(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
	}

	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** Drops the "http(s)://" and "www." a reader doesn't need. */
	public static String formatForDisplay(String url) {
		return url.replaceFirst("^(?i)https?://(www\\.)?", "");
	}
}
