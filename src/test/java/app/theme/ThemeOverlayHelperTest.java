/*
 * Tests ThemeOverlayHelper.createThemedContext over the app theme. A materialThemeOverlay
 * attribute produces a ThemedContextWrapper, and a theme attribute layers over that overlay. A
 * context with no overlay, or already wrapped, comes back as it was. Each case reads colorSurface
 * to see which theme won.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.beltatix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import themes.ThemedContextWrapper;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlayHelperTest {
    static Context app() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        return context;
    }

    static AttributeSet attrs(int... pairs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addAttribute(pairs[i], "@style/" + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(pairs[i + 1]));
        }
        return builder.build();
    }

    static int surface(Context context) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so data holds the final color.
        context.getTheme().resolveAttribute(R.attr.colorSurface, value, true);
        return value.data;
    }

    @Test
    public void overlayWrapsContextAndThemeAttributeLayersOverIt() {
        int dark = R.style.ThemeOverlay_MaterialComponents_Dark;
        int light = R.style.ThemeOverlay_MaterialComponents_Light;
        // Both int arguments are 0 in every call here.
        Context themed = ThemeOverlayHelper.createThemedContext(app(), attrs(R.attr.materialThemeOverlay, dark), 0, 0);
        assertEquals(dark, ((ThemedContextWrapper) themed).themeResId);
        assertEquals(0xFF121212, surface(themed));

        // When both android:theme and the app's theme attribute are set, the platform one wins:
        // light gives white although the app one says dark.
        Context layered = ThemeOverlayHelper.createThemedContext(app(),
                attrs(R.attr.materialThemeOverlay, dark, android.R.attr.theme, light, R.attr.theme, dark), 0, 0);
        assertEquals(0xFFFFFFFF, surface(layered));
        // Without android:theme, the app's theme attribute is used instead.
        Context fallback = ThemeOverlayHelper.createThemedContext(app(),
                attrs(R.attr.materialThemeOverlay, dark, R.attr.theme, light), 0, 0);
        assertEquals(0xFFFFFFFF, surface(fallback));
    }

    @Test
    public void contextStaysWithoutOverlayOrWhenAlreadyWrapped() {
        Context context = app();
        assertSame(context, ThemeOverlayHelper.createThemedContext(context, attrs(), 0, 0));
        int dark = R.style.ThemeOverlay_MaterialComponents_Dark;
        Context wrapped = new ThemedContextWrapper(context, dark);
        // A context already wrapped with this overlay is returned itself and not wrapped again.
        assertSame(wrapped, ThemeOverlayHelper.createThemedContext(wrapped, attrs(R.attr.materialThemeOverlay, dark), 0, 0));
    }
}
