/* Stand-in for Aspose.Email's com.aspose.email.MailAddress (commercial library, not on Maven Central):
 * an e-mail address with its display name; addresses are checked by javax.mail. */
package com.aspose.email;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailAddress {

    private final String address;
    private final String displayName;

    /** Throws IllegalArgumentException when address is not a valid e-mail address. */
    public MailAddress(String address, String displayName) {
        this(address, displayName, false);
    }

    public MailAddress(String address, String displayName, boolean ignoreValidation) {
        if (!ignoreValidation) {
            try {
                new InternetAddress(address, true);
            } catch (AddressException | NullPointerException e) {
                throw new IllegalArgumentException("Invalid mail address: " + address, e);
            }
        }
        this.address = address == null ? "" : address;
        this.displayName = displayName == null ? "" : displayName;
    }

    public String getAddress() {
        return address;
    }

    public String getDisplayName() {
        return displayName;
    }

    InternetAddress toInternetAddress() throws Exception {
        return new InternetAddress(address, displayName.isEmpty() ? null : displayName, "UTF-8");
    }

    static MailAddress from(InternetAddress address) {
        return new MailAddress(address.getAddress(), address.getPersonal(), true);
    }
}
