/*
 * Static helpers that record Office 365 mailbox export jobs in the database and convert raw values
 * into typed MAPI property objects. An export operation row is created or reopened by
 * populateOperationInfo, one row per mailbox can be inserted into the export objects table,
 * per-step rows are created or reused by populateExportStep and timed by updateExportStep, and
 * updateOperationInfo closes the operation with counts and duration. Each operation is mirrored
 * into the operation tracker through MeTrackerUtil. Folder rows are keyed by export, mailbox and
 * folder id; updateFolderStatus writes their SYNC_STATE and removeSuccessfullFolderDetails deletes
 * the ones that have one. updateInterruptedOperations moves every row still in a running status to
 * status 3. Most methods log exceptions and return normally rather than rethrowing.
 */
package com.calvodex.rmp.office365.export;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.aspose.email.MapiPropertyType;
import com.aspose.email.system.DateTime;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Constants;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-call state; the only shared fields are the logger and the insert batch size, so the
 * methods can be called from any thread without ordering between them beyond the export lifecycle.
 */
public class O365ExportUtil {

    private static Logger logger = LogWriter.office365;
    /**
     * Number of rows added to one DataObject before insertRMPO365ExportObjects writes it and
     * starts a new one.
     */
    private static final int BATCH_COUNT = 3000;

