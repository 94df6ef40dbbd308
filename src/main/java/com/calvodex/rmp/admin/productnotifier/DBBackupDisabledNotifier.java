/*
 * Keeps at most one database-backup-disabled notification in a class-wide JSON map under key "0".
 * Outside code fills it through the static setter, and the notification framework reads it back.
 * Because the map is static, the setter, the constructor and every instance share the one slot.
 * isNotificationAvailable only checks that the stored object is non-empty, while getNotification
 * also requires its IS_ENABLED flag.
 */
package com.calvodex.rmp.admin.productnotifier;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBBackupDisabledNotifier implements NotificationInterface, NotificationConstants {

    private static final String DB_BACKUP_DISABLED_NOTIFIER = "0";
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Each construction resets slot "0" to an empty object, which discards any notification stored
     * earlier through the setter.
     */
    public DBBackupDisabledNotifier() {
        try {
            notifications.put(DB_BACKUP_DISABLED_NOTIFIER, new JSONObject());
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in instantiating class: " + "DBBackupDisabledNotifier" + " " + ex.getMessage());
        }
    }

    public static void setDBBackupDisabledNotification(JSONObject jsonObject) throws Exception {
        notifications.put(DB_BACKUP_DISABLED_NOTIFIER, jsonObject);
    }

    @Override
    public Boolean isNotificationAvailable(Long aLong) throws Exception {
        // Returns true for any non-empty object, even one whose IS_ENABLED is false, and throws if
        // slot "0" was never created.
        return notifications.getJSONObject(DB_BACKUP_DISABLED_NOTIFIER).keys().hasNext();
    }

    @Override
    public JSONArray getNotification(Long aLong) throws Exception {

        JSONArray arr = new JSONArray();
        Iterator iterator = notifications.keys();
        while (iterator.hasNext()) {
            JSONObject obj = notifications.getJSONObject((String) iterator.next());
            // optBoolean gives false when IS_ENABLED is absent, so the empty placeholder is never
            // returned.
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
