/*
 * Struts dispatch actions for account configuration requests. Each action reads request parameters
 * or a JSON req parameter, passes them to GAccountConfigurationServer, and writes the resulting
 * GResponse to the servlet response in a finally block, then returns null so that no forward
 * follows. The add/update, delete and refresh actions call demoCheck first and swallow its
 * DisabledInDemoException, so the initial response is still audited and written. Those three
 * actions also record an audit entry in finally: through ADMPAuditHandler when GeneralUtil reports
 * ADMP integration, and through GUtil.fillAuditDetails otherwise.
 */
package com.calvodex.rmp.gsuite.accountconfiguration;

import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.ADMPAuditHandler;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class GAccountConfigurationClient extends DispatchAction {

	/**
	 * Handles both add and edit. Whether the request has an ACCOUNT_ID parameter decides between
	 * updateAccount and addNewAccount, and it also picks the audit code and the failure message
	 * key.
	 */
	@SuppressWarnings("unchecked")
	public ActionForward addNewAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		GResponse result = new GResponse();
		JSONObject params = new JSONObject();
		Map<String, String[]> parameters = request.getParameterMap();
		boolean editOperation = parameters.containsKey("ACCOUNT_ID");
		try {
			result.demoCheck();
			params.put("SESSION_ID", GeneralUtil.getSessionId(request));

			if (editOperation) {
				params.put("ACCOUNT_ID", Long.parseLong(parameters.get("ACCOUNT_ID")[0]));
			}
			
			// if you are not modifying the file in edit operation then dont validate the file.
			if (!editOperation || parameters.containsKey("FILE_UPLOADED")) {
				params.put("CREDENTIALS_FILE", GeneralUtil.getFileFromRequest(request, "uploadedfile"));
			}

			// An EMAIL_ID parameter gives the user id directly. Otherwise both ADMIN_EMAIL_ID and
			// SERVICE_ACCOUNT_USER_ID are expected, and a missing one throws a
			// NullPointerException that is logged, leaving the initial response.
			if (parameters.containsKey("EMAIL_ID")) {
				params.put("USER_ID", parameters.get("EMAIL_ID")[0]);
			} else {
				params.put("USER_ID", parameters.get("ADMIN_EMAIL_ID")[0]);
				params.put("SERVICE_ACCOUNT_USER_ID", parameters.get("SERVICE_ACCOUNT_USER_ID")[0]);
			}

			result = editOperation ? GAccountConfigurationServer.updateAccount(params) : GAccountConfigurationServer.addNewAccount(params);

		} catch (GResponse.DisabledInDemoException e) {
			// no operation here
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		} finally {
			if (GeneralUtil.isRMPIntegratedToADMP()) {
				// optLong gives 0 when params has no ACCOUNT_ID, for example when demoCheck threw
				// before the id was put, so the name is then looked up for id 0.
				ADMPAuditHandler.updateADMPGoogleAudit(Long.valueOf(100041L), ADMPAuditHandler.getLoginName(request), GAccountUtil.getAccountName(params.optLong("ACCOUNT_ID")),
									(editOperation ? 83 : 82), result);
			} else {
				GUtil.fillAuditDetails(GAccountUtil.getAccountNameForUI(params.optLong("ACCOUNT_ID")),
									(editOperation ? 83 : 82), result);
			}
			result.writeResponse(response,
					(editOperation ? "rmp.gsuite.configuration.failed_to_update_account" : "rmp.gsuite.configuration.failed_to_configure_account"));
		}
		return null;
	}

	public ActionForward getAccountDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		GResponse result = new GResponse();
		try {
			// req holds URL-encoded JSON that must contain ACCOUNT_ID. getLong throws if
			// ACCOUNT_ID is missing, and the initial response is then written.
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			result = GAccountConfigurationServer.getAccountDetails(params.getLong("ACCOUNT_ID"));
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		} finally {
			result.writeResponse(response, "rmp.gsuite.configuration.failed_to_fetch_account_details");
		}
		return null;
	}

	public ActionForward getConfiguredAccounts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		GResponse result = new GResponse();
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The session's login id is put into the request JSON under loginId before the server
			// call.
			long loginId = GeneralUtil.getLoginIdFromSession(request.getSession());
			params.put("loginId", loginId);
			result = GAccountConfigurationServer.getConfiguredAccounts(params);
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		} finally {
			result.writeResponse(response, "rmp.gsuite.configuration.failed_to_fetch_account_details");
		}
		return null;
	}

	public ActionForward deleteAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		GResponse result = new GResponse();
		// Unlike the read actions, req is parsed here without URL decoding, and before the try, so
		// params is already set when the audit in finally reads ACCOUNT_ID.
		JSONObject params = new JSONObject(request.getParameter("req"));
		try {
			result.demoCheck();
			result = GAccountConfigurationServer.deleteAccount(params.getLong("ACCOUNT_ID"));
		} catch (GResponse.DisabledInDemoException e) {
			// no operation here
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		} finally {
			if (GeneralUtil.isRMPIntegratedToADMP()) {
				ADMPAuditHandler.updateADMPGoogleAudit(Long.valueOf(100041L), ADMPAuditHandler.getLoginName(request), GAccountUtil.getAccountName(params.getLong("ACCOUNT_ID")),
				85, result, result.optString("ACCOUNT_NAME", ""));
			} else {
				// The local audit takes the account name from ACCOUNT_NAME in the server's
				// response, and uses an empty string when it is absent.
				GUtil.fillAuditDetails(result.optString("ACCOUNT_NAME", ""), 85, result);
			}
			result.writeResponse(response, "rmp.gsuite.configuration.failed_to_delete_account");
		}
		return null;
	}

	public ActionForward refreshAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		GResponse result = new GResponse();
		// params starts empty so that the finally block can call optLong even when demoCheck or
		// the parsing throws.
		JSONObject params = new JSONObject();
		try {
			result.demoCheck();
			params = new JSONObject(request.getParameter("req"));

			// The refresh runs only after interrupted updates have completed. Otherwise the
			// response is marked failed with the busy message key and nothing is sent to the
			// server.
			if (GUtil.hasInterruptedUpdatesCompleted()) {
				result = GAccountConfigurationServer.refreshAccount(params.getLong("ACCOUNT_ID"), GeneralUtil.getSessionId(request));
			} else {
				result.failed("rmp.gsuite.backup.busy_updating_interrupted_operations");
			}
		} catch (GResponse.DisabledInDemoException e) {
			// no operation here
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		} finally {
			if (GeneralUtil.isRMPIntegratedToADMP()) {
				ADMPAuditHandler.updateADMPGoogleAudit(Long.valueOf(100041L), ADMPAuditHandler.getLoginName(request), GAccountUtil.getAccountName(params.optLong("ACCOUNT_ID")),
				84, result);
			} else {
				GUtil.fillAuditDetails(GAccountUtil.getAccountNameForUI(params.optLong("ACCOUNT_ID")),
									84, result);
			}
			result.writeResponse(response,"rmp.gsuite.configuration.failed_to_refresh_account");
		}
		return null;
	}

	public ActionForward getUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		GResponse result = new GResponse();
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// Only the display name, primary email and type columns are requested for each user.
			result = GAccountConfigurationServer.getUsers(params, new String[] { "DISPLAY_NAME", "PRIMARY_EMAIL", "TYPE" });
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		} finally {
			result.writeResponse(response, "rmp.gsuite.configuration.failed_to_fetch_users_and_team_drives");
		}
		return null;
	}
}