    /**
     * Converts a raw value to the Java type that matches the given property type code, recursing
     * per element for the array codes. A null object throws NullPointerException to the caller
     * because toString runs before the try. A parse failure is logged and the method returns
     * whatever property held at that moment: null for scalar codes, a partly filled array for
     * array codes.
     */
    public static Object getPropertyObject(Object object, int propertyType) {
        Object property = null;
        String propertyObject = object.toString();
        // A leading minus picks the signed parser; anything else goes through the unsigned parser,
        // so values above the signed maximum still fit.
        boolean isSigned = propertyObject.startsWith("-");
        try {
            // Cases are MAPI property type codes; array types convert each element by their base type
            switch (propertyType) {
                case 11:
                    property = Boolean.parseBoolean(propertyObject);
                    break;
                case 3:
                    // Unsigned parsing wraps large values, e.g. "4294967295" yields the int -1,
                    // while "-5" takes the signed path and yields -5.
                    property = isSigned ? Integer.parseInt(propertyObject) : Integer.parseUnsignedInt(propertyObject);
                    break;
                case 2:
                    property = Short.parseShort(propertyObject);
                    break;
                case 4:
                    property = Float.parseFloat(propertyObject);
                    break;
                case 5:
                    property = Double.parseDouble(propertyObject);
                    break;
                case 258:
                    property = object;
                    break;
                case 30:
                    property = propertyObject;
                    break;
                case 31:
                    property = propertyObject;
                    break;
                case 20:
                    // Same split for 64-bit values: "18446744073709551615" parses unsigned to -1L;
                    // a signed string such as "-7" stays -7.
                    property = isSigned ? Long.parseLong(propertyObject) : Long.parseUnsignedLong(propertyObject);
                    break;
                case 64:
                    // The text is parsed as an unsigned long and handed to the DateTime
                    // constructor together with 1L; a negative string fails here and leaves
                    // property null.
                    property = new DateTime(Long.parseUnsignedLong(propertyObject), 1L);
                    break;
                case 4126:
                    // Array codes require object to be an ArrayList, or the cast throws and the
                    // method returns null. Each element is converted by a recursive call with the
                    // base code, so an element that fails to parse is stored as null in the String
                    // array.
                    property = new String[((ArrayList) object).size()];
                    for (int i = 0; i < ((ArrayList) object).size(); i++) {
                        ((String[]) property)[i] = (String) getPropertyObject(((ArrayList) object).get(i), 30);
                    }
                    break;
                case 4127:
                    property = new String[((ArrayList) object).size()];
                    for (int i = 0; i < ((ArrayList) object).size(); i++) {
                        ((String[]) property)[i] = (String) getPropertyObject(((ArrayList) object).get(i), 31);
                    }
                    break;
                case 4098:
                    property = new short[((ArrayList) object).size()];
                    for (int i = 0; i < ((ArrayList) object).size(); i++) {
                        ((short[]) property)[i] = (short) getPropertyObject(((ArrayList) object).get(i), 2);
                    }
                    break;
                case 4099:
                    property = new int[((ArrayList) object).size()];
                    for (int i = 0; i < ((ArrayList) object).size(); i++) {
                        ((int[]) property)[i] = (int) getPropertyObject(((ArrayList) object).get(i), 3);
                    }
                    break;
                case 4100:
                    property = new float[((ArrayList) object).size()];
                    for (int i = 0; i < ((ArrayList) object).size(); i++) {
                        ((float[]) property)[i] = (float) getPropertyObject(((ArrayList) object).get(i), 4);
                    }
                    break;
                case 4101:
                    property = new double[((ArrayList) object).size()];
                    for (int i = 0; i < ((ArrayList) object).size(); i++) {
                        ((double[]) property)[i] = (double) getPropertyObject(((ArrayList) object).get(i), 5);
                    }
                    break;
                case 4116:
                    property = new long[((ArrayList) object).size()];
                    for (int i = 0; i < ((ArrayList) object).size(); i++) {
                        ((long[]) property)[i] = (long) getPropertyObject(((ArrayList) object).get(i), 20);
                    }
                    break;
                case 4160:
                    property = new DateTime[((ArrayList) object).size()];
                    for (int i = 0; i < ((ArrayList) object).size(); i++) {
                        ((DateTime[]) property)[i] = (DateTime) getPropertyObject(((ArrayList) object).get(i), 64);
                    }
                    break;
                case 4107:
                    property = new boolean[((ArrayList) object).size()];
                    for (int i = 0; i < ((ArrayList) object).size(); i++) {
                        ((boolean[]) property)[i] = (boolean) getPropertyObject(((ArrayList) object).get(i), 11);
                    }
                    break;
                case 10:
                    // This code always uses the unsigned parser, so a string with a leading minus
                    // fails and the method returns null.
                    property = Integer.parseUnsignedInt(propertyObject);
                    break;
                case 72:
                    property = propertyObject;
                    break;
                case 4168:
                    property = new String[((ArrayList) object).size()];
                    for (int i = 0; i < ((ArrayList) object).size(); i++) {
                        ((String[]) property)[i] = (String) getPropertyObject(((ArrayList) object).get(i), 72);
                    }
                    break;
                case 4354:
                    // The value is returned unchanged, without going through toString.
                    property = object;
                    break;
                default:
                    // Unknown codes are only logged; the method then returns null.
                    logger.severe("O365ExportUtil.getPropertyObject: Missing property type - "
                            + com.aspose.email.system.Enum.getName(MapiPropertyType.class, propertyType));
                    break;
            }
            return property;
        } catch (Exception e) {
            logger.severe("Exception in O365ExportUtil.getPropertyObject: " + LogWriter.getStackTrace(e));
        }
        return property;
    }

