/*
 * Wraps a WindowInsetsCompat unchanged; InsetsListener takes impl back out of whatever snapshot is
 * returned.
 */
package viewsupport;

import androidx.core.view.WindowInsetsCompat;

/**
 * The window insets handed to an InsetsListener.
 */
public final class InsetsSnapshot {
    public final WindowInsetsCompat impl;

    public InsetsSnapshot(WindowInsetsCompat impl) {
        this.impl = impl;
    }
}
