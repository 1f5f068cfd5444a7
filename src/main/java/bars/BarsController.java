/*
 * Wraps one WindowInsetsControllerCompat and forwards each call to it. Subclasses only choose how
 * that compat controller is built, either from the window's own insets controller or from a window
 * and a view. hideBars always hides status and navigation bars together, while showBars takes any
 * inset type mask.
 */
package bars;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Shows and hides the system bars and sets their look through the library's insets controller.
 */
public abstract class BarsController {
    public final WindowInsetsControllerCompat compat;

    protected BarsController(WindowInsetsControllerCompat compat) {
        this.compat = compat;
    }

    public final void hideBars() {
        this.compat.hide(WindowInsetsCompat.Type.systemBars());
    }

    public final void showBars(int types) {
        this.compat.show(types);
    }

    // A swipe from the edge brings hidden bars back for a moment.
    public final void applyBehavior() {
        this.compat.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public final void setAppearanceLightStatusBars(boolean light) {
        // Passing true asks for dark status bar icons that read on a light background.
        this.compat.setAppearanceLightStatusBars(light);
    }

    public final void setAppearanceLightNavigationBars(boolean light) {
        this.compat.setAppearanceLightNavigationBars(light);
    }
}
