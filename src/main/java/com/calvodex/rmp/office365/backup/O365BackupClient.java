/*
 * Struts dispatch handlers that expose Office 365 backup scheduling, backup-step browsing,
 * repository checks, automation policies and CSV mailbox selection as JSON endpoints. Nearly every
 * handler follows the same path: URL-decode the "req" parameter as UTF-8, parse it into a
 * JSONObject, pass its fields to O365BackupServer, O365BackupUtil or SPBackupServer, and print the
 * result straight to the response writer. Handlers that change a schedule then resolve the
 * tenant's account name through TenantConfigurationServer and record an audit entry as "name
 * (account)". Each handler returns null, so Struts forwards nowhere and the written body is the
 * whole reply. Any exception is caught and logged, so a failed call usually yields an empty body
 * rather than an error status.
 */
package com.calvodex.rmp.office365.backup;

import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.sharepoint.backup.SPBackupServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.ResourceBundleUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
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
 * DispatchAction routes each request to the public method whose name arrives in the request
 * parameter configured on the mapping, so every method here keeps the standard four-argument
 * signature. The class holds no fields, so handlers share no state between requests.
 */
public class O365BackupClient extends DispatchAction {

	public ActionForward getSchedules(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			// A missing "req" parameter makes URLDecoder.decode throw a NullPointerException,
			// which lands in the catch below and leaves the response empty.
			final JSONObject json = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			final JSONObject schedulesInfo = O365BackupServer.getSchedules(json);
			resp.getWriter().print(schedulesInfo.toString());
		} catch (Exception ex) {
			// The log text mentions creating, but this catch only covers reading schedules.
			LogWriter.office365.severe("Exception in creating schedule : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward createSchedule(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject json = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The schedule name is taken out of the request JSON through GeneralUtil.replaceChar
			// and URL-decoded again, so a name that was encoded twice by the client arrives as
			// plain text.
			final String str = URLDecoder.decode(GeneralUtil.replaceChar(json, "scheduleName"), "UTF-8");
			// The server's result is printed before the account lookup and audit run, so a failure
			// in those later steps is only logged and the client still sees the create result.
			resp.getWriter().print(O365BackupServer.createBackupSchedule(str, json).toString());
			String accountName = TenantConfigurationServer.getAccountDetails(json.getLong("accountId"), false).getString("O365_ACCOUNT");
			// Audit event code 21 is always recorded with "Success", whatever createBackupSchedule
			// returned.
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, str + " (" + accountName + ")", 21, "Success");
		} catch (final Exception ex) {
			LogWriter.office365.severe("Exception in creating schedule : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward updateSchedule(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			final HttpSession session = request.getSession();
			final JSONObject json = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			final String str = URLDecoder.decode(GeneralUtil.replaceChar(json, "scheduleName"), "UTF-8");
			// The initiator comes from the session; if LOGIN_NAME is not set, toString throws a
			// NullPointerException and nothing is updated or printed.
			final String initiator = session.getAttribute("LOGIN_NAME").toString();
			final JSONObject status =  O365BackupServer.updateBackupSchedule(str, json, initiator);
			String accountName = TenantConfigurationServer.getAccountDetails(json.getLong("accountId"), false).getString("O365_ACCOUNT");
			// Audit code 22 records "Success" or "Failed" from the boolean "status" key of the
			// update result; a result without that key throws here before the response is printed.
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, str + " (" + accountName + ")", 22, status.getBoolean("status") ? "Success" : "Failed");
			resp.getWriter().print(status.toString());
		} catch (final Exception ex) {
			LogWriter.office365.severe("Exception in updating schedule : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getSecretKey(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject json = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The key is wrapped under "secretKey" in a new JSONObject, unlike getArchivePassword
			// below, which prints the server value as it is.
			resp.getWriter().print(new JSONObject().put("secretKey", O365BackupServer.getSecretKey(json.getLong("backupId"))));
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in getting archive password : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public ActionForward getArchivePassword(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject json = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			resp.getWriter().print(O365BackupServer.getArchivePassword(json.getLong("backupId")));
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in getting archive password : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public ActionForward deleteSchedule(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject retVal = new JSONObject();
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The empty JSONObject created above is replaced by the server's result, which also
			// supplies the account id, schedule name and STATUS used for the audit entry, so the
			// request itself only needs what deleteSchedule reads.
			retVal = O365BackupServer.deleteSchedule(params);
			String accountName = TenantConfigurationServer.getAccountDetails(retVal.getLong("O365_ACCOUNT_ID"), false).getString("O365_ACCOUNT");
			// Audit code 23 marks the deletion "Success" or "Failed" from the result's STATUS
			// flag.
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, retVal.getString("BACKUP_SCHEDULE_NAME") + " (" + accountName + ")", 23, retVal.getBoolean("STATUS") ? "Success" : "Failed");
			resp.getWriter().print(retVal.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in deleting schedule : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward enableDisableSchedule(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject retVal = new JSONObject();
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// getLong throws when scheduleId, enableDisableStatus or later backupId and accountId
			// are absent, so all four keys are required.
			Long scheduleId = params.getLong("scheduleId");
			int enableDisableStatus = params.getInt("enableDisableStatus");
			// Checking license restriction while enabling the schedule
			if(enableDisableStatus == 3) {
				// The mailbox list of the backup is gathered only on the enable path, to count it
				// against the license before the schedule is switched on.
				JSONArray  selectedMbxs = O365BackupServer.getConfiguredMailboxes(params.getLong("backupId"));
				ArrayList<Long> mailboxIds = new ArrayList<Long>();
				for(int i=0;i<selectedMbxs.length();i++){
					// The cast assumes each MAILBOX_ID is stored as a Long; any other type throws
					// ClassCastException and the handler only logs it.
					mailboxIds.add((Long)selectedMbxs.getJSONObject(i).get("MAILBOX_ID"));
				}
				// When the licensed product name matches this fixed string, the handler answers
				// SUCCESS true and returns here, before setStatus, setEnableStatus and the audit
				// below run.
				if(LicenseUtil.getProductName().equalsIgnoreCase("CalvoDex Office365 Manager Plus")) {
					resp.getWriter().print(new JSONObject().put("SUCCESS", true));
					return null;
				}
				
				//Check whether backup mailboxes exceed the maximum user count
				JSONObject result = MailboxManagerServer.validateMailboxSelection(JSONArrayUtil.toLongArray(mailboxIds));
				if(!result.getBoolean("SUCCESS")) {
					retVal.put("status", false);
					// The localized failure message takes the same Count value for both of its
					// parameters; the response carries status false and the message, and the
					// schedule stays as it was.
					retVal.put("STATUS_MSG", GeneralUtil.getI18NValueWithParams(ResourceBundleUtil.parseI18NKey("rmp.o365.license_management.failure_message"), Long.valueOf(result.getLong("Count")).toString(), Long.valueOf(result.getLong("Count")).toString()));
					resp.getWriter().print(retVal.toString());
					return null;
				}
			}
			// The scheduler status and the automation-policy flag are updated together; the flag
			// is true only for status 3, so every other value disables it.
			O365BackupScheduler.setStatus(scheduleId, enableDisableStatus );
			O365BackupUtil.setEnableStatus("RMPExchangeBackupVsAutoPolicy", params.getLong("backupId"), (enableDisableStatus == 3));
			retVal.put("status", true);
			String backupName = O365BackupUtil.getBackupJobDetails(params.getLong("backupId")).getString("BACKUP_SCHEDULE_NAME"); 
			String accountName = TenantConfigurationServer.getAccountDetails(params.getLong("accountId"), false).getString("O365_ACCOUNT");
			// Audit code 24 is recorded for status 3 and code 25 for any other value, both marked
			// "Success".
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName + " (" + accountName + ")", enableDisableStatus == 3 ? 24 : 25, "Success");
			resp.getWriter().print(retVal.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in enableDisableSchedule : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward getBackupStepsWithFilter(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));	
			// These keys are decoded in place before use, since the client sends them URL-encoded
			// inside the already decoded JSON.
			GeneralUtil.decodeJsonValues(params, Arrays.asList("pageNo","searchQuery", "backupId", "stepsLimit", "whatOperation", "showing"));
			Long backupIdentifier = null;
			// Here backupId wins over backupIdentifier: when both are present the identifier is
			// derived from backupId, the reverse of the order in getBackupSteps.
			if (params.has("backupId")) {
				backupIdentifier = O365BackupUtil.getBackupIdentifier(params, true);
			} else {
				backupIdentifier = params.getLong("backupIdentifier");
			}
			JSONObject backupSteps = O365BackupUtil.formStepsWithFilter(params, backupIdentifier);
	        JSONObject response = new JSONObject();
	        // Only the backupsteps array and its count are copied out, renamed to steps and
	        // STEPS_COUNT for the client.
	        response.put("steps", backupSteps.getJSONArray("backupsteps"));
	        response.put("STEPS_COUNT", backupSteps.getInt("count"));
			resp.getWriter().print(response.toString());
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in getStepsWithFilter : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public ActionForward getBackupSteps(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));	
			Long backupIdentifier = null;
			// An explicit backupIdentifier is preferred; otherwise one is derived from the other
			// request fields.
			if (params.has("backupIdentifier")) {
				backupIdentifier = params.getLong("backupIdentifier");
			} else {
				backupIdentifier = O365BackupUtil.getBackupIdentifier(params, true);
			}
			JSONObject backupSummary = O365BackupUtil.formBackupSummary(backupIdentifier);
			// isRunning is required, since getBoolean throws when it is missing; the trailing null
			// is passed as the third argument of formBackupStepsData.
			JSONObject backupSteps = O365BackupUtil.formBackupStepsData(backupIdentifier, params.getBoolean("isRunning"), null);
			JSONObject result = new JSONObject();
			result.put("summary", backupSummary);
			result.put("steps", backupSteps);
			resp.getWriter().print(result.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackupSteps : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward getActiveBackupsCount(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long accountId = params.getLong("O365_ACCOUNT_ID");
			JSONObject activeBackups = O365BackupUtil.getActiveBackupsCount(accountId);
			resp.getWriter().print(activeBackups.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getActiveBackupsCount : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward getConfiguredMailboxes(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The ALL_MBXS flag is negated before it is passed on, so ALL_MBXS true sends false in
			// that position; all eight request keys must be present or the lookup throws.
			JSONObject configuredMbxs = O365BackupServer.getConfiguredMailboxes(params.getLong("backupId"),params.getInt("pageNo"), params.getInt("tableLimit"), params.getString("displayName"), params.getString("smtp"), params.getInt("mailboxType"), !params.getBoolean("ALL_MBXS"), params.getBoolean("DEL_MBXS"));
			resp.getWriter().print(configuredMbxs.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getConfiguredMailboxes : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward getBackupOperations(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject operationsInfo = O365BackupUtil.getBackupOperations(params, false);
			resp.getWriter().print(operationsInfo.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackupOperations : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward exportSelection(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			// This handler reads plain request parameters instead of the JSON "req" field;
			// Long.parseLong throws NumberFormatException on a missing or non-numeric module,
			// filterValue or type, and that happens before any header is set.
			long backupID = Long.parseLong(request.getParameter("module"));
			String jobName = request.getParameter("jobName");
			long filterValue = Long.parseLong(request.getParameter("filterValue"));
			// Missing title and url become empty strings, so they can be passed to the export
			// query without null checks.
			String title = (request.getParameter("title") == null) ? "" : request.getParameter("title");
			String url = (request.getParameter("url") == null) ? "" : request.getParameter("url");
			long siteType = Long.parseLong(request.getParameter("type"));
			// The download file name is the job name plus ".csv", so a missing jobName yields
			// "null.csv".
			String encodedFilename = jobName+".csv";
			resp.setContentType("application/msexcel-comma");
			resp.setHeader("content-disposition", "attachment;filename=\""+encodedFilename+"\"");
			OutputStream outputStream = resp.getOutputStream();
			
			ArrayList<String> headers = new ArrayList<String>();
			// The CSV has one column, SiteURL, and each configured site adds one single-cell row
			// from its SITE_URL value.
			headers.add("SiteURL");

			ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
			JSONArray configuredSitesData = SPBackupServer.getConfiguredSitesForExport(backupID, filterValue, title, url, siteType);
			for(int i = 0; i < configuredSitesData.length(); i++) {
				ArrayList<String> configuredSite = new ArrayList<String>();
				JSONObject item = configuredSitesData.getJSONObject(i);
				configuredSite.add(item.getString("SITE_URL"));
				data.add(configuredSite);
			}
			
			// downloadCSV writes headers and rows to the response's output stream obtained above,
			// not to the writer used by the JSON handlers.
			O365Util.downloadCSV(headers, data, outputStream);

		} catch(Exception ex) {
			LogWriter.office365.severe("Exception in exportSelection : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getFirstBackupIdentifier(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// getFirstBackupIdentifier and getLatestBackupIdentifier call the same three-argument
			// lookup and differ only in the second argument, false here and true there.
			Long latestBid = O365BackupUtil.getBackupIdentifier(params, false, true);
			resp.getWriter().print(new JSONObject().put("BACKUP_IDENTIFIER", latestBid).toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getLatestBackupIdentifier : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getBackupIdentifier(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The one-argument lookup returns an object whose toString is printed directly, not
			// wrapped under BACKUP_IDENTIFIER as in the two neighbouring handlers.
			resp.getWriter().print(O365BackupUtil.getBackupIdentifier(params).toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getLatestBackupIdentifier : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward getLatestBackupIdentifier(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The index status of the backup is checked before the latest identifier is looked up,
			// so that call always runs first.
			O365BackupUtil.checkIndexStatusOfBackup(params.getLong("backupId"));
			Long latestBid = O365BackupUtil.getBackupIdentifier(params, true, true);
			resp.getWriter().print(new JSONObject().put("BACKUP_IDENTIFIER", latestBid).toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getLatestBackupIdentifier : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
		
	public ActionForward getBackedupMailboxes(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject operationsInfo = O365BackupUtil.getBackedupMailboxes(params);
			resp.getWriter().print(operationsInfo.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackedupMailboxes : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	

	public ActionForward getMailboxBackupHistory(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject operationsInfo = O365BackupUtil.getMailboxBackupHistory(params);
			resp.getWriter().print(operationsInfo.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getMailboxBackupHistory : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward getLastRunStatus(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The last-run value is wrapped under "status"; a missing backupId throws before any
			// lookup.
			JSONObject lastRunStatus = new JSONObject().put("status", O365BackupUtil.getLastRunStatus(params.getLong("backupId")));
			resp.getWriter().print(lastRunStatus.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getLastRunStatus : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getRepositoryStatus(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long backupId = params.getLong("backupId");

			// Two records are read for the same backup: the data repository and the search-node
			// repository holding metadata. Their IS_DELETED flags are checked in that order, so a
			// deleted data repository is reported even when the node is also deleted.
			JSONObject repoDetails = O365BackupServer.getRepositoryDetails(backupId);
			JSONObject nodeDetails = O365BackupServer.getESRepositoryDetails(backupId);
			JSONObject repositoryStatus = new JSONObject().put("repositoryName", repoDetails.getString("REPOSITORY_NAME"));
			
			if(repoDetails.getBoolean("IS_DELETED")) {
				repositoryStatus.put("status", false);
				repositoryStatus.put("statusMsg", "rmp.admin.dm.repository_deleted");
			} else if(nodeDetails.getBoolean("IS_DELETED")) {
				repositoryStatus.put("status", false);
				repositoryStatus.put("statusMsg", "rmp.admin.dm.meta_repository_deleted");
			} else {
				RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(nodeDetails.getLong("REPOSITORY_ID"));
				// The node counts as busy when it is in use for an exchange repository change on
				// this backup or for any node operation; either case reports repository_in_use
				// without contacting the node.
				if (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.EXCHANGE_REPOSITORY_CHANGE, backupId) || repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS)) {
					repositoryStatus.put("status", false);
					repositoryStatus.put("statusMsg", "rmp.admin.dm.repository_in_use");
				} else {
					// refreshNode contacts the node and returns its status entries; status is true
					// only when at least one entry exists and the first has STATUS_MSG
					// node_successful. For example, an empty array gives false, and a first entry
					// with any other message also gives false.
					JSONArray repoStats = ESClusterDetails.refreshNode(nodeDetails, false);
					repositoryStatus.put("status", repoStats.length() != 0 && (repoStats.length() > 0 ? repoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful") : false));
					// The connection-failed key is stored even when status is true, so callers
					// must read status before statusMsg.
					repositoryStatus.put("statusMsg", "rmp.admin.dm.meta_repository_connection_failed");
					repositoryStatus.put("META_REPOSITORY_NAME", nodeDetails.getString("REPOSITORY_NAME"));
				}
				if(repositoryStatus.getBoolean("status")) {
					if (params.has("backupIdentifier")) {
					}
				}
			}		
			resp.getWriter().print(repositoryStatus.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getRepositoryStatus : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward backupNow(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			final HttpSession session = request.getSession();
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));			
			Long backupId = params.getLong("backupId");
			Long scheduleId = params.getLong("scheduleId");
			// As in updateSchedule, the initiator comes from LOGIN_NAME in the session, and a
			// missing attribute aborts the call before backupNow runs.
			final String initiator = session.getAttribute("LOGIN_NAME").toString();
			// The backup starts through O365BackupUtil with the backup and schedule ids; its
			// returned JSON is sent back unchanged.
			JSONObject retVal = O365BackupUtil.backupNow(backupId, scheduleId, initiator);
			resp.getWriter().print(retVal.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in backupNow : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward addAuditOperation(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			final JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			final Long backupId = params.getLong("backupId");
			final boolean isSuccessful = params.getBoolean("status");
			String status = isSuccessful ? "Success" : "Failed";
			// A reason is attached only to failures, read from errorMsg; on success the audit
			// parameters are null, so errorMsg is needed only when status is false.
			JSONObject auditParams = isSuccessful ? null : new JSONObject().put("Reason", params.getString("errorMsg"));
			final JSONObject backupJobDetails = O365BackupUtil.getBackupJobDetails(backupId);
			// The schedule name and tenant account are read from stored job details rather than
			// from the request, so only backupId, status and errorMsg come from the client.
			final String organizationName = TenantConfigurationServer.getAccountDetails(backupJobDetails.getLong("O365_ACCOUNT_ID"), false).getString("O365_ACCOUNT");
			// Audit code 30 records the outcome the client reports, and the empty JSON object
			// printed next is the whole reply.
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupJobDetails.getString("BACKUP_SCHEDULE_NAME") + " (" + organizationName + ")", 30, status, auditParams);
			resp.getWriter().print("{}");
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in addAuditOperation : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getDefaultAutomationSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			// The request is parsed before the content type is set; a parse failure therefore
			// leaves the content type unset. This and the automation handlers below log only the
			// exception text to the general log, without a stack trace.
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			JSONObject settings = O365BackupServer.getDefaultAutomationSettings(params);
			response.getWriter().print(settings.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Exception Occurred While getting AutomationSettings: " + e);
		}
		return null;
	}

	public ActionForward getFields(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			long moduleId = params.getLong("moduleId");
			// moduleId is required and read as a long; the field settings come back from
			// O365BackupUtil as they are.
			JSONObject fieldSettings = O365BackupUtil.getFields(moduleId);
			response.getWriter().print(fieldSettings.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Can't get Fields:" + e);
		}
		return null;
	}

	public ActionForward getFieldOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			JSONObject options = O365BackupUtil.getFieldOptions(params);
			response.getWriter().print(options.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Can't get Field Options " + e);
		}
		return null;
	}

	public ActionForward saveAutomationSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			// The "req" value is parsed as sent, without URL decoding and without setting a
			// content type, so the client must send plain JSON text here.
			JSONObject settings = new JSONObject(request.getParameter("req"));
			JSONObject status = O365BackupUtil.saveBackupAutomationSettings(settings);
			response.getWriter().write(status.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Exception Occurred while saving Automation Policy : " + e);
		}
		return null;
	}

	public ActionForward updateAutomationPolicySettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			// Like the save handler, the policy update reads "req" without URL decoding and writes
			// the status through write rather than print.
			JSONObject settings = new JSONObject(request.getParameter("req"));
			JSONObject status = O365BackupUtil.updateAutomationPolicySettings(settings);
			response.getWriter().write(status.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Exception Occurred while updating Policy: " + e);
		}
		return null;
	}

	public ActionForward getAutomationSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			// The settings are looked up from the whole decoded request object, so the keys it
			// needs are chosen by getBackupAutomationSettings.
			JSONObject settings = O365BackupUtil.getBackupAutomationSettings(params);
			response.getWriter().print(settings.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Exception Occurred While getting AutomationSettings: " + e);
		}
		return null;
	}

	public ActionForward deleteAutomationPolicySettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			// Deletion passes the decoded request as it is to O365BackupUtil and prints the status
			// object it returns.
			JSONObject status = O365BackupUtil.deleteAutomationPolicySettings(params);
			response.getWriter().print(status.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Exception Occurred while deleting Policy: " + e);
		}
		return null;
	}

	public ActionForward enableDisablePolicy(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The policy's enabled state is changed in O365BackupUtil from the decoded parameters;
			// unlike enableDisableSchedule, no license check or audit entry is made here, and no
			// content type is set.
			JSONObject status = O365BackupUtil.enableDisablePolicy(params);
			response.getWriter().write(status.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Exception Occurred while enbaling/disabling policy: " + e);
		}
		return null;
	}

	// Mailbox selection from an uploaded CSV file
	public ActionForward selectMailboxesWithCSV(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) throws IOException {
		LogWriter.office365.info("API called: CSV file uploaded");
		try {
			resp.setContentType("application/json;charset=utf-8");
			// The uploaded file is read from the multipart field UPLOADED_FILE, and the tenant
			// comes from the plain ACCOUNT_ID parameter, not from a JSON "req" field.
			File file = LicenseUtil.getFileFromRequest(request, "UPLOADED_FILE");
			Long o365AccountID = Long.parseLong(request.getParameter("ACCOUNT_ID"));
			JSONArray result = O365BackupServer.processUploadedCSV(file, o365AccountID);
			// Three outcomes are told apart: an empty array means no mailboxes were found, a first
			// element equal to INVALID_CSV_FILE (compared ignoring case) flags a bad file, and
			// anything else is the list of matched mailboxes printed as a JSON array.
			if(result.length() == 0) {
				resp.getWriter().print(new JSONObject().put("error", "rmp.common.no_mailboxes_found_in_csv"));
			} else if (result.get(0).toString().equalsIgnoreCase("INVALID_CSV_FILE")) {
				resp.getWriter().print(new JSONObject().put("error", "rmp.common.invalid_csv_file"));
			} else {
				// Only this branch prints a bare array; both error branches print an object with
				// an "error" key holding a message key.
				resp.getWriter().print(result);
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in selectMailboxesWithCSV : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	// Sample CSV file download
	public ActionForward downloadSampleFile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) throws IOException {
	try {
			// The whole sample-file response, headers and body, is produced by O365Util, which
			// receives both request and response; errors inside it are logged here, and the
			// declared IOException is not thrown from this body.
			O365Util.downloadSampleFile(request, resp);
		} catch(Exception ex) {
			LogWriter.office365.severe("Exception in downloadSampleFile : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
}
