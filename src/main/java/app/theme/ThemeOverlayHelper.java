/*
 * Builds the context a view should inflate with. An overlay theme read from a styled attribute
 * wraps the context, and a theme named in the view's own attributes is then layered on top.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import themes.ThemedContextWrapper;

public abstract class ThemeOverlayHelper {

    public static final int[] themeAttrs = new int[]{android.R.attr.theme, 2130904096};
    public static final int[] styleAttrs = new int[]{2130903765};

    public static Context createThemedContext(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, styleAttrs, defStyleAttr, defStyleRes);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        // Comparing with the wrapper's theme id stops the same overlay from being wrapped again
        // when the context already carries it.
        boolean alreadyThemed = (context instanceof ThemedContextWrapper)
                && ((ThemedContextWrapper) context).themeResId == resourceId;
        if (resourceId == 0 || alreadyThemed) {
            return context;
        }
        ThemedContextWrapper themedContext = new ThemedContextWrapper(context, resourceId);
        // This lookup passes no default style attribute or resource, so only the attribute set and
        // the context theme supply these values.
        TypedArray obtainStyledAttributes2 = context.obtainStyledAttributes(attributeSet, themeAttrs);
        int resourceId2 = obtainStyledAttributes2.getResourceId(0, 0);
        int resourceId3 = obtainStyledAttributes2.getResourceId(1, 0);
        obtainStyledAttributes2.recycle();
        // the first theme attribute wins, the second is the fallback
        int themeResId = (resourceId2 != 0 || resourceId3 == 0)
                ? resourceId2 : resourceId3;
        if (themeResId != 0) {
            // Force true lets this theme override values the overlay already defined.
            themedContext.getTheme().applyStyle(themeResId, true);
        }
        return themedContext;
    }
}
