/*
 * Robolectric tests of the activity's controls: bottom tabs, pull to refresh, the back button,
 * full-screen video, the file chooser and window insets. Each test launches through Start.launch.
 * The WebView's clients are reached through the shadow WebView, and their callbacks are called
 * directly in place of a real page.
 */
package com.beltatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.webview.OnBackPressedHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private static final String HOME = "https://storybook.example";

    /**
     * Returns the WebChromeClient the activity installed, read back from the shadow WebView.
     */
    static WebChromeClient chrome(MainActivity activity) {
        return WebJobsTest.web(activity).getWebChromeClient();
    }

    /**
     * A minimal image chooser request in open mode. createIntent yields the intent that gets
     * started; the other methods return fixed values.
     */
    static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
    }

    @Test
    public void tabsLoadTheirPagesAndReselectReloads() {
        MainActivity activity = Start.launch("");
        activity.bottomNav.setSelectedItemId(R.id.nav_books);
        assertEquals(R.id.nav_books, activity.bottomNav.getSelectedItemId());
        assertEquals(HOME + "/books", WebJobsTest.web(activity).getLastLoadedUrl());
        // After leaving the tab's page, selecting the same tab again loads books afresh rather
        // than staying on the reader page.
        activity.webView.loadUrl(HOME + "/read/4");
        activity.bottomNav.setSelectedItemId(R.id.nav_books);
        assertEquals(HOME + "/books", WebJobsTest.web(activity).getLastLoadedUrl());
        // The home tab loads the bare home page, with no language parameter.
        activity.bottomNav.setSelectedItemId(R.id.nav_home);
        assertEquals(HOME + "/", WebJobsTest.web(activity).getLastLoadedUrl());
    }

    /** Drags a finger down the page and lets the spinner settle. */
    static void pull(MainActivity activity) {
        // One down, two moves and an up, 20 ms apart at x 100, with y at 50, 250, 400 and 550, so
        // the finger travels 500 px. The 1000 ms of frames afterwards lets the spinner's
        // animations run.
        long t = SystemClock.uptimeMillis();
        int[] moves = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < moves.length; i++) {
            activity.swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, moves[i], 100, i == 0 ? 50 : 100 + i * 150, 0));
        }
        WebJobsTest.advance(1000);
    }

    @Test
    public void pullRefreshesOnlyAtPageTop() {
        MainActivity activity = Start.launch("");
        // Scrolled 300 px down, the pull must go to the page and not start a refresh.
        activity.webView.scrollTo(0, 300);
        pull(activity);
        assertFalse(activity.swipeRefresh.isRefreshing());
        activity.webView.scrollTo(0, 0);
        pull(activity);
        assertTrue(activity.swipeRefresh.isRefreshing());
        // The spinner's settle animation hands the pull to the listener when drawn, and Robolectric
        // draws nothing, so the listener the activity registered is called as that animation would.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(activity.swipeRefresh, "mListener");
        listener.onRefresh();
        assertEquals(1, WebJobsTest.web(activity).getReloadInvocations());
    }

    @Test
    public void backLeavesVideoThenGoesBackThenClosesOnSecondPress() {
        MainActivity activity = Start.launch("");
        List<Boolean> hidden = new ArrayList<>();
        // While a video is full screen, the first back press only leaves it: customView is cleared
        // and the page's hide callback runs once.
        chrome(activity).onShowCustomView(new View(activity), () -> hidden.add(true));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(activity.customView);
        assertEquals(1, hidden.size());

        // With history, back goes back in the WebView instead of closing.
        WebJobsTest.web(activity).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, WebJobsTest.web(activity).getGoBackInvocations());

        WebJobsTest.web(activity).setCanGoBack(false);
        // Waiting 2.5 s keeps the earlier presses from pairing with the next one.
        WebJobsTest.advance(2500);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With no history, the first press only arms closing. A second press 2.1 s later is too
        // late and arms it again, and a third press 1 s after that closes, so the window lies
        // between 1 s and 2.1 s.
        assertFalse(activity.isFinishing());
        WebJobsTest.advance(2100);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        WebJobsTest.advance(1000);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fragmentManagerHolderPopsItsBackStack() {
        MainActivity activity = Start.launch("");
        FragmentManager manager = activity.getSupportFragmentManager();
        manager.beginTransaction().add(new Fragment(), "page").addToBackStack(null).commit();
        manager.executePendingTransactions();
        // The holder starts disabled, yet calling handleOnBackPressed directly still pops the
        // stack, here from one entry to none.
        OnBackPressedHolder holder = new OnBackPressedHolder(manager);
        assertFalse(holder.isEnabled());
        holder.handleOnBackPressed();
        assertEquals(0, manager.getBackStackEntryCount());
    }

    @Test
    public void fullScreenVideoShowsOnceAndHidesOnce() {
        MainActivity activity = Start.launch("");
        View video = new View(activity);
        List<String> told = new ArrayList<>();
        chrome(activity).onShowCustomView(video, () -> told.add("first"));
        assertSame(video, activity.videoContainer.getChildAt(0));
        assertEquals(View.VISIBLE, activity.videoContainer.getVisibility());
        // A second video while one shows is refused: its callback runs at once, and the container
        // keeps only the first view.
        chrome(activity).onShowCustomView(new View(activity), () -> told.add("second"));
        assertEquals(List.of("second"), told);
        assertEquals(1, activity.videoContainer.getChildCount());

        // Only the first hide ends the video and calls its callback; the second hide finds nothing
        // to end.
        chrome(activity).onHideCustomView();
        chrome(activity).onHideCustomView();
        assertEquals(List.of("second", "first"), told);
        assertEquals(0, activity.videoContainer.getChildCount());
        assertEquals(View.GONE, activity.videoContainer.getVisibility());
    }

    /**
     * FileChooserParams.parseResult asks the phone's WebView, which Robolectric lacks: this one
     * parses a chosen file as it does, until the test ends.
     */
    static void installWebView() {
        // Every Statics call is answered as a chooser result. Args 0 and 1 are the result code and
        // the intent, and the answer holds the intent's data only on RESULT_OK with an intent;
        // otherwise it is null.
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                WebViewFactoryProvider.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK && args[1] != null
                        ? new Uri[] {((Intent) args[1]).getData()} : null);
        // The provider proxy returns the statics for any method, so WebView's static helpers reach
        // them.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                WebViewFactoryProvider.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
                (proxy, method, args) -> statics));
    }

    @After
    public void removeWebView() {
        // Clears the static provider so that no later test sees this proxy.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }

    @Test
    public void fileChooserResultReachesThePageOnce() {
        MainActivity activity = Start.launch("");
        installWebView();
        List<Uri[]> earlier = new ArrayList<>();
        List<Uri[]> chosen = new ArrayList<>();
        assertTrue(chrome(activity).onShowFileChooser(activity.webView, earlier::add, chooser()));
        // Opening a second chooser while one waits answers the first callback with null, exactly
        // once.
        assertTrue(chrome(activity).onShowFileChooser(activity.webView, chosen::add, chooser()));
        assertEquals(1, earlier.size());
        assertNull(earlier.get(0));

        ShadowActivity shadow = shadowOf(activity);
        Intent launched = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, launched.getAction());
        Uri picture = Uri.parse("content://pictures/1");
        // The picked image comes back through the activity result and reaches only the newest
        // callback, after which the stored callback is cleared.
        shadow.receiveResult(launched, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[] {picture}, chosen.get(0));
        assertNull(activity.filePathCallback);
        assertEquals(1, earlier.size());
    }

    @Test
    public void fileChooserWithoutChooserAppReturnsFalse() {
        MainActivity activity = Start.launch("");
        // With activity checking on, starting an intent that nothing handles fails, as it would
        // with no chooser app. The chrome client then reports false and keeps no callback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ValueCallback<Uri[]> callback = uris -> { };
        assertFalse(chrome(activity).onShowFileChooser(activity.webView, callback, chooser()));
        assertNull(activity.filePathCallback);
    }

    @Test
    public void insetsPadRootAndKeyboardOrVideoHidesTabs() {
        MainActivity activity = Start.launch("");
        View root = activity.findViewById(R.id.root_layout);
        WindowInsetsCompat bars = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 40)).build();
        // System bars of 60 px at the top and 40 px at the bottom pad the root only at the top;
        // its bottom padding stays 0.
        ViewCompat.dispatchApplyWindowInsets(root, bars);
        assertEquals(60, root.getPaddingTop());
        assertEquals(0, root.getPaddingBottom());
        assertEquals(View.VISIBLE, activity.bottomNav.getVisibility());

        WindowInsetsCompat keyboard = new WindowInsetsCompat.Builder(bars)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 700))
                .setVisible(WindowInsetsCompat.Type.ime(), true).build();
        // A visible 700 px keyboard pads the root's bottom by that much and hides the tab bar.
        ViewCompat.dispatchApplyWindowInsets(root, keyboard);
        assertEquals(700, root.getPaddingBottom());
        assertEquals(View.GONE, activity.bottomNav.getVisibility());

        chrome(activity).onShowCustomView(new View(activity), () -> { });
        // While a video is full screen, the same bar insets leave the top unpadded, and the tab
        // bar stays hidden.
        ViewCompat.dispatchApplyWindowInsets(root, bars);
        assertEquals(0, root.getPaddingTop());
        assertEquals(View.GONE, activity.bottomNav.getVisibility());
    }
}
