/* Stand-in for Aspose.Email's com.aspose.email.MapiRecipient (commercial library, not on Maven
 * Central): one recipient of a MAPI message. Of the properties set on it, the display name
 * (PR_DISPLAY_NAME), address (PR_EMAIL_ADDRESS, PR_SMTP_ADDRESS) and recipient type
 * (PR_RECIPIENT_TYPE) are what the written message uses. */
package com.aspose.email;

public class MapiRecipient {

    private String emailAddress;
    private String displayName;
    private int recipientType;

    MapiRecipient(String emailAddress, String displayName, int recipientType) {
        this.emailAddress = emailAddress;
        this.displayName = displayName;
        this.recipientType = recipientType;
    }

    public void setProperty(MapiProperty property) {
        // Only these four are kept; Aspose.Email keeps any property set.
        switch ((int) (property.getTag() >>> 16)) {
            case 0x3001: displayName = property.getString(); break;
            case 0x39FE: emailAddress = property.getString(); break;
            case 0x3003:
                String address = property.getString();
                if (address.contains("@")) {
                    emailAddress = address;
                }
                break;
            case 0x0C15: recipientType = (int) property.getLong(); break;
            default: break;
        }
    }

    MailAddress toMailAddress() {
        return new MailAddress(emailAddress, displayName, true);
    }

    int getRecipientType() {
        return recipientType;
    }
}
