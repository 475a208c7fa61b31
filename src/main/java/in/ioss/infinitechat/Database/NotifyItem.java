/*
 * Plain holder for one notification row's contact, name, text and time.
 */
package in.ioss.infinitechat.Database;

public class NotifyItem {
    public String contactId;
    public String contactName;
    public String messageContent;
    public String timestamp;
}
