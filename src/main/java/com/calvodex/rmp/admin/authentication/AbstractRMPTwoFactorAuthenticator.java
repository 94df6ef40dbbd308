package com.calvodex.rmp.admin.authentication;

import com.calvodex.rmp.common.LogWriter;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * What the two-factor modes of the product share.
 */
public abstract class AbstractRMPTwoFactorAuthenticator {

	/**
	 * Whether the user must enroll now: always when enrolling for oneself, else while the user is
	 * not enrolled in any mode.
	 */
	public static boolean isEnrollmentNeeded(String loginName, String domainName, boolean isSelfEnrollment) {
		if (isSelfEnrollment) {
			return true;
		}
		return !RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName).optBoolean("IS_ENROLLED", false);
	}

	/**
	 * Records a read or change of the two-factor settings (AUDIT_NAME, its STATUS and details) made
	 * by the technician from the request's address.
	 */
	public static void updateTwoFactorConfigAudit(HttpServletRequest request, String loginName, String domainName, JSONObject auditDetails) {
		String status = auditDetails.optString("STATUS", "");
		LogWriter.general.info("Two-factor settings: " + auditDetails.optString("AUDIT_NAME") + " by " + loginName + " (" + domainName + ") from "
				+ (request == null ? "-" : request.getRemoteAddr()) + (status.isEmpty() ? "" : ": " + status));
	}
}
