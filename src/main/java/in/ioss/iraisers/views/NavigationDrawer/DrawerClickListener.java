/*
 * Callback through which the drawer reports a tapped row's title resource id.
 */
package in.ioss.iraisers.views.NavigationDrawer;

public interface DrawerClickListener {
    public void onNavDrawerItemClick(int titleId);
}
