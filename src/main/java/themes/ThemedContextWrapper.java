/*
 * A ContextThemeWrapper that also stores its overlay id, so a caller can tell that a context
 * already carries that overlay and skip wrapping it twice.
 */
package themes;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * A context wrapped in a theme overlay, remembering which overlay it holds.
 */
public final class ThemedContextWrapper extends ContextThemeWrapper {
    public final int themeResId;

    public ThemedContextWrapper(Context base, int themeResId) {
        super(base, themeResId);
        this.themeResId = themeResId;
    }
}
