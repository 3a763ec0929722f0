/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, a restored
 * session, or a URL from string resources. NavigationClient routes each navigation through
 * handleUrl, which sends phone, SMS, mail, map, store and video links to other apps by intent and
 * tracks currentUrl and lastUrl so that connection errors and about:blank loads can be recovered.
 * ChromeClient answers storage quota and geolocation prompts, parking a pending geolocation
 * callback in fields that onRequestPermissionsResult completes later. Lifecycle methods forward
 * pause and resume to the WebView and to cookie syncing, and the resumed flag decides whether
 * error dialogs may appear.
 */
package com.mivorio.dev476632.app488047;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website_1586830843_0ac744e2db extends MivorioActivity
{
    protected boolean getHandleCustomWindowColor() { return false; }
    protected String getActivityTypeForAnalytics() { return "Website"; }
    protected String getActivityTitleForAnalytics() { return getString(R.string.Website_1586830843_0ac744e2db_activity_title); }
    protected boolean isDetailActivity() { return false; }
    protected boolean isToolbarEnabled() { return true; }
    /**
     * The inflated layout must contain the R.id.webView1 view that onCreate looks up right after
     * super.onCreate.
     */
    protected void setContentView() { setContentView(R.layout.webview_main); }

    WebView webView;
    int requestCode = -1;
    private int pendingCode = -1;
    private boolean openExternally = false;
    MenuItem refreshItem;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * spinner when the menu is built while a load is already running.
     */
    private boolean pageLoading = false;
    /**
     * The last main-frame URL that was not about:blank. Retry and Refresh reload it, and
     * showConnectionError only reacts to errors for exactly this URL.
     */
    private String currentUrl;
    /**
     * Starts false and is read by onCreate and onGeolocationPermissionsShowPrompt. While false,
     * the WebView geolocation setting stays off and every prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * True only between onResume and onPause, so an error that arrives while the screen is in the
     * background blanks the page without opening a dialog.
     */
    private boolean resumed;
    private boolean zoomSupported = false;
    /**
     * geoCallback and geoOrigin hold a geolocation request while the runtime permission dialog is
     * open. onRequestPermissionsResult answers them and then clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Fine and coarse location are requested together under request code 1, the code that
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }


    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    final class NavigationClient extends WebViewClient
    {
        /**
         * Starts as the empty string and records the last URL that was handled or loaded. The
         * about:blank branch of handleUrl replays it, so it must be updated before any path that
         * returns.
         */
        String lastUrl = "";

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads (request-based for API 24 and up, string-based for older) delegate to
            // handleUrl. A true result cancels the WebView's own load.
            return handleUrl(view, request.getUrl());
        }

        private void showConnectionError(final WebView view, String url)
        {
            // Errors are ignored unless they concern the current main page, so a failing image or
            // script does not blank the page. For example, if currentUrl is the site root and a
            // stylesheet fails, nothing happens.
            if (currentUrl != null)
                if (currentUrl.equals(url))
                {
                    // Replaces the browser's error page. onPageStarted skips about:blank, so
                    // currentUrl keeps the failed URL for the Retry button, and onPageFinished
                    // clears history so Back does not land on the blank page.
                    view.loadUrl("about:blank");

                    // A dialog cannot be shown on an activity that is paused or finishing, so the
                    // dialog is skipped in those states while the page stays blank.
                    if (resumed && ! isFinishing())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Website_1586830843_0ac744e2db.this);
                        builder.setTitle("No Internet connection");
                        builder.setMessage("Please check your connection and try again.");
                        builder.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    if (currentUrl != null)
                                        view.loadUrl(currentUrl);
                                }
                            });
                        builder.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                }
        }


        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            String url = request.getUrl().toString();
            showConnectionError(view, url);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url)
        {
            showConnectionError(view, url);
        }


        /**
         * Builds the intent through LinkUtils.createSmsIntent with the original scheme ("sms" or
         * "smsto"), and records the URI in lastUrl before starting it. Any failure, including no
         * matching app, shows a toast and returns false, and the caller ignores this result.
         */
        private boolean openUriWithApp(Uri uri, String scheme)
        {
            try
            {
                lastUrl = uri.toString();
                Intent i = LinkUtils.createSmsIntent(uri, scheme);
                startActivity(i);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(
                        getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT
                ).show();
            }

            return false;
        }

        /** Return true if url was handled.  Otherwise, return false. */
        private boolean handleUrl(WebView view, Uri uri)
        {
            // Checks run in a fixed order. Mivorio links come first, then fixed app schemes, then
            // external opening when openExternally is set, then the two about: and asset special
            // cases, and finally the WebView keeps ordinary URLs. A return of false lets the
            // WebView load the URI itself.
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriUtils.isMivorioLink(uri))
            {
                // The link counts as handled even if opening fails, so the WebView never tries to
                // load a Mivorio link itself. Failure only shows a toast naming the display URL.
                boolean opened = LinkUtils.openMivorioLink(Website_1586830843_0ac744e2db.this, uri);

                if (! opened)
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT
                    ).show();

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme))
            {
                // tel links are turned into a dial URI and sent to the dialer with ACTION_DIAL,
                // which opens the dialer with the number filled in rather than placing a call.
                launchIntent(
                        Intent.ACTION_DIAL,
                        UriTransformer.transform(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available
                );
                return true;
            }

            // SMS schemes are only routed here when links are not being opened externally.
            // Otherwise they fall through to the external branch below.
            if (! openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                openUriWithApp(UriTransformer.transform(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme))
            {
                launchIntent(
                        Intent.ACTION_VIEW,
                        UriTransformer.transform(uri, 5418),
                        R.string.no_email_clients_configured
                );
                return true;
            }

            if ("geo".equals(scheme))
            {
                launchIntent(
                        Intent.ACTION_VIEW,
                        UriTransformer.transform(uri, 5418),
                        R.string.no_app_found_to_open_map_location
                );
                return true;
            }

            if ("market".equals(scheme))
            {
                launchIntent(
                        Intent.ACTION_VIEW,
                        UriTransformer.transform(uri, 5432),
                        R.string.no_app_found_to_open_market_link
                );
                return true;
            }

            if ("vnd.youtube".equals(scheme))
            {
                launchIntent(
                        Intent.ACTION_VIEW,
                        UriTransformer.transform(uri, 5383),
                        R.string.no_app_found_to_open_url
                );
                return true;
            }

            // In external mode every URL not caught above leaves the app unless
            // UriUtils.shouldStayInApp keeps it. Each failure path still returns true after a
            // toast, so a failed launch never falls back to loading inside the WebView.
            if (openExternally)
            {
                Uri launchUri = null;

                try
                {
                    if (UriUtils.shouldStayInApp(uri))
                    {
                        lastUrl = uriString;
                        // Returning false keeps this URL inside the WebView even in external mode.
                        return false;
                    }

                    launchUri = UriTransformer.toExternalUri(uri);
                    String newUrl = launchUri.toString();

                    try
                    {
                        LinkUtils.openInBrowser(view.getContext(), newUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    // lastUrl takes the transformed URL that was actually launched, not the
                    // original one.
                    lastUrl = newUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // This catch covers failures from shouldStayInApp, toExternalUri or
                    // openInBrowser other than ActivityNotFoundException. The toast names the best
                    // URL known: the original when it should stay in the app, the transformed one
                    // if conversion got that far, otherwise the original display URL.
                    if (UriUtils.shouldStayInApp(uri))
                    {
                        String displayUrl = UriUtils.getDisplayUrl(uri);

                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(displayUrl)),
                                Toast.LENGTH_SHORT
                        ).show();

                        lastUrl = uriString;
                        return true;
                    }
                    else if (launchUri != null)
                    {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(launchUri)),
                                Toast.LENGTH_SHORT
                        ).show();

                        lastUrl = launchUri.toString();
                        return true;
                    }

                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT
                    ).show();

                    lastUrl = uriString;
                    return true;
                }
            }

            // The internal webkit asset URL loads normally and does not replace lastUrl.
            if ("file:///android_asset/webkit/".equals(uriString))
                return false;

            if ("about:blank".equalsIgnoreCase(uriString))
            {
                Uri uriFromLastUrl = Uri.parse(lastUrl);
                boolean isSpecial = false;

                if (uriFromLastUrl != null)
                {
                    String sch = uriFromLastUrl.getScheme();

                    // This list mirrors the schemes handled above plus "mivorio", so those links
                    // are dispatched through handleUrl again rather than loaded as pages.
                    isSpecial = "mivorio".equals(sch)
                            || "tel".equals(sch)
                            || "mailto".equals(sch)
                            || "geo".equals(sch)
                            || "market".equals(sch)
                            || "vnd.youtube".equals(sch)
                            || "sms".equals(sch)
                            || "smsto".equals(sch);
                }

                if (isSpecial)
                    handleUrl(view, uriFromLastUrl);
                else
                    view.loadUrl(lastUrl);

                return true;
            }

            // Any other URL (http, https, file and so on) is recorded and left for the WebView to
            // load.
            lastUrl = uriString;
            return false;
        }

        private boolean launchIntent(String action, Uri uri, int failMessageResourceId)
        {
            try
            {
                // lastUrl is set before starting the activity, so it holds the transformed URI
                // even when no app can take the intent.
                lastUrl = uri.toString();
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            }
            catch (Exception e)
            {
                // Not installed.
                if (failMessageResourceId != 0)
                    Toast.makeText(
                            getApplicationContext(),
                            failMessageResourceId,
                            Toast.LENGTH_SHORT
                    ).show();
            }

            return false;
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // An empty or null URL is not loaded. It is recorded in lastUrl and the navigation is
            // cancelled by returning true.
            if (url != null && ! url.equals(""))
                return handleUrl(view, Uri.parse(url));

            lastUrl = url;
            return true;
        }



        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail)
        {
            // Preventing the WebView from crashing the App
            if (webView != null) {
                // After the renderer dies this WebView cannot be used again, so it is destroyed
                // and the field nulled. Returning true tells the system the app handled the loss.
                // Later code that uses webView checks it for null first.
                webView.destroy();
                webView = null;
            }
            return true;
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }


        @Override
        public void onLoadResource(WebView view, String url)
        {
        }



        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;

            if (refreshItem != null)
                MenuItemCompat.setActionView(refreshItem, null);

            // Writes cookies from this load to persistent storage. This needs the
            // CookieSyncManager instance created in onCreate.
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank page left by an error stops the Back key from stepping
            // into an empty page.
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is not stored, so Retry and Refresh still target the last real page
            // after an error.
            if (! url.equals("about:blank"))
                currentUrl = url;

            pageLoading = true;
            startRefreshing();
        }

    }

    protected final void startRefreshing()
    {
        // Shows a progress layout as the refresh item's action view. onPageFinished removes it by
        // setting the action view to null.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }


    final class ChromeClient extends WebChromeClient
    {

        @Override
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the size the page asked for, so an estimate of 5 MB gives a 10 MB
            // quota, leaving room to grow before the next request.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }


        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                int accessFinePermission = ContextCompat.checkSelfPermission(Website_1586830843_0ac744e2db.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int accessCoarsePermission = ContextCompat.checkSelfPermission(Website_1586830843_0ac744e2db.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                // Both permissions must already be held to allow at once. The final false means
                // the decision is not remembered, so the next request from the origin asks again.
                if (accessFinePermission == PackageManager.PERMISSION_GRANTED && accessCoarsePermission == PackageManager.PERMISSION_GRANTED)
                    callback.invoke(origin, true, false);
                else
                {
                    // The callback is kept until the user answers. The rationale dialog listeners
                    // and onRequestPermissionsResult use these fields, and a newer prompt
                    // overwrites an unanswered one.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When the system says a rationale is due for either permission, an
                    // explanation dialog is shown first. OK goes on to the permission request, and
                    // Cancel, or dismissing the dialog, denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1586830843_0ac744e2db.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website_1586830843_0ac744e2db.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String msg = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener =
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Website_1586830843_0ac744e2db.this, locationPermissions, 1);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            geoCallback.invoke(geoOrigin, false, false);
                                            break;
                                    }
                                }
                            };

                        DialogInterface.OnCancelListener cancelListener =
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    geoCallback.invoke(geoOrigin, false, false);
                                }
                            };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Website_1586830843_0ac744e2db.this);
                        builder.setMessage(msg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                    else
                        ActivityCompat.requestPermissions(Website_1586830843_0ac744e2db.this, locationPermissions, 1);
                }
            }
            else
                callback.invoke(origin, false, false);
        }

    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Website_1586830843_0ac744e2db_activity_title);

        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new NavigationClient());
        // JavaScript, automatic window opening, DOM storage and web databases are all on so that
        // full web apps work. The database path points into this app's private data directory.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // To allow mixed http/https.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP))
        {
            // Compatibility mode lets an https page load some http content. Third-party cookies
            // are allowed for this WebView, and both of these settings exist only from Lollipop.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // The same zoomSupported flag drives pinch zoom, overview mode and wide viewport, while
        // the on-screen zoom buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomSupported);

        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomSupported);
        webView.getSettings().setLoadWithOverviewMode(zoomSupported);
        webView.getSettings().setUseWideViewPort(zoomSupported);

        webView.setDownloadListener(
                new DownloadListener()
                {
                    public void onDownloadStart(
                            String url,
                            String userAgent,
                            String contentDisposition,
                            String mimetype,
                            long contentLength
                    )
                    {
                        // A download is first offered to any app that can view this URL and MIME
                        // type. If none exists, the URL is passed to the browser through
                        // LinkUtils.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.parse(url), mimetype);

                        try
                        {
                            startActivity(i);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            LinkUtils.openInBrowser(webView.getContext(), url);
                        }
                    }
                }
        );

        String navPage = "";
        Intent intent = getIntent();
        if (intent != null)
            navPage = intent.getStringExtra("com.mivorio.dev476632.app488047.NAVIGATION_PAGE");

        if (navPage != null && ! navPage.equals(""))
        {
            String assetUrl = "file:///android_asset/Website_1586830843_0ac744e2db" + navPage;
            webView.loadUrl(assetUrl);
        }
        else if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl(getString(R.string.Website_1586830843_0ac744e2db_webview_content));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be created after a page has started loading, so the spinner is restored
        // here if a load is already running.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading)
            startRefreshing();

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // After a connection error the WebView shows about:blank, and reload() would
                    // only reload that, so the stored currentUrl is loaded instead when one
                    // exists.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Invokes the named no-argument method on the WebView if it exists, ignoring any failure.
     *
     * @param methodName the name of the method.
     */
    private void callWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                // Only public methods with no parameters are found. Missing methods and failed
                // calls are ignored, so this is harmless after webView has been nulled or on a
                // WebView that lacks the method.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
                // no such a method we ignore it
            }
            catch (IllegalAccessException e)
            {
                // illegal access we ignore it
            }
            catch (InvocationTargetException e)
            {
                // invocation target exception we ignore it
            }
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * Dispatch onPause() to WebView.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // This pauses the WebView's own processing, stops cookie syncing, and marks the activity
        // as not resumed so that error dialogs are held back.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }


    /**
     * Dispatch onResume() to WebView.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // This mirrors onPause, resuming the WebView and cookie syncing and allowing error dialogs
        // again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // WebView history goes into the same bundle, and onCreate restores it only when no
        // navigation page was passed in the intent.
        if (webView != null)
            webView.saveState(outState);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first steps through the WebView's history, and only closes the activity through the
        // default handling once there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only code 1 with a stored request is handled here, and anything else goes to the base
        // class. An empty result array, which happens when the request is interrupted, counts as
        // denied, and every entry must be granted. For example, fine denied but coarse granted
        // gives false.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null)
        {
            boolean granted = false;

            if (grantResults.length > 0)
            {
                granted = true;

                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        granted = false;
                        break;
                    }
                }
            }

            // The origin gets its answer without the choice being remembered. Both fields are then
            // cleared so that a late or repeated result cannot call an old callback again.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }


    @Override
    public void onStop()
    {
        super.onStop();
    }

}
