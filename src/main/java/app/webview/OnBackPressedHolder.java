package app.webview;

import android.os.SystemClock;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import com.beltatix.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class OnBackPressedHolder extends OnBackPressedCallback {
    public final CopyOnWriteArrayList callbacks;
    public Object owner;
    public Runnable backCallback;
    public int type;  public boolean enabled;

    /**
     * Type 0 holds an activity and starts enabled, type 1 a FragmentManager and starts disabled. The
     * copy-on-write list allows changes during iteration.
     */
    public OnBackPressedHolder(boolean enabled) {
        super(enabled);
        this.enabled = enabled;
        this.callbacks = new CopyOnWriteArrayList<>();
    }

    public OnBackPressedHolder(MainActivity activity) {
        this(true);
        this.type = 0;
        this.owner = activity;
    }

    public OnBackPressedHolder(FragmentManager host) {
        this(false);
        this.type = 1;
        this.owner = host;
    }

    @Override
    public void handleOnBackPressed() {
        if (this.type == 1) {
            ((FragmentManager) this.owner).popBackStackImmediate();
            return;
        }
        // Back leaves a full-screen video first, then goes back in the page. With no page to go back
        // to, the first press is only recorded, and a second press within 2 s closes the activity.
        MainActivity activity = (MainActivity) this.owner;
        long now = SystemClock.uptimeMillis();
        if (activity.customView != null) {
            MainActivity.hideCustomView(activity);
        } else if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else if (now - activity.lastBackPressTime < 2000) {
            activity.finish();
        } else {
            activity.lastBackPressTime = now;
        }
    }
}
