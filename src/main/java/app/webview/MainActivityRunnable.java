/*
 * Runs one of two splash steps for the activity. Mode 0 calls hideSplash, while any other mode
 * removes the splash view at once and cancels every running splash animator.
 */
package app.webview;

import android.animation.Animator;
import android.view.View;

import com.beltatix.app.MainActivity;

import java.util.ArrayList;

public final class MainActivityRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            activity.hideSplash();
            return;
        }
        activity.splashScreen.setVisibility(View.GONE);
        ArrayList arrayList = activity.splashAnimators;
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            Object obj = arrayList.get(i);
            i++;
            ((Animator) obj).cancel();
        }
        // Clearing the list afterward keeps later passes from cancelling the same animators again.
        arrayList.clear();
    }
}
