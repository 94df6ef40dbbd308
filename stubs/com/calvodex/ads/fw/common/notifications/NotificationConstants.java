/* Stand-in for the maker's product framework interface com.calvodex.ads.fw.common.notifications.NotificationConstants: only the members the program calls. */
package com.calvodex.ads.fw.common.notifications;

public interface NotificationConstants {
}
