/*
 * Shows one web page in a WebView with JavaScript, DOM storage, databases, cookies and zoom turned
 * on, and decides for each navigation whether the WebView loads it or another app gets it.
 * WebClient.handleUrl sends phone, SMS, mail, map, store and video links, and app URIs, to other
 * apps through intents. When externalHandling is set, it also opens externally any link that
 * UriUtils says does not belong in the WebView. Geolocation prompts are answered at once, or
 * parked in geoCallback/geoOrigin while runtime location permission is requested, then answered in
 * onRequestPermissionsResult. Page start and finish toggle the shared loading flag and the refresh
 * item's progress view.
 */
package com.mivorio.dev710560.app880775;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website659526 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 marks the slot as not yet fetched, so onCreate asks AdSlots only once.
	 */
	int adSlotId = -1;
	private int mode = -1;
	/**
	 * When true, handleUrl opens any link that should not load in the WebView in another app, and
	 * SMS links take that same route instead of the SMS branch.
	 */
	private boolean externalHandling = false;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and whether prompts can be granted at
	 * all.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives five zoom-related settings in onCreate; the on-screen zoom buttons stay
	 * hidden either way.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's pending geolocation prompt while the permission request runs; it is
	 * answered and cleared in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, every origin is refused without asking the user.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website659526.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website659526.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Both permissions already granted: allow, with retain false so the WebView
					// asks again for the next prompt.
					callback.invoke(origin, true, false);
				} else {
					// Stored before asking because the permission result arrives later in
					// onRequestPermissionsResult, which has no other way to reach this callback.
					geoCallback = callback;
					geoOrigin = origin;
					// If either permission warrants a rationale, a dialog explains first;
					// otherwise the system request is made directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website659526.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website659526.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String request = Website659526.this.getString(com.mivorio.dev710560.app880775.R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 is the value onRequestPermissionsResult
										// matches to recognise a location request.
										ActivityCompat.requestPermissions(Website659526.this, Website659526.locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining in the rationale dialog refuses the origin at
										// once, without a system request.
										Website659526.this.geoCallback.invoke(Website659526.this.geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without a button counts as a refusal, so
								// the WebView is never left waiting.
								Website659526.this.geoCallback.invoke(Website659526.this.geoOrigin, false, false);
							}
						};
						// One listener serves both buttons and tells them apart by the button id.
						new android.support.v7.app.AlertDialog.Builder(Website659526.this).setMessage(request).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Website659526.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
											long currentQuota, long estimatedSize, long totalUsedQuota,
											WebStorage.QuotaUpdater quotaUpdater) {

			// Grants double the size the page estimates, e.g. an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

	}

	private final class WebClient extends WebViewClient {
		/**
		 * Last URL handled or loaded; the about:blank branch of handleUrl uses it to repeat a
		 * special link or reload the previous page.
		 */
		String currentUrl = "";

		/**
		 * Returns true only if startActivity did not throw; any failure, including intent
		 * building, shows a generic toast.
		 */
		private boolean launchUriIntent(Uri uri, String mode) {
			currentUrl = uri.toString();
			boolean handled = false;
			try {
				Intent intent = IntentUtils.buildIntent(uri, mode);
				startActivity(intent);
				handled = true;
			} catch (Exception ex) {
				Toast t = Toast.makeText(getApplicationContext(), com.mivorio.dev710560.app880775.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				t.show();
			}
			return handled;
		}

		/**
		 * An errorId of 0 suppresses the toast, so a failure is then silent.
		 */
		private boolean launchIntent(String action, Uri uri, int errorId) {
			currentUrl = uri.toString();
			boolean handled = false;
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				handled = true;
			} catch (Exception ex) {
				if (errorId != 0) {
					Toast t = Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT);
					t.show();
				}
			}
			return handled;
		}

		/**
		 * Returns true when the link was consumed here, and false to let the WebView load it
		 * itself. Checks run in a fixed order: app URIs, then known schemes, then the
		 * external-handling branch, then the internal-asset and about:blank cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean urlHandled = false;
			String scheme = uri.getScheme();
			String fullUrl = uri.toString();
			boolean isAppUri = UriUtils.isAppUri(uri);
			// An app URI is always reported handled, even when opening it fails, so the WebView
			// never tries to load it.
			if (isAppUri) {
				if (!IntentUtils.openAppUri(Website659526.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(com.mivorio.dev710560.app880775.R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				currentUrl = uri.toString();
				urlHandled = true;
			} else {
				// Phone links open the dialer with the number filled in rather than calling,
				// whatever externalHandling is.
				if ("tel".equals(scheme)) {
					launchIntent(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.cleanUri(uri), 5432), com.mivorio.dev710560.app880775.R.string.dialer_not_available);
					urlHandled = true;
				} else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
					// Handle SMS links only when the app doesn't handle URLs itself
					launchUriIntent(UriRewriter.rewrite(uri, 5432), scheme);
					urlHandled = true;
				} else if ("mailto".equals(scheme)) {
					launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), com.mivorio.dev710560.app880775.R.string.no_email_clients_configured);
					urlHandled = true;
				} else if ("geo".equals(scheme)) {
					launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), com.mivorio.dev710560.app880775.R.string.no_app_found_to_open_map_location);
					urlHandled = true;
				} else if ("market".equals(scheme)) {
					launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), com.mivorio.dev710560.app880775.R.string.no_app_found_to_open_market_link);
					urlHandled = true;
				} else if ("vnd.youtube".equals(scheme)) {
					launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), com.mivorio.dev710560.app880775.R.string.no_app_found_to_open_url);
					urlHandled = true;
				} else if (externalHandling) {
					Uri adjustedUri = null;
					String adjustedUrl = null;
					try {
						// URLs that belong in the WebView are loaded there; everything else is opened externally
						if (UriUtils.loadsInWebView(uri)) {
							currentUrl = fullUrl;
							// Returning false here lets the WebView load the page itself.
							return false;
						}
						adjustedUri = UriRewriter.toExternal(uri);
						adjustedUrl = adjustedUri.toString();

						try {
							IntentUtils.openUrl(view.getContext(), adjustedUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), com.mivorio.dev710560.app880775.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						currentUrl = adjustedUrl;
						urlHandled = true;
					} catch (Exception ex) {
						if (UriUtils.loadsInWebView(uri)) {
							Toast.makeText(getApplicationContext(), getString(com.mivorio.dev710560.app880775.R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
							currentUrl = fullUrl;
						} else if (adjustedUri != null) {
							Toast.makeText(getApplicationContext(), getString(com.mivorio.dev710560.app880775.R.string.failed_to_open_url, UriUtils.toDisplayString(adjustedUri)), Toast.LENGTH_SHORT).show();
							currentUrl = adjustedUrl;
						} else {
							Toast.makeText(getApplicationContext(), getString(com.mivorio.dev710560.app880775.R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
							currentUrl = fullUrl;
						}
						urlHandled = true;
					}
				} else if ("file:///android_asset/webkit/".equals(fullUrl)) {
					urlHandled = false;
				} else {
					if ("about:blank".equalsIgnoreCase(fullUrl)) {
						// A blank page after a special link: handle that link again or reload the last URL
						Uri prevUri = Uri.parse(currentUrl);
						boolean handleLastUrl = false;
						if (prevUri != null) {
							String prevScheme = prevUri.getScheme();
							// Matches the schemes the branches above hand to other apps, plus one
							// more, so returning to a blank page repeats that link instead of
							// reloading it.
							handleLastUrl = "mivorio".equals(prevScheme) || "tel".equals(prevScheme) || "mailto".equals(prevScheme) || "geo".equals(prevScheme) || "market".equals(prevScheme) || "vnd.youtube".equals(prevScheme) || "sms".equals(prevScheme) || "smsto".equals(prevScheme);
						}
						if (handleLastUrl) {
							// The previous link goes back through the full handler, so it gets the
							// same intent and toast behaviour as the first time.
							handleUrl(view, prevUri);
							urlHandled = true;
						} else {
							view.loadUrl(currentUrl);
							urlHandled = true;
						}
					} else {
						// An ordinary link: remember it and let the WebView load it.
						currentUrl = fullUrl;
						urlHandled = false;
					}
				}
			}
			return urlHandled;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the flag and removes the refresh spinner that onPageStarted set, then flushes
			// cookies to storage.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			startLoadingAnimation();
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean urlHandled;
			// A null or empty URL is recorded and reported as handled, so the WebView loads
			// nothing.
			if (!(url != null && !url.equals(""))) {
				currentUrl = url;
				urlHandled = true;
			} else {
				Uri uri = Uri.parse(url);
				urlHandled = handleUrl(view, uri);
			}
			return urlHandled;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	/**
	 * Fine and coarse location are asked for together, and both must be granted for a site to get
	 * location.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	// Calls a no-argument WebView method by name, ignoring any failure
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				// getMethod finds only public methods; any lookup or invocation failure is
				// swallowed, so a missing method is a no-op.
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	protected final void startLoadingAnimation() {
		// Before the menu exists refreshItem is null; onCreateOptionsMenu calls this again if a
		// load is already under way.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, com.mivorio.dev710560.app880775.R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(com.mivorio.dev710560.app880775.R.string.Website659526_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(com.mivorio.dev710560.app880775.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetches the ad slot only while it still holds the -1 marker.
		if (adSlotId == -1) {
			adSlotId = AdSlots.getSlotId(this);
		}

		setToolbarTitle(com.mivorio.dev710560.app880775.R.string.Website659526_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(com.mivorio.dev710560.app880775.R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content and third-party cookies are set only on Lollipop and above, where these
		// settings exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);

		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download first tries an app that can view its MIME type; if none exists, the URL is
		// handed to IntentUtils.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Build and set the initial data parameter for the intent. Must be a URI
				intent.setDataAndType(Uri.parse(url), mimetype);
				// Launch the Activity so the file can be displayed or acted on
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String target = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			target = intent.getStringExtra("com.mivorio.dev710560.app880775.NAVIGATION_PAGE");
		}
		if (target != null && !target.equals("")) {
			target = "file:///android_asset/Website659526" + target;
			webView.loadUrl(target);
		} else {
			// With no extra, a recreated activity restores its WebView history; only a fresh start
			// loads the page from the string resource.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(com.mivorio.dev710560.app880775.R.string.Website659526_webview_content));
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(com.mivorio.dev710560.app880775.R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev710560.app880775.R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(com.mivorio.dev710560.app880775.R.id.refresh);
		// The page may have started loading before the menu was built, so the spinner is restored
		// here.
		if (loading) {
			startLoadingAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(com.mivorio.dev710560.app880775.R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history first and leaves the activity only when there
		// is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case com.mivorio.dev710560.app880775.R.id.refresh: {
				// Refresh reloads the current page; onPageStarted then shows the spinner again.
				if (webView != null) {
					webView.reload();
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume undoes both in reverse order.
		callWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean geoRequest = false;
		// Only request code 1, the location request, is handled here; all other codes go to the
		// superclass.
		switch (requestCode) {
			case 1:
				geoRequest = true;
			default:
				break;
		}
		if (geoRequest && geoCallback != null && geoOrigin != null) {
			boolean location = true;
			// Every result must be granted; an empty array, as from a cancelled request, counts as
			// a denial.
			if (grantResults.length > 0) {
				for (final int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						location = false;
						break;
					}
				}
			} else {
				location = false;
			}
			geoCallback.invoke(geoOrigin, location, false);
			// Cleared so a later permission result cannot answer the same prompt twice.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView history into the bundle that onCreate restores from when no navigation
		// extra is given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev710560.app880775.R.layout.webview_main);
	}
}
