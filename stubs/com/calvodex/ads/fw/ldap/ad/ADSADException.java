/* Stand-in for the maker's framework class com.calvodex.ads.fw.ldap.ad.ADSADException: an Active Directory call
 * that failed, with the native error code (hex HRESULT text), the message key and the resource key. */
package com.calvodex.ads.fw.ldap.ad;

public class ADSADException extends Exception {

	private final String exceptionCode;
	private final String exceptionKey;

	public ADSADException(String exceptionCode, String exceptionMsg, String exceptionKey) {
		super(exceptionMsg);
		this.exceptionCode = exceptionCode;
		this.exceptionKey = exceptionKey;
	}

	public String getExceptionCode() {
		return exceptionCode;
	}

	public String getExceptionMsg() {
		return getMessage();
	}

	public String getExceptionKey() {
		return exceptionKey;
	}
}
