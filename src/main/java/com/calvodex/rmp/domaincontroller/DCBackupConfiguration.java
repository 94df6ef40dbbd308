/*
 * Reads and writes per-DC backup settings kept in the RMPDCBackupSettings table, joined with
 * domain-controller and domain rows. setDefaultBackupSettingsForDCs inserts one default row per
 * DC. saveBackupSettings and configureSettingsForFreeEdition only update rows that already exist,
 * then rebuild each affected DC's schedule through DCBackupScheduler. saveBackupSettings also sets
 * the DC status to 1, and the two listing queries show only DCs whose BACKUP_CONFIGURATION_STATUS
 * is not -1, so that status change is what lets a saved DC pass their filter. Every method catches
 * and logs its own exceptions instead of throwing them.
 */
package com.calvodex.rmp.domaincontroller;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.JSONObjectMapConversionUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no instance state, so callers use the methods directly
 * without creating an instance.
 */
public class DCBackupConfiguration extends HttpServlet {
    // returns backup settings of configured DCs in enabled domains the user is authorised for
    public static JSONArray getDCBackupSettingsForEnabledDomains(HttpServletRequest request) {
        // Stays null if any step below throws, so callers must handle a null array as well as an
        // empty one.
        JSONArray dcsResult = null;
        try {
            ArrayList<Long> enabledDomainIds = new ArrayList<>();
            ArrayList<Properties> allDomainDetails = RMPDomainHandler.getRMPDomainDetails();
            for (int i = 0; i < allDomainDetails.size(); i++) {
                // ADMIN_STATUS is compared as the string "1". A domain entry without that key
                // makes toString throw, which drops the whole result to null rather than skipping
                // the domain.
                if (allDomainDetails.get(i).get("ADMIN_STATUS").toString().equals("1")) {
                    Long domainId = Long.parseLong(allDomainDetails.get(i).get("DOMAIN_ID").toString());
                    // Authorisation is checked against the user of the given request, so two users
                    // can get different lists for the same data.
                    if (RMPTechnicianHandler.isUserAuthorisedForDomain(domainId, request)) {
                        enabledDomainIds.add(domainId);
                    }
                }
            }
            dcsResult = JSONObjectMapConversionUtil.convertArrayListToJSONArray(getDCBackupSettingsByDomainIds(enabledDomainIds));
        } catch (Exception ex) {
            LogWriter.bmr.severe("Exception at getAllDomainDCsBackupConfiguration: " + ex.getMessage());
            ex.printStackTrace();
        }
        return dcsResult;
    }

