/* Stand-in for the maker's framework class com.calvodex.ads.fw.discovery.ad.ADDiscoveryHandler: finds the domain
 * controllers of a domain. Done here the standard way, by the DNS service records _ldap._tcp.dc._msdcs.<domain>;
 * on a machine whose DNS knows no such domain the list is empty. */
package com.calvodex.ads.fw.discovery.ad;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

import org.json.JSONArray;

public class ADDiscoveryHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/** One Properties a domain controller, NAME holding its host name. */
	public static JSONArray getDCNames(String domainName) {
		JSONArray dcs = new JSONArray();
		Hashtable<String, String> env = new Hashtable<>();
		env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
		try {
			InitialDirContext dns = new InitialDirContext(env);
			Attribute records = dns.getAttributes("_ldap._tcp.dc._msdcs." + domainName, new String[] { "SRV" }).get("SRV");
			if (records != null) {
				for (NamingEnumeration<?> it = records.getAll(); it.hasMore();) {
					String[] fields = it.next().toString().split(" ");
					String host = fields[fields.length - 1];
					Properties dc = new Properties();
					dc.setProperty("NAME", host.endsWith(".") ? host.substring(0, host.length() - 1) : host);
					dcs.put(dc);
				}
			}
			dns.close();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "No domain controllers found for {0}: {1}", new Object[] { domainName, e.toString() });
		}
		return dcs;
	}
}
