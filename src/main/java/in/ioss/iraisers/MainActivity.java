/*
 * Builds the launcher screen: it inflates the layout, makes the toolbar the action bar and links a
 * hamburger toggle to the drawer. It then registers itself with the drawer fragment as click
 * listener. When an entry is tapped, the fragment passes the entry's title resource, and the
 * activity closes the drawer and shows that title.
 */
package in.ioss.iraisers;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import in.ioss.iraisers.views.NavigationDrawer.DrawerClickListener;
import in.ioss.iraisers.views.NavigationDrawer.DrawerFragment;

/**
 * Launcher: the chat list under a toolbar, with the navigation drawer beside it.
 */
public class MainActivity extends AppCompatActivity implements DrawerClickListener {

    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        // The toggle has to be added as a drawer listener and then synced, so its icon follows the
        // drawer's open or closed state from the start.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // The layout's fragments have their views once setContentView returns.
        DrawerFragment drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        drawerFragment.setListener(this);
    }

    @Override
    public void onNavDrawerItemClick(int titleId) {
        drawerLayout.closeDrawer(GravityCompat.START);
        // titleId must be a string resource id; getString throws for any other number.
        getSupportActionBar().setTitle(getString(titleId));
    }
}
