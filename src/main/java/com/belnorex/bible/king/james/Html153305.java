/*
 * Hosts a WebView screen that shows bundled HTML pages or a configured start page, with an ad
 * banner below it. onCreate configures the view, attaches UrlWebViewClient and ChromeClient, and
 * then picks the first page: a NAVIGATION_PAGE extra under the asset folder, else the saved
 * WebView state, else a string resource. UrlWebViewClient routes each navigation: special schemes
 * go to other apps through intents, and when externalLinks is set, non-local links go to a
 * browser. Page start and finish update loading, pendingUrl and the refresh action view, which the
 * menu and the error dialog reuse. A page's location prompt is held in geoCallback and geoOrigin
 * until onRequestPermissionsResult answers it for request code 1.
 */
package com.belnorex.bible.king.james;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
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

public class Html153305 extends AndromoActivity {


    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means the theme is not resolved yet; onCreate fetches it only in that case.
     */
    int themeId = -1;
    /**
     * The last non-blank URL whose load started. Refresh and Retry load it, and
     * showConnectionError reacts only to failures of this URL.
     */
    private String pendingUrl;
    private int pendingId = -1;

    /**
     * When false, http links load inside the view and sms links open through openExternalUri. When
     * true, non-local links go to a browser and sms links fall through to that branch.
     */
    private boolean externalLinks = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built during a load can still
     * show the loading state.
     */
    private boolean loading = false;
    /**
     * While false, the geolocation setting is never enabled and every location prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; the connection-error dialog is shown only while it is
     * true.
     */
    private boolean resumed;
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static AndromoActivity.ActivityHelper adController = new AndromoActivity.ActivityHelper();
    /**
     * Holds a location prompt that is waiting for the runtime permission result; geoOrigin is
     * paired with it and both are cleared once it is answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it when unavailable
    private void invokeWebViewMethod(String name) {
        // webView becomes null after the renderer crashes, so lifecycle calls after that do
        // nothing.
        if (webView != null) {
            try {
                // getMethod finds public methods only; every failure is swallowed so the lifecycle
                // callback always completes.
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected final boolean checkAccess() {
        // Access is decided by the static helper shared by every instance of this class, using the
        // key "none".
        return adController.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html153305_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the base refresh, the banner is placed again in contentAdLayout, as at the end of
        // onCreate.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    protected final void showLoadingState() {
        // refreshItem stays null until the menu exists; onCreateOptionsMenu calls this again if a
        // load started first.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeId == -1)
            themeId = AdGate.getThemeId(this);

        setActivityTitle(R.string.Html153305_activity_title);

        // CookieSyncManager.getInstance throws IllegalStateException unless createInstance ran
        // first, and onPause, onResume and onPageFinished all call getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Only when the flag is on; otherwise the platform default stays in place.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for package "a.b" it becomes
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // These two calls exist only from API 21, so older devices skip them.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives all zoom settings, but the on-screen zoom buttons stay hidden even when
        // pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to another app by URL and MIME type; if no app can view it, the URL
        // goes to a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, final String userAgent,
                                        final String contentDisposition, final String mimeType,
                                        final long contentLength) {

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for null as well as empty.
        String navData = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            navData = intent.getStringExtra("com.belnorex.bible.king.james.NAVIGATION_PAGE");
        }

        if (navData != null && !navData.equals("")) {
            final String url = "file:///android_asset/Html153305" + navData;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // The saved state is used only when no navigation extra was given.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html153305_webview_content));
        }

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so that the page callbacks can expand and collapse its action view.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            showLoadingState();
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; the base class handles it only when no history is
        // left or the view is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // pendingUrl is used rather than reload() because after an error the view shows
                // about:blank, which onPageStarted never records. reload() runs only when no page
                // has started yet.
                if (pendingUrl != null)
                    webView.loadUrl(pendingUrl);
                else
                    webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused and resumed alongside the activity through reflection.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Cleared so that a load error arriving in the background shows no dialog.
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here; anything else goes to the
        // base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allowed = true;
            // Every result must be granted. An empty result array counts as denial; fine granted
            // with coarse denied gives false.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }
            // The third argument is retain, set to false, so the WebView does not remember this
            // answer.
            geoCallback.invoke(geoOrigin, allowed, false);
            // Cleared so that a later result cannot answer the same prompt twice.
            geoCallback = null;
            geoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the WebView state is saved; onCreate restores it when there is no navigation extra.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    final class UrlWebViewClient extends WebViewClient {
        /**
         * The last URL handled or opened. After an error page it is the target to go back to; it
         * starts as "".
         */
        String lastUrl = "";

