/*
 * Serves site-management requests for a SharePoint tenant account as Struts dispatch handlers,
 * with the method picked by the mapping's dispatch parameter. Most handlers URL-decode the JSON in
 * the "req" parameter and read SP_ACCOUNT_ID from it. They then pass the work to
 * SiteManagerServer, SPLicenseManagerServer or the tenant object from SPAccountManager, and print
 * a JSON reply. Each handler returns null, so Struts forwards nowhere and the printed JSON is the
 * whole response. Any exception, including a missing "req" or a missing required key, is only
 * logged, and the reply body stays empty.
 */
package com.calvodex.rmp.sharepoint.sites;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.beans.SPTenant;
import com.calvodex.rmp.sharepoint.beans.manager.SPAccountManager;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class SiteManagerClient extends DispatchAction {

    /**
     * Runs a site enumeration for one account synchronously and reports its connection status. It
     * refuses if the tenant says an enumeration is already running.
     */
    public ActionForward refreshSites(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp)
    {
        try{
            resp.setContentType("application/json;charset=utf-8");
            JSONObject retVal = new JSONObject();
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long spAccountId = tenantParams.getLong("SP_ACCOUNT_ID");
            SPTenant spTenant = SPAccountManager.getCollectionManager().getSPTenant(spAccountId);
            if(spTenant.isSiteEnumerationInProgress())
            {
                retVal.put("status",false);
                // The value is a resource key, not resolved text, unlike validateSiteSelection,
                // which resolves its messages through ResourceBundleMgr.
                retVal.put("errorMsg","rmp.o365.mailbox.enumeration_already_in_progress");
            }
            else
            {
                SiteEnumerator siteCollector = new SiteEnumerator(spAccountId,tenantParams,false);
                Thread thread = new Thread(siteCollector);
                thread.start();
                // join blocks the request thread until the worker thread ends, so connectionStatus
                // read on the next line holds the final value the enumerator wrote; the extra
                // thread gives the caller no concurrency.
                thread.join(); //Waits for the enumerator thread to finish.
                retVal.put("connectionStatus",siteCollector.connectionStatus);
                retVal.put("status",true);
            }
            resp.getWriter().print(retVal);
        }
        catch(Exception ex){
            LogWriter.sharepoint.severe("Exception in refreshing sites : "+LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Polls enumeration state. status carries the tenant's in-progress flag, and sites_count is
     * added only while a run is active. count is always computed with a criterion matching
     * RMPSPSites.SP_ACCOUNT_ID to this account, so it is present even when nothing is running.
     */
    public ActionForward isSiteEnumerationInProgress(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp)
    {
        try{
            resp.setContentType("application/json;charset=utf-8");
            JSONObject retVal = new JSONObject();
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long spAccountId = tenantParams.getLong("SP_ACCOUNT_ID");
            SPTenant o365Account = SPAccountManager.getCollectionManager().getSPTenant(spAccountId);
            boolean isEnumerationInProgress = o365Account.isSiteEnumerationInProgress();
            retVal.put("status",isEnumerationInProgress);
            if(isEnumerationInProgress)
            {
                // getSiteEnumerator is called only inside this branch, where the tenant reports a
                // run in progress.
                retVal.put("sites_count",o365Account.getSiteEnumerator().getSitesCount());
            }
            Criteria criteria = new Criteria(Column.getColumn("RMPSPSites","SP_ACCOUNT_ID"),spAccountId,QueryConstants.EQUAL);
            retVal.put("count",SPLicenseManagerServer.getSitesCountInternal(criteria));
            resp.getWriter().print(retVal);
        }
        catch(Exception ex){
            LogWriter.sharepoint.severe("Exception in SiteManagerClient.isSiteEnumerationInProgress(): "+LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Returns one page of sites for the list view and, on request, the total count for the same
     * filters.
     */
    public ActionForward getSites(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp)
    {
        // Declared outside the try so the catch can log it; it stays null if parsing fails before
        // the account id is read.
        Long spAccountId = null;
        try{
            JSONObject retVal = new JSONObject();
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            spAccountId = tenantParams.getLong("SP_ACCOUNT_ID");
            String sortColumn = tenantParams.getString("sortColumn");
            boolean isAscending = tenantParams.getBoolean("isAscending");
            int pageNo = tenantParams.getInt("pageNo");
            // title and siteURL are URL-decoded a second time after GeneralUtil.replaceChar, on
            // top of the decode already applied to the whole req string.
            String title = URLDecoder.decode(GeneralUtil.replaceChar(tenantParams,"title"),"UTF-8");
            String siteURL = URLDecoder.decode(GeneralUtil.replaceChar(tenantParams,"siteURL"),"UTF-8");
            int siteType = tenantParams.getInt("siteType");
            JSONArray selectedSites = new JSONArray();
            if(tenantParams.has("selectedSites")) {
                selectedSites = tenantParams.getJSONArray("selectedSites");
            }
            // With neither ALL_SITES nor DEL_SITES present, onlyLiveSites is true and
            // onlyDeletedSites is false. {"ALL_SITES":true} turns onlyLiveSites off, and DEL_SITES
            // must be present and true to turn onlyDeletedSites on.
            boolean onlyLiveSites = !tenantParams.has("ALL_SITES") || !tenantParams.getBoolean("ALL_SITES");
            boolean onlyDeletedSites = tenantParams.has("DEL_SITES") && tenantParams.getBoolean("DEL_SITES");
            boolean isSummaryView = tenantParams.has("isSummaryView") ? tenantParams.getBoolean("isSummaryView") : false;
            JSONArray sites = SiteManagerServer.getSites(spAccountId, pageNo, sortColumn, isAscending, title,siteType,siteURL,selectedSites,onlyLiveSites,onlyDeletedSites,isSummaryView);
            retVal.put("sites",sites);
            // isCountNeeded is read with getBoolean, so a request without it throws after the page
            // query has run and nothing is printed.
            if(tenantParams.getBoolean("isCountNeeded")){
                // The count criteria reuse the list filters but take no page number or sort, so
                // count is the total across all pages.
                Criteria criteria = SiteManagerServer.getConfigureBackupStsCriteria(spAccountId,title,siteType,siteURL,selectedSites,onlyLiveSites,onlyDeletedSites);
                retVal.put("count",SPLicenseManagerServer.getSitesCountInternal(criteria));
            }
            resp.getWriter().print(retVal.toString());
        }
        catch(Exception ex){
            LogWriter.sharepoint.severe("Exception in getting sites (List View) for tenantId : " + spAccountId + " - " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Picks the search query or the plain tree query by whether an isSearch key exists at all,
     * ignoring its value. It prints the resulting array bare rather than wrapped in an object.
     */
    public ActionForward getSitesForTreeView(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp)
    {
        Long spAccountId = null;
        try{
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams =new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            spAccountId = tenantParams.getLong("SP_ACCOUNT_ID");
            JSONArray sites;
            if(tenantParams.has("isSearch")){
                sites = SiteManagerServer.getFilteredSitesForTreeView(spAccountId,tenantParams);
            }
            else{
                sites = SiteManagerServer.getSitesForTreeView(spAccountId,tenantParams);
            }
            resp.getWriter().print(sites.toString());
        }
        catch(Exception ex){
            LogWriter.sharepoint.severe("Exception in getting sites (Tree view) for tenantId : " + spAccountId + " - " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward getFilteredSites(ActionMapping mapping,ActionForm actionForm,HttpServletRequest request,HttpServletResponse response) {
        try{
            response.setContentType("application/json;charset=utf-8");
            // Unlike the other handlers, req is parsed without URL-decoding, and the whole object
            // goes to SiteManagerServer.getFilteredSites.
            JSONObject scheduleParams = new JSONObject(request.getParameter("req"));
            response.getWriter().print(SiteManagerServer.getFilteredSites(scheduleParams).toString());
        }
        catch(Exception e){
            // Only the exception's toString is logged here, not its stack trace.
            LogWriter.sharepoint.severe("Exception Occurred while getting Filtered Sites: " + e);
        }
        return null;
    }

    /**
     * Checks the requested SharePoint and OneDrive license counts separately and prints a single
     * JSON object whose ERROR_MSG is resolved from the resource bundle.
     */
    public ActionForward validateSiteSelection(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp)
    {
        LogWriter.sharepoint.info("validateSiteSelection() called... ");
        try{
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long spLicenseCount = tenantParams.getLong("SP_LICENSE_COUNT");
            Long odLicenseCount = tenantParams.getLong("OD_LICENSE_COUNT");
            JSONObject result = SiteManagerServer.validateSiteSelection(spLicenseCount,SPConstants.SiteType.SharePoint);
            JSONObject result1 = SiteManagerServer.validateSiteSelection(odLicenseCount, SPConstants.SiteType.OneDrive);
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
            // When both checks fail, the SharePoint result is printed with a message built from
            // both Count values. When only one fails, that side's result is printed with its own
            // Count passed for both message parameters.
            if(!result.getBoolean("SUCCESS") && !result1.getBoolean("SUCCESS")){
                result.put("ERROR_MSG", GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.sharepoint.license_management.sp_od.failure_message"),result.get("Count").toString(),result1.get("Count").toString()));
                resp.getWriter().print(result.toString());
            }else if(!result.getBoolean("SUCCESS")){
                result.put("ERROR_MSG",GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.sharepoint.license_management.sp.failure_message"),result.get("Count").toString(),result.get("Count").toString()));
                resp.getWriter().print(result.toString());
            }else if(!result1.getBoolean("SUCCESS")){
                result1.put("ERROR_MSG",GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.sharepoint.license_management.od.failure_message"),result1.get("Count").toString(),result1.get("Count").toString()));
                resp.getWriter().print(result1.toString());
            }else{
                // Both checks passed, so the Count values are summed; for example, 3 SharePoint
                // and 2 OneDrive give 5. parseInt throws if a Count is not an integer string.
                int totalConsumedLicense = Integer.parseInt(result.get("Count").toString()) + Integer.parseInt(result1.get("Count").toString()) ;
                // The consumed-license message is set only when the requested counts add up to
                // more than zero; with both at 0, ERROR_MSG is an empty string. The SharePoint
                // result object is the one printed.
                result.put("ERROR_MSG",spLicenseCount + odLicenseCount > 0 ? GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.sharepoint.license_management.license_consumed"),String.valueOf(totalConsumedLicense)) : "");
                resp.getWriter().print(result.toString());
            }
        }
        catch(Exception ex){
            LogWriter.sharepoint.severe("Exception in validateSiteSelection : "+LogWriter.getStackTrace(ex));
        }
        return null;
    }

}
