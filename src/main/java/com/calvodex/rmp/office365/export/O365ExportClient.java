/*
 * Struts dispatch handlers behind the Office 365 mailbox export and backup-to-PST screens. Most
 * handlers read a URL-encoded JSON "req" parameter, pass it to O365ExportServer or another helper,
 * and print the JSON reply straight to the response. Each returns null so Struts does no forward.
 * The three start paths (initiateExport, initiateBackupToPst, retryBackupToPst) build a job
 * descriptor with initiator, time, job name and password, call O365ExportServer.initiateExport,
 * drop "exportCollector" and translate any error key through the resource bundle. The class keeps
 * no state between requests; the initiator is taken from the session attribute LOGIN_NAME.
 */
package com.calvodex.rmp.office365.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DispatchAction picks the public method to run from the request parameter named in the action
 * mapping, so each method below is one endpoint.
 */
public class O365ExportClient extends DispatchAction {

    /**
     * Starts a mailbox export from the browser's selection. When SELECT_ALL is set, it first
     * expands the selection, then stamps initiator and time, decodes the job name and password,
     * and hands the descriptor to O365ExportServer.initiateExport.
     */
    public ActionForward initiateExport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String strEmailValues = request.getParameter("req");
            JSONObject jsonObject = new JSONObject(URLDecoder.decode(strEmailValues, "utf-8"));
            response.setContentType("application/json;charset=utf-8");
            HttpSession session = request.getSession();
            // A session without LOGIN_NAME throws here; the outer catch only logs, so the browser
            // gets an empty body.
            String initiator = session.getAttribute("LOGIN_NAME").toString();

