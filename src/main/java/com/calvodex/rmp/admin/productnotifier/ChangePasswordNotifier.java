package com.calvodex.rmp.admin.productnotifier;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.rmp.common.LoginAction;
import com.calvodex.rmp.init.Init;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one notification slot under key "0" in a static map shared by all instances; only the
 * latest write is visible.
 */
public class ChangePasswordNotifier implements NotificationInterface, NotificationConstants
{
    private static final String CHANGE_DEFAULT_PASSWORD = "0";
    private static JSONObject notifications = new JSONObject();
    private static String notificationName = "CHANGE_DEFAULT_PASSWORD_NOTIFIER";
    private static Logger logger = Logger.getLogger("ADSLogger");
    public ChangePasswordNotifier()
        {
        try {
            // Each new instance empties the shared slot, clearing a notification that was already
            // computed.
            notifications.put(CHANGE_DEFAULT_PASSWORD, new JSONObject());
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: "+"ChangePasswordNotifier"+" "+ e.getMessage());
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

            // Both conditions must hold: the password still has to be the default, and the account
            // has to be the default admin. The first check is compared against the string "true",
            // not a boolean.
            if (LoginAction.checkIsDefaultPassword().equals("true") && Init.isDefaultAdminAccount(userId)) {
                obj.put("ICON", Icon.CRITICAL);
                obj.put("MESSAGE", "ads.notification_center.change_default_password");
                obj.put("ACTION_TEXT", "ads.notification_center.change");
                obj.put("ACTION", "changeDefaultPwd");
                obj.put("NOTIFICATION_NAME", notificationName);
                obj.put("NOTIFICATION_ID", CHANGE_DEFAULT_PASSWORD);
                obj.put("IS_ENABLED", true);
                obj.put("IS_DISMISSABLE", true);
                // A newly built object replaces the slot, so fields from an earlier state never
                // linger.
                notifications.put(CHANGE_DEFAULT_PASSWORD, obj);
                return  true;
            }
            else{
                // The entry stays in place with IS_ENABLED false, so getNotification leaves it
                // out.
                notifications.getJSONObject(CHANGE_DEFAULT_PASSWORD).put("IS_ENABLED", false);
            }
        }
        catch (Exception ex){
            // Exceptions are logged and swallowed, so the caller receives false rather than an
            // error.
            logger.log(Level.INFO, "Exception in ChangePasswordNotifier.isNotificationAvailable(" + String.valueOf(userId) + ")", ex);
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
            JSONObject obj = notifications.getJSONObject((String) iterator.next());
            // A missing IS_ENABLED counts as false, so the empty placeholder entry is filtered
            // out.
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
