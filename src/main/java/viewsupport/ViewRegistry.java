package viewsupport;

import java.util.WeakHashMap;

/**
 * Views known to the view helpers; an entry goes once its view is collected.
 */
public final class ViewRegistry {
    public static final WeakHashMap views = new WeakHashMap();
}
