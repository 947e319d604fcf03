/*
 * Shows a web page in a WebView, loading a bundled asset page named by the launching intent, else
 * the state saved in the bundle, else a default URL from resources. UrlWebViewClient screens each
 * navigation: app URIs and the tel, sms/smsto, mailto, geo, market and vnd.youtube schemes become
 * intents, and when externalHandling is set other links go to external apps unless they load in
 * the WebView. ChromeClient answers geolocation prompts and may ask for runtime location
 * permission, parking the callback and origin in fields until onRequestPermissionsResult resolves
 * them under request code 1. Page start and finish toggle the loading flag and the refresh item's
 * progress view, and lifecycle methods pause and resume the WebView and cookie sync.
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
import java.lang.reflect.Method;

public class Website659527 extends MivorioActivity {
    /**
     * Requested together under request code 1; geolocation is granted only if every entry in the
     * result is granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so one helper serves every instance; used here only to check whether the parent is
     * reachable.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 marks an unresolved slot; onCreate asks AdSlots only while the value is still -1.
     */
    int adSlotId = -1;
    private int pendingState = -1;
    /**
     * When true, sms and smsto links are not dispatched directly, and any link without a dedicated
     * handler is sent to an external app unless it loads in the WebView.
     */
    private boolean externalHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can show the
     * spinner straight away.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient; when false, every prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The pending geolocation request, held with geoOrigin while the runtime permission request is
     * outstanding.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Invokes a no-argument WebView method by reflection, ignoring any failure.
    private void callWebViewMethod(final String name) {
        // Without a WebView the call is skipped, so lifecycle callbacks before onCreate finishes
        // do nothing.
        if (this.webView != null) {
            try {
                // getMethod finds only public, no-argument methods; when one is missing the
                // exception is swallowed and the call does nothing.
                Method method = WebView.class.getMethod(name);
                method.invoke(this.webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }

    // Returns whether the page, appended to the asset folder URL, names a file within that folder.
    private static boolean isInAssetFolder(final String page) {
        // The page is appended directly, so it must start with "/"; for "/index.html" the segments
        // are android_asset, Website659527 and index.html, and getPathSegments returns them
        // decoded.
        final Uri uri = Uri.parse("file:///android_asset/Website659527" + page);
        for (final String segment : uri.getPathSegments()) {
            // Backslashes become slashes before splitting, so a segment such as "a\..\b" still
            // yields a ".." part; "/sub/../x.html" therefore returns false.
            for (final String part : segment.replace('\\', '/').split("/")) {
                if ("..".equals(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Swaps the refresh item for a progress view; onPageFinished restores it by setting the action
     * view to null, and the null check covers a menu not yet created.
     */
    protected final void refreshMenuItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website659527_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared helper against the "material" name.
     */
    protected boolean isParentReachable() {
        return Website659527.themeHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means unresolved, so a slot id that has already been set is kept.
        if (this.adSlotId == -1) {
            this.adSlotId = AdSlots.getSlotId(this);
        }
        this.setToolbarTitle(R.string.Website659527_activity_title);
        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);
        // The layout supplied by setContentView must already be in place, or this lookup has no
        // view to find.
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient((WebChromeClient)new ChromeClient());
        // Geolocation is switched on only when the flag allows it; ChromeClient checks the same
        // flag again.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient((WebViewClient)new UrlWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, giving the app's own databases folder.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie acceptance are only set from Lollipop upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies((WebView)this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // On-screen zoom buttons are always hidden; only pinch zoom follows zoomEnabled.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to any app that can view the URL with its MIME type; if none
        // exists, the URL is opened through IntentUtils instead.
        this.webView.setDownloadListener((DownloadListener)new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Website659527.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(Website659527.this.webView.getContext(), url);
                }
            }
        });
        // Starts empty so that a missing intent takes the same path as a missing extra.
        String page = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev710560.app880775.NAVIGATION_PAGE");
        }
        // Load priority is asset page, then saved state, then default URL; an extra of
        // "/../x.html" fails the folder check and falls through to the saved state or the default.
        if (page != null && !page.equals("") && isInAssetFolder(page)) {
            final String string = "file:///android_asset/Website659527" + page;
            this.webView.loadUrl(string);
        }
        else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        }
        else {
            this.webView.loadUrl(this.getString(R.string.Website659527_webview_content));
        }
        // The content ad is loaded here and again in onDelayedAdLoad.
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Keeps the refresh item so the page callbacks can show and hide the progress view on it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Key code 4 is the back key; it is consumed to step back through WebView history and reaches
     * the default handling only when there is no history left.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != 4 || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    /**
     * Only the refresh item is handled here; a reload starts a new page and so brings the spinner
     * back through onPageStarted.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    /**
     * Pauses the WebView by reflection and stops cookie sync; onResume reverses both in the same
     * order.
     */
    protected void onPause() {
        super.onPause();
        this.callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Handles only request code 1 while a geolocation request is pending; other codes, or a result
     * with nothing pending, go to the superclass.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                int length;
                int index;
                int result;
                // Stops at the first result that is not 0 (PERMISSION_GRANTED); for [0, -1] the
                // loop breaks at index 1, and 1 < 2 means denied.
                for (length = grantResults.length, index = 0; index < length; ++index) {
                    result = grantResults[index];
                    if (result != 0) {
                        break;
                    }
                }
                // Granted only when the loop ran past the last entry; an empty array leaves
                // granted false.
                granted = index >= length;
            }
            // The answer is not retained, so the page is asked again next time; the fields are
            // then cleared so a later result is not applied twice.
            this.geoCallback.invoke(this.geoOrigin, granted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onResume() {
        super.onResume();
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Saves the WebView history into the same bundle that onCreate restores from when no asset
     * page is given.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Supplies the database quota policy and the geolocation permission flow for the WebView.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, for example an estimate of 1,000,000 bytes yields a
            // quota of 2,000,000.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With the flag off the origin is denied; with both location permissions already held
            // it is allowed at once, otherwise a runtime request is made.
            if (Website659527.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website659527.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website659527.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Parked for onRequestPermissionsResult, which answers and clears them once the
                // user decides.
                Website659527.this.geoCallback = callback;
                Website659527.this.geoOrigin = origin;
                // If the system suggests explaining the request, a dialog is shown first;
                // otherwise permission is requested directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website659527.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Website659527.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    final String string = Website659527.this.getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // OK requests the permissions, Cancel denies the origin, and any other
                            // button is ignored.
                            switch (which) {
                                default: {
                                    return;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    Website659527.this.geoCallback.invoke(Website659527.this.geoOrigin, false, false);
                                    return;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Website659527.this, Website659527.locationPermissions, 1);
                                    return;
                                }
                            }
                        }
                    };
                    // Dismissing the dialog without a button counts as a denial.
                    new android.support.v7.app.AlertDialog.Builder(Website659527.this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            Website659527.this.geoCallback.invoke(Website659527.this.geoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Website659527.this, Website659527.locationPermissions, 1);
            }
            else {
                // Retain is false, so a later prompt asks again.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or an external app takes it; true
     * from handleUrl means the WebView must not load.
     */
    private final class UrlWebViewClient extends WebViewClient
    {
        /**
         * The last URL loaded or handed off, used to recover when the WebView lands on
         * about:blank.
         */
        String lastUrl;

        private UrlWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * lastUrl is recorded before the attempt, so it reflects the link even when no app can
         * open it and a toast is shown.
         */
        private boolean startIntentForUri(final Uri uri, final String scheme) {
            this.lastUrl = uri.toString();
            try {
                final Intent intent = IntentUtils.buildIntent(uri, scheme);
                Website659527.this.startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(Website659527.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Checks run in a fixed order: app URIs, tel, sms/smsto, mailto, geo, market, vnd.youtube,
         * then either external handling or in-WebView loading.
         */
        private boolean handleUrl(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // App URIs are always consumed; a failed open shows a toast naming the URI.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Website659527.this, uri)) {
                    Toast.makeText(Website659527.this.getApplicationContext(), Website659527.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            // Phone links open the dialer with a cleaned and rewritten URI rather than placing a
            // call.
            if ("tel".equals(scheme)) {
                this.startIntentAction("android.intent.action.DIAL", UriRewriter.rewrite(UriUtils.cleanUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // sms and smsto are dispatched here only when external handling is off; otherwise they
            // reach the external branch below.
            if (!Website659527.this.externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.startIntentForUri(UriRewriter.rewrite(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.startIntentAction("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.startIntentAction("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.startIntentAction("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.startIntentAction("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In external mode, links that load in the WebView stay there and all others are
            // converted and opened externally.
            if (Website659527.this.externalHandling) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    // Returning false lets the WebView load the page itself.
                    if (UriUtils.loadsInWebView(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    // A missing app only produces a toast; the link is still consumed and
                    // recorded.
                    externalUri = UriRewriter.toExternal(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(webView.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(Website659527.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                }
                catch (Exception e) {
                    // Any other failure falls through to the error message below.
                }
                // Reached only after an exception; the toast names the original URI when it loads
                // in the WebView, the external form when conversion succeeded, and the original
                // otherwise.
                if (UriUtils.loadsInWebView(uri)) {
                    Toast.makeText(Website659527.this.getApplicationContext(), Website659527.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (externalUri != null) {
                    Toast.makeText(Website659527.this.getApplicationContext(), Website659527.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                }
                else {
                    Toast.makeText(Website659527.this.getApplicationContext(), Website659527.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = url;
                return true;
            }
            else {
                // This asset URL always loads in the WebView.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                // On about:blank the previous URL is replayed instead of showing a blank page.
                if ("about:blank".equalsIgnoreCase(url)) {
                    final Uri previousUri = Uri.parse(this.lastUrl);
                    boolean handledScheme = false;
                    if (previousUri != null) {
                        final String previousScheme = previousUri.getScheme();
                        // The previous URL counts as handled when its scheme is one of those
                        // listed here, which includes every scheme dispatched above.
                        if (!"mivorio".equals(previousScheme) && !"tel".equals(previousScheme) && !"mailto".equals(previousScheme) && !"geo".equals(previousScheme) && !"market".equals(previousScheme) && !"vnd.youtube".equals(previousScheme) && !"sms".equals(previousScheme) && !"smsto".equals(previousScheme)) {
                            handledScheme = false;
                        }
                        else {
                            handledScheme = true;
                        }
                    }
                    // Re-dispatches the intercepted link, so a lastUrl of "tel:123" opens the
                    // dialer again.
                    if (handledScheme) {
                        this.handleUrl(webView, previousUri);
                        return true;
                    }
                    // Otherwise the last ordinary page is loaded again in place of the blank one.
                    webView.loadUrl(this.lastUrl);
                    return true;
                }
                else {
                    // An ordinary link is recorded and left for the WebView to load.
                    this.lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * Records lastUrl first, then starts an activity for the action and URI; the shown callers
         * ignore the return value.
         */
        private boolean startIntentAction(final String action, final Uri uri, final int errorMessage) {
            this.lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                Website659527.this.startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                // An errorMessage of 0 suppresses the toast.
                if (errorMessage != 0) {
                    Toast.makeText(Website659527.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        public final void onLoadResource(final WebView webView, final String url) {
        }

        /**
         * Clears loading, removes the spinner and flushes cookies to storage.
         */
        public final void onPageFinished(final WebView webView, final String url) {
            Website659527.this.loading = false;
            if (Website659527.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Website659527.this.refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Marks loading so a menu created later still shows the spinner.
         */
        public final void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
            Website659527.this.loading = true;
            Website659527.this.refreshMenuItem();
        }

        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * Used from API 24; both overloads route into handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
            return this.handleUrl(webView, webResourceRequest.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(final WebView webView, final String lastUrl) {
            // A null or empty URL is recorded and blocked instead of parsed.
            if (lastUrl != null && !lastUrl.equals("")) {
                return this.handleUrl(webView, Uri.parse(lastUrl));
            }
            this.lastUrl = lastUrl;
            return true;
        }
    }
}