    /**
     * Function used to return list of DCs for the provided domain ids
     * 
     * @param domainIds
     */
    private static ArrayList<JSONObject> getDCBackupSettingsByDomainIds(ArrayList<Long> domainIds) {
        // Null is returned only if the query fails before the list is created. With no matching
        // rows the result is an empty list.
        ArrayList<JSONObject> dcsResult = null;
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPDCBackupSettings"));
            // The order of these addSelectColumn calls fixes the column indices 0 to 10 read from
            // the table model below. Adding or reordering a column means updating every getValueAt
            // index in the loop.
            sQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "DC_ID"));
            sQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "DC_NAME"));
            sQuery.addSelectColumn(Column.getColumn("RMPDomainConfiguration", "DOMAIN_NAME"));
            sQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "BACKUP_CONFIGURATION_STATUS"));
            sQuery.addSelectColumn(Column.getColumn("RMPDCBackupSettings", "REPOSITORY_ID"));
            sQuery.addSelectColumn(Column.getColumn("RMPDCBackupSettings", "RETENTION"));
            sQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "IS_DELETED"));
            sQuery.addSelectColumn(Column.getColumn("RMPDCBackupSettings", "FB_FREQUENCY"));
            sQuery.addSelectColumn(Column.getColumn("RMPDCBackupSettings", "FB_FREQUENCY_MASK"));
            sQuery.addSelectColumn(Column.getColumn("RMPDCBackupSettings", "FB_TIME_SLOTS"));
            sQuery.addSelectColumn(Column.getColumn("RMPDCBackupSettings", "IS_ENCRYPTION_ENABLED"));

            // The IN comparator takes the whole array as a set of allowed DOMAIN_ID values;
            // an empty list reaches the query as an empty array, so callers with no authorised
            // domains still run the query.
            Criteria domainIdsCriteria = new Criteria(Column.getColumn("RMPDomainControllers", "DOMAIN_ID"), domainIds.toArray(), QueryConstants.IN);
            // NOT_EQUAL excludes DCs whose BACKUP_CONFIGURATION_STATUS is -1, which
            // saveBackupSettings treats as never configured; without this, DCs that only hold
            // default settings rows would be listed.
            Criteria dcConfigStatusCriteria = new Criteria(Column.getColumn("RMPDomainControllers", "BACKUP_CONFIGURATION_STATUS"), -1, QueryConstants.NOT_EQUAL); // configured
            sQuery.setCriteria(domainIdsCriteria.and(dcConfigStatusCriteria));

            // Links each settings row to its DC by DC_ID. A second join then brings in the domain
            // row so DOMAIN_NAME can be selected.
            Criteria join1Criteria = new Criteria(Column.getColumn("RMPDomainControllers", "DC_ID"), Column.getColumn("RMPDCBackupSettings", "DC_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("RMPDCBackupSettings", "RMPDomainControllers", join1Criteria, Join.LEFT_JOIN);
            Join join2 = new Join("RMPDomainControllers", "RMPDomainConfiguration", new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, Join.LEFT_JOIN);
            sQuery.addJoin(join1);
            sQuery.addJoin(join2);
            // Ascending DOMAIN_ID keeps the DCs of each domain next to each other in the returned
            // list.
            sQuery.addSortColumn(new SortColumn(Column.getColumn("RMPDomainControllers", "DOMAIN_ID"), true));

            sQuery.setRange(new Range(1, -1));
            CustomViewRequest cvReq = new CustomViewRequest(sQuery);
            CustomViewManager cvMgr = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            // The query runs here through the TableViewManager bean, and the rows come back as a
            // CVTableModel.
            ViewData viewData = cvMgr.getData(cvReq);
            CVTableModel model = (CVTableModel) viewData.getModel();
            dcsResult = new ArrayList<>();
            // If reading any row throws, for example on a null value passed to toString, the catch
            // returns the list holding only the rows added before that point.
            for (int i = 0; i < model.getRowCount(); i++) {
                Long dcId = (Long) model.getValueAt(i, 0);
                String dcName = model.getValueAt(i, 1).toString();
                String domainName = model.getValueAt(i, 2).toString();
                // Status arrives as an object and is parsed through its string form. For example,
                // a stored 1 becomes the Integer 1, and a non-numeric value aborts the loop.
                Integer status = Integer.parseInt(model.getValueAt(i, 3).toString());
                Long repoId = (Long) model.getValueAt(i, 4);
                Long retention = (Long) model.getValueAt(i, 5);
                Boolean isDeleted = (Boolean) model.getValueAt(i, 6);
                // Going through toString accepts whatever numeric type the model returns for
                // FB_FREQUENCY.
                Integer fbFreq = Integer.valueOf(model.getValueAt(i, 7).toString());
                String fbFreqMask = model.getValueAt(i, 8).toString();
                String fbTimeSlots = model.getValueAt(i, 9).toString();
                Boolean isEncryptionEnabled = (Boolean) model.getValueAt(i, 10);

                JSONObject dcObject = new JSONObject();
                dcObject.put("dcId", dcId);
                dcObject.put("dcName", dcName);
                dcObject.put("domainName", domainName);
                dcObject.put("status", status);
                dcObject.put("repoId", repoId);
                dcObject.put("retention", retention);
                dcObject.put("isDeleted", isDeleted);
                dcObject.put("fbFreq", fbFreq);
                dcObject.put("fbFreqMask", fbFreqMask);
                dcObject.put("fbTimeSlots", fbTimeSlots);
                dcObject.put("isEncryptionEnabled", isEncryptionEnabled);
                dcsResult.add(dcObject);
            }
        } catch (Exception ex) {
            LogWriter.bmr.severe("Exception at getAllDCsBackupConfiguration: " + ex.getMessage());
            ex.printStackTrace();
        }
        return dcsResult;
    }

    /**
     * Returns an empty string when there is no matching row, when encryption is off for the DC,
     * when the SECRET_KEY column is null, or when the query fails. Callers cannot tell these cases
     * apart.
     */
    public static String getSecretKey(long dcId) {
        String secretKey = "";
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPDCBackupSettings"));
            sQuery.addSelectColumn(Column.getColumn("RMPDCBackupSettings", "*"));
            Criteria dcIdCriteria = new Criteria(Column.getColumn("RMPDCBackupSettings", "DC_ID"), dcId, QueryConstants.EQUAL);
            // Because of this filter, a key left in the row after encryption was turned off is not
            // returned.
            Criteria encryptionCriteria = new Criteria(Column.getColumn("RMPDCBackupSettings", "IS_ENCRYPTION_ENABLED"), true, QueryConstants.EQUAL);
            sQuery.setCriteria(dcIdCriteria.and(encryptionCriteria));
            DataObject dataObject = CommonUtil.getPersistence().get(sQuery);
            if (!dataObject.isEmpty()) {
                // Only the first row is read if several match the DC id.
                Row row = dataObject.getFirstRow("RMPDCBackupSettings");
                secretKey = (String) row.get("SECRET_KEY");
                if (secretKey == null) {
                    secretKey = "";
                }
            }
        } catch (Exception ex) {
            LogWriter.bmr.severe("Exception at getSecretKey: " + ex.getMessage());
        }
        return secretKey;
    }

    /**
     * Function used to return backup settings of the provided DC
     * 
     * @param dcId
     */
    public static JSONObject getBackupSettings(long dcId) {
        // Null results only from a failure before the object below is created. A DC with no row,
        // or with status -1, gives an empty JSONObject instead.
        JSONObject dcsResult = null;
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPDCBackupSettings"));
            sQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "DC_ID"));
            sQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "DC_NAME"));
            sQuery.addSelectColumn(Column.getColumn("RMPDomainConfiguration", "DOMAIN_NAME"));
            sQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "BACKUP_CONFIGURATION_STATUS"));
            sQuery.addSelectColumn(Column.getColumn("RMPDCBackupSettings", "REPOSITORY_ID"));
            sQuery.addSelectColumn(Column.getColumn("RMPDCBackupSettings", "RETENTION"));
            sQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "IS_DELETED"));
            sQuery.addSelectColumn(Column.getColumn("RMPDCBackupSettings", "FB_FREQUENCY"));
            sQuery.addSelectColumn(Column.getColumn("RMPDCBackupSettings", "FB_FREQUENCY_MASK"));
            sQuery.addSelectColumn(Column.getColumn("RMPDCBackupSettings", "FB_TIME_SLOTS"));
            sQuery.addSelectColumn(Column.getColumn("RMPDCBackupSettings", "IS_ENCRYPTION_ENABLED"));

            // Uses the same select columns, joins and -1 status filter as the list query, narrowed
            // to one DC_ID.
            Criteria dcIdCriteria = new Criteria(Column.getColumn("RMPDomainControllers", "DC_ID"), dcId, QueryConstants.EQUAL);
            Criteria dcConfigStatusCriteria = new Criteria(Column.getColumn("RMPDomainControllers", "BACKUP_CONFIGURATION_STATUS"), -1, QueryConstants.NOT_EQUAL); // configured
            sQuery.setCriteria(dcIdCriteria.and(dcConfigStatusCriteria));

            Criteria join1Criteria = new Criteria(Column.getColumn("RMPDomainControllers", "DC_ID"), Column.getColumn("RMPDCBackupSettings", "DC_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("RMPDCBackupSettings", "RMPDomainControllers", join1Criteria, Join.LEFT_JOIN);
            Join join2 = new Join("RMPDomainControllers", "RMPDomainConfiguration", new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, Join.LEFT_JOIN);
            sQuery.addJoin(join1);
            sQuery.addJoin(join2);
            sQuery.addSortColumn(new SortColumn(Column.getColumn("RMPDomainControllers", "DOMAIN_ID"), true));

            sQuery.setRange(new Range(1, -1));
            CustomViewRequest cvReq = new CustomViewRequest(sQuery);
            CustomViewManager cvMgr = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvMgr.getData(cvReq);
            CVTableModel model = (CVTableModel) viewData.getModel();
            
            dcsResult = new JSONObject();
            // Only row 0 is read. The model indices follow the same select-column order as in
            // getDCBackupSettingsByDomainIds.
            if (model.getRowCount() > 0) {
                String dcName = model.getValueAt(0, 1).toString();
                String domainName = model.getValueAt(0, 2).toString();
                Integer status = Integer.parseInt(model.getValueAt(0, 3).toString());
                Long repoId = (Long) model.getValueAt(0, 4);
                Long retention = (Long) model.getValueAt(0, 5);
                Boolean isDeleted = (Boolean) model.getValueAt(0, 6);
                Integer fbFreq = Integer.valueOf(model.getValueAt(0, 7).toString());
                String fbFreqMask = model.getValueAt(0, 8).toString();
                String fbTimeSlots = model.getValueAt(0, 9).toString();
                Boolean isEncryptionEnabled = (Boolean) model.getValueAt(0, 10);

                JSONObject dcObject = new JSONObject();
                    // dcId comes from the parameter rather than from column 0. The criterion makes
                    // the two equal.
                    dcObject.put("dcId", dcId);
                    dcObject.put("dcName", dcName);
                    dcObject.put("domainName", domainName);
                    dcObject.put("status", status);
                    dcObject.put("repoId", repoId);
                    dcObject.put("retention", retention);
                    dcObject.put("isDeleted", isDeleted);
                    dcObject.put("fbFreq", fbFreq);
                    dcObject.put("fbFreqMask", fbFreqMask);
                    dcObject.put("fbTimeSlots", fbTimeSlots);
                    dcObject.put("isEncryptionEnabled", isEncryptionEnabled);
                    dcsResult = dcObject;
            }
        } catch (Exception ex) {
            LogWriter.bmr.severe("Exception at getBackupSettings: " + ex.getMessage());
            ex.printStackTrace();
        }
        return dcsResult;
    }

    public static Boolean saveBackupSettings(JSONObject dcBackupConfig) {
        Boolean result = false;
        try {
            // Every key read here is required. A missing one throws before the update runs, so
            // nothing is written and false is returned.
            Long dcId = dcBackupConfig.getLong("dcId");
            JSONObject dcDetails = DCUtil.getDCDetailsById(dcId);
            // Captured before setDCStatus runs below. This decides whether the audit records a
            // first configuration or a change.
            boolean isDcConfiguredAlready = DCUtil.getDCStatus(dcId) != -1;
            Long repoId = dcBackupConfig.getLong("repoId");
            Integer fbFreq = dcBackupConfig.getInt("fbFreq");
            String fbFreqMask = dcBackupConfig.getString("fbFreqMask");
            String fbTimeSlots = dcBackupConfig.getString("fbTimeSlots");
            Integer retention = dcBackupConfig.getInt("retention");
            Boolean isEncryptionEnabled = dcBackupConfig.getBoolean("isEncryptionEnabled");

            // An update query changes only rows that already exist. A DC without a row from
            // setDefaultBackupSettingsForDCs gets no settings stored, though its schedule and
            // status are still set below.
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPDCBackupSettings");
            Criteria dcCriteria = new Criteria(Column.getColumn("RMPDCBackupSettings", "DC_ID"), dcId, QueryConstants.EQUAL);
            updateQuery.setCriteria(dcCriteria);

            updateQuery.setUpdateColumn("REPOSITORY_ID", repoId);
            updateQuery.setUpdateColumn("FB_FREQUENCY", fbFreq);
            updateQuery.setUpdateColumn("FB_FREQUENCY_MASK", fbFreqMask);
            updateQuery.setUpdateColumn("FB_TIME_SLOTS", fbTimeSlots);
            updateQuery.setUpdateColumn("RETENTION", retention);
            updateQuery.setUpdateColumn("IS_ENCRYPTION_ENABLED", isEncryptionEnabled);
            // The secretKey key is read only when encryption is on. When encryption is off,
            // SECRET_KEY is left unchanged, and getSecretKey then ignores it because of its
            // encryption filter.
            if (isEncryptionEnabled) {
                // The incoming key is URL-decoded as UTF-8 before storing. For example, "ab%2Bc"
                // becomes "ab+c", and a bare '+' becomes a space.
                updateQuery.setUpdateColumn("SECRET_KEY", URLDecoder.decode(dcBackupConfig.getString("secretKey"), "utf-8"));
            }

            // If this update throws, the schedule and the status below are not touched and the
            // result stays false.
            CommonUtil.getPersistence().update(updateQuery);

            // The scheduler is built from the same frequency, slots and mask just stored, so the
            // schedule matches the saved row.
            DCBackupScheduler backupScheduler = new DCBackupScheduler(dcId, fbFreq, fbTimeSlots, fbFreqMask, 0);
            backupScheduler.updateSchedule();

            // Status 1 is not -1, so after this call the DC passes the configured filter in both
            // listing queries.
            DCUtil.setDCStatus(dcId, 1, false);
            LogWriter.bmr.info(String.format("saveBackupSettings for %d: repoId=%d, fbFreq=%d, fbFreqMask=%s, fbTimeSlots=%s, ret=%d, enc=%b;", dcId, repoId, fbFreq, fbFreqMask, fbTimeSlots, retention, isEncryptionEnabled));
            // Set before the audit is written, so a failure while auditing is logged but the
            // method still returns true.
            result = true;

            // adding audit details
            int activityType = isDcConfiguredAlready ? 128 : 127;
            // The audit uses activity type 128 when the DC's status was not -1 before this save,
            // and 127 otherwise. It names the domain as the activity object and the DC under the
            // NORMAL audit params.
            JSONObject auditObject = new JSONObject();
            auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
            auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
            auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
            auditObject.put("ACTIVITY_OBJECT", dcDetails.getString("domainName"));
            auditObject.put("ACTIVITY_TYPE_ID", activityType);
            auditObject.put("STATUS", "rmp.common.success");
            JSONObject normalParams = new JSONObject();
            normalParams.put("DC", dcDetails.getString("dcName"));
            auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", normalParams));
            RMPAuditHandler.fillAuditDetails(auditObject, false);
        } catch (Exception ex) {
            LogWriter.bmr.severe("Exception at saveBackupConfigurations: " + ex.getMessage());
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Function used to set default backup settings for the provided DCs
     * 
     * @param dcIds
     */
    public static void setDefaultBackupSettingsForDCs(ArrayList<Long> dcIds) {
        try {
            // All rows go into one DataObject and are written with a single add call rather than
            // one insert per DC.
            DataObject backupConfigsDataObject = CommonUtil.getPersistence().constructDataObject();
            for (int i = 0; i < dcIds.size(); i++) {
                long dcId = dcIds.get(i);
                Row row = new Row("RMPDCBackupSettings");
                row.set("DC_ID", dcId);
                row.set("FB_FREQUENCY", 0);
                row.set("FB_FREQUENCY_MASK", "0");
                // Time slots are stored as a JSON array of [hour, minute] string pairs. The
                // default is one slot at 04:00, the same form configureSettingsForFreeEdition
                // writes.
                row.set("FB_TIME_SLOTS", "[[\"04\", \"00\"]]");
                row.set("BACKUP_MODE", "BMR");
                row.set("RETENTION", 2);
                row.set("IS_ENCRYPTION_ENABLED", false);
                backupConfigsDataObject.addRow(row);
            }
            // An empty id list builds no rows, and the add call is skipped.
            if (!backupConfigsDataObject.isEmpty()) {
                CommonUtil.getPersistence().add(backupConfigsDataObject);
            }
        } catch (Exception ex) {
            // Failures are only logged and not rethrown, so callers cannot tell whether the
            // default rows were created.
            LogWriter.bmr.severe("Exception at setDefaultBackupConfigurationForDCs: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Applies one fixed schedule to every DC listed by DCUtil.getDCsList across all domains.
     * ADMIN_STATUS and user authorisation are not checked here.
     */
    public static void configureSettingsForFreeEdition() {
        try {
            LogWriter.bmr.info("configureSettingsForFreeEdition()");
            ArrayList<Properties> domains = RMPDomainHandler.getRMPDomainDetails();
            ArrayList<Long> enabledDCIds = new ArrayList<>();
            for (Properties domainPop : domains) {
                Long domainId = Long.parseLong(domainPop.getProperty("DOMAIN_ID"));
                JSONArray enabledDCs = DCUtil.getDCsList(domainId, true, false, 1, -1);
                for (int i = 0; i < enabledDCs.length(); i++) {
                    // Only the dcId of each listed DC is kept. The ids from all domains are
                    // collected into one list so that a single update covers them.
                    enabledDCIds.add(enabledDCs.getJSONObject(i).getLong("dcId"));
                }
            }

            // Mask "1" is written together with frequency 2, replacing whatever frequency and mask
            // each DC had.
            String freqMask = "1";
            String timeSlots = "[[\"04\", \"00\"]]"; // 4 AM

            // With no listed DCs, no update and no rescheduling happen.
            if (enabledDCIds.size() > 0) {
                UpdateQuery updateQuery = new UpdateQueryImpl("RMPDCBackupSettings");
                Criteria dcCriteria = new Criteria(Column.getColumn("RMPDCBackupSettings", "DC_ID"), enabledDCIds.toArray(), 8);
                updateQuery.setCriteria(dcCriteria);
                // Only frequency, mask and time slots change. Repository, retention and encryption
                // settings keep their stored values.
                updateQuery.setUpdateColumn("FB_FREQUENCY", 2);
                updateQuery.setUpdateColumn("FB_FREQUENCY_MASK", freqMask);
                updateQuery.setUpdateColumn("FB_TIME_SLOTS", timeSlots);

                CommonUtil.getPersistence().update(updateQuery);
                // Schedules are rebuilt after the database update, one scheduler per DC, using the
                // same values that were just written.
                for (int i = 0; i < enabledDCIds.size(); i++) {
                    DCBackupScheduler backupScheduler = new DCBackupScheduler(enabledDCIds.get(i), 2, timeSlots, freqMask, 0);
                    backupScheduler.updateSchedule();
                }
            }
        } catch (Exception ex) {
            // A failure in the update or in any scheduler is logged. DCs rescheduled before the
            // failure keep their new schedules.
            LogWriter.bmr.severe("Exception at DC configureSettingsForFreeEdition: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
