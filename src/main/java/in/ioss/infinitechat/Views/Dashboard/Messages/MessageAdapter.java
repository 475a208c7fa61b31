/*
 * Binds the dashboard's conversation list: each MessageRowItem in dataList becomes one row with
 * avatar, contact name, latest message, a readable timestamp and an unread badge. The owner fills
 * or replaces dataList directly and then notifies the adapter. Tapping a row looks up its item by
 * the row's current adapter position and opens ChatActivity with that contact's id and name as
 * extras.
 */
package in.ioss.infinitechat.Views.Dashboard.Messages;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.ioss.infinitechat.Network.Messaging;
import in.ioss.infinitechat.R;
import in.ioss.infinitechat.Utility.CircleTransform;
import in.ioss.infinitechat.Utility.Utilities;
import in.ioss.infinitechat.Views.SingleChat.ChatActivity;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.VH> {

    private Context context;
    /**
     * Public so the owning screen can swap in a fresh list from the database. Nothing here
     * observes the list, so the caller must notify the adapter after replacing it.
     */
    public ArrayList<MessageRowItem> dataList;

    public MessageAdapter(Context context) {
        this.context = context;
        this.dataList = new ArrayList<>();
    }

    public class VH extends RecyclerView.ViewHolder {

        ImageView ivAvatar;
        TextView tvFirstRow;
        TextView tvSecondRow;
        TextView tvTimestamp;
        TextView tvNewMessageCounter;
        /**
         * Set only when the row is tapped, not when it is bound.
         */
        MessageRowItem item;

        public VH(View view) {
            super(view);
            ivAvatar = view.findViewById(R.id.ivAvatar);
            tvFirstRow = view.findViewById(R.id.tvFirstRow);
            tvSecondRow = view.findViewById(R.id.tvSecondRow);
            tvTimestamp = view.findViewById(R.id.tvTimeStamp);
            tvNewMessageCounter = view.findViewById(R.id.tvNewMessageCounter);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind time, so
                    // after inserts or removals a tap still maps to the right entry. NO_POSITION
                    // means the row is being removed or not yet laid out, and indexing dataList
                    // with it would throw.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    item = dataList.get(getAdapterPosition());
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("contactId", item.contactId);
                    intent.putExtra("contactName", item.contactName);
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_row_chat_contact_common, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final MessageRowItem item = dataList.get(position);
        // The avatar URL is the server base, then a fixed profile-picture path, then the item's
        // image name. The picture is cropped to a circle, and the default avatar drawable is shown
        // when loading fails.
        Picasso.with(context)
                .load(Messaging.getServer(context) + "backoffice/public_html/images/profile_picture/" + item.imageUrl)
                .transform(new CircleTransform())
                .error(R.drawable.chat_ic_avatar)
                .into(holder.ivAvatar);
        holder.tvFirstRow.setText(item.contactName);

        // Rows are recycled, so the badge must be hidden explicitly when the count is zero;
        // otherwise an earlier contact's badge would stay. A count of 3 shows as "3".
        if (item.unreadCount > 0) {
            holder.tvNewMessageCounter.setVisibility(View.VISIBLE);
            holder.tvNewMessageCounter.setText("" + item.unreadCount);
        } else {
            holder.tvNewMessageCounter.setVisibility(View.GONE);
        }
        holder.tvTimestamp.setVisibility(View.VISIBLE);
        holder.tvSecondRow.setVisibility(View.VISIBLE);
        holder.tvTimestamp.setText(Utilities.getReadableDateOrTime(item.timeStamp).toUpperCase());
        holder.tvSecondRow.setText(item.message);

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
