/*
 * Struts dispatch handlers for backup schedules, backup runs, automation settings and backup step
 * and warning listings, with each public method answering one dispatched request. Each handler
 * parses a JSON "req" parameter, calls GBackupConfigurationServer, GBackupUtil or GAccountUtil,
 * and writes a GResponse from a finally block, so a reply is sent even when parsing or the call
 * throws. Most state-changing handlers call demoCheck first and, in finally, record an audit entry
 * through ADMPAuditHandler when integrated with ADMP, or through GUtil.fillAuditDetails otherwise.
 * Every handler returns null because the response body is written directly; no state is kept
 * between calls.
 */
package com.calvodex.rmp.gsuite.backupconfiguration;

import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.ADMPAuditHandler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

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
 * Struts dispatch action handling G Suite backup schedule requests: creating, editing, deleting,
 * triggering, stopping and enabling/disabling schedules, and fetching backup details.
 */
public class GBackupConfigurationClient extends DispatchAction {
    

    /**
     * Creates a schedule, or updates one when the request carries BACKUP_ID. params starts as an
     * empty object so the audit in finally can still run if parsing fails: optLong then gives 0
     * and optString gives "", and editOperation stays false.
     */
    public ActionForward createBackupSchedule( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();
        JSONObject params = new JSONObject();
        boolean editOperation = false;
        try {
            // If this throws DisabledInDemoException, the empty catch below leaves result
            // untouched, and the finally block still audits and writes it.
            result.demoCheck();

            // Unlike most handlers here, "req" is parsed without URL-decoding the whole string;
            // only the fields named on the next line are decoded.
            params = new JSONObject( request.getParameter( "req" ) );

            GeneralUtil.decodeJsonValues( params, "BACKUP_SCHEDULE_NAME", "SECRET_KEY" );

            // Only the presence of the key decides the branch; its value is not checked here.
            editOperation = params.has( "BACKUP_ID" );

            // The server call receives the caller's session id inside params, alongside the
            // request fields.
            params.put( "SESSION_ID", GeneralUtil.getSessionId( request ) );

            result = editOperation ? GBackupConfigurationServer.updateBackupSchedule( params ) : GBackupConfigurationServer.createBackupSchedule( params );
        }
        catch ( GResponse.DisabledInDemoException e ) {
            // No action required
        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            if ( GeneralUtil.isRMPIntegratedToADMP() ) {
                // Action code 87 marks an edit and 86 a create; the label is the schedule name
                // followed by the account's display name in brackets, e.g. "Daily (Sales)".
                ADMPAuditHandler.updateADMPGoogleAudit( 100041L, ADMPAuditHandler.getLoginName( request ), GAccountUtil.getAccountName( params.optLong( "ACCOUNT_ID" ) ), editOperation ? 87 : 86, result, params.optString( "BACKUP_SCHEDULE_NAME" ) + " (" + GAccountUtil.getAccountNameForUI( params.optLong( "ACCOUNT_ID" ) ) + ")" );
            }
            else {
                GUtil.fillAuditDetails( params.optString( "BACKUP_SCHEDULE_NAME" ) + " (" + GAccountUtil.getAccountNameForUI( params.optLong( "ACCOUNT_ID" ) ) + ")", editOperation ? 87 : 86, result );
            }
			
            // The fallback message key follows editOperation, so a parse failure before
            // editOperation is set reports the create error.
            result.writeResponse( response, editOperation ? "rmp.o365.backup.update_schedule_error" : "rmp.o365.backup.create_schedule_error" );
        }

        return null;
    }

    /**
     * Returns one schedule's details; a missing BACKUP_ID makes getLong throw, which is logged,
     * and the empty result is written with the fetch-failure key.
     */
    public ActionForward getBackupScheduleDetails( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();

        try {
            JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );

            result = GBackupConfigurationServer.getBackupScheduleDetails( params.getLong( "BACKUP_ID" ) );
        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            result.writeResponse( response, "rmp.gsuite.backup.failed_to_fetch_backup_schedules" );
        }

