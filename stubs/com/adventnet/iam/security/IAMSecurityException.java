/* Stand-in for the maker's request security class com.adventnet.iam.security.IAMSecurityException: a request
 * that failed a security check, by error code (INVALID_CSRF_TOKEN, PATTERN_NOT_MATCHED, ...). SecurityFilter
 * leaves it in the request attribute named by this class's name for the error page. */
package com.adventnet.iam.security;

public class IAMSecurityException extends Exception {

	private final String errorCode;
	private final ParameterRule parameterRule;

	public IAMSecurityException(String errorCode) {
		this(errorCode, null);
	}

	/** A request parameter that broke the given rule. */
	public IAMSecurityException(String errorCode, ParameterRule parameterRule) {
		super(errorCode);
		this.errorCode = errorCode;
		this.parameterRule = parameterRule;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public ParameterRule getParameterRule() {
		return parameterRule;
	}

	/** The broken rule of a value inside a parameter; SecurityFilter checks whole parameters only. */
	public ParameterRule getEmbedParameterRule() {
		return null;
	}

	/** The FixedWindowAccessInfoLock of a URL whose request limit was exceeded; SecurityFilter sets no limits. */
	public Object getAccessInfoLock() {
		return null;
	}
}
