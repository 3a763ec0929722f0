/*
 * Robolectric tests of the Website_1586830843_0ac744e2db screen: a toolbar, a navigation drawer
 * and a WebView showing a bundled asset page. Robolectric's WebView shadow only records calls, so
 * each test plays the engine's part by calling the installed WebViewClient directly. It then
 * checks what the activity did in response: URLs loaded, intents started, toasts, dialogs and the
 * refresh item's state. The helpers build and idle the activity, replay a page load, and send a
 * full back key press.
 */
package com.mivorio.dev476632.app488047;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    private static final String PKG = "com.mivorio.dev476632.app488047";
    /**
     * PAGE is the asset the screen loads first; ABOUT is a second page in the same asset folder,
     * used as a link target and for history.
     */
    private static final String PAGE = "file:///android_asset/Website_1586830843_0ac744e2db/index.html";
    private static final String ABOUT = "file:///android_asset/Website_1586830843_0ac744e2db/about.html";

    /**
     * The bound keeps the return type exact for callers, and the intent lets a test open the
     * screen the way another screen launched it.
     */
    private static <T extends Website_1586830843_0ac744e2db> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling runs work posted during setup, so assertions see the finished state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Website_1586830843_0ac744e2db open() {
        return open(Website_1586830843_0ac744e2db.class, null);
    }

    /** The WebView engine's part: a page it loads starts, enters the history and finishes. */
    private static void engineLoads(WebView web, String url) {
        // Client callbacks alone leave the shadow's history empty, so the entry is pushed
        // explicitly; the back-press checks in later tests depend on it.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        shadowOf(web).pushEntryToHistory(url);
        client.onPageFinished(web, url);
    }

    private static void pressBack(Website_1586830843_0ac744e2db activity) {
        // Both the down and the up event are sent so the activity sees a complete press, then the
        // looper is idled so its handling finishes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTitleAndDrawerThatOpensTheChosenScreen() {
        Website_1586830843_0ac744e2db activity = open();
        assertEquals("Website", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        ListView drawer = activity.findViewById(R.id.drawer_list);
        assertEquals("Podcast", drawer.getAdapter().getItem(0));
        assertEquals("Website", drawer.getAdapter().getItem(1));

        // Position 1 is this same screen, so nothing is started; position 0 launches Podcast13433.
        drawer.performItemClick(null, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        drawer.performItemClick(null, 0, 0);
        assertEquals(PKG + ".Podcast13433", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadsItsPageRefreshesTheCurrentOneAndBackWalksHistory() throws Exception {
        Website_1586830843_0ac744e2db activity = open();
        ShadowWebView web = shadowOf(activity.webView);
        // Setup has already asked the WebView to load PAGE.
        assertEquals(PAGE, web.getLastLoadedUrl());
        // Opening the asset proves the page exists in the packaged assets; the stream is closed
        // straight away.
        activity.getAssets().open("Website_1586830843_0ac744e2db/index.html").close();
        engineLoads(activity.webView, PAGE);
        // A link to another page in the same asset folder returns false, so the WebView loads it
        // itself.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, ABOUT));
        // While a page is loading, the refresh item carries an action view, and finishing the load
        // removes it again.
        web.getWebViewClient().onPageStarted(activity.webView, ABOUT, null);
        assertNotNull(activity.refreshItem.getActionView());
        engineLoads(activity.webView, ABOUT);
        assertNull(activity.refreshItem.getActionView());

        // Refresh loads ABOUT, the page shown last, not the first-loaded PAGE.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(ABOUT, web.getLastLoadedUrl());

        // With PAGE and ABOUT in history, the first back goes back once and keeps the screen open;
        // the second, with no history left, finishes it.
        pressBack(activity);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appLinksOpenTheirAppOrShowTheToastAndThePageStays() {
        Website_1586830843_0ac744e2db activity = open();
        WebView web = activity.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        engineLoads(web, PAGE);
        // Each row holds a link, the intent action expected for it, and the toast shown when no
        // app can take it.
        String[][] links = {
                {"tel:+15550100", Intent.ACTION_DIAL, "No phone app found to dial this number"},
                {"mailto:listeners@example.com", Intent.ACTION_VIEW, "No email app is set up"},
                {"geo:0,0?q=studio", Intent.ACTION_VIEW, "No app found to show this place on a map"},
                {"market://details?id=" + PKG, Intent.ACTION_VIEW, "No app store found to open this link"},
                {"sms:5550100", Intent.ACTION_SENDTO, "No app found to open this link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "No app found to open this link"}};
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(web, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            // The data string is decoded so the comparison holds even if the URI was stored
            // encoded.
            assertEquals(link[0], android.net.Uri.decode(started.getDataString()));
        }

        // With checkActivities on, startActivity throws when nothing resolves the intent, which is
        // the case here, so each link takes the toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
            assertEquals(link[2], ShadowToast.getTextOfLatestToast());
        }
        // No app link, whether handled or not, changed the WebView's page or added history.
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertFalse(web.canGoBack());
    }

    @Test
    public void aFailedLoadAsksAndRetryLoadsThePageAgain() {
        Website_1586830843_0ac744e2db activity = open();
        WebView web = activity.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, PAGE, null);

        // An error for the page being loaded replaces it with about:blank and shows a dialog.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button is the retry, which loads the failed URL again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void onlyTheCurrentPageFailingOnAShownScreenAsks() {
        ActivityController<Website_1586830843_0ac744e2db> screen =
                Robolectric.buildActivity(Website_1586830843_0ac744e2db.class).setup();
        WebView web = screen.get().webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, PAGE, null);

        // An error for a resource other than the current page, here an image, leaves the page in
        // place and asks nothing.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/logo.png");
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // Once paused, an error for the current page still blanks the WebView, but no dialog
        // appears on a screen that is not shown.
        screen.pause();
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pageLinksStayInTheWebViewAndTheAppsOwnLinksOpenItsScreens() {
        Website_1586830843_0ac744e2db activity = open();
        WebView web = activity.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();

        // An ordinary https link is left to the WebView, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/episodes"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After an error page, about:blank replays the last link: a page loads again ...
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals("https://example.com/episodes", shadowOf(web).getLastLoadedUrl());
        // ... and an app link goes to its app again.
        client.shouldOverrideUrlLoading(web, "tel:5550100");
        // Draining the first dial intent makes the next read return only the one replayed by
        // about:blank.
        shadowOf(activity).getNextStartedActivity();
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // A link in the app's own scheme, with this screen's name as host, is handled by starting
        // a screen, not by loading the URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://Website_1586830843_0ac744e2db/about.html"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        Website_1586830843_0ac744e2db second = open(Website_1586830843_0ac744e2db.class, page);
        // The opened screen maps the link's path to the matching asset page.
        assertEquals(ABOUT, shadowOf(second.webView).getLastLoadedUrl());
    }
}
