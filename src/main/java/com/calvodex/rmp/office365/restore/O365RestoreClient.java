/*
 * Struts dispatch handlers for restore screens: each decodes the URL-encoded JSON in the "req"
 * parameter, passes it to O365RestoreServer or O365RestoreUtil, and prints the JSON result with a
 * UTF-8 JSON content type. Every handler returns null, so the printed body is the whole reply and
 * Struts forwards nowhere. Exceptions are logged and swallowed, so a failure before printing
 * leaves an empty body. initiateRestore alone reads the session login name and, when SELECT_ALL is
 * set, first pulls the unexplored mailbox pages through O365ExplorerServer to widen the selection
 * and total its item count.
 */
package com.calvodex.rmp.office365.restore;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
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
 * class to handle restore operations invoked from the UI
 *
 */
public class O365RestoreClient extends DispatchAction {

	/**
	 * Function to return active restore count
	 */
	public ActionForward getActiveRestoreCount( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp ) {
		try {
			resp.setContentType( "application/json;charset=utf-8" );
			// A missing "req" parameter makes URLDecoder.decode throw; the catch below logs it and
			// nothing is printed.
			JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );
			JSONObject activeRestore = O365RestoreServer.getRestoreOperationsCount( params, true );
			resp.getWriter().print( activeRestore.toString() );
		} catch ( Exception ex ) {
			LogWriter.office365.severe( "Exception in getActiveRestoreCount : " + LogWriter.getStackTrace( ex ) );
		}
		// Null tells Struts not to forward, because the JSON has already been written to the
		// response.
		return null;
	}

	/**
	 * Function to return active operation count
	 */
	public ActionForward getActiveOperationCount( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp ) {
		try {
			resp.setContentType( "application/json;charset=utf-8" );
			JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );
			JSONObject activeOperation = O365RestoreServer.getOperationHistoryCount( params, true );
			resp.getWriter().print( activeOperation.toString() );
		} catch ( Exception ex ) {
			LogWriter.office365.severe( "Exception in getActiveRestoreCount : " + LogWriter.getStackTrace( ex ) );
		}
		return null;
	}

	/**
	 * Function to get restore operations
	 */
	public ActionForward getRestoreOperations( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp ) {
		try {
			resp.setContentType( "application/json;charset=utf-8" );
			JSONObject retVal = new JSONObject();
			JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );
			// The list is always fetched; the count is added only when requested, using the same
			// params.
			retVal.put( "RESTORE_OPERATIONS", O365RestoreServer.getRestoreOperations( params, false ) );
			// An absent key skips the count; a non-boolean value makes getBoolean throw before
			// anything is printed.
			if ( params.has( "isCountNeeded" ) && params.getBoolean( "isCountNeeded" ) ) {
				retVal.put( "OPERATIONS_COUNT", O365RestoreServer.getRestoreOperationsCount( params, false ) );
			}
			resp.getWriter().print( retVal.toString() );
		} catch ( Exception ex ) {
			LogWriter.office365.severe( "Exception in getActiveRestoreCount : " + LogWriter.getStackTrace( ex ) );
		}
		return null;
	}

	/**
	 * Function to get the operation history
	 */
	public ActionForward getOperationHistory( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp ) {
		try {
			resp.setContentType( "application/json;charset=utf-8" );
			JSONObject retVal = new JSONObject();
			JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );
			// Forcing isBackup to false overrides any client value, and both the history and the
			// count calls below see it.
			params.put( "isBackup", false );
			retVal.put( "RESTORE_OPERATIONS", O365RestoreServer.getOperationHistory( params, false ) );
			if ( params.has( "isCountNeeded" ) && params.getBoolean( "isCountNeeded" ) ) {
				retVal.put( "OPERATIONS_COUNT", O365RestoreServer.getOperationHistoryCount( params, false ) );
			}
			resp.getWriter().print( retVal.toString() );
		} catch ( Exception ex ) {
			LogWriter.office365.severe( "Exception in getActiveRestoreCount : " + LogWriter.getStackTrace( ex ) );
		}
		return null;
	}

	/**
	 * Function to create a restore; with SELECT_ALL, the unexplored mailbox pages are added to the selection first
	 */
	public ActionForward initiateRestore( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp ) {
		// The inner try covers only the SELECT_ALL expansion; if it throws, the error is logged
		// and passed on, so no restore is created from a partly expanded selection.
		try {
			JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );
			resp.setContentType( "application/json;charset=utf-8" );
			HttpSession session = request.getSession();
			// If LOGIN_NAME is not in the session, toString throws and the outer catch ends the
			// request without creating a restore.
			String initiator = session.getAttribute( "LOGIN_NAME" ).toString();
			try {
				// The expansion runs only when SELECT_ALL is set to true.
				if ( params.optBoolean( "SELECT_ALL" ) ) {
					JSONObject requestParams = new JSONObject();
					// getLong, getJSONArray, getBoolean and getInt throw on missing keys, so every
					// one of these fields is required when SELECT_ALL is true.
					requestParams.put( "backupId", params.getLong( "BACKUP_ID" ) );
					requestParams.put( "backupIdentifier", params.getLong( "BACKUP_IDENTIFIER" ) );
					requestParams.put( "mbxIds", params.getJSONArray( "MBX_IDS" ) );
					requestParams.put( "mustQuery", params.getBoolean( "MUST_QUERY" ) );
					requestParams.put( "tableLimit", params.getInt( "TABLE_LIMIT" ) );
					// One requestParams object is reused; only pageNo changes per call, so pages
					// [3, 5] make two explorer calls, with pageNo 3 and then 5.
					for ( int i = 0; i < params.getJSONArray( "UNEXPLORED_PAGES_IN_SELECT_ALL" ).length(); i++ ) {
						requestParams.put( "pageNo", params.getJSONArray( "UNEXPLORED_PAGES_IN_SELECT_ALL" ).getInt( i ) );
						JSONObject response = O365ExplorerServer.getMailBoxFolders( requestParams );
						for ( int j = 0; j < response.getJSONArray( "mailBoxFolders" ).length(); j++ ) {
							JSONObject mailbox = response.getJSONArray( "mailBoxFolders" ).getJSONObject( j );
							// The id is appended even if MAILBOX_IDS already holds it, while the
							// RESTORE_PARAMS entry below, keyed by the id string, replaces any
							// earlier selection for that mailbox with a fully selected one.
							params.getJSONArray( "MAILBOX_IDS" ).put( mailbox.get( "id" ) );
							params.getJSONObject( "RESTORE_PARAMS" ).put( mailbox.get( "id" ).toString(), new JSONObject().put( "mailboxId", mailbox.get( "id" ) ).put( "mailboxUpn", mailbox.get( "upn" ) ).put( "isFullySelected", true ).put( "totalItems", mailbox.get( "totalItems" ) ).put( "backupIdentifier", mailbox.get( "backupIdentifier" ) ) );
						}
					}
					// The count is rebuilt over every mailbox in RESTORE_PARAMS, not just the
					// pages fetched above. Example: A has totalItems 100 and no
					// RPE_SELECTION_DETAILS entry, B has 50 with totalItemsSelected 10, C carries
					// isFullyUnselected; the total is 100 + 10 = 110.
					long totalItems = 0L;
					// names() returns null when RESTORE_PARAMS is empty, so the loop below throws
					// and no restore is created.
					JSONArray mailboxIds = params.getJSONObject( "RESTORE_PARAMS" ).names();
					for ( int i = 0; i < mailboxIds.length(); i++ ) {
						JSONObject selectionInfo = params.getJSONObject( "RESTORE_PARAMS" ).getJSONObject( mailboxIds.get( i ).toString() );
						long itemsSelectedInMailbox = selectionInfo.getLong( "totalItems" );
						// An RPE_SELECTION_DETAILS entry means a partial choice inside the
						// mailbox, so its selected count replaces the mailbox total.
						if ( params.getJSONObject( "RPE_SELECTION_DETAILS" ).has( mailboxIds.get( i ).toString() ) ) {
							JSONObject rpeSelectionDetails = params.getJSONObject( "RPE_SELECTION_DETAILS" ).getJSONObject( mailboxIds.get( i ).toString() );
							// Only the presence of isFullyUnselected is checked, not its value;
							// such a mailbox adds nothing.
							if ( rpeSelectionDetails.has( "isFullyUnselected" ) ) {
								continue;
							}
							itemsSelectedInMailbox = rpeSelectionDetails.getLong( "totalItemsSelected" );
						}
						totalItems += itemsSelectedInMailbox;
					}
					params.put( "RESTORE_ITEMS_COUNT", totalItems );
				}
			} catch ( Exception e ) {
				LogWriter.office365.severe( "Exception in O365RestoreClient.initiateRestore1 : " + LogWriter.getStackTrace( e ) );
				// Rethrowing sends control to the outer catch, which logs again and skips
				// createRestore.
				throw e;
			}

			// createRestore receives params with the widened MAILBOX_IDS, RESTORE_PARAMS and
			// RESTORE_ITEMS_COUNT when SELECT_ALL was applied, or the client's params unchanged
			// otherwise.
			resp.getWriter().print( O365RestoreServer.createRestore( params, initiator ).toString() );
		} catch ( Exception e ) {
			LogWriter.office365.severe( "Exception in O365RestoreClient.initiateRestore : " + LogWriter.getStackTrace( e ) );
		}
		return null;
	}

	/**
	 * Procedure to return restore steps with filter
	 */
	public ActionForward getRestoreStepsWithFilter( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp ) {
		try {
			resp.setContentType( "application/json;charset=utf-8" );
			JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );
			// The listed keys go through GeneralUtil.decodeJsonValues before any of them is read,
			// so restoreId below is read after that call.
			GeneralUtil.decodeJsonValues( params, Arrays.asList( new String[] { "pageNo", "searchQuery", "backupId", "stepsLimit", "whatOperation", "showing", "restoreId" } ) );

			// restoreId stays null when the key is absent, and formRestoreStepsWithFilter receives
			// that null.
			Long restoreId = null;
			if ( params.has( "restoreId" ) ) {
				restoreId = params.getLong( "restoreId" );
			}
			JSONObject restoreSteps = O365RestoreUtil.formRestoreStepsWithFilter( params, restoreId );
			JSONObject response = new JSONObject();
			// The util result must hold "restoresteps" and "count"; if either is missing, the JSON
			// getter throws and nothing is printed.
			response.put( "steps", restoreSteps.getJSONArray( "restoresteps" ) );
			response.put( "STEPS_COUNT", restoreSteps.getInt( "count" ) );
			resp.getWriter().print( response.toString() );
		} catch ( Exception e ) {
			LogWriter.office365.severe( "Exception in getRestoreStepsWithFilter : " + LogWriter.getStackTrace( e ) );
		}
		return null;
	}

	/**
	 * Procedure to get the restore steps
	 */
	public ActionForward getRestoreSteps( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp ) {
		try {
			resp.setContentType( "application/json;charset=utf-8" );
			JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );
			// optLong yields 0 for a missing restoreId, so this handler passes 0 where
			// getRestoreStepsWithFilter would pass null.
			Long restoreId = params.optLong( "restoreId" );
			// isRunning is required; getBoolean throws when it is absent or not a boolean.
			boolean isRunning = params.getBoolean( "isRunning" );
			JSONObject restoreSummary = O365RestoreUtil.formRestoreStepsSummary( restoreId );
			// The summary and the steps are built by separate calls for the same restoreId and
			// returned together under "summary" and "steps".
			JSONObject restoreSteps = O365RestoreUtil.formRestoreStepsData( restoreId, isRunning, null );
			JSONObject retVal = new JSONObject();
			retVal.put( "summary", restoreSummary );
			retVal.put( "steps", restoreSteps );
			resp.getWriter().print( retVal.toString() );
		} catch ( Exception ex ) {
			LogWriter.office365.severe( "Exception in getRestoreSteps : " + LogWriter.getStackTrace( ex ) );
		}
		return null;
	}
}
