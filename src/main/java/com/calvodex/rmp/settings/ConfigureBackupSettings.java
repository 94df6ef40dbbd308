/*
 * Serves backup-configuration requests for Active Directory domains and holds the static helpers
 * those requests rely on. doGet, reached directly or through doPost, checks the subscription,
 * decodes the JSON in the req parameter, adds session and client data, and dispatches on the path
 * to saveSchedule, requestRefresh or updateOUInfo, each of which writes its own JSON reply.
 * saveSchedule writes the RMPBackupSettings row, rebuilds the incremental and full backup
 * schedulers, and rebuilds the synced attribute config inside a transaction. On a domain's first
 * save it also marks the domain configured and adds cross-domain universal-group sync entries
 * through fillsyncobjects. updateRepository moves a domain's index shards to another repository
 * node on a background thread, driving updateRoutingAllocationSetting.
 */
package com.calvodex.rmp.settings;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.ad.adsync.ADSyncAttributesConfig;
import com.calvodex.rmp.ad.adsync.ADSyncConfigForBackup;
import com.calvodex.rmp.ad.adsync.ADSyncObjectsConfig;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.ad.backup.BackupSetter;
import com.calvodex.rmp.ad.backup.BackupTracker;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OuSelectionType;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;
import com.calvodex.rmp.licensing.SubscriptionModel;
import com.calvodex.rmp.oumanager.OUManager;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.scheduler.BackupScheduler;
import com.calvodex.rmp.settings.dataobjects.BackupSettingsObject;
import com.calvodex.rmp.util.ADObjectsUtil;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servlet whose request handling all goes through doGet; it keeps no instance fields besides
 * serialVersionUID, so everything it does lives in the static helpers and the persistence calls
 * they make.
 */
