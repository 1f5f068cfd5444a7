/*
 * Names the bottom bar's reselect callback with an app type and adds nothing to the library
 * interface.
 */
package navigation;

import com.google.android.material.navigation.NavigationBarView;

public interface ItemReselectedListener extends NavigationBarView.OnItemReselectedListener {
}
