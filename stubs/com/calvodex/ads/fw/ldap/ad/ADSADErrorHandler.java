/* Stand-in for the maker's framework class com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler: the errors an Active
 * Directory call met, per domain or domain controller name: ERROR_CODE and ERROR_MESSAGE, and a severity. */
package com.calvodex.ads.fw.ldap.ad;

import java.util.Hashtable;

public class ADSADErrorHandler {

	private final Hashtable<String, Hashtable> errors = new Hashtable<>();

	public void addError(String name, String errorCode, String errorMessage, String severity) {
		Hashtable error = new Hashtable();
		error.put("ERROR_CODE", errorCode);
		error.put("ERROR_MESSAGE", errorMessage);
		error.put("SEVERITY", severity);
		errors.put(name.toLowerCase(), error);
	}

	/** The error met for the name, or null. */
	public Hashtable getError(String name) {
		return (name == null) ? null : errors.get(name.toLowerCase());
	}

	/** SEVERE, WARNING, or "" when there is no error for the name. */
	public String getSeverityLevel(Object name) {
		Hashtable error = (name == null) ? null : getError(name.toString());
		return (error == null) ? "" : (String) error.get("SEVERITY");
	}
}
