/*
 * Connects WebView page events to the main activity's views. Load progress drives the progress
 * bar, and full-screen requests move the supplied view into the video container with the system
 * bars hidden. File chooser requests launch an activity and park the WebView callback on the
 * activity until a result arrives.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import bars.BarsController;

import com.beltatix.app.MainActivity;
import com.beltatix.app.R;

import support.Holder;

import viewsupport.BarsControllerApi30;
import viewsupport.BarsControllerLegacy;
import viewsupport.InsetsDispatcher;

public final class ChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onHideCustomView() {
        MainActivity.hideCustomView(this.activity);
    }

    @Override
    public final void onProgressChanged(WebView webView, int newProgress) {
        // The bar stays visible below 100 and is hidden once the page reports completion.
        this.activity.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        this.activity.progressBar.setProgressCompat(newProgress, true);
    }

    @Override
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        // Only one custom view is shown at a time; a second request is answered as hidden straight
        // away.
        if (this.activity.customView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }
        // Stored on the activity so hideCustomView, back handling and the insets listener can see
        // that full screen is active.
        this.activity.customView = view;
        this.activity.customViewCallback = customViewCallback;
        this.activity.videoContainer.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.activity.videoContainer.setVisibility(View.VISIBLE);
        Window window = this.activity.getWindow();
        Holder noBarsStrategy = new Holder(this.activity.videoContainer);
        BarsController controller;
        // API 30 and later use the window's WindowInsetsController; older releases take the legacy
        // path.
        if (Build.VERSION.SDK_INT >= 30) {
            BarsControllerApi30 api30Controller = new BarsControllerApi30(window.getInsetsController(), noBarsStrategy);
            controller = api30Controller;
            api30Controller.window = window;
        } else {
            controller = new BarsControllerLegacy(window, noBarsStrategy);
        }
        controller.hideBars();
        controller.applyBehavior();
        // Asking for insets again reruns the insets listener with customView set, which hides the
        // bottom navigation and drops the top padding.
        InsetsDispatcher.requestApplyInsets(this.activity.findViewById(R.id.bottom_nav));
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback,
                                           WebChromeClient.FileChooserParams fileChooserParams) {
        ValueCallback valueCallback2 = this.activity.filePathCallback;
        // An earlier unanswered request gets null, so it ends with no files before the new
        // callback replaces it.
        if (valueCallback2 != null) {
            valueCallback2.onReceiveValue(null);
        }
        this.activity.filePathCallback = valueCallback;
        try {
            this.activity.activityResultLauncher.launch(fileChooserParams.createIntent());
            return true;
        } catch (ActivityNotFoundException e) {
            // With no app to handle the chooser intent the callback is cleared, and false tells
            // WebView this client will not answer it.
            this.activity.filePathCallback = null;
            return false;
        }
    }
}
