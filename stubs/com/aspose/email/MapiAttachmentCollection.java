/* Stand-in for Aspose.Email's com.aspose.email.MapiAttachmentCollection (commercial library, not on
 * Maven Central): the attachments of a MAPI item. */
package com.aspose.email;

import java.util.ArrayList;

public class MapiAttachmentCollection extends ArrayList<MapiAttachment> {

    public void add(String name, byte[] data) {
        add(new MapiAttachment(name, data, null));
    }

    public void add(String name, MapiMessage message) {
        add(new MapiAttachment(name, null, message));
    }

    public MapiAttachment get_Item(int index) {
        return get(index);
    }
}
