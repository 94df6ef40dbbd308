/*
 * Struts dispatch endpoints for delegation roles. Each method parses a JSON request from the "req"
 * parameter, passes it to HDTRoleHandler and writes the JSON reply straight to the response,
 * returning null so that no forward is followed. The read methods only log a failure. The write
 * methods set an sSTATUS or eSTATUS key, record an audit entry from that status and, when the
 * product is integrated, queue a subscriber sync on one shared background thread.
 */
package com.calvodex.rmp.delegation;

import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class HDTRolesAction extends DispatchAction {

    /**
     * A single-thread pool shared by every instance and request, so queued syncs run one after
     * another in the order they were submitted; nothing here ever shuts it down.
     */
    private static ExecutorService dbSyncThread=null;

    public ActionForward getSettings(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            // Unlike createRole, this URL-decodes the parameter before parsing. A missing "req"
            // fails here, and the exception is only logged, which leaves the body empty.
            JSONObject inputJsonObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
            JSONObject retVal = HDTRoleHandler.getRoleDetails(inputJsonObject);
            response.getWriter().print(retVal.toString());

        } catch (Exception ex) {
            LogWriter.general.severe("Exception in getSettings : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward getRoleSettings(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
        JSONObject dataModel = new JSONObject();
        try{
            response.setContentType("application/json;charset=utf-8");
            dataModel.put("DATA_MODEL",HDTRoleHandler.getRoleSettings());
            response.getWriter().print(dataModel.toString());
        } catch (Exception exception){
            LogWriter.general.severe("Exception in getRoleSettings : " + LogWriter.getStackTrace(exception));
        }
        return null;
    }

    public ActionForward createRole(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject roleDetails = null;
        JSONObject status = new JSONObject();
        // Audit activity type: 75 for a new role, changed to 76 below when the input carries a
        // ROLE_ID; deleteRole passes 77.
        int activityType=75;
        // Stays empty if parsing fails before ROLE_NAME is read, so the audit entry then has a
        // blank name.
        String roleName="";
        String sStatus = "rmp.delegation.role_added_successfully";
        try{
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            roleDetails = inputJSONObject.getJSONObject("ROLE_DETAILS");
            // Set on both create and update, as a decimal string of epoch milliseconds.
            roleDetails.put("CREATION_TIME", String.valueOf(System.currentTimeMillis()));
            roleName=roleDetails.get("ROLE_NAME").toString();
            if (roleDetails.has("ROLE_ID")){
                // The return value is ignored, so only an exception thrown by this call stops the
                // save.
                HDTRoleHandler.assertNotReadOnlyRole(roleDetails.getLong("ROLE_ID"));
                activityType=76;
                sStatus = "rmp.delegation.role_saved_successfully";
            }else{
                // Also unchecked: only a thrown exception stops a duplicate name before
                // createOrUpdateRole runs.
                HDTRoleHandler.isRoleNamePresent(roleDetails.getString("ROLE_NAME"));
            }
            HDTRoleHandler.createOrUpdateRole(roleDetails);
            status.put("sSTATUS",sStatus);
            // sSTATUS is already set at this point, so a failure while queuing the sync also adds
            // eSTATUS; the audit then records Success with a Reason.
            if(CommonUtil.isProductIntegrated()) syncTechnicianDetails();
        } catch (Exception ex){
            LogWriter.general.severe("Exception in createRole : " + LogWriter.getStackTrace(ex));
            status.put("eSTATUS", ex.getMessage());
        }
        // Runs after the catch so that failed attempts are audited too. The result is Success only
        // when sSTATUS exists, and the Reason object is built only from an eSTATUS message,
        // otherwise it is null.
        HDTRoleHandler.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS,roleName,activityType,status.has("sSTATUS")?"Success":"Failed",status.has("eSTATUS")? new JSONObject().put("Reason",status.get("eSTATUS")):null);
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().print(status.toString());
        return null;
    }

    public ActionForward editRole(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
        try{
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
            Long roleId = inputJSONObject.getLong("ROLE_ID");
            JSONObject roleDetails = HDTRoleHandler.getRoleSettings(roleId);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(roleDetails.toString());
        } catch(Exception ex){
            LogWriter.general.severe("Exception in editRole : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward deleteRole(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        String roleName="";
        try {
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            // Only ROLE_NAME goes through decodeJsonValues; the rest of "req" is parsed as sent.
            GeneralUtil.decodeJsonValues(inputJSONObject,"ROLE_NAME");
            Long roleId = inputJSONObject.getLong("ROLE_ID");
            roleName=inputJSONObject.get("ROLE_NAME").toString();
            // Here the result decides whether the delete runs: if it returns false without
            // throwing, neither key is set, the reply is "{}" and the audit records Failed with no
            // reason.
            if (HDTRoleHandler.assertNotReadOnlyRole(roleId)) {
                HDTRoleHandler.deleteRole(roleId);
                status.put("sSTATUS", "rmp.delegation.role_deleted_successfully");
                if(CommonUtil.isProductIntegrated()) syncTechnicianDetails();
            }
        }
        catch (Exception e) {
            LogWriter.general.severe("Exception in HDTRolesAction.deleteRole : " + LogWriter.getStackTrace(e));
            status.put("eSTATUS", e.getMessage());
        }
        HDTRoleHandler.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS,roleName,77,status.has("sSTATUS")?"Success":"Failed",status.has("eSTATUS")? new JSONObject().put("Reason",status.get("eSTATUS")):null);
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().print(status.toString());
        return null;
    }

      private static void syncTechnicianDetails(){
        if(dbSyncThread==null) dbSyncThread = Executors.newFixedThreadPool(1);
        dbSyncThread.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool thread after the request has returned, so a failure is only
                // logged and never reaches the caller.
                try{ DBSynchronizer.syncWithSubscribers();  }
                catch (Exception e) {LogWriter.general.severe("Exception during technician sync: "+e);  }
            }
        });
    }
}
