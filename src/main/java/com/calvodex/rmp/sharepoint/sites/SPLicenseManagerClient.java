/*
 * Struts dispatch actions answer SharePoint licence-manager requests with JSON: tenant licence
 * details, a paged and filtered list of sites with an optional total, and unmanaging one site.
 * Each handler decodes the URL-encoded JSON in the "req" parameter where it needs input, passes
 * the work to SPLicenseManagerServer and prints the result straight to the response. Every handler
 * returns null, so Struts forwards nowhere, and catches every exception, logging it without
 * writing an error body.
 */
package com.calvodex.rmp.sharepoint.sites;

import com.adventnet.ds.query.Criteria;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class SPLicenseManagerClient extends DispatchAction{

	public ActionForward getAllTenantsLicenseDetails (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{	
		try
		{
			// The content type is set before getWriter() so the writer uses UTF-8.
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(SPLicenseManagerServer.getLicenseDetails());
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in SPLicenseManagerClient.getAllTenantsLicenseDetails(): "+LogWriter.getStackTrace(ex));
		}
		// A null forward means the response written above is the whole reply.
		return null;
	}
	
	public ActionForward getSitesLM (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{	
		Long spAccountId = null;
		
		try
		{
			JSONObject retVal = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			// A missing "req" parameter makes URLDecoder.decode throw, which lands in the catch
			// below with nothing written.
			JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			// Each typed getter throws JSONException when its key is absent, so all of these keys
			// are required.
			spAccountId = tenantParams.getLong("SP_ACCOUNT_ID");
			String sortColumn = tenantParams.getString("sortColumn");
			boolean isAscending = tenantParams.getBoolean("isAscending");
			
			
			int pageNo = tenantParams.getInt("pageNo");
			// The filter text is URL-decoded a second time here, after the whole payload was
			// already decoded once.
			String title = URLDecoder.decode(GeneralUtil.replaceChar(tenantParams, "title"), "UTF-8");
			String siteURL = URLDecoder.decode(GeneralUtil.replaceChar(tenantParams, "siteURL"), "UTF-8");
			
			int siteType = tenantParams.getInt("siteType");
			JSONArray sites = SPLicenseManagerServer.getSitesLM(spAccountId, pageNo, sortColumn, isAscending, title, siteURL, siteType);
			retVal.put("sites", sites);
			
			// The count is only built on request, which lets a caller fetch it once and skip the
			// extra query when it only changes page.
			if(tenantParams.getBoolean("isCountNeeded"))
			{	
				// The count uses the same tenant, title, type and URL filters as the page query,
				// so the total matches the filtered list.
				Criteria criteria = SiteManagerServer.getConfigureBackupStsCriteria(spAccountId, title, siteType, siteURL, new JSONArray(), true, false);
				retVal.put("count", SPLicenseManagerServer.getLicensedSitesCountByTenant(criteria));
			}
			
			resp.getWriter().print(retVal.toString());
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in getting sites (List View) for tenantId : "+spAccountId+ " - "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
   public ActionForward unmanageSite(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
   {
	   try
       {
           resp.setContentType("application/json;charset=utf-8");
           JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
           resp.getWriter().println(SPLicenseManagerServer.unmanageSpecificSite(params));
       }
       catch(Exception ex)
       {
    	   LogWriter.sharepoint.severe("Exception in SPLicenseManagerClient.getAllTenantsLicenseDetails(): "+LogWriter.getStackTrace(ex));
       }
       return null; 
   }
}
