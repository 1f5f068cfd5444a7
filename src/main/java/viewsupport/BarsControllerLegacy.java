/*
 * Builds the compat controller from a window and the view stored in a Holder.
 */
package viewsupport;

import android.view.View;
import android.view.Window;

import bars.BarsController;

import androidx.core.view.WindowInsetsControllerCompat;

import support.Holder;

/**
 * The bars controller before API 30, working through the window and the held view.
 */
public final class BarsControllerLegacy extends BarsController {
    public BarsControllerLegacy(Window window, Holder view) {
        // The holder's target must be a View, or this cast throws.
        super(new WindowInsetsControllerCompat(window, (View) view.target));
    }
}
