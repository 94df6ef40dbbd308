/* Stand-in for Aspose.Email's com.aspose.email.MapiRecipientCollection (commercial library, not on
 * Maven Central): the recipients of a MAPI message. */
package com.aspose.email;

import java.util.ArrayList;

public class MapiRecipientCollection extends ArrayList<MapiRecipient> {

    public void add(String emailAddress, String displayName, int recipientType) {
        add(new MapiRecipient(emailAddress, displayName, recipientType));
    }

    public MapiRecipient get_Item(int index) {
        return get(index);
    }
}
