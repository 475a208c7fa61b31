/*
 * Mutable item for one row of a chat: the stored id, text, timestamp string, contact id, row type
 * and sent flag. The copy constructor duplicates every field.
 */
package in.ioss.infinitechat.Views.SingleChat;

public class MessageItem {
    public long messageId;
    public String message;
    public String timestamp;
    public String contactId;
    public int type;
    public boolean status;

    public MessageItem() {
    }

    public MessageItem(MessageItem other) {
        this.messageId = other.messageId;
        this.message = other.message;
        this.timestamp = other.timestamp;
        this.contactId = other.contactId;
        this.type = other.type;
        this.status = other.status;
    }
}
