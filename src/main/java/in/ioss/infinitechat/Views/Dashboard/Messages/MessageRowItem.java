/*
 * Plain data holder for one dashboard row, read field by field by MessageAdapter.
 */
package in.ioss.infinitechat.Views.Dashboard.Messages;

public class MessageRowItem {

    public String contactId;
    public String imageUrl;
    public String contactName;
    public String timeStamp;
    public int messageId;
    public String message;

    public int unreadCount;

    public MessageRowItem() {

    }

    /**
     * The boolean argument is not stored. No constructor sets messageId or unreadCount, so both
     * stay 0 until assigned.
     */
    public MessageRowItem(String contactId, boolean isContactRow, String imageUrl, String contactName) {
        this.contactId = contactId;
        this.imageUrl = imageUrl;
        this.contactName = contactName;
    }

    public MessageRowItem(String contactId, boolean isContactRow, String imageUrl, String timeStamp, String contactName, String message) {
        this.contactId = contactId;
        this.imageUrl = imageUrl;
        this.timeStamp = timeStamp;
        this.contactName = contactName;
        this.message = message;
    }

}
