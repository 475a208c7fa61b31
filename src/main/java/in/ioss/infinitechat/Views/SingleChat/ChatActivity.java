/*
 * Shows the conversation with one contact and sends new messages to them. onCreate reads contactId
 * and contactName from the launching intent. initializeViews then creates the database helper and
 * loads the stored history through processMessages, which adds date separator rows and re-sends
 * stale unsent outgoing messages; it also wires the send button. While the screen is resumed, a
 * broadcast receiver marks messages as sent by id and reloads the list when a message for this
 * contact arrives. Leaving through back or the toolbar's up arrow resets the contact's new-message
 * counter.
 */
package in.ioss.infinitechat.Views.SingleChat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import in.ioss.infinitechat.Database.ChatDatabase;
import in.ioss.infinitechat.Network.Messaging;
import in.ioss.infinitechat.R;
import in.ioss.infinitechat.Utility.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatActivity extends AppCompatActivity {

    private RecyclerView rvMessages;
    private ChatAdapter adapter;
    private FloatingActionButton fabSend;
    private EditText etMessage;
    private ChatDatabase cdb;
    private MessageItem message;
    private String sMessage;
    private String contactId;
    /**
     * Default toolbar title. onCreate overwrites it whenever an intent exists, and getStringExtra
     * returns null when the extra is missing.
     */
    private String contactName="Infinite Chat";
    private static final int messageOffset = 10;
    private int skip = 0;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null) {
                if (b.get("IOSS_BROADCAST_TAG").equals("BROADCAST_MESSAGE_SENT")) {
                    // A sent confirmation carries the database id that the send click stored on
                    // the message. -1 is the fallback when the extra is absent, and such
                    // broadcasts change nothing.
                    long messageId = b.getLong("messageId", -1);
                    if (messageId != -1)
                        adapter.updateStatus(messageId);
                } else if (b.get("IOSS_BROADCAST_TAG").equals("BROADCAST_NEW_MESSAGE")) {
                    // New messages for other contacts are ignored. For this contact the full
                    // history is re-read and re-processed, which also re-checks every unsent
                    // outgoing message for resending; the view then jumps to the newest row.
                    if (b.get("contactId").equals(contactId)) {
                        adapter.messageList = processMessages(cdb.getMessages(contactId));
                        adapter.notifyDataSetChanged();
                        rvMessages.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            }
        }
    };

    /**
     * Builds fifteen sample messages for contact "3", mixing received and sent types with
     * non-decreasing timestamps. Each one is inserted into the database, and the list is returned
     * in the same order.
     */
    private ArrayList<MessageItem> getDummyMessages() {
        ArrayList<MessageItem> messages = new ArrayList<>();
        MessageItem message = new MessageItem();
        message.type = ChatDatabase.MSG_FROM;
        message.message = "Mauris in pretium lectus.";
        message.timestamp = "2017-01-01 00:15:00";
        message.contactId = "3";
        cdb.insertMessage(message);
        messages.add(message);

        MessageItem message1 = new MessageItem();
        message1.type = ChatDatabase.MSG_TO;
        message1.message = "Suspendisse dapibus ligula enim, ut malesuada mi luctus et. Aliquam rutrum varius nisi, ac luctus eros interdum eu.";
        message1.timestamp = "2017-01-01 00:17:00";
        message1.contactId = "3";
        cdb.insertMessage(message1);
        messages.add(message1);

        MessageItem message2 = new MessageItem();
        message2.type = ChatDatabase.MSG_FROM;
        message2.message = "Cras fringilla sem lectus, sit amet varius nunc sollicitudin vel. Quisque tristique rutrum tellus. Duis sem enim, ultricies id pretium et, fermentum vel sapien";
        message2.timestamp = "2017-03-20 00:23:00";
        message2.contactId = "3";
        cdb.insertMessage(message2);
        messages.add(message2);

        MessageItem message3 = new MessageItem();
        message3.type = ChatDatabase.MSG_TO;
        message3.message = "Nam tincidunt, ipsum id elementum vestibulum, ligula justo faucibus velit, sed lobortis augue ipsum non risus. Nulla lacinia elit iaculis arcu porttitor, a viverra felis convallis. Ut sed eros viverra, blandit enim a, posuere odio. Phasellus viverra diam erat, vitae facilisis sem molestie tincidunt";
        message3.timestamp = "2017-03-20 00:34:00";
        message3.contactId = "3";
        cdb.insertMessage(message3);
        messages.add(message3);


        MessageItem message4 = new MessageItem();
        message4.type = ChatDatabase.MSG_FROM;
        message4.message = "Donec varius vel odio at auctor. Cras blandit convallis tempor. Maecenas sodales odio vel mauris porta pellentesque. Nulla sit amet finibus nisl.";
        message4.timestamp = "2017-03-20 06:55:00";
        message4.contactId = "3";
        cdb.insertMessage(message4);
        messages.add(message4);

        MessageItem message5 = new MessageItem();
        message5.type = ChatDatabase.MSG_TO;
        message5.message = "Aenean placerat nibh sit amet velit malesuada volutpat. Fusce venenatis, nisl et sollicitudin mollis, neque massa auctor tellus, in lobortis sapien turpis non enim. Phasellus a eros vel velit venenatis sodales. Sed id rutrum metus. Etiam vitae convallis tortor. Phasellus tortor dui, elementum quis ultricies at, ultricies vitae risus. Phasellus non finibus tortor. ";
        message5.timestamp = "2017-03-20 13:18:00";
        message5.contactId = "3";
        cdb.insertMessage(message5);
        messages.add(message5);


        MessageItem message6 = new MessageItem();
        message6.type = ChatDatabase.MSG_FROM;
        message6.message = "In ultrices nibh et semper suscipit. ";
        message6.timestamp = "2017-03-21 13:19:00";
        message6.contactId = "3";
        cdb.insertMessage(message6);
        messages.add(message6);


        MessageItem message7 = new MessageItem();
        message7.type = ChatDatabase.MSG_FROM;
        message7.message = "Pellentesque hendrerit ullamcorper tortor vel imperdiet. Praesent sit amet facilisis nisi. Suspendisse viverra sit amet nisi eu euismod. ";
        message7.timestamp = "2017-03-21 13:19:00";
        message7.contactId = "3";
        cdb.insertMessage(message7);
        messages.add(message7);


        MessageItem message8 = new MessageItem();
        message8.type = ChatDatabase.MSG_TO;
        message8.message = "Proin tellus neque, aliquet id arcu et, malesuada ornare lorem. Vivamus nec eleifend orci. Pellentesque habitant morbi tristique senectus et netus et malesuada fames ac turpis egestas. Donec vel urna magna. Integer fermentum metus orci, vel laoreet est porttitor eget.";
        message8.timestamp = "2017-03-21 13:44:00";
        message8.contactId = "3";
        cdb.insertMessage(message8);
        messages.add(message8);


        MessageItem message9 = new MessageItem();
        message9.type = ChatDatabase.MSG_FROM;
        message9.message = "Pellentesque eu velit enim. Praesent ultricies nibh augue, a fringilla risus tempus quis. Quisque vitae arcu sit amet mauris auctor ultrices id sit amet dui. Pellentesque habitant morbi tristique senectus et netus et malesuada fames ac turpis egestas. Nam nibh purus, scelerisque a ligula nec, commodo egestas nibh. Maecenas vitae fringilla tellus, et cursus lectus. Quisque vitae est tincidunt, ullamcorper ligula in, sagittis leo. Nulla facilisi. Aenean sed libero eget arcu varius fringilla a a leo. Phasellus velit elit, euismod non tincidunt eu, vestibulum at quam. Donec quis felis mi.";
        message9.timestamp = "2017-03-21 13:44:00";
        message9.contactId = "3";
        cdb.insertMessage(message9);
        messages.add(message9);


        MessageItem message10 = new MessageItem();
        message10.type = ChatDatabase.MSG_TO;
        message10.message = "Sed tincidunt turpis et tellus egestas, id efficitur justo egestas. ";
        message10.timestamp = "2017-03-21 13:45:00";
        message10.contactId = "3";
        cdb.insertMessage(message10);
        messages.add(message10);


        MessageItem message11 = new MessageItem();
        message11.type = ChatDatabase.MSG_TO;
        message11.message = "Mauris euismod elementum leo mattis molestie. Phasellus sem nisl";
        message11.timestamp = "2017-03-22 13:45:00";
        message11.contactId = "3";
        cdb.insertMessage(message11);
        messages.add(message11);


        MessageItem message12 = new MessageItem();
        message12.type = ChatDatabase.MSG_TO;
        message12.message = "fringilla et mauris sit amet, fringilla finibus sapien. Fusce lobortis risus urna, at tincidunt ex hendrerit id. In et cursus lorem. Proin dictum leo id metus faucibus, ";
        message12.timestamp = "2017-03-22 13:55:00";
        message12.contactId = "3";
        cdb.insertMessage(message12);
        messages.add(message12);


        MessageItem message13 = new MessageItem();
        message13.type = ChatDatabase.MSG_FROM;
        message13.message = "ac ultrices ipsum interdum. Donec scelerisque eu felis id bibendum. Etiam id felis turpis. Maecenas et eros in massa feugiat consequat sit amet vel ipsum.";
        message13.timestamp = "2017-03-22 14:05:00";
        message13.contactId = "3";
        cdb.insertMessage(message13);
        messages.add(message13);


        MessageItem message14 = new MessageItem();
        message14.type = ChatDatabase.MSG_TO;
        message14.message = "Vestibulum mattis dictum lacus vitae luctus.";
        message14.timestamp = "2017-03-22 14:31:00";
        message14.contactId = "3";
        cdb.insertMessage(message14);
        messages.add(message14);


        return messages;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_chat);
        if (getIntent() != null) {
            contactId = getIntent().getStringExtra("contactId");
            contactName=getIntent().getStringExtra("contactName");
        }
        // contactId and contactName must be read first, since initializeViews uses them for the
        // title and the history query. initializeViews also creates cdb, so the notification
        // cleanup below must come after it or it would hit a null helper.
        initializeViews();

        cdb.deleteNotifications(contactId);

    }

    private void initializeViews() {
        getWindow().setBackgroundDrawableResource(R.drawable.chat_background);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(contactName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        cdb = new ChatDatabase(this);
        fabSend = findViewById(R.id.fabSend);
        etMessage = findViewById(R.id.etMessage);

        rvMessages = findViewById(R.id.rvMessages);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rvMessages.setLayoutManager(mLayoutManager);
        rvMessages.setItemAnimator(new DefaultItemAnimator());

        adapter = new ChatAdapter(this);
        adapter.messageList = processMessages(cdb.getMessages(contactId));
        rvMessages.setAdapter(adapter);
        // Jumps to the last index so the newest message is visible on open.
        rvMessages.scrollToPosition(adapter.getItemCount() - 1);

        fabSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed, so input made only of whitespace sends nothing.
                sMessage = etMessage.getText().toString().trim();
                if (!TextUtils.isEmpty(sMessage)) {
                    message = new MessageItem();
                    message.message = sMessage;
                    message.type = ChatDatabase.MSG_TO;
                    message.timestamp = Utilities.getCurrentTimeStamp();
                    message.contactId = contactId;
                    message.status = false;
                    // The message is shown before it is stored. Status false marks it as unsent
                    // until a sent broadcast updates it by id.
                    adapter.messageList.add(message);
                    adapter.notifyItemInserted(adapter.getItemCount() - 1);
                    rvMessages.scrollToPosition(adapter.getItemCount() - 1);
                    etMessage.setText(null);
                    // The id from insertMessage is put on the message before sending, so the later
                    // sent broadcast can be matched to this row through adapter.updateStatus.
                    message.messageId = cdb.insertMessage(message);
                    Messaging.sendMessage(ChatActivity.this, message);
                }
            }
        });

    }

    /**
     * Returns the list with a date-only row before the first message and before each message whose
     * date differs from the one before it. For example, messages on days A, A, B become [date A,
     * m1, m2, date B, m3]. An empty input is returned as is. Every outgoing message is also passed
     * to shouldResendMessage along the way.
     */
    private ArrayList<MessageItem> processMessages(ArrayList<MessageItem> messages) {
        if (messages.size() > 0) {
            ArrayList<MessageItem> processedMessages = new ArrayList<>();
            // The first separator is built from the first message through MessageItem's
            // message-taking constructor and then retyped as a date row, so it carries that
            // message's timestamp.
            MessageItem dateRow = new MessageItem(messages.get(0));
            dateRow.type = ChatDatabase.MSG_DATE_ONLY;
            processedMessages.add(dateRow);
            MessageItem previousMessage = new MessageItem(messages.get(0));
            processedMessages.add(previousMessage);

            if (previousMessage.type == ChatDatabase.MSG_TO) {
                shouldResendMessage(previousMessage);
            }

            // Starts at 1 because index 0 was handled above. previousMessage always holds the last
            // real message, never a separator, so dates are compared between messages only.
            for (int i = 1; i < messages.size(); i++) {
                MessageItem currentMessage = messages.get(i);

                if (currentMessage.type == ChatDatabase.MSG_TO) {
                    shouldResendMessage(currentMessage);
                }

                // Insert a date separator whenever the day changes
                if (Utilities.isDifferentDate(currentMessage.timestamp, previousMessage.timestamp)) {
                    dateRow = new MessageItem();
                    dateRow.timestamp = currentMessage.timestamp;
                    dateRow.type = ChatDatabase.MSG_DATE_ONLY;
                    processedMessages.add(dateRow);
                }

                processedMessages.add(currentMessage);
                previousMessage = currentMessage;
            }
            return processedMessages;
        } else {
            return messages;
        }
    }

    /**
     * Resends an outgoing message only when its status is false and its timestamp is more than
     * 5000 ms before now. For example, an unsent message stamped 10 seconds ago gives diffMillis
     * 10000 and is resent, while one from 3 seconds ago is left alone. Both times are parsed with
     * the same format, so they are compared on the same clock.
     */
    private void shouldResendMessage(MessageItem message) {
        if (!message.status) {
            Date msgTime = null;
            long diffMillis = 0L;
            try {
                msgTime = new SimpleDateFormat(Utilities.TIMESTAMP_FORMAT).parse(message.timestamp);
                Date nowTime = new SimpleDateFormat(Utilities.TIMESTAMP_FORMAT).parse(Utilities.getCurrentTimeStamp());
                diffMillis = nowTime.getTime() - msgTime.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The 5000 ms margin keeps a message that was just sent, and still awaits its
            // confirmation, out of a resend when the list is rebuilt right afterwards.
            if (diffMillis > 5000) {
                Messaging.sendMessage(this, message);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The counter is reset after the normal back handling. The toolbar's up arrow routes here
        // too, so both exits reset it.
        cdb.resetNewMessageCounter(contactId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow delegates to onBackPressed so it takes the same exit path.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the screen is in the foreground and removed in onPause, so
        // broadcasts that arrive while paused are not seen here.
        registerReceiver(receiver, new IntentFilter("IOSSDATABASEBROADCAST"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

}