    /**
     * Creates the export operation row, or reopens an existing one, and returns its
     * EXPORT_IDENTIFIER; returns null without touching the database when doNotUpdate is set. A
     * duplicate-key failure is rethrown as a job-name error; any other failure is logged and the
     * identifier generated so far, possibly null, is returned.
     */
    public static Long populateOperationInfo(boolean doNotUpdate, JSONObject params) throws Exception {
        if (doNotUpdate) {
            return null;
        }
        Long exportId = null;
        try {
            // When the caller already has an identifier, only that row's STATUS is reset to 6 and
            // the same id is returned; no insert and no tracker entry happen on this path.
            if (params.has("EXPORT_IDENTIFIER")) {
                exportId = params.getLong("EXPORT_IDENTIFIER");
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("RMPO365ExportOperation");
                updateQuery.setUpdateColumn("STATUS", 6);
                Criteria criteria = new Criteria(Column.getColumn("RMPO365ExportOperation", "EXPORT_IDENTIFIER"), params.getLong("EXPORT_IDENTIFIER"), QueryConstants.EQUAL);
                updateQuery.setCriteria(criteria);
                CommonUtil.getPersistence().update(updateQuery);
                return exportId;
            } else {
                DataObject dObj = CommonUtil.getPersistence().constructDataObject();
                Row insertRow = new Row("RMPO365ExportOperation");
                // Generates the key before the add, so EXPORT_IDENTIFIER can be read from the row
                // and used for child rows and the tracker.
                DataAccess.generateValues(insertRow);
                insertRow.set("EXPORT_TIME", DateUtil.DateToTimestamp((Date) params.get("INITIATED_TIME")));
                insertRow.set("O365_ACCOUNT_ID", params.getLong("O365_ACCOUNT_ID"));
                insertRow.set("STATUS", 6);
                insertRow.set("INITIATOR", params.getString("INITIATOR"));
                // A missing TOTAL_COUNT stores 0; updateOperationInfo can later overwrite
                // EXPORT_ITEMS_COUNT with the real total.
                insertRow.set("EXPORT_ITEMS_COUNT", params.has("TOTAL_COUNT") ? params.getLong("TOTAL_COUNT") : 0);
                insertRow.set("EXPORT_REPOSITORY_ID", params.getLong("EXPORT_REPOSITORY_ID"));
                insertRow.set("EXCLUDED_FOLDERS", params.has("EXCLUDED_FOLDERS") ? params.get("EXCLUDED_FOLDERS") : null);
                if (params.has("EXPORT_JOB_NAME")) {
                    insertRow.set("EXPORT_JOB_NAME", params.getString("EXPORT_JOB_NAME"));
                }
                if (params.has("PASSWORD")) {
                    insertRow.set("PASSWORD", params.getString("PASSWORD"));
                }
                if (params.has("BACKUP_IDENTIFIER")) {
                    insertRow.set("BACKUP_IDENTIFIER", params.getLong("BACKUP_IDENTIFIER"));
                }
                // The date range is stored only when EXPORT_ALL is absent. Each bound is optional
                // and must be in month/day/year form, or the parse exception ends the insert and
                // is logged.
                if (!params.has("EXPORT_ALL")) {
                    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                    Date fromDate = null;
                    Date toDate = null;
                    if (params.has("FROM_DATE")) {
                        fromDate = dateFormat.parse(params.getString("FROM_DATE"));
                        insertRow.set("FROM_DATE", new Timestamp(fromDate.getTime()));
                    }
                    if (params.has("TO_DATE")) {
                        toDate = dateFormat.parse(params.getString("TO_DATE"));
                        insertRow.set("TO_DATE", new Timestamp(toDate.getTime()));
                    }
                }
                if (params.has("SPLIT_PST_SIZE")) {
                    insertRow.set("SPLIT_PST_SIZE", params.getLong("SPLIT_PST_SIZE"));
                } else {
                    insertRow.set("SPLIT_PST_SIZE", null);
                }
                // With SELECTION_INFO the count is its number of keys; otherwise MAILBOXES must be
                // present, or getJSONArray throws. updateOperationInfo later subtracts successful
                // mailboxes from this count to get failures.
                insertRow.set("MAILBOXES_COUNT", params.has("SELECTION_INFO") ? params.getJSONObject("SELECTION_INFO").length() : params.getJSONArray("MAILBOXES").length());
                exportId = (Long) insertRow.get("EXPORT_IDENTIFIER");
                dObj.addRow(insertRow);
                CommonUtil.getPersistence().add(dObj);
                JSONArray mailboxIds = params.has("MAILBOXES") ? params.getJSONArray("MAILBOXES") : null;
                // Per-mailbox rows are written only for backup tasks; the operation row is already
                // saved at this point, so a failure in that insert still leaves the operation.
                if (params.has("isBackupTask") && params.getBoolean("isBackupTask")) {
                    insertRMPO365ExportObjects(exportId, mailboxIds);
                }
                // Tracker entry mirrors the new operation row, taking most values back from the
                // row so both records agree.
                HashMap meTrackerInfo = new HashMap();
                meTrackerInfo.put("OPERATION_ID", insertRow.get("EXPORT_IDENTIFIER"));
                meTrackerInfo.put("ACCOUNT_ID", insertRow.get("O365_ACCOUNT_ID"));
                meTrackerInfo.put("MODULE_ID", MeTrackerUtil.Module.EXCHANGE.ordinal());
                meTrackerInfo.put("OPERATION_TYPE", OperationType.Export.ordinal());
                meTrackerInfo.put("REPOSITORY_ID", insertRow.get("EXPORT_REPOSITORY_ID"));
                meTrackerInfo.put("START_TIME", new Timestamp(Calendar.getInstance().getTime().getTime()));
                meTrackerInfo.put("INITIATOR", insertRow.get("INITIATOR"));
                meTrackerInfo.put("ITEMS_COUNT", insertRow.get("EXPORT_ITEMS_COUNT"));
                meTrackerInfo.put("STATUS", insertRow.get("STATUS"));
                meTrackerInfo.put("STATUS_MESSAGE", "Export Operation " + O365Constants.getStatus((int) insertRow.get("STATUS")));
                MeTrackerUtil.insertOperationInfo(meTrackerInfo);
            }
        } catch (Exception e) {
            // A duplicate key is assumed to come from a repeated EXPORT_JOB_NAME, and the caller
            // gets a readable exception instead of the log entry.
            if (StringUtils.containsIgnoreCase(e.getMessage(), "duplicate key")) {
                throw new Exception("Export job name already exists");
            } else {
                logger.severe("Exception in O365ExportUtil.populateOperationInfo: " + LogWriter.getStackTrace(e));
            }
        }
        return exportId;

    }


