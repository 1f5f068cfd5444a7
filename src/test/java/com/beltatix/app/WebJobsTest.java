/*
 * Robolectric tests of the activity's WebView work. They cover which page loads at launch or on a
 * link, which URLs stay in the app, intent links, the offline screen and its retry, splash timing,
 * progress, and tab and language updates from page events. They also cover script injection,
 * downloads, and restore and destroy. Client callbacks are called directly, and time moves only
 * through advance.
 */
package com.beltatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    private static final String HOME = "https://storybook.example/";

    @After
    public void resetLocale() {
        // Locale.setDefault lasts for the whole JVM, so each test ends on US English, and later
        // launches load with lang en.
        Locale.setDefault(Locale.US);
    }

    /**
     * A fixed GET request with a gesture and no headers; only the URL and the main-frame flag
     * vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Lets time pass frame by frame, as the screen would draw it. */
    static void advance(long millis) {
        // Runs in 16 ms steps and rounds up: advance(1000) runs 63 frames, which is 1008 ms, and
        // advance(500) runs 32 frames, which is 512 ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    static WebViewClient client(MainActivity activity) {
        return web(activity).getWebViewClient();
    }

    @Test
    public void homeFollowsCookieOrDeviceLanguage() {
        Locale.setDefault(Locale.GERMANY);
        // With no language cookie, the home URL carries the device language, de for Germany.
        assertEquals(HOME + "?lang=de", web(Start.launch("")).getLastLoadedUrl());
        Locale.setDefault(new Locale("es"));
        // Spanish is not passed through; it yields uk instead.
        assertEquals(HOME + "?lang=uk", web(Start.launch("")).getLastLoadedUrl());
        CookieManager.getInstance().setCookie(HOME, "dw_lang=fr");
        // Once the language cookie is set, home loads with no lang parameter at all.
        assertEquals(HOME, web(Start.launch("")).getLastLoadedUrl());
    }

    @Test
    public void deepLinksLoadAppPagesOnly() {
        MainActivity activity = Start.launch("https://www.storybook.example/read/7");
        // A link to the www host is loaded exactly as given.
        assertEquals("https://www.storybook.example/read/7", web(activity).getLastLoadedUrl());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://storybook.example/watch/3")));
        assertEquals("https://storybook.example/watch/3", web(activity).getLastLoadedUrl());
        // A plain launcher intent on an open activity leaves the current page alone.
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://storybook.example/watch/3", web(activity).getLastLoadedUrl());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/read/7")));
        // A link to another host is not loaded; the activity goes to its home page instead.
        assertEquals(HOME + "?lang=en", web(activity).getLastLoadedUrl());
    }

    @Test
    public void appLinksStayAndOthersOpenTheBrowser() {
        MainActivity activity = Start.launch("");
        WebViewClient client = client(activity);
        // Host case and the http scheme do not matter here: this URL stays in the WebView, so the
        // method returns false.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("http://WWW.storybook.example/books", true)));
        // A subdomain is not treated as an app page. It goes to a browsable VIEW intent, and the
        // WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://shop.storybook.example/", true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.storybook.example/", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void intentLinksStartBrowsableIntentOrFallBack() {
        MainActivity activity = Start.launch("");
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscanner;end";
        // The intent link is parsed into its scheme form, marked browsable, and carries no
        // component.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request(link, true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing://scan/", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());

        // With no app for the link, its browser_fallback_url opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/scanner"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(fallback, browser);
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request(link, true)));
        assertEquals("https://example.org/scanner", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void mainFrameErrorShowsOfflineScreenUntilRetry() {
        MainActivity activity = Start.launch("");
        WebViewClient client = client(activity);
        // An error on a sub-resource such as an image leaves the offline screen hidden.
        client.onReceivedError(activity.webView, request(HOME + "img.png", false), null);
        assertEquals(View.GONE, activity.splashOverlay.getVisibility());
        client.onReceivedError(activity.webView, request(HOME + "books", true), null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setup_screen).getVisibility());
        // Loading another page before retrying shows that retry loads the failed URL, not the
        // WebView's latest one.
        activity.webView.loadUrl("about:blank");

        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, activity.splashOverlay.getVisibility());
        assertEquals(HOME + "books", web(activity).getLastLoadedUrl());

        client.onReceivedError(activity.webView, request(HOME + "videos", true), null);
        // A new page starting hides the offline screen even without a retry.
        client.onPageStarted(activity.webView, HOME + "profile", null);
        assertEquals(View.GONE, activity.splashOverlay.getVisibility());
    }

    @Test
    public void networkReturningRetriesOnlyWhileOfflineScreenShows() {
        MainActivity activity = Start.launch("");
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // A network return while no offline screen shows reloads nothing; the last load is still
        // the launch page.
        callback.onAvailable(null);
        assertEquals(HOME + "?lang=en", web(activity).getLastLoadedUrl());
        client(activity).onReceivedError(activity.webView, request(HOME + "characters", true), null);
        // After a main-frame error, the same callback retries: the screen hides and the failed
        // page loads again.
        callback.onAvailable(null);
        assertEquals(View.GONE, activity.splashOverlay.getVisibility());
        assertEquals(HOME + "characters", web(activity).getLastLoadedUrl());
    }

    @Test
    public void splashFadesNoSoonerThanMinimumAfterPageFinishes() {
        MainActivity activity = Start.launch("");
        // The page finishes about 0.5 s after launch. About 1.2 s later the splash is still up and
        // no fade has begun; about 0.6 s after that it has faded out and its animators are
        // cleared.
        advance(500);
        client(activity).onPageFinished(activity.webView, HOME);
        advance(1200);
        assertEquals(View.VISIBLE, activity.splashScreen.getVisibility());
        assertFalse(activity.splashHiding);
        advance(600);
        assertEquals(View.GONE, activity.splashScreen.getVisibility());
        assertTrue(activity.splashAnimators.isEmpty());
    }

    @Test
    public void splashFallbackHidesItWhenNoPageFinishes() {
        MainActivity activity = Start.launch("");
        // With no page ever finishing, the splash still shows at about 11.9 s and is gone by about
        // 12.7 s.
        advance(11900);
        assertEquals(View.VISIBLE, activity.splashScreen.getVisibility());
        advance(800);
        assertEquals(View.GONE, activity.splashScreen.getVisibility());
    }

    @Test
    public void progressBarShowsUntilPageIsComplete() {
        MainActivity activity = Start.launch("");
        // Partial progress shows the bar with that value, and 100 hides it.
        web(activity).getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
        web(activity).getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void pageEventsSelectTabAndFinishRelabelsInCookieLanguage() {
        MainActivity activity = Start.launch("");
        WebViewClient client = client(activity);
        // A page starting under the videos path selects the videos tab without loading that tab's
        // page again.
        client.onPageStarted(activity.webView, HOME + "watch/5", null);
        assertEquals(R.id.nav_videos, activity.bottomNav.getSelectedItemId());
        assertEquals(HOME + "?lang=en", web(activity).getLastLoadedUrl());
        // A path with no matching tab leaves the selection as it was.
        client.onPageStarted(activity.webView, HOME + "unknown", null);
        assertEquals(R.id.nav_videos, activity.bottomNav.getSelectedItemId());

        activity.swipeRefresh.setRefreshing(true);
        // The cookie value may be quoted and is still read as fr.
        CookieManager.getInstance().setCookie(HOME, "dw_lang=\"fr\"");
        // Finishing a page stops the refresh spinner and picks the profile tab for the login page.
        // It also relabels the tabs, the retry button and the splash tagline in the cookie's
        // language.
        client.onPageFinished(activity.webView, HOME + "login");
        assertFalse(activity.swipeRefresh.isRefreshing());
        assertEquals(R.id.nav_profile, activity.bottomNav.getSelectedItemId());
        assertEquals("Personnages", activity.bottomNav.getMenu().findItem(R.id.nav_characters).getTitle().toString());
        assertEquals("Réessayer", ((android.widget.Button) activity.findViewById(R.id.retry_button)).getText().toString());
        assertEquals("Préparation…", ((android.widget.TextView) activity.findViewById(R.id.splashTagline)).getText().toString());

        // A later finish under another cookie language relabels again.
        CookieManager.getInstance().setCookie(HOME, "dw_lang=uk");
        client.onPageFinished(activity.webView, HOME);
        assertEquals("Персонажі", activity.bottomNav.getMenu().findItem(R.id.nav_characters).getTitle().toString());
    }

    @Test
    public void stylesheetAndScriptRunOnAppPagesWhenDocumentStartIsMissing() {
        MainActivity activity = Start.launch("");
        // With documentStartScriptInstalled false, the test checks the commit-time path: the
        // injected text holds the stylesheet rules and ends by setting window.inApp.
        assertFalse(activity.documentStartScriptInstalled);
        assertTrue(activity.injectedScript.contains("html.in-app {"));
        assertTrue(activity.injectedScript.endsWith("window.inApp = true;\n"));
        // A page on another host gets nothing evaluated.
        client(activity).onPageCommitVisible(activity.webView, "https://other.example/");
        assertNull(web(activity).getLastEvaluatedJavascript());
        client(activity).onPageCommitVisible(activity.webView, HOME + "books");
        // An app page gets the whole injected text evaluated.
        assertEquals(activity.injectedScript, web(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void downloadsOpenInBrowser() {
        MainActivity activity = Start.launch("");
        // A download is not fetched in the app; its URL opens through a started activity.
        web(activity).getDownloadListener().onDownloadStart(HOME + "book.pdf", "", "", "application/pdf", 10);
        assertEquals(HOME + "book.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void restoredActivityKeepsItsPageWithoutSplashAndDestroyReleases() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // One history entry is pushed so that recreate has a page to keep.
        web(controller.get()).pushEntryToHistory(HOME + "books");
        controller.recreate();
        MainActivity activity = controller.get();
        // The recreated activity shows no splash and loads the page the old one had.
        assertEquals(View.GONE, activity.splashScreen.getVisibility());
        assertEquals(HOME + "books", web(activity).getLastLoadedUrl());

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Destroy unregisters the network callback and destroys the WebView.
        controller.destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertTrue(web(activity).wasDestroyCalled());
    }
}
