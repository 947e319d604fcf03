package com.mivorio.dev710560.app880775;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens screens as a user does: the launcher the manifest names, then the row with a screen's title. */
class Screens {
	static ActivityController<Activity> launcher() {
		Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	static ActivityController<Activity> open(String title) {
		Activity launcher = launcher().get();
		tapRow(launcher, (ListView) launcher.findViewById(android.R.id.list), title);
		return follow(launcher);
	}

	/** Taps the row whose text is the given one. */
	static void tapRow(Activity activity, ListView list, String text) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (String.valueOf(adapter.getItem(i)).equals(text)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Starts the screen of this app that the activity started last, or returns null when it started none. */
	static ActivityController<Activity> follow(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null || !intent.getComponent().getPackageName().equals(from.getPackageName())) {
			return null;
		}
		return start(intent);
	}

	/**
	 * Does the WebView engine's part, which the host lacks, for a link the page follows: asks the
	 * screen's client, and where it leaves the link, loads it, keeps it in the history and reports
	 * the page started and finished.
	 */
	static void follow(WebView webView, String url) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		if (!client.shouldOverrideUrlLoading(webView, url)) {
			webView.loadUrl(url);
			shown(webView);
		}
	}

	/** Reports the page the WebView loaded as shown: kept in its history, started and finished. */
	static void shown(WebView webView) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		shadowOf(webView).pushEntryToHistory(webView.getUrl());
		client.onPageStarted(webView, webView.getUrl(), null);
		client.onPageFinished(webView, webView.getUrl());
	}

	/** Gives the device another app that takes the action on links of the scheme, and of the type where one is given. */
	static void deviceHas(String app, String action, String scheme, String type) {
		ComponentName viewer = new ComponentName("com.example." + app, "com.example." + app + ".Main");
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		if (type != null) {
			try {
				filter.addDataType(type);
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new IllegalArgumentException(e);
			}
		}
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(packages).addActivityIfNotPresent(viewer);
		shadowOf(packages).addIntentFilterForActivity(viewer, filter);
	}

	@SuppressWarnings("unchecked")
	static ActivityController<Activity> start(Intent intent) {
		try {
			Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<Activity> controller = Robolectric.buildActivity(screen, intent).setup();
			View page = controller.get().findViewById(R.id.webView1);
			if (page != null) {
				shown((WebView) page);
			}
			return controller;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
