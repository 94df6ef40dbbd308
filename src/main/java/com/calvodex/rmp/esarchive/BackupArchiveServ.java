/*
 * Serves the archive pages over HTTP. GET requests return retention settings, archive statistics
 * and table or filtered data for Active Directory or Azure AD. POST requests save retention
 * settings, restore archives or delete live backups. Both handlers read a URL-encoded JSON object
 * from the "req" parameter, choose the action by exact match on the request URI and print a JSON
 * result. The work is passed to BackupArchive, ADBackupArchive and AzureBackupArchive, and results
 * for each item are keyed by names such as ad_archive_<domain>_<backup>. Errors are logged and no
 * body is written.
 */
package com.calvodex.rmp.esarchive;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;

import java.net.URLDecoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupArchiveServ extends HttpServlet {

	private static final long serialVersionUID = 1L;

	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		
		try {
			
			// This parse happens before the URI is checked, so every GET route needs a "req"
			// parameter holding a JSON object, even routes that ignore it. If the parameter is
			// missing, the decode throws and the request ends with no body.
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The content type is set only after parsing succeeds, so a failed parse leaves it
			// unset.
			response.setContentType("application/json;charset=utf-8");
			JSONObject jObj;

			// Routes match by exact URI equality; a trailing slash or any unlisted path falls
			// through every branch and nothing is written.
			if (request.getRequestURI().equals("/BackupArchiveServ/getADRetentionSettings")) {

				// The module is passed as its ArchiveModule ordinal, the same form the save and
				// delete calls below use.
				jObj = BackupArchive.getArchiveRetention(ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal());
				response.getWriter().print(jObj);
			} 
			else if(request.getRequestURI().equals("/BackupArchiveServ/getAzureRetentionSettings")) {

				jObj = BackupArchive.getArchiveRetention(ArchiveConstants.ArchiveModule.AzureAD.ordinal());
				response.getWriter().print(jObj);
			} 
			else if(request.getRequestURI().equals("/BackupArchiveServ/getADArchiveStats")) {

				jObj = ADBackupArchive.getArchiveStats(params);
				response.getWriter().print(jObj);
			} 
			else if(request.getRequestURI().equals("/BackupArchiveServ/getAzureArchiveStats")) {

				// The Azure stats call takes no request parameters, unlike the AD stats call.
				jObj = AzureBackupArchive.getArchiveStats();
				response.getWriter().print(jObj);
			}
			else if(request.getRequestURI().equals("/BackupArchiveServ/getADArchiveTableData")) {

				jObj = ADBackupArchive.getArchiveTableData(params);
				response.getWriter().print(jObj);
			}
			else if(request.getRequestURI().equals("/BackupArchiveServ/getAzureArchiveTableData")) {

				jObj = AzureBackupArchive.getArchiveTableData(params);
				response.getWriter().print(jObj);
			}
			else if(request.getRequestURI().equals("/BackupArchiveServ/getADArchiveFilteredData")) {

				jObj = ADBackupArchive.getArchiveFilteredData(params);
				response.getWriter().print(jObj);
			}
			else if(request.getRequestURI().equals("/BackupArchiveServ/getAzureArchiveFilteredData")) {

				jObj = AzureBackupArchive.getArchiveFilteredData(params);
				response.getWriter().print(jObj);
			}

		} 
		catch (Exception ex) {
			// The exception is only logged and printed to stderr; the client gets whatever was
			// written before the failure, usually nothing.
			LogWriter.esArchive.severe("Exception in BackupArchiveServ.doGet() " + ex);
			ex.printStackTrace();
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		// Unlike in doGet, the content type is set before anything can fail.
		response.setContentType("application/json;charset=utf-8");

		JSONObject jObj = new JSONObject();
		try {

			JSONObject reqParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// getSession creates a session if none exists, so loginName can be null; it is passed
			// unchanged to the restore and audit calls.
			HttpSession session = request.getSession();
			String loginName = (String) session.getAttribute("LOGIN_NAME");

			if (request.getRequestURI().equals("/BackupArchiveServ/saveADRetentionSettings")) {

				// getInt throws if either field is missing or not a number; that skips the save
				// and writes no body.
				int archiveRetention = reqParams.getInt("archiveRetention");
				int liveRetention = reqParams.getInt("liveRetention");
				BackupArchive backupArchive = new BackupArchive();
				jObj = backupArchive.saveArchiveRetention(liveRetention, archiveRetention, ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal());
				response.getWriter().print(jObj);
			} 
			else if(request.getRequestURI().equals("/BackupArchiveServ/saveAzureRetentionSettings")) {

				int archiveRetention = reqParams.getInt("archiveRetention");
				int liveRetention = reqParams.getInt("liveRetention");
				BackupArchive backupArchive = new BackupArchive();
				jObj = backupArchive.saveArchiveRetention(liveRetention, archiveRetention, ArchiveConstants.ArchiveModule.AzureAD.ordinal());
				response.getWriter().print(jObj);
			} 
			else if(request.getRequestURI().equals("/BackupArchiveServ/adRestoreArchive")) {

				// domainIds and fullbackupIds are parallel arrays paired by index, and the loop
				// runs over domainIds. If fullbackupIds is shorter, the loop throws partway
				// through and no results are printed, even though earlier restores already ran.
				JSONArray domainIds = (JSONArray) reqParams.get("domainIds");
				JSONArray fullBackupIds = (JSONArray) reqParams.get("fullbackupIds");
				JSONObject restoreResults = new JSONObject();

				for (int i = 0; i < domainIds.length(); i++) {

					long domainId = domainIds.getLong(i);
					long fullBackupId = fullBackupIds.getLong(i);
					ADBackupArchive adBackupArchive = new ADBackupArchive(domainId);
					// One archiver is made per pair, and its error code is stored unchanged; for
					// example, domain 5 with backup 12 gives the key ad_archive_5_12. A repeated
					// pair overwrites the earlier entry.
					int errorCode = adBackupArchive.archiveRestore(loginName, fullBackupId);
					restoreResults.put("ad_archive_"+domainId+"_"+fullBackupId, errorCode);
				}
				response.getWriter().print(restoreResults);
			} 
			else if(request.getRequestURI().equals("/BackupArchiveServ/azureRestoreArchive")) {

				JSONArray domainIds = (JSONArray) reqParams.get("domainIds");
				JSONArray fullBackupIds = (JSONArray) reqParams.get("fullbackupIds");
				JSONObject restoreResults = new JSONObject();

				for (int i = 0; i < domainIds.length(); i++) {

					long domainId = domainIds.getLong(i);
					long fullBackupId = fullBackupIds.getLong(i);
					// The Azure restore follows the AD flow, building an AzureBackupArchive per
					// pair and using the azure_archive_ prefix.
					AzureBackupArchive azureBackupArchive = new AzureBackupArchive(domainId);
					int errorCode = azureBackupArchive.archiveRestore(loginName, fullBackupId);
					restoreResults.put("azure_archive_"+domainId+"_"+fullBackupId, errorCode);
				}
				response.getWriter().print(restoreResults);
			}
			else if(request.getRequestURI().equals("/BackupArchiveServ/adDeleteLiveBackup")) {

				JSONArray domainId = (JSONArray) reqParams.get("domainIds");
				JSONArray fullBackupId = (JSONArray) reqParams.get("fullbackupIds");
				JSONArray successFullResults = new JSONArray();
				JSONArray failedResults = new JSONArray();
				JSONArray underRetention = new JSONArray();

				for (int i = 0; i < domainId.length(); i++) {
					// Each pair is deleted on its own. A true result goes to successFullResults
					// and false to failedResults, and in both cases an audit record is written
					// with the same archive name.
					if (BackupArchive.deleteLiveBackup(domainId.getLong(i), fullBackupId.getLong(i), ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal())) {
						successFullResults.put("ad_archive_"+domainId.getInt(i)+"_"+fullBackupId.getInt(i));
						JSONObject auditParams = new JSONObject();
						auditParams.put("rmp.archive.Archive_Name","ad_archive_"+domainId.getInt(i)+"_"+fullBackupId.getInt(i));
						// AD deletes pass false where the Azure branch passes true; the other
						// audit arguments follow the same pattern.
						BackupArchive.addArchiveAuditDetails(loginName,false,107,domainId.getInt(i),"Success",auditParams);

					} else {
						failedResults.put("ad_archive_"+domainId.getInt(i)+"_"+fullBackupId.getInt(i));
						JSONObject auditParams = new JSONObject();
						auditParams.put("rmp.archive.Archive_Name","ad_archive_"+domainId.getInt(i)+"_"+fullBackupId.getInt(i));
						BackupArchive.addArchiveAuditDetails(loginName,false,107,domainId.getInt(i),"Failed",auditParams);
					}
				}
				jObj.put("successFullResults", successFullResults);
				jObj.put("failedResults", failedResults);
				jObj.put("underRetention", underRetention);
				response.getWriter().print(jObj);
			}
			else if(request.getRequestURI().equals("/BackupArchiveServ/azureDeleteLiveBackup")) {

				JSONArray domainId = (JSONArray) reqParams.get("domainIds");
				JSONArray fullBackupId = (JSONArray) reqParams.get("fullbackupIds");
				JSONArray successFullResults = new JSONArray();
				JSONArray failedResults = new JSONArray();
				JSONArray underRetention = new JSONArray();

				for (int i = 0; i < domainId.length(); i++) {
					// The Azure delete loop matches the AD one except for the module ordinal, the
					// azure_archive_ prefix and the true audit flag. Here the audit is written
					// before the name joins the success list.
					if (BackupArchive.deleteLiveBackup(domainId.getLong(i), fullBackupId.getLong(i), ArchiveConstants.ArchiveModule.AzureAD.ordinal())) {
                        JSONObject auditParams = new JSONObject();
                        auditParams.put("rmp.archive.Archive_Name","azure_archive_"+domainId.getInt(i)+"_"+fullBackupId.getInt(i));
                        BackupArchive.addArchiveAuditDetails(loginName,true,107,domainId.getInt(i),"Success",auditParams);
                        successFullResults.put("azure_archive_"+domainId.getInt(i)+"_"+fullBackupId.getInt(i));

					} else {
                        failedResults.put("azure_archive_"+domainId.getInt(i)+"_"+fullBackupId.getInt(i));
                        JSONObject auditParams = new JSONObject();
                        auditParams.put("rmp.archive.Archive_Name","azure_archive_"+domainId.getInt(i)+"_"+fullBackupId.getInt(i));
                        BackupArchive.addArchiveAuditDetails(loginName,true,107,domainId.getInt(i),"Failed",auditParams);
					}
				}
				jObj.put("successFullResults", successFullResults);
				jObj.put("failedResults", failedResults);
				jObj.put("underRetention", underRetention);
				response.getWriter().print(jObj);
			}

		} 
		catch (Exception ex) {
			// If a failure happens after some pairs were handled, those restores or deletions stay
			// done, but no summary is sent.
			ex.printStackTrace();
			LogWriter.esArchive.severe("Exception in BackupArchiveServ.doPost() " + ex);
		}
	}
}
