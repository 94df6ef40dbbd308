/* Stand-in for Aspose.Email's com.aspose.email.MailAddressCollection (commercial library, not on
 * Maven Central): a list of mail addresses. */
package com.aspose.email;

import java.util.ArrayList;

public class MailAddressCollection extends ArrayList<MailAddress> {

    public void addItem(MailAddress address) {
        add(address);
    }
}
