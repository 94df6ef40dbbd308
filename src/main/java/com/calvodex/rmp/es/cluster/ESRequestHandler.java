/*
 * Checks and launches an administrative action on a search-engine storage node, and records an
 * audit entry for it. `validateRequest` flattens the request JSON and opens an audit row with
 * status Initiated. It then calls `validate` and closes the row as Success or Failed from the
 * response. `validate` resolves the host, loads or builds a `NodeConfiguration` and takes a
 * per-repository operation lock. It runs reachability, credential and action-specific checks,
 * releasing the lock on each early exit, then hands long-running work to `ESClusterTask` on a
 * shared thread pool.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.node.BaseESOSHandler;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.node.WindowsESHandler;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESRequestHandler {

	/**
	 * Fixed pool of five threads shared by every request; a sixth queued task waits until one of
	 * the five finishes.
	 */
	public static ExecutorService esaction = Executors.newFixedThreadPool(5);
	/**
	 * Static and reassigned on each `validate` call, so concurrent requests share one reference.
	 */
	private static BaseESOSHandler esHandler;
	private static Logger logger = LogWriter.elasticsearch;
	
	/**
	 * Returns the JSON built by `validate`, which has "Status" and "Message" keys, after updating
	 * the audit row that this method created.
	 */
	public static JSONObject validateRequest(JSONObject details) throws Exception { 
		logger.info("Started Validating request for the action "+details.optString("ACTION",""));
		String action = details.optString("ACTION","");
		String repositoryName = details.optString("REPOSITORY_NAME","");
		String host = details.optString("HOST_NAME",""); //IP address
		String user = details.optString("USERNAME","");
		String pass = details.optString("PASSWORD","");
		String operatingSystem = details.optString("OS", "Windows");
		String domain = details.optString("DOMAIN","");
		String directory = details.optString("DIRECTORY", "C:\\elasticsearch\\" ); //application home folder 
		
		JSONObject datapaths = new JSONObject();
		
		// A missing DATA_PATHS key yields an empty array, so `datapaths` stays an empty object.
		JSONArray datapathsArray = details.has("DATA_PATHS") ? details.optJSONArray("DATA_PATHS") : new JSONArray();
			
		for(int index = 0; index < datapathsArray.length(); index++) {
			// Each element is copied through its string form before its keys are merged into the
			// single `datapaths` object; a key repeated in a later element overwrites the earlier
			// value.
			JSONObject individualDataPath = new JSONObject((datapathsArray.getJSONObject(index)).toString());
			
			Iterator<String> iterator = individualDataPath.keys();
			String keyName;

			while (iterator.hasNext()) {
				keyName = iterator.next();
				datapaths.put(keyName,individualDataPath.get(keyName));
			}
		}
		String tcpport = details.optString("TCP_PORT","default");
		// A non-numeric JVM_HEAP_SIZE makes `parseFloat` throw before any audit row exists.
		Float heapSize = Float.parseFloat(details.optString("JVM_HEAP_SIZE","2"));
		String changeNode = details.optString("CHANGE_NODE","");
		Long changeRepositoryId = details.optLong("CHANGE_REPOSITORY_ID",0L);
		JSONObject auditParams = null;
		// For delete and move, the target repository's name, looked up by CHANGE_NODE, is attached
		// to both the initial and the failure audit entries.
		if((action.equals("DELETE_NODE")) || (action.equals("MOVE"))) {
			auditParams = new JSONObject().put("New Repository", ESClusterDetails.getESRepositories(changeNode, false).getString("REPOSITORY_NAME")); 
		}
		// If audit creation throws, `fillAuditDetails` returns 0 and that id is still passed on.
		long auditId = fillAuditDetails(repositoryName, action, "Initiated", auditParams);
		JSONObject response = validate(action, repositoryName, host, user, pass, operatingSystem, domain, directory, datapaths,
				tcpport, changeNode, changeRepositoryId, heapSize, auditId, auditParams);
		String status = response.getString("Status");
		String message = response.getString("Message");
		// The three "initiated" messages mean work continues on the pool, so the audit row is not
		// set to Success here.
		if(status.equals("Success") && !(message.equals("rmp.admin.dm.initiated") || message.equals("rmp.admin.dm.move_initiated") || message.equals("rmp.admin.dm.delete_initiated"))) { /** ADD settings, Verify, Edit Config */
			RMPAuditHandler.updateAuditDetails(auditId, "Success", null);
		}
		else if(status.equals("Failed") || status.equals("rmp.admin.dm.repository_in_use")) {
			// Covers the normal failure status and the in-use status, which `validate` returns as
			// its own status string; any other status leaves the audit row as it is.
			auditParams = (auditParams == null) ? new JSONObject() : auditParams;
			RMPAuditHandler.updateAuditDetails(auditId, "Failed", new JSONObject().put("NORMAL", auditParams.put("Reason", message)));
		}
		return response;
	}
	
	/**
	 * Returns a response JSON from `ESClusterUtil.responseBuilder` or from a handler. The lock
	 * registered on `repositoryMapper` (and on `changeRepositoryMapper` for delete/move) must be
	 * removed on every early return, or passed to `ESClusterTask`, which receives both mappers.
	 */
	private static JSONObject validate(String action, String repositoryName, String host, String user, String pass,
			String operatingSystem, String domain, String directory, JSONObject datapaths, String tcpport,
			String changeNode, Long changeRepositoryId, Float heapSize, long auditId, JSONObject auditParams) throws Exception {
		
		RepositoryMapper repositoryMapper = null;
		RepositoryMapper changeRepositoryMapper = null;
		// The same module value is used for every register and remove call below, so lock entries
		// pair up.
		RepositoryMapper.Modules module = (action.equals("DELETE_NODE") || action.equals("MOVE"))
				? RepositoryMapper.Modules.NODE_MANAGER_MOVE : RepositoryMapper.Modules.NODE_MANAGER;
		NodeConfiguration prop;
		// The resolved name replaces the input host for both the new-node and the stored-node
		// lookup paths.
		host = resolveHostname(host);
		switch(action) {
			case "ADD_NODE" : 
			case "VERIFY_CREDENTIALS" : 		
					prop = new NodeConfiguration(host, repositoryName, user, pass, operatingSystem, domain, directory, tcpport, heapSize);
					prop.setAuditId(auditId);
					prop.setAuditParams(auditParams);
					// Adding or verifying the machine this code runs on is refused before any lock
					// or remote call.
					if(prop.isLocalhost()) {
						return ESClusterUtil.responseBuilder("Failed",ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLATION_ALREADY_EXISTS));
					}
					break;
		
			case "EDIT_CONFIGURATION" :
			case "EDIT_CONFIGURATION_LOCAL" :	
			case "DELETE_NODE" :	
			case "DELETENOW" :	
			case "MOVE" :
			case "START_SERVER" :	
			case "STOP_SERVER" :
			case "updateStaticSetting" :
			case "RETRY" :
			case "RESTART" :
			case "UPGRADE_ES" :
					/* Retrieve the propreties from the database */
					prop = NodeConfiguration.getNodeProperties(host);
					if(prop == null) {
						return ESClusterUtil.responseBuilder("Failed", "Failed");
					}
					prop.setAuditId(auditId);
					prop.setAuditParams(auditParams);
					// check for maintenance operation and acquire lock
					repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(prop.getRepositoryId());
					// Any operation of any module on this repository blocks a new one; no lock is
					// registered in that case, so nothing needs releasing.
					if(repositoryMapper.isNodeInUse(RepositoryMapper.Modules.ALL)) {
						return ESClusterUtil.responseBuilder("rmp.admin.dm.repository_in_use","rmp.admin.dm.repository_in_use");
						
					}
					repositoryMapper.registerOperation(prop.getRepositoryId(), module);
					// Edit values from the request override the stored ones only for the two edit
					// actions; other actions keep the stored configuration.
					if(action.equals("EDIT_CONFIGURATION") || action.equals("EDIT_CONFIGURATION_LOCAL")) { //set properties for Edit
						prop.setUserName(user); 
						prop.setDestination(directory);
						prop.setDataPaths(datapaths);
						prop.setTcpPort(tcpport);
						prop.setHeapSize(heapSize);
						prop.setRepositoryName(repositoryName);
					}
					if(action.equals("DELETENOW") || action.equals("DELETE_NODE") || action.equals("MOVE")) {
						prop.setChangeNode(changeNode);
						prop.setChangeRepositoryId(changeRepositoryId);
						if(!action.equals("DELETENOW")) {
							changeRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(prop.getChangeRepositoryId());
							// The target repository is checked only against NODE_OPERATIONS, and
							// the source lock taken just above is released if it is busy.
							if(changeRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS)) {
								/* release the lock */
								repositoryMapper.removeOperation(prop.getRepositoryId(), module);
								return ESClusterUtil.responseBuilder("rmp.admin.dm.repository_in_use","rmp.admin.dm.target_repository_in_use");							
							}
							changeRepositoryMapper.registerOperation(prop.getChangeRepositoryId(), module);
						}
						else {
							// DELETENOW takes no target lock and is refused while the node still
							// holds backups.
							if(ESNodeDetails.hasBackupsInNode(prop.getRepositoryId())) {
								/* release the lock */
								repositoryMapper.removeOperation(prop.getRepositoryId(), module);
								return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETING_NODE_IN_USE));
							}
						}
					}
					break;
			// An unrecognised action returns Failed with no lock taken; `validateRequest` then
			// marks the audit row Failed.
			default : return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.UNKNOWN_NODE));		
		}
		
		// The Windows handler is used whatever value the OS field carries.
		esHandler = new WindowsESHandler();
		
		
		// Each non-null mapper's lock is released; for ADD_NODE and VERIFY_CREDENTIALS both
		// mappers are still null here.
		if(!(prop.isHostReachable())) {
			if(repositoryMapper != null) {
				repositoryMapper.removeOperation(prop.getRepositoryId(), module); // release the lock
			}
			if(changeRepositoryMapper != null) {
				changeRepositoryMapper.removeOperation(prop.getChangeRepositoryId(), module); // release the lock
			}
			return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.DESTINATION_HOST_NOT_REACHABLE));
		}
		// skip connectivity test for the local node
		if(!(prop.isLocalhost())) {
			JSONObject status =  esHandler.verifyCredentials(prop);
			// Only an authentication-failure message stops the request; other messages from
			// `verifyCredentials` let it continue.
			if(status.get("Message").toString().equalsIgnoreCase(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.AUTHENTICATION_FAILED))){
				if(repositoryMapper != null) {
					repositoryMapper.removeOperation(prop.getRepositoryId(), module); // release the lock
				}
				if(changeRepositoryMapper != null) {
					changeRepositoryMapper.removeOperation(prop.getChangeRepositoryId(), module); // release the lock
				}
				return status;
			}
		}
		switch(action) {
			// The ADD_NODE checks run in order and stop at the first failure: architecture,
			// duplicate name, folder permission, free space, RAM, TCP port, then database insert.
			// No lock is held while they run.
			case "ADD_NODE" :
					/* Check for architecture */
					String osArch = esHandler.getArchitecture(prop);
					// The architecture string only has to contain "64" somewhere to pass.
					if(!osArch.contains("64")) {
						return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.OSARCH_NOT_SUPPORTED));
					}
					/* Check for a duplicate repository name */
					if(!(prop.checkForDuplicateName())) {
						return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REPOSITORY_NAME_EXISTS));						
					}
					JSONObject response = esHandler.checkFolderPermission(prop);
					if(!response.getString("Status").equalsIgnoreCase("Success")) {
						return response;
					}
					JSONObject freeSpaceCheck = prop.checkFreeSpace();
					if(!freeSpaceCheck.get("Status").toString().equalsIgnoreCase("Success")) {
						return ESClusterUtil.responseBuilder("Failed", freeSpaceCheck.get("Message").toString());
					}
					JSONObject ramCheck = prop.checkRAM();
					if(!ramCheck.get("Status").toString().equalsIgnoreCase("Success")) {
						return ESClusterUtil.responseBuilder("Failed", ramCheck.get("Message").toString());
					}
					JSONObject portCheck = prop.checkTCPport();
					if(!portCheck.get("Status").toString().equalsIgnoreCase("Success")) {
						return ESClusterUtil.responseBuilder("Failed", portCheck.get("Message").toString());
					}
					/* insert the values into the database if all checks are satisfied */
					JSONObject dbStatus = prop.addToDatabase();
					// A duplicate insert is reported as an existing installation, separately from
					// a plain insert failure.
					if(dbStatus.has("isDuplicate") && dbStatus.getBoolean("isDuplicate")) {
						return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLATION_ALREADY_EXISTS));						
					}
					if(!dbStatus.getBoolean("Status")) {
						return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_ADDING_TODATABASE));
					}
					// The lock is taken only after the insert, because the repository id comes
					// from the stored row.
					repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(prop.getRepositoryId());
					repositoryMapper.registerOperation(prop.getRepositoryId(), module); // agent handles lock release
					break;
					
			case "DELETE_NODE" :
			case "MOVE" :
			case "DELETENOW" :
					// skip checking this if the object to be deleted is an orphaned one
					if(!action.equals("DELETENOW"))
					{
						JSONObject nodeDetails = ESNodeDetails.getLiveNodeDetails();
						// Both the source and target node names must appear among the live nodes.
						// The error names the source if it is missing, otherwise the target.
						if(!(nodeDetails.has(prop.getNodeName())) || !(nodeDetails.has(prop.getChangeNode()))) {
							repositoryMapper.removeOperation(prop.getRepositoryId(), module);	
							changeRepositoryMapper.removeOperation(prop.getChangeRepositoryId(), module);
							return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage((!(nodeDetails.has(prop.getNodeName())) ? ESConstants.ErrorCodes.SOURCE_HOST_NOT_REACHABLE : ESConstants.ErrorCodes.DESTINATION_HOST_NOT_REACHABLE)));						
						}
						JSONObject srcNodeDetails = ESClusterDetails.getESRepositories(prop.getNodeName(), false);
						JSONObject changeNodeDetails = ESClusterDetails.getESRepositories(prop.getChangeNode(), false);
						// Passes only when the target's free space is at least the source's backup
						// size. For example, free space 10 against a backup size of 12 compares as
						// -1 and fails. The long size is widened to float for the comparison.
						if(Float.compare(GeneralUtil.formatSize(changeNodeDetails.getString("REPOSITORY_FREE_SPACE")),srcNodeDetails.getLong("BACKUP_SIZE")) == -1) {
							/* Target repository does not have enough space to store the backups from the source node */
							repositoryMapper.removeOperation(prop.getRepositoryId(), module);	
							changeRepositoryMapper.removeOperation(prop.getChangeRepositoryId(), module);
							return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.INSUFFICIENT_STORAGE_IN_TARGET));						
						}
					}
					// The folder-permission check runs for DELETE_NODE and DELETENOW only.
					if(!action.equals("MOVE"))
					/* Check for Access denied message */
					{
						JSONObject folderPermission = esHandler.checkFolderPermission(prop);
						if(folderPermission.getString("Message").contains(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR))) {
							// The access-denied reason is saved on the node record before the
							// locks are released.
							prop.updateFailedStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR));
							repositoryMapper.removeOperation(prop.getRepositoryId(), module);	// remove lock
							// DELETENOW never registered a target lock, so only the source lock is
							// removed.
							if(!action.equals("DELETENOW")) {
								changeRepositoryMapper.removeOperation(prop.getChangeRepositoryId(), module);
							}
							return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR));
						}
					}
					break;
					
			case "VERIFY_CREDENTIALS" :
					// Credential verification ends here with no lock to release and no task
					// submitted.
					return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.credentials_verified");
					
			case "EDIT_CONFIGURATION" :
					// The `finally` block releases the lock whether the edit returns or throws.
					try {
						JSONObject editResponse = esHandler.editConfiguration(prop);
						return editResponse;
					} finally {
						repositoryMapper.removeOperation(prop.getRepositoryId(), module); // remove lock
					}
		
			case "EDIT_CONFIGURATION_LOCAL" :
					try {
						JSONObject resp = esHandler.editLocalConfigration(prop);
						return resp;
					} finally {
						repositoryMapper.removeOperation(prop.getRepositoryId(), module); // remove lock
					}
		}

		logger.info("Finished Validating request for the action");
		// Actions that reach this point run asynchronously, and the task receives the locks still
		// held. START_SERVER, STOP_SERVER, updateStaticSetting, RETRY, RESTART and UPGRADE_ES need
		// no extra checks after the connectivity test.
		esaction.execute(new ESClusterTask(action, prop, repositoryMapper, changeRepositoryMapper, module));
		switch(action) {
			case "DELETE_NODE" :
			case "DELETENOW" :	
				// The distinct delete and move messages let `validateRequest` leave the audit row
				// open, just as it does for the generic "initiated" message.
				prop.updateRunningStatus("rmp.admin.dm.delete_initiated");
				return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.delete_initiated");
				
			case "MOVE" : 
				prop.updateRunningStatus("rmp.admin.dm.move_initiated");
				return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.move_initiated");
				
			case "START_SERVER" :
				prop.updateRunningStatus("rmp.admin.dm.starting_esservice");
				// Start and stop record their own running status but still return the generic
				// initiated message.
				break;
				
			case "STOP_SERVER" :
				prop.updateRunningStatus("rmp.admin.dm.stoping_esservice");
				break;
		}
		return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.initiated");
	}

	/**
	 * Returns a short host name when the reverse lookup gives a dotted name that does not start
	 * with a number, for example "node1.example.local" gives "node1". Returns the lookup result as
	 * is when it contains no dot.
	 */
	private static String resolveHostname(String hostIP) {
		try {
			InetAddress address = InetAddress.getByName(hostIP);
			String hostAddress = address.getHostName();
			if(!(hostAddress.contains("."))) { // not appended with dns address ex. node1_192
				return hostAddress;
			}
			/** Input 127.0.0.1 Expected either 127.0.0.1 (external call) or node1 127.0.0.1 */
			try {
				Integer.parseInt(hostAddress.substring(0, hostAddress.indexOf(".")));
			}
			catch(Exception e) {
				hostAddress = hostAddress.substring(0, hostAddress.indexOf("."));
				return hostAddress;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// Reached for unresolvable hosts and for address-shaped lookup results.
		return hostIP;
	}

	/**
	 * Builds the audit record from the logged-in user and the action, and returns its id. Any
	 * exception is printed and 0 is returned instead.
	 */
	private static long fillAuditDetails(String repositoryName, String action, String status, JSONObject auditParams) {
		try {
			JSONObject auditObject = new JSONObject();
			auditObject.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
			auditObject.put("MODULE_ID", RMPAuditHandler.ADMIN);
			auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
			auditObject.put("ACTIVITY_OBJECT", repositoryName);
			auditObject.put("ACTIVITY_TYPE_ID", getActivityType(action));
			auditObject.put("STATUS", status);
			if(auditParams != null)
			{
				auditObject.put("AUDIT_PARAMS", new JSONObject()
						.put("NORMAL", auditParams));
			}
			return RMPAuditHandler.fillAuditDetails(auditObject, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0L;
	}
	
	/**
	 * Maps each action to the numeric activity type stored with its audit row. Paired actions
	 * share an id, and any action not listed, such as updateStaticSetting, gets 47.
	 */
	private static int getActivityType(String action) {
		switch (action) {
			case "ADD_NODE" : return 39;
			case "VERIFY_CREDENTIALS" : return 40;
			case "EDIT_CONFIGURATION" :
			case "EDIT_CONFIGURATION_LOCAL" : return 42;
			case "DELETE_NODE" :
			case "DELETENOW" : return 41;
			case "MOVE" : return 43;
			case "START_SERVER"  : 
			case "RESTART" : return 44;
			case "STOP_SERVER"   : return 45;
			case "RETRY" : return 46;
			case "UPGRADE_ES" : return 56;
		}
		return 47;
	}

}
