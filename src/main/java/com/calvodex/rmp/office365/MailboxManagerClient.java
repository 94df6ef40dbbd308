/*
 * Serves the mailbox screens as Struts dispatch handlers. Most handlers read a URL-decoded JSON
 * object from the "req" parameter, call MailboxManagerServer, O365BackupServer or O365BackupUtil,
 * and print JSON straight to the response. Each handler returns null, so no forward follows, and
 * on any exception it only logs, leaving the response body unwritten. Refresh and enumeration
 * state are read from shared O365Account objects held by O365AccountManager, which is how the
 * polling handlers learn what a running refresh is doing.
 */
package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class MailboxManagerClient extends DispatchAction{
	/**
	 * Starts a mailbox refresh for one account unless one is already running, then writes an audit
	 * entry. The reply carries status and, when a refresh ran, its connectionStatus.
	 */
	public ActionForward refreshMailboxes(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject retVal = new JSONObject();
			JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
			// EXCHANGE_TYPE may come from the request; if absent it is looked up from the stored
			// account configuration.
			int exchangeType = tenantParams.has("EXCHANGE_TYPE") ? tenantParams.getInt("EXCHANGE_TYPE") : TenantConfigurationServer.getExchangeType(o365AccountId.longValue());
			if (MailboxManagerServer.isMailboxRefreshRunning(o365AccountId)) {
				retVal.put("status", false);
				// The message is an i18n key, not translated text, so the caller resolves it.
				retVal.put("errorMsg", "rmp.o365.mailbox.enumeration_already_in_progress");
			}
			else {
				JSONObject connectionStatus = MailboxManagerServer.refreshMailboxes(o365AccountId, tenantParams, false, exchangeType, true);
				retVal.put("connectionStatus", connectionStatus);
				retVal.put("status", true);
			}
			// errorMsg stays null when no refresh was started, so the already-running case is
			// audited as "Success". When a refresh ran, a translated envErrorMsg wins over
			// statusMsg; statusMsg is read with getString, so a status holding neither key throws
			// and the handler ends in the catch with nothing printed.
			String errorMsg = null;
			if(retVal.has("connectionStatus")) {
				JSONObject connectionStatus = retVal.getJSONObject("connectionStatus");
				errorMsg = connectionStatus.has("envErrorMsg") ? O365Constants.getI18NString(connectionStatus.getString("envErrorMsg")) : connectionStatus.getString("statusMsg");
			}
            String organizationName = TenantConfigurationServer.getAccountDetails(o365AccountId.longValue(), false).getString("O365_ACCOUNT");
            // The audit reason is only attached when there is an error message; otherwise null is
            // passed.
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(), organizationName, 32, errorMsg == null ? "Success" : "Failed",
		               errorMsg != null ? new JSONObject().put("Reason", errorMsg) : null);
			resp.getWriter().print(retVal);
		}
		catch (Exception ex) {
			LogWriter.office365.severe("Exception in refreshing mailboxes : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * Returns the group mailboxes found by O365BackupUtil for the request parameters, as JSON
	 * text.
	 */
	public ActionForward getGroupMailboxes(ActionMapping ac,ActionForm af, HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			response.setContentType("application/json;charset=utf-8");
			JSONObject groupMailboxes = O365BackupUtil.getGroupMailboxes(params);
			response.getWriter().write(groupMailboxes.toString());
		}
		catch(Exception e)
		{
			 LogWriter.general.severe("Exception Occurred while getting GroupMailboxes: "+e);
		}
		return null;
	}
	/**
	 * Unlike the other handlers, "req" is parsed without URL decoding here.
	 */
	public ActionForward getFilteredMailboxes(ActionMapping ac,ActionForm af, HttpServletRequest request,HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject filterParams = new JSONObject(request.getParameter("req"));
			resp.getWriter().print(MailboxManagerServer.getFilteredMailboxes(filterParams).toString());
		}
		catch(Exception e)
		{
			 LogWriter.office365.severe("Exception Occurred while getting Filtered Mailboxes: "+e);
		}
		return null;
	}
	
	public ActionForward getAssociatedMailboxes(ActionMapping ac,ActionForm af, HttpServletRequest request,HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject mailboxParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			resp.getWriter().print(MailboxManagerServer.getAssociatedMailboxes(mailboxParams).toString());
		}
		catch(Exception e)
		{
			 LogWriter.office365.severe("Exception Occurred while getting Filtered Mailboxes: "+e);
		}
		return null;
	}
	
	public ActionForward getGroupMembers(ActionMapping ac,ActionForm af, HttpServletRequest request,HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject groupMembersParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			resp.getWriter().print(MailboxManagerServer.getGroupMembers(groupMembersParams).toString());
		}
		catch(Exception e)
		{
			 LogWriter.office365.severe("Exception Occurred while getting Filtered Mailboxes: "+e);
		}
		return null;
	}
	
	/**
	 * Reports whether mailbox enumeration is running for one account, for polling by the client.
	 */
	public ActionForward isMailboxEnumerationInProgress(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject retVal = new JSONObject();
			JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");

			O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId);
			// The account lock being held is taken as "in progress", but only if a recipient
			// enumerator exists; with no enumerator the status is false even while the lock is
			// held.
			boolean isEnumerationInProgress = o365Account.lock.isLocked();
			if (o365Account.getRecipientEnumerator() == null)
				isEnumerationInProgress = false;
			
			retVal.put("status", isEnumerationInProgress);
			if(isEnumerationInProgress) {
				// mbx_count is the enumerator's running total and is only sent while enumeration
				// is in progress.
				retVal.put("mbx_count", o365Account.getRecipientEnumerator().allMailboxesCount);
			}
			
			// The stored mailbox count is always sent, with no criteria and mailbox type -1.
			retVal.put("count", MailboxManagerServer.getMailboxCount(o365AccountId, null, -1));
			
			resp.getWriter().print(retVal);
		}
		catch (Exception ex) {
			LogWriter.office365.severe("Exception in refreshing mailboxes : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	/**
	 * Reports whether group link enumeration is running for one account, judged only by whether
	 * its groupLinkEnumeratorLock is held.
	 */
	public ActionForward isGroupLinkEnumerationInProgress(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
    {
        try
        {
        	resp.setContentType("application/json;charset=utf-8");
        	JSONObject retVal = new JSONObject();
			JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
			
			O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId);

			boolean isEnumerationInProgress = o365Account.groupLinkEnumeratorLock.isLocked();
			retVal.put("status", isEnumerationInProgress);
			
			resp.getWriter().print(retVal);
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in isGroupLinkEnumerationInProgress(): "+LogWriter.getStackTrace(ex));
        }
        return null;
    }
	
	public ActionForward getLicenseDetails(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			JSONObject retVal = MailboxManagerServer.getLicenseDetails(params);
			resp.getWriter().print(retVal);
		}
		catch (Exception ex) {
			LogWriter.office365.severe("Exception in refreshing mailboxes : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
		
	/**
	 * Returns one page of mailboxes for an account and, when isCountNeeded is true, the total
	 * count that matches the same filters, so the client can page. sortColumn, isAscending,
	 * pageNo, tableLimit, displayName, smtp and isCountNeeded are required keys; a missing one
	 * throws and is logged.
	 */
	public ActionForward getMailboxes(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse resp) {
		Long o365AccountId = null;
		try {
			JSONObject retVal = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			
			o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
			// -1 is kept as the mailbox type when the request gives none.
			int mailboxType = -1;
			String sortColumn = tenantParams.getString("sortColumn");
			boolean isAscending = tenantParams.getBoolean("isAscending");
			int pageNo = tenantParams.getInt("pageNo");
			int tableLimit = tenantParams.getInt("tableLimit");

			String displayName = URLDecoder.decode(tenantParams.getString("displayName"), "UTF-8");
			String smtp = URLDecoder.decode(tenantParams.getString("smtp"),"UTF-8");
			JSONArray selectedMailboxes = new JSONArray();
			
			if(tenantParams.has("selectedMailboxes"))
			{
				selectedMailboxes = tenantParams.getJSONArray("selectedMailboxes");
			}
			if(tenantParams.has("mailboxType"))
			{
				mailboxType = tenantParams.getInt("mailboxType");
			}
			
			// Live-only is the default: it is true unless ALL_MBXS is present and true. For
			// example, a request with neither ALL_MBXS nor DEL_MBXS lists only mailboxes whose
			// IS_DELETED is false.
			boolean onlyLiveMbxs = (!tenantParams.has("ALL_MBXS") || !tenantParams.getBoolean("ALL_MBXS"));
			boolean onlyDeletedMbxs = (tenantParams.has("DEL_MBXS") && tenantParams.getBoolean("DEL_MBXS"));
			
			boolean selectAll = tenantParams.has("selectAll") && tenantParams.getBoolean("selectAll");

			boolean forTargetRestore = tenantParams.has("forTargetRestore") && tenantParams.getBoolean("forTargetRestore");
			
			JSONArray mailboxes = MailboxManagerServer.getMailboxes(o365AccountId, pageNo, tableLimit, sortColumn,
					isAscending, displayName, smtp, selectedMailboxes, onlyLiveMbxs, mailboxType, forTargetRestore, onlyDeletedMbxs, selectAll);
			retVal.put("mailboxes", mailboxes);
			
			if(tenantParams.getBoolean("isCountNeeded"))
			{
				// The count is rebuilt from the same name, SMTP, selection and target-restore
				// filters as the page query, plus the IS_DELETED flags below, so page and total
				// describe the same set.
				Criteria criteria = MailboxManagerServer.getConfigureBackupMbxCriteria(displayName,smtp,selectedMailboxes, forTargetRestore);
	
	 			if(onlyLiveMbxs)
				{
					criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"),false,QueryConstants.EQUAL));
				}
				if(onlyDeletedMbxs)
				{
					criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"),true,QueryConstants.EQUAL));
				}
				
				retVal.put("count", MailboxManagerServer.getMailboxCount(o365AccountId, criteria, mailboxType));
			}
			
			resp.getWriter().print(retVal.toString());
		}
		catch (Exception ex) {
			LogWriter.office365.severe("Exception in getting mailboxes for tenantId : "+o365AccountId+" - " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * Returns one page of licensed mailboxes and, on request, their count. displayName and smtp go
	 * through GeneralUtil.replaceChar before URL decoding.
	 */
	public ActionForward getLicensedMailboxes(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse resp)
    {
		Long o365AccountId = null;
        try {
            JSONObject retVal = new JSONObject();
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
            o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
            String sortColumn = tenantParams.getString("sortColumn");
            boolean isAscending = tenantParams.getBoolean("isAscending");
            int pageNo = tenantParams.getInt("pageNo");

            String displayName = URLDecoder.decode(GeneralUtil.replaceChar(tenantParams, "displayName"),"UTF-8");
            String smtp = URLDecoder.decode(GeneralUtil.replaceChar(tenantParams, "smtp"),"UTF-8");
            JSONArray mailboxes = MailboxManagerServer.getLicensedMailboxes(o365AccountId, pageNo ,sortColumn, isAscending, displayName, smtp);
            retVal.put("mbx", mailboxes);

            boolean forTargetRestore = tenantParams.has("forTargetRestore") && tenantParams.getBoolean("forTargetRestore");
            
            if(tenantParams.getBoolean("isCountNeeded"))
            {
    			// An empty selection array is passed, so the count does not depend on any selected
    			// mailboxes.
    			Criteria criteria = MailboxManagerServer.getConfigureBackupMbxCriteria(displayName,smtp, new JSONArray(), forTargetRestore);
            	// An account id of -1 adds no account filter, so the count covers licensed
            	// mailboxes of all accounts.
            	if(o365AccountId.longValue() != -1L) {
    				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"),o365AccountId,0));
    			}
            	retVal.put("count", MailboxManagerServer.getLicensedMailboxCount(criteria, -1));
        		
            }
            
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex) {
        	LogWriter.office365.severe("Exception in getting sites (List View) for tenantId : "+o365AccountId+" - "+LogWriter.getStackTrace(ex));
        }
        return null;
    }

	/**
	 * Prints the result of unmanaging the mailbox described in the request, as returned by the
	 * server call.
	 */
	public ActionForward unmanageMailbox(ActionMapping Mapping, ActionForm form,HttpServletRequest request, HttpServletResponse resp) {

	        try {
	        	resp.setContentType("application/json;charset=utf-8");
	        	JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
	            resp.getWriter().println(MailboxManagerServer.unmanageSpecificMailbox(params));
	        } catch (Exception ex) {
	            LogWriter.office365.severe("Exception in SPLicenseManagerClient.getAllTenantsLicenseDetails(): "+LogWriter.getStackTrace(ex));
	        }

	        return null;
	}
	
	/**
	 * Streams the mailboxes configured in one backup schedule as a CSV download named after that
	 * schedule. Parameters come straight from the query string, not from "req".
	 */
	public ActionForward exportMailboxes(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			// The backup id is read from the "module" parameter.
			String backupId = request.getParameter("module");
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "BACKUP_SCHEDULE_NAME"));
			query.addSortColumn(new SortColumn("RMPO365BackupSchedule","BACKUP_SCHEDULE_NAME",true));
			Criteria crit = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			CVTableModel model = DBUtil.getCVTableModel(query);
			// The first row of the name query is used; if no schedule matches the id, this read
			// throws, the error is logged and no file is sent.
			String backupScheduleName = model.getValueAt(0,0).toString();
			String encodedFilename = backupScheduleName+".csv";
			boolean isShowLiveMailbox = false;
			boolean showDeletedMailboxOnly = false;
			resp.setContentType("application/msexcel-comma");
			resp.setHeader("content-disposition", "attachment;filename=\""+encodedFilename+"\"");
			// filterValue 1 limits the export to live mailboxes, 2 to deleted ones only, and any
			// other value applies neither filter.
			long filterValue = Long.parseLong(request.getParameter("filterValue"));
			String displayName = request.getParameter("displayName");
			String smtp = request.getParameter("smtp");
			long mailboxType = Long.parseLong(request.getParameter("mailboxType"));

			if(filterValue == 1)
			{
				isShowLiveMailbox = true;
			}
			else if(filterValue == 2)
			{
				showDeletedMailboxOnly = true;
			}
			JSONArray configuredMailboxes = O365BackupServer.getConfiguredMailboxes(Long.parseLong(backupId), 0, -1,displayName,smtp,(int) mailboxType,isShowLiveMailbox,showDeletedMailboxOnly).getJSONArray("MAILBOXES");
			OutputStream outputStream = resp.getOutputStream();
			// The CSV has a single column, headed PrimarySMTPAddress and filled from each
			// mailbox's UPN field.
			ArrayList<String> headers = new ArrayList<>();
			headers.add("PrimarySMTPAddress");
			ArrayList<ArrayList<String>> data = new ArrayList<>();
			for(int i=0;i<configuredMailboxes.length();i++)
			{
				ArrayList<String> temp = new ArrayList<>();
				JSONObject item = configuredMailboxes.getJSONObject(i);
				temp.add(item.getString("UPN"));
				data.add(temp);
			}
			O365Util.downloadCSV(headers,data,outputStream);
					
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in ExportMailboxes: " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * Checks whether the selected mailboxes fit the license and returns SUCCESS, Count and an
	 * ERROR_MSG text for the user.
	 */
	public ActionForward validateMailboxSelection(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse resp) {
		JSONArray selectedMbxs = null;
		try {
			resp.setContentType("application/json;charset=utf-8");
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
			JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
		
			selectedMbxs = tenantParams.getJSONArray("SelectedMailboxes");
			// When the licensed product name matches this fixed name, selection is accepted at
			// once and no license check runs.
			if(LicenseUtil.getProductName().equalsIgnoreCase("CalvoDex Office365 Manager Plus"))
			{
				resp.getWriter().print(new JSONObject().put("SUCCESS",true));
				return null;
			}
			JSONObject result = MailboxManagerServer.validateMailboxSelection(JSONArrayUtil.toLongArray(selectedMbxs));
			if(result.getBoolean("SUCCESS"))
			{
				int totalConsumedLicense = result.getInt("Count");
				// On success the consumed-license message is shown only when something was
				// selected and Count is above zero; for example, Count 3 with two mailboxes
				// selected yields the message with 3, while Count 0 yields an empty string.
				result.put("ERROR_MSG", ((selectedMbxs.length() > 0) && (totalConsumedLicense > 0)) ? GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.o365.license_management.license_consumed"), String.valueOf(totalConsumedLicense)) : "");
				resp.getWriter().print(result.toString());
				return null;
			}
			// On failure the same Count value fills both placeholders of the failure message.
			result.put("ERROR_MSG", GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.o365.license_management.failure_message"), Long.valueOf(result.getLong("Count")).toString(), Long.valueOf(result.getLong("Count")).toString()));
			resp.getWriter().print(result.toString());
		}
		catch (Exception ex) {
			LogWriter.office365.severe("Exception in validateSiteSelection : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

}
