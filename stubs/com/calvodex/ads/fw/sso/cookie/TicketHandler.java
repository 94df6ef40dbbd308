/* Stand-in for the maker's product framework class com.calvodex.ads.fw.sso.cookie.TicketHandler: the single
 * sign-on ticket of the suite's products, a cookie of the browser. Only the members the program calls. */
package com.calvodex.ads.fw.sso.cookie;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TicketHandler {
	private static final String TICKET_COOKIE = "ADS_SSO_TICKET";
	private static final TicketHandler INSTANCE = new TicketHandler();

	public static TicketHandler init() {
		return INSTANCE;
	}

	/** Tells the browser to drop the ticket cookie. */
	public void removeTicket(HttpServletRequest request, HttpServletResponse response) {
		Cookie cookie = new Cookie(TICKET_COOKIE, "");
		cookie.setMaxAge(0);
		cookie.setPath("/");
		response.addCookie(cookie);
	}
}
