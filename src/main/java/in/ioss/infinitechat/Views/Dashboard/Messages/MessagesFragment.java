/*
 * Shows the dashboard list of conversations loaded from ChatDatabase, or an empty-state panel when
 * there are none. onCreateView builds the view once from getDashboardMessages. After that, a
 * broadcast receiver registered on the host activity between attach and detach reloads the whole
 * list whenever a new-message broadcast arrives and redraws it.
 */
package in.ioss.infinitechat.Views.Dashboard.Messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.ioss.infinitechat.Database.ChatDatabase;
import in.ioss.infinitechat.R;

public class MessagesFragment extends Fragment {

    private ImageView ivNothing;
    private TextView tvNothing;
    private LinearLayout llNothingToShow;

    private RecyclerView rvList;
    private MessageAdapter adapter;
    private ChatDatabase cdb;

    /**
     * Listens on the database broadcast action, and only the new-message tag triggers a reload.
     * The full list is re-queried rather than patched, so the rows match whatever the database now
     * returns.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null) {
                if (b.get("IOSS_BROADCAST_TAG").equals("BROADCAST_NEW_MESSAGE")) {
                    adapter.dataList = cdb.getDashboardMessages();
                    if (adapter.getItemCount() > 0)
                        llNothingToShow.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    public MessagesFragment() {
    }

    /**
     * The arguments bundle is empty, and nothing in this class reads it.
     */
    public static MessagesFragment newInstance() {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The database helper must exist before the list query a few lines below.
        cdb = new ChatDatabase(getActivity());

        View rootView = inflater.inflate(R.layout.chat_fragment_list, container, false);
        tvNothing = rootView.findViewById(R.id.tvNothing);
        ivNothing = rootView.findViewById(R.id.ivNothing);
        llNothingToShow = rootView.findViewById(R.id.llNothingToShow);
        rvList = rootView.findViewById(R.id.rvList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rvList.setLayoutManager(mLayoutManager);
        rvList.setItemAnimator(new DefaultItemAnimator());
        adapter = new MessageAdapter(getActivity());
        adapter.dataList = cdb.getDashboardMessages();
        // The empty-state text and icon are set only in the empty branch; when rows exist the
        // panel is just hidden.
        if (adapter.getItemCount() > 0)
            llNothingToShow.setVisibility(View.GONE);
        else {
            llNothingToShow.setVisibility(View.VISIBLE);
            tvNothing.setText("No messages yet!");
            ivNothing.setImageResource(R.drawable.chat_ic_message);
        }
        rvList.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration goes through the activity and must be matched by the unregister in
        // onDetach. Unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(receiver, new IntentFilter("IOSSDATABASEBROADCAST"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(receiver);
    }
}
