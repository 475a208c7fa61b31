/*
 * Plain holder for a contact's id, display name and picture address.
 */
package in.ioss.infinitechat.Views.Dashboard.Contacts;

public class ContactItem {
    public String contactId;
    public String contactName;
    public String imageUrl;
}
