/*
 * When a network becomes available, hands a DispatchRunnable built from 4 and this callback to the
 * activity's runOnUiThread, since onAvailable can be called off the UI thread.
 */
package app.webview;

import android.net.ConnectivityManager;
import android.net.Network;

import com.beltatix.app.MainActivity;

import tasks.DispatchRunnable;

public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkAvailabilityCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onAvailable(Network network) {
        DispatchRunnable task = new DispatchRunnable(4, this);
        this.activity.runOnUiThread(task);
    }
}
