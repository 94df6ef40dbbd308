/*
 * Defines a checked exception for failed native or PowerShell calls in the Office 365 module,
 * carrying a technical description plus a message and code meant for display. The two string-based
 * constructors compose a "class:function()::..." description and pass the raw message through as
 * the user-facing text, with an empty code. The constructor taking an error type instead routes
 * the message through constructUserFriendlyErrorMsg, which maps known PowerShell failure texts to
 * AccountStatus keys and messages. Callers read the mapped values back through the two getters.
 */
package com.calvodex.rmp.office365;

import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.office365.configuration.AccountStatus;

import org.json.JSONObject;

public class NativeException extends Exception
{
	/**
	 * Same text as the exception message; kept in a field but not read anywhere in this class.
	 */
	String exceptionDescription;
	String userFriendlyErrorMsg;
	String userFriendlyErrorCode;
	/**
	 * Powershell Exception error types
	 */
	public enum PSErrorCodes {	ERROR_GETTING_ORGANIZATION_DETAILS, ERROR_GRANTING_IMPERSONATION, ERROR_ENUMERATING_MAILBOXES, ERROR_ENABLING_ORGANIZATION_CUSTOMIZATION }

	/**
	 * Returns a JSONObject that always holds both "ERROR_CODE" and "ERROR_MSG". Branches are tried
	 * in order and the first match wins. For example, a message containing both "Access is denied"
	 * and "50079" yields AUTHENTICATION_FAILED, not MFA. errorMsg must be non-null unless
	 * errorType equals 3, because every later branch calls contains on it.
	 */
	public JSONObject constructUserFriendlyErrorMsg(int errorType, String errorMsg)
	{
		JSONObject errorDetails = new JSONObject();
		// Decided by the error type alone, before any text is inspected.
		if(errorType == PSErrorCodes.ERROR_ENABLING_ORGANIZATION_CUSTOMIZATION.ordinal()) {
			errorDetails.put("ERROR_CODE", AccountStatus.ENABLE_ORGANIZATION_CUSTOMIZATION.getKey());
			errorDetails.put("ERROR_MSG", AccountStatus.ENABLE_ORGANIZATION_CUSTOMIZATION.getMsg());
		}
		else if(errorMsg.contains("We can't sign you in with this credential because your domain isn't available"))
		{
			errorDetails.put("ERROR_CODE", "");
			// Wraps four AccountStatus message fragments in an HTML ordered list, so the result is
			// markup rather than plain text.
			errorDetails.put("ERROR_MSG", "<ol class='rmp-pl-20'>" + AccountStatus.POWERSHELL_NETWORK_ERROR_1.getMsg() + AccountStatus.POWERSHELL_NETWORK_ERROR_2.getMsg() + AccountStatus.POWERSHELL_NETWORK_ERROR_3.getMsg() + AccountStatus.POWERSHELL_NETWORK_ERROR_4.getMsg() + "</ol>");
		}
		else if(errorMsg.contains("Access is denied") || errorMsg.contains("InvalidCreds") || errorMsg.contains("The user name or password is incorrect")) {
			errorDetails.put("ERROR_CODE", AccountStatus.AUTHENTICATION_FAILED.getKey());
			errorDetails.put("ERROR_MSG", AccountStatus.AUTHENTICATION_FAILED.getMsg());
		}
		else if(errorMsg.contains("NoPrivileges") || errorMsg.contains("is not recognized as the name of a cmdlet, function, script file, or operable program")) {
			errorDetails.put("ERROR_CODE", AccountStatus.NO_ADMIN_PRIVILEGE.getKey());
			errorDetails.put("ERROR_MSG", AccountStatus.NO_ADMIN_PRIVILEGE.getMsg());
		}
		else if(errorMsg.contains("Failed to resolve tenant name from SMTP address")) {
			errorDetails.put("ERROR_CODE", "");
			errorDetails.put("ERROR_MSG", "Please choose the correct Azure environment.");
		}
		else if(errorMsg.contains("50079") || errorMsg.contains("multi-factor authentication")) {
			errorDetails.put("ERROR_CODE", AccountStatus.MFA_ENABLED_ACCOUNT.getKey());
			errorDetails.put("ERROR_MSG", AccountStatus.MFA_ENABLED_ACCOUNT.getMsg());
		}
		else if(errorMsg.contains("UnAuthorized")) {
            errorDetails.put("ERROR_CODE", "");
            errorDetails.put("ERROR_MSG", ResourceBundleMgr.getInstance().getBundle().getString("rmp.o365.app_permission_need_update"));
        }
		else {
			// Fallback: unknown failures surface the raw message with an empty code.
			errorDetails.put("ERROR_CODE", "");
			errorDetails.put("ERROR_MSG", errorMsg);
		}
		return errorDetails;
	}

	public String getUserFriendlyErrorMsg()
	{
		return(this.userFriendlyErrorMsg);
	}

	public String getUserFriendlyErrorCode()
	{
		return(this.userFriendlyErrorCode);
	}

	/**
	 * Builds text such as "Cls:fn()::nativeCall failed : Error Code = 5, Message = m". The
	 * user-facing message is the raw errorMsg.
	 */
	NativeException(String className, String functioName, String nativeMethodName, String errorCode, String errorMsg, String userFriendlyMsg)
	{
		super(className + ":" + functioName + "()::" + nativeMethodName + " failed : Error Code = " + errorCode + ", Message = " + errorMsg);
		this.exceptionDescription = className + ":" + functioName + "()::" + nativeMethodName + " failed : Error Code = " + errorCode + ", Message = " + errorMsg;
		this.userFriendlyErrorMsg = errorMsg;
		this.userFriendlyErrorCode = "";
	}

	NativeException(String className, String functioName, String msg)
	{
		super(className + ":" + functioName + "()::" + msg);
		this.exceptionDescription = className + ":" + functioName + "()::" + msg;
		this.userFriendlyErrorMsg = msg;
		this.userFriendlyErrorCode = "";
	}

	/**
	 * Calling the mapper from the constructor is fine because it reads no instance fields. An
	 * empty code means the message is not tied to an AccountStatus entry.
	 */
	NativeException(String msg, int errorType)
	{
		super(msg);
		this.exceptionDescription = msg;
		JSONObject errorDescription = constructUserFriendlyErrorMsg(errorType, msg);
		this.userFriendlyErrorCode = errorDescription.getString("ERROR_CODE");
		this.userFriendlyErrorMsg = errorDescription.getString("ERROR_MSG");
	}
}
