/* Stand-in for the maker's framework class com.calvodex.ads.fw.jni.ADSNativeHandler: Active Directory and WMI
 * calls that the framework makes on Windows through its native library. These machines are in no domain and the
 * library does not exist here, so every call reports the domain as unreachable, in the forms the callers read:
 * an ADSADException, an ADSADErrorHandler, or a native error code, all saying the servers are not operational
 * (HRESULT 0x8007203A). Only the local time zone is answered. */
package com.calvodex.ads.fw.jni;

import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSNativeHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public static final String SERVER_NOT_OPERATIONAL_CODE = "8007203A";
	public static final String SERVER_NOT_OPERATIONAL = "ads.domain_confg.native.failure.given_servers_not_opertional";

	private static ADSADException unreachable(Object where) {
		LOGGER.log(Level.INFO, "Active Directory call for {0}: no domain is reachable from this machine", where);
		return new ADSADException(SERVER_NOT_OPERATIONAL_CODE, SERVER_NOT_OPERATIONAL, SERVER_NOT_OPERATIONAL);
	}

	private static Object name(Properties domainDetails) {
		return (domainDetails == null) ? null : domainDetails.get("DOMAIN_NAME");
	}

	public static ArrayList<Properties> executeADQuery(Properties domainDetails, String[] attributes, String filter, String baseDN) throws ADSADException {
		throw unreachable(name(domainDetails));
	}

	public static ArrayList<Properties> executeADQuery(String domainName, String[] attributes, String filter, String baseDN) throws ADSADException {
		throw unreachable(domainName);
	}

	public static ArrayList<Properties> getObjectsWithOutListener(Properties domainDetails, String baseDN, ArrayList attributes, String filter) throws ADSADException {
		throw unreachable(name(domainDetails));
	}

	public static ArrayList<Properties> GetDeletedObjectsWithOutListener(Properties domainDetails, ArrayList attributes, String filter) throws ADSADException {
		throw unreachable(name(domainDetails));
	}

	public static Properties getObjectFromGUID(Properties domainDetails, String objectGuid, ArrayList attributes) throws ADSADException {
		throw unreachable(name(domainDetails));
	}

	public static int getObjectCount(Properties domainDetails, String baseDN, String domainName, String filter) throws ADSADException {
		throw unreachable(domainName);
	}

	/** The result of a WMI query on a remote machine. */
	public static ArrayList getWindowsDirectory(String serverName, String domainName, String userName, String password, String[] properties,
			String query, Object listener, int start, int count) throws ADSADException {
		throw unreachable(serverName);
	}

	/** The error of deleting the object: the servers are not operational. */
	public static ADSADErrorHandler deleteObject(Properties domainDetails, String distinguishedName) {
		ADSADErrorHandler errors = new ADSADErrorHandler();
		errors.addError(distinguishedName, SERVER_NOT_OPERATIONAL_CODE, SERVER_NOT_OPERATIONAL, "SEVERE");
		LOGGER.log(Level.INFO, "Active Directory delete of {0}: no domain is reachable from this machine", distinguishedName);
		return errors;
	}

	/** The native error code of restoring a deleted object; never 0 (success) here. */
	public static long restoreDeletedObject(Properties domainDetails, String distinguishedName, String restoreDN) {
		LOGGER.log(Level.INFO, "Active Directory restore of {0}: no domain is reachable from this machine", distinguishedName);
		return Long.parseLong(SERVER_NOT_OPERATIONAL_CODE, 16);
	}

	/**
	 * The domain's details as the native lookup gives them: here DOMAIN_NAME, an empty DOMAIN_CONTROLLER_LIST and,
	 * under ERROR, a SEVERE "servers not operational" error for the domain.
	 */
	public static Properties getDomainDetails(Properties domainDetails) {
		Properties details = new Properties();
		String domainName = String.valueOf(name(domainDetails));
		ADSADErrorHandler errors = new ADSADErrorHandler();
		errors.addError(domainName, SERVER_NOT_OPERATIONAL_CODE, SERVER_NOT_OPERATIONAL, "SEVERE");
		details.put("DOMAIN_NAME", domainName);
		details.put("DOMAIN_CONTROLLER_LIST", new ArrayList());
		details.put("ERROR", errors);
		LOGGER.log(Level.INFO, "Active Directory details of {0}: no domain is reachable from this machine", domainName);
		return details;
	}

	/** This machine's offset from UTC in minutes, as Win32_TimeZone's Bias gives it. */
	public static int getTimezone() {
		return TimeZone.getDefault().getRawOffset() / 60000;
	}
}
