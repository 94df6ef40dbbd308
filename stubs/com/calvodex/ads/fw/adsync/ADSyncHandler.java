/* Stand-in for the maker's framework class com.calvodex.ads.fw.adsync.ADSyncHandler: synchronizes directory
 * objects of a domain into a product through its ADSyncInterface. The directory is reached through the native
 * layer, and these machines are in no domain: a sync takes the product's lock, hands it the "servers not
 * operational" error and releases the lock. */
package com.calvodex.ads.fw.adsync;

import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public static void synchronizeData(Properties domainDetails, String[] syncFilter, boolean isSchedule, boolean isFullSync, ADSyncInterface syncImpl) {
		if (!syncImpl.lockCheck()) {
			return;
		}
		try {
			LOGGER.log(Level.INFO, "Sync of {0} for {1}: no domain is reachable from this machine",
					new Object[] { domainDetails.get("DOMAIN_NAME"), Arrays.toString(syncFilter) });
			Properties error = new Properties();
			error.put("DOMAIN_NAME", String.valueOf(domainDetails.get("DOMAIN_NAME")));
			error.put("ERROR_CODE", ADSNativeHandler.SERVER_NOT_OPERATIONAL_CODE);
			error.put("ERROR_MESSAGE", ADSNativeHandler.SERVER_NOT_OPERATIONAL);
			syncImpl.handleError(error);
		} finally {
			syncImpl.lockRelease();
		}
	}

	/** Drops the framework's synced data of the domain; this stand-in keeps none. */
	public static void deleteDomainData(String domainName) {
		LOGGER.log(Level.INFO, "No synced directory data kept for {0}", domainName);
	}
}
