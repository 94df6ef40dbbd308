/* Stand-in for the maker's product framework interface com.calvodex.ads.fw.common.notifications.NotificationInterface:
 * what a notifier of the product's notification banner answers, for the signed-in user's id. */
package com.calvodex.ads.fw.common.notifications;

import org.json.JSONArray;
import org.json.JSONObject;

public interface NotificationInterface {

	Boolean isNotificationAvailable(Long userId) throws Exception;

	JSONArray getNotification(Long userId) throws Exception;

	Boolean setNotification(JSONObject notification) throws Exception;

	JSONObject notificationAction(JSONObject action) throws Exception;
}
