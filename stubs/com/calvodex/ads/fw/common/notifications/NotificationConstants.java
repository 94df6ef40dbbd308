/* Stand-in for the maker's product framework interface com.calvodex.ads.fw.common.notifications.NotificationConstants:
 * the constants of the product's banner notifications. Only the members the program uses. */
package com.calvodex.ads.fw.common.notifications;

public interface NotificationConstants {

	/** The icon a notification is shown with. */
	enum Icon {
		CRITICAL, WARNING
	}
}
