/*
 * Stores contacts, chats, messages and pending notifications in a local SQLite database and tells
 * the rest of the app about message changes through broadcasts. Each contact maps to one chat row,
 * found with getChatId or created on demand by insertMessage through createChatId, and messages
 * and unread counters are keyed by that chat id. All methods share one static database handle that
 * openDb reopens whenever an earlier close left it shut. Reads build item objects column by column
 * from cursors, and several read columns by position, so they depend on the column order set in
 * onCreate.
 */
package in.ioss.infinitechat.Database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.ioss.infinitechat.Utility.Utilities;
import in.ioss.infinitechat.Views.Dashboard.Contacts.ContactItem;
import in.ioss.infinitechat.Views.Dashboard.Messages.MessageRowItem;
import in.ioss.infinitechat.Views.SingleChat.MessageItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChatDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "infinitechat.sqlite";
    /**
     * Raising this number makes onUpgrade run on existing installs, and that drops and recreates
     * every table, so all stored data is lost.
     */
    private static final int DB_VERSION = 10;

    private static final String TABLE_CONTACTS = "table_contacts";
    private static final String KEY_CONTACT_ID = "contactid";
    private static final String KEY_CONTACT_NAME = "contactname";
    private static final String KEY_CONTACT_IMAGE = "contactimage";

    private static final String TABLE_NOTIFICATIONS = "table_notifications";
    private static final String KEY_NOTI_ID = "notificationid";

    private static final String TABLE_CHATS = "table_chats";
    private static final String KEY_CHAT_ID = "chatid";
    private static final String KEY_CHAT_NEW_COUNT = "newcount";

    private static final String TABLE_MESSAGES = "table_messages";
    private static final String KEY_MSG_ID = "messageid";
    private static final String KEY_MSG_CONTENT = "messagetext";
    private static final String KEY_MSG_TYPE = "messagetype";
    private static final String KEY_MSG_TIMESTAMP = "messagetime";
    private static final String KEY_MSG_STATUS = "messagestatus";

    /**
     * Stored in the messagetype column; only MSG_TO rows get a sent status on insert and only
     * MSG_FROM rows raise the unread counter.
     */
    public static final int MSG_TO = 10567;
    public static final int MSG_FROM = 10568;
    public static final int MSG_DATE_ONLY = 10569;
    public static final int CONTACT_UPLINE = 10555;
    public static final int CONTACT_DOWNLINE = 10556;

    private final Context context;
    /**
     * Static, so every instance shares it; each constructor call replaces it with a fresh writable
     * handle.
     */
    private static SQLiteDatabase db;

    /**
     * Sentinel from getChatId and createChatId meaning no chat row was found or created; callers
     * compare against it before touching chat data.
     */
    public static final int INVALID_CHAT = -1992;

    /**
     * Action of every broadcast sent here; the kind goes in the "IOSS_BROADCAST_TAG" extra as one
     * of the two tags below.
     */
    public static final String INTENT_FILTER_DATABASE = "IOSSDATABASEBROADCAST";
    public static final String BROADCAST_MESSAGE_SENT = "BROADCAST_MESSAGE_SENT";
    public static final String BROADCAST_NEW_MESSAGE = "BROADCAST_NEW_MESSAGE";

    /**
     * Removes every pending notification row for the contact; the id is bound as a parameter.
     */
    public void deleteNotifications(String contactId) {
        openDb();
        String DML_DEL_SINGLE_NOTI = "DELETE FROM " + TABLE_NOTIFICATIONS + " WHERE contactid=?";
        db.execSQL(DML_DEL_SINGLE_NOTI, new Object[]{contactId});
    }

    /**
     * Columns are read by index 1 to 4, which matches the create order contactid, contactname,
     * messagetime, messagetext after the key column.
     */
    public ArrayList<NotifyItem> getNotifications() {
        ArrayList<NotifyItem> notifications = new ArrayList<>();
        openDb();
        String DQL_ALL_NOTIFICATIONS = "SELECT * FROM " + TABLE_NOTIFICATIONS;
        Cursor cursor = db.rawQuery(DQL_ALL_NOTIFICATIONS, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                NotifyItem noti = new NotifyItem();
                noti.contactId = cursor.getString(1);
                noti.contactName = cursor.getString(2);
                noti.timestamp = cursor.getString(3);
                noti.messageContent = cursor.getString(4);
                notifications.add(noti);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return notifications;
    }

    /**
     * Returns nothing, so a failed insert is not reported to the caller.
     */
    public void insertNotification(NotifyItem notification) {
        openDb();
        ContentValues value = new ContentValues();
        value.put(KEY_CONTACT_ID, notification.contactId);
        value.put(KEY_MSG_CONTENT, notification.messageContent);
        value.put(KEY_CONTACT_NAME, notification.contactName);
        value.put(KEY_MSG_TIMESTAMP, notification.timestamp);
        Utilities.makeLog("ins_", value.toString());
        db.insert(TABLE_NOTIFICATIONS, null, value);
        // Closes the shared handle; the next method that calls openDb reopens it.
        db.close();
    }

    /**
     * Builds one dashboard row per chat from three sources: the chat row (unread count, contact
     * id), the contact row (name, image) and the chat's newest message.
     */
    public ArrayList<MessageRowItem> getDashboardMessages() {

        ArrayList<MessageRowItem> dashboardMessages = new ArrayList<>();
        openDb();
        String DQL_ALL_CHATS = "SELECT * FROM " + TABLE_CHATS;
        Cursor cursor = db.rawQuery(DQL_ALL_CHATS, null);
        openDb();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                MessageRowItem item = new MessageRowItem();
                // Chat columns by position: 0 chatid, 1 newcount, 2 contactid.
                item.unreadCount = cursor.getInt(1);
                item.contactId = cursor.getString(2);
                String whereContactName = " contactid=?";
                String[] whereContactNameArgs = new String[]{cursor.getString(2)};
                String[] contactColumns = new String[]{KEY_CONTACT_NAME, KEY_CONTACT_IMAGE};
                Cursor curContactName = db.query(TABLE_CONTACTS, contactColumns, whereContactName, whereContactNameArgs, null, null, null);
                // With no matching contact, the name and image are left unset on the item.
                if (curContactName != null && curContactName.getCount() > 0) {
                    curContactName.moveToFirst();
                    item.contactName = curContactName.getString(0);
                    item.imageUrl = curContactName.getString(1);
                }
                curContactName.close();
                // The subquery picks the highest message id in this chat, so the outer query
                // returns that chat's newest row; message columns 0, 2 and 3 are id, text and
                // time.
                DQL_ALL_CHATS = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + KEY_MSG_ID + " = (SELECT MAX( " + KEY_MSG_ID + " ) FROM " + TABLE_MESSAGES + " WHERE chatid=" + cursor.getString(0) + ")";
                Cursor cursorMessage = db.rawQuery(DQL_ALL_CHATS, null);
                if (cursorMessage != null && cursorMessage.getCount() > 0) {
                    cursorMessage.moveToFirst();
                    item.message = cursorMessage.getString(2);
                    item.messageId = cursorMessage.getInt(0);
                    item.timeStamp = cursorMessage.getString(3);
                }
                cursorMessage.close();
                dashboardMessages.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Newest first by message id: rows with ids 7 and 12 give 7 − 12 < 0 for (o1=12, o2=7)
        // reversed, so 12 sorts ahead of 7.
        Collections.sort(dashboardMessages, new Comparator<MessageRowItem>() {
            public int compare(MessageRowItem o1, MessageRowItem o2) {
                return o2.messageId - o1.messageId;
            }
        });

        return dashboardMessages;
    }

    /**
     * Uses a local handle from getWritableDatabase instead of the shared field.
     */
    public void insertContact(ContactItem contactItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CONTACT_ID, contactItem.contactId);
        values.put(KEY_CONTACT_NAME, contactItem.contactName);
        values.put(KEY_CONTACT_IMAGE, contactItem.imageUrl);
        // contactid is the primary key, so inserting an existing id throws; the catch returns and
        // leaves the stored contact unchanged.
        try {
            db.insertOrThrow(TABLE_CONTACTS, null, values);
        } catch (SQLiteConstraintException e) {
            return;
        }
        db.close();
    }

    /**
     * Null selection and arguments return every contact, in the query's row order.
     */
    public ArrayList<ContactItem> getContacts() {
        ArrayList<ContactItem> contacts = new ArrayList<>();
        openDb();
        String whereClause = null;
        String[] whereValues = null;
        String[] columns = new String[]{KEY_CONTACT_ID, KEY_CONTACT_NAME, KEY_CONTACT_IMAGE};
        Cursor cursor = db.query(TABLE_CONTACTS, columns, whereClause, whereValues, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                ContactItem contact = new ContactItem();
                contact.contactId = cursor.getString(0);
                contact.contactName = cursor.getString(1);
                contact.imageUrl = cursor.getString(2);
                contacts.add(contact);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return contacts;
    }

    /**
     * Messages are deleted before the chat row, both by chat id; with no chat for the contact
     * nothing happens.
     */
    public void deleteChat(String contactId) {
        int chatId = getChatId(contactId);
        if (chatId != INVALID_CHAT) {
            openDb();
            String whereClause = " chatid=?";
            String[] whereValues = new String[]{String.valueOf(chatId)};
            db.delete(TABLE_MESSAGES, whereClause, whereValues);
            db.delete(TABLE_CHATS, whereClause, whereValues);
        }
    }

    public void deleteMessage(MessageItem message) {
        openDb();
        String whereClause = " messageid=?";
        String[] whereValues = new String[]{String.valueOf(message.messageId)};
        db.delete(TABLE_MESSAGES, whereClause, whereValues);
    }

    /**
     * Returns the new message row id, or -1 when no chat could be found or created or the insert
     * failed.
     */
    public long insertMessage(MessageItem message) {
        long messageId = -1;
        int chatId = getChatId(message.contactId);
        // The first message for a contact creates its chat row.
        if (chatId == INVALID_CHAT) {
            chatId = createChatId(message.contactId);
        }
        if (chatId != INVALID_CHAT) {
            openDb();
            ContentValues values = new ContentValues();
            values.put(KEY_CHAT_ID, chatId);
            values.put(KEY_CONTACT_ID, message.contactId);
            values.put(KEY_MSG_CONTENT, message.message);
            values.put(KEY_MSG_TIMESTAMP, message.timestamp);
            values.put(KEY_MSG_TYPE, message.type);
            // Outgoing messages start with status 0; updateSentMessage later sets it to 1, which
            // getMessages reads back as true.
            if (message.type == MSG_TO) {
                values.put(KEY_MSG_STATUS, 0);
            }
            messageId = db.insert(TABLE_MESSAGES, null, values);
            // Incoming messages raise the chat's unread counter by reading and rewriting it, for
            // example 3 becomes 4.
            if (message.type == MSG_FROM) {
                int unreadCount = 0;
                openDb();
                String whereClause = " chatid=?";
                String[] whereValues = new String[]{String.valueOf(chatId)};
                String[] columns = new String[]{KEY_CHAT_NEW_COUNT};
                Cursor cursor = db.query(TABLE_CHATS, columns, whereClause, whereValues, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    unreadCount = cursor.getInt(0);
                }
                cursor.close();
                ContentValues newCounter = new ContentValues();
                unreadCount = unreadCount + 1;
                newCounter.put(KEY_CHAT_NEW_COUNT, unreadCount);
                db.update(TABLE_CHATS, newCounter, whereClause, whereValues);
            }
        }
        // Sent even when no row was inserted, carrying the contact id so listeners can tell which
        // chat changed.
        Intent broadcast = new Intent(INTENT_FILTER_DATABASE);
        broadcast.putExtra("IOSS_BROADCAST_TAG", BROADCAST_NEW_MESSAGE);
        broadcast.putExtra("contactId", message.contactId);
        context.sendBroadcast(broadcast);
        return messageId;
    }

    /**
     * Marks one message as sent by id and broadcasts the id so an open chat can refresh that
     * message.
     */
    public void updateSentMessage(long messageId) {
        openDb();
        String whereClause = " " + KEY_MSG_ID + "=?";
        String[] whereValues = new String[]{String.valueOf(messageId)};
        ContentValues update = new ContentValues();
        update.put(KEY_MSG_STATUS, 1);
        db.update(TABLE_MESSAGES, update, whereClause, whereValues);
        Intent broadcast = new Intent(INTENT_FILTER_DATABASE);
        broadcast.putExtra("IOSS_BROADCAST_TAG", BROADCAST_MESSAGE_SENT);
        broadcast.putExtra("messageId", messageId);
        context.sendBroadcast(broadcast);
    }

    /**
     * Sets the unread counter to 0 and broadcasts a new-message tag with an empty contact id;
     * nothing is sent when the contact has no chat.
     */
    public void resetNewMessageCounter(String contactId) {
        int chatId = getChatId(contactId);
        if (chatId != INVALID_CHAT) {
            openDb();
            ContentValues values = new ContentValues();
            String whereClause = " " + KEY_CHAT_ID + "=?";
            String[] whereValues = new String[]{String.valueOf(chatId)};
            values.put(KEY_CHAT_NEW_COUNT, 0);
            db.update(TABLE_CHATS, values, whereClause, whereValues);
            Intent broadcast = new Intent(INTENT_FILTER_DATABASE);
            broadcast.putExtra("IOSS_BROADCAST_TAG", BROADCAST_NEW_MESSAGE);
            broadcast.putExtra("contactId", "");
            context.sendBroadcast(broadcast);
        }
    }

    /**
     * Returns 0 both when the contact has no chat and when its counter is zero.
     */
    public int getNewMessageCount(String contactId) {
        int unreadCount = 0;
        int chatId = getChatId(contactId);
        if (chatId != INVALID_CHAT) {
            openDb();
            String whereClause = " " + KEY_CHAT_ID + "=?";
            String[] whereValues = new String[]{String.valueOf(chatId)};
            String[] columns = new String[]{KEY_CHAT_NEW_COUNT};
            Cursor cursor = db.query(TABLE_CHATS, columns, whereClause, whereValues, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                unreadCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return unreadCount;
    }

    /**
     * Returns one page of at most offset messages with ids up to lastId, where skip counts
     * messages already loaded from the newest end.
     */
    public ArrayList<MessageItem> getMessages(String contactId, int skip, int startMsgId, int offset) {
        int chatId = getChatId(contactId);
        ArrayList<MessageItem> messages = new ArrayList<>();
        if (chatId != INVALID_CHAT) {
            int lastId;
            // A start id of 0 means page from the chat's newest message.
            if (startMsgId == 0) {
                lastId = getLastMessageId(chatId);
            } else {
                lastId = startMsgId;
            }
            // Page is counted back from the end of the chat history
            int skipCount = getMessageCount(chatId) - skip - offset;
            int pageSize = offset;
            // Example with 50 messages, skip 40, offset 20: skipCount is −10, so the page shrinks
            // to 10 rows from row 0; with skip 60 it drops to 0 rows.
            if (skipCount < 0) {
                // The oldest page is shorter: it ends where the previous page began
                pageSize = Math.max(offset + skipCount, 0);
                skipCount = 0;
            }
            openDb();
            String whereClause = " " + KEY_CHAT_ID + "=? AND " + KEY_MSG_ID + " <= ?";
            String[] whereValues = new String[]{String.valueOf(chatId), String.valueOf(lastId)};
            String[] columns = new String[]{KEY_MSG_ID, KEY_MSG_CONTENT, KEY_MSG_TIMESTAMP, KEY_MSG_TYPE, KEY_MSG_STATUS, KEY_CONTACT_ID};
            // SQLite reads the "offset,count" limit string as skip offset rows, then return at
            // most count rows.
            Cursor cursor = db.query(TABLE_MESSAGES, columns, whereClause, whereValues, null, null, null, skipCount + "," + pageSize);
            int totalMsgs = cursor.getCount();
            if (cursor != null && totalMsgs > 0) {
                cursor.moveToFirst();
                do {
                    MessageItem msg = new MessageItem();
                    msg.messageId = cursor.getInt(0);
                    msg.message = cursor.getString(1);
                    msg.timestamp = cursor.getString(2);
                    msg.type = cursor.getInt(3);
                    // Status 1 means sent; 0 or an empty status column both give false.
                    msg.status = cursor.getInt(4) == 1;
                    msg.contactId = cursor.getString(5);
                    messages.add(msg);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return messages;
    }

    /**
     * Same mapping as the paged variant but with no id bound or limit, so the whole chat is
     * loaded.
     */
    public ArrayList<MessageItem> getMessages(String contactId) {
        int chatId = getChatId(contactId);
        ArrayList<MessageItem> messages = new ArrayList<>();
        if (chatId != INVALID_CHAT) {
            openDb();
            String whereClause = " " + KEY_CHAT_ID + "=?";
            String[] whereValues = new String[]{String.valueOf(chatId)};
            String[] columns = new String[]{KEY_MSG_ID, KEY_MSG_CONTENT, KEY_MSG_TIMESTAMP, KEY_MSG_TYPE, KEY_MSG_STATUS, KEY_CONTACT_ID};
            Cursor cursor = db.query(TABLE_MESSAGES, columns, whereClause, whereValues, null, null, null, null);
            int totalMsgs = cursor.getCount();
            if (cursor != null && totalMsgs > 0) {
                cursor.moveToFirst();
                do {
                    MessageItem msg = new MessageItem();
                    msg.messageId = cursor.getInt(0);
                    msg.message = cursor.getString(1);
                    msg.timestamp = cursor.getString(2);
                    msg.type = cursor.getInt(3);
                    msg.status = cursor.getInt(4) == 1;
                    msg.contactId = cursor.getString(5);
                    messages.add(msg);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return messages;
    }

    /**
     * Counts every message in the chat, with no id bound; used to place a page from the end of the
     * history.
     */
    private int getMessageCount(int chatId) {
        int msgCount = 0;
        openDb();
        String DQL_MESSAGE_COUNT = "select count(*) from " + TABLE_MESSAGES + " where " + KEY_CHAT_ID + " = " + chatId;
        Cursor cursor = db.rawQuery(DQL_MESSAGE_COUNT, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            msgCount = cursor.getInt(0);
        }
        cursor.close();
        return msgCount;
    }

    /**
     * Highest message id in the chat, used as the default upper bound for paging.
     */
    private int getLastMessageId(int chatId) {
        int msgId = 0;
        openDb();
        String DQL_LAST_MESSAGE_ID = "select max(" + KEY_MSG_ID + ") from " + TABLE_MESSAGES + " where " + KEY_CHAT_ID + " = " + chatId;
        Cursor cursor = db.rawQuery(DQL_LAST_MESSAGE_ID, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            msgId = cursor.getInt(0);
        }
        cursor.close();
        return msgId;
    }

    /**
     * Inserts a chat row with a zero unread counter, then takes the largest chat id in the table
     * as the new chat's id.
     */
    public int createChatId(String contactId) {
        int chatId = INVALID_CHAT;
        openDb();
        ContentValues value = new ContentValues();
        value.put(KEY_CONTACT_ID, contactId);
        value.put(KEY_CHAT_NEW_COUNT, 0);
        db.insert(TABLE_CHATS, null, value);
        String DQL_SELECTED_CHAT_ID = "select max(" + KEY_CHAT_ID + ") from " + TABLE_CHATS;
        Cursor cursor = db.rawQuery(DQL_SELECTED_CHAT_ID, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            chatId = cursor.getInt(0);
        }
        cursor.close();
        return chatId;
    }

    /**
     * Returns the chat id of the first chat row for the contact, or INVALID_CHAT when there is
     * none or the query throws; the exception is only printed.
     */
    public int getChatId(String contactId) {
        int chatId = INVALID_CHAT;
        openDb();
        String whereClause = " " + KEY_CONTACT_ID + "=?";
        String[] whereValues = new String[]{contactId};
        String[] columns = new String[]{KEY_CHAT_ID};
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_CHATS, columns, whereClause, whereValues, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                chatId = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null)
            cursor.close();
        return chatId;
    }

    /**
     * Reopens the shared handle only when it is closed, so every public method can call it first,
     * even after a method closed the database.
     */
    private void openDb() {
        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }
    }

    /**
     * Only closes a handle that is still open.
     */
    private void closeDb() {
        if (db.isOpen()) {
            db.close();
        }
    }

    /**
     * Opening the database here is what runs onCreate on first use or onUpgrade after a version
     * change.
     */
    public ChatDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        db = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE_CONTACTS = "CREATE TABLE " + TABLE_CONTACTS + "(" + KEY_CONTACT_ID + " text primary key," + KEY_CONTACT_NAME + " text," + KEY_CONTACT_IMAGE + " text)";
        String CREATE_TABLE_CHATS = "CREATE TABLE " + TABLE_CHATS + "(" + KEY_CHAT_ID + " integer primary key," + KEY_CHAT_NEW_COUNT + " integer," + KEY_CONTACT_ID + " text)";
        String CREATE_TABLE_MESSAGES = "CREATE TABLE " + TABLE_MESSAGES + "(" + KEY_MSG_ID + " integer primary key," + KEY_CHAT_ID + " integer," + KEY_MSG_CONTENT + " text," + KEY_MSG_TIMESTAMP + " text," + KEY_MSG_TYPE + " integer," + KEY_MSG_STATUS + " integer," + KEY_CONTACT_ID + " text)";
        String CREATE_TABLE_NOTIFICATIONS = "CREATE TABLE " + TABLE_NOTIFICATIONS + "(" + KEY_NOTI_ID + " integer primary key," + KEY_CONTACT_ID + " integer," + KEY_CONTACT_NAME + " text," + KEY_MSG_TIMESTAMP + " text," + KEY_MSG_CONTENT + " text)";
        db.execSQL(CREATE_TABLE_CHATS);
        db.execSQL(CREATE_TABLE_CONTACTS);
        db.execSQL(CREATE_TABLE_MESSAGES);
        db.execSQL(CREATE_TABLE_NOTIFICATIONS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
        onCreate(db);
    }

}
