/* Stand-in for the maker's product framework's notification centre (the bell icon): it loads the product's
 * notifiers (NotificationInterface), the classes <server.home>/conf/notifications.conf names one a line, once, and
 * keeps them, as their notifications live in the instances' shared state. A request facade (getInstance(), methods
 * taking request and response) served through RequestFacadeDispatcher: getNotifications asks each notifier whether
 * it has a notification for the signed-in user and answers the notifications of those that have, as a JSON array. */
package com.calvodex.ads.fw.common.notifications;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class NotificationCenter {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private static NotificationCenter instance;
	private final List<NotificationInterface> notifiers = new ArrayList<>();

	private NotificationCenter() throws IOException {
		for (String line : Files.readAllLines(Paths.get(System.getProperty("server.home"), "conf", "notifications.conf"), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				notifiers.add((NotificationInterface) CommonUtil.createClassInstance(line.trim()));
			}
		}
	}

	public static synchronized NotificationCenter getInstance() throws IOException {
		if (instance == null) {
			instance = new NotificationCenter();
		}
		return instance;
	}

	/** The notifications of every notifier that has one for the session's user; a notifier that fails is left out. */
	public void getNotifications(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Long userId = (Long) CommonUtil.getUserDetails((Long) request.getSession().getAttribute("LOGIN_ID")).get("USER_ID");
		JSONArray notifications = new JSONArray();
		for (NotificationInterface notifier : notifiers) {
			try {
				if (Boolean.TRUE.equals(notifier.isNotificationAvailable(userId))) {
					notifications.putAll(notifier.getNotification(userId));
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Notifier " + notifier.getClass().getName() + " failed", e);
			}
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().print(notifications);
	}
}
