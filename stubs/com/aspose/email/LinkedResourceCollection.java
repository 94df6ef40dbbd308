/* Stand-in for Aspose.Email's com.aspose.email.LinkedResourceCollection (commercial library, not on
 * Maven Central): the inline parts of a message's HTML body. */
package com.aspose.email;

import java.util.ArrayList;

public class LinkedResourceCollection extends ArrayList<LinkedResource> {

    public void addItem(LinkedResource resource) {
        add(resource);
    }
}
