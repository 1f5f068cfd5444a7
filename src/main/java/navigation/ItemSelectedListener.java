/*
 * Names the bottom bar's select callback with an app type and adds nothing to the library
 * interface.
 */
package navigation;

import com.google.android.material.navigation.NavigationBarView;

public interface ItemSelectedListener extends NavigationBarView.OnItemSelectedListener {
}
