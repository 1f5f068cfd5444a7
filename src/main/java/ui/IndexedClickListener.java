/*
 * A click listener that carries an index and the activity. onClick ignores the index, hides the
 * overlay and then loads pendingUrl.
 */
package ui;

import android.view.View;

import com.beltatix.app.MainActivity;

public final class IndexedClickListener implements View.OnClickListener {
    public final int index;
    public final MainActivity activity;

    public IndexedClickListener(int index, MainActivity activity) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Index 3 is the offline screen's retry: it hides the screen and loads the failed URL again.
        this.activity.splashOverlay.setVisibility(View.GONE);
        // pendingUrl is loaded, not the WebView's current URL, so a page that was replaced after
        // the error still gets retried.
        this.activity.webView.loadUrl(this.activity.pendingUrl);
    }
}
