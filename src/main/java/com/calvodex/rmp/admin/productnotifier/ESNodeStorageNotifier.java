/*
 * Keeps a single node-storage notification in a static JSON map under key "0". Outside code stores
 * it with the static setter, and the notification framework reads it back. The map belongs to the
 * class, so the setter, the constructor and all instances see the same entry.
 * isNotificationAvailable reports true for any non-empty entry, and getNotification returns the
 * entry only if IS_ENABLED is true; the userId argument is not used.
 */
package com.calvodex.rmp.admin.productnotifier;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESNodeStorageNotifier implements NotificationInterface, NotificationConstants {

    private static final String NODE_STORAGE_NOTIFIER = "0";
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger("ADSLogger");

    public ESNodeStorageNotifier() {
        try {
            // Constructing an instance replaces the stored entry with an empty object, so a setter
            // call only survives if it comes after construction.
            notifications.put(NODE_STORAGE_NOTIFIER, new JSONObject());
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in instantiating class: " + "ESNodeStorageNotifier" + " " + ex.getMessage());
        }
    }

    public static void setNodeStorageNotification(JSONObject jsonObject) throws Exception {
        notifications.put(NODE_STORAGE_NOTIFIER, jsonObject);
    }

    @Override
    public Boolean isNotificationAvailable(Long aLong) throws Exception {
        return notifications.getJSONObject(NODE_STORAGE_NOTIFIER).keys().hasNext();
    }

    @Override
    public JSONArray getNotification(Long aLong) throws Exception {

        JSONArray arr = new JSONArray();
        Iterator iterator = notifications.keys();
        while (iterator.hasNext()) {
            JSONObject obj = notifications.getJSONObject((String) iterator.next());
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