public class ConfigureBackupSettings extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public ConfigureBackupSettings() {
        super();
    }

    /**
     * Reads the action from the path info and the payload from the URL-encoded req parameter. Any
     * exception from parsing or from a handler is logged here and not rethrown, so in that case
     * the client may receive no body at all.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        try {
            LogWriter.general.info("Configure backup settings called");
            response.setContentType("application/json;charset=utf-8");
            // When the edition may not edit backup settings, replies with a code in d and stops:
            // -7 when integrated with ADMP, -4 for any edition other than Free, and -1 for the
            // Free edition.
            if (!SubscriptionModel.checkSubscription(FunctionalityModel.EditBackupSettings)) {
                JSONObject respObj = new JSONObject();
                if (GeneralUtil.isRMPIntegratedToADMP()) {
                    respObj.put("d", -7);
                } else if (ProductSubscriptionInfo.subscriptionType != EditionType.Free.ordinal()) {
                    respObj.put("d", -4);
                } else {
                    respObj.put("d", -1);
                }
                response.getWriter().print(respObj.toString());
                return;
            }
            // The decoded payload gets the session's LOGIN_ID and the remote host added, so
            // handlers receive them as sessionLoginId and clientId next to the client's own
            // fields.
            JSONObject temp = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            HttpSession session = req.getSession();
            Long sessionLoginId = (Long) session.getAttribute("LOGIN_ID");
            String loginName = (String) session.getAttribute("LOGIN_NAME");
            temp.put("sessionLoginId", sessionLoginId);
            temp.put("clientId", req.getRemoteHost());
            if (req.getPathInfo().equals("/saveSchedule")) {
                boolean toStartBackup = false;
                // In integrated mode the client may ask to skip the save, and toStartBackup stays
                // false. Otherwise the domain's configured state is sampled before saving so that
                // a first-time save can be followed by an immediate backup.
                if (GeneralUtil.isRMPIntegratedToADMP()) {
                    boolean skip = checkToSkip(temp);
                    if (skip) {
                        JSONObject retval = new JSONObject();
                        // Skipping replies d = 0 and writes nothing to the database.
                        retval.put("d", 0);
                        response.getWriter().print(retval);
                        return;
                    }
                } else {
                    // Reads domainId from the nested schedule object, the same place saveSchedule
                    // reads it from.
                    Long domainId = new JSONObject(temp.get("schedule").toString()).getLong("domainId");
                    if (!BackupSettings.isBackupConfigured(domainId)) {
                        toStartBackup = true;
                    }
                }
                // saveSchedule reports its own errors and returns without throwing, so the backup
                // below starts only if the save marked the domain as configured.
                saveSchedule(temp, response, toStartBackup);
                if (toStartBackup) {
                    Long domainId = new JSONObject(temp.get("schedule").toString()).getLong("domainId");
                    if (BackupSettings.isBackupConfigured(domainId)) {
                        LogWriter.backup.info("Initbackup from backup settings");
                        BackupInitiator.doBackup(domainId, loginName, false);
                    }
                }
            } else if (req.getPathInfo().equals("/requestRefresh")) {
                // requestRefresh throws instead of replying on failure; the exception lands in the
                // catch below, which only logs it.
                requestRefresh(temp, response);
            } else if (req.getPathInfo().equals("/updateOUInfo")) {
                // updateOUInfo reads domainId and the OU arrays from the top level of the payload,
                // not from a nested schedule object as the other two handlers do.
                updateOUInfo(temp, response);
                if (!GeneralUtil.isRMPIntegratedToADMP()) {
                    // After OU changes the license notification is recomputed and cached in the
                    // session, and this happens outside integrated mode only.
                    session.setAttribute("notification", LicenseUtil.getNotification().toString());
                }
            }
        } catch (Exception e) {
            LogWriter.general.severe("Error in ConfigureBackupSettings" + e);
            e.printStackTrace();
        }
    }

    /**
     * For each other domain whose IS_BACKUP_CONFIGURED is true and whose
     * CONFIGURATION_NAMING_CONTEXT equals this domain's, ignoring case, adds a pair of sync-object
     * rows: one in domainId that searches the other domain's DEFAULT_NAMING_CONTEXT, and one in
     * the other domain that searches this one's. Example: configuring domain 3 while domain 1
     * shares its context adds universalRanged_1 under domain 3 and universalRanged_3 under domain
     * 1. An exception is printed and ends the loop for the remaining domains.
     */
    public static void fillsyncobjects(Long domainId) {
        try {
            String forestRoot = RMPDomainHandler.getDomainDetailsById(domainId)
                    .get("CONFIGURATION_NAMING_CONTEXT").toString();
            ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
            Long objectType = 50L;
            for (Properties props : domainDetails) {
                Long newDomainId = Long.parseLong(props.getProperty("DOMAIN_ID"));
                boolean isBackupConfigured = Boolean.parseBoolean(props.getProperty("IS_BACKUP_CONFIGURED"));
                if (isBackupConfigured && domainId.compareTo(newDomainId) != 0) {
                    String newForestRoot = RMPDomainHandler.getDomainDetailsById(newDomainId)
                            .get("CONFIGURATION_NAMING_CONTEXT").toString();
                    if (forestRoot.equalsIgnoreCase(newForestRoot)) {
                        // Both free object IDs are looked up before the existence checks below;
                        // when an entry already exists, the ID looked up for it is simply not
                        // used.
                        Long objectID = getNextUniversalGroupObjectGuid(domainId);
                        Long objectIDNew = getNextUniversalGroupObjectGuid(newDomainId);

                        // The same attribute set is attached to both new rows: identity, name and
                        // deletion flags, the parent GUID, and the link attributes, each requested
                        // in both its 0-0 and 1-1 range form.
                        HashSet<String> syncAttrRows = new HashSet<>();
                        syncAttrRows.add("objectGUID");
                        syncAttrRows.add("distinguishedName");
                        syncAttrRows.add("isDeleted");
                        syncAttrRows.add("isRecycled");
                        syncAttrRows.add("member;range=1-1");
                        syncAttrRows.add("member;range=0-0");
                        syncAttrRows.add("managedBy;range=1-1");
                        syncAttrRows.add("managedBy;range=0-0");
                        syncAttrRows.add("manager;range=1-1");
                        syncAttrRows.add("manager;range=0-0");
                        syncAttrRows.add("msExchModeratedByLink;range=1-1");
                        syncAttrRows.add("msExchModeratedByLink;range=0-0");
                        syncAttrRows.add("parentGUID");
                        // universal groups of newDomainId, tracked in domainId
                        LogWriter.general
                                .info("---Adding univ group entry :" + "universalRanged_" + newDomainId + "in domainId: "
                                        + domainId);
                        // Adds the entry only when domainId has no ADSADSyncObjects row with this
                        // OBJECT_TYPE, so configuring the same domain again does not duplicate it.
                        if (isValidObjectType("universalRanged_" + newDomainId, domainId)) {
                            LogWriter.general.info(
                                    "Added univ group entry :" + "universalRanged_" + newDomainId + "in domainId: "
                                            + domainId);
                            // The object row and its attribute rows share objectID, which is what
                            // links them; the filter string and numeric flag are passed to
                            // addSyncConfigRow unchanged.
                            ADSyncObjectsConfig.addSyncConfigRow(objectID, domainId, "universalRanged_" + newDomainId,
                                    "(&(objectClass=group)(|(groupType:1.2.840.113556.1.4.803:=8)(groupType:1.2.840.113556.1.4.803:=4)))",
                                    RMPDomainHandler.getDomainDetailsById(newDomainId)
                                            .get("DEFAULT_NAMING_CONTEXT").toString(), true, objectID,
                                    2147483648L);
                            ADSyncAttributesConfig.addSyncConfigRows(objectID, syncAttrRows);
                        } else {
                            LogWriter.general.info(
                                    "already exist univ group entry :" + "universalRanged_" + newDomainId
                                            + "in domainId: "
                                            + domainId);
                        }
                        // the reverse: universal groups of domainId, tracked in newDomainId
                        LogWriter.general
                                .info("Adding univ group entry :" + "universalRanged_" + domainId + "in domainId: "
                                        + newDomainId);
                        // Same existence check in the reverse direction, using the ID found for
                        // newDomainId and the search base of domainId.
                        if (isValidObjectType("universalRanged_" + domainId, newDomainId)) {
                            LogWriter.general.info(
                                    "Added univ group entry :" + "universalRanged_" + domainId
                                            + "in domainId: "
                                            + newDomainId);
                            ADSyncObjectsConfig.addSyncConfigRow(objectIDNew, newDomainId, "universalRanged_" + domainId,
                                    "(&(objectClass=group)(|(groupType:1.2.840.113556.1.4.803:=8)(groupType:1.2.840.113556.1.4.803:=4)))",
                                    RMPDomainHandler.getDomainDetailsById(domainId)
                                            .get("DEFAULT_NAMING_CONTEXT").toString(), true, objectIDNew,
                                    2147483648L);
                            ADSyncAttributesConfig.addSyncConfigRows(objectIDNew, syncAttrRows);
                        } else {
                            LogWriter.general.info(
                                    "already exist univ group entry :" + "universalRanged_" + domainId
                                            + "in domainId: "
                                            + newDomainId);
                        }
                        ++objectType;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when domainId has no ADSADSyncObjects row of the given OBJECT_TYPE, meaning the
     * type can still be added. A query failure returns false, so fillsyncobjects then logs the
     * entry as existing and adds nothing.
     */
    public static boolean isValidObjectType(String objectType, Long domainId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"),
                    objectType, QueryConstants.EQUAL, false);
            criteria = criteria.and(
                    new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId,
                            QueryConstants.EQUAL));
            DataObject dobj = CommonUtil.getPersistence().get("ADSADSyncObjects", criteria);
            Iterator syncItr = dobj.getRows("ADSADSyncObjects");
            if (!syncItr.hasNext()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks ADSyncConfigForBackup for an object ID starting from type 50, and keeps asking with
     * increasing type values while isValidObjectID reports the ID as taken. Returns null if any
     * call throws; a lookup error inside isValidObjectID counts as taken and moves the search on.
     */
    public static Long getNextUniversalGroupObjectGuid(Long domainId) {
        try {
            Long objectType = 50L;
            Long objectID = ADSyncConfigForBackup.getObjectID(domainId, objectType);
            while (!isValidObjectID(objectID)) {
                objectID = ADSyncConfigForBackup.getObjectID(domainId, objectType);
                ++objectType;
            }
            return objectID;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when no ADSADSyncObjects row carries this OBJECT_ID; false when one does or when the
     * query fails.
     */
    public static boolean isValidObjectID(Long objectID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"),
                    objectID, QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("ADSADSyncObjects", criteria);
            Iterator syncItr = dobj.getRows("ADSADSyncObjects");
            if (!syncItr.hasNext()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // check whether configuring backup should be skipped when RMP is integrated with ADMP
    public static boolean checkToSkip(JSONObject temp) {
        // A missing isSkip key, or a value getBoolean cannot read, leaves the result false, so the
        // save goes ahead.
        boolean isSkip = false;
        try {
            if (temp.has("isSkip")) {
                isSkip = temp.getBoolean("isSkip");
            }
        } catch (Exception e) {
        }
        return isSkip;
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST is handled exactly like GET, so both methods take the payload from the req
        // parameter and share the same path dispatch.
        doGet(request, response);
    }

    public static void saveSchedule(JSONObject data, HttpServletResponse response) throws Exception {
        // Overload for callers that want an audit entry: isQuickBackup is false, so one is written
        // whenever response is not null.
        saveSchedule(data, response, false);
    }

    /**
     * Writes one domain's backup schedule from data.schedule and replies d = 1 on success.
     * Validation failures reply -2 or -3 through checkEssentialObjectTypes; any other exception is
     * logged and swallowed, so callers never see an error. A null response suppresses both the
     * reply and the audit entry, and isQuickBackup true suppresses the audit entry alone.
     */
    public static void saveSchedule(JSONObject data, HttpServletResponse response, boolean isQuickBackup)
            throws Exception {
        /**
         * Saves the schedule with details containing time
         * backup-frequency time object type etc .
         */
        try {
            JSONObject schedule = new JSONObject(data.get("schedule").toString());
            // normalParams collects readable values for the audit entry; a code outside 0 to 2 in
            // either switch below simply adds nothing for that setting.
            JSONObject normalParams = new JSONObject();
            String auditStatus = "Modified";
            String backupFreq = schedule.get("backupFrequency").toString();
            JSONObject repoObject = new JSONObject();
            // Incremental frequency codes are 0 hourly, 1 daily and 2 weekly; the full-backup
            // switch below maps the same numbers differently, with 0 daily, 1 weekly and 2
            // monthly.
            switch (Integer.parseInt(backupFreq)) {
                case 0:
                    normalParams.put("Backup Frequency", "Hourly");
                    break;
                case 1:
                    normalParams.put("Backup Frequency", "Daily");
                    break;
                case 2:
                    normalParams.put("Backup Frequency", "Weekly");
                    break;
            }

            String fullbackupFrequency = schedule.get("fullbackupFrequency").toString();
            switch (Integer.parseInt(fullbackupFrequency)) {
                case 0:
                    normalParams.put("Full Backup Frequency", "Daily");
                    break;
                case 1:
                    normalParams.put("Full Backup Frequency", "Weekly");
                    break;
                case 2:
                    normalParams.put("Full Backup Frequency", "Monthly");
                    break;
            }
            // times and fullbackuptime must arrive as JSON strings; any other type throws
            // ClassCastException, which the outer catch logs.
            String times = (String) schedule.get("times");
            String fullbackuptime = (String) schedule.get("fullbackuptime");
            // objectTypes is the selection bitmask validated below; objectTypesSelected and
            // objectTypesDeselected are passed to BackupUtil.updateBackupSettings when their sum
            // is non-zero. All three keys are required.
            Integer objectTypes = schedule.getInt("objectTypes");
            Integer objectTypesDeselected = schedule.getInt("objectTypesDeselected");
            Integer objectTypesSelected = schedule.getInt("objectTypesSelected");

            Long domainId = schedule.getLong("domainId");
            // Read before any update so that the repository comparison near the end sees the
            // previously stored backupRepositoryId.
            BackupSettingsObject oldBackupSetings = BackupSettings.getBackupSettings(domainId);

            // if rmp is integrated to admp
            Long repositoryId = 0L;
            // Integrated mode always takes the local node's repository. Otherwise repositoryId
            // stays 0 unless the client sends one, and it is written to ARCHIVE_REPOSITORY_ID only
            // when sent.
            if (GeneralUtil.isRMPIntegratedToADMP()) {
                repositoryId = ESClusterDetails.getESRepositories(ESConstants.LOCALHOST_NODE_NAME, false)
                        .getLong("REPOSITORY_ID");
            } else if (schedule.has("repositoryId")) {
                repositoryId = schedule.getLong("repositoryId");
            }
            // Stays null when trackDisabled is absent, which later skips the disabled-object
            // update and leaves TRACK_DISABLED unchanged in the row.
            Boolean trackDisabledObjects = null;

            boolean isObjectCountChanged = false;
            // CHANGE_IN_OU_SELECTION is required; when true, the stored usage details are
            // recomputed after the save.
            boolean changeInOUSelection = schedule.getBoolean("CHANGE_IN_OU_SELECTION");
            if (changeInOUSelection) {
                isObjectCountChanged = true;
            }

            JSONObject deletedObjectsCountBeforeUpdate = new JSONObject();
            int noOfAdmxUploaded = 0;
            if (schedule.has("trackDisabled")) {
                trackDisabledObjects = schedule.getBoolean("trackDisabled");
                normalParams.put("Backup Disabled Objects", (trackDisabledObjects ? "Enabled" : "Disabled"));
            }

            // A missing, zero or negative retention is stored as -1; for example 0 becomes -1
            // while 30 stays 30.
            Integer delretention = -1;
            if (schedule.has("delretentionVale")) {
                delretention = schedule.getInt("delretentionVale");
            }
            delretention = delretention > 0 ? delretention : -1;

            Properties domainSettings = RMPDomainHandler.getDomainDetailsById(domainId);
            String mask = null;
            String fullbackupMask = null;
            // Each mask is written to the row only when present, so an omitted mask keeps its
            // stored value while the matching scheduler below still receives null for it.
            if (schedule.has("weeklyMask")) {
                mask = schedule.get("weeklyMask").toString();
            }
            if (schedule.has("fullbackupMask")) {
                fullbackupMask = schedule.get("fullbackupMask").toString();
            }
            boolean enablePaExec = schedule.getBoolean("enablePaExec");
            normalParams.put("PAExec for GPO Backup", (enablePaExec ? "Enabled" : "Disabled"));
            boolean replicate = schedule.getBoolean("forceReplication");
            normalParams.put("Force Replication", (replicate ? "Enabled" : "Disabled"));
            String Attribute = schedule.get("attributes").toString();
            boolean excludeChild = false;
            if (schedule.has("excludeChild")) {
                excludeChild = schedule.getBoolean("excludeChild");
            }
            // Stops before anything is written when the OU or User bit is missing from
            // objectTypes; the error reply has already been sent.
            if (!checkEssentialObjectTypes(objectTypes, response)) {
                LogWriter.general.info("Essential objects not selected");
                return;
            }
            LogWriter.general.info("Updating RMP_BACKUP_SETTINGS");
            Criteria c = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId,
                    QueryConstants.EQUAL);
            Persistence per = CommonUtil.getPersistence();
            // The update is built here but executed only after the disabled-object step, because
            // TRACK_DISABLED is added to it there.
            UpdateQuery uq = new UpdateQueryImpl("RMPBackupSettings");
            uq.setCriteria(c);
            uq.setUpdateColumn("BACKUP_FREQUENCY", backupFreq);
            uq.setUpdateColumn("TIMES", times);
            uq.setUpdateColumn("FULL_BACKUP_FREQUENCY", fullbackupFrequency);
            uq.setUpdateColumn("FULL_TIMES", fullbackuptime);
            uq.setUpdateColumn("OBJECT_TYPES", objectTypes);
            if (schedule.has("weeklyMask")) {
                uq.setUpdateColumn("WEEKLY_MASK", mask);
            }
            if (schedule.has("fullbackupMask")) {
                uq.setUpdateColumn("FULL_MASK", fullbackupMask);
            }
            uq.setUpdateColumn("ENABLE_PAEXEC", enablePaExec);
            uq.setUpdateColumn("REPLICATE", replicate);
            uq.setUpdateColumn("ATTRIBUTES", Attribute);
            uq.setUpdateColumn("DELETED_OBJECT_RETENTION", delretention);
            if (schedule.has("excludeChild")) {
                uq.setUpdateColumn("EXCLUDE_CHILD", excludeChild);
            }
            uq.setUpdateColumn("CHANGE_IN_OU_SELECTION", changeInOUSelection);
            if (!GeneralUtil.isRMPIntegratedToADMP() && schedule.has("repositoryId")) {
                uq.setUpdateColumn("ARCHIVE_REPOSITORY_ID", repositoryId);
            }
            LogWriter.general.info("Updating scheduler");
            // Both schedulers are rebuilt on every save, one per job class, from the raw frequency
            // code, time list and mask.
            BackupScheduler backupScheduler = new BackupScheduler(domainId, backupFreq, times, mask, "backup",
                    "com.calvodex.rmp.dashboard.ScheduleBackup");
            backupScheduler.updateSchedule();
            BackupScheduler fullbackupScheduler = new BackupScheduler(domainId, fullbackupFrequency, fullbackuptime,
                    fullbackupMask, "Fullbackup",
                    "com.calvodex.rmp.dashboard.ScheduleFullBackup");
            fullbackupScheduler.updateSchedule();
            // The second argument is true while the domain is not yet marked configured, which on
            // a first save is still the case here because setBackUpConfigured runs further down.
            BackupScheduler.updateScheduleStat(domainId, !BackupSettings.isBackupConfigured(domainId));

            LogWriter.general.info("Updating ADSADSyncObjAttributes");
            // The attributes value is a list of integers, each one byte of the attribute bitmask
            // as getAttrList builds it; it is packed into bytes and read back as a BitSet.
            JSONArray attarray = new JSONArray(schedule.get("attributes").toString());
            byte[] attributes = JSONArrayUtil.intArrayToByteArray(JSONArrayUtil.toIntArray(attarray));
            BitSet selectedAtt = BitSetUtil.fromByteArray(attributes);
            TransactionManager txn = DataAccess.getTransactionManager();
            // Deleting and re-adding the domain's sync config share one transaction, so a failure
            // rolls back to the previous config; the failure is only logged and the save
            // continues.
            try {
                txn.begin();
                ADSyncConfigForBackup.deleteSyncConfigForDomain(domainId, objectTypes);
                ADSyncConfigForBackup.addSyncConfigForDomain(domainId, objectTypes, selectedAtt);
                txn.commit();
            } catch (Exception e) {
                e.printStackTrace();
                LogWriter.general.severe("Error in attributes - save schedule");
                txn.rollback();
            }

            // Runs only when trackDisabled was sent: BackupSetter applies the tracking change and
            // updates the previous object selection, and usage is flagged for recount.
            if (trackDisabledObjects != null) {
                LogWriter.general.info("Updating disabled objects tracking status");
                BackupSetter.disabledObjectUpdate(domainId, trackDisabledObjects);
                LogWriter.general.info("Updating previous selection");
                BackupSetter.updatePreviousObjectSelection(domainId);
                uq.setUpdateColumn("TRACK_DISABLED", trackDisabledObjects);
                isObjectCountChanged = true;
            }
            // Executes the settings update, now including TRACK_DISABLED when it was set, and then
            // refreshes the selected OU count.
            per.update(uq);
            ADObjectsUtil.updateSelectedOUCount(domainId);

            // Example: selected 2 and deselected 0 sum to 2, so BackupUtil is called; 0 and 0 skip
            // it, as would two values of opposite sign that cancel out.
            if ((objectTypesSelected + objectTypesDeselected) != 0) {
                BackupUtil.updateBackupSettings(domainId, objectTypesSelected, objectTypesDeselected);
                isObjectCountChanged = true;
            }

            if (isObjectCountChanged) {
                new BackupTracker();
                BackupTracker.updateUsageDetails(domainId);
            }
            // First save for the domain: the audit status becomes Configured, the domain is
            // flagged, universal-group cross entries are added for domains in the same forest, and
            // recovery settings are created. Later saves skip this block.
            if (BackupSettings.isBackupConfigured(domainId) == false) {
                auditStatus = "Configured";
                setBackUpConfigured(domainId);
                fillsyncobjects(domainId);
                RecoverySettings.configureRecoverySettings(domainId,
                        domainSettings.getProperty("DOMAIN_NAME"));
            }

            if (response != null) {
                Long auditId = -1L;
                // Without an audit entry auditId stays -1, the value updateRepository treats as
                // having no audit entry to update.
                if (!isQuickBackup) {
                    JSONObject auditObject = new JSONObject();
                    auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
                    auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
                    auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
                    auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.RMP_AD_SETTINGS_BACKUP_MODIFIED);
                    auditObject.put("ACTIVITY_OBJECT", domainSettings.getProperty("DOMAIN_NAME"));
                    auditObject.put("STATUS", auditStatus);
                    if (normalParams.length() != 0) {
                        JSONObject auditParams = new JSONObject();
                        auditParams.put("NORMAL", normalParams);
                        auditObject.put("AUDIT_PARAMS", auditParams);
                    }
                    auditId = RMPAuditHandler.fillAuditDetails(auditObject, false);
                }

                // When the repository differs from the stored one, the audit ID is placed in
                // repoObject, the shape updateRepository accepts for updating that entry.
                if (repositoryId.compareTo(Long.valueOf(oldBackupSetings.backupRepositoryId)) != 0) {
                    repoObject.put("AUDIT_ID", auditId);
                }
                JSONObject retval = new JSONObject();
                retval.put("d", 1);
                response.getWriter().print(retval.toString());
            }
            LogWriter.general.info("Save schedule finished");
        } catch (Exception exp) {
            exp.printStackTrace();
            LogWriter.general.severe("Error Save schedule " + exp);
        }
    }

    /**
     * Saves built-in defaults for a domain with a null response and isQuickBackup true, so nothing
     * is sent to a client and no audit entry is made. Returns true in every case, since
     * saveSchedule logs its own failures.
     */
    public static boolean saveDefaultSchedule(Long domainId) {
        try {
            JSONObject data = getDefaultSettings(domainId);
            saveSchedule(data, null, true);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Builds the data object saveSchedule expects, filling every key it requires. Integrated mode
     * overrides the full-backup frequency code and both masks, with the full mask becoming the
     * string 01. An exception leaves a partial or empty object.
     */
    private static JSONObject getDefaultSettings(Long domainId) {
        JSONObject requestData = new JSONObject();
        try {
            JSONObject schedule = new JSONObject();
            String defaultAttr = getAttrList();
            schedule.put("domainId", domainId);
            schedule.put("backupFrequency", 1);
            schedule.put("fullbackupFrequency", 1);
            schedule.put("attributes", defaultAttr);
            schedule.put("objectTypes", 927);
            // Time lists are JSON strings of hour and minute pairs, so this default is a single
            // run at 02:00 and the full backup below runs at 12:00.
            schedule.put("times", "[[\"02\",\"00\"]]");
            schedule.put("weeklyMask", 0);
            schedule.put("fullbackuptime", "[[\"12\",\"00\"]]");
            schedule.put("fullbackupMask", 1);
            schedule.put("objectTypesDeselected", 0);
            schedule.put("objectTypesSelected", 0);
            schedule.put("forceReplication", false);
            schedule.put("enablePaExec", true);
            schedule.put("trackDisabled", true);
            schedule.put("excludeChild", false);
            schedule.put("CHANGE_IN_OU_SELECTION", false);
            if (GeneralUtil.isRMPIntegratedToADMP()) {
                schedule.put("backupFrequency", 1);
                schedule.put("fullbackupFrequency", 2);
                schedule.put("weeklyMask", 1);
                schedule.put("fullbackupMask", "01");
            }
            requestData.put("schedule", schedule);
        } catch (Exception e) {
        }
        return requestData;
    }

    /**
     * Builds the default attribute bitmask as the text of a list of byte-sized integers: slot =
     * mask index / 8, bit = mask index % 8. Example: ATTRIB_MASK_INDEX 19 sets bit 3 of slot 2,
     * adding 8 to it. Only non-custom attributes of object types other than Other, DnsNode and
     * DnsZone are marked.
     */
    private static String getAttrList() {
        // ceil(20480 / 8) - 1 = 2559, and the pre-decrement loop below adds exactly 2559 zeros, so
        // the list covers mask indices 0 to 20471.
        int len = (int) Math.ceil((double) 20480 / 8) - 1;
        ArrayList<Integer> attrList = new ArrayList<Integer>(len);
        try {
            while (--len >= 0) {
                attrList.add(0);
            }
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPAttributeDetails"));
            Join join1 = new Join("RMPAttributeDetails", "ADSIAMADAttributes",
                    new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"),
                            Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"),
                            QueryConstants.EQUAL), Join.INNER_JOIN);
            sQuery.addJoin(join1);
            sQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria notCustom = new Criteria(Column.getColumn("ADSIAMADAttributes", "IS_CUSTOM"), false,
                    QueryConstants.EQUAL);
            sQuery.setCriteria(notCustom);
            // The joined rows are fetched once and then filtered per object type in memory through
            // getRows with a criteria.
            DataObject dataobj = CommonUtil.getCachedPersistence().get(sQuery);
            if (!dataobj.isEmpty()) {
                for (ObjectType objectType : ObjectType.values()) {
                    if (objectType == ObjectType.Other || objectType == ObjectType.DnsNode
                            || objectType == ObjectType.DnsZone) {
                        continue;
                    }
                    // OBJECT_TYPE is compared as a string, hence the toString of the enum's id.
                    Criteria objcrit = new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"),
                            objectType.id.toString(), QueryConstants.EQUAL);
                    Iterator iterator = dataobj.getRows("RMPAttributeDetails", objcrit);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        Integer mask = Integer.parseInt(row.get("ATTRIB_MASK_INDEX").toString());
                        int bitMask = mask % 8;
                        int index = mask / 8;
                        int newvalue = attrList.get(index) | (1 << bitMask);
                        attrList.set(index, newvalue);
                    }
                }
            }

        } catch (Exception e) {
            LogWriter.general.severe("Error in getAttrList" + e);
            e.printStackTrace();
        }
        return attrList.toString();
    }

    /**
     * Moves a domain's index shards from oldRepositoryId's node to newRepositoryId's. Returns
     * errorCode -5 if either repository is busy, -6 if either node fails to refresh successfully,
     * and 2 otherwise, including when the IDs are equal and nothing happens. The move runs on a
     * new thread, so 2 means started rather than finished. An exception leaves the response
     * without an errorCode.
     */
    public static JSONObject updateRepository(final Long domainId, final Long oldRepositoryId, final Long newRepositoryId, final boolean isInterrupted, final JSONObject repoObject) {
        JSONObject response = new JSONObject();
        try {
            if (oldRepositoryId.compareTo(newRepositoryId) != 0) {
                final RepositoryMapper srcRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(oldRepositoryId);
                final RepositoryMapper targetRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(newRepositoryId);
                // Busy means the source is running a backup or restore for this domain or any node
                // operation, or the target is in node-manager use.
                if (srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.AD_BACKUP, domainId)
                        || srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.AD_RESTORE, domainId)
                        || srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS)
                        || targetRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_MANAGER)) {
                    LogWriter.general.log(Level.INFO, "Already backup or restore operation running in the domain");
                    // Each failure path marks the pending audit entry unsuccessful, but only when
                    // one was created, that is when AUDIT_ID is not -1.
                    if (repoObject != null && (Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(Long.valueOf(-1)) != 0)) {
                        RMPAuditHandler.updateAuditEntryForRepository(repoObject, false);
                    }
                    response.put("errorCode", -5);
                    return response;
                }
                // The repositories object is keyed by repository ID as a string; getJSONObject
                // throws if either ID is absent, ending in the catch below.
                JSONObject esRepositories = ESClusterDetails.getESRepositories(true, false);
                JSONObject oldRepositoryDetails = esRepositories.getJSONObject(oldRepositoryId.toString());
                JSONObject changeRepositoryDetails = esRepositories.getJSONObject(newRepositoryId.toString());
                JSONArray oldRepoStats = ESClusterDetails.refreshNode(oldRepositoryDetails, false);
                JSONArray changeRepoStats = ESClusterDetails.refreshNode(changeRepositoryDetails, false);

                // && binds tighter than ||, so this fails when either stats array is empty or its
                // first entry's STATUS_MSG differs from the success key, ignoring case.
                if (oldRepoStats.length() == 0 || oldRepoStats.length() > 0 && !oldRepoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")
                        || changeRepoStats.length() == 0 || changeRepoStats.length() > 0 && !changeRepoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")) {
                    LogWriter.general.log(Level.INFO, "Connecting to repository failed");
                    if (repoObject != null && (Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(Long.valueOf(-1)) != 0)) {
                        RMPAuditHandler.updateAuditEntryForRepository(repoObject, false);
                    }
                    response.put("errorCode", -6);
                    return response;
                }
                final boolean waitForShardStatus = !oldRepositoryDetails.getBoolean("IS_DELETED"); // ie if old repository is not deleted wait for all shard to move to new node
                final String oldNode = oldRepositoryDetails.getString("NODE_NAME");
                final String changeNode = changeRepositoryDetails.getString("NODE_NAME");
                // The thread records a migration, registers the change on both mappers, points
                // routing at the new node, then either reverts or commits, and removes both
                // registrations after either branch.
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            Long migrationId = ESRepositoryMigration.addRepositoryMigration(RepositoryMapper.Modules.AD_REPOSITORY_CHANGE.moduleId, domainId, oldRepositoryId, newRepositoryId);
                            srcRepositoryMapper.registerOperation(domainId, RepositoryMapper.Modules.AD_REPOSITORY_CHANGE);
                            targetRepositoryMapper.registerOperation(domainId, RepositoryMapper.Modules.AD_REPOSITORY_CHANGE);
                            JSONObject routingSetting = new JSONObject();
                            routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, changeNode);
                            // Routes the domain's four index patterns to changeNode and, when the
                            // old repository is not deleted, waits until their shards sit on that
                            // node.
                            boolean allocationStatus = updateRoutingAllocationSetting(domainId, routingSetting, waitForShardStatus);
                            // If the process is shutting down, the audit entry is marked failed
                            // and the thread stops without touching REPOSITORY_ID.
                            if (ESUtil.isShutdownHookCalled()) {
                                if (repoObject != null && (Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(Long.valueOf(-1)) != 0)) {
                                    RMPAuditHandler.updateAuditEntryForRepository(repoObject, false);
                                }
                                return;
                            }
                            // A failed move is routed back to oldNode and marked failed unless
                            // isInterrupted is set; with isInterrupted true, the else branch below
                            // runs even when allocation failed.
                            if (!allocationStatus && !isInterrupted) {
                                routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, oldNode);
                                LogWriter.elasticsearch.info("Reverting repository change status : " + updateRoutingAllocationSetting(domainId, routingSetting, waitForShardStatus));
                                if (repoObject != null && (Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(Long.valueOf(-1)) != 0)) {
                                    RMPAuditHandler.updateAuditEntryForRepository(repoObject, false);
                                }
                                ESRepositoryMigration.updateFailedStatus(migrationId);
                            } else {
                                // Commits the change: REPOSITORY_ID now names the new repository,
                                // the audit entry is marked successful and the migration record
                                // succeeds.
                                Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
                                Persistence per = CommonUtil.getPersistence();
                                UpdateQuery query = new UpdateQueryImpl("RMPBackupSettings");
                                query.setCriteria(criteria);
                                query.setUpdateColumn("REPOSITORY_ID", newRepositoryId);
                                per.update(query);
                                if (repoObject != null && (Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(Long.valueOf(-1)) != 0)) {
                                    RMPAuditHandler.updateAuditEntryForRepository(repoObject, true);
                                }
                                ESRepositoryMigration.updateSuccessStatus(migrationId);
                            }
                            srcRepositoryMapper.removeOperation(domainId, RepositoryMapper.Modules.AD_REPOSITORY_CHANGE);
                            targetRepositoryMapper.removeOperation(domainId, RepositoryMapper.Modules.AD_REPOSITORY_CHANGE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            }
            response.put("errorCode", 2);
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe("Error updateRepository " + e);
        }
        return response;
    }

    /**
     * Sets the include-node routing of the domain's template for its four index patterns to the
     * repository's node, without touching existing indexes or waiting. Returns true only when the
     * returned Status equals Success, ignoring case.
     */
    public static boolean updateRoutingAllocationTemplate(Long domainId, Long repositoryId) throws JSONException {
        String templateName = "routing_allocation_ad_" + domainId;
        String nodeName = ESNodeDetails.getRepositoryDetails(repositoryId).getString("NODE_NAME");
        JSONArray indexes = new JSONArray();
        indexes.put("versioninfo_" + domainId + "_*");
        indexes.put("rangedattr_" + domainId + "_*");
        indexes.put("gplinkattr_" + domainId + "_*");
        indexes.put("bitlockerkey_" + domainId + "_*");
        JSONObject status = UpdateDynamicSettings.updateSettings(templateName, UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName, indexes);
        return status.getString("Status").equalsIgnoreCase("Success");
    }

    /**
     * Applies routingSetting to each of the domain's four index patterns in turn, then to the
     * domain's template, returning false at the first Status other than Success. Patterns whose
     * Message is exactly Success have their shard counts summed and their names listed for the
     * wait. Any exception returns false.
     */
    public static boolean updateRoutingAllocationSetting(Long domainId, JSONObject routingSetting, boolean waitForShardStatus) {
        try {
            JSONArray indexes = new JSONArray();
            JSONObject routingResponse = new JSONObject();
            String nodeToVerify = routingSetting.getString(UpdateDynamicSettings.indexRoutingAllocationInclude);
            int shardsToVerify = 0;
            String patternsToVerify = "";
            routingResponse = UpdateDynamicSettings.updateSettings("versioninfo_" + domainId + "_*", routingSetting);
            if (!routingResponse.getString("Status").equalsIgnoreCase("Success")) {
                return false;
            } else if (routingResponse.getString("Message").equals("Success")) {
                shardsToVerify += ESNodeDetails.getShardCountFromPattern("versioninfo_" + domainId + "_*");
                patternsToVerify += "versioninfo_" + domainId + "_*,";
            }

            routingResponse = UpdateDynamicSettings.updateSettings("rangedattr_" + domainId + "_*", routingSetting);
            if (!routingResponse.getString("Status").equalsIgnoreCase("Success")) {
                return false;
            } else if (routingResponse.getString("Message").equals("Success")) {
                shardsToVerify += ESNodeDetails.getShardCountFromPattern("rangedattr_" + domainId + "_*");
                patternsToVerify += "rangedattr_" + domainId + "_*,";
            }

            routingResponse = UpdateDynamicSettings.updateSettings("gplinkattr_" + domainId + "_*", routingSetting);
            if (!routingResponse.getString("Status").equalsIgnoreCase("Success")) {
                return false;
            } else if (routingResponse.getString("Message").equals("Success")) {
                shardsToVerify += ESNodeDetails.getShardCountFromPattern("gplinkattr_" + domainId + "_*");
                patternsToVerify += "gplinkattr_" + domainId + "_*,";
            }

            routingResponse = UpdateDynamicSettings.updateSettings("bitlockerkey_" + domainId + "_*", routingSetting);
            if (!routingResponse.getString("Status").equalsIgnoreCase("Success")) {
                return false;
            } else if (routingResponse.getString("Message").equals("Success")) {
                shardsToVerify += ESNodeDetails.getShardCountFromPattern("bitlockerkey_" + domainId + "_*");
                patternsToVerify += "bitlockerkey_" + domainId + "_*,";
            }
            // to set the routing setting to the templates
            String templateName = "routing_allocation_ad_" + domainId;
            indexes.put("versioninfo_" + domainId + "_*");
            indexes.put("rangedattr_" + domainId + "_*");
            indexes.put("gplinkattr_" + domainId + "_*");
            indexes.put("bitlockerkey_" + domainId + "_*");
            if (!UpdateDynamicSettings.updateSettings(templateName, routingSetting, indexes).getString("Status")
                    .equalsIgnoreCase("Success")) {
                return false;
            }

            // Without waiting, success is reported as soon as all five settings calls succeed.
            if (!waitForShardStatus) {
                return true;
            }

            LogWriter.elasticsearch.log(Level.INFO, "Shards to verify :" + nodeToVerify + " = " + shardsToVerify);

            // Nothing is left to verify when no pattern reported the Message Success.
            if (patternsToVerify.isEmpty()) {
                return true;
            }
            // Drops the trailing comma. Example: domain 7 with versioninfo at 3 shards and
            // gplinkattr at 2 shards verified gives 5 shards and versioninfo_7_*,gplinkattr_7_*.
            patternsToVerify = patternsToVerify.substring(0, patternsToVerify.length() - 1);
            return ESClusterUtil.waitforShardStatus(shardsToVerify, patternsToVerify, nodeToVerify);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Applies the OU selection changes for domainId, reading everything from the top level of the
     * payload. Each of the five arrays is optional and empty ones are skipped; they are applied in
     * the order add, add-and-cascade, remove, remove-and-cascade, remove-only-children. Replies
     * success true, or success false after any exception.
     */
    public static void updateOUInfo(JSONObject schedule, HttpServletResponse response) {
        /**
         * Saves the OU selection changes (added, removed, cascaded) for the domain
         * and moves them to the persistence layer.
         */
        JSONObject returnValue = new JSONObject();
        JSONObject domainDetails = new JSONObject();
        try {
            LogWriter.general.info("ConfigureBackupSettings: Updating RMP_OU_INFO");
            Long domainId = schedule.getLong("domainId");
            OUManager ouManager = new OUManager();
            String[] toAdd = schedule.has("toAdd") ? JSONArrayUtil.toStringArray(schedule.getJSONArray("toAdd"))
                    : null;
            String[] toRemove = schedule.has("toRemove")
                    ? JSONArrayUtil.toStringArray(schedule.getJSONArray("toRemove"))
                    : null;
            String[] toAddAndCascade = schedule.has("toAddAndCascade")
                    ? JSONArrayUtil.toStringArray(schedule.getJSONArray("toAddAndCascade"))
                    : null;
            String[] toRemoveAndCascade = schedule.has("toRemoveAndCascade")
                    ? JSONArrayUtil.toStringArray(schedule.getJSONArray("toRemoveAndCascade"))
                    : null;
            String[] toRemoveOnlyChildren = schedule.has("toRemoveOnlyChildren")
                    ? JSONArrayUtil.toStringArray(schedule.getJSONArray("toRemoveOnlyChildren"))
                    : null;
            if (toAdd != null && toAdd.length > 0) {
                // Additions use OuSelectionType.Root and removals use None; the last three boolean
                // arguments are what separate the plain, cascading and children-only variants.
                ouManager.setOuChildren(toAdd, domainId, true, OuSelectionType.Root, true, true, false);
            }
            if (toAddAndCascade != null && toAddAndCascade.length > 0) {
                ouManager.setOuChildren(toAddAndCascade, domainId, true, OuSelectionType.Root, true, false, false);
            }
            if (toRemove != null && toRemove.length > 0) {
                ouManager.setOuChildren(toRemove, domainId, false, OuSelectionType.None, true, true, false);
            }
            if (toRemoveAndCascade != null && toRemoveAndCascade.length > 0) {
                ouManager.setOuChildren(toRemoveAndCascade, domainId, false, OuSelectionType.None, true, false, false);
            }
            if (toRemoveOnlyChildren != null && toRemoveOnlyChildren.length > 0) {
                ouManager.setOuChildren(toRemoveOnlyChildren, domainId, false, OuSelectionType.None, true, false, true);
            }
            // If no domain is marked default, this domain becomes the default, looked up by its
            // name.
            Criteria crit = new Criteria(
                    Column.getColumn(
                            "ADSDomainConfiguration",
                            "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL);
            DataObject dataObj = DBHandler.getPersistenceObject().get("ADSDomainConfiguration", crit);
            if (dataObj.isEmpty()) {
                domainDetails = ADSDomainHandler.getDomainDetailsFromID(domainId);
                DomainSettings.changeDefaultDomain(domainDetails.getString("DOMAIN_NAME"));
            }
            // License data is recomputed before the reply is written.
            LicenseUtil.setLicenseData();
            returnValue.put("success", true);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(returnValue.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe("ConfigureBackupSettings: Error in updating OU info" + e);
            try {
                returnValue.put("success", false);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().print(returnValue.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reloads the domain's initial OU list and replies with data set to 0. domainId is read from
     * the nested schedule object with getInt and widened to long. Exceptions propagate to doGet,
     * which logs them and sends no reply.
     */
    public static void requestRefresh(JSONObject temp, HttpServletResponse response) throws Exception {
        /**
         * Reloads the initial OU list of the domain.
         */
        JSONObject retval = new JSONObject();
        JSONObject request = new JSONObject(temp.get("schedule").toString());
        long domainId = request.getInt("domainId");
        Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
        Properties dnsDetails = RMPDomainHandler.getDNSDetails(domainId);
        RMPDomainHandler.getInitialOUList(domainId, domainDetails, dnsDetails);
        retval.put("data", 0);
        response.getWriter().print(retval);
    }

    /**
     * Flags the domain's RMPDomainConfiguration row as backup-configured; saveSchedule calls it
     * only on a domain's first save.
     */
    public static void setBackUpConfigured(Long domainId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("RMPDomainConfiguration");
        Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"),
                domainId, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        query.setUpdateColumn("IS_BACKUP_CONFIGURED", true);
        CommonUtil.getPersistence().update(query);
    }

    /**
     * Requires both the OU and the User bit in objectTypes, checked in that order, so a mask
     * lacking both replies -3. Writes the code as d and returns false; an exception while checking
     * or writing is swallowed and the method returns true.
     */
    private static boolean checkEssentialObjectTypes(Integer objectTypes, HttpServletResponse response) {
        try {
            if (!GeneralUtil.isMasked(objectTypes.longValue(), ObjectType.OU.maskValue)) {
                JSONObject retval = new JSONObject();
                retval.put("d", -3);
                response.getWriter().print(retval.toString());
                return false;
            } else if (!GeneralUtil.isMasked(objectTypes.longValue(), ObjectType.User.maskValue)) {
                JSONObject retval = new JSONObject();
                retval.put("d", -2);
                response.getWriter().print(retval.toString());
                return false;
            }

        } catch (Exception e) {
        }
        return true;

    }

    /**
     * Resets each configured domain to a fixed schedule: backup frequency code 2 at 02:00 with
     * weekly mask 1, and the full backup scheduler to code 2 at 12:00 with mask 1. Only the
     * incremental columns are written to RMPBackupSettings; the full-backup columns keep their
     * stored values. An exception stops the loop for the remaining domains.
     */
    public static void configureSettingsforFreeEdition() {
        try {
            ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
            for (Properties prop : domainDetails) {
                Long domainId = Long.parseLong(prop.getProperty("DOMAIN_ID"));
                if (BackupSettings.isBackupConfigured(domainId)) {
                    Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId,
                            0);
                    UpdateQuery query = new UpdateQueryImpl("RMPBackupSettings");
                    query.setCriteria(criteria);
                    query.setUpdateColumn("BACKUP_FREQUENCY", 2);
                    query.setUpdateColumn("TIMES", "[[\"02\",\"00\"]]");
                    query.setUpdateColumn("WEEKLY_MASK", "1");
                    CommonUtil.getPersistence().update(query);

                    BackupScheduler backupScheduler = new BackupScheduler(domainId, "2", "[[\"02\",\"00\"]]", "1",
                            "backup", "com.calvodex.rmp.dashboard.ScheduleBackup");
                    backupScheduler.updateSchedule();

                    // The flag passed here is false, since the loop only reaches domains that are
                    // already configured.
                    BackupScheduler.updateScheduleStat(domainId, !BackupSettings.isBackupConfigured(domainId));

                    BackupScheduler fullbackupScheduler = new BackupScheduler(domainId, "2", "[[\"12\",\"00\"]]", "1",
                            "Fullbackup", "com.calvodex.rmp.dashboard.ScheduleFullBackup");
                    fullbackupScheduler.updateSchedule();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the CHANGE_IN_OU_SELECTION flag that saveSchedule stores; a false argument leaves the
     * row untouched, and errors are logged together with their stack trace.
     */
    public static void updateOuSelectionChange(Long domainId, boolean isOUSelectionChanged) {
        try {
            if (isOUSelectionChanged) {

                Criteria criteria = new Criteria(Column
                        .getColumn(
                                "RMPBackupSettings",
                                "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
                UpdateQuery updateQuery = new UpdateQueryImpl("RMPBackupSettings");
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("CHANGE_IN_OU_SELECTION", false);
                CommonUtil.getPersistence().update(updateQuery);
            }
        } catch (Exception e) {
            LogWriter.general.severe("updateOuChange : " + e + LogWriter.getStackTrace(e));
        }
    }
}
