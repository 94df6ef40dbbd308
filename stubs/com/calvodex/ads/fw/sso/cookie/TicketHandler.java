/* Stand-in for the maker's product framework class com.calvodex.ads.fw.sso.cookie.TicketHandler: only the members the program calls. */
package com.calvodex.ads.fw.sso.cookie;

public class TicketHandler {
}
