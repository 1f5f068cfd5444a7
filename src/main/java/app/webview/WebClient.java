/*
 * Decides which navigations stay inside the WebView and keeps the activity's views in step with
 * page loads. App-host http and https pages load in place. Intent links start a browsable activity
 * or fall back to a browser URL, and every other link opens outside. Page events also drive the
 * splash, error overlay, refresh spinner, selected tab, locale and cookie storage.
 */
package app.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltatix.app.MainActivity;

import java.util.Locale;

public final class WebClient extends WebViewClient {
    public final MainActivity activity;

    public WebClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onPageCommitVisible(WebView webView, String url) {
        // Skipped once documentStartScriptInstalled is set. The script runs only for app hosts, so other
        // sites never receive it.
        if (!this.activity.documentStartScriptInstalled) {
            String host = Uri.parse(url).getHost();
            if (MainActivity.isAppHost(host)) {
                webView.evaluateJavascript(this.activity.injectedScript, null);
            }
        }
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        // Flushing at the end of each load writes cookies to persistent storage so they outlast
        // the process.
        this.activity.swipeRefresh.setRefreshing(false);
        this.activity.hideSplash();
        MainActivity.selectTabForUrl(this.activity, url);
        this.activity.applyLocaleFromCookie();
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        // A new load hides the error overlay that onReceivedError shows.
        this.activity.splashOverlay.setVisibility(View.GONE);
        MainActivity.selectTabForUrl(this.activity, url);
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest,
                                      WebResourceError webResourceError) {
        // Only failures of the main page show the overlay; failed subresources are ignored. The
        // failed URL is kept in pendingUrl.
        if (webResourceRequest.isForMainFrame()) {
            this.activity.pendingUrl = webResourceRequest.getUrl().toString();
            this.activity.swipeRefresh.setRefreshing(false);
            this.activity.splashOverlay.setVisibility(View.VISIBLE);
            this.activity.hideSplash();
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url = webResourceRequest.getUrl();
        MainActivity activity = this.activity;
        // A missing scheme counts as empty and ends up in openInBrowser.
        String lowerCase = url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.ROOT);
        if ((lowerCase.equals("https") || lowerCase.equals("http"))
                && MainActivity.isAppHost(url.getHost())) {
            return false;
        }
        if (lowerCase.equals("intent")) {
            try {
                // Flag 1 is Intent.URI_INTENT_SCHEME. The added BROWSABLE category and the cleared
                // component and selector limit the target to activities that accept browsable
                // links, rather than one the page names directly.
                Intent uri = Intent.parseUri(url.toString(), 1);
                uri.addCategory("android.intent.category.BROWSABLE");
                uri.setComponent(null);
                uri.setSelector(null);
                activity.startActivity(uri);
            } catch (Exception e) {
                // If parsing or starting fails, a browser_fallback_url extra opens instead when
                // present; otherwise the link does nothing.
                try {
                    String stringExtra = Intent.parseUri(url.toString(), 1).getStringExtra("browser_fallback_url");
                    if (stringExtra != null) {
                        activity.openInBrowser(Uri.parse(stringExtra));
                    }
                } catch (Exception e2) {
                }
            }
        } else {
            activity.openInBrowser(url);
        }
        // True stops the WebView from loading the URL itself.
        return true;
    }
}
