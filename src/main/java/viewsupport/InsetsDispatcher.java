/*
 * A stateless static forwarder to ViewCompat.requestApplyInsets.
 */
package viewsupport;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class InsetsDispatcher {
    /**
     * Asks for the window insets to be dispatched again, so inset listeners run with the current
     * state.
     */
    public static void requestApplyInsets(View view) {
        ViewCompat.requestApplyInsets(view);
    }
}
