package com.mivorio.dev710560.app880775;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents that hand a web screen's links on. */
public class IntentUtils {
	/** An sms: or smsto: link opens a new message to its number. */
	public static Intent buildIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/**
	 * Opens an app link mivorio://Screen/page: the screen named by the host, with the page (the
	 * path, if any) as its NAVIGATION_PAGE. False when the app has no such screen.
	 */
	public static boolean openAppUri(Activity activity, Uri uri) {
		try {
			Intent intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + uri.getHost()));
			String page = uri.getPath();
			if (page != null && !page.equals("")) {
				intent.putExtra("com.mivorio.dev710560.app880775.NAVIGATION_PAGE", page);
			}
			activity.startActivity(intent);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens the URL in the app that views it, usually the browser. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
