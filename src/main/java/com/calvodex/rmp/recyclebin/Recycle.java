/*
 * Starts a recycle (restore) of deleted objects from a POST. Only doPost reaches processRequest.
 * The "req" JSON holds a "data" array of entries, an optional "parentGuid", the domain id "d" and
 * optional alternate credentials. After the domain status check, it resolves the login name and
 * builds an OperationInfo of type Recycle. It hands everything to a RecoveryInitiator and writes
 * back the operation id.
 */
package com.calvodex.rmp.recyclebin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.recovery.RecoveryInitiator;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recycle extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json;charset=utf-8");
        try {
            // Unlike the list servlet, "req" is parsed as given, with no URL decoding.
            JSONObject jsonObjInput = new JSONObject(request.getParameter("req"));
            JSONArray recycleData = new JSONArray(jsonObjInput.get("data").toString());
            // Each entry holds the object type at index 1. With a parent GUID, entries other than
            // DNS node, DNS zone, site and group policy get false and that GUID appended, so ["g",
            // t] becomes ["g", t, false, "p"].
            if (jsonObjInput.has("parentGuid")) {
                JSONArray parentGuidArray = new JSONArray(jsonObjInput.get("parentGuid").toString());
                // Only the first GUID of the array is used for every entry.
                String parentGuid = parentGuidArray.getString(0);
                for (int i = 0; i < recycleData.length(); i++) {
                    JSONArray tempRecycleData = recycleData.getJSONArray(i);
                    Long objectType = tempRecycleData.getLong(1);
                    ObjectType objType = ObjectType.parse(objectType);
                    if (objType != ObjectType.DnsNode && objType != ObjectType.DnsZone && objType != ObjectType.Site && objType != ObjectType.GroupPolicy) {
                        tempRecycleData.put(false);
                        tempRecycleData.put(parentGuid);
                    }
                }
            }
            long domainId = jsonObjInput.getLong("d");
            // A domain whose status is 0 gets {"status":0}, and no recovery is started.
            if (DomainSettings.getDomainStatus(domainId) == 0) {
                JSONObject responseData = new JSONObject();
                responseData.put("status", 0);
                response.getWriter().println(responseData);
                return;
            }
            HttpSession session = request.getSession();
            String loginName = null;
            // The session key for the login name depends on the integration mode. When the
            // integrated session has no "username", the request's principal name is used.
            if (GeneralUtil.isRMPIntegratedToADMP()) {
                loginName = (String) session.getAttribute("username");
                if (loginName == null) {
                    loginName = request.getUserPrincipal().getName();
                }
            } else {
                loginName = (String) session.getAttribute("LOGIN_NAME");
            }
            OperationInfo recoveryOperationInfo = new OperationInfo(domainId, OperationType.Recycle, loginName, StatusId.InitiatingRestore.value, -1l);
            Credential credential = AuthUtil.getUserCredential();
            // Client IP and the logged-in user's domain are recorded only when a credential is
            // available.
            if (credential != null) {
                recoveryOperationInfo.clientIp = credential.getHostName();
                recoveryOperationInfo.loggedInUserDomainName = credential.getDomainName();
            }
            JSONObject credsToBeImpersonated = new JSONObject();
            // Alternate credentials are read only when "useDefaultCreds" is present and false.
            // Missing "admin" or "password" keys then throw, and no response is written. Otherwise
            // an empty object is passed on.
            if (jsonObjInput.has("useDefaultCreds") && !jsonObjInput.getBoolean("useDefaultCreds")) {
                credsToBeImpersonated.put("USER_DISTINGUISHED_NAME", jsonObjInput.getString("admin"));
                credsToBeImpersonated.put("PASSWORD", jsonObjInput.getString("password"));
                credsToBeImpersonated.put("DOMAIN_NAME", RMPDomainHandler.getDomainDetailsById(domainId).get("DOMAIN_NAME").toString());
                credsToBeImpersonated = RMPDomainHandler.getdomainNameByDNname(credsToBeImpersonated);
            }
            RecoveryInitiator initiator = new RecoveryInitiator(domainId, "test", recycleData, recoveryOperationInfo, credsToBeImpersonated);
            initiator.StartRecovery();
            // The body is recoveryOperationInfo.operationId as it stands after StartRecovery
            // returns.
            response.getWriter().println(recoveryOperationInfo.operationId);
        } catch (Exception e) {
            // Any failure is only logged, so the client receives an empty body.
            Logger.getLogger(Recycle.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }
}