            try {

                // When "select all" was used, mailboxes on pages the browser never loaded are
                // fetched here and added as fully selected, so the export covers every mailbox and
                // not only the ones already shown. Any failure in this block is logged, an error is
                // returned to the browser and the export is not started.
                if (jsonObject.optBoolean("SELECT_ALL")) {
                    // One settings object is reused for every unexplored page; only "pageNo" is
                    // overwritten on each pass. The other values are copied once from the request,
                    // and a missing key throws into the catch below.
                    JSONObject peripheralSettings = new JSONObject();
                    peripheralSettings.put("backupId", jsonObject.getLong("BACKUP_ID"));
                    peripheralSettings.put("backupIdentifier", jsonObject.getLong("BACKUP_IDENTIFIER"));
                    peripheralSettings.put("mbxIds", jsonObject.getJSONArray("MBX_IDS"));
                    peripheralSettings.put("mustQuery", jsonObject.getBoolean("MUST_QUERY"));
                    peripheralSettings.put("tableLimit", jsonObject.getInt("TABLE_LIMIT"));
                    for (int i = 0; i < jsonObject.getJSONArray("UNEXPLORED_PAGES_IN_SELECT_ALL").length(); i++) {
                        peripheralSettings.put("pageNo", jsonObject.getJSONArray("UNEXPLORED_PAGES_IN_SELECT_ALL").getInt(i));

                        JSONObject visualizationResult = O365ExplorerServer.getMailBoxFolders(peripheralSettings);

                        for (int j = 0; j < visualizationResult.getJSONArray("mailBoxFolders").length(); j++) {
                            JSONObject jobj = visualizationResult.getJSONArray("mailBoxFolders").getJSONObject(j);
                            // SELECTION_INFO is keyed by the mailbox id as a string, so a mailbox
                            // already present there is replaced by a fully selected entry.
                            jsonObject.getJSONArray("MAILBOX_IDS").put(jobj.get("id"));
                            jsonObject.getJSONObject("SELECTION_INFO").put(jobj.get("id").toString(), new JSONObject().put("mailboxId", jobj.get("id")).put("mailboxUpn", jobj.get("upn")).put("isFullySelected", true).put("totalItems", jobj.get("totalItems")).put("backupIdentifier", jobj.get("backupIdentifier")));

                        }

                    }
                    // TOTAL_COUNT is rebuilt from every SELECTION_INFO entry, including ones the
                    // client sent, so it matches the merged selection. For example, mailboxes with
                    // 120 and 30 items give 150. An entry without "totalItems" throws, and the
                    // export is then not started.
                    long totalItems = 0;
                    JSONArray jsonNames = jsonObject.getJSONObject("SELECTION_INFO").names();
                    for (int i = 0; i < jsonNames.length(); i++) {
                        JSONObject selectedObject = jsonObject.getJSONObject("SELECTION_INFO").getJSONObject(jsonNames.get(i).toString());
                        long itemsSelectedInMailbox = selectedObject.getLong("totalItems");
                        totalItems += itemsSelectedInMailbox;
                    }
                    jsonObject.put("TOTAL_COUNT", totalItems);
                }
            } catch (Exception e) {
                LogWriter.office365.severe("Exception in O365ExportClient.initiateExport1 : " + LogWriter.getStackTrace(e));
                // The early return stops the export. This message is plain English text, not a
                // resource key, unlike the errors translated further down.
                response.getWriter().print(new JSONObject().put("error", "Unable to fetch all selected mailboxes.").toString());
                return null;
            }
            // The time is taken after the select-all merge, so it reflects when the job is
            // actually handed to the server.
            jsonObject.put("INITIATED_TIME", Calendar.getInstance().getTime());
            jsonObject.put("INITIATOR", initiator);
            // The job name is taken through GeneralUtil.replaceChar and then URL-decoded again as
            // UTF-8 before it overwrites the original field.
            jsonObject.put("EXPORT_JOB_NAME", URLDecoder.decode(GeneralUtil.replaceChar(jsonObject, "EXPORT_JOB_NAME"), "UTF-8"));
            // PASSWORD is optional. When absent, nothing is added and the export runs without one.
            if (jsonObject.has("PASSWORD")) {
                jsonObject.put("PASSWORD", URLDecoder.decode(GeneralUtil.replaceChar(jsonObject, "PASSWORD"), "UTF-8"));
            }
            JSONObject returnVal = O365ExportServer.initiateExport(jsonObject);
            // The "exportCollector" entry from the server result is removed so it is never printed
            // to the browser.
            returnVal.remove("exportCollector");
            if(returnVal.has("error")) {
                try {
                    RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
                    // The server reports errors as resource keys. If the lookup fails, the empty
                    // catch leaves the untranslated key in place.
                    returnVal.put("error", resBundle.getString(returnVal.getString("error")));
                } catch (Exception ex) {}
            }
            response.getWriter().print(returnVal.toString());
        } catch (Exception e) {
            // Any failure after parsing is only logged. Nothing is written, so the client sees an
            // empty response.
            LogWriter.office365.severe("Exception in O365ExportClient.initiateExport: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Same flow as initiateExport without the select-all expansion. The descriptor is marked as a
     * backup task so the server treats it as a backup to PST.
     */
    public ActionForward initiateBackupToPst(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String strEmailValues = request.getParameter("req");
            JSONObject jsonObject = new JSONObject(URLDecoder.decode(strEmailValues, "utf-8"));
            response.setContentType("application/json;charset=utf-8");
            HttpSession session = request.getSession();
            String initiator = session.getAttribute("LOGIN_NAME").toString();
            jsonObject.put("INITIATED_TIME", Calendar.getInstance().getTime());
            jsonObject.put("INITIATOR", initiator);
            jsonObject.put("EXPORT_JOB_NAME", URLDecoder.decode(GeneralUtil.replaceChar(jsonObject, "EXPORT_JOB_NAME"), "UTF-8"));
            if (jsonObject.has("PASSWORD")) {
                jsonObject.put("PASSWORD", URLDecoder.decode(GeneralUtil.replaceChar(jsonObject, "PASSWORD"), "UTF-8"));
            }
            jsonObject.put("isBackupTask", true);
            JSONObject returnVal = O365ExportServer.initiateExport(jsonObject);
            returnVal.remove("exportCollector");
            if(returnVal.has("error")) {
                try {
                    RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
                    returnVal.put("error", resBundle.getString(returnVal.getString("error")));
                } catch (Exception ex) {}
            }
            response.getWriter().print(returnVal.toString());
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExportClient.initiateBackupToPst: " + LogWriter.getStackTrace(e));
        }
        return null;
    }
    /**
     * Restarts a stored backup-to-PST job. The descriptor is rebuilt from the saved operation and
     * its export objects rather than from the browser. Here "req" is parsed without URL-decoding
     * and needs only EXPORT_IDENTIFIER, plus an optional MAILBOX_ID.
     */
    public ActionForward retryBackupToPst(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONObject returnObj = new JSONObject();
        try {
            JSONObject jsonObj = new JSONObject(request.getParameter("req"));
            JSONObject jsonObjRetry = new JSONObject();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365ExportOperation"));
            selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportObjects", "*"));
            selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportOperation", "*"));
            // With an inner join, an operation that has no export-object rows returns nothing,
            // which is treated the same as an unknown identifier.
            Join join1 = new Join("RMPO365ExportOperation", "RMPO365ExportObjects", new String[]{"EXPORT_IDENTIFIER"},
                    new String[]{"EXPORT_IDENTIFIER"}, Join.INNER_JOIN);
            selectQuery.addJoin(join1);
            Criteria criteria1 = new Criteria(Column.getColumn("RMPO365ExportOperation", "EXPORT_IDENTIFIER"), (jsonObj.getLong("EXPORT_IDENTIFIER")), QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria1);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // If nothing matched, jsonObjRetry stays without EXPORT_TIME. The later EXPORT_TIME
            // conversion then throws and the request ends in the catch.
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("RMPO365ExportOperation");
                jsonObjRetry.put("EXPORT_IDENTIFIER", row.get("EXPORT_IDENTIFIER"));
                jsonObjRetry.put("EXPORT_REPOSITORY_ID", row.get("EXPORT_REPOSITORY_ID"));
                jsonObjRetry.put("EXPORT_JOB_NAME", row.get("EXPORT_JOB_NAME"));
                jsonObjRetry.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
                jsonObjRetry.put("EXPORT_TIME", row.get("EXPORT_TIME"));
                jsonObjRetry.put("EXPORT_DURATION", row.get("EXPORT_DURATION"));
                jsonObjRetry.put("PASSWORD", row.get("PASSWORD"));
                jsonObjRetry.put("FROM_DATE", row.get("FROM_DATE"));
                jsonObjRetry.put("TO_DATE", row.get("TO_DATE"));
                // EXCLUDED_FOLDERS is stored as JSON array text and parsed back into an array. A
                // null column value throws here.
                jsonObjRetry.put("EXCLUDED_FOLDERS", new JSONArray(row.get("EXCLUDED_FOLDERS").toString()));
                jsonObjRetry.put("INITIATOR", row.get("INITIATOR"));
                jsonObjRetry.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT"));
                jsonObjRetry.put("EXPORT_ITEMS_COUNT", row.get("EXPORT_ITEMS_COUNT"));
                jsonObjRetry.put("MAILBOXES_COUNT", row.get("MAILBOXES_COUNT"));
                jsonObjRetry.put("SUCCESSFUL_MAILBOXES_COUNT", row.get("SUCCESSFUL_MAILBOXES_COUNT"));
                // SPLIT_PST_SIZE is copied only when set, so the retried job splits PST files only
                // if the original did.
                if ((Long)row.get("SPLIT_PST_SIZE") != null) {
                    jsonObjRetry.put("SPLIT_PST_SIZE", (Long) row.get("SPLIT_PST_SIZE"));
                }
            }
            // Only export objects whose STATUS is not 1 are picked up again. The rows already in
            // dataObject are filtered in memory, with no second query.
            Criteria criteria = new Criteria(Column.getColumn("RMPO365ExportObjects", "STATUS"), 1, QueryConstants.NOT_EQUAL);
            // With MAILBOX_ID, the retry is narrowed to that single mailbox. Otherwise every
            // mailbox matching the status filter is retried.
            if (jsonObj.has("MAILBOX_ID")) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportObjects", "MAILBOX_ID"), (jsonObj.getLong("MAILBOX_ID")), QueryConstants.EQUAL));
            }
            Iterator<Row> iterator = dataObject.getRows("RMPO365ExportObjects", criteria);
            if (!dataObject.isEmpty() && iterator != null) {
                JSONArray jsonArr = new JSONArray();
                JSONObject mailboxesDetails = new JSONObject();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    jsonArr.put(row.get("MAILBOX_ID"));
                    JSONObject obj = new JSONObject();
                    // A missing PST name becomes an empty string so the per-mailbox entry always
                    // carries the key.
                    obj.put("PST_NAME", row.get("PST_NAME") == null ? "" : row.get("PST_NAME").toString());
                    obj.put("totalItems", row.get("TOTAL_COUNT"));
                    obj.put("successfulItems", row.get("SUCCESS_COUNT"));
                    // Details are keyed by the mailbox id string, matching the ids collected in
                    // MAILBOXES.
                    mailboxesDetails.put(row.get("MAILBOX_ID").toString(), obj);
                }
                jsonObjRetry.put("MAILBOXES", jsonArr);
                jsonObjRetry.put("mailboxDetails", mailboxesDetails);
            }
            // The retry keeps the original EXPORT_TIME as its initiated time instead of the
            // current time used by the fresh starts.
            jsonObjRetry.put("INITIATED_TIME", DateUtil.timestampToDate(jsonObjRetry.get("EXPORT_TIME").toString()));
            if (jsonObjRetry.has("PASSWORD")) {
                // The stored password goes through the same replaceChar and UTF-8 decoding as on a
                // fresh start.
                jsonObjRetry.put("PASSWORD", URLDecoder.decode(GeneralUtil.replaceChar(jsonObjRetry, "PASSWORD"), "UTF-8"));
            }
            // Stored dates in year-month-day form with dashes are rewritten as month/day/year with
            // slashes. If either date is missing, the job is flagged EXPORT_ALL and any single
            // stored date is passed on unconverted.
            if(jsonObjRetry.has("FROM_DATE") && jsonObjRetry.has("TO_DATE")){
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sdfTarget = new SimpleDateFormat("MM/dd/yyyy");
                jsonObjRetry.put("FROM_DATE", sdfTarget.format(sdfSource.parse(jsonObjRetry.get("FROM_DATE").toString())));
                jsonObjRetry.put("TO_DATE", sdfTarget.format(sdfSource.parse(jsonObjRetry.get("TO_DATE").toString())));
            }else {
                jsonObjRetry.put("EXPORT_ALL", true);
            }
            jsonObjRetry.put("isBackupTask", true);
            // retryBackup tells the server this job reuses an existing export identifier instead
            // of starting a new operation.
            jsonObjRetry.put("retryBackup", true);
            returnObj = O365ExportServer.initiateExport(jsonObjRetry);
            returnObj.remove("exportCollector");
            if(returnObj.has("error")) {
                try {
                    RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
                    returnObj.put("error", resBundle.getString(returnObj.getString("error")));
                } catch (Exception ex) {}
            }
            response.getWriter().print(returnObj.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in O365ExportClient.retryBackupToPst: " + LogWriter.getStackTrace(ex));
            // The exception text is printed only when returnObj already holds an error, that is,
            // only when the failure came after initiateExport returned one. Otherwise the body
            // stays empty.
            if(returnObj.has("error")) {
                try {
                    response.getWriter().print(ex.getMessage());
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }

            }
        }
        return null;
    }

    /**
     * Prints the value of getExportOperationsCount with its flag set to true. getExportOperations
     * below calls the same method with false.
     */
    public ActionForward getActiveExportCount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject jsonObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            response.getWriter().print(O365ExportServer.getExportOperationsCount(jsonObject, true));
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExportClient.getActiveExportCount: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getExportOperations(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject jsonObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject returnJson = new JSONObject();
            returnJson.put("EXPORT_OPERATIONS", O365ExportServer.getExportOperations(jsonObject));
            // The total count is added only when the client asks for it with isCountNeeded set to
            // true. A missing key means the list alone is returned.
            if (jsonObject.has("isCountNeeded") && jsonObject.getBoolean("isCountNeeded")) {
                returnJson.put("OPERATIONS_COUNT", O365ExportServer.getExportOperationsCount(jsonObject, false));
            }
            response.getWriter().print(returnJson.toString());
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExportClient.getActiveExportCount: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Passes the decoded request to RepositoryUtil and prints its result unchanged. Failures go to
     * the general log, not the office365 one.
     */
    public ActionForward getAllRepositories(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject res = RepositoryUtil.getAllRepositories(requestJson);
            response.getWriter().print(res.toString());
        } catch (Exception ex) {
            LogWriter.general.severe("Exception in O365ExportClient.getAllRepositories : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Both the summary and the step list are built from the same request JSON and returned
     * together under SUMMARY and STEPS.
     */
    public ActionForward getExportSteps(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject jsonObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject returnJson = new JSONObject();
            returnJson.put("SUMMARY", O365ExportServer.getExportSummary(jsonObject));
            returnJson.put("STEPS", O365ExportServer.getExportSteps(jsonObject, true));
            response.getWriter().print(returnJson.toString());
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExportClient.getExportSteps: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getExportStepsWithFilter(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

            // Only the listed keys are decoded by GeneralUtil.decodeJsonValues. Any other key in
            // the request is passed on as received.
            GeneralUtil.decodeJsonValues(requestJson, Arrays.asList("pageNo", "searchQuery", "backupId", "stepsLimit", "whatOperation", "showing", "exportId"));

            JSONObject result = O365ExportServer.formExportStepsWithFilter(requestJson);

            response.getWriter().print(result.toString());

        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getRestoreStepsWithFilter : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Checks a mailbox selection against the license before a job is started. The account's
     * mailbox refresh must have succeeded first. FROM_EXPORT then chooses between the export
     * validator and the general one.
     */
    public ActionForward validateMailboxSelection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONArray selectedMailboxes = null;
        try {
            response.setContentType("application/json;charset=utf-8");
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
            JSONObject result = new JSONObject();
            JSONObject jsonObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            if(!MailboxManagerServer.isMailboxRefreshSuccessful(jsonObject.getLong("O365_ACCOUNT_ID"))){
                // A failed refresh yields only this English ERROR_MSG, with no SUCCESS key, and
                // the selection is not validated.
                result.put("ERROR_MSG", "Mailbox Refresh failed.");
            } else {
                selectedMailboxes = jsonObject.getJSONArray("SelectedMailboxes");
                result = jsonObject.has("FROM_EXPORT") && jsonObject.getBoolean("FROM_EXPORT") ? O365ExportServer.validateExportMbxSelection(JSONArrayUtil.toLongArray(selectedMailboxes)) : O365ExportServer.validateMailboxSelection(JSONArrayUtil.toLongArray(selectedMailboxes));
                if (!result.getBoolean("SUCCESS")) {
                    // On failure, the resource string is filled with Count for both of its
                    // placeholders. An absent Count becomes an empty string through optString.
                    result.put("ERROR_MSG", GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.o365.license_management.failure_message"), result.optString("Count"), result.optString("Count")));
                } else {
                    int totalConsumedLicense = result.getInt("Count");

                    // On success, ERROR_MSG carries the informational consumed-license text rather
                    // than an error. It is empty when no mailboxes were selected, so the client
                    // should check SUCCESS rather than rely on ERROR_MSG alone.
                    result.put("ERROR_MSG", selectedMailboxes.length() > 0 ? GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.o365.license_management.license_consumed"), String.valueOf(totalConsumedLicense)) : "");
                }
            }
            response.getWriter().print(result.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in validateSiteSelection : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }
    /**
     * Turns an uploaded CSV into a mailbox selection for the given Office 365 account. The file
     * comes from the request part UPLOADED_FILE, and the server's array is printed as is unless it
     * signals a problem.
     */
    public ActionForward selectMailboxesWithCSV(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException {
        LogWriter.office365.info("API called: CSV file uploaded");
        try{
            response.setContentType("application/json;charset=utf-8");

            File file = LicenseUtil.getFileFromRequest(request, "UPLOADED_FILE");
            // A missing or non-numeric ACCOUNT_ID throws NumberFormatException, which the catch
            // only logs.
            Long o365AccountID = Long.parseLong(request.getParameter("ACCOUNT_ID"));
            JSONArray result = O365ExportServer.processUploadedCSV(file, o365AccountID);
            // An empty result means no mailbox in the CSV matched. The reply carries a resource
            // key, not translated text, so the client must translate it.
            if(result.length() == 0){
                response.getWriter().print(new JSONObject().put("error", "rmp.common.no_mailboxes_found_in_csv"));
            } else if(result.get(0).toString().equalsIgnoreCase("INVALID_CSV_FILE")){
                response.getWriter().print(new JSONObject().put("error", "rmp.common.invalid_csv_file"));
            } else {
                response.getWriter().print(result);
            }
        } catch (Exception ex){
            LogWriter.office365.severe("Exception in selectMailboxesWithCSV : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }
}
