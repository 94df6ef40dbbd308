/*
 * Request handler for tenant setup. Generic stage processing comes from processRequest in the
 * parent class, and the overrides here supply the tenant-specific database work. GET and POST both
 * write the resulting JSON as the response text; GET can first rewrite the consent URL for a given
 * application id. The duplicate check and status updates operate on the
 * RMPO365AccountConfiguration table, matched by its O365_ACCOUNT column. Adding the app and the
 * service account report "SUCCESS" without doing anything; adding the tenant is delegated to
 * TenantConfigUtil.
 */
package com.calvodex.rmp.office365.configuration.modernauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tenants.TenantConfigUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TenantConfiguration extends AbstractAADConfigurationHandler {

    /**
     * The consent URL is rewritten only when the getConsentURL parameter is present and the
     * details carry a CONSENT_URL. The rewrite edits details in place, so the written response
     * includes it. Any failure while writing is only logged, including details being null.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        JSONObject details = super.processRequest(request, response);
        if(request.getParameter("getConsentURL") != null && details != null && details.has("CONSENT_URL")) {
            getModifiedConsentURL(request, details);
        }
        try {
            CommonUtil.setResponseText(response, details.toString());
        }catch (Exception ex){
            LogWriter.office365.info("TenantConfiguration:doGet "+ex);
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject details = super.processRequest(request, response);
        try {
            CommonUtil.setResponseText(response, details.toString());
        }catch (Exception ex){
            LogWriter.office365.info("TenantConfiguration:doPost "+ex);
        }
    }


    @Override
    protected boolean checkForDuplicateTenant(JSONObject details) {
        boolean isDuplicate = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration","O365_ACCOUNT"),details.optString("TENANT",null),QueryConstants.EQUAL,false);
            DataObject dObj = CommonUtil.getPersistenceLite().get("RMPO365AccountConfiguration",criteria);
            if(!dObj.isEmpty())
            {
               isDuplicate = true;
            }
        } catch (DataAccessException ex) {
            LogWriter.office365.info("checkForDuplicateTenant "+ex);
        }
        return isDuplicate;
    }

    @Override
    protected String addAADApp(String tenant,JSONObject processDetails) {
        return "SUCCESS";
    }

    @Override
    protected String addServiceAccount(String tenant, JSONObject processDetails) {
        return "SUCCESS";
    }

    @Override
    protected void processCustomStage(String stage, JSONObject instDetails, HttpServletRequest request) {

    }

    @Override
    protected String addTenant(JSONObject processDetails) {
        try {
            String status = TenantConfigUtil.addTenantAndApp(processDetails);
            return status;
        }catch (Exception ex){
            LogWriter.office365.info(""+ex);
            return "aad.tenant.config.status.failed";
        }
    }

    @Override
    public void updateAppAdminConsentStatus(String tenantName,String appId,String status){
        updateAppAdminConsentStatus(tenantName,appId,status,"AFFECT_ALL");
    }

    @Override
    public void updateAppAdminConsentStatus(String tenantName, String appId, String status,String processTag) {

        try{
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("RMPO365AccountConfiguration");
            updateQuery.setUpdateColumn("AZURE_AD_APP_STATUS",status);
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration","O365_ACCOUNT"),tenantName,QueryConstants.EQUAL,false);
            // Only "AFFECT_ONLY_UPDATE_STATUS" narrows the update to rows whose current status
            // contains "UPDATE". Every other tag, including "AFFECT_ALL", keeps the tenant-only
            // criteria.
            switch (processTag){
                case "AFFECT_ONLY_UPDATE_STATUS" : {
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration","AZURE_AD_APP_STATUS"),"UPDATE",QueryConstants.CONTAINS,false));
                }
            }
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistenceLite().update(updateQuery);
        }catch (Exception ex){
            LogWriter.office365.info("updateAppAdminConsentStatus "+ex);
        }
    }

    /**
     * Looks up the REST API row whose APPLICATION_ID matches the APP_ID parameter and reads its
     * EXTENDED_PROPERTIES JSON. Only when VERSION is 1 does it point the consent URL's redirect at
     * this server's /webclient/GrantAccess. Changes are made to details in place; callers ignore
     * the return value.
     */
    private JSONObject getModifiedConsentURL(HttpServletRequest request, JSONObject details) {
        try {
            String appId = request.getParameter("APP_ID");
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPO365RestAPIDetails", new Criteria(Column.getColumn("RMPO365RestAPIDetails", "APPLICATION_ID"), appId, QueryConstants.EQUAL));
            if(!dataObject.isEmpty()) {
                Row restAPIDetails = dataObject.getRow("RMPO365RestAPIDetails");
                String extendedProperties = (String) restAPIDetails.get("EXTENDED_PROPERTIES");
                if(extendedProperties != null) {
                    JSONObject extProps = new JSONObject(extendedProperties);
                    int version = extProps.optInt("VERSION", 0);
                    if(version == 1) {
                        String consentUrl = details.optString("CONSENT_URL", null);
                        String modUrl = consentUrl.substring(0, consentUrl.indexOf("redirect_uri"));
                        String currentUri = request.getScheme() + "://" + request.getServerName()+":"+ request.getServerPort()+"/webclient/GrantAccess";
                        modUrl = modUrl+"redirect_uri="+currentUri;
                        details.put("CONSENT_URL", modUrl);
                    }
                }
            }
        }catch (Exception ex){
            LogWriter.office365.info(""+ex);
        }
        return details;
    }

    @Override
    public void sendRedirect(HttpServletRequest request, HttpServletResponse response, JSONObject instDetails,String processTag) throws Exception
    {
        switch (processTag) {
            case "CONSENT_URL": {
                getModifiedConsentURL(request,instDetails);
                response.sendRedirect(instDetails.getString(processTag));
                break;
            }
            default:{
                response.sendRedirect(instDetails.getString(processTag));
                break;
            }

        }

    }

}
