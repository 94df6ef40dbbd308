/*
 * Runs node-management actions for a cluster of search nodes: adding, deleting, moving, starting,
 * stopping, restarting and upgrading nodes, plus cluster-wide start and stop, first-time
 * registration of the local node, and notification settings. executeAction is the dispatcher; it
 * routes an action string to the shared handler and to the two resumable upgrade chains
 * (updateESVersion, then installSearchGuard), then releases the repository operation and records
 * the audit outcome. Node progress is persisted as a numeric STATUS in RMPESNodesDetails, read
 * back through getNodeStatusInfo. Codes 1001 to 1007 mean an unfinished version-upgrade step and
 * 2001 to 2007 an unfinished plugin step, so interrupted upgrades resume where they stopped.
 * startOrStopCluster runs nodes either inline or on the esaction pool.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.node.BaseESOSHandler;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.node.WindowsESHandler;
import com.calvodex.rmp.es.security.CertificateGenerator;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryMapper.Modules;
import com.calvodex.rmp.respository.RepositoryServer;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.psexecutil.PSExecHandler;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ESClusterActions{
    /**
     * Cluster operations log to the search-engine logger, while the upgrade paths log to
     * LogWriter.general.
     */
    private static Logger logger = LogWriter.elasticsearch;
    /**
     * Shared by every static entry point. Each public action assigns a fresh WindowsESHandler to
     * this field before using it, so the field holds whatever the most recent call assigned.
     */
    private static BaseESOSHandler esHandler;
    /**
     * Five worker threads run per-node start and stop tasks submitted by startOrStopCluster when
     * the caller does not wait for completion.
     */
    public static ExecutorService esaction = Executors.newFixedThreadPool(5);

    /**
     * Performs one node action and returns a JSON result carrying at least Status, which is
     * Success or Failed. Whatever the action, it always ends by calling removeOperation for the
     * node's repository and the given module. When the audit id is not -1, it records Success, or
     * Failed with the response Message as the reason. The one early return skips both of these
     * steps.
     */
    public static JSONObject executeAction(String action,NodeConfiguration prop,RepositoryMapper repositoryMapper,RepositoryMapper changeRepositoryMapper, Modules module) throws Exception {
        esHandler = new WindowsESHandler();
        JSONObject response = null;
        Long migrationId = null;
        switch(action){
            case "ADD_NODE":
                // Validation runs before anything touches the node. On failure the node is marked
                // with status 3 and the validation result becomes the response, so the audit
                // records its message.
                JSONObject validationResponse = ESClusterUtil.validateProperties(prop,esHandler);
                if(!validationResponse.getString("Status").equals("Success")) {
                    prop.updateStatus(3,validationResponse.getString("Message"));
                    response = validationResponse;
                }else{
                    response = esHandler.addNode(prop);
                }
                reAddUnknownNode(response,prop.getNodeName());
                break;
            // DELETE_NODE and MOVE record a migration from the node's repository to the change
            // repository, then fall through into DELETENOW. DELETENOW alone leaves migrationId
            // null.
            case "DELETE_NODE":
            case "MOVE":
                migrationId = ESRepositoryMigration.addRepositoryMigration(module.moduleId, prop.getRepositoryId(), prop.getRepositoryId(), prop.getChangeRepositoryId());
            case "DELETENOW":
                // The node is deleted only after its data has been moved off. If the move fails,
                // the data is re-added to the node and the migration is marked failed.
                if(ESClusterUtil.moveDataFromNode(prop,action)){
                    response = esHandler.deleteNode(prop,action);
                    ESRepositoryMigration.updateSuccessStatus(migrationId);
                }else{
                    // If shutdown has begun, the method returns before re-adding data, releasing
                    // the operation or auditing, and the returned response is null.
                    if(ESUtil.isShutdownHookCalled()) return response;
                    boolean reAddStatus = ESClusterUtil.reAddDataForNode(prop);
                    ESRepositoryMigration.updateFailedStatus(migrationId);
                    response = new JSONObject().put("Status","Failed").put("Message","-");
                    logger.info("Readding node properties since removeDataFromNode failed. Readd status : "+reAddStatus);
                }
                // This runs whether the move succeeded or failed.
                prop.updateSuccessStatus("rmp.admin.dm.node_successful");
                // Only DELETE_NODE and MOVE registered an operation on the change repository, so
                // only they release it here.
                if(! action.equals("DELETENOW"))
                    changeRepositoryMapper.removeOperation(prop.getChangeRepositoryId(),module);
                break;
            case "START_SERVER":                
                    // getNodeStatusInfo returns an empty object when no node row matches.
                    // getString then throws JSONException for the missing key, so a node without a
                    // row aborts the action with an exception.
                    JSONObject nodeStatusInfo=getNodeStatusInfo(prop.getRepositoryId());
                    nodeStatusInfo.getString("statusMsg");
                	LogWriter.general.info("status:" + nodeStatusInfo);
                	// Codes 1001 and above mark a pending ES version or plugin upgrade step. The
                	// break leaves the switch with a Failed response.
                	if(nodeStatusInfo.getInt("status") >= 1001){ //Do not startserver when Node is in upgrading mode
                		// The NODE_MANAGER registration is released here, and the operation for
                		// the passed module is released again after the switch.
                		repositoryMapper.removeOperation(prop.getRepositoryId(),Modules.NODE_MANAGER);
                		response = new JSONObject().put("Status","Failed").put("Message","-");
                		break;
                	}
                	response = esHandler.startServerFun(prop);
                	reAddUnknownNode(response,prop.getNodeName());
                break;
            case "STOP_SERVER":
                response = esHandler.stopServerFun(prop);
                break;
            case "updateStaticSetting":
                response = esHandler.updateStaticSettings(prop);
                reAddUnknownNode(response,prop.getNodeName());
                break;
            case "RETRY":
                response = esHandler.retryInstallation(prop);
                reAddUnknownNode(response,prop.getNodeName());
                break;
            case "RESTART":
                // Restart ignores the stop result; only the start result decides the response.
                esHandler.stopServerFun(prop);
                response = esHandler.startServerFun(prop);
                reAddUnknownNode(response,prop.getNodeName());
                break;
            case "UPGRADE_ES":
                // Chooses which upgrade chain to resume from the persisted status. 1007 and 2006
                // are the codes each chain reports for an exception outside its steps, so they
                // restart from that chain's first step. Example: a stored status of 1004 resumes
                // updateESVersion at retaining files. On success, status becomes 2001 so the
                // plugin chain runs next in the same call.
                int status = getNodeStatusInfo(prop.getRepositoryId()).getInt("status");
                if(status > 1000 && status <= 1007) {
                    response = updateESVersion(prop, (status==1007)?1001:status);
                    if (response.getString("Status").equals("Success")){
                        prop.updateSuccessStatus("rmp.admin.dm.node_successful");
                        status = 2001; //continue installSearchGuard if updateESVersion is success
                    }
                    else
                        prop.updateStatus(response.getInt("errorCode"),"rmp.admin.dm.node_es_upgrading_failed");
                }
                if(status > 2000 && status <= 2007) {
                    response = installSearchGuard(prop,(status==2006)?2001:status);
                    if (response.getString("Status").equals("Success")){
                        prop.updateSuccessStatus("rmp.admin.dm.node_successful");
                        // The node is started only after the plugin chain succeeds. The start
                        // result does not affect the response.
                        esHandler.startServerFun(prop);
                    }
                    else
                        prop.updateStatus(response.getInt("errorCode"),"rmp.admin.dm.node_es_upgrading_failed");
                }
                break;
        }
        repositoryMapper.removeOperation(prop.getRepositoryId(),module);
        // An audit id of -1 means there is no audit entry to update.
        if(Long.compare(prop.getAuditId(),-1) != 0){
            if(response.getString("Status").equals("Success")){
                RMPAuditHandler.updateAuditDetails(prop.getAuditId(),"Success",null);
            }else{
                JSONObject auditParams = prop.getAuditParams();
                if(auditParams == null)auditParams = new JSONObject();
                auditParams.put("Reason",response.getString("Message"));
                RMPAuditHandler.updateAuditDetails(prop.getAuditId(),"Failed",new JSONObject().put("NORMAL",auditParams));
            }
        }
        return response;
    }

    /**
     * Returns statusMsg and the integer status from the node row matching the repository id. When
     * no row matches, or the lookup throws, the object is empty, and callers that then call getInt
     * or getString on it get a JSONException.
     */
    private static JSONObject getNodeStatusInfo(Long repositoryId){
       JSONObject returnObject=new JSONObject();
       try {

           SelectQuery query=new SelectQueryImpl(Table.getTable("RMPESNodesDetails"));
           query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "*"));
           query.setCriteria(new Criteria(Column.getColumn("RMPESNodesDetails", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
           DataObject dataObj = CommonUtil.getPersistence().get(query);

           if (!dataObj.isEmpty()) {
        	// Only the first row is used if several rows share the repository id.
        	Row row1 = dataObj.getFirstRow("RMPESNodesDetails");
        	returnObject.put("statusMsg",row1.get("STATUS_MSG").toString());
        	returnObject.put("status",Integer.parseInt(row1.get("STATUS").toString()));
            }


       }catch(Exception e){
           e.printStackTrace();
       }

       return returnObject;
    }

    /**
     * Calls ESNodeDetails.reAddUnknownNode only when the action succeeded. A null response or a
     * missing Status key throws inside the try and is only printed, so a follow-up failure never
     * changes the action's result.
     */
    private static void reAddUnknownNode(JSONObject response,String nodeName){
        try{
            if(response.getString("Status").equals("Success")){
                ESNodeDetails.reAddUnknownNode(nodeName);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Runs the version-upgrade steps 1001 to 1006 in order, starting at beginningPoint and falling
     * through case by case. Each step sets errorCode to its own number on failure and breaks, so
     * the returned errorCode is the step to retry from, or -1 on success. Example: beginningPoint
     * 1003 copies the folder, retains files, arranges folders and installs the service. A
     * beginningPoint outside 1001 to 1006 matches no case and reports Success.
     */
    public static JSONObject updateESVersion(NodeConfiguration nodeProp,int beginningPoint) throws JSONException {
		LogWriter.general.info("API Called updateESVersion() with node name" + nodeProp.getDomain() +"and beginning point:" + beginningPoint);
		JSONObject returnResult = new JSONObject();
		
		// The node is shown as upgrading before any step runs, whichever step the chain starts
		// from.
		nodeProp.updateRunningStatus("rmp.admin.dm.node_es_upgrading");
		
		Long errorCode = -1L;
		String errorMsg = "-";
		// The casts to WindowsESHandler in the steps below depend on this assignment.
		esHandler=new WindowsESHandler();
		
		try {
			switch(beginningPoint) {
			case 1001:
				try {
					LogWriter.general.info("stopping service...");
					JSONObject stopServiceObject = esHandler.stopServerFun(nodeProp);
					if(!stopServiceObject.getString("Status").equals("Success")) {
						errorCode = 1001L;
						errorMsg = stopServiceObject.getString("Message");
					}
				}catch(Exception e) {
					errorCode = 1001L;
					e.printStackTrace();
				}
				// Stops the fall-through at the first failed step, so later steps never run
				// against a half-finished state.
				if(errorCode.compareTo(-1L) != 0)
					break;
			case 1002:
				try {
					LogWriter.general.info("uninstalling service...");
					if(!((WindowsESHandler)esHandler).uninstallService(nodeProp)) {
						errorCode = 1002L;
						errorMsg = ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_UNINSTALL_OLD_ES_SERVICE);
					}
				}catch(Exception e) {
					errorCode = 1002L;
					e.printStackTrace();
				}
				if(errorCode.compareTo(-1L) != 0)
					break;
			case 1003:
				try {
					LogWriter.general.info("copying ES_NEW folder...");
					if(!((WindowsESHandler)esHandler).copyESFolder(nodeProp,true)) {
						errorCode = 1003L;
						errorMsg = ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYINGFILES);
					}
				}catch(Exception e) {
					errorCode = 1003L;
					e.printStackTrace();
				}
				if(errorCode.compareTo(-1L) != 0)
					break;
			case 1004:
				try {
					LogWriter.general.info("retaining required files...");
					if(!((WindowsESHandler)esHandler).retainRequiredFiles(nodeProp)) {
						errorCode = 1004L;
						errorMsg = ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_MODIFYING_CONFIG_FILES);
					}
				}catch(Exception e) {
					errorCode = 1004L;
					e.printStackTrace();
				}
				if(errorCode.compareTo(-1L) != 0)
					break;
			case 1005:
				try {
					LogWriter.general.info("arranging ES folders...");
					if(!((WindowsESHandler)esHandler).arrangeESfolders(nodeProp)) {
						errorCode = 1005L;
						errorMsg = ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETING_OLD_ES_FILES);
					}
				}catch(Exception e) {
					errorCode = 1005L;
					e.printStackTrace();
				}
				if(errorCode.compareTo(-1L) != 0)
					break;
			case 1006:
				try {
					LogWriter.general.info("installing new version of ES as service...");
					if(!((WindowsESHandler)esHandler).installSevice(nodeProp,false)) {
						errorCode = 1006L;
						errorMsg = ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE);
					}
				}catch(Exception e) {
					errorCode = 1006L;
					e.printStackTrace();
				}
				if(errorCode.compareTo(-1L) != 0)
					break;
			
			}
			returnResult.put("errorCode",errorCode);
			if(errorCode.compareTo(-1L) == 0) {
				returnResult.put("Status","Success");
			}
			else {
				returnResult.put("Status","Failed");
				returnResult.put("Message",errorMsg);
			}
		}catch(Exception e) {
			LogWriter.general.info("Exception in updateESVersion()...");
			// 1007 marks a failure outside the individual steps, and executeAction maps it back to
			// 1001 to restart the whole chain.
			returnResult.put("errorCode",1007L);
			returnResult.put("Status","Failed");
			returnResult.put("Message",errorMsg);
			e.printStackTrace();
		}
		return returnResult;
	}
    
    /**
     * Installs the security plugin on a remote node as steps 2001 to 2004, using the same
     * fall-through and resume-code scheme as updateESVersion. It refuses to run while the node's
     * stored status is still within the version-upgrade range. On failure, Message is the failing
     * stop call's message or the generic upgrade-failed key.
     */
    public static JSONObject installSearchGuard(NodeConfiguration nodeProp,int beginningPoint) throws JSONException {
		LogWriter.general.info("API Called installSearchGuard() with node name" + nodeProp.getDomain() +"and beginning point:" + beginningPoint);
		JSONObject returnResult = new JSONObject();
		
		Long errorCode = -1L;
		// The previous build number decides below whether the root CA file is also copied. Parsing
		// throws NumberFormatException if that value is not numeric.
		Long buildNumber = Long.parseLong(GeneralUtil.getPreviousBuildNumber());
		// The stored status is re-read instead of trusting beginningPoint. getInt throws
		// JSONException when the node has no row.
		JSONObject nodeInfo = getNodeStatusInfo(nodeProp.getRepositoryId());
		String errorMsg= "rmp.admin.dm.node_es_upgrading_failed";
		
		//do not continue while the ES version upgrade step is still pending
		if(nodeInfo.getInt("status") > 1000 && nodeInfo.getInt("status") <= 1007) {
			// The reported errorCode is the node's current status, so a caller storing it keeps
			// the node at its pending version step.
			returnResult.put("errorCode",nodeProp.getStatus());
			returnResult.put("Status", "Failed");
			returnResult.put("Message",errorMsg);
			return returnResult;
		}
		
		esHandler = new WindowsESHandler();
		
		try {
			
			switch(beginningPoint) {
			
			case 2001:
				try {
					LogWriter.general.info("stopping service...");
					JSONObject stopServiceObject = esHandler.stopServerFun(nodeProp);
					nodeProp.updateRunningStatus("rmp.admin.dm.node_es_upgrading");
					if(!stopServiceObject.getString("Status").equals("Success")) {
						errorCode = 2001L;
						errorMsg = stopServiceObject.getString("Message");
					}
				}catch(Exception e) {
					errorCode = 2001L;
					e.printStackTrace();
				}
				if(errorCode.compareTo(-1L) != 0)
					break;
				
			case 2002:
				try {
					LogWriter.general.info("Generating Certificates");
					nodeProp.updateRunningStatus("rmp.admin.dm.node_es_upgrading");
					// Certificates are generated locally and then pushed to the node's config
					// folder over PSExec with domain-qualified credentials. Both copies must
					// succeed for the step to pass.
					if(!CertificateGenerator.generateNodeCertificates(nodeProp)) {
						errorCode = 2002L;
					}
					else {
						String userName = nodeProp.getDomain()+"\\"+nodeProp.getUserName();
						
						boolean copyStatus = true;
						// The root CA file is copied only when the previous build number equals
						// 5431. Otherwise copyStatus stays true and only the node's certificate
						// folder is copied.
						if(buildNumber== 5431L) {
							copyStatus = PSExecHandler.copyDirectoryToRemoteHost(RmpPaths.ES_PATH+"\\config\\root_ca.pem", nodeProp.getDirectory()+"\\ES\\config",nodeProp.gethostName(), userName, nodeProp.getPassword(),false);
						}
						boolean copyStatus2 = PSExecHandler.copyDirectoryToRemoteHost(RmpPaths.ES_PATH+"\\config\\"+nodeProp.getNodeName(), nodeProp.getDirectory()+"\\ES\\config\\"+nodeProp.getNodeName(), nodeProp.gethostName(), userName, nodeProp.getPassword(),false);
						if(!copyStatus || !copyStatus2) {
							errorCode = 2002L;
							
						}
					}
				}catch(Exception e) {
					errorCode = 2002L;
					e.printStackTrace();
				}
				if(errorCode.compareTo(-1L) != 0)
					break;
				
			case 2003:
				try {
					LogWriter.general.info("copying searchGuard folder...");
					String userName = nodeProp.getDomain()+"\\"+nodeProp.getUserName();
					// Copies the plugin folder from the local install into the node's install
					// directory.
					if(!PSExecHandler.copyDirectoryToRemoteHost(RmpPaths.ES_PATH+"\\plugins\\search-guard-6", nodeProp.getDirectory()+"\\ES\\plugins\\search-guard-6", nodeProp.gethostName(), userName, nodeProp.getPassword(),false))
						errorCode = 2003L;
				}catch(Exception e) {
					errorCode = 2003L;
					e.printStackTrace();
				}
				if(errorCode.compareTo(-1L) != 0)
					break;
				
			case 2004:
				try {
					LogWriter.general.info("Creating Elasticsearch Config file...");
					// The config file is only copied if creating it succeeded, because &&
					// short-circuits.
					if(!(ESClusterUtil.createESConfigFile(nodeProp) && esHandler.copyConfigFile(nodeProp)))
						errorCode = 2004L;
					// This runs even when creating or copying the config failed; the returned
					// errorCode still reports 2004.
					nodeProp.updateSuccessStatus("rmp.admin.dm.node_successful");
				}catch(Exception e) {
					errorCode = 2004L;
					e.printStackTrace();
				}
				if(errorCode.compareTo(-1L) != 0) { 
					break;
				}
				
			}
			returnResult.put("errorCode",errorCode);
			if(errorCode.compareTo(-1L) == 0) {
				returnResult.put("Status","Success");
			}
			else {
				returnResult.put("Status","Failed");
				returnResult.put("Message",errorMsg);
			}
		}catch(Exception e) {
			LogWriter.general.info("Exception in installSearchGuard()...");
			// 2006 is the code executeAction maps back to 2001. This path sets isSuccess instead
			// of Status and Message.
			returnResult.put("errorCode",2006L);
			returnResult.put("isSuccess",false);
			e.printStackTrace();
		}
		return returnResult;
	}
    /**
     * Starts every non-local node. With updateESConf true, each node's config is regenerated and
     * copied first. Work is handed to the esaction pool, so this returns before the nodes are up.
     */
    public static Boolean startCluster(Boolean updateESConf) throws Exception {
        return startOrStopCluster(true, updateESConf,false);
    }
    /**
     * Stops every non-local node, either inline or through the pool, depending on
     * waitForCompletion.
     */
    public static Boolean stopCluster(Boolean waitForCompletion) throws Exception {
        return startOrStopCluster(false, false,waitForCompletion);
    }

    /**
     * The stop waits for each node, so no start is submitted while a stop for the same node is
     * still running. Any exception makes this return false.
     */
    public static Boolean restartCluster(Boolean updateESConf) {
        try {
        stopCluster(true);
        startCluster(updateESConf);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Walks every node whose repository is not marked deleted. Nodes in a pending upgrade state
     * (status 1001 or above) are skipped. Each remaining remote node gets a NODE_MANAGER operation
     * registered on its repository, then is started or stopped inline or on the pool. Returns
     * false only when an exception escapes the per-node handling. That also stops processing of
     * the remaining nodes.
     */
    public static Boolean startOrStopCluster(Boolean toStart,Boolean updateESConf,Boolean waitForCompletion) throws Exception {
        try {
        	esHandler = new WindowsESHandler();
        SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESNodesDetails"));
        	Join join = new Join("RMPESNodesDetails", "RMPStorageRepository", new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, Join.INNER_JOIN);
            query.addJoin(join);

            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "*"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
            query.setCriteria(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL));
        DataObject dataObj = CommonUtil.getPersistence().get(query);
        	Iterator itr = dataObj.getRows("RMPESNodesDetails");
        	NodeConfiguration prop=null;
        	while(itr.hasNext()){
        		Row row = (Row) itr.next();
        		String nodeName = row.get("NODE_NAME").toString();
        		String hostName = row.get("HOST_NAME").toString();
        		prop = NodeConfiguration.getNodeProperties(hostName);
        		// The local node is not started or stopped here. It is only marked as waiting for
        		// the node to be live.
        		if(! nodeName.equalsIgnoreCase(ESConstants.LOCALHOST_NODE_NAME)) {
            		JSONObject nodeStatusInfo = new JSONObject();
            		if(updateESConf){
            			nodeStatusInfo = getNodeStatusInfo(prop.getRepositoryId());
            			LogWriter.general.info("status in startorstopcluster:" + nodeStatusInfo);
            			// A node mid-upgrade keeps its current config. The config is rewritten
            			// only when the IP check on the node succeeds.
            			if(nodeStatusInfo.getInt("status") >= 1001)
            				continue;
            			else if(esHandler.checkIPconfig(prop).getString("Status").equalsIgnoreCase("Success")){
            				ESClusterUtil.createESConfigFile(prop);
            				esHandler.copyConfigFile(prop);
            			}
            		}
            		RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(prop.getRepositoryId());
            		repositoryMapper.registerOperation(prop.getRepositoryId(),Modules.NODE_MANAGER);
                try {
                logger.info("ESClusterActions.startOrStopCluster() called for host : "+hostName+" , toStart : "+toStart);
                	// Status is read again after the operation is registered, and any skip here
                	// releases that registration.
                	nodeStatusInfo = getNodeStatusInfo(prop.getRepositoryId());
                	LogWriter.general.info("status in 2nd startorstopcluster:" + nodeStatusInfo);
                    if(nodeStatusInfo.getInt("status") >= 1001){
                    	repositoryMapper.removeOperation(prop.getRepositoryId(),Modules.NODE_MANAGER);
                        continue;
                    }else if(waitForCompletion){
                    	if(toStart) esHandler.startServerFun(prop);
                    	else esHandler.stopServerFun(prop);
                    	repositoryMapper.removeOperation(prop.getRepositoryId(),Modules.NODE_MANAGER);
                        continue;
                    }
                    // This path does not release the registration; the submitted task receives the
                    // same mapper and NODE_MANAGER module.
                    esaction.execute(new ESClusterTask((toStart) ? "START_SERVER" : "STOP_SERVER",prop,repositoryMapper,null,Modules.NODE_MANAGER));
                }catch(Exception exp) {
                    	// A failure for one node releases its operation and moves on to the next
                    	// node.
                    	logger.severe("Exception in ESClusterActions.startOrStopCluster() inside catch ex : "+ exp.getMessage());
                    	repositoryMapper.removeOperation(prop.getRepositoryId(),Modules.NODE_MANAGER);
                }
                }
                else {
                    prop = NodeConfiguration.getNodeProperties(hostName);
                    prop.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");
                }
            }
        } catch (Exception e) {
        	logger.severe("Exception in ESClusterActions.startOrStopCluster() ex : "+ LogWriter.getStackTrace(e));
            return false;
        }
        return true;
    }
    
    /**
     * Blocks, polling once per second, while the node's status message is one of the in-progress
     * upgrade or install keys. It returns the first status read outside that set. There is no
     * upper bound on the wait. A missing row, or an interrupted sleep, ends the wait with the last
     * object read, which may be empty.
     */
    public static JSONObject waitForUpgradeES(Long repositoryId) {
    	LogWriter.general.info("API called waitForUpgradeES() with repo ID:" + repositoryId);
    	
    	JSONObject nodeStatusInfo = new JSONObject();
    	try {
    		nodeStatusInfo = getNodeStatusInfo(repositoryId);
            String statusMsg=nodeStatusInfo.getString("statusMsg");
            LogWriter.general.info("status:" + nodeStatusInfo);
            
    	    while(statusMsg.equals("rmp.admin.dm.node_es_upgrading") || statusMsg.equals("rmp.admin.dm.stoping_esservice") ||
    	    		statusMsg.equals("rmp.admin.dm.copying_esfolder") || statusMsg.equals("rmp.admin.dm.installing_esservice") ||
    	    		statusMsg.equals("rmp.admin.dm.checking_java") || statusMsg.equals("rmp.admin.dm.copying_configfile") ||
    	    		statusMsg.equals("rmp.admin.dm.copying_jvmconfigfile") || statusMsg.equals("rmp.admin.dm.copying_esenvfile") ||
    	    		statusMsg.equals("rmp.admin.dm.waiting_fornode_tostop")) {
    	    	Thread.sleep(1000);
    	    	nodeStatusInfo = getNodeStatusInfo(repositoryId);
                statusMsg=nodeStatusInfo.getString("statusMsg");
                LogWriter.general.info("inside status:" + statusMsg + " repoId:" + repositoryId);
    	    }
    	    return nodeStatusInfo;
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return nodeStatusInfo;
    }
    
    /**
     * Registers the local node on first setup. It creates a backup repository for the data path,
     * then inserts the node row and its data-path row. Next it adds a local repository for that
     * path, links the repository to the path row, writes the config XML entry and registers the
     * repository with the collection manager. If the backup repository is not created, nothing
     * else happens. An exception part-way leaves the earlier inserts in place and is only logged.
     */
    public static void updateDefaultNodeDetails(){
        logger.info("API called: ESClusterActions.updateDefaultNodeDetails()");
        try{
            // The validation result supplies the free space, capacity and backup size recorded for
            // the local node and its data path.
            JSONObject repoStatus = VMRepositoryServer.validateBackupRepository(RmpPaths.ES_DATA_PATH,"","",true);

            String freeSpace = GeneralUtil.formatSize(Long.parseLong(repoStatus.get("freespaceBytes").toString()));
            String capacity = GeneralUtil.formatSize(Long.parseLong(repoStatus.get("capacityBytes").toString()));
            Long backupSize = Long.parseLong(repoStatus.get("backupSize").toString());
            JSONObject status = VMRepositoryServer.createBackupRepository(ESConstants.LOCALHOST_NODE_NAME,RmpPaths.ES_DATA_RELATIVE_PATH,"","",freeSpace,capacity,backupSize,true,true);

            if(status.has("repositoryid")){

                Long repositoryId = Long.parseLong(status.get("repositoryid").toString());
                DataObject nodeDObj = new WritableDataObject();
                Row nodeRow = new Row("RMPESNodesDetails");
                nodeRow.set("REPOSITORY_ID", repositoryId);
                nodeRow.set("HOST_NAME", "localhost");
                nodeRow.set("DOMAIN_NAME", "");
                nodeRow.set("DIRECTORY", "." + File.separator + ".."+ File.separator);
                nodeRow.set("OS", "Windows");
                nodeRow.set("IP", "localhost");
                // The local node is stored with status 5 and as master, with both notification
                // flags cleared.
                nodeRow.set("STATUS", 5);
                nodeRow.set("STATUS_MSG", "rmp.admin.dm.node_successful");
                // The TCP port is 9390 when integrated to ADMP, otherwise the configured localhost
                // port.
                nodeRow.set("TCP_PORT", (GeneralUtil.isRMPIntegratedToADMP()) ? 9390 : ESUtil.getlocalhostTcpPort());
                nodeRow.set("NODE_NAME", ESConstants.LOCALHOST_NODE_NAME);
                nodeRow.set("ISMASTER", true);
                nodeRow.set("NOTIFIED_FOR_STATUS", false);
                nodeRow.set("NOTIFIED_FOR_STORAGE", false);
                nodeDObj.addRow(nodeRow);
                CommonUtil.getPersistence().add(nodeDObj);

                DataObject pathDObj = new WritableDataObject();
                Row pathRow = new Row("RMPESDataPaths");
                // UNIQUE_ID is read from the row after the node insert, so the node row must be
                // added before the path row is built.
                pathRow.set("NODE_ID", nodeRow.get("UNIQUE_ID"));
                pathRow.set("DATA_PATH", RmpPaths.ES_DATA_RELATIVE_PATH);
                pathRow.set("CAPACITY", capacity);
                pathRow.set("FREE_SPACE", freeSpace);
                pathRow.set("USAGE", backupSize);
                pathRow.set("STATUS", "Connected");
                pathRow.set("IS_SERVICE_PATH",true);
                pathDObj.addRow(pathRow);
                CommonUtil.getPersistence().add(pathDObj);

                JSONObject params = new JSONObject();
                params.put("repositoryType", RepositoryConstants.RepositoryTypes.LOCAL.repositoryType);
                // repositoryId "-1" and forceAdd true are sent to addRepository. The name joins
                // the local node name and the new PATH_ID, for example a PATH_ID of 3 gives the
                // node name followed by "-3".
                params.put("repositoryId", "-1");
                params.put("authEnabled", false);
                params.put("forceAdd", true);
                params.put("metaRepositoryId", repositoryId);
                params.put("name", ESConstants.LOCALHOST_NODE_NAME+"-"+pathRow.get("PATH_ID"));
                if (GeneralUtil.isRMPIntegratedToADMP()) {
                    // Integrated mode passes the path as a relative File. Otherwise it is resolved
                    // to a canonical absolute path.
                    params.put("path", new File(RmpPaths.ES_DATA_RELATIVE_PATH));
                } else {
                    params.put("path", new File(RmpPaths.ES_DATA_RELATIVE_PATH).getCanonicalPath());
                }

                JSONObject response = RepositoryServer.addRepository(params);
                Long dataPathRepoId = response.getLong("repositoryId");

                // The data-path row is linked to the repository id returned by addRepository,
                // which is only known after the path row exists.
                UpdateQuery query = new UpdateQueryImpl("RMPESDataPaths");
                Criteria criteria = new Criteria(Column.getColumn("RMPESDataPaths", "PATH_ID"), pathRow.get("PATH_ID"), QueryConstants.EQUAL);
                query.setCriteria(criteria);
                query.setUpdateColumn("REPOSITORY_ID",dataPathRepoId);
                CommonUtil.getPersistence().update(query);

                JSONObject xmlAttributes = new JSONObject();
                xmlAttributes.put("ID",repositoryId);
                xmlAttributes.put("META_ID",repositoryId);
                xmlAttributes.put("PATH_ID",pathRow.get("PATH_ID"));
                xmlAttributes.put("TYPE",RepositoryConstants.RepositoryTypes.LOCAL.repositoryType);
                xmlAttributes.put("LOCATION",RmpPaths.ES_DATA_RELATIVE_PATH);
                xmlAttributes.put("ACTIVE",true);
                RepositoryUtil.addConfigXML(xmlAttributes);
                RepositoryCollectionManager.getCollectionManager().registerRepository(repositoryId);
            }
        }catch(Exception ex){
            logger.severe("Exception in updateDefaultNodeDetails ex : "+LogWriter.getStackTrace(ex));
        }
    }
    /**
     * Writes each key of params as a SETTING_NAME row's VALUE in RMPESClusterSettings, in key
     * order. Turning either alert off also resets the matching notified flag on every node to
     * false. The health check reloads its notification settings once, after all writes. An
     * exception stops the loop, keeps the writes already done and returns false. Empty params
     * still triggers the reload and returns true.
     */
    public static boolean updateNotificationSettings(JSONObject params){
        try{
            String tableName = "RMPESClusterSettings";
            Iterator columnNames = params.keys();
            while(columnNames.hasNext()){
                String columnName = columnNames.next().toString();
                Criteria criteria = new Criteria(Column.getColumn(tableName,"SETTING_NAME"),columnName,QueryConstants.EQUAL);
                // Values are stored as strings, so boolean settings are written as "true" or
                // "false", which is why the checks below compare against "false".
                DBUtil.executeUpdate(tableName,"VALUE",params.get(columnName).toString(),criteria);
                switch(columnName){
                    case "alertForNodeStatus":
                        if(params.get(columnName).toString().equals("false"))
                            NodeConfiguration.updateAllNodes("NOTIFIED_FOR_STATUS","false");
                        break;
                    case "alertForNodeStorage":
                        if(params.get(columnName).toString().equals("false"))
                            NodeConfiguration.updateAllNodes("NOTIFIED_FOR_STORAGE","false");
                        break;
                }
            }
            ESClusterHealthCheck.setNotifications();
            return true;
        }catch(Exception ex){
            logger.severe("Exception in updateNotificationSettings ex : "+LogWriter.getStackTrace(ex));
            return false;
        }
    }
}
