/*
 * Decides from a stored system parameter whether to raise a critical bell notification saying that
 * no shared repository is configured for archive backups. The entry is kept in a class-wide JSON
 * map under key "0". isNotificationAvailable builds and stores the entry when the parameter
 * matches, getNotification returns the stored entry if its IS_ENABLED flag is set, and the static
 * setter can replace the entry directly. All instances and the setter share the one static map.
 */
package com.calvodex.rmp.admin.productnotifier;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseBackupNotifier implements NotificationInterface, NotificationConstants {

    private static final String NO_SHARED_REPO = "0";
    private static JSONObject notifications = new JSONObject();
    private static String notificationName = "NO_DATABASE_CONFIGURED_FOR_ARCHIVE";
    private static Logger logger = Logger.getLogger("ADSLogger");

    public DatabaseBackupNotifier() {
        try {
            logger.log(Level.INFO, "DatabaseBackupNotifier Initiated.......... ");
            // Resets slot "0" to an empty placeholder, so creating an instance clears any entry
            // stored earlier.
            notifications.put(NO_SHARED_REPO, new JSONObject());
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in instantiating class: " + "DatabaseBackupNotifier" + " " + ex.getMessage());
        }
    }

    public static void setNoSharedRepoNotification(JSONObject jsonObject) throws Exception {
        notifications.put(NO_SHARED_REPO, jsonObject);
    }

    @Override
    public Boolean isNotificationAvailable(Long aLong) throws Exception {
        logger.log(Level.INFO, "DatabaseBackupNotifier.isNotificationAvailable Called.......... ");
        JSONObject obj = new JSONObject();
        String ds_backupSettings = GeneralUtil.getSystemParamsValue("RMP_ARCHIVE_DATA_MIGRATION");
        // The archive migration status is stored as the enum ordinal in decimal; for example, if
        // NoSharedRepo were the third constant, toCompare would be "2".
        String toCompare = Integer.toString(ArchiveConstants.DataMigrationStatus.NoSharedRepo.ordinal());

        // The null check makes a missing parameter fall through to false instead of throwing.
        if (ds_backupSettings!= null && ds_backupSettings.equalsIgnoreCase(toCompare)) {
            LogWriter.esArchive.info("No shared repository configured for archiving backups, so pushing notification into bell icon");
            obj.put("ICON", Icon.CRITICAL);
            obj.put("MESSAGE", "rmp.archive.there_is_no_shared_repository_configured_for_archiving_backups");
            obj.put("ACTION_TEXT", "ads.notification_center.view_details");
            obj.put("ACTION", "redirectToDatabaseBackup");
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("NOTIFICATION_ID", NO_SHARED_REPO);
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", true);
            notifications.put(NO_SHARED_REPO, obj);
            return true;
        }
        // A non-matching status returns false without clearing slot "0", so an entry enabled by an
        // earlier call or by the setter is still returned by getNotification.
        return false;
    }

    @Override
    public JSONArray getNotification(Long aLong) throws Exception {
        logger.log(Level.INFO, "DatabaseBackupNotifier.getNotification Called.......... ");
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
