package com.calvodex.rmp.admin.authentication;

import com.calvodex.rmp.util.RMPAuditHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * What the two-factor modes of the product share.
 */
public abstract class AbstractRMPTwoFactorAuthenticator {

	/** The settings activity of the two-factor settings (the first commit names none: the next free id). */
	private static final int TWO_FACTOR_SETTINGS = 135;

	/**
	 * Whether the user must enroll now: always when enrolling for oneself, else while the user is
	 * not enrolled in any mode.
	 */
	public static boolean isEnrollmentNeeded(String loginName, String domainName, boolean isSelfEnrollment) {
		// Enrolling for oneself always goes to enrollment, even for a user who is already
		// enrolled, so the user can change the mode.
		if (isSelfEnrollment) {
			return true;
		}
		return !RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName).optBoolean("IS_ENROLLED", false);
	}

	/**
	 * Records a read or change of the two-factor settings by the technician as a settings audit
	 * entry: AUDIT_NAME is its object, STATUS (Success without one) its status, the rest its params
	 * but for the answers given (RESPONSE, ENROLLMENT_DETAILS), which hold secret keys and codes.
	 */
	public static void updateTwoFactorConfigAudit(HttpServletRequest request, String loginName, String domainName, JSONObject auditDetails) {
		// This works on a copy, so the keys removed below stay in the caller's object.
		JSONObject params = new JSONObject(auditDetails.toString());
		String auditName = (String) params.remove("AUDIT_NAME");
		Object status = params.remove("STATUS");
		// These keys are removed before the rest become params, so the audit entry never holds
		// them.
		params.remove("RESPONSE");
		params.remove("ENROLLMENT_DETAILS");
		// With no keys left, the params are passed as null rather than as an empty object.
		RMPAuditHandler.prepareSettingsAuditObject(loginName, TWO_FACTOR_SETTINGS, auditName, status == null ? "Success" : status.toString(), params.length() == 0 ? null : params);
	}
}
