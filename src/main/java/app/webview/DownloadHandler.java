/*
 * Hands every WebView download to the activity's openInBrowser with the parsed URL; user agent,
 * content disposition, MIME type and length are ignored.
 */
package app.webview;

import android.net.Uri;
import android.webkit.DownloadListener;

import com.beltatix.app.MainActivity;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        MainActivity mainActivity = this.activity;
        mainActivity.openInBrowser(Uri.parse(url));
    }
}
