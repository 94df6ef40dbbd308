/*
 * Copies one OU row from a RowHelper into public fields once, at construction; the fields are
 * plain public values after that.
 */
package com.calvodex.rmp.ad.backup;

import com.calvodex.me.util.RowHelper;

/**
 * One OU of a domain as RMPOUInfo keeps it, with whether the backup covers it.
 */
public class OuConfig {
	public Long domainId;
	public String objectGuid;
	public String parentGuid;
	public String objectName;
	public String distinguishedName;
	public String canonicalName;
	public boolean toBackup;
	public boolean isDeleted;

	public OuConfig(RowHelper row) {
		this.domainId = row.getLong("DOMAIN_ID");
		this.objectGuid = row.getString("OBJECT_GUID");
		this.parentGuid = row.getString("PARENT_GUID");
		this.objectName = row.getString("OBJECT_NAME");
		this.distinguishedName = row.getString("DISTINGUISHED_NAME");
		this.canonicalName = row.getString("CANONICAL_NAME");
		// A null TO_BACKUP or IS_DELETED column reads as false, since only Boolean.TRUE passes the
		// equals check.
		this.toBackup = Boolean.TRUE.equals(row.getBoolean("TO_BACKUP"));
		this.isDeleted = Boolean.TRUE.equals(row.getBoolean("IS_DELETED"));
	}
}
