/*
 * Backs a RecyclerView with the public messageList, which callers fill and change directly. Each
 * item's type is used as the view type, which picks the layout and decides how the row is bound.
 * Date rows show only the day label. Message rows show their text and 12-hour time, and outgoing
 * ones also show a Sent or Pending mark. updateStatus flips matching outgoing items to sent in
 * place and redraws only those rows.
 */
package in.ioss.infinitechat.Views.SingleChat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.ioss.infinitechat.Database.ChatDatabase;
import in.ioss.infinitechat.R;
import in.ioss.infinitechat.Utility.Utilities;

import java.util.ArrayList;

/**
 * Rows of one chat: sent messages (with a pending or sent mark), received messages and date rows,
 * picked by MessageItem.type.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.VH> {

    private Context context;
    public ArrayList<MessageItem> messageList;

    public ChatAdapter(Context context) {
        this.context = context;
        this.messageList = new ArrayList<>();
    }

    /**
     * All four views are looked up whatever layout was inflated, so any view absent from that
     * layout stays null; onBindViewHolder touches each view only for the row type whose layout has
     * it.
     */
    public class VH extends RecyclerView.ViewHolder {

        TextView tvMessage;
        TextView tvTime;
        TextView tvStatus;
        TextView tvDate;

        public VH(View view) {
            super(view);
            tvMessage = view.findViewById(R.id.tvMessage);
            tvTime = view.findViewById(R.id.tvTime);
            tvStatus = view.findViewById(R.id.tvStatus);
            tvDate = view.findViewById(R.id.tvDate);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Because the type doubles as the view type, RecyclerView reuses holders only among rows
        // of the same kind.
        return messageList.get(position).type;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than MSG_TO or MSG_DATE_ONLY, MSG_FROM included, falls back to the
        // received-message layout.
        int layout = R.layout.chat_row_message_from;
        if (viewType == ChatDatabase.MSG_TO)
            layout = R.layout.chat_row_message_to;
        else if (viewType == ChatDatabase.MSG_DATE_ONLY)
            layout = R.layout.chat_row_date;
        return new VH(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        MessageItem item = messageList.get(position);
        // Date rows return early, since their layout has no message, time or status view.
        if (item.type == ChatDatabase.MSG_DATE_ONLY) {
            holder.tvDate.setText(Utilities.getReadableDate(item.timestamp));
            return;
        }
        holder.tvMessage.setText(item.message);
        holder.tvTime.setText(Utilities.getReadableTime(item.timestamp));
        // Received rows skip this step and keep whatever their layout shows for status.
        if (item.type == ChatDatabase.MSG_TO)
            holder.tvStatus.setText(item.status ? "Sent" : "Pending");
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    /**
     * Scans the whole list, so every outgoing item with this id is marked and redrawn. Received
     * and date items are never changed, even with an equal id, and an id with no match changes
     * nothing.
     */
    public void updateStatus(long messageId) {
        for (int i = 0; i < messageList.size(); i++) {
            MessageItem item = messageList.get(i);
            if (item.type == ChatDatabase.MSG_TO && item.messageId == messageId) {
                item.status = true;
                notifyItemChanged(i);
            }
        }
    }
}
