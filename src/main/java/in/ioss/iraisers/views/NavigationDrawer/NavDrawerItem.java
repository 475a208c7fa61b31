/*
 * Holds one drawer entry: its title resource id and text, its icon, whether it is a top-level row,
 * and its selection and expansion state. Top-level entries may carry children in subItems.
 */
package in.ioss.iraisers.views.NavigationDrawer;

import android.support.v4.app.Fragment;

import in.ioss.iraisers.R;

import java.util.ArrayList;
import java.util.List;

public class NavDrawerItem {
    public int titleId,icon;
    public boolean isMainCategory,isSelected=false,isExpanded;
    public Fragment targetFragment;
    public List<NavDrawerItem> subItems = new ArrayList<>();
    public String title;

    public NavDrawerItem(int titleId, String title, int icon, boolean isMainCategory) {
        this.titleId = titleId;
        this.icon = icon;
        this.isMainCategory = isMainCategory;
        this.isExpanded = false;
        this.targetFragment = targetFragment;
        this.title = title;
    }

    /**
     * Register and Log Out never report as selected, whatever the flag holds, so the adapter never
     * highlights them.
     */
    public boolean isSelected() {
        if(titleId==R.string.register||titleId==R.string.log_out)
            return false;
        else
            return isSelected;
    }




}
