/*
 * Holds the RestoreWorker, backup job id and backed-up web id and GUID for one site restore as a
 * Runnable. getPropsInfoFilePath builds a path from repositoryPath only for the site-properties
 * file type and returns an empty string for any other type.
 */
package com.calvodex.rmp.sharepoint.restore;

import com.calvodex.rmp.sharepoint.SPConstants;

public class SiteRestoreThread implements Runnable {

	RestoreWorker worker;
	long backupJobId;
	long backedUpWebId;
	String backedUpWebGuid;
	String repositoryPath;
	
	public SiteRestoreThread(RestoreWorker worker, long backupJobId, long backedUpWebId, String backedUpWebGuid) {
		this.worker = worker;
		this.backedUpWebId = backedUpWebId;
		this.backedUpWebGuid = backedUpWebGuid;
		this.backupJobId=backupJobId;
	}
	
	public String getPropsInfoFilePath(int spFileType) {
		
		if(spFileType == SPConstants.SPFileType.SITE_PROPERTIES.ordinal()) {
			return repositoryPath + 1+ ".dat";
		}
		return "";
	}

	@Override
	public void run() {
	}

}
