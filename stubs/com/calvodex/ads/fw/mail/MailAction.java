/* Stand-in for the maker's product framework class com.calvodex.ads.fw.mail.MailAction: only the members the program calls. */
package com.calvodex.ads.fw.mail;

public class MailAction {
}
