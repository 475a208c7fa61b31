/*
 * Drives ChatActivity under Robolectric against a local ChatServer and the real ChatDatabase. It
 * covers day separators in the history, clearing notifications on open, pending and sent marks,
 * resending once the server is back, live updates, and the Up button. Messages go straight into
 * the database for contact 7, and the activity is opened with the same extras the chat list uses.
 * waitFor runs the main looper so background sends and their callbacks finish before assertions.
 * Rows are read from the adapter's public list, and text from bound views after scrolling to them.
 */
package in.ioss.infinitechat.Views.SingleChat;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import chatserver.ChatServer;
import in.ioss.infinitechat.Database.ChatDatabase;
import in.ioss.infinitechat.Database.NotifyItem;
import in.ioss.infinitechat.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static in.ioss.infinitechat.ChatServerSupport.startChatServer;
import static in.ioss.infinitechat.ChatServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private ChatServer server;
    private ChatDatabase cdb;

    @Before
    public void setUp() throws Exception {
        // Starting the server also writes its address into the prefs that Messaging reads, so
        // sends from the activity reach it.
        server = startChatServer();
        cdb = new ChatDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // One test stops and replaces the server, so this stops whichever instance is current.
        server.stop();
    }

    /** Opens the chat as a tap on the chat list does. */
    private ActivityController<ChatActivity> open(String contactId, String contactName) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("contactId", contactId);
        intent.putExtra("contactName", contactName);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // The always-true condition still runs the main looper once, so work posted during setup
        // completes before the test looks.
        waitFor(() -> true);
        return controller;
    }

    private long insert(int type, String text, String timestamp) {
        MessageItem message = new MessageItem();
        message.contactId = "7";
        message.type = type;
        message.message = text;
        message.timestamp = timestamp;
        return cdb.insertMessage(message);
    }

    private static RecyclerView messages(ChatActivity activity) {
        return activity.findViewById(R.id.rvMessages);
    }

    private static ArrayList<MessageItem> rows(ChatActivity activity) {
        return ((ChatAdapter) messages(activity).getAdapter()).messageList;
    }

    private static String shown(ChatActivity activity, int position, int viewId) throws Exception {
        // Only a laid-out row has a holder, and findViewHolderForAdapterPosition returns null for
        // others. So the list scrolls to the row and the looper runs before the text is read.
        messages(activity).scrollToPosition(position);
        waitFor(() -> true);
        return ((TextView) messages(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    /**
     * Types into the message box and then clicks the send button, as a user would.
     */
    private void send(ChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.etMessage)).setText(text);
        activity.findViewById(R.id.fabSend).performClick();
    }

    @Test
    public void historyHasADateRowBeforeEachDayAndOpeningClearsTheNotifications() throws Exception {
        // Two messages on one day and one on the next day should give a date row, two messages, a
        // second date row and the last message.
        insert(ChatDatabase.MSG_FROM, "a", "2017-03-20 10:00:00");
        insert(ChatDatabase.MSG_FROM, "b", "2017-03-20 11:00:00");
        insert(ChatDatabase.MSG_FROM, "c", "2017-03-21 09:00:00");
        // One notification is for this contact and one for another contact, so the test can show
        // that opening removes only this contact's.
        for (String contactId : new String[]{"7", "8"}) {
            NotifyItem notification = new NotifyItem();
            notification.contactId = contactId;
            cdb.insertNotification(notification);
        }

        ChatActivity activity = open("7", "Asha").get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Asha", toolbar.getTitle());
        // A navigation icon means the toolbar offers Up.
        assertNotNull(toolbar.getNavigationIcon());
        List<Integer> types = new ArrayList<>();
        for (MessageItem row : rows(activity))
            types.add(row.type);
        assertEquals(Arrays.asList(ChatDatabase.MSG_DATE_ONLY, ChatDatabase.MSG_FROM, ChatDatabase.MSG_FROM,
                ChatDatabase.MSG_DATE_ONLY, ChatDatabase.MSG_FROM), types);
        assertEquals("20 Mar 2017", shown(activity, 0, R.id.tvDate));
        assertEquals("b", shown(activity, 2, R.id.tvMessage));
        assertEquals("21 Mar 2017", shown(activity, 3, R.id.tvDate));

        assertEquals(1, cdb.getNotifications().size());
        assertEquals("8", cdb.getNotifications().get(0).contactId);
    }

    @Test
    public void sendingAddsAPendingRowThatTurnsSentWhenTheServerAcceptsIt() throws Exception {
        ChatActivity activity = open("7", "Asha").get();

        // Whitespace-only text must add nothing to the list or the database.
        send(activity, "   ");
        assertEquals(0, rows(activity).size());
        assertEquals(0, cdb.getMessages("7").size());

        send(activity, "Hello");
        // The box is cleared, and the new row appears last and unsent before the server has
        // answered.
        assertEquals("", ((EditText) activity.findViewById(R.id.etMessage)).getText().toString());
        MessageItem row = rows(activity).get(rows(activity).size() - 1);
        assertEquals("Hello", row.message);
        assertEquals(false, row.status);

        // The server records the form fields of each accepted post, and the test waits for the
        // background send to arrive.
        waitFor(() -> server.accepted.size() == 1);
        assertEquals("7", server.accepted.get(0).get("contactId"));
        assertEquals("Hello", server.accepted.get(0).get("message"));
        // Next the database flag turns true, and finally the shown mark reads Sent once the
        // callback has run.
        waitFor(() -> cdb.getMessages("7").get(0).status);
        waitFor(() -> "Sent".equals(shown(activity, rows(activity).size() - 1, R.id.tvStatus)));
    }

    @Test
    public void withTheServerDownAMessageStaysPendingAndAnOldPendingOneIsSentOnOpening() throws Exception {
        // With the server stopped, the post cannot connect, so the message must stay unsent.
        server.stop();
        ActivityController<ChatActivity> first = open("7", "Asha");
        send(first.get(), "Hello");
        // The real sleep gives the background attempt time to fail before the looper delivers its
        // result.
        Thread.sleep(1000);
        waitFor(() -> true);
        assertEquals(false, cdb.getMessages("7").get(0).status);
        assertEquals("Pending", shown(first.get(), rows(first.get()).size() - 1, R.id.tvStatus));
        first.pause().stop().destroy();

        // An older unsent outgoing message is stored directly after the first screen is gone, and
        // a fresh server is started. Opening the chat again must post this message first.
        long earlier = insert(ChatDatabase.MSG_TO, "Earlier", "2017-03-31 10:00:00");
        server = startChatServer();
        open("7", "Asha");
        waitFor(() -> server.accepted.size() >= 1);
        assertEquals("Earlier", server.accepted.get(0).get("message"));
        // Index 1 is the message inserted second, so the full list is expected in insertion order.
        waitFor(() -> cdb.getMessages("7").get(1).status);
        assertEquals(earlier, cdb.getMessages("7").get(1).messageId);
    }

    @Test
    public void aNewMessageShowsWhileOpenAndUpResetsTheUnreadCounter() throws Exception {
        // One stored message opens as a date row plus the message, so a second message on the same
        // day makes three rows.
        insert(ChatDatabase.MSG_FROM, "a", "2017-03-20 10:00:00");
        ChatActivity activity = open("7", "Asha").get();

        // Inserted straight into the database while the screen is open; the activity must show it
        // without being reopened.
        insert(ChatDatabase.MSG_FROM, "b", "2017-03-20 10:05:00");
        waitFor(() -> rows(activity).size() == 3);
        assertEquals("b", rows(activity).get(2).message);
        // The counter stays at 2 while the chat is open; leaving through Up is what resets it.
        assertEquals(2, cdb.getNewMessageCount("7"));

        // The home item is the Up arrow, and it must finish the activity and reset the unread
        // counter to 0.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(0, cdb.getNewMessageCount("7"));
    }
}
