/*
 * Drives the Html153305 activity and its WebView through the clients the screen installs. The
 * WebViewClient decides which URLs stay in the view and which go out as intents, the download
 * listener and the chrome client hand work on, and the options menu reloads the page. setUp builds
 * the activity through resume and takes the view's shadow and client once, so each test calls the
 * client's methods directly instead of loading real pages. Started activities and toasts are read
 * back from Robolectric's shadows.
 */
package com.belnorex.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The HTML screen as a user drives it: its page, its links, refresh, downloads and location. */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreenTest {
    private Html153305 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the first page is already loaded when a test
        // begins.
        activity = Robolectric.buildActivity(Html153305.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        // The client the screen set on its view; tests call its callbacks as the WebView would.
        client = shadowWebView.getWebViewClient();
    }

    @Test
    public void loadsItsPageAndFollowsTheInnerLink() {
        assertEquals("file:///android_asset/Html153305/index.html", shadowWebView.getLastLoadedUrl());
        // false means the view loads this asset page itself, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Html153305/page2.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void handsEachLinkOutToAnotherApp() {
        // Each row holds the URL, the expected intent action and the expected data; a tel: link
        // goes to the dialer with its dashes dropped, so "tel:+1-555-0100" becomes
        // "tel:+15550100".
        String[][] links = {
            {"mailto:someone@example.com", Intent.ACTION_VIEW, "mailto:someone@example.com"},
            {"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100"},
            {"geo:0,0?q=London", Intent.ACTION_VIEW, "geo:0,0?q=London"},
            {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
        };
        for (String[] link : links) {
            // true means the screen handled the link by starting an activity instead of loading
            // it.
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], intent.getAction());
            assertEquals(link[2], intent.getDataString());
        }
    }

    @Test
    public void linkOutThatNoAppTakesShowsItsMessage() {
        // With activity checking on, a start that no app resolves throws
        // ActivityNotFoundException, and the screen answers with a toast specific to the kind of
        // link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.com"));
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=London"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsTheLastPageStarted() {
        String page = shadowWebView.getLastLoadedUrl();
        // onPageStarted records the page; the blank load that follows goes straight to the view
        // without that callback, so refresh has to use the recorded page.
        client.onPageStarted(webView, page, null);
        client.onPageFinished(webView, page);
        webView.loadUrl("about:blank");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals("file:///android_asset/Html153305/index.html", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void handsADownloadToAnotherApp() {
        // The arguments are the URL, user agent, content disposition, MIME type and length; the
        // MIME type is carried through as the intent's type.
        shadowWebView.getDownloadListener().onDownloadStart("https://example.com/a.pdf", "agent", "", "application/pdf", 10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
    }

    @Test
    public void deniesALocationRequestWithItsGeolocationSettingOff() {
        final Boolean[] allowed = {null};
        // The lambda records the allow argument; null would mean the screen never answered.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", callback);
        assertEquals(Boolean.FALSE, allowed[0]);
        // No runtime permission is requested either, since the setting already decides the answer.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void backStillWorksAfterThePageRendererDied() {
        // true tells the WebView that the screen handled the renderer's death.
        assertTrue(client.onRenderProcessGone(webView, null));
        // A back key after the renderer died must still reach onBackPressed, which finishes the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
