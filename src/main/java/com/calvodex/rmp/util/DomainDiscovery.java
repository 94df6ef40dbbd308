/*
 * Discovery runs on a background daemon thread so that start returns at once. Candidate names come
 * in order, the logon DNS domain and then the host's DNS suffix, lowercased and deduplicated by
 * the set. Each candidate is handled on its own, and a failure is logged at info level without
 * stopping the rest.
 */
package com.calvodex.rmp.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.RMPCommonFlags;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Properties;

import org.json.JSONArray;

/**
 * Finds the domain this server belongs to (from the logon environment or its DNS name) and adds it
 * with the domain controllers its DNS announces, on a thread of its own. Discovery counts as done
 * (RMPProductConfig.DOMAIN_DISCOVERY_STATUS) once a domain was added; otherwise it is tried again on
 * a later start.
 */
public class DomainDiscovery {

	public static void start() {
		// A daemon thread does not keep the JVM alive if discovery is still running at shutdown.
		Thread thread = new Thread(DomainDiscovery::discover, "DomainDiscovery");
		thread.setDaemon(true);
		thread.start();
	}

	private static void discover() {
		boolean added = false;
		for (String domainName : getCandidateDomains()) {
			try {
				// A domain that is already stored counts as success, so the status is set even
				// when nothing new is added.
				if (ADSDomainHandler.checkDomainExists(domainName)) {
					added = true;
					continue;
				}
				JSONArray dcs = ADDiscoveryHandler.getDCNames(domainName);
				// A name whose DNS announces no controllers is skipped and does not count as
				// added.
				if (dcs.length() == 0) {
					continue;
				}
				ArrayList<String> dcList = new ArrayList<>();
				for (int i = 0; i < dcs.length(); i++) {
					dcList.add(((Properties) dcs.get(i)).getProperty("NAME").toLowerCase());
				}
				Properties prop = new Properties();
				prop.put("DOMAIN_NAME", domainName);
				prop.put("DOMAIN_DNS_NAME", domainName);
				prop.put("DOMAIN_CONTROLLER_LIST", dcList);
				prop.put("IGNORE_ADMIN_CRED", true);
				// Fills prop with the domain's details before addDetails stores the same prop.
				new RMPDomainNativeImpl().getDomainDetails(prop);
				new RMPDomainHandler().addDetails(prop);
				added = true;
				LogWriter.general.info("DomainDiscovery added " + domainName);
			} catch (Exception e) {
				LogWriter.general.info(String.format("DomainDiscovery %s: %s", domainName, e.getMessage()));
			}
		}
		if (added) {
			try {
				// Reads RMPProductConfig without criteria and updates its first row.
				DataObject dataObject = CommonUtil.getPersistence().get("RMPProductConfig", (Criteria) null);
				Row row = dataObject.getFirstRow("RMPProductConfig");
				row.set("DOMAIN_DISCOVERY_STATUS", RMPCommonFlags.DomainDiscoveryCompleted.value);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			} catch (Exception e) {
				LogWriter.general.severe("DomainDiscovery status " + e);
			}
		}
	}

	private static LinkedHashSet<String> getCandidateDomains() {
		LinkedHashSet<String> domains = new LinkedHashSet<>();
		String logonDomain = System.getenv("USERDNSDOMAIN");
		if (logonDomain != null && !logonDomain.isEmpty()) {
			domains.add(logonDomain.toLowerCase());
		}
		try {
			String host = InetAddress.getLocalHost().getCanonicalHostName();
			int dot = host.indexOf('.');
			if (dot > 0 && dot < host.length() - 1 && !Character.isDigit(host.charAt(host.length() - 1))) {
				domains.add(host.substring(dot + 1).toLowerCase());
			}
		} catch (Exception e) {
			LogWriter.general.info("DomainDiscovery host name " + e);
		}
		return domains;
	}
}
