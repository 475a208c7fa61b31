/*
 * Checks ChatDatabase through Robolectric's application context. It covers contacts,
 * notifications, message storage with unread counts and paging, and the dashboard's newest-first
 * list. Each test works on the ChatDatabase made in setUp and inserts its own rows. The message
 * helper gives every message the same timestamp, so every order asserted here depends on insertion
 * order alone.
 */
package in.ioss.infinitechat.Database;

import in.ioss.infinitechat.Views.Dashboard.Contacts.ContactItem;
import in.ioss.infinitechat.Views.Dashboard.Messages.MessageRowItem;
import in.ioss.infinitechat.Views.SingleChat.MessageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {

    private ChatDatabase cdb;

    @Before
    public void setUp() {
        cdb = new ChatDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the id that insertMessage gives back, so a test can later delete that exact message.
     */
    private long insert(String contactId, int type, String text) {
        MessageItem message = new MessageItem();
        message.contactId = contactId;
        message.type = type;
        message.message = text;
        message.timestamp = "2017-03-20 10:00:00";
        return cdb.insertMessage(message);
    }

    /**
     * Reduces messages to their texts, so paging and order checks compare plain string lists.
     */
    private static List<String> texts(ArrayList<MessageItem> messages) {
        List<String> texts = new ArrayList<>();
        for (MessageItem message : messages)
            texts.add(message.message);
        return texts;
    }

    @Test
    public void contactInsertedTwiceIsListedOnce() {
        ContactItem contact = new ContactItem();
        contact.contactId = "7";
        contact.contactName = "Asha";
        contact.imageUrl = "asha.png";
        cdb.insertContact(contact);
        // The same contact id is inserted twice and must still be listed once.
        cdb.insertContact(contact);

        ArrayList<ContactItem> contacts = cdb.getContacts();
        assertEquals(1, contacts.size());
        assertEquals("Asha", contacts.get(0).contactName);
        assertEquals("asha.png", contacts.get(0).imageUrl);
    }

    @Test
    public void notificationsAreListedAndDeletedForOneContact() {
        // One notification each for two contacts.
        for (String contactId : new String[]{"7", "8"}) {
            NotifyItem notification = new NotifyItem();
            notification.contactId = contactId;
            notification.contactName = "Name " + contactId;
            notification.messageContent = "Text " + contactId;
            notification.timestamp = "2017-03-20 10:00:00";
            cdb.insertNotification(notification);
        }
        ArrayList<NotifyItem> notifications = cdb.getNotifications();
        assertEquals(2, notifications.size());
        // Index 1 is the second one inserted, so notifications are expected back in insertion
        // order.
        assertEquals("Name 8", notifications.get(1).contactName);
        assertEquals("Text 8", notifications.get(1).messageContent);
        assertEquals("2017-03-20 10:00:00", notifications.get(1).timestamp);

        // Deleting by contact id must remove only that contact's notification.
        cdb.deleteNotifications("7");
        notifications = cdb.getNotifications();
        assertEquals(1, notifications.size());
        assertEquals("8", notifications.get(0).contactId);
    }

    @Test
    public void messagesMakeTheChatCountUnreadPageAndDelete() {
        // A contact has no chat until its first message is stored, and that insert creates one.
        assertEquals(ChatDatabase.INVALID_CHAT, cdb.getChatId("7"));
        long first = insert("7", ChatDatabase.MSG_FROM, "hi");
        assertNotEquals(ChatDatabase.INVALID_CHAT, cdb.getChatId("7"));
        insert("7", ChatDatabase.MSG_TO, "hello");
        insert("7", ChatDatabase.MSG_FROM, "how are you");
        insert("7", ChatDatabase.MSG_TO, "fine");
        // Only the two MSG_FROM messages count as unread; MSG_TO messages don't add to the count.
        assertEquals(2, cdb.getNewMessageCount("7"));
        cdb.resetNewMessageCounter("7");
        assertEquals(0, cdb.getNewMessageCount("7"));

        // Pages are counted back from the newest message and returned oldest first. Of four
        // messages, skipping 0 gives the last two and skipping 2 gives the two before them.
        // Skipping 3 leaves only the first message, even though the last argument allows three.
        assertEquals(Arrays.asList("how are you", "fine"), texts(cdb.getMessages("7", 0, 0, 2)));
        assertEquals(Arrays.asList("hi", "hello"), texts(cdb.getMessages("7", 2, 0, 2)));
        assertEquals(Arrays.asList("hi"), texts(cdb.getMessages("7", 3, 0, 3)));

        // Only the id is set, which is all deleteMessage is expected to need.
        MessageItem firstMessage = new MessageItem();
        firstMessage.messageId = first;
        cdb.deleteMessage(firstMessage);
        assertEquals(Arrays.asList("hello", "how are you", "fine"), texts(cdb.getMessages("7")));
        // Deleting the chat must remove every remaining message of that contact.
        cdb.deleteChat("7");
        assertEquals(0, cdb.getMessages("7").size());
    }

    @Test
    public void dashboardShowsTheNewestChatFirst() {
        for (String[] c : new String[][]{{"7", "Asha"}, {"8", "Ravi"}}) {
            ContactItem contact = new ContactItem();
            contact.contactId = c[0];
            contact.contactName = c[1];
            cdb.insertContact(contact);
        }
        insert("7", ChatDatabase.MSG_FROM, "first");
        // The second contact gets two received messages after the first contact's one, so its chat
        // is the newest.
        insert("8", ChatDatabase.MSG_FROM, "second");
        insert("8", ChatDatabase.MSG_FROM, "third");
        ArrayList<MessageRowItem> rows = cdb.getDashboardMessages();
        assertEquals("Ravi", rows.get(0).contactName);
        assertEquals("third", rows.get(0).message);
        // Both received messages of the second contact count as unread.
        assertEquals(2, rows.get(0).unreadCount);
        assertEquals("Asha", rows.get(1).contactName);

        // A sent message moves the first contact back to the top and becomes its preview. Its
        // unread count stays at 1, because a sent message adds nothing.
        insert("7", ChatDatabase.MSG_TO, "latest");
        rows = cdb.getDashboardMessages();
        assertEquals("Asha", rows.get(0).contactName);
        assertEquals("latest", rows.get(0).message);
        assertEquals(1, rows.get(0).unreadCount);
    }
}