        /**
         * lastUrl is recorded even when starting the activity fails. Any exception shows the
         * fallbackId toast, or nothing if it is 0, and returns false; the callers here ignore the
         * result.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackId) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
            }
            if (fallbackId != 0)
                Toast.makeText(getApplicationContext(), fallbackId, Toast.LENGTH_SHORT).show();
            return false;
        }

        /**
         * The intent is built by IntentHelper for the given scheme; any failure shows the generic
         * "no app" toast.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself, because it was handled
         * elsewhere or redirected. The checks run in order: app links, tel, sms, mailto, geo,
         * market, vnd.youtube, the externalLinks branch, then in-view loading.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String origUrl = uri.toString();

            // App links are always consumed; a failure to open one only shows a toast.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html153305.this, uri))
                  Toast.makeText(getApplicationContext(),
                      getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
                      Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is normalized before the dial intent is built.
                startIntentWithFallback(Intent.ACTION_DIAL,
                    UriBuilder.withFlags(UriChecks.normalizeTel(uri), 5432),
                    R.string.dialer_not_available);
                return true;
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(
                    UriBuilder.withFlags(uri, 5432),
                    scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                    UriBuilder.withFlags(uri, 5418),
                    R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                    UriBuilder.withFlags(uri, 5418),
                    R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                    UriBuilder.withFlags(uri, 5432),
                    R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                    UriBuilder.withFlags(uri, 5383),
                    R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinks) {
                Uri newUri = null;
                String url = null;
                try {
                    if (UriChecks.isLocalUri(uri)) {
                        lastUrl = origUrl;
                        return false;
                    }

                    newUri = UriBuilder.toExternalUri(uri);
                    url = newUri.toString();

                    try {
                        // A missing browser only shows a toast; the link is still consumed, and
                        // lastUrl becomes the converted URL.
                        IntentHelper.openInBrowser(view.getContext(), url);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;
                    return true;
                } catch (Exception ex) {
                    if (UriChecks.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.shortenForDisplay(UriChecks.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                    } else {
                        if (newUri != null) {
                            Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.toDisplayString(newUri)),
                                Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                            return true;
                        } else
                            Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = origUrl;
                    return true;
                }
            } else {
                // This asset URL loads in the view without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(origUrl)) {
                    return false;
                }

                // After an error page, go back to the last URL, reopening it externally if it used a special scheme
                if ("about:blank".equalsIgnoreCase(origUrl)) {
                    // lastUrl is "" until a URL has been handled.
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean special = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        special = "andromo".equals(lastScheme)
                                || "tel".equals(lastScheme)
                                || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme)
                                || "market".equals(lastScheme)
                                || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme)
                                || "smsto".equals(lastScheme)
                                ;
                    }

                    if (special) {
                        // A special-scheme URL is sent back through handleUrl so it is handed off
                        // again rather than loaded in the view.
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }

                    // Returning true stops this about:blank navigation from loading.
                    return true;
                }

                // Ordinary pages are remembered and loaded in the view.
                lastUrl = origUrl;
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are synced after each finished page.
            CookieSyncManager.getInstance().sync();
            // Once the blank error page is finished, history is cleared so Back cannot step into
            // it or into the pages before it.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that Retry and refresh target the page that failed, not
            // the blank page.
            if (!url.equals("about:blank"))
                pendingUrl = url;
            loading = true;
            showLoadingState();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads go to showConnectionError; the pendingUrl check there ignores
            // failures of sub-resources.
            showConnectionError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After a renderer crash the view is destroyed and the field set to null; the null
            // checks elsewhere depend on this. Returning true tells the system the app handled the
            // crash.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if (url != null && !url.equals(""))
                return handleUrl(view, Uri.parse(url));
            lastUrl = url;
            return true;
        }

        private void showConnectionError(final WebView view, final String url) {
            // Errors for other URLs are ignored, for example a failing image on a page that still
            // loads.
            if (pendingUrl == null || !pendingUrl.equals(url))
                return;
            // The failed page is replaced with a blank page, which onPageFinished then clears from
            // history.
            view.loadUrl("about:blank");

            // No dialog appears while the activity is paused or closing.
            if (resumed && !isFinishing()) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html153305.this);
                builder.setTitle("No Internet connection");

                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (pendingUrl != null) {
                            // Retry loads pendingUrl, which the blank page never overwrites.
                            view.loadUrl(pendingUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB allows 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every prompt is denied without being remembered.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both location permissions must already be held to allow the prompt at once.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html153305.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html153305.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before asking, so the result handler or the dialog listeners below can answer
            // it later.
            geoCallback = callback;
            geoOrigin = origin;

            // When no rationale is needed, permission is requested directly with code 1, which
            // onRequestPermissionsResult matches.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html153305.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Html153305.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html153305.this, locationPermissions, 1);
                return;
            }

            // Otherwise a rationale dialog is shown first: OK requests permission, while Cancel or
            // dismissing the dialog denies the prompt.
            final String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html153305.this, locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    geoCallback.invoke(geoOrigin, false, false);
                }
            };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html153305.this);
            builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(onCancel)
                    .create().show();
        }
    }
}
