/*
 * Names the child scroll-up check with an app type and adds nothing to the library interface.
 */
package refresh;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public interface ScrollUpCallback extends SwipeRefreshLayout.OnChildScrollUpCallback {
}
