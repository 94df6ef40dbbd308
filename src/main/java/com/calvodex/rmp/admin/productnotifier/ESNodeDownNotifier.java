/*
 * Holds at most one node-down notification in a class-wide JSON map under key "0". Outside code
 * supplies it through the static setter, and the notification framework reads it back. The
 * constructor, the setter and both read methods share that static slot, so the last write wins for
 * all instances. Availability means the stored object has any keys, while getNotification returns
 * it only when IS_ENABLED is true.
 */
package com.calvodex.rmp.admin.productnotifier;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESNodeDownNotifier implements NotificationInterface, NotificationConstants {

    private static final String NODE_DOWN_NOTIFIER = "0";
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger("ADSLogger");

    public ESNodeDownNotifier() {
        try {
            // Every new instance empties the shared slot, which drops a notification set before
            // it.
            notifications.put(NODE_DOWN_NOTIFIER, new JSONObject());
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in instantiating class: " + "ESNodeStorageNotifier" + " " + ex.getMessage());
        }
    }

    public static void setNodeDownNotification(JSONObject jsonObject) throws Exception {
        notifications.put(NODE_DOWN_NOTIFIER, jsonObject);
    }

    @Override
    public Boolean isNotificationAvailable(Long aLong) throws Exception {
        return notifications.getJSONObject(NODE_DOWN_NOTIFIER).keys().hasNext();
    }

    @Override
    public JSONArray getNotification(Long aLong) throws Exception {

        JSONArray arr = new JSONArray();
        Iterator iterator = notifications.keys();
        while (iterator.hasNext()) {
            JSONObject obj = notifications.getJSONObject((String) iterator.next());
            // optBoolean yields false when IS_ENABLED is missing, so the empty placeholder is
            // never returned.
            if (obj.optBoolean("IS_ENABLED")) {
                arr.put(obj);
            }
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject jsonObject) throws Exception {
        return null;
    }

    @Override
    public JSONObject notificationAction(JSONObject jsonObject) throws Exception {
        return null;
    }
}
