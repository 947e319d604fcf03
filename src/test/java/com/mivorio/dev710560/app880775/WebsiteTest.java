/*
 * Shared cases for one web screen, set up by the asset folder name and title resource that a
 * subclass passes in. Before each test the screen is opened by its title and its webView1 WebView
 * is kept. The cases drive that WebView through its Robolectric shadow, calling its WebViewClient,
 * WebChromeClient and DownloadListener directly. They read the results from started intents,
 * toasts, the URL and the options menu. The class is abstract and has no runner, so only its
 * subclasses run.
 */
package com.mivorio.dev710560.app880775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The web screens' jobs W1 to W5, each screen opened from the launcher; a subclass names the screen. */
public abstract class WebsiteTest {
	/**
	 * Asset folder of the screen, used to build page addresses and to pick the other screen in the
	 * app-link case.
	 */
	private final String screen;
	private final int titleRes;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept for recreate, which replaces the activity; the activity and webView fields still point
	 * to the first instance afterwards.
	 */
	private ActivityController<Activity> controller;
	private Activity activity;
	private WebView webView;

	WebsiteTest(String screen, int titleRes) {
		this.screen = screen;
		this.titleRes = titleRes;
	}

	@Before
	public void open() {
		// A bare device: an intent that no app takes fails as it would there.
		shadowOf(app).checkActivities(true);
		controller = Screens.open(app.getString(titleRes));
		activity = controller.get();
		webView = (WebView) activity.findViewById(R.id.webView1);
	}

	private String page(String name) {
		return "file:///android_asset/" + screen + "/" + name;
	}

	private void pressBack() {
		// Down and up are both sent, as a real key press produces.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void opensItsStartPageRefreshesAndGoesBack() {
		assertEquals(app.getString(titleRes), activity.getTitle().toString());
		assertEquals(page("index.html"), webView.getUrl());

		// clickMenuItem reports whether the item was handled; the refresh then reloads the WebView
		// once.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		// The refresh item turns into a progress bar while a page loads.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, webView.getUrl(), null);
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
		assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());

		// After one followed link, the first back goes through the page history to index.html and
		// keeps the screen open; the second, with no history left, finishes it.
		Screens.follow(webView, page("about.html"));
		assertEquals(page("about.html"), webView.getUrl());
		pressBack();
		assertEquals(page("index.html"), webView.getUrl());
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linksStayInThePageOrGoToTheAppThatHandlesThem() {
		// Registering a dialer makes the tel: link resolvable; the expected data shows the spaces
		// removed from the number.
		Screens.deviceHas("dialer", Intent.ACTION_DIAL, "tel", null);
		Screens.follow(webView, "tel:+1 555-0100");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());

		Screens.deviceHas("messages", Intent.ACTION_SENDTO, "sms", null);
		Screens.follow(webView, "sms:+15550100");
		assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

		// No app handles any of these links, so each shows its paired toast and the page stays on
		// index.html.
		String[][] unhandled = {
			{"mailto:info@example.com", app.getString(R.string.no_email_clients_configured)},
			{"geo:52.37,4.89", app.getString(R.string.no_app_found_to_open_map_location)},
			{"market://details?id=x", app.getString(R.string.no_app_found_to_open_market_link)},
			{"vnd.youtube:abc", app.getString(R.string.no_app_found_to_open_url)},
			{"smsto:+15550100", app.getString(R.string.no_app_found_to_open_url)},
			{"mivorio://NoSuchScreen/", app.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/")},
		};
		for (String[] link : unhandled) {
			Screens.follow(webView, link[0]);
			assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
			assertEquals(page("index.html"), webView.getUrl());
		}
		// None of the links above started an activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A web link opens inside the WebView, not in another app.
		Screens.follow(webView, "https://localhost/news.html");
		assertEquals("https://localhost/news.html", webView.getUrl());

		// The app's own link opens the screen it names on the page it names.
		String other = screen.equals("Website659526") ? "Website659527" : "Website659526";
		Screens.follow(webView, "mivorio://" + other + "/about.html");
		WebView otherPage = (WebView) Screens.follow(activity).get().findViewById(R.id.webView1);
		assertEquals("file:///android_asset/" + other + "/about.html", otherPage.getUrl());
	}

	@Test
	public void downloadOpensInTheAppForItsTypeElseInTheBrowser() {
		// With only a browser for http, the download is opened by its address alone, without a
		// type.
		Screens.deviceHas("browser", Intent.ACTION_VIEW, "http", null);
		shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost:8080/sample.mp3", "", "", "audio/mpeg", 10);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://localhost:8080/sample.mp3", browser.getDataString());
		assertNull(browser.getType());

		// Once a player for audio/mpeg exists, the intent also carries the type.
		Screens.deviceHas("player", Intent.ACTION_VIEW, "http", "audio/mpeg");
		shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost:8080/sample.mp3", "", "", "audio/mpeg", 10);
		assertEquals("audio/mpeg", shadowOf(activity).getNextStartedActivity().getType());
	}

	@Test
	public void locationRequestIsRefused() {
		// Both start true, so a callback that grants or never runs makes the assertions fail.
		final boolean[] answer = {true, true};
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				answer[0] = allow;
				answer[1] = retain;
			}
		});
		assertFalse(answer[0]);
		assertFalse(answer[1]);
	}

	@Test
	public void turningKeepsThePage() {
		Screens.follow(webView, page("about.html"));
		// recreate acts as a turn; the new activity's WebView is read, not the one held in the
		// field.
		controller.recreate();
		assertEquals(page("about.html"), ((WebView) controller.get().findViewById(R.id.webView1)).getUrl());
	}
}
