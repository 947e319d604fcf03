package com.mivorio.dev710560.app880775;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Opens screens as a user does: the launcher the manifest names, then the row with a screen's title. */
class Screens {
	private static Application device;
	private static AudioService audioService;
	private static AudioCacheService cacheService;

	/**
	 * The system's part, which the host lacks: AudioService running and bound to whoever binds
	 * it, the media info its MediaPlayer needs for every track, and background tasks run at once
	 * (their results still arrive through the main thread), so that a step's work is done when
	 * the step ends.
	 */
	static AudioService audioService() {
		Application app = RuntimeEnvironment.getApplication();
		if (device != app) {
			device = app;
			cacheService = null;
			audioService = Robolectric.buildService(AudioService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
			AudioServiceTest.mediaForEveryTrack();
			ShadowPausedAsyncTask.overrideExecutor(new Executor() {
				@Override
				public void execute(Runnable task) {
					task.run();
				}
			});
		}
		return audioService;
	}

	/** Runs the services the app started: AudioService and the cache get the intent, the others handle it. */
	static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			try {
				Class<?> service = Class.forName(started.getComponent().getClassName());
				if (service == AudioService.class) {
					audioService().onStartCommand(started, 0, 1);
				} else if (service == AudioCacheService.class) {
					if (cacheService == null) {
						cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
					}
					cacheService.onStartCommand(started, 0, 1);
				} else {
					Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create().handleIntent();
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the app's work finish: started services and what they post. */
	static void settle() {
		runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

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

	/** The list row (a child of a RecyclerView) that shows the text, scrolled into view. */
	static View row(Activity activity, String text) {
		View row = findRow(activity.getWindow().getDecorView(), text, null);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		if (row == null && list != null && list.getAdapter() instanceof PlaylistAdapter) {
			PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
			for (int i = 0; i < adapter.getItemCount(); i++) {
				if (text.equals(adapter.getItem(i).title)) {
					list.scrollToPosition(i);
					list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
					list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
					row = findRow(list, text, null);
				}
			}
		}
		if (row == null) {
			throw new AssertionError("no row " + text);
		}
		return row;
	}

	private static View findRow(View view, String text, View row) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && row != null) {
			return row;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findRow(group.getChildAt(i), text, group instanceof RecyclerView ? group.getChildAt(i) : row);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Long-presses the row and picks the item of its context menu with that title. */
	static void rowMenu(Activity activity, View row, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no row menu item " + title);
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

	/** Gives the device another app that takes the action on links of the scheme and of the type, where they are given. */
	static void deviceHas(String app, String action, String scheme, String type) {
		ComponentName viewer = new ComponentName("com.example." + app, "com.example." + app + ".Main");
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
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
			audioService();
			ActivityController<Activity> controller = Robolectric.buildActivity(screen, intent).setup();
			settle();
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
