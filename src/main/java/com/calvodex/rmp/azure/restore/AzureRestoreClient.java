/*
 * Serves the Azure backup, restore and rollback screens as JSON endpoints on a Struts
 * DispatchAction, which picks the handler method by name from the request parameter set in the
 * action mapping. Each handler parses a JSON string from the "req" parameter, passes it or fields
 * read from it to static helpers (AzureRestoreServer, AzureRestoreUtil, AzureDataRetriever,
 * AzureBackupUtil, RollbackServer), and prints the result into the response body. Every handler
 * returns null, so Struts forwards nowhere and the written body is the whole reply. Exceptions are
 * logged to the azure log and swallowed, so a failed call usually reaches the client as an empty
 * body. startRestore is the only handler that starts background work.
 */
package com.calvodex.rmp.azure.restore;

import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.ADMPAuditHandler;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * The class has no fields, so no state is shared between requests or handlers and each call
 * depends only on its own "req" JSON.
 */
public class AzureRestoreClient extends DispatchAction{
	
	public ActionForward getSnapshotViewObjects(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			// The content type is set before getWriter is called so the writer encodes in UTF-8;
			// under the servlet rules, a charset set after the writer is obtained has no effect.
			res.setContentType("application/json;charset=utf-8");
			// Unlike most handlers here, this one parses "req" without URLDecoder, so the client
			// must send the parameter as plain JSON that getParameter alone decodes.
			JSONObject params = new JSONObject(request.getParameter("req"));
			res.getWriter().print(AzureRestoreServer.getSnapshotViewData(params));
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getSnapshotViewObjects() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward getVersionsData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			res.setContentType("application/json;charset=utf-8");
			// The extra URLDecoder.decode turns any '+' into a space and throws on a stray '%', so
			// JSON text containing those characters must be percent-encoded a second time by the
			// caller.
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.getWriter().print(AzureDataRetriever.getVersionsData(params));
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getSnapshotViewObjects() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getChangesViewObjects(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			res.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(request.getParameter("req"));
			res.getWriter().print(AzureRestoreServer.getChangesViewData(params));
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getChangesViewObjects() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getObjectDataByBackupId(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			// Every field below is read with getLong or getInt, so a missing or non-numeric key
			// throws before the content type is set, and the reply is an empty body with no JSON
			// type.
			JSONObject reqParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long tenantId = reqParams.getLong("TENANT");
			Long objectId = reqParams.getLong("OBJECT_ID");
			Long operationId = reqParams.getLong("OPERATION_ID");
			Integer type = reqParams.getInt("TYPE");
			res.setContentType("application/json;charset=utf-8");
			res.getWriter().write(AzureRestoreServer.getObjectDataByBackupId(tenantId, objectId, operationId, type).toString());
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getObjectDataByBackupId() : " + LogWriter.getStackTrace(ex));
		}
		
		return null;
	}
	
	public ActionForward getOperations(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject reqParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// IS_COUNT_NEEDED is required, and a missing key throws. When it is true, the count is
			// computed from the same reqParams as the list, so both use the same filters.
			Boolean isCountNeeded = reqParams.getBoolean("IS_COUNT_NEEDED");
			res.setContentType("application/json;charset=utf-8");
			JSONObject backupOperations = AzureBackupUtil.getOperations(reqParams);
			if(isCountNeeded) {
				backupOperations.put("TOTAL_OPERATIONS_COUNT", AzureBackupUtil.getOperationsCount(reqParams));
			}
			res.getWriter().write(backupOperations.toString());
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getOperations() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getBackupList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject reqParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.setContentType("application/json;charset=utf-8");
			JSONObject backupOperations = AzureRestoreUtil.getBackupList(reqParams);
			res.getWriter().write(backupOperations.toString());
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getBackupList() : " + LogWriter.getStackTrace(ex));
		}
		
		return null;
	}
	
