/*
 * Hosts the navigation drawer's header and list. onCreateView inflates the layout, shows the
 * stored user name, and loads the stored profile photo with Picasso. The list stays empty until
 * setListener creates a DrawerAdapter, and because setListener uses rvNavDrawer, it must be called
 * after onCreateView has run.
 */
package in.ioss.iraisers.views.NavigationDrawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import in.ioss.iraisers.R;

public class DrawerFragment extends Fragment{

    private RecyclerView rvNavDrawer;
    private TextView tvUsername;
    private DrawerAdapter adapter;
    private CircularImageView ivProfilePic;
    private SharedPreferences  preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reads the same prefs file as DrawerAdapter.
        preferences=getActivity().getSharedPreferences("inf_prefs_name", Context.MODE_PRIVATE);

        View navView =  inflater.inflate(R.layout.fragment_drawer,container,false);

        rvNavDrawer = navView.findViewById(R.id.rvNavDrawer);
        tvUsername = navView.findViewById(R.id.tvUsername);
        ivProfilePic = navView.findViewById(R.id.ivProfilePic);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rvNavDrawer.setLayoutManager(mLayoutManager);
        rvNavDrawer.setItemAnimator(new DefaultItemAnimator());
        tvUsername.setText(preferences.getString("inf_user_name",""));
        // The photo file name from preferences is appended to a fixed base path, and error() shows
        // support_man if the load fails.
        Picasso.with(getActivity()).load("https://app.example/backoffice/public_html/images/profile_picture/"+preferences.getString("inf_user_photo","")).error(R.drawable.support_man).into(ivProfilePic);

        return navView;
    }
    /**
     * Each call builds a fresh adapter, so the menu is rebuilt from the current preferences and
     * any expansion or selection is lost.
     */
    public void setListener(DrawerClickListener listener){
        adapter = new DrawerAdapter(getActivity(),listener);
        rvNavDrawer.setAdapter(adapter);
    }

}
