package com.calvodex.rmp.errors;

/**
 * Error ids that an operation's result carries to the client, which shows the message of each id.
 * The ids of the domain credential errors are the ones DomainSettingsAction.getErrorCode gives.
 */
public enum RMPErrorId
{
	UNKNOWN_ERROR(10000L),
	INVALID_CREDENTIALS(10001L),
	NO_ADMIN_PRIVILEGE(10002L),
	SERVER_NOT_OPERATIONAL(10003L),
	NO_SUCH_USER(10007L),
	ACCESS_DENIED(10008L),
	CANNOT_RECYCLE_SITE(10009L),
	DELETED_OBJECT_CONTAINER__EMPTY(10010L),
	OBJECT_ALREADY_EXISTS(10011L),
	NO_SUCH_OBJECT(10012L);

	public final long value;

	RMPErrorId(long value)
	{
		this.value = value;
	}

	// Win32 error codes that the native AD calls give back, alone or inside an HRESULT 0x8007xxxx
	private static final long ERROR_ACCESS_DENIED = 5L;
	private static final long ERROR_DS_NO_SUCH_OBJECT = 8240L;
	private static final long ERROR_DS_OBJ_STRING_NAME_EXISTS = 8305L;

	/**
	 * The error id of a native error code.
	 */
	public static long getErrorMsgFromNativeErrorCode(long errorCode)
	{
		long code = errorCode;
		// An HRESULT of facility Win32 carries the Win32 code in its low 16 bits: 0x80070005
		// becomes 5 and maps to ACCESS_DENIED. Any other code is compared as it is.
		if(((code >>> 16) & 0xFFFFL) == 0x8007L)
		{
			code = code & 0xFFFFL;
		}
		if(code == ERROR_ACCESS_DENIED)
		{
			return ACCESS_DENIED.value;
		}
		if(code == ERROR_DS_NO_SUCH_OBJECT)
		{
			return NO_SUCH_OBJECT.value;
		}
		if(code == ERROR_DS_OBJ_STRING_NAME_EXISTS)
		{
			return OBJECT_ALREADY_EXISTS.value;
		}
		return UNKNOWN_ERROR.value;
	}

	/**
	 * The error id of an AD error, from the message key it carries, else from its code (the hex
	 * HRESULT the native layer reports).
	 */
	public static long getStatusIdFromErrorMessage(String errorMsg, String exceptionCode)
	{
		if(errorMsg != null)
		{
			// Message keys are checked before the code, so a matching key wins even when a code is
			// also given. The first key that matches decides.
			if(errorMsg.contains("invalid_user_pwd") || errorMsg.contains("username/password.wrong"))
			{
				return INVALID_CREDENTIALS.value;
			}
			if(errorMsg.contains("user/system.no_adminprivilege"))
			{
				return NO_ADMIN_PRIVILEGE.value;
			}
			if(errorMsg.contains("given_servers_not_opertional") || errorMsg.contains("server_not_opertional"))
			{
				return SERVER_NOT_OPERATIONAL.value;
			}
			if(errorMsg.contains("no_such_user_matched"))
			{
				return NO_SUCH_USER.value;
			}
			if(errorMsg.contains("no_read_permission"))
			{
				return ACCESS_DENIED.value;
			}
		}
		if(exceptionCode != null)
		{
			try
			{
				// The code is read as bare hex, so "80072030" gives 0x2030 = 8240 and
				// NO_SUCH_OBJECT. A "0x" prefix or any other text does not parse and gives
				// UNKNOWN_ERROR.
				return getErrorMsgFromNativeErrorCode(Long.parseLong(exceptionCode.trim(), 16));
			}
			catch(NumberFormatException e)
			{
				return UNKNOWN_ERROR.value;
			}
		}
		return UNKNOWN_ERROR.value;
	}
}
