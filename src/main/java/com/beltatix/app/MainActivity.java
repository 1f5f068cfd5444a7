/*
 * Hosts the storybook site in a WebView, with a bottom navigation bar that follows the page path,
 * an animated splash overlay, swipe-to-refresh and a container for full-screen video. onCreate
 * wires the views, WebView settings, an injected stylesheet and script, the callbacks, a network
 * callback and the cookie-driven locale. It then either restores saved WebView state or plays the
 * splash animations and loads the start URL from the intent. The selectingTab flag marks tab
 * changes made in code, and splashStartTime with splashHiding coordinate the splash fade. onPause
 * flushes cookies, and onDestroy unregisters the network callback and destroys the WebView.
 */
package com.beltatix.app;

import app.webview.MainActivityRunnable;
import app.webview.OnBackPressedHolder;
import app.webview.NetworkAvailabilityCallback;
import app.webview.ActivityCallbacks;
import app.webview.WebClient;
import app.webview.ChromeClient;
import app.webview.DownloadHandler;

import bars.BarsController;

import ui.IndexedClickListener;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

import support.Holder;

import viewsupport.BarsControllerApi30;
import viewsupport.BarsControllerLegacy;
import viewsupport.InsetsDispatcher;

public class MainActivity extends AppCompatActivity {

    /**
     * Bare host of the site's base URL. It feeds both isAppHost and the origin rules for the
     * document-start script.
     */
    public static final String HOST = Uri.parse("https://storybook.example").getHost();

    public WebView webView;
    public View splashScreen;
    public View customView;
    public BottomNavigationView bottomNav;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public ValueCallback filePathCallback;
    public ActivityResultLauncher activityResultLauncher;
    public SwipeRefreshLayout swipeRefresh;
    public LinearProgressIndicator progressBar;
    public View splashOverlay;
    public FrameLayout videoContainer;
    /**
     * Uptime in milliseconds when the splash animations began; hideSplash measures the minimum
     * display time from it. It stays 0 when onCreate restores saved state.
     */
    public long splashStartTime;
    /**
     * Set once the fade-out starts, so later hideSplash calls return early instead of starting a
     * second fade.
     */
    public boolean splashHiding;
    /**
     * Collects the splash animators; each repeats indefinitely, so they keep running until
     * something cancels them.
     */
    public final ArrayList splashAnimators;
    public long lastBackPressTime;
    public String pendingUrl;
    /**
     * Last language applied from the cookie; applyLocaleFromCookie compares against it to skip
     * relocalizing when nothing changed.
     */
    public String currentLang;
    public Resources localizedResources;
    public String injectedScript;
    /**
     * True only when the WebView supported document-start scripts and the injected script was
     * registered in onCreate.
     */
    public boolean documentStartScriptInstalled;

    /**
     * True only while selectTabForUrl changes the selected tab in code.
     */
    public boolean selectingTab;
    /**
     * Final, so the same instance is registered in onCreate and unregistered in onDestroy.
     */
    public final NetworkAvailabilityCallback networkCallback;

    public MainActivity() {
        this.splashHiding = false;
        this.splashAnimators = new ArrayList();
        this.lastBackPressTime = 0L;
        this.documentStartScriptInstalled = false;
        this.selectingTab = false;
        this.networkCallback = new NetworkAvailabilityCallback(this);
    }

    /**
     * Any id not listed, nav_home included, falls back to the site root "/".
     */
    public static String pathForMenuItem(int itemId) {
        if (itemId == R.id.nav_books) return "/books";
        if (itemId == R.id.nav_videos) return "/videos";
        if (itemId == R.id.nav_characters) return "/characters";
        if (itemId == R.id.nav_profile) return "/profile";
        return "/";
    }

