/*
 * Runnable that carries one domain's details, a sync filter, a full-sync flag and that domain's
 * RMPTechnicianImpl, and when run hands them to ADSyncHandler.synchronizeData with false as the
 * third argument.
 */
package com.calvodex.rmp.technician;

import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.rmp.db.dbhelper.DomainTablesUtil;

import java.util.Properties;

public class RMPTechnicianSyncHandler implements Runnable{
    
	private Properties domainDetails;

	private boolean isFullSync;
	private RMPTechnicianImpl techSyncImpl;
	private String[] syncFilter;

	public RMPTechnicianSyncHandler(Properties domainDetails, String[] syncFilter, boolean isFullSync, RMPTechnicianImpl techSyncImpl){
		this.domainDetails = domainDetails;
		this.syncFilter = syncFilter;
		this.isFullSync = isFullSync;
		this.techSyncImpl = techSyncImpl;
		Long domainId = domainDetails.get("DOMAIN_ID") == null ? null:Long.valueOf((String)domainDetails.get("DOMAIN_ID"));
		
		// The technician table is created when the handler is built, on the constructing thread
		// and before run, and its result is not checked.
		DomainTablesUtil.createDomainTechnicianTable(domainId);
		
	}

	@Override
	public void run() {
		
		ADSyncHandler.synchronizeData(domainDetails, syncFilter, false, isFullSync, techSyncImpl);
	}
   
}
