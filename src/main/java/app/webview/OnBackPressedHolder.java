package app.webview;

import androidx.activity.D;
import androidx.fragment.app.F_2;

import com.beltatix.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class OnBackPressedHolder {
    public final CopyOnWriteArrayList callbacks;
    public Object owner;
    public D backCallback;
    public int type;  public boolean enabled;

    /**
     * Type 0 holds an activity and starts enabled, while type 1 holds F_2 and starts disabled. The
     * copy-on-write list allows changes during iteration.
     */
    public OnBackPressedHolder(boolean enabled) {
        this.enabled = enabled;
        this.callbacks = new CopyOnWriteArrayList<>();
    }

    public OnBackPressedHolder(MainActivity activity) {
        this(true);
        this.type = 0;
        this.owner = activity;
    }

    public OnBackPressedHolder(F_2 host) {
        this(false);
        this.type = 1;
        this.owner = host;
    }
}
