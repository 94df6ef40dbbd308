/* Stand-in for the maker's framework class com.calvodex.ads.fw.discovery.ad.ADDiscoveryModuleHandler: tells the
 * framework's directory modules (object discovery, sync) about a domain stored or changed by a data sync. Those
 * modules run on the Windows host and are not part of this installation, so the update is only logged. */
package com.calvodex.ads.fw.discovery.ad;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADDiscoveryModuleHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public static void updateDomainModules(Properties domainDetails) {
		LOGGER.log(Level.INFO, "Domain {0} stored; no directory modules run on this machine", domainDetails.getProperty("DOMAIN_NAME"));
	}
}
