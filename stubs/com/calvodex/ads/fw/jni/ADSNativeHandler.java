/* Stand-in for the maker's framework class com.calvodex.ads.fw.jni.ADSNativeHandler: Active Directory and WMI
 * calls that the framework makes on Windows through its native library. These machines are in no domain and the
 * library does not exist here, so every call reports the domain as unreachable, in the forms the callers read:
 * an ADSADException, an ADSADErrorHandler, or a native error code, all saying the servers are not operational
 * (HRESULT 0x8007203A). Only the local time zone is answered.
 * A domain may instead be given a plain directory file, <DOMAIN_NAME>.ldif in the folder of the setting
 * ad.directory.dir (by default conf/directory under the product home): its directory queries (executeADQuery,
 * getObjectsWithOutListener, getObjectCount) are then answered from that file, loaded into UnboundID's in-memory
 * directory, with the query's base, LDAP filter and attributes applied for real. As a domain controller keeps them,
 * each entry has its distinguishedName and name (its RDN value), and parentGUID, the objectGUID of its parent. */
package com.calvodex.ads.fw.jni;

import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldif.LDIFReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

	/** The loaded directory of each directory file, with the file's time of change when it was loaded. */
	private static final Map<File, Object[]> DIRECTORIES = new HashMap<>();

	/** The in-memory directory of the domain's directory file, loaded again when the file changed; unreachable without one. */
	private static synchronized InMemoryDirectoryServer directory(Object domainName) throws ADSADException {
		String folder = System.getProperty("ad.directory.dir", new File(System.getProperty("server.home", ".."), "conf" + File.separator + "directory").getPath());
		File file = new File(folder, domainName + ".ldif");
		if (domainName == null || !file.isFile()) {
			throw unreachable(domainName);
		}
		Object[] loaded = DIRECTORIES.get(file);
		if (loaded == null || (Long) loaded[0] != file.lastModified()) {
			try {
				loaded = new Object[] { file.lastModified(), load(file) };
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Directory file " + file + " cannot be read", e);
				throw unreachable(domainName);
			}
			DIRECTORIES.put(file, loaded);
		}
		return (InMemoryDirectoryServer) loaded[1];
	}

	/** A directory holding the file's entries, under the top entries of the file, with no schema checks. */
	private static InMemoryDirectoryServer load(File file) throws Exception {
		LinkedHashMap<DN, Entry> entries = new LinkedHashMap<>();
		try (LDIFReader reader = new LDIFReader(file)) {
			for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
				entries.put(entry.getParsedDN(), entry);
			}
		}
		ArrayList<DN> bases = new ArrayList<>();
		for (Entry entry : entries.values()) {
			DN dn = entry.getParsedDN();
			Entry parent = entries.get(dn.getParent());
			if (parent == null) {
				bases.add(dn);
			} else if (parent.hasAttribute("objectGUID") && !entry.hasAttribute("parentGUID")) {
				entry.addAttribute("parentGUID", parent.getAttributeValue("objectGUID"));
			}
			if (!entry.hasAttribute("distinguishedName")) {
				entry.addAttribute("distinguishedName", entry.getDN());
			}
			if (!entry.hasAttribute("name")) {
				entry.addAttribute("name", dn.getRDN().getAttributeValues()[0]);
			}
		}
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(bases.toArray(new DN[0]));
		config.setSchema(null);
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.addEntries(new ArrayList<>(entries.values()));
		return server;
	}

	/**
	 * The entries below baseDN that match the filter, each as the native handler gives it: every asked attribute the
	 * entry has, under the name it was asked by, as the list of its values. An error of the directory (no such base, a
	 * filter it cannot read) is thrown with its LDAP result code.
	 */
	private static ArrayList<Properties> search(Object domainName, String baseDN, String filter, Collection<?> attributes) throws ADSADException {
		InMemoryDirectoryServer server = directory(domainName);
		ArrayList<Properties> result = new ArrayList<>();
		try {
			String[] asked = attributes.stream().map(String::valueOf).toArray(String[]::new);
			for (SearchResultEntry entry : server.search(baseDN, SearchScope.SUB, filter, asked).getSearchEntries()) {
				Properties prop = new Properties();
				for (String attribute : asked) {
					String[] values = entry.getAttributeValues(attribute);
					if (values != null) {
						prop.put(attribute, new ArrayList<>(Arrays.asList(values)));
					}
				}
				result.add(prop);
			}
		} catch (LDAPException e) {
			throw new ADSADException(String.valueOf(e.getResultCode().intValue()), e.getMessage(), e.getMessage());
		}
		return result;
	}

	public static ArrayList<Properties> executeADQuery(Properties domainDetails, String[] attributes, String filter, String baseDN) throws ADSADException {
		return search(name(domainDetails), baseDN, filter, Arrays.asList(attributes));
	}

	public static ArrayList<Properties> executeADQuery(String domainName, String[] attributes, String filter, String baseDN) throws ADSADException {
		return search(domainName, baseDN, filter, Arrays.asList(attributes));
	}

	public static ArrayList<Properties> getObjectsWithOutListener(Properties domainDetails, String baseDN, ArrayList attributes, String filter) throws ADSADException {
		return search(name(domainDetails), baseDN, filter, attributes);
	}

	public static ArrayList<Properties> GetDeletedObjectsWithOutListener(Properties domainDetails, ArrayList attributes, String filter) throws ADSADException {
		throw unreachable(name(domainDetails));
	}

	public static Properties getObjectFromGUID(Properties domainDetails, String objectGuid, ArrayList attributes) throws ADSADException {
		throw unreachable(name(domainDetails));
	}

	public static int getObjectCount(Properties domainDetails, String baseDN, String domainName, String filter) throws ADSADException {
		return search(domainName, baseDN, filter, List.of("1.1")).size();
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