        return null;
    }

    /**
     * Deletes a schedule; params is scoped to the try block, so the audit label reads the schedule
     * name and account id from the server's result instead. If the call never returns, those reads
     * give "" and 0.
     */
    public ActionForward deleteBackupSchedule( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();
        try {
            result.demoCheck();

            JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );

            // DELETE_BACKUP defaults to false when absent.
            result = GBackupConfigurationServer.deleteBackupSchedule( params.getLong( "BACKUP_ID" ), params.optBoolean( "DELETE_BACKUP" ) );
        }
        catch ( GResponse.DisabledInDemoException e ) {
            // No action required
        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            if ( GeneralUtil.isRMPIntegratedToADMP() ) {
                ADMPAuditHandler.updateADMPGoogleAudit( 100041L, ADMPAuditHandler.getLoginName( request ), GAccountUtil.getAccountName( result.optLong( "ACCOUNT_ID" ) ), 88, result, result.optString( "BACKUP_SCHEDULE_NAME" ) + " (" + GAccountUtil.getAccountNameForUI( result.optLong( "ACCOUNT_ID" ) ) + ")" );
                // The running audit details receive the same name-and-account label in both
                // branches.
                RMPAuditHandler.updateRunningAuditDetails( result.optString( "BACKUP_SCHEDULE_NAME" ) + " (" + GAccountUtil.getAccountNameForUI( result.optLong( "ACCOUNT_ID" ) ) + ")" );
            } 
            else {
                GUtil.fillAuditDetails( result.optString( "BACKUP_SCHEDULE_NAME" ) + " (" + GAccountUtil.getAccountNameForUI( result.optLong( "ACCOUNT_ID" ) ) + ")", 88, result );
                RMPAuditHandler.updateRunningAuditDetails( result.optString( "BACKUP_SCHEDULE_NAME" ) + " (" + GAccountUtil.getAccountNameForUI( result.optLong( "ACCOUNT_ID" ) ) + ")" );
            }
            
            result.writeResponse( response, "rmp.mail.common.operation_failed" );
        }
        return null;
    }

    /**
     * Lists an account's schedules; INCLUDE_DELETED defaults to false when absent, and
     * "BACKUP_SCHEDULE_NAME" is passed as the third argument.
     */
    public ActionForward getAllBackupSchedules( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();
        try {
            JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );

            result = GBackupConfigurationServer.getAllBackupSchedules( params.getLong( "ACCOUNT_ID" ), params.optBoolean( "INCLUDE_DELETED" ), "BACKUP_SCHEDULE_NAME" );
        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            result.writeResponse( response, "rmp.gsuite.backup.failed_to_fetch_backup_schedules" );
        }

        return null;
    }

    public ActionForward getBackupSchedules( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();
        try {
            JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );

            // The whole decoded request object is handed to the server, so any filtering keys it
            // reads come straight from the client.
            result = GBackupConfigurationServer.getBackupSchedules( params );
        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            result.writeResponse( response, "rmp.gsuite.backup.failed_to_fetch_backup_schedules" );
        }

        return null;
    }

    public ActionForward getConfiguredUsers( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();
        try {
            JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );

            // As with getBackupSchedules, the decoded request is passed through unchanged.
            result = GBackupConfigurationServer.getConfiguredUsers( params );
        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            result.writeResponse( response, "rmp.gsuite.configuration.failed_to_fetch_users_and_team_drives" );
        }

        return null;
    }

    /**
     * Starts a backup run only after two checks, in order: interrupted updates must have finished,
     * then the running queue must have room. Each failed check sets its own failure message, and
     * no audit entry is written.
     */
    public ActionForward triggerBackup( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();
        try {
            result.demoCheck();

            JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );

            if ( GUtil.hasInterruptedUpdatesCompleted() ) {
                if ( !GBackupConfigurationServer.isRunningQueueFull() ) {
                    // getSession() with no arguments creates a session when none exists, so the
                    // attribute lookup below does not run against a null session.
                    HttpSession session = request.getSession( );
                    String loginName = null;
                    
                    if(GeneralUtil.isRMPIntegratedToADMP()){
                        // In ADMP mode the login name comes from the "username" session attribute,
                        // falling back to the request principal's name when the attribute is
                        // absent.
                        loginName = ( String ) session.getAttribute( "username" ); 
                        if (loginName == null) {
                            loginName = request.getUserPrincipal( ).getName( );
                        }
                        
                    } else {
                        loginName = GeneralUtil.getLoggedInUser(request);

                    }
                    
                    // The triggering user and session id are passed along with the backup id.
                    GBackupConfigurationServer.triggerBackup( params.getLong( "BACKUP_ID" ),loginName,GeneralUtil.getSessionId( request ));

                    // Success is reported from this handler once triggerBackup returns; the
                    // server's own return value is not used.
                    result.success( "rmp.o365.backup.backup_initiated_successfully" );
                }
                else {
                    result.failed( "Failed to initate backup, wait till other backups are completed" );
                }
            }
            else {
                result.failed( "rmp.gsuite.backup.busy_updating_interrupted_operations" );
            }
        }
        catch ( GResponse.DisabledInDemoException e ) {
            // No action required
        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            result.writeResponse( response, "rmp.mail.common.operation_failed" );
        }

        return null;
    }

    /**
     * Stops a running backup. backupId lives outside the try block so the audit in finally can
     * look up the schedule; it stays 0 if the demo check or parsing fails.
     */
    public ActionForward stopBackup( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();

        long backupId = 0;
        try {
            result.demoCheck();

            JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );

            backupId = params.getLong( "BACKUP_ID" );

            result = GBackupConfigurationServer.stopBackup( backupId);
        }
        catch ( GResponse.DisabledInDemoException e ) {
            // No action required
        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            // getOrDefault turns missing name or account fields into "", so the label can degrade
            // to " ()" without throwing.
            HashMap<String, Object> backupScheduleDetails = GBackupUtil.getBackupScheduleDetails( backupId );
            if ( GeneralUtil.isRMPIntegratedToADMP() ) {
                // In ADMP mode the account id is looked up from the backup id instead of being
                // read from the request.
                long accountId = ADMPAuditHandler.getAccountIdBackup( backupId );
                
                ADMPAuditHandler.updateADMPGoogleAudit( 100041L, ADMPAuditHandler.getLoginName( request ), GAccountUtil.getAccountName( accountId ), 92, result, backupScheduleDetails.getOrDefault( "BACKUP_SCHEDULE_NAME", "" ) + " (" + backupScheduleDetails.getOrDefault( "ACCOUNT_NAME", "" ) + ")" );
            } 
            else {
                GUtil.fillAuditDetails( backupScheduleDetails.getOrDefault( "BACKUP_SCHEDULE_NAME", "" ) + " (" + backupScheduleDetails.getOrDefault( "ACCOUNT_NAME", "" ) + ")", 92, result );
            }
            
            result.writeResponse( response, "rmp.mail.common.operation_failed" );
        }

        return null;
    } 


    /**
     * Enables or disables a schedule. enable is a boxed Boolean left null until the request is
     * parsed, so the finally block audits only when parsing reached the ENABLE read.
     */
    public ActionForward enableDisableSchedule( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();
        Boolean enable = null;
        long backupId = 0;
        try {
            result.demoCheck();

            JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );

            // optBoolean returns false when ENABLE is missing, so an absent flag disables the
            // schedule.
            enable = params.optBoolean( "ENABLE" );
            // If BACKUP_ID is missing, enable is already set but backupId stays 0, so the audit
            // still runs with details looked up for id 0.
            backupId  = params.getLong( "BACKUP_ID" );

            result = GBackupConfigurationServer.enableDisableSchedule( backupId , enable );
        }
        catch ( GResponse.DisabledInDemoException e ) {
            // No action required
        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            if ( enable != null ) {
                HashMap<String, Object> backupScheduleDetails = GBackupUtil.getBackupScheduleDetails( backupId );
                if ( GeneralUtil.isRMPIntegratedToADMP() ) {
                    long accountId = ADMPAuditHandler.getAccountIdBackup( backupId );
                    
                    // Action code 89 records an enable and 90 a disable, using the same
                    // name-and-account label as stopBackup.
                    ADMPAuditHandler.updateADMPGoogleAudit( 100041L, ADMPAuditHandler.getLoginName( request ), GAccountUtil.getAccountName( accountId ), enable ? 89 : 90, result, backupScheduleDetails.getOrDefault( "BACKUP_SCHEDULE_NAME", "" ) + " (" + backupScheduleDetails.getOrDefault( "ACCOUNT_NAME", "" ) + ")" );
                } 
                else {
                    GUtil.fillAuditDetails( backupScheduleDetails.getOrDefault( "BACKUP_SCHEDULE_NAME", "" ) + " (" + backupScheduleDetails.getOrDefault( "ACCOUNT_NAME", "" ) + ")", enable.booleanValue() ? 89 : 90, result );
                }
            }
            
            result.writeResponse( response, "rmp.mail.common.operation_failed" );
        }

        return null;
    }

    /**
     * Reads an account's automation settings; a missing ACCOUNT_ID throws and is logged, and the
     * empty result is written with the fetch-failure key.
     */
    public ActionForward getAutomationSettings( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();
        try {
            JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );

            result = GBackupConfigurationServer.getAutomationSettings( params.getLong( "ACCOUNT_ID" ) );
        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            result.writeResponse( response, "rmp.gsuite.backup.failed_to_fetch_automation_settings" );
        }

        return null;
    }

    /**
     * Updates an account's backup automation settings. accountId is kept outside the try block for
     * the audit and stays 0 if parsing fails.
     */
    public ActionForward updateAutomationSettings( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();
        long accountId = 0;
        try {
            result.demoCheck();

            // As in createBackupSchedule, "req" is parsed without URL-decoding.
            JSONObject params = new JSONObject( request.getParameter( "req" ) );
            accountId = params.getLong( "ACCOUNT_ID" );

            // BACKUP_ID is optional and becomes null when absent, while REMOVE_DELETED_USERS is
            // required: getBoolean throws if it is missing or not a boolean.
            result = GAccountUtil.updateBackupAutomationSettings( accountId, params.has( "BACKUP_ID" ) ? Long.valueOf( params.getLong( "BACKUP_ID" ) ) : null, params.getBoolean( "REMOVE_DELETED_USERS" ) );
        }
        catch ( GResponse.DisabledInDemoException e ) {
            // No action required
        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            if ( GeneralUtil.isRMPIntegratedToADMP() ) {
                // Action code 94; the ADMP branch passes no label, while the other branch uses the
                // account's display name.
                ADMPAuditHandler.updateADMPGoogleAudit( 100041L, ADMPAuditHandler.getLoginName( request ), GAccountUtil.getAccountName( accountId ), 94, result );
            }
            else {
                GUtil.fillAuditDetails( GAccountUtil.getAccountNameForUI( accountId ), 94, result );
            }
            // No fallback message key is given here, unlike most handlers in this class.
            result.writeResponse( response );
        }

        return null;
    }

    /**
     * Returns a summary plus the step list for a backup, with searchQuery decoded before the
     * lookup. If the lookup reports failure, the fresh empty result is written as is.
     */
    public ActionForward getBackupSteps( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();
        try {
            JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );

            GeneralUtil.decodeJsonValues( params, "searchQuery" );

            GResponse stepsData = GBackupUtil.getBackupSteps( params, true );
            if ( stepsData.isSuccessful() ) {
                result.put( "summary", stepsData.get( "summary" ) );
                // The steps are nested as an object holding "backupsteps" and "count", next to the
                // top-level "summary".
                result.put( "steps", new JSONObject( ).put( "backupsteps", stepsData.get( "backupsteps" ) ).put( "count", stepsData.get( "count" ) ) );
            }

        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            result.writeResponse( response );
        }
        return null;
    }
    
    /**
     * Same lookup as getBackupSteps, but writes a flat shape with "steps" and "STEPS_COUNT" and no
     * summary.
     */
    public ActionForward getBackupStepsWithFilter( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();
        try {
            JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );

            GeneralUtil.decodeJsonValues( params, "searchQuery" );

            GResponse stepsData = GBackupUtil.getBackupSteps( params, true );
            if ( stepsData.isSuccessful() ) {
                result.put( "steps", stepsData.get( "backupsteps" ) );
                result.put( "STEPS_COUNT", stepsData.get( "count" ) );
            }

        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            result.writeResponse( response );
        }
        return null;
    }

    /**
     * Returns backup warnings using filters taken from the decoded request.
     */
    public ActionForward getBackupWarnings( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();
        try {
            JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );

            result = GBackupUtil.getBackupWarnings( params );
        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            result.writeResponse( response, "rmp.mail.common.operation_failed" );
        }
        return null;
    }

    /**
     * Removes files from retry as the request specifies; it is blocked in demo mode and writes no
     * audit entry.
     */
    public ActionForward removeFilesFromRetry( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        GResponse result = new GResponse();
        try {
            result.demoCheck();

            JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );

            result = GBackupUtil.removeFilesFromRetry( params );
        }
        catch ( GResponse.DisabledInDemoException e ) {
            // No action required
        }
        catch ( Exception e ) {
            GUtil.getLogger().logExceptionStackTrace( e );
        }
        finally {
            result.writeResponse( response, "rmp.mail.common.operation_failed" );
        }
        return null;
    }

}