    /**
     * Inserts one row per mailbox id linking it to the export, with the GUID and MAILBOX_TYPE
     * looked up for all ids at once. A null id array does nothing; any failure is logged, and
     * batches already written stay in the table.
     */
    public static void insertRMPO365ExportObjects(Long exportId, JSONArray mailboxIds) {
        LogWriter.office365.info("API called: O365ExportUtil.insertRMPO365ExportObjects()");
        try {
            if (mailboxIds == null) {
                return;
            }
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            HashMap<Long, JSONObject> mailboxIdVsProps = MailboxManagerServer.getMailboxProperties(mailboxIds);
            for (int i = 0; i < mailboxIds.length(); i++) {
                // An id missing from the property map gives null here, and the following getString
                // throws, so rows of the current unwritten batch are lost.
                JSONObject mailboxProps = mailboxIdVsProps.get(mailboxIds.getLong(i));
                Row insertrow = new Row("RMPO365ExportObjects");
                insertrow.set("EXPORT_IDENTIFIER", exportId);
                insertrow.set("MAILBOX_ID", mailboxIds.getLong(i));
                insertrow.set("GUID", mailboxProps.getString("GUID"));
                insertrow.set("MAILBOX_TYPE", mailboxProps.getInt("MAILBOX_TYPE"));
                dataObject.addRow(insertrow);
                // Flushes whenever i is a multiple of BATCH_COUNT, including i = 0. For 7000 ids
                // the writes hold 1, 3000 and 3000 rows, and the final add below writes the
                // remaining 999.
                if (i % BATCH_COUNT == 0) {
                    CommonUtil.getPersistence().add(dataObject);
                    dataObject = CommonUtil.getPersistence().constructDataObject();

                }
            }
            // Writes the rows left after the last flush; with an empty array this adds an empty
            // DataObject.
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception ex) {
            logger.severe("Exception in O365ExportUtil.insertRMPExportObjects: " + LogWriter.getStackTrace(ex));
        }
    }


