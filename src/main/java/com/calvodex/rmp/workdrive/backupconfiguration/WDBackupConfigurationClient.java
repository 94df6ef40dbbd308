package com.calvodex.rmp.workdrive.backupconfiguration;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.workdrive.account.WDAccountUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupScheduler;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.net.URLDecoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Struts DispatchAction: each public method is one request handler. Every handler reads a
 * URL-encoded JSON string from the "req" parameter, writes its own reply and returns null, so
 * Struts does no forward.
 */
public class WDBackupConfigurationClient extends DispatchAction {

    /**
     * This function creates or updates a Backup schedule
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return null; SUCCESS or STATUS_MSG from WDResponse is written to the response
     */
    public ActionForward createBackupSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse();
        JSONObject scheduleParams = new JSONObject();
        boolean isEditSchedule = false;
        try {
            // demoCheck throws DisabledInDemoException in demo mode. It is caught silently, so the
            // initial result is what gets written and audited.
            result.demoCheck();
            scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The session id is added after decoding, so a value sent by the client under the same
            // key is overwritten.
            scheduleParams.put("SESSION_ID", GeneralUtil.getSessionId(request));
            // A request is an edit only when BACKUP_ID is present; its value is not checked here.
            isEditSchedule = scheduleParams.has("BACKUP_ID");
            result = isEditSchedule ? WDBackupConfigurationServer.updateBackupSchedule(scheduleParams) : WDBackupConfigurationServer.createBackupSchedule(scheduleParams);
        } catch (WDResponse.DisabledInDemoException e) {
            //Do nothing
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            // This runs in finally, so the audit is written even when parsing failed. In that case
            // scheduleParams is still the empty object: the name is blank, the ACCOUNT_ID lookup
            // gets 0, and the action is audited as a create.
            WDUtil.fillAuditDetails((scheduleParams.optString("BACKUP_SCHEDULE_NAME") + " (" + WDAccountUtil.getAccountNameForUI(scheduleParams.optLong("ACCOUNT_ID")) + ")"), isEditSchedule ? 115 : 114, result);
            // The error key follows the same create/update choice as the audit action code above.
            result.writeResponse(response, isEditSchedule ? "rmp.o365.backup.update_schedule_error" : "rmp.o365.backup.create_schedule_error");
        }
        return null;
    }

    /**
     * This function enables or disables backup schedule
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return null; SUCCESS or STATUS_MSG from WDResponse is written to the response
     */
    public ActionForward enableDisableSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse();
        Boolean enable = null;
        long backupId = 0L;
        try {
            result.demoCheck();
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // optBoolean gives false when ENABLE is absent, so a request without the flag disables
            // the schedule.
            enable = scheduleParams.optBoolean("ENABLE");
            backupId = scheduleParams.getLong("BACKUP_ID");
            result = WDBackupConfigurationServer.enableDisableSchedule(backupId, enable);
        } catch (WDResponse.DisabledInDemoException e) {
            // Do nothing
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            // enable is still null if demoCheck threw or "req" could not be parsed. In that case
            // no audit entry is made, but the response is still written below.
            if (enable != null) {
                HashMap<String, Object> backupScheduleDetails = WDBackupUtil.getBackupScheduleDetails(backupId);
                // On success, or on a failure for any other reason, the audit gets no extra
                // detail. The reason object is attached only when the status message names the "no
                // services configured" case.
                WDUtil.fillAuditDetails(backupScheduleDetails.getOrDefault("BACKUP_SCHEDULE_NAME", "") + " (" + backupScheduleDetails.getOrDefault("ACCOUNT_NAME", "") + ")", enable ? 117 : 118,
                        result.isSuccessful() ? 1 : 0, (result.isSuccessful() || !result.getStatusMessage().contains("rmp.workdrive.backup.enable.no_services_configured")) ? null :
                                new JSONObject().put("rmp.exchange.configuration.reason", "rmp.workdrive.audit.enable_team.failed_no_services_configured"));
            }
            result.writeResponse(response, "rmp.mail.common.operation_failed");
        }
        return null;
    }

    /**
     * Fetches a backup schedule details given backup id
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return null; the WDResponse is written to the response
     */
    public ActionForward getBackupScheduleDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse();
        try {
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            result = WDBackupConfigurationServer.getBackupScheduleDetails(scheduleParams.getLong("BACKUP_ID"));
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            result.writeResponse(response, "rmp.gsuite.backup.failed_to_fetch_backup_schedules");
        }
        return null;
    }

    /**
     * Checks if any enumerations are currently running for a given account
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return null; writes a map - As a JSONObject - to the response.
     * HAS_RUNNING_ENUMERATIONS - Whether the account is enumerating currently.
     * FAILED - If error was encountered while fetching the enumeration status.
     */
    public ActionForward isEnumerationInProgress(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse();
        try {
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // A missing or non-numeric ACCOUNT_ID throws, and the catch below marks the response
            // failed.
            result.put("HAS_RUNNING_ENUMERATIONS", WDAccountUtil.hasRunningEnumerations(scheduleParams.getLong("ACCOUNT_ID")));
            result.success();
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
            result.failed();
        } finally {
            // The catch block above calls result.failed() before the response is written, so the
            // FAILED flag is set when an error occurs.
            result.writeResponse(response, "failed to get Enumeration status");
        }
        return null;
    }

    /**
     * Deletes a backup schedule
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return null; the WDResponse is written to the response
     */
    public ActionForward deleteBackupSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse();
        try {
            result.demoCheck();
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // If DELETE_BACKUP is absent, optBoolean returns false.
            result = WDBackupConfigurationServer.deleteBackupSchedule(scheduleParams.getLong("BACKUP_ID"), scheduleParams.optBoolean("DELETE_BACKUP"));
        } catch (WDResponse.DisabledInDemoException e) {
            //Do nothing
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            // The delete reply is written only when the result carries an ACCOUNT_ID. A demo block
            // or an exception leaves the fresh result without one, and then nothing is written to
            // the response and no audit entry is made.
            if (new Long(result.optLong("ACCOUNT_ID", -1)).compareTo(-1L) != 0) {
                WDUtil.fillAuditDetails((result.optString("BACKUP_SCHEDULE_NAME") + " (" + WDAccountUtil.getAccountNameForUI(result.optLong("ACCOUNT_ID")) + ")"), 116, result);
                result.writeResponse(response, "rmp.mail.common.operation_failed");
            }
        }
        return null;
    }

    /**
     * Fetches backup schedules
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return null; the WDResponse is written to the response
     */
    public ActionForward getBackupSchedules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse();
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            result = WDBackupConfigurationServer.getBackupSchedules(params);
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            result.writeResponse(response, "rmp.gsuite.backup.failed_to_fetch_backup_schedules");
        }
        return null;
    }

    /**
     * Backup now
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return null; the WDResponse is written to the response
     */
    public ActionForward backupNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse();
        try {
            result.demoCheck();
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            HttpSession session = request.getSession();
            // If LOGIN_NAME is missing from the session this throws. The outer catch logs it and
            // the generic error is written.
            String loginName = session.getAttribute("LOGIN_NAME").toString();
            try {
                // This inner catch only logs, so a missing schedule row or a null SCHEDULE_ID
                // leaves result in its initial state. The outer finally still writes that result,
                // using the generic error key.
                DataObject dataObject = WDBackupUtil.getBackupScheduleObject(params.getLong("BACKUP_ID"));
                Row backupRow = dataObject.getFirstRow("RMPWDBackupSchedules");
                int scheduleStatus = WDBackupScheduler.getEnableDisableScheduleStatus((Long) backupRow.get("SCHEDULE_ID"));
                // A backup is only triggered when the schedule status is exactly 3. Any other
                // status is reported as a trigger failure, before interrupted updates or the
                // running queue are checked.
                if (scheduleStatus != 3) {
                    result.failed("rmp.exchange.backupsettings.backup_trigger_failed");
                } else if (WDUtil.hasInterruptedUpdatesCompleted()) {
                    // When the running queue is full, the request is rejected outright instead of
                    // waiting.
                    if (!WDBackupConfigurationServer.isRunningQueueFull()) {
                        WDBackupConfigurationServer.backupNow(params.getLong("BACKUP_ID"), loginName, GeneralUtil.getSessionId(request));
                        result.success("rmp.o365.backup.backup_initiated_successfully");
                    } else {
                        result.failed("rmp.workdrive.backup.settings.initiate_backup_failed_error_msg");
                    }
                } else {
                    result.failed("rmp.gsuite.backup.busy_updating_interrupted_operations");
                }
            } catch (Exception e) {
                WDUtil.getLogger().logExceptionStackTrace(e);
            }
        } catch (WDResponse.DisabledInDemoException e) {
            //Do nothing
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            result.writeResponse(response, "rmp.mail.common.operation_failed");
        }
        return null;
    }

    /**
     * Fetches the configured users
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return null; the WDResponse is written to the response
     */
    public ActionForward getConfiguredUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse();
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            result = WDBackupConfigurationServer.getConfiguredUsers(params);
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            result.writeResponse(response, "rmp.gsuite.configuration.failed_to_fetch_users_and_team_drives");
        }
        return null;
    }

    /**
     * Fetches folders for the tree view. Unlike the other handlers, no error message key is passed
     * when the response is written.
     */
    public ActionForward getFoldersForTreeView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse();
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            result = WDBackupConfigurationServer.getFoldersForTreeView(params);
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            result.writeResponse(response);
        }
        return null;
    }

    /**
     * Fetches Backup Reports
     *
     * @param mapping
     * @param form
     * @param req
     * @param resp
     * @return null; the summary and the backup steps with their count are written to the response
     */
    public ActionForward getBackupSteps(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse resp) {
        WDResponse response = new WDResponse();
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            // searchQuery gets a second decoding pass on top of the one applied to the whole "req"
            // value.
            GeneralUtil.decodeJsonValues(params, "searchQuery");
            WDResponse innerResponse = WDBackupUtil.getBackupSteps(params, true);
            // On failure the inner response is dropped and an empty result is written. Neither
            // summary nor steps is present then.
            if (innerResponse.isSuccessful()) {
                response.put("summary", innerResponse.get("summary"));
                JSONObject stepsData = new JSONObject().put("backupsteps", innerResponse.get("backupsteps")).put("count", innerResponse.get("count"));
                response.put("steps", stepsData);
            }
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            response.writeResponse(resp);
        }
        return null;
    }

    public ActionForward getBackupStepsWithFilter(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse resp) {
        WDResponse response = new WDResponse();
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            // This does the same fetch as getBackupSteps, but puts the steps and STEPS_COUNT at
            // the top level instead of nesting them under "steps".
            GeneralUtil.decodeJsonValues(params, "searchQuery");
            WDResponse innerResponse = WDBackupUtil.getBackupSteps(params, true);
            if (innerResponse.isSuccessful()) {
                response.put("steps", innerResponse.get("backupsteps"));
                response.put("STEPS_COUNT", innerResponse.get("count"));
            }
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            response.writeResponse(resp);
        }
        return null;
    }

    /**
     * Get secret key of a particular backup schedule
     *
     * @param mapping
     * @param form
     * @param req
     * @param resp
     * @return null; a JSON object with Secret Key is written to the response
     */
    public ActionForward getSecretKey(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse resp) {
        // No WDResponse and no demo check here. The key is printed directly as {"secretKey": ...}.
        // On an exception nothing is written after the content type, so the caller gets an empty
        // body.
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            resp.getWriter().print(new JSONObject().put("secretKey", WDBackupConfigurationServer.getSecretKey(scheduleParams.getLong("BACKUP_ID"))));
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        }
        return null;
    }

    /**
     * Stops currently running backup job.
     *
     * @param mapping
     * @param form
     * @param req
     * @param resp
     * @return null; SUCCESS or FAILED from WDResponse is written to the response
     */
    public ActionForward stopBackup(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse resp) {
        WDResponse result = new WDResponse();
        long backupId = 0;
        try {
            result.demoCheck();
            JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            backupId = params.getLong("BACKUP_ID");
            result = WDBackupConfigurationServer.stopBackup(backupId);
        } catch (WDResponse.DisabledInDemoException e) {
            //Do nothing
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            // backupId stays 0 when the demo check or parsing fails. The audit lookup then runs
            // with 0, and whatever getBackupScheduleDetails returns for it is used, with blank
            // parts when the map lacks the keys.
            HashMap<String, Object> backupScheduleDetails = WDBackupUtil.getBackupScheduleDetails(backupId);
            WDUtil.fillAuditDetails(backupScheduleDetails.getOrDefault("BACKUP_SCHEDULE_NAME", "") + " (" + backupScheduleDetails.getOrDefault("ACCOUNT_NAME", "") + ")", 124, result);
            result.writeResponse(resp, "rmp.mail.common.operation_failed");
        }
        return null;
    }

}
