/*
 * Builds the shared BarsController on top of the platform WindowInsetsController through the
 * library's converter, so every BarsController call reaches the window's own controller.
 */
package viewsupport;

import android.view.Window;
import android.view.WindowInsetsController;

import bars.BarsController;

import androidx.core.view.WindowInsetsControllerCompat;

import support.Holder;

/**
 * The bars controller for API 30 and later, driving the window's own insets controller.
 */
public final class BarsControllerApi30 extends BarsController {
    public Window window;

    public BarsControllerApi30(WindowInsetsController controller, Holder view) {
        super(WindowInsetsControllerCompat.toWindowInsetsControllerCompat(controller));
    }
}