	public ActionForward getOperationsCount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject reqParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.setContentType("application/json;charset=utf-8");
			// The reply is a single-key object such as {"TOTAL_OPERATIONS_COUNT": 12}, the same
			// key getOperations adds when IS_COUNT_NEEDED is true.
			res.getWriter().write(new JSONObject().put("TOTAL_OPERATIONS_COUNT", AzureBackupUtil.getOperationsCount(reqParams)).toString());
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getOperationsCount() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * The same params object is mutated and reused for up to three lookups. For example, with
	 * {initial:true, backupOperationId:42}, the first call gets the main point. A second call with
	 * operation=1 and id 42 fills the NEXT_* keys. A third call with operation=0 and the main
	 * point's own BACKUP_OPERATION_ID fills the PREV_* keys.
	 */
	public ActionForward getLatestBackupOperation(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.setContentType("application/json;charset=utf-8");
			JSONObject backupPoints = AzureRestoreUtil.getLatestBackupOperation(params);
			// Setting initial to false before the follow-up lookups means the later calls run with
			// initial=false; only the outer request triggers the neighbour lookups.
			if(params.getBoolean("initial")) {
				params.put("initial", false);
				// An id of -1 skips the NEXT_* lookup but still allows the PREV_* lookup below.
				// Each result must carry NO_VALUE, because getBoolean throws when the key is
				// absent.
				if(params.getLong("backupOperationId") != -1) {
					params.put("operation", 1);
					JSONObject nextBackupPoint = AzureRestoreUtil.getLatestBackupOperation(params);
					if(!nextBackupPoint.getBoolean("NO_VALUE")) {
						backupPoints.put("NEXT_BACKUP_OPERATION_ID", nextBackupPoint.getLong("BACKUP_OPERATION_ID"));
						backupPoints.put("NEXT_BACKUP_TIME", nextBackupPoint.getString("BACKUP_TIME"));
						backupPoints.put("NEXT_BACKUP_OBJECT_COUNT", nextBackupPoint.getLong("BACKUP_OBJECT_COUNT"));
					}
				}
				if(!backupPoints.getBoolean("NO_VALUE")) {
					params.put("operation", 0);
					// The PREV_* lookup is anchored on the operation just found, not on the id the
					// client sent, so it works even when the request carried -1.
					params.put("backupOperationId", backupPoints.getLong("BACKUP_OPERATION_ID"));
					JSONObject prevBackupPoint = AzureRestoreUtil.getLatestBackupOperation(params);
					if(!prevBackupPoint.getBoolean("NO_VALUE")) {
						backupPoints.put("PREV_BACKUP_OPERATION_ID", prevBackupPoint.getLong("BACKUP_OPERATION_ID"));
						backupPoints.put("PREV_BACKUP_TIME", prevBackupPoint.getString("BACKUP_TIME"));
						backupPoints.put("PREV_BACKUP_OBJECT_COUNT", prevBackupPoint.getLong("BACKUP_OBJECT_COUNT"));
					}
				}
			}
			res.getWriter().print(backupPoints.toString());			
		} catch(Exception e) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getLatestBackupOperation(): "+ LogWriter.getStackTrace(e));
		}
		
		return null;
	}
	
	public ActionForward startRestore(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.setContentType("application/json;charset=utf-8");
			RestoreWorker restoreWorker;
			try {
				// Standalone installs take the initiator from the session's LOGIN_NAME. A session
				// without that attribute throws here and is answered through the inner catch
				// rather than being only logged.
				String initiator = "admin";
				if(!GeneralUtil.isRMPIntegratedToADMP()) {
					initiator = request.getSession().getAttribute("LOGIN_NAME").toString();
				} else {
					initiator = ADMPAuditHandler.getLoginName(request);
				}
				// Construction failures are sent back as {"ERROR_MSG": message}. If the message is
				// null, org.json's put drops the key and the client receives {}.
				restoreWorker = new RestoreWorker(params, initiator); 
			} catch(Exception e) {
				res.getWriter().print(new JSONObject().put("ERROR_MSG", e.getMessage()).toString());
				return null;
			}
			// The restore runs on a new thread that no one joins, and SUCCESS is sent as soon as
			// the thread starts. Any failure during the restore is not reported through this
			// response.
			new Thread(restoreWorker).start();
			res.getWriter().print(new JSONObject().put("SUCCESS", true).toString());
		} catch(Exception e) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.startRestore(): "+ LogWriter.getStackTrace(e));
		}
		
		return null;
	}
	
	public ActionForward getCurrentRelationalAttrData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.setContentType("application/json;charset=utf-8");
			// Pass-through of the decoded params; the companion handler below asks for the same
			// attribute data taken from the backup rather than the current state.
			res.getWriter().print(AzureRestoreServer.getCurrentRelationalAttrData(params));
		} catch(Exception e) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getCurrentRelationalAttrData(): "+ LogWriter.getStackTrace(e));
		}
		
		return null;
	}
	
	public ActionForward getBackupRelationalAttrData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.setContentType("application/json;charset=utf-8");
			res.getWriter().print(AzureRestoreServer.getBackupRelationalAttrData(params));
		} catch(Exception e) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getBackupRelationalAttrData(): "+ LogWriter.getStackTrace(e));
		}
		
		return null;
	}
	
	public ActionForward getDeletedObjectsData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.setContentType("application/json;charset=utf-8");
			// Unlike the AzureRestoreServer pass-throughs, this result is a JSON object and is
			// printed with toString.
			res.getWriter().print(AzureRestoreUtil.getDeletedObjectsData(params).toString());
		} catch(Exception e) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getDeletedObjectsData(): "+ LogWriter.getStackTrace(e));
		}
		
		return null;
	}
	
	public ActionForward getRestoredObjects(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.setContentType("application/json;charset=utf-8");
			res.getWriter().print(AzureRestoreServer.getRestoredObjects(params));
		} catch(Exception e) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getRestoredObjects(): "+ LogWriter.getStackTrace(e));
		}
		
		return null;
	}
	
	public ActionForward getRestoredObjectsAttr(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.setContentType("application/json;charset=utf-8");
			res.getWriter().print(AzureDataRetriever.getRestoredAttrData(params));
		} catch(Exception e) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getRestoredObjectsAttr(): "+ LogWriter.getStackTrace(e));
		}
		
		return null;
	}
	
	public ActionForward getTotalObjectDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.setContentType("application/json;charset=utf-8");
			// Only the TENANT key is read; any other fields in the request are ignored.
			res.getWriter().print(AzureRestoreUtil.getTotalObjectDetails(params.getLong("TENANT")));
		} catch(Exception e) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getTotalObjectDetails(): " + LogWriter.getStackTrace(e));
		}
		
		return null;
	}

	public ActionForward identifyChanges(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			// The raw parameter is parsed without URL decoding, the same as getRollbackChanges.
			JSONObject params = new JSONObject(request.getParameter("req"));
			res.setContentType("application/json;charset=utf-8");
			res.getWriter().print(RollbackServer.identifyRollbackChanges(params));
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.identifyChanges() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getRollbackChanges(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject params = new JSONObject(request.getParameter("req"));
			res.setContentType("application/json;charset=utf-8");
			// REVERSE_SEARCH chooses which paging cursor to use: AFTER_KEY1 when true, AFTER_KEY2
			// otherwise. For {REVERSE_SEARCH:true, AFTER_KEY1:{BY_OBJECT_ID:17}}, afterKey becomes
			// {BY_OBJECT_ID:17}, and AFTER_KEY2 is ignored.
			JSONObject afterKeyJson = params.optJSONObject(params.getBoolean("REVERSE_SEARCH") ? "AFTER_KEY1" : "AFTER_KEY2");
			Map<String, Object> afterKey = null;
			// Only BY_OBJECT_ID is copied into the cursor map. A missing cursor, or one without
			// that key, passes null to getRollbackChanges.
			if(afterKeyJson != null && afterKeyJson.has("BY_OBJECT_ID")) {
				afterKey = new HashMap<>();
				afterKey.put("BY_OBJECT_ID", afterKeyJson.get("BY_OBJECT_ID"));
			}
			JSONObject jsonObject = RollbackServer.getRollbackChanges(params.getLong("OPERATION_ID"), afterKey, params.getBoolean("REVERSE_SEARCH"));
			if(params.getBoolean("IS_COUNT_NEEDED")) {
				// The total depends only on OPERATION_ID, so it is the same whichever direction or
				// cursor the page used.
				jsonObject.put("TOTAL_ITEMS_COUNT", RollbackServer.getRollbackChangesCount(params.getLong("OPERATION_ID")));
			}
			res.getWriter().print(jsonObject.toString());
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getRollbackChanges() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getRollbackOperations(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.setContentType("application/json;charset=utf-8");
			// This handler and the one below read TENANT_ID, while the restore handlers above read
			// TENANT. FILTER_TYPE must be an integer.
			res.getWriter().print(AzureRestoreUtil.getRollbackOperations(params.getLong("TENANT_ID"), params.getInt("FILTER_TYPE")).toString());
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getRollbackOperations() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getActiveRollbacksCount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.setContentType("application/json;charset=utf-8");
			// Both TENANT_ID and OPERATION_ID must be present as numbers, otherwise getLong throws
			// and nothing is written.
			res.getWriter().print(AzureRestoreUtil.getActiveRollbacksCount(params.getLong("TENANT_ID"), params.getLong("OPERATION_ID")).toString());
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getActiveRollbacksCount() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getRollbackChartData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.setContentType("application/json;charset=utf-8");
			// The chart data is fetched by OPERATION_ID alone, and its result object is sent
			// unchanged.
			JSONObject jsonObject = RollbackServer.getRollbackChartData(params.getLong("OPERATION_ID"));
			res.getWriter().print(jsonObject.toString());
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getRollbackChanges() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getRollbackResultData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			res.setContentType("application/json;charset=utf-8");
			// The reply is the operation's row as returned by AzureBackupUtil.getOperationRow,
			// with no rollback-specific fields added here.
			JSONObject jsonObject = AzureBackupUtil.getOperationRow(params.getLong("OPERATION_ID"));
			res.getWriter().print(jsonObject.toString());
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in AzureRestoreClient.getRollbackChanges() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
}
