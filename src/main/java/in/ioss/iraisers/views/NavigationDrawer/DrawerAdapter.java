/*
 * Builds and drives a navigation drawer list whose top-level rows can expand to show their child
 * rows inline. The constructor fills dataList from shared preferences, and RecyclerView renders
 * each entry as a main or sub row. Taps are handled inside the view holder, which edits dataList
 * in place and sends the matching notify call so the list animates. Selection lives in each
 * NavDrawerItem's isSelected flag rather than in the adapter, and resetSelection clears it on the
 * other rows. Taps on leaf rows are reported to the DrawerClickListener by title resource id.
 */
package in.ioss.iraisers.views.NavigationDrawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.ioss.iraisers.MyApplication;
import in.ioss.iraisers.R;

import java.util.ArrayList;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.VH> {
    private Context context;
    /**
     * Holds exactly the rows now shown: sub items are present only while their parent is expanded,
     * directly after it, and the click handling depends on that layout.
     */
    public ArrayList<NavDrawerItem> dataList;
    private DrawerClickListener listener;
    private int selectedPosition=0;

    public DrawerAdapter(Context context, DrawerClickListener listener) {
        this.context = context;
        this.listener = listener;
        addNavDrawerItems();
    }

    private void addNavDrawerItems() {
        NavDrawerItem navDrawerItem;

        // A missing key falls back to its default: an absent plan gives Downline View, an absent
        // wallet status still shows the wallet group, and an absent referral status counts as yes
        // and shows Referral Detail.
        SharedPreferences preferences=context.getSharedPreferences("inf_prefs_name", Context.MODE_PRIVATE);
        dataList = new ArrayList<>();
        dataList.add(new NavDrawerItem(R.string.dashboard,"Dashboard",R.drawable.dashboard,true));

        if(preferences.getString("inf_mlm_plan","").equalsIgnoreCase("board"))
            dataList.add(new NavDrawerItem(R.string.board_view,"Board View",R.drawable.downline,true));
        else
            dataList.add(new NavDrawerItem(R.string.downline_view,"Downline View",R.drawable.downline,true));

        if(preferences.getString("inf_open_cart_demo","").equalsIgnoreCase("Yes")||preferences.getString("inf_open_cart_live","").equalsIgnoreCase("Yes")){
        }
        dataList.add(new NavDrawerItem(R.string.profile,"Profile",R.drawable.user,true));

        if(!preferences.getString("inf_ewallet_status","").equalsIgnoreCase("no")){
            // This is the only entry built with sub items, so it is the only row that expands; its
            // children start outside dataList.
            navDrawerItem = new NavDrawerItem(R.string.wallet_mangement, "E-Wallet Management",R.drawable.wallet, true);
            NavDrawerItem subItem;
            subItem = new NavDrawerItem(R.string.fund_transfer,"Fund Transfer",R.drawable.transfer,false);
            navDrawerItem.subItems.add(subItem);
            subItem = new NavDrawerItem(R.string.request_payout_release,"Request Payout Release ",R.drawable.request,false);
            navDrawerItem.subItems.add(subItem);
            subItem = new NavDrawerItem(R.string.wallet_detail,"E-Wallet Detail",R.drawable.ewallet,false);
            navDrawerItem.subItems.add(subItem);
            dataList.add(navDrawerItem);
        }

        dataList.add(new NavDrawerItem(R.string.income_details,"Income Detail",R.drawable.income_menu_icon,true));
        dataList.add(new NavDrawerItem(R.string.change_pswd,"Change Password",R.drawable.change_pswd,true));
        dataList.add(new NavDrawerItem(R.string.trans_change_pswd,"Change Transaction Password",R.drawable.change_trans_pswd,true));
        if(!preferences.getString("inf_referral_status","yes").equalsIgnoreCase("no"))
            dataList.add(new NavDrawerItem(R.string.referal_detail,"Referral Detail",R.drawable.referral_detail,true));
		dataList.add(new NavDrawerItem(R.string.mail_management,"Mail Management",R.drawable.mail_icon,true));
        dataList.add(new NavDrawerItem(R.string.log_out,"Log Out", R.drawable.logout,true));

    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a main row and 2 a sub row; onCreateViewHolder maps these to the two
        // layouts.
        return dataList.get(position).isMainCategory?1:2;
    }

    @Override
    public DrawerAdapter.VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(viewType==1?R.layout.layout_drawer_menu:R.layout.layout_drawer_sub_menu,parent,false));
    }

    @Override
    public void onBindViewHolder(VH holder, final int position) {
        NavDrawerItem item=dataList.get(position);
        holder.tvNavDrawerTitle.setText(item.title);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            holder.ivNavDrawerIcon.setImageDrawable(context.getResources().getDrawable(item.icon,context.getApplicationContext().getTheme()));
        else
            holder.ivNavDrawerIcon.setImageDrawable(context.getResources().getDrawable(item.icon));

        // Main rows reflect their own selection flag, while sub rows are always drawn unselected
        // and without an arrow.
        if(item.isMainCategory){
            if(item.isSelected())
                holder.setSelection();
            else
                holder.clearSelection();

            // INVISIBLE hides the arrow but keeps its space in the row.
            if(item.subItems.size()<1){
                holder.ivDrawerExpand.setVisibility(View.INVISIBLE);
            }else {
                holder.ivDrawerExpand.setVisibility(View.VISIBLE);
            }
            // Rotation is set on every bind because holders are recycled, so a holder last used
            // for an expanded group would otherwise keep the flipped arrow.
            if(item.isExpanded){
                holder.ivDrawerExpand.setRotation(-180);

            }else {
                holder.ivDrawerExpand.setRotation(0);
            }
        }else {
            holder.ivDrawerExpand.setVisibility(View.INVISIBLE);
            holder.clearSelection();
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class VH extends RecyclerView.ViewHolder{
        private ConstraintLayout clRoot;
        private TextView tvNavDrawerTitle;
        private ImageView ivNavDrawerIcon,ivDrawerExpand;
        /**
         * Scratch value for a single click, copied from the tapped group before any rows are added
         * or removed.
         */
        int subItemCount;


        private void setSelection() {
            clRoot.setBackgroundColor(Color.parseColor("#77FF0000"));
        }

        private void clearSelection()
        {
            clRoot.setBackgroundColor(Color.parseColor("#00000000"));
        }


        public VH(View itemView) {
            super(itemView);

            clRoot = itemView.findViewById(R.id.clRoot);
            tvNavDrawerTitle = itemView.findViewById(R.id.tvNavDrawerTitle);
            ivNavDrawerIcon = itemView.findViewById(R.id.ivNavDrawerIcon);
            ivDrawerExpand = itemView.findViewById(R.id.ivDrawerExpand);

            tvNavDrawerTitle.setTypeface(MyApplication.openSansRegular);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because rows shift whenever groups expand
                    // or collapse. A tap on a row whose update is still pending finds no position.
                    if(getAdapterPosition()==RecyclerView.NO_POSITION)
                        return;
                    NavDrawerItem item = dataList.get(getAdapterPosition());

                    // A group row toggles its children, a main row without children navigates, and
                    // a sub row only navigates.
                    if(item.isMainCategory){
                        item.isSelected = true;
                        // The tapped group is highlighted and the other rows cleared even when the
                        // tap only opens or closes it.
                        notifyItemChanged(getAdapterPosition());
                        resetSelection(item.titleId);
                        subItemCount = item.subItems.size();
                        if(subItemCount>0){
                            if(item.isExpanded){
                                ivDrawerExpand.animate().rotation(0).start();
                                // remove the visible sub items, last one first
                                int deletionPoint = getAdapterPosition()+subItemCount;

                                // Example: a group at position 3 with three children holds them at
                                // 4, 5 and 6; deletionPoint starts at 6 and removes 6, 5, then 4,
                                // so each index still points at a child when it is removed.
                                for (int i=0;i<subItemCount;i++){
                                    dataList.remove(deletionPoint);
                                    notifyItemRemoved(deletionPoint);
                                    deletionPoint--;
                                }
                                item.isExpanded = false;
                            }else {
                                ivDrawerExpand.animate().rotation(-180).start();
                                int insertionPoint = getAdapterPosition()+1;

                                // Children go in right after the group in subItems order, e.g. a
                                // group at 3 gets them at 4, 5 and 6, which are the positions the
                                // collapse branch removes.
                                for (int i=0;i<subItemCount;i++){
                                    dataList.add(insertionPoint,item.subItems.get(i));
                                    notifyItemInserted(insertionPoint);
                                    insertionPoint++;
                                }
                                item.isExpanded = true;
                            }
                        }else {
                            listener.onNavDrawerItemClick(item.titleId);
                            item.isSelected = true;
                            notifyItemChanged(getAdapterPosition());

                            // For Log Out, isSelected() returns false, so the other rows keep
                            // their highlight.
                            if(item.isSelected())
                                resetSelection(item.titleId);
                        }
                    }else {
                        // Sub row taps leave the selection unchanged.
                        listener.onNavDrawerItemClick(item.titleId);
                    }
                }
            });


        }

    }

    /**
     * Clears the flag on every row whose titleId differs from id and notifies each of those rows,
     * whether it was selected or not. Collapsed children are not in dataList and keep their flags,
     * but sub rows are drawn unselected anyway.
     */
    private void resetSelection(int id)
    {
        for(int i=0;i<dataList.size();i++){
            NavDrawerItem item = dataList.get(i);
            if(item.titleId != id){
                item.isSelected = false;
                notifyItemChanged(i);
            }
        }
    }
}
