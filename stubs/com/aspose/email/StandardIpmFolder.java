/* Stand-in for Aspose.Email's com.aspose.email.StandardIpmFolder (commercial library, not on Maven
 * Central): the default folders of a mail store, by the names the program matches against folder
 * display names. */
package com.aspose.email;

public final class StandardIpmFolder {

    public static final int Inbox = 1;
    public static final int Drafts = 2;
    public static final int Outbox = 3;
    public static final int SentItems = 4;
    public static final int DeletedItems = 5;
    public static final int Calendar = 6;
    public static final int Contacts = 7;
    public static final int Tasks = 8;
    public static final int Notes = 9;
    public static final int Journal = 10;
    public static final int JunkEmail = 11;

    private StandardIpmFolder() {
    }
}
