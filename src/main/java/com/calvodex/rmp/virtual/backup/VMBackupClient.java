/*
 * Struts dispatch handlers for virtual machine backup screens. Each one decodes a URL-encoded JSON
 * string from the "req" parameter, calls a backup server or util method, prints a JSON reply and
 * returns null, so Struts forwards nowhere. Failures are reported as an errorCode/errorMsg pair.
 * createSchedule and updateSchedule check the schedule name first. createSchedule can also start a
 * quick backup on the shared thread pool, but only while fewer than five backups and restores are
 * running in total. Any exception is logged and swallowed, and the response may then have no body.
 */
package com.calvodex.rmp.virtual.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.VirtualThreadPool;
import com.calvodex.rmp.virtual.flowhandler.schedule.Backup;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;

import java.net.URLDecoder;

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
 * This class will be act as a client for the Action class
 */

public class VMBackupClient extends DispatchAction {

	/**
	 * Expects the decoded JSON to hold a "scheduledetails" object with a "schedulename". A name
	 * that fails the check is answered with an error and returns early, so no schedule is created.
	 */
	public ActionForward createSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse resp) {
	LogWriter.virtual.info("API called: VMBackupClient.createSchedule()");
		try {
			HttpSession session = request.getSession();
			// Null when the session has no LOGIN_NAME attribute. The value is handed to the
			// quick-backup collector so the run knows who started it.
			String initiator=(String)session.getAttribute("LOGIN_NAME");
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			// A missing "req" parameter or bad JSON throws here and lands in the catch block,
			// which writes nothing.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			/* 
			 * Backup Name Validation
			 * Escape Sequences Validation
			 */
			
			if(!VirtualMachineUtil.checkName(inputJSONObject.getJSONObject("scheduledetails").get("schedulename").toString()))
			{
				retval.put("errorCode", ErrorCode.BACKUP_NAME_CONTAINS_SPECIAL_CHARECTERS.getId());
				retval.put("errorMsg", ErrorCode.BACKUP_NAME_CONTAINS_SPECIAL_CHARECTERS.getMsg());
				resp.getWriter().print(retval.toString());
				return null;
			}
			
			
			// The server's result becomes the reply, replacing the empty object built above.
			retval = VMBackupServer.createBackupSchedule(inputJSONObject.getJSONObject("scheduledetails"));
			
			// A quick run starts only if the flag parses as "true" (case-insensitive; anything
			// else is false) and the server result carries "status". The result must then also
			// hold "backupid", or parsing it below throws.
			if (inputJSONObject.getJSONObject("scheduledetails").has("isquickbackup")
					&& 
				Boolean.parseBoolean(inputJSONObject.getJSONObject("scheduledetails").get("isquickbackup").toString())
					&&
				retval.has("status"))
			{
					Backup backup=BackupCollectionManager.getCollectionManager().getBackupObject(Long.parseLong(retval.get("backupid").toString()));
		    		VirtualThreadPool threadPool=VirtualThreadPool.getInstance();
		    		LogWriter.virtual.severe("Thread Pool Queue Size "+threadPool.getQueueSize());
		    		
					// Concurrency cap over backups and restores together. For example, 3 active
					// backups plus 1 restore gives 4 < 5, so the run starts; 3 plus 2 gives 5, so
					// it is refused. When refused, the schedule already exists and the error is
					// added to the same reply that holds the server's status.
					if(VirtualBackupServerUtil.getActiveBackups().getInt("active") + VirtualRestoreServerUtil.getActiveRestores().getInt("active") < 5)
		    		{
						// The collector needs the schedule id, which is looked up from the backup
						// id the server returned.
						BackupCollector backupCollector = new BackupCollector(backup, Long.parseLong(VirtualBackupServerUtil.getScheduleId(Long.parseLong(retval.get("backupid").toString())).get("scheduleid").toString()));
	                    // Set before runTask so the task sees the initiator when it runs.
	                    backupCollector.initiator=initiator;
		    			threadPool.runTask(backupCollector);
		    		}else{
		    		retval.put("errorCode", ErrorCode.PROCESS_LIMIT_REACHED.getId());
			        retval.put("errorMsg", ErrorCode.PROCESS_LIMIT_REACHED.getMsg());
		    		}
		    		
		    		
			}
			
			
			resp.getWriter().print(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

		}
	return null;
	}

	/**
	 * Same name check as createSchedule, but with no early return: the error reply and the edit
	 * are exclusive branches, and one print serves both.
	 */
	public ActionForward updateSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse resp) {
	LogWriter.virtual.info("API called: VMBackupClient.updateSchedule()");
		try {
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			/* 
			 * Backup Name Validation
			 * Escape Sequences Validation
			 */
			
			if(!VirtualMachineUtil.checkName(inputJSONObject.getJSONObject("scheduledetails").get("schedulename").toString()))
			{
				retval.put("errorCode", ErrorCode.BACKUP_NAME_CONTAINS_SPECIAL_CHARECTERS.getId());
				retval.put("errorMsg", ErrorCode.BACKUP_NAME_CONTAINS_SPECIAL_CHARECTERS.getMsg());
			}else{
			retval = VMBackupServer.editBackupSchedule(inputJSONObject.getJSONObject("scheduledetails"));
			}
			resp.getWriter().print(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

		}
	return null;
	}

	/**
	 * Reads "backupid" and "deletefiles". The flag counts only when it equals "true" ignoring
	 * case; any other value keeps the backup files.
	 */
	public ActionForward deleteBackup(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse resp) {
	LogWriter.virtual.info("API called: VMBackupClient.deleteBackup()");
		try {
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			retval = VMBackupServer.deleteBackupSchedule(Long.parseLong(inputJSONObject.get("backupid").toString()),
					Boolean.parseBoolean(inputJSONObject.get("deletefiles").toString()));
			resp.getWriter().print(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

		}
	return null;
	}

	/**
	 * Pages through backup schedules. "limit" and "rangestart" must be integer strings, or the
	 * request ends in the catch block.
	 */
	public ActionForward getSchedules(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse resp) {

		try {
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			// Restricts the listing to schedule rows whose VIRTUAL_ENVIRONMENT equals 1.
			Criteria virtualCriteria =new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "VIRTUAL_ENVIRONMENT"), 1, QueryConstants.EQUAL);
			JSONObject scheduleDetails = VirtualBackupServerUtil.getBackupDetails(inputJSONObject.getJSONArray("scheduleids"),
					Integer.parseInt(inputJSONObject.get("limit").toString()),
					Integer.parseInt(inputJSONObject.get("rangestart").toString()),virtualCriteria);
			// A null result is treated as a failed database read. An empty result is still
			// returned under "scheduledetails".
			if (scheduleDetails == null) {
				retval.put("errorCode", ErrorCode.DB_READ_FAILED.getId());
				retval.put("errorMsg", ErrorCode.DB_READ_FAILED.getMsg());

			} else {
				retval.put("scheduledetails", scheduleDetails);
			}
			resp.getWriter().print(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

		}
		return null;
	}

	
	/**
	* Lists the repositories usable as shared storage, depending on the
	* number of ES nodes.
	*/
	public ActionForward populateSharedStorageDropdown(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse resp) {
		try {
			JSONObject retval = new JSONObject();
			JSONArray repList = null;
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			Criteria criteria = null;
	    	// The filter depends on how many entries this call returns. More than one allows only
	    	// the SHARED repository type; otherwise every type except the two Azure types is
	    	// allowed. Enum ordinals are compared with the stored REPOSITORY_TYPE values, so the
	    	// enum order must match those values.
	    	int esNodesCount = ESClusterDetails.getESRepositories(false, false).length();
	    	if(esNodesCount>1) {
	    		criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"),
						RepositoryConstants.RepositoryTypes.SHARED.ordinal(), QueryConstants.EQUAL);
	    	}
	    	else {
	    		criteria
				= new Criteria(
					Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"),
                    new int[]{
                        RepositoryConstants.RepositoryTypes.AZURE_FILES.ordinal(),
                        RepositoryConstants.RepositoryTypes.AZURE_BLOB.ordinal()
                    },
					QueryConstants.NOT_IN);
	    	}
			repList = VirtualBackupServerUtil.getRepository(inputJSONObject.getJSONArray("repositoryids"),criteria);
			if (repList == null) {
				retval.put("errorCode", ErrorCode.DB_READ_FAILED.getId());
				retval.put("errorMsg", ErrorCode.DB_READ_FAILED.getMsg());

			} else {
				retval.put("repository", repList);
			}

			resp.getWriter().print(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

		}

		return null;
	}
	
	/**
	 * Passes a null criteria, so this handler adds no repository-type filter of its own.
	 */
	public ActionForward populateStorageDropdown(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse resp) {
		try {
			JSONObject retval = new JSONObject();
			JSONArray repList = null;
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			Criteria criteria =null;
			repList = VirtualBackupServerUtil.getRepository(inputJSONObject.getJSONArray("repositoryids"),criteria);
			if (repList == null) {
				retval.put("errorCode", ErrorCode.DB_READ_FAILED.getId());
				retval.put("errorMsg", ErrorCode.DB_READ_FAILED.getMsg());

			} else {
				retval.put("repository", repList);
			}

			resp.getWriter().print(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

		}

		return null;
	}
	
	/**
	 * Same reply shape as populateStorageDropdown, but the list comes from the proxy-specific
	 * lookup.
	 */
	public ActionForward populateStorageDropdownForProxy(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse resp) {
		try {
			JSONObject retval = new JSONObject();
			JSONArray repList = null;
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			repList = VirtualBackupServerUtil.getRepositoryForProxy(inputJSONObject.getJSONArray("repositoryids"),(Criteria)null);
			if (repList == null) {
				retval.put("errorCode", ErrorCode.DB_READ_FAILED.getId());
				retval.put("errorMsg", ErrorCode.DB_READ_FAILED.getMsg());

			} else {
				retval.put("repository", repList);
			}

			resp.getWriter().print(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

		}

		return null;
	}

}