    /**
     * With infinite REVERSE repeats the value ping-pongs: a 2200 ms animator runs from start to
     * end and back every 4400 ms, for as long as it is not cancelled.
     */
    public static void configureAnimator(ObjectAnimator animator, long duration, long startDelay) {
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public static void selectTabForUrl(MainActivity activity, String url) {
        if (url == null) return;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        int menuItem;
        if (!isAppHost(host)) return;
        // A missing path is treated as the root, which selects Home.
        String path = uri.getPath() == null ? "/" : uri.getPath();
        if (path.startsWith("/books") || path.startsWith("/read") || path.startsWith("/listen")) {
            menuItem = R.id.nav_books;
        } else if (path.startsWith("/videos") || path.startsWith("/watch")) {
            menuItem = R.id.nav_videos;
        } else if (path.startsWith("/characters")) {
            menuItem = R.id.nav_characters;
        } else if (path.startsWith("/profile") || path.startsWith("/login")
                || path.startsWith("/register") || path.startsWith("/inbox")
                || path.startsWith("/forgot") || path.startsWith("/reset")) {
            menuItem = R.id.nav_profile;
        } else if (path.equals("/") || path.isEmpty()) {
            menuItem = R.id.nav_home;
        } else {
            return;
        }
        // Flag the change as programmatic so the selection listener does not navigate again
        if (activity.bottomNav.getSelectedItemId() != menuItem) {
            activity.selectingTab = true;
            activity.bottomNav.setSelectedItemId(menuItem);
            activity.selectingTab = false;
        }
    }

    public static boolean isAppHost(String host) {
        if (host == null) return false;
        String lowerHost = host.toLowerCase(Locale.ROOT);
        return lowerHost.equals(HOST) || lowerHost.equals("www." + HOST);
    }

    /**
     * Reads the asset in 4096-byte chunks and decodes it as UTF-8. A missing asset or a read error
     * yields an empty string rather than an exception.
     */
    public final String readAsset(String name) {
        try (InputStream is = getAssets().open(name)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] t = new byte[4096];
            int n;
            while ((n = is.read(t)) > 0) buf.write(t, 0, n);
            return buf.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * For a cookie header such as a=1; dw_lang="en", each pair is trimmed, and the quotes are
     * stripped from the value, giving "en". If the name appears more than once, the last one wins.
     */
    public final void applyLocaleFromCookie() {
        CookieManager cm = CookieManager.getInstance();
        String cookies = cm.getCookie("https://storybook.example");
        String lang = null;
        if (cookies != null) {
            for (String pair : cookies.split(";")) {
                pair = pair.trim();
                if (pair.startsWith("dw_lang=")) {
                    lang = pair.substring("dw_lang=".length()).replace("\"", "");
                }
            }
        }
        // Builds a separate Resources for the new locale and retitles the menu and the splash
        // texts from it. The activity's own configuration is not changed.
        if (lang != null && !lang.equals(this.currentLang)) {
            this.currentLang = lang;
            Configuration config = new Configuration(getResources().getConfiguration());
            config.setLocale(Locale.forLanguageTag(lang));
            Context ctx = createConfigurationContext(config);
            this.localizedResources = ctx.getResources();
            Menu menu = this.bottomNav.getMenu();
            menu.findItem(R.id.nav_home).setTitle(this.localizedResources.getString(R.string.nav_home));
            menu.findItem(R.id.nav_books).setTitle(this.localizedResources.getString(R.string.nav_books));
            menu.findItem(R.id.nav_videos).setTitle(this.localizedResources.getString(R.string.nav_videos));
            menu.findItem(R.id.nav_characters).setTitle(this.localizedResources.getString(R.string.nav_characters));
            menu.findItem(R.id.nav_profile).setTitle(this.localizedResources.getString(R.string.nav_profile));
            ((TextView) findViewById(R.id.splashTagline)).setText(this.localizedResources.getString(R.string.setup_title));
            ((TextView) findViewById(R.id.splashDesc)).setText(this.localizedResources.getString(R.string.setup_desc));
            ((Button) findViewById(R.id.retry_button)).setText(this.localizedResources.getString(R.string.retry));
            ((TextView) findViewById(R.id.splashPanelOne)).setText(this.localizedResources.getString(R.string.splash_panel_one));
            ((TextView) findViewById(R.id.splashPanelTwo)).setText(this.localizedResources.getString(R.string.splash_panel_two));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Install the splash screen, then lay the window out edge to edge
        SplashScreen.installSplashScreen(this);
        // The splash screen library needs installSplashScreen before super.onCreate.
        super.onCreate(savedInstanceState);
        // With the decor no longer fitting system windows, content draws under the bars; the
        // insets listener set on root below supplies the spacing.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);

        this.webView = findViewById(R.id.web_view);
        this.swipeRefresh = findViewById(R.id.swipe_refresh);
        this.progressBar = findViewById(R.id.progress_bar);
        this.splashOverlay = findViewById(R.id.setup_screen);
        this.bottomNav = findViewById(R.id.bottom_nav);
        this.videoContainer = findViewById(R.id.video_container);
        View retryButton = findViewById(R.id.retry_button);
        this.splashScreen = findViewById(R.id.splash_screen);
        View root = findViewById(R.id.root_layout);
        Window window = getWindow();
        Holder noBarsStrategy = new Holder(root);
        BarsController controller;
        // API 30 and up drives the bars through the window's insets controller; older versions use
        // the legacy controller on the window.
        if (Build.VERSION.SDK_INT >= 30) {
            BarsControllerApi30 controller30 = new BarsControllerApi30(window.getInsetsController(), noBarsStrategy);
            controller30.window = window;
            controller = controller30;
        } else {
            controller = new BarsControllerLegacy(window, noBarsStrategy);
        }
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);

        ViewCompat.setOnApplyWindowInsetsListener(root, new ActivityCallbacks(this));

        WebSettings ws = this.webView.getSettings();
        // Script and DOM storage are on; media needs a user gesture, mixed content is blocked and
        // file access is off.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setAllowFileAccess(false);
        // Appends an app marker to the default user agent, so requests from this WebView carry it.
        ws.setUserAgentString(ws.getUserAgentString() + " ParalelnyiSvitApp/1.4");
        this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);

        String css = readAsset("app.css");
        String js = readAsset("app.js");
        // The wrapper returns early if there is no root element or it already has the in-app
        // class. Otherwise it adds the class and appends a style element holding the CSS, which
        // JSONObject.quote turns into an escaped JavaScript string literal. app.js is concatenated
        // after the wrapper, so it runs outside that guard.
        this.injectedScript = "(function(){var d=document.documentElement;if(!d||d.classList.contains('in-app'))return;d.classList.add('in-app');var s=document.createElement('style');s.id='dw-app-style';s.textContent="
                + JSONObject.quote(css) + ";d.appendChild(s);})();\n" + js;
        // Run the app stylesheet and script before any page script on the site's origins
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Only the exact https origins of the host and its www variant get the script. When
            // the feature is unsupported, documentStartScriptInstalled stays false.
            HashSet<String> rules = new HashSet<>();
            rules.add("https://" + HOST);
            rules.add("https://www." + HOST);
            WebViewCompat.addDocumentStartJavaScript(this.webView, this.injectedScript, rules);
            this.documentStartScriptInstalled = true;
        }

        CookieManager cm = CookieManager.getInstance();
        // First-party cookies, including the language cookie read below, are accepted; third-party
        // cookies are refused for this WebView.
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(this.webView, false);
        this.webView.setWebViewClient(new WebClient(this));
        this.webView.setWebChromeClient(new ChromeClient(this));
        this.webView.setDownloadListener(new DownloadHandler(this));

        this.bottomNav.setOnItemSelectedListener(new ActivityCallbacks(this));
        this.bottomNav.setOnItemReselectedListener(new ActivityCallbacks(this));

        // Register the activity result launcher while the lifecycle is still before STARTED
        ActivityCallbacks cb = new ActivityCallbacks(this);
        // The launcher is created here because result registration must happen before the activity
        // reaches STARTED.
        this.activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), cb);

        this.swipeRefresh.setColorSchemeResources(R.color.accent_red);
        this.swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.bg_card);
        this.swipeRefresh.setOnChildScrollUpCallback(new ActivityCallbacks(this));
        this.swipeRefresh.setOnRefreshListener(new ActivityCallbacks(this));
        retryButton.setOnClickListener(new IndexedClickListener(3, this));
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedHolder(this));
        ConnectivityManager cmManager = getSystemService(ConnectivityManager.class);
        if (cmManager != null) {
            // Skipped if the service is unavailable; onDestroy tolerates the callback never having
            // been registered.
            cmManager.registerDefaultNetworkCallback(this.networkCallback);
        }
        // Must run after bottomNav and the content view exist, since it retitles menu items and
        // splash views.
        applyLocaleFromCookie();

        // restoreState returns non-null on success. The splash is then hidden at once, and the
        // early return also skips handleIntent, so the restored page stays instead of reloading.
        if (savedInstanceState != null && this.webView.restoreState(savedInstanceState) != null) {
            this.splashScreen.setVisibility(View.GONE);
            return;
        } else {
            this.splashStartTime = SystemClock.uptimeMillis();
            float dp = getResources().getDisplayMetrics().density;
            View sym = findViewById(R.id.splash_symbol);
            View glow = findViewById(R.id.splash_glow);
            View[] panels = {
                findViewById(R.id.splashPanelOne),
                findViewById(R.id.splashPanelTwo),
                findViewById(R.id.splashPanelThree)
            };
            sym.setAlpha(0f);
            sym.setScaleX(0.82f);
            sym.setScaleY(0.82f);
            // The symbol grows from 82% to full size over 700 ms, and the overshoot briefly
            // carries it past 100%.
            sym.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(700)
                    .setInterpolator(new OvershootInterpolator(1.4f)).start();
            int delay = 0;
            for (View panel : panels) {
                panel.setAlpha(0f);
                panel.setTranslationY(14f * dp);
                // Start delays step by 150 ms from 350 ms, giving 350, 500 and 650 ms. Each panel
                // rises from 14 dp below, which is 42 px at density 3.
                panel.animate().alpha(1f).translationY(0f)
                        .setStartDelay(delay++ * 150L + 350).setDuration(500)
                        .setInterpolator(new DecelerateInterpolator()).start();
            }
            ObjectAnimator sway = ObjectAnimator.ofFloat(sym, View.TRANSLATION_Y, 0f, -9f * dp);
            // The sway starts 700 ms in, once the symbol's entrance has finished, then rises 9 dp
            // and falls back every 4400 ms.
            configureAnimator(sway, 2200, 700);
            sway.start();
            this.splashAnimators.add(sway);
            AnimatorSet glowSet = new AnimatorSet();
            ObjectAnimator alpha = ObjectAnimator.ofFloat(glow, View.ALPHA, 0.55f, 1f);
            configureAnimator(alpha, 2200, 0);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(glow, View.SCALE_X, 0.92f, 1.06f);
            configureAnimator(scaleX, 2200, 0);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(glow, View.SCALE_Y, 0.92f, 1.06f);
            configureAnimator(scaleY, 2200, 0);
            glowSet.playTogether(alpha, scaleX, scaleY);
            glowSet.start();
            this.splashAnimators.add(glowSet);
            ViewGroup accentRow = findViewById(R.id.splashAccentRow);
            for (int i = 0; i < accentRow.getChildCount(); i++) {
                View accent = accentRow.getChildAt(i);
                AnimatorSet accentSet = new AnimatorSet();
                ObjectAnimator ga = ObjectAnimator.ofFloat(accent, View.ALPHA, 0f, 1f);
                // Durations differ by child so the accents drift out of step: child 2 runs 1240 ms
                // per leg and starts 600 ms late.
                long accentDuration = 900 + i * 170L;
                configureAnimator(ga, accentDuration, 0);
                ObjectAnimator gsx = ObjectAnimator.ofFloat(accent, View.SCALE_X, 0.4f, 1.1f);
                configureAnimator(gsx, accentDuration, 0);
                ObjectAnimator gsy = ObjectAnimator.ofFloat(accent, View.SCALE_Y, 0.4f, 1.1f);
                configureAnimator(gsy, accentDuration, 0);
                ObjectAnimator rot = ObjectAnimator.ofFloat(accent, View.ROTATION, 0f, 45f);
                configureAnimator(rot, accentDuration, 0);
                accentSet.playTogether(ga, gsx, gsy, rot);
                accentSet.setStartDelay(i * 300L);
                accentSet.start();
                this.splashAnimators.add(accentSet);
            }
            // Posts the same runnable kind that hideSplash reschedules, 12000 ms after creation.
            this.splashScreen.postDelayed(new MainActivityRunnable(this, 0), 12000);
        }

        handleIntent(getIntent());
    }

    /**
     * A deep link to the site's host loads directly. Other data, or no data, falls through to the
     * default start page.
     */
    public final void handleIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data != null && isAppHost(data.getHost())) {
            this.webView.loadUrl(data.toString());
            return;
        }

        String lang = null;
        String cookies = CookieManager.getInstance().getCookie("https://storybook.example");
        // With a language cookie present, the bare root is loaded. Otherwise the device language
        // picks uk, en, fr or de, and anything else falls back to uk, so a device set to "pl"
        // loads ?lang=uk.
        if (cookies != null && cookies.contains("dw_lang=")) {
            this.webView.loadUrl("https://storybook.example/");
        } else {
            String locale = Locale.getDefault().getLanguage();
            switch (locale) {
                case "uk":
                case "en":
                case "fr":
                case "de":
                    lang = locale;
                    break;
                default:
                    lang = "uk";
            }
            this.webView.loadUrl("https://storybook.example/?lang=" + lang);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Keeps the WebView's timers and media in step with the activity lifecycle.
        this.webView.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.webView.onPause();
        // Writes cookies, including the language cookie, to persistent storage while the app may
        // still be killed in the background.
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores WebView history in the bundle, which feeds the restore branch of onCreate.
        this.webView.saveState(outState);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the newest one. Intents without data
        // leave the current page as it is.
        setIntent(intent);
        if (intent.getData() != null) handleIntent(intent);
    }

    // Keeps the splash on screen for at least 1.8 seconds before fading it out
    public final void hideSplash() {
        // Returns if the splash is already gone or fading. Called 500 ms after start, remaining is
        // 1300, and the runnable is posted again for then.
        if (this.splashScreen.getVisibility() != View.VISIBLE || this.splashHiding) return;
        long elapsed = SystemClock.uptimeMillis() - this.splashStartTime;
        long remaining = 1800 - elapsed;
        if (remaining > 0) {
            this.splashScreen.postDelayed(new MainActivityRunnable(this, 0), remaining);
        } else {
            // The fade takes 450 ms to alpha 0 while growing to 104%, then runs the runnable with
            // index 1 at the end.
            this.splashHiding = true;
            this.splashScreen.animate().alpha(0f).scaleX(1.04f).scaleY(1.04f)
                    .setDuration(450).setInterpolator(new AccelerateInterpolator())
                    .withEndAction(new MainActivityRunnable(this, 1)).start();
        }
    }

    public final void openInBrowser(Uri uri) {
        try {
            // The BROWSABLE category limits matches to activities that accept links from a
            // browser. With no handler installed, nothing happens.
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {}
    }

    public static void hideCustomView(MainActivity ac) {
        // With no custom view showing, the method returns at once, so repeated calls do nothing.
        if (ac.customView == null) return;
        ac.videoContainer.removeView(ac.customView);
        ac.videoContainer.setVisibility(View.GONE);
        ac.customView = null;
        Window window = ac.getWindow();
        Holder noBarsStrategy = new Holder(ac.videoContainer);
        BarsController controller;
        if (Build.VERSION.SDK_INT >= 30) {
            BarsControllerApi30 controller30 = new BarsControllerApi30(window.getInsetsController(), noBarsStrategy);
            controller30.window = window;
            controller = controller30;
        } else {
            controller = new BarsControllerLegacy(window, noBarsStrategy);
        }
        // Shows the system bars again after full-screen playback.
        controller.showBars(WindowInsetsCompat.Type.systemBars());
        // Notifies the WebChromeClient once, then clears the callback so it is not reused.
        if (ac.customViewCallback != null) ac.customViewCallback.onCustomViewHidden();
        ac.customViewCallback = null;
        // Asks the root to reapply insets so its spacing is recomputed with the bars visible.
        InsetsDispatcher.requestApplyInsets(ac.findViewById(R.id.root_layout));
    }

    @Override
    public final void onDestroy() {
        ConnectivityManager cmManager = getSystemService(ConnectivityManager.class);
        if (cmManager != null) {
            try {
                // unregisterNetworkCallback throws IllegalArgumentException for a callback that is
                // not registered, which is caught and ignored.
                cmManager.unregisterNetworkCallback(this.networkCallback);
            } catch (IllegalArgumentException ignored) {}
        }
        if (this.webView != null) {
            // Loading is stopped and the WebView destroyed before super.onDestroy.
            this.webView.stopLoading();
            this.webView.destroy();
        }
        super.onDestroy();
    }
}
