/*
 * Exposes backup-schedule operations as a Struts DispatchAction, where each public method handles
 * one kind of request chosen by the dispatch parameter. Most handlers parse a JSON object from the
 * URL-encoded "req" parameter, pass it to SPBackupServer, SPBackupUtil, SPBackupScheduler or a
 * related helper, and print the resulting JSON straight into the response. Every handler returns
 * null, so Struts does no forwarding. Every handler also catches all exceptions and only logs
 * them, so a failed request can leave the body empty. The create, update, delete and
 * enable/disable handlers write the reply first and record an audit entry afterwards, labelled
 * with the schedule name and tenant name.
 */
package com.calvodex.rmp.sharepoint.backup;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.beans.BackupJob;
import com.calvodex.rmp.sharepoint.beans.manager.BackupJobManager;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.sharepoint.sites.SiteManagerServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Arrays;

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
 * Declares no fields, so handlers share no instance state. Struts 1 uses one action instance for
 * concurrent requests, so any shared state must live in the static helpers these handlers call.
 */
public class SPBackupClient extends DispatchAction {


    /**
     * Looks up the key for the backup job named by backupId in the decoded req JSON and replies
     * with {"secretKey": ...}. A missing or non-numeric backupId makes getLong throw a
     * JSONException, which is logged, and the body stays empty.
     */
    public ActionForward getSecretKey(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            // req arrives percent-encoded, so it is URL-decoded before being parsed as JSON. Most
            // handlers below follow the same pattern.
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.getWriter().print(new JSONObject().put("secretKey", SPBackupServer.getSecretKeyByBackupJob(scheduleParams.getLong("backupId"))));
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in get secret key : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Passes the whole decoded request object to SPBackupServer.getSchedules, so any filter or
     * paging keys the client sends are interpreted there. The returned JSON is echoed unchanged.
     */
    public ActionForward getSchedules(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject schedulesInfo = SPBackupServer.getSchedules(scheduleParams);
            resp.getWriter().print(schedulesInfo.toString());
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getting schedule : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Replies with a JSON array, not an object: the sites configured for backupId.
     */
    public ActionForward getConfiguredSites(ActionMapping mapping, ActionForm form,
                                            HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONArray configuredSites = SPBackupServer.getConfiguredSites(scheduleParams.getLong("backupId"));
            resp.getWriter().print(configuredSites.toString());
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getting configuredSites : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Creates a schedule, prints the server's result, then audits the action with the tenant name
     * looked up from accountId.
     */
    public ActionForward createSchedule(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

            // scheduleName gets a second decode, through GeneralUtil.replaceChar and URLDecoder,
            // after the whole req was already decoded. The resulting name is used both to create
            // the schedule and as the audit label.
            String backupName = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "scheduleName"), "UTF-8");

            resp.getWriter().print(SPBackupServer.createBackupSchedule(backupName, scheduleParams).toString());
            // Runs after the reply is written and records "Success" without reading the create
            // result. If the account lookup throws here, the schedule already exists but no audit
            // entry is written.
            String organizationName = SPConfigurationServer.getSPAccountDetails(scheduleParams.getLong("accountId"), false).getString("TENANT_NAME");
            SPConstants.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName + " (" + organizationName + ")", 61, "Success");
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in creating schedule : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Starts an immediate run of a backup job. It first checks the schedule's enable state, then
     * whether the in-memory BackupJob is already running. Only when both checks pass does it queue
     * a BackupWorker on the shared thread pool. Every outcome is audited, and the reply is
     * {status:true} or {status:false, errorMsg}. The method declares IOException because its catch
     * block also writes to the response.
     */
    public ActionForward backupNow(ActionMapping mapping, ActionForm form,
                                   HttpServletRequest request, HttpServletResponse resp) throws IOException {
        try {
            JSONObject retVal = new JSONObject();
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            // LOGIN_NAME must be in the session. If it is absent, toString throws a
            // NullPointerException, which the catch block only logs.
            String initiator = request.getSession().getAttribute("LOGIN_NAME").toString();
            long accountId = params.getLong("accountId");
            long backupJobId = params.getLong("backupId");
            long scheduleId = params.getLong("scheduleId");
            // The enable state is read by scheduleId, while the job object and job details are
            // read by backupId. Nothing here checks that the two ids refer to the same job.
            int enableDisableStatus = SPBackupScheduler.getEnableDisableScheduleStatus(scheduleId);
            long auditPK;
            // Can be null when the job manager holds no object for this id. The running check
            // below allows for null.
            BackupJob backupJob = BackupJobManager.getCollectionManager().getBackupObject(backupJobId);
            JSONObject backupJobDetails = SPBackupUtil.getBackupJobDetails(backupJobId);
            // The tenant name comes from the account stored with the job (SP_ACCOUNT_ID), not from
            // the accountId request field, which is only passed to the worker.
            String organizationName = SPConfigurationServer.getSPAccountDetails(backupJobDetails.getLong("SP_ACCOUNT_ID"), false).getString("TENANT_NAME");
            String backupJobName = backupJobDetails.getString("BACKUP_SCHEDULE_NAME");

            // status 3 means the schedule is enabled
            if (enableDisableStatus != 3) {
                // A schedule that is not enabled is refused with a resource-key error and audited
                // as Failed with code 66. No worker is queued.
                retVal.put("status", false);
                retVal.put("errorMsg", "rmp.exchange.backupsettings.backup_trigger_failed");
                SPConstants.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupJobName + " (" + organizationName + ")",
                        66, "Failed", new JSONObject().put("Reason", "Backup cannot be triggered. Enable backup and try again."));
            } else {
                // A job that is already running is rejected rather than queued a second time. A
                // null backupJob falls through to the queuing branch.
                if (backupJob != null && backupJob.isBackupJobRunning()) {
                    retVal.put("status", false);
                    retVal.put("errorMsg", "BackupJob already running");
                    SPConstants.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupJobName + " (" + organizationName + ")",
                            66, "Failed", new JSONObject().put("Reason", "BackupJob already running"));
                } else {
                    // The "In Queue" audit entry is created first so that its primary key can be
                    // passed to the worker, together with the initiator, the job and its name. The
                    // final 0 argument is passed as is.
                    auditPK = SPConstants.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupJobName + " (" + organizationName + ")",
                            66, "In Queue");
                    SPConstants.COMMON_WORKER_THREAD_POOL.runTask(new BackupWorker(accountId, initiator, backupJob, auditPK, backupJobName, 0));
                    // Last-run status becomes IN_QUEUE only after submission. If runTask throws,
                    // this update and the success reply are both skipped, and only the log entry
                    // remains.
                    SPBackupUtil.updateLastRunStatus(backupJobId, SPConstants.BackupJobStatus.IN_QUEUE.getId());
                    retVal.put("status", true);
                }
            }
            resp.getWriter().print(retVal.toString());
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in backupNow : " + LogWriter.getStackTrace(ex));
            // Only an exception whose message contains this resource key gets a JSON reply, with
            // the key passed through as errorMsg. The null check keeps exceptions that have no
            // message from causing a second exception here. All other failures leave the body
            // empty.
            if(ex.getMessage() != null && ex.getMessage().contains("rmp.o365.sharepoint.please_configure_aad_application_to_restore")){
                resp.getWriter().print(new JSONObject()
                        .put("status", false)
                        .put("errorMsg", "rmp.o365.sharepoint.please_configure_aad_application_to_restore")
                        .toString());
            }
        }
        return null;
    }

    /**
     * Updates a schedule on behalf of the session's LOGIN_NAME user and prints the status from
     * updateBackupSchedule. It then audits "Success" with code 62 without reading that status.
     */
    public ActionForward updateSchedule(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            HttpSession session = request.getSession();
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            String backupName = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "scheduleName"), "UTF-8");
            String initiator = session.getAttribute("LOGIN_NAME").toString();

            // Unlike createSchedule, the initiator is passed to the server call, so a missing
            // session login fails before anything is changed.
            JSONObject status = SPBackupServer.updateBackupSchedule(backupName, scheduleParams, initiator);
            resp.getWriter().print(status.toString());

            String organizationName = SPConfigurationServer.getSPAccountDetails(scheduleParams.getLong("accountId"), false).getString("TENANT_NAME");
            SPConstants.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName + " (" + organizationName + ")", 62, "Success");
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in updating schedule : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Reads the account from SP_ACCOUNT_ID, not accountId as the schedule handlers do, and returns
     * the active-backup counts for that account.
     */
    public ActionForward getActiveBackupsCount(ActionMapping mapping, ActionForm form,
                                               HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long accountId = params.getLong("SP_ACCOUNT_ID");
            JSONObject activeBackups = SPBackupUtil.getActiveBackupsCount(accountId);
            resp.getWriter().print(activeBackups.toString());
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getActiveBackupsCount : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Deletes through SPBackupServer.deleteSchedule, passing the flags true and false as they are,
     * and reuses its result for both the reply and the audit. The result must hold STATUS,
     * SP_ACCOUNT_ID and BACKUP_SCHEDULE_NAME; otherwise the audit step throws after the reply was
     * already sent.
     */
    public ActionForward deleteSchedule(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

            JSONObject retVal = SPBackupServer.deleteSchedule(scheduleParams, true, false);
            resp.getWriter().print(retVal.toString());

            // Defaults to false when the key is absent. Within this method it only shapes the
            // audit details.
            boolean deleteBackupFiles = false;
            if (scheduleParams.has("deleteBackupFiles")) {
                deleteBackupFiles = scheduleParams.getBoolean("deleteBackupFiles");
            }

            JSONObject auditParams = new JSONObject().put("Deleted Backup Data", deleteBackupFiles ? "Yes" : "No");
            // A reason is added only when file deletion was asked for and STATUS is false. For
            // example, deleteBackupFiles=true with STATUS=false gives {Deleted Backup Data: Yes,
            // Reason: STATUS_MSG}, while false with STATUS=false gives just {Deleted Backup Data:
            // No}.
            if (deleteBackupFiles && !retVal.getBoolean("STATUS")) {
                auditParams.put("Reason", retVal.get("STATUS_MSG").toString());
            }

            String organizationName = SPConfigurationServer.getSPAccountDetails(retVal.getLong("SP_ACCOUNT_ID"), false).getString("TENANT_NAME");
            // Unlike create and update, the audit outcome here follows the returned STATUS flag.
            SPConstants.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, retVal.getString("BACKUP_SCHEDULE_NAME") + " (" + organizationName + ")",
                    63, retVal.getBoolean("STATUS") ? "Success" : "Failed", auditParams);
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in deleting schedule : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Wraps the boolean from SPBackupServer.getRestoreOperationStatus as {status: ...}.
     */
    public ActionForward getRestoreOperationStatus(ActionMapping mapping, ActionForm form,
                                                   HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject retVal = new JSONObject();
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // scheduleName is replaced in params by its decoded form before the lookup, so the
            // server sees the same plain name that create and update stored.
            params.put("scheduleName", URLDecoder.decode(GeneralUtil.replaceChar(params, ("scheduleName")), "UTF-8"));
            boolean status = SPBackupServer.getRestoreOperationStatus(params);
            retVal.put("status", status);
            resp.getWriter().print(retVal.toString());
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getRestoreOperationStatus : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Applies enableDisableStatus to a schedule. Enabling (value 3) first requires
     * SiteManagerServer.validateSiteSelection to succeed for backupId. If it fails, the handler
     * replies {status:false, STATUS_MSG} and returns early, with no state change and no audit. Any
     * other value is applied without validation.
     */
    public ActionForward enableDisableSchedule(ActionMapping mapping, ActionForm form,
                                               HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject retVal = new JSONObject();
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long scheduleId = params.getLong("scheduleId");
            int enableDisableStatus = params.getInt("enableDisableStatus");
            if (enableDisableStatus == 3) {
                JSONObject result = SiteManagerServer.validateSiteSelection(params.getLong("backupId"));
                if (!result.getBoolean("SUCCESS")) {
                    retVal.put("status",false);
                    retVal.put("STATUS_MSG",result.getString("ERROR_MSG"));
                    resp.getWriter().print(retVal.toString());
                    return null;
                }
            }
            // Scheduler state and the enable flag under "RMPSharePointBackupVsAutoPolicy" are
            // updated separately, in this order. If the second call throws, the scheduler change
            // stays and the client gets an empty body.
            SPBackupScheduler.setStatus(scheduleId, enableDisableStatus);
            // The flag is true only for 3. For example, status 3 sets it true, and any other value
            // sets it false.
            SPBackupUtil.setEnableStatus("RMPSharePointBackupVsAutoPolicy", params.getLong("backupId"), enableDisableStatus == 3);
            retVal.put("status", true);
            resp.getWriter().print(retVal.toString());
            // The schedule name comes from backupId but the tenant comes from the request's
            // accountId, so the audit label relies on the client sending a matching pair.
            String backupName = SPBackupUtil.getBackupJobDetails(params.getLong("backupId")).getString("BACKUP_SCHEDULE_NAME");
            String organizationName = SPConfigurationServer.getSPAccountDetails(params.getLong("accountId"), false).getString("TENANT_NAME");
            // The audit code is 64 when the value is 3 and 65 for any other value.
            SPConstants.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName + " (" + organizationName + ")",
                    (enableDisableStatus == 3) ? 64 : 65, "Success");
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in enableDisableSchedule : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Passes the decoded params straight to SPBackupUtil.getBackupOperations and echoes its JSON.
     */
    public ActionForward getBackupOperations(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject operationsInfo = SPBackupUtil.getBackupOperations(params);
            resp.getWriter().print(operationsInfo.toString());
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getBackupOperations : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Returns a filtered page of steps for one backup run. The util's backupsteps/count pair is
     * renamed to steps/STEPS_COUNT for the client.
     */
    public ActionForward getBackupStepsWithFilter(ActionMapping mapping, ActionForm form,
                                                  HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // Only these listed keys get a further decode in place through
            // GeneralUtil.decodeJsonValues. Every other key keeps the value it had after the first
            // decode of req.
            GeneralUtil.decodeJsonValues(params, Arrays.asList("pageNo", "searchQuery", "backupId", "stepsLimit", "whatOperation", "showing"));
            Long backupIdentifier = null;
            // backupId takes priority. When it is present, the latest run identifier for that job
            // is looked up and any backupIdentifier in the request is ignored. Otherwise
            // backupIdentifier is required, or getLong throws.
            if (params.has("backupId")) {
                Long backupId = params.getLong("backupId");
                backupIdentifier = SPBackupUtil.getLatestBackupIdentifier(backupId);
            } else {
                backupIdentifier = params.getLong("backupIdentifier");
            }
            JSONObject backupSteps = SPBackupUtil.formStepsWithFilter(params, backupIdentifier);
            JSONObject response = new JSONObject();
            response.put("steps", backupSteps.getJSONArray("backupsteps"));
            response.put("STEPS_COUNT", backupSteps.getInt("count"));
            resp.getWriter().print(response.toString());
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in getBackupStepsWithFilter : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Records a recovery outcome reported by the client under RMP_RECOVERY with code 69, then
     * replies {}. A true status audits "Success" with no details. A false status audits "Failed"
     * with errorMsg as the Reason. Because of the ternary, errorMsg is read, and required, only in
     * the false case.
     */
    public ActionForward addAuditOperation(ActionMapping mapping, ActionForm form,
                                           HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            boolean isSuccessful = params.getBoolean("status");
            String status = (isSuccessful ? "Success" : "Failed");
            JSONObject auditParams = (isSuccessful ? null : new JSONObject().put("Reason", params.getString("errorMsg")));
            // With backupId, the label is the schedule name plus the tenant taken from the job's
            // own account. Without it, the label is only the tenant name looked up from
            // SP_ACCOUNT_ID.
            if (params.has("backupId")) {
                Long backupId = params.getLong("backupId");
                JSONObject backupJobDetails = SPBackupUtil.getBackupJobDetails(backupId);
                String organizationName = SPConfigurationServer.getSPAccountDetails(backupJobDetails.getLong("SP_ACCOUNT_ID"), false).getString("TENANT_NAME");
                SPConstants.fillAuditDetails(RMPAuditHandler.RMP_RECOVERY, backupJobDetails.getString("BACKUP_SCHEDULE_NAME")
                        + " (" + organizationName + ")", 69, status, auditParams);
            } else {
                String organizationName = SPConfigurationServer.getSPAccountDetails(params.getLong("SP_ACCOUNT_ID"), false).getString("TENANT_NAME");
                SPConstants.fillAuditDetails(RMPAuditHandler.RMP_RECOVERY, organizationName, 69, status, auditParams);
            }
            resp.getWriter().print("{}");
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in addAuditOperation : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Uses the opposite priority from getBackupStepsWithFilter: an explicit backupIdentifier wins,
     * and backupId is used only to find the latest run. The reply is {summary, steps}. isRunning
     * is required and is passed to the step builder with a null third argument.
     */
    public ActionForward getBackupSteps(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(
                    URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long backupIdentifier = null;
            if (params.has("backupIdentifier")) {
                backupIdentifier = params.getLong("backupIdentifier");
            } else {
                Long backupId = params.getLong("backupId");
                backupIdentifier = SPBackupUtil.getLatestBackupIdentifier(backupId);
            }
            JSONObject backupSummary = SPBackupUtil.formBackupSummary(backupIdentifier);
            JSONObject backupSteps = SPBackupUtil.formBackupStepsData(backupIdentifier, params.getBoolean("isRunning"), null);
            JSONObject result = new JSONObject();
            result.put("summary", backupSummary);
            result.put("steps", backupSteps);
            resp.getWriter().print(result.toString());
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getBackupSteps : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Delegates to getBackedUpSitesByBackupJob with the request params, a null second argument and
     * false, and prints the result.
     */
    public ActionForward getBackedUpSites(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(
                    URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.getWriter().print(SPBackupUtil.getBackedUpSitesByBackupJob(params, null, false).toString());
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getBackedUpSites : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Looks up the warnings of one step by STEP_ID and returns them under Warnings. A missing
     * STEP_ID throws, and the body stays empty.
     */
    public ActionForward getWarnings(ActionMapping mapping, ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(
                    URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long stepId = params.getLong("STEP_ID");
            JSONObject retVal = new JSONObject().put("Warnings", SPBackupUtil.getWarnings(stepId));
            resp.getWriter().print(retVal.toString());
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getWarnings : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Resolves the backup job either through a restore identifier or directly from BACKUP_JOB_ID.
     * When both keys are present, RESTORE_IDENTIFIER wins.
     */
    public ActionForward getRepositoryStatus(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // Stays 0 when neither key is present, and 0 is still passed on to
            // getRepositoryStatus.
            long backupJobId = 0;
            if (params.has("RESTORE_IDENTIFIER")) {
                backupJobId = SPBackupServer.getBackupJobIdByRestoreId(params.getLong("RESTORE_IDENTIFIER"));
            } else if (params.has("BACKUP_JOB_ID")) {
                backupJobId = params.getLong("BACKUP_JOB_ID");
            }
            resp.getWriter().print(SPBackupServer.getRepositoryStatus(backupJobId).toString());
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getRepositoryStatus : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Takes the uploaded file from the request field UPLOADED_FILE and ACCOUNT_ID as a plain
     * request parameter, not inside req. It replies with the array from processUploadedCSV, or
     * with an error resource key.
     */
    public ActionForward selectSitesWithCSV(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) throws IOException {
        LogWriter.sharepoint.info("API called: CSV file uploaded");
        try {
            resp.setContentType("application/json;charset=utf-8");
            File file = LicenseUtil.getFileFromRequest(request, "UPLOADED_FILE");
            // Long.parseLong throws NumberFormatException on a missing or non-numeric ACCOUNT_ID.
            // The handler then logs the error and writes nothing.
            Long spAccountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
            JSONArray result = SPBackupServer.processUploadedCSV(file, spAccountId);
            // An empty array means no sites were found. A first element equal, ignoring case, to
            // INVALID_CSV_FILE marks a rejected file. For example, ["INVALID_CSV_FILE"] gives the
            // invalid_csv_file error, while any other first element prints the array unchanged.
            // optString falls back to "VALID" only if the first element is null.
            if(result.length() == 0) {
                resp.getWriter().print(new JSONObject().put("error", "rmp.common.no_sites_found_in_csv"));
            }
            else if (result.optString(0,"VALID").equalsIgnoreCase("INVALID_CSV_FILE")){
                resp.getWriter().print(new JSONObject().put("error", "rmp.common.invalid_csv_file"));
            }
            else {
                resp.getWriter().print(result);
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in selectMailboxesWithCSV : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Leaves the content type and body to O365Util.downloadSampleFile, which receives the raw
     * request and response. Nothing is written here on failure.
     */
    public ActionForward downloadSampleFile(ActionMapping mapping, ActionForm form,
                                            HttpServletRequest request, HttpServletResponse resp) throws IOException {
        try {
            O365Util.downloadSampleFile(request, resp);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in downloadSampleFile : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Returns field settings for moduleId. Unlike the earlier handlers, failures go to the general
     * logger with only the exception's text, not its stack trace.
     */
    public ActionForward getFields(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            response.setContentType("application/json;charset=utf-8");
            long moduleId = params.getLong("moduleId");
            JSONObject fieldSettings = SPBackupUtil.getFields(moduleId);
            response.getWriter().print(fieldSettings.toString());
        } catch (Exception e) {
            LogWriter.general.severe("Can't get Fields:" + e);
        }
        return null;
    }

    /**
     * Passes all params to SPBackupUtil.getFieldOptions and prints the options object it returns.
     */
    public ActionForward getFieldOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            response.setContentType("application/json;charset=utf-8");
            JSONObject options = SPBackupUtil.getFieldOptions(params);
            response.getWriter().print(options.toString());
        } catch (Exception e) {
            LogWriter.general.severe("Can't get Field Options " + e);
        }
        return null;

    }
    /**
     * Asks SPBackupServer for default automation settings that match the request params.
     */
    public ActionForward getDefaultAutomationSettings(ActionMapping mapping, ActionForm form,
                                                    HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            response.setContentType("application/json;charset=utf-8");
            JSONObject settings = SPBackupServer.getDefaultAutomationSettings(params);
            response.getWriter().print(settings.toString());
        } catch (Exception e) {
            LogWriter.general.severe("Exception Occurred While getting AutomationSettings: " + e);
        }
        return null;
    }

    /**
     * Parses req directly as JSON with no extra URL decode, so the parameter must already be plain
     * JSON once the container has decoded it. The status JSON is written without setting a content
     * type.
     */
    public ActionForward saveAutomationSettings(ActionMapping mapping, ActionForm form,
                                                HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject settings = new JSONObject(request.getParameter("req"));
            JSONObject status = SPBackupUtil.saveBackupAutomationSettings(settings);
            response.getWriter().write(status.toString());
        } catch (Exception e) {
            LogWriter.general.severe("Exception Occurred while saving Automation Policy : " + e);
        }
        return null;
    }

    /**
     * Parses req the same raw way as saveAutomationSettings, hands it to
     * updateAutomationPolicySettings and writes back the status it returns.
     */
    public ActionForward updateAutomationPolicySettings(ActionMapping mapping, ActionForm form,
                                                        HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject settings = new JSONObject(request.getParameter("req"));
            JSONObject status = SPBackupUtil.updateAutomationPolicySettings(settings);
            response.getWriter().write(status.toString());
        } catch (Exception e) {
            LogWriter.general.severe("Exception Occurred while updating Policy: " + e);
        }
        return null;
    }

    /**
     * Fetches the saved automation settings that match the params, as opposed to
     * getDefaultAutomationSettings, which goes through SPBackupServer.
     */
    public ActionForward getAutomationSettings(ActionMapping mapping, ActionForm form,
                                               HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            response.setContentType("application/json;charset=utf-8");
            JSONObject settings = SPBackupUtil.getBackupAutomationSettings(params);
            response.getWriter().print(settings.toString());
        } catch (Exception e) {
            LogWriter.general.severe("Exception Occurred While getting AutomationSettings: " + e);
        }
        return null;
    }

    /**
     * Deletes the automation policy settings identified by the params and returns the status JSON
     * from SPBackupUtil.
     */
    public ActionForward deleteAutomationPolicySettings(ActionMapping mapping, ActionForm form,
                                                        HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            response.setContentType("application/json;charset=utf-8");
            JSONObject status = SPBackupUtil.deleteAutomationPolicySettings(params);
            response.getWriter().print(status.toString());
        } catch (Exception e) {
            LogWriter.general.severe("Exception Occurred while deleting Policy: " + e);
        }
        return null;
    }

    /**
     * Decodes req like most handlers but writes the reply without setting a content type. Whether
     * the policy is enabled or disabled is decided inside SPBackupUtil.enableDisablePolicy from
     * the params.
     */
    public ActionForward enableDisablePolicy(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject status = SPBackupUtil.enableDisablePolicy(params);
            response.getWriter().write(status.toString());
        } catch (Exception e) {
            LogWriter.general.severe("Exception Occurred while enbaling/disabling policy: " + e);
        }
        return null;
    }

}
