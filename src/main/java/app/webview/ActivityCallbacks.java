/*
 * Gathers the main activity's listener callbacks in one object. File-chooser results go to the
 * pending WebView callback, and window insets set padding and bottom navigation visibility. Tab
 * selections load pages over https, and pull to refresh reloads the WebView.
 */
package app.webview;

import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltatix.app.MainActivity;

import navigation.ItemReselectedListener;
import navigation.ItemSelectedListener;

import refresh.RefreshListener;
import refresh.ScrollUpCallback;

import result.ResultCallback;
import result.ResultData;

import viewsupport.InsetsListener;
import viewsupport.InsetsSnapshot;

public final class ActivityCallbacks implements ResultCallback, ItemSelectedListener,
        ItemReselectedListener, ScrollUpCallback, RefreshListener, InsetsListener {
    public final MainActivity activity;

    public ActivityCallbacks(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onResult(Object obj) {
        ResultData resultData = (ResultData) obj;
        // The callback is cleared after use so a result reaches the page only once and a later
        // chooser starts fresh.
        if (this.activity.filePathCallback != null) {
            this.activity.filePathCallback.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultData.resultCode, resultData.data));
            this.activity.filePathCallback = null;
        }
    }

    @Override
    public InsetsSnapshot onApplyInsets(View view, InsetsSnapshot insets) {
        Insets systemInsets = insets.impl.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        boolean imeVisible = insets.impl.isVisible(WindowInsetsCompat.Type.ime());
        int imeBottom = insets.impl.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        // The bottom navigation hides while the keyboard is up or a full-screen custom view is
        // shown.
        this.activity.bottomNav.setVisibility(
                !imeVisible && this.activity.customView == null ? View.VISIBLE : View.GONE);
        // Top padding is dropped during a custom view so video can use the full height. Bottom
        // padding is the keyboard height while it is visible, for example 800 px, and zero
        // otherwise.
        view.setPadding(systemInsets.left, this.activity.customView != null ? 0 : systemInsets.top,
                systemInsets.right, imeVisible ? imeBottom : 0);
        // The insets are returned as received, so child views still get them.
        return insets;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // A selection made by selectTabForUrl follows the page already, so it does not navigate.
        if (!this.activity.selectingTab) {
            this.activity.webView.loadUrl("https://" + MainActivity.HOST + MainActivity.pathForMenuItem(item.getItemId()));
        }
        return true;
    }

    @Override
    public void onNavigationItemReselected(MenuItem item) {
        // Reselecting a tab loads its page afresh.
        onNavigationItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Reload repeats the current page; the refresh spinner is stopped in
        // WebClient.onPageFinished or onReceivedError.
        this.activity.webView.reload();
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        // The pull to refresh starts only while the page is at its top.
        return this.activity.webView.getScrollY() > 0;
    }
}