    /**
     * Fetches the folder row for one folder of one mailbox in one export. The result may be empty
     * when no such row exists; null is returned only when the query throws, and that case is
     * logged at info level.
     */
    public static DataObject getFolderDetails(String folderId, Long exportId, Long mailboxId) {
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPO365ExportMailboxFolders"));
            query.addSelectColumn(Column.getColumn("RMPO365ExportMailboxFolders", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365ExportMailboxFolders", "FOLDER_ID"), folderId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportMailboxFolders", "EXPORT_IDENTIFIER"), exportId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportMailboxFolders", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            return dObj;
        } catch (Exception ex) {
            LogWriter.office365.info("Exception in O365ExportUtil.getFolderDetails for folder id - " + folderId + " Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Updates the per-mailbox export rows for an export with a new status and, where given, the
     * PST name and item counts. A null mailboxId matches every row of the export.
     */
    public static void updateRMPO365ExportObjects(Long exportId, Long mailboxId, String pstName, int status, Long totalItems, Long successfulItems) {
        try {
            Criteria criteria = new Criteria(new Column("RMPO365ExportObjects", "EXPORT_IDENTIFIER"), exportId, QueryConstants.EQUAL);
            if (mailboxId != null) {
                criteria = criteria.and(new Criteria(new Column("RMPO365ExportObjects", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
            }
            DataObject dataObject = CommonUtil.getPersistence().get("RMPO365ExportObjects", criteria);
            dataObject.set("RMPO365ExportObjects", "STATUS", status);
            if (pstName != null) {
                dataObject.set("RMPO365ExportObjects", "PST_NAME", pstName);
            }
            // A count of null or zero leaves the stored value as it was, so a retry that reports
            // nothing does not erase earlier totals.
            if (totalItems != null && totalItems > 0) {
                dataObject.set("RMPO365ExportObjects", "TOTAL_COUNT", totalItems);
            }
            if (successfulItems != null && successfulItems > 0) {
                dataObject.set("RMPO365ExportObjects", "SUCCESS_COUNT", successfulItems);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            logger.severe("Exception in O365ExportUtil.updateRMPO365ExportObjects: " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Deletes the folder rows of one mailbox in one export whose SYNC_STATE holds a value, the
     * column updateFolderStatus writes; folders without one stay, so a later run can find them
     * again with getFolderDetails.
     */
    public static void removeSuccessfullFolderDetails(Long exportId, Long mailboxId) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("RMPO365ExportMailboxFolders");
            Criteria criteria = new Criteria(new Column("RMPO365ExportMailboxFolders", "EXPORT_IDENTIFIER"), exportId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("RMPO365ExportMailboxFolders", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(new Column("RMPO365ExportMailboxFolders", "SYNC_STATE"), null, QueryConstants.NOT_EQUAL));
            deleteQuery.setCriteria(criteria);
            DataAccess.delete(deleteQuery);
        } catch (Exception ex) {
            logger.severe("Exception in O365ExportUtil.removeSuccessfullFolderDetails: " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Closes or refreshes an operation row with status, counts, error text and elapsed seconds,
     * then pushes the same figures to the tracker. Does nothing when doNotUpdate is set; a missing
     * row or any failure is only logged.
     */
    public static void updateOperationInfo(boolean doNotUpdate, Long exportId, int status, long successCount, Long totalCount, JSONArray errorMessage, int successfulMailboxes) {
        if (doNotUpdate) {
            return;
        }
        try {
            Criteria criteria = new Criteria(new Column("RMPO365ExportOperation", "EXPORT_IDENTIFIER"), exportId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPO365ExportOperation", criteria);
            Row row = dataObject.getFirstRow("RMPO365ExportOperation");
            row.set("STATUS", status);
            row.set("SUCCESS_COUNT", successCount);
            // A null error array is stored as an empty string, never as null.
            row.set("ERROR_MESSAGE", errorMessage == null ? "" : errorMessage.toString());
            row.set("SUCCESSFUL_MAILBOXES_COUNT", successfulMailboxes);
            if (totalCount != null) {
                row.set("EXPORT_ITEMS_COUNT", totalCount);
            }
            Timestamp startTime = (Timestamp) row.get("EXPORT_TIME");
            // The current time is formatted and parsed back with a seconds-only pattern, dropping
            // milliseconds before the subtraction.
            Long currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
            // Elapsed seconds since EXPORT_TIME; a start of 10:00:00 and a current time of
            // 10:02:30 give 150.
            long duration = (currentTime - startTime.getTime()) / 1000;
            row.set("EXPORT_DURATION", duration);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
            HashMap meTrackerInfo = new HashMap();
            meTrackerInfo.put("STATUS", status);
            meTrackerInfo.put("SUCCESS_COUNT", (long) successfulMailboxes);
            meTrackerInfo.put("WARNING_COUNT", 0);
            // Failures are MAILBOXES_COUNT minus the successful count just set, e.g. 10 mailboxes
            // with 7 successes report 3.
            meTrackerInfo.put("FAILURE_COUNT", (long) ((int) row.get("MAILBOXES_COUNT") - (int) row.get("SUCCESSFUL_MAILBOXES_COUNT")));
            meTrackerInfo.put("STATUS_MESSAGE", "Export Operation " + O365Constants.getStatus(status));
            meTrackerInfo.put("DURATION", duration);
            MeTrackerUtil.updateOperationInfo(exportId, MeTrackerUtil.Module.EXCHANGE.ordinal(), OperationType.Export.ordinal(), meTrackerInfo);
        } catch (Exception e) {
            logger.severe("Exception in O365ExportUtil.updateOperationInfo: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns the UNIQUE_ID of the export step to work on, reusing an existing step row where the
     * rules below allow it and inserting a new one otherwise. Returns null when doNotUpdate is set
     * or when any failure is logged; with a null exportId it always inserts.
     */
    public static Long populateExportStep(boolean doNotUpdate, Long exportId, Long mailboxId, String pstName, Long totalItems, JSONArray stepMessage, int status, int stepId) {
        if (doNotUpdate) {
            return null;
        }
        Long uniqueId = null;
        try {
            if (exportId != null) {
                SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPO365ExportSteps"));

                Join join = new Join("RMPO365ExportSteps", "RMPO365ExportOperation", new String[]{"EXPORT_IDENTIFIER"}, new String[]{"EXPORT_IDENTIFIER"}, Join.INNER_JOIN);
                query.addJoin(join);

                Criteria criteria = new Criteria(Column.getColumn("RMPO365ExportSteps", "EXPORT_IDENTIFIER"), exportId, QueryConstants.EQUAL);
                query.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "EXPORT_IDENTIFIER"));
                query.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "MAILBOX_ID"));
                query.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "STEP_ID"));
                query.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "STATUS"));
                query.addSelectColumn(Column.getColumn("RMPO365ExportOperation", "SPLIT_PST_SIZE"));
                query.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "ERROR_MESSAGE"));

                // Ascending order makes the first row the oldest matching step, which is the one
                // reused below.
                query.addSortColumn(new SortColumn(Column.getColumn("RMPO365ExportSteps", "UNIQUE_ID"), true));


                if (mailboxId != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportSteps", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
                }
                // A stepId of -2 drops the step filter, so any step of the export or mailbox can
                // match.
                if (stepId != -2) {
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportSteps", "STEP_ID"), stepId, QueryConstants.EQUAL));
                }
                query.setCriteria(criteria);

                // The same query is also run through the table view manager; column 5 of that
                // model is SPLIT_PST_SIZE, the sixth select column, and is read below from its
                // first row.
                CustomViewRequest cvRequest = new CustomViewRequest(query);
                CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
                ViewData viewData = cvManager.getData(cvRequest);
                CVTableModel model = (CVTableModel) viewData.getModel();
                DataObject dataObject = CommonUtil.getPersistence().get(query);

                if (!dataObject.isEmpty()) {

                    // A step 0 row with an empty error message is reused as is: its status is
                    // kept, its start time reset and its message replaced. The error message must
                    // not be null here, or toString throws and null is returned.
                    if (stepId == 0 && dataObject.getFirstRow("RMPO365ExportSteps").get("ERROR_MESSAGE").toString().equalsIgnoreCase("")) {
                        Row row = dataObject.getFirstRow("RMPO365ExportSteps");
                        updateExportStep(doNotUpdate, (Long) row.get("UNIQUE_ID"), (int) row.get("STATUS"), null, null, null, true, stepMessage);
                        return Long.parseLong(dataObject.getFirstRow("RMPO365ExportSteps").get("UNIQUE_ID").toString());
                    } else {

                        // With a split size set and step 3, every matching row is scanned and the
                        // first one not in status 1 is returned for a retry.
                        if (!((Long) model.getValueAt(0, 5) == null) && stepId == 3) {
                                //check whether mailbox export status is SUCCESS!
                                logger.info("Inside populateExportStep() and stepId = 3. Returning respective unique_id ...");
                                Iterator<Row> rows = dataObject.getRows("RMPO365ExportSteps");
                                while (rows.hasNext()) {
                                    Row row = rows.next();
                                    if (((int) row.get("STATUS")) == 1) {
                                        continue;
                                    }
                                    logger.info("Mailbox export is unsuccessful. STATUS = " + ((int) row.get("STATUS")) + " So retrying ....");
                                    return Long.parseLong(row.get("UNIQUE_ID").toString());
                                }
                                // Every matching step 3 row has status 1, so control falls out of
                                // the branch to insert a new step row.
                                logger.info("New export step will be created.");

                        } else {
                            logger.info("Inside populateExportStep() and stepId != 3. Returning respective unique_id ...");
                            // All other matches reuse the oldest row, including a step 0 row that
                            // carries an error message.
                            return Long.parseLong(dataObject.getFirstRow("RMPO365ExportSteps").get("UNIQUE_ID").toString());
                        }

                    }

                }
            }

            // New step row with a generated UNIQUE_ID, read back before the add so it can be
            // returned.
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            Row insertRow = new Row("RMPO365ExportSteps");
            DataAccess.generateValues(insertRow);
            insertRow.set("EXPORT_IDENTIFIER", exportId);
            insertRow.set("FILE_NAME", pstName);
            insertRow.set("TOTAL_COUNT", totalItems);
            insertRow.set("TIME_STAMP", DateUtil.DateToTimestamp(Calendar.getInstance().getTime()));
            insertRow.set("STATUS", status);
            // stepMessage must be non-null on this path; otherwise the exception is logged and
            // null is returned.
            insertRow.set("STEP_MESSAGE", stepMessage.toString());
            insertRow.set("STEP_ID", stepId);
            if (mailboxId != null) {
                insertRow.set("MAILBOX_ID", mailboxId);
            }
            uniqueId = (Long) insertRow.get("UNIQUE_ID");
            dObj.addRow(insertRow);
            CommonUtil.getPersistence().add(dObj);
        } catch (Exception e) {
            logger.severe("Exception in O365ExportUtil.populateExportStep: " + LogWriter.getStackTrace(e));
        }
        return uniqueId;
    }

    /**
     * Writes a step row's status, counts, messages and duration in seconds. Does nothing when
     * doNotUpdate is set; a missing row or any failure is only logged.
     */
    public static void updateExportStep(boolean doNotUpdate, Long uniqueId, int status, Long successCount, Long totalCount, JSONArray errorMessage, boolean updateStartTime, JSONArray stepMessage) {
        if (doNotUpdate) {
            return;
        }
        try {
            Criteria criteria = new Criteria(new Column("RMPO365ExportSteps", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPO365ExportSteps", criteria);
            Row row = dataObject.getFirstRow("RMPO365ExportSteps");
            row.set("STATUS", status);
            // SUCCESS_COUNT is always written, so passing null clears it; TOTAL_COUNT and
            // STEP_MESSAGE are kept when their argument is null.
            row.set("SUCCESS_COUNT", successCount);
            if (totalCount != null) {
                row.set("TOTAL_COUNT", totalCount);
            }
            row.set("ERROR_MESSAGE", errorMessage == null ? "" : errorMessage.toString());
            if (stepMessage != null) {
                row.set("STEP_MESSAGE", stepMessage.toString());
            }
            Date currentDate = Calendar.getInstance().getTime();
            Long currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(currentDate)).getTime();
            Long startTime = currentTime;
            // Resetting the start time makes startTime equal currentTime, so the stored duration
            // becomes 0; otherwise it is measured from the saved TIME_STAMP.
            if (updateStartTime) {
                row.set("TIME_STAMP", DateUtil.DateToTimestamp(currentDate));
            } else {
                startTime = ((Timestamp) row.get("TIME_STAMP")).getTime();
            }
            // A TIME_STAMP of 10:00:00 and a current time of 10:01:05 give 65 seconds.
            long duration = (currentTime - startTime) / 1000;
            row.set("DURATION", duration);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            logger.severe("Exception in O365ExportUtil.updateExportStep: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Moves every export record left in a running status to status 3, over the operation, step,
     * per-mailbox and tracker tables in that order. Each table is written with its own update, so
     * a failure stops the later tables while earlier ones keep their changes.
     */
    public static void updateInterruptedOperations() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365ExportOperation"));
            // Operations and steps are matched on statuses -1 and 6 only.
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPO365ExportOperation", "STATUS"), -1, QueryConstants.EQUAL).or(Column.getColumn("RMPO365ExportOperation", "STATUS"), 6, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportOperation", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("RMPO365ExportOperation");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    row.set("STATUS", 3);
                    dataObject.updateRow(row);
                }
                CommonUtil.getPersistence().update(dataObject);
            }
            selectQuery = new SelectQueryImpl(Table.getTable("RMPO365ExportSteps"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), -1, QueryConstants.EQUAL).or(Column.getColumn("RMPO365ExportSteps", "STATUS"), 6, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "*"));
            dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("RMPO365ExportSteps");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    row.set("STATUS", 3);
                    dataObject.updateRow(row);
                }
                CommonUtil.getPersistence().update(dataObject);
            }
            selectQuery = new SelectQueryImpl(Table.getTable("RMPO365ExportObjects"));
            // Per-mailbox rows also match status -2, which the two tables above do not.
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPO365ExportObjects", "STATUS"), -1, QueryConstants.EQUAL)
                    .or(Column.getColumn("RMPO365ExportObjects", "STATUS"), -2, QueryConstants.EQUAL)
                    .or(Column.getColumn("RMPO365ExportObjects", "STATUS"), 6, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportObjects", "*"));
            dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("RMPO365ExportObjects");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    row.set("STATUS", 3);
                    dataObject.updateRow(row);
                }
                CommonUtil.getPersistence().update(dataObject);
            }
            // Tracker rows are limited to the Exchange module and export operations, so other
            // modules' running entries are untouched.
            Criteria meTrackCriteria = new Criteria(new Column("RMPMETrackData", "STATUS"),
                    new int[]{-1, -2}, QueryConstants.IN);
            meTrackCriteria = meTrackCriteria.and(new Criteria(
                    new Column("RMPMETrackData", "MODULE_ID"),
                    MeTrackerUtil.Module.EXCHANGE.ordinal(), QueryConstants.EQUAL));
            meTrackCriteria = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "OPERATION_TYPE"), OperationType.Export.ordinal(), QueryConstants.EQUAL));
            DataObject meDobj = CommonUtil.getPersistence().get("RMPMETrackData", meTrackCriteria);
            Iterator iterator = meDobj.getRows("RMPMETrackData");

            while (iterator.hasNext()) {
                Row meRow = (Row) iterator.next();
                meRow.set("STATUS", 3);
                meDobj.updateRow(meRow);
            }
            // The update runs even when no tracker rows matched.
            CommonUtil.getPersistence().update(meDobj);
        } catch (Exception e) {
            logger.severe("Exception in O365ExportUtil.updateInterruptedOperations: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Stores the SYNC_STATE from folderInfo on the row for that folder, mailbox and export.
     * folderInfo must contain FOLDER_ID and SYNC_STATE, and the row must already exist; otherwise
     * the exception is logged and nothing is written.
     */
    public static void updateFolderStatus(Long exportId, Long mailboxId, HashMap folderInfo) {
        try {
            Criteria criteria = new Criteria(new Column("RMPO365ExportMailboxFolders", "EXPORT_IDENTIFIER"), exportId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("RMPO365ExportMailboxFolders", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
            // FOLDER_ID is compared as text, so a numeric id in the map still matches the string
            // column.
            criteria = criteria.and(new Criteria(new Column("RMPO365ExportMailboxFolders", "FOLDER_ID"), folderInfo.get("FOLDER_ID").toString(), QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("RMPO365ExportMailboxFolders", criteria);
            Row row = dataObject.getFirstRow("RMPO365ExportMailboxFolders");
            row.set("SYNC_STATE", folderInfo.get("SYNC_STATE").toString());
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            logger.severe("Exception in O365ExportUtil.updateFolderStatus: " + LogWriter.getStackTrace(ex));
        }
    }
}
