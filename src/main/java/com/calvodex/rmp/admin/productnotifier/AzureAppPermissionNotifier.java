package com.calvodex.rmp.admin.productnotifier;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one notification slot under key "0" in a static map shared by every instance, so whatever
 * one instance writes, all instances read.
 */
public class AzureAppPermissionNotifier implements NotificationInterface, NotificationConstants
{
    private static final String UPDATE_APPLICATION_PERMISSION = "0";
    private static JSONObject notifications = new JSONObject();
    private static String notificationName = "UPDATE_APPLICATION_PERMISSION_NOTIFIER";
    private static Logger logger = Logger.getLogger("ADSLogger");
    public AzureAppPermissionNotifier()
        {
        try {
            // Each construction resets the shared slot to an empty object, dropping any
            // notification a previous instance had stored.
            notifications.put(UPDATE_APPLICATION_PERMISSION, new JSONObject());
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: "+"AzureAppPermissionNotifier"+" "+ e.getMessage());
        }
    }

    /**
     * Used to perform any computations to know if the notification is available or not.
     *
     * @param userId user id used
     * @return boolean based on the availability of notification
     * @throws Exception when any exceptions occur
     */
    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception
    {
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        try{

            // Only an unmet permission update produces a notification; otherwise the stored entry
            // is kept but switched off.
            if (!ProductNotifierUtil.isApplicationPermissionUpdated()) {
                obj.put("ICON", Icon.WARNING);
                obj.put("MESSAGE", "ads.notification_center.update_azure_app_permission");
                obj.put("ACTION_TEXT", "rmp.common.Update");
                obj.put("ACTION", "updateAppPermission");
                obj.put("NOTIFICATION_NAME", notificationName);
                obj.put("NOTIFICATION_ID", UPDATE_APPLICATION_PERMISSION);
                obj.put("IS_ENABLED", true);
                obj.put("IS_DISMISSABLE", true);
                // Replaces the slot with a fresh object instead of editing the old one, so no
                // stale fields carry over.
                notifications.put(UPDATE_APPLICATION_PERMISSION, obj);
                return  true;
            }
            else{
                // Turning off IS_ENABLED keeps the entry present but makes getNotification skip
                // it.
                notifications.getJSONObject(UPDATE_APPLICATION_PERMISSION).put("IS_ENABLED", false);
            }
        }
        catch (Exception ex){
            // Any failure, including a missing slot, is only logged, and the method then reports
            // false.
            logger.log(Level.INFO, "Exception in RegistryUpdateNotifier.isNotificationAvailable(" + String.valueOf(userId) + ")", ex);
        }
        return isNotificationAvailable;
    }

    /**
     * Returns an array of notifications.
     *
     * @param userId used by the logged in admin
     * @return JSONArray containing the notifications.
     * @throws java.lang.Exception when any exceptions occur
     */
    @Override
    public JSONArray getNotification(Long userId) throws Exception
    {
        JSONArray arr = new JSONArray();
        Iterator iterator = notifications.keys();
        while (iterator.hasNext()) {
            // Every value in the map is expected to be a JSONObject; getJSONObject throws on any
            // other type.
            JSONObject obj = notifications.getJSONObject((String) iterator.next());
            // optBoolean yields false when IS_ENABLED is absent, so the empty placeholder from the
            // constructor is never returned.
            if(obj.optBoolean("IS_ENABLED")){
                arr.put(obj);
            }
        }
        return arr;
    }

    /**
     * Not supported by this notifier.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public Boolean setNotification(JSONObject jsonObject) throws Exception
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Not supported by this notifier.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public JSONObject notificationAction(JSONObject jsonObject) throws Exception
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
