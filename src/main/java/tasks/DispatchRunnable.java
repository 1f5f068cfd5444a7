/*
 * A Runnable built with a mode and a NetworkAvailabilityCallback. run ignores the mode and reads
 * the callback's activity, so a returning network never reloads a page that is showing normally.
 */
package tasks;

import android.view.View;

import app.webview.NetworkAvailabilityCallback;

import com.beltatix.app.MainActivity;
import com.beltatix.app.R;

public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final NetworkAvailabilityCallback callback;

    public DispatchRunnable(int mode, NetworkAvailabilityCallback callback) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Mode 4: the network is back. While the offline screen shows, retry as its button does.
        MainActivity activity = this.callback.activity;
        if (activity.splashOverlay.getVisibility() == View.VISIBLE) {
            // performClick goes through the button's own listener, so the retry logic stays in one
            // place.
            activity.findViewById(R.id.retry_button).performClick();
        }
    }
}
