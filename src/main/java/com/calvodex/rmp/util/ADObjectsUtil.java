/*
 * Mirrors a domain's OU and container tree into RMPOUInfo and keeps per-type object counts in
 * RMPADObjectsInfo. getOUList queries AD, matches each entry to a stored row by OBJECT_GUID, and
 * collects new rows in their own DataObject; a second pass marks unseen rows under the base DN
 * deleted. updateSelectedOUCount then derives a figure for RMPBackupSettings from those rows.
 * setObjectsCount stores one count per object type. refreshObjectsCount wraps it in started and
 * completed operation flags, and getObjectsCount reads the counts back as JSON. Each method logs
 * its exceptions and does not rethrow them.
 */
package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.adsync.ADSyncConfigForBackup;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OuSelectionType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.oumanager.OUManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The objects of a domain as AD reports them: the OU tree offered for the backup selection
 * (RMPOUInfo) and the number of objects of each type (RMPADObjectsInfo).
 */
public class ADObjectsUtil {

	/**
	 * Matches any entry whose objectClass is one of the four listed classes, so generic containers
	 * and the domain head enter the tree along with OUs.
	 */
	private static final String OU_FILTER = "(|(objectClass=organizationalUnit)(objectClass=container)(objectClass=domainDNS)(objectClass=builtinDomain))";

	/**
	 * Reads the OUs and containers below baseDn and stores them in RMPOUInfo: new ones selected for
	 * backup, known ones renamed or moved, and those no longer there marked deleted. The domain's
	 * naming context is the root (parent GUID empty); other partitions hang below the root.
	 */
	public static void getOUList(Properties domainDetails, String baseDn, Long domainId) {
		// A missing base DN returns before any query, leaving RMPOUInfo as it was.
		if (baseDn == null || baseDn.isEmpty()) {
			return;
		}
		try {
			ArrayList<Properties> result = ADSNativeHandler.executeADQuery(domainDetails,
					new String[] { "objectGUID", "parentGUID", "name", "distinguishedName" }, OU_FILTER, baseDn);
			String defaultNc = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
			String rootGuid = OUManager.getRootNodeGuid(domainId);
			Criteria domainCriteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			// Loads the rows of every partition of the domain, not only those under baseDn, which
			// is why the deletion pass below filters by DN suffix.
			DataObject existing = CommonUtil.getPersistence().get("RMPOUInfo", domainCriteria);
			DataObject added = new WritableDataObject();
			boolean hasNew = false;
			boolean changed = false;
			// Holds the GUIDs returned by this query; any stored row whose GUID is absent here is
			// a deletion candidate.
			HashSet<String> seen = new HashSet<>();
			for (Properties prop : result) {
				UUID guid = BackupUtil.getGuid(prop, "objectGUID");
				// Entries without a readable GUID are neither stored nor added to seen.
				if (guid == null) {
					continue;
				}
				String dn = BackupUtil.getString(prop, "distinguishedName");
				String parentGuid;
				// The parent is chosen in order: the default naming context is the root with the
				// empty GUID; baseDn itself, when it is another partition, hangs below the root
				// row (empty GUID if the root is unknown); every other entry uses its own
				// parentGUID. When baseDn equals the default naming context, the first branch
				// wins.
				if (dn.equalsIgnoreCase(defaultNc)) {
					parentGuid = BackupUtil.emptyGuid.toString();
				} else if (dn.equalsIgnoreCase(baseDn)) {
					parentGuid = rootGuid == null || rootGuid.isEmpty() ? BackupUtil.emptyGuid.toString() : rootGuid;
				} else {
					UUID parent = prop.containsKey("parentGUID") ? BackupUtil.getGuid(prop, "parentGUID") : null;
					parentGuid = parent == null ? BackupUtil.emptyGuid.toString() : parent.toString();
				}
				seen.add(guid.toString());
				// The match is on GUID alone, so a renamed or moved OU updates its existing row
				// rather than creating a new one.
				Row row = existing.getRow("RMPOUInfo", new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), guid.toString(), QueryConstants.EQUAL));
				boolean isNew = row == null;
				// Defaults apply only to new rows, so a user's existing backup selection and
				// selection type survive every refresh; HAS_CHILDREN is recomputed at the end.
				if (isNew) {
					row = new Row("RMPOUInfo");
					row.set("DOMAIN_ID", domainId);
					row.set("OBJECT_GUID", guid.toString());
					row.set("TO_BACKUP", true);
					row.set("SELECTION_TYPE", OuSelectionType.All.ordinal());
					row.set("HAS_CHILDREN", false);
				}
				row.set("PARENT_GUID", parentGuid);
				row.set("OBJECT_NAME", BackupUtil.getString(prop, "name"));
				row.set("DISTINGUISHED_NAME", dn);
				row.set("CANONICAL_NAME", LdapUtil.getCanonicalName(dn));
				// Clearing IS_DELETED restores a row that was marked deleted and has reappeared in
				// AD.
				row.set("IS_DELETED", false);
				// New rows are inserted through added and known rows updated through existing,
				// since the two are written by different persistence calls.
				if (isNew) {
					added.addRow(row);
					hasNew = true;
				} else {
					existing.updateRow(row);
					changed = true;
				}
			}
			Iterator rows = existing.getRows("RMPOUInfo");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				String dn = String.valueOf(row.get("DISTINGUISHED_NAME"));
				// A row is marked only when it is unseen, its DN ends with baseDn (case ignored),
				// it lies in no other partition, and it is not already deleted. For example, with
				// baseDn DC=a,DC=b the row OU=x,DC=c,DC=a,DC=b is left alone, because its part
				// before the suffix contains ,dc=.
				if (!seen.contains(String.valueOf(row.get("OBJECT_GUID"))) && dn.toLowerCase().endsWith(baseDn.toLowerCase())
						&& !isInOtherPartition(dn, baseDn) && !Boolean.TRUE.equals(row.get("IS_DELETED"))) {
					row.set("IS_DELETED", true);
					existing.updateRow(row);
					changed = true;
				}
			}
			// Writes happen only when something changed; the update runs before the insert of new
			// rows.
			if (changed) {
				CommonUtil.getPersistence().update(existing);
			}
			if (hasNew) {
				CommonUtil.getPersistence().add(added);
			}
			// Runs after both writes so it works on the stored tree including new OUs.
			OUManager.setHasChildren(domainId);
		} catch (Exception e) {
			LogWriter.general.severe(String.format("ADObjectsUtil.getOUList %s %s %s", domainId, baseDn, e));
		}
	}

	/** True when a DC= component lies between baseDn and dn, i.e. dn heads or sits in another naming context. */
	private static boolean isInOtherPartition(String dn, String baseDn) {
		String lowerDn = dn.toLowerCase();
		// Relies on the caller having checked that dn ends with baseDn; rest is the part before
		// that suffix. For dn OU=x,DC=c,DC=a,DC=b and baseDn DC=a,DC=b, rest is ou=x,dc=c, and the
		// result is true; for OU=x,DC=a,DC=b rest is ou=x, and the result is false; for dn equal
		// to baseDn rest is empty.
		String rest = lowerDn.substring(0, lowerDn.length() - baseDn.toLowerCase().length());
		return rest.startsWith("dc=") || rest.contains(",dc=");
	}

	/** RMPBackupSettings.SELECTED_OU_COUNT: the domain's OUs selected for backup and still there. */
	public static void updateSelectedOUCount(Long domainId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
					.and(Column.getColumn("RMPOUInfo", "TO_BACKUP"), true, QueryConstants.EQUAL)
					.and(Column.getColumn("RMPOUInfo", "IS_DELETED"), false, QueryConstants.EQUAL);
			// The count loads every matching row and takes their number.
			int count = CommonUtil.getPersistence().get("RMPOUInfo", criteria).size("RMPOUInfo");
			UpdateQuery uq = new UpdateQueryImpl("RMPBackupSettings");
			uq.setCriteria(new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			// Updates every RMPBackupSettings row of the domain; when none exists, nothing is
			// written.
			uq.setUpdateColumn("SELECTED_OU_COUNT", count);
			CommonUtil.getPersistence().update(uq);
		} catch (Exception e) {
			LogWriter.general.severe(String.format("ADObjectsUtil.updateSelectedOUCount %s %s", domainId, e));
		}
	}

	/**
	 * Counts the objects of each type in AD and keeps the counts as COUNT_INITIAL. Returns false
	 * when the domain could not be counted.
	 */
	public static boolean setObjectsCount(Properties domainDetails, Properties dnsDetails, Long domainId) {
		try {
			String domainName = domainDetails.getProperty("DOMAIN_NAME");
			Criteria domainCriteria = new Criteria(Column.getColumn("RMPADObjectsInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			DataObject existing = CommonUtil.getPersistence().get("RMPADObjectsInfo", domainCriteria);
			DataObject added = new WritableDataObject();
			boolean hasNew = false;
			for (ObjectType type : ObjectType.values()) {
				if (type == ObjectType.Other) {
					continue;
				}
				String baseDn = ADSyncConfigForBackup.getBaseDn(type, domainDetails, dnsDetails);
				// Types without a base DN are skipped and keep any stored count; a base DN
				// beginning with the text null is skipped too.
				if (baseDn == null || baseDn.isEmpty() || baseDn.startsWith("null")) {
					continue;
				}
				int count = ADSNativeHandler.getObjectCount(domainDetails, baseDn, domainName, ADSyncConfigForBackup.getLdapFilter(type));
				Row row = existing.getRow("RMPADObjectsInfo", new Criteria(Column.getColumn("RMPADObjectsInfo", "OBJECT_TYPE"), type.id.intValue(), QueryConstants.EQUAL));
				// A new row starts with tracked and deleted counts of 0; an existing row has only
				// COUNT_INITIAL replaced, so its tracked and deleted counts are kept.
				if (row == null) {
					row = new Row("RMPADObjectsInfo");
					row.set("DOMAIN_ID", domainId);
					row.set("OBJECT_TYPE", type.id.intValue());
					row.set("COUNT_INITIAL", count);
					row.set("COUNT_TRACKED", 0);
					row.set("COUNT_DELETED", 0);
					added.addRow(row);
					hasNew = true;
				} else {
					row.set("COUNT_INITIAL", count);
					existing.updateRow(row);
				}
			}
			// Runs whenever rows were loaded for the domain; rows of skipped types are written
			// back unchanged.
			if (!existing.isEmpty()) {
				CommonUtil.getPersistence().update(existing);
			}
			if (hasNew) {
				CommonUtil.getPersistence().add(added);
			}
			// True even when some types were skipped; false only when an exception was thrown.
			return true;
		} catch (Exception e) {
			LogWriter.general.severe(String.format("ADObjectsUtil.setObjectsCount %s %s", domainId, e));
			return false;
		}
	}

	/** Counts the domain's objects again; true when it could be counted. */
	public static boolean refreshObjectsCount(long domainId) {
		// The completed flag is written whatever the outcome, because setObjectsCount catches its
		// own exceptions.
		RMPCommonUtil.updateCommonOperationsInfo(domainId, RMPCommonFlags.InitialObjectCount.value, RMPCommonFlags.OperationStarted.value);
		boolean counted = setObjectsCount(RMPDomainHandler.getDomainDetailsById(domainId), RMPDomainHandler.getDNSDetails(domainId), domainId);
		RMPCommonUtil.updateCommonOperationsInfo(domainId, RMPCommonFlags.InitialObjectCount.value, RMPCommonFlags.OperationCompleted.value);
		return counted;
	}

	/** One entry per object type: DOMAIN_ID, OBJECT_TYPE, COUNT_INITIAL, COUNT_TRACKED, COUNT_DELETED. */
	public static Object getObjectsCount(Long domainId) {
		// Always returns this array, empty when the read fails, with entries sorted by ascending
		// OBJECT_TYPE.
		JSONArray objectInfo = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPADObjectsInfo"));
			query.addSelectColumn(Column.getColumn("RMPADObjectsInfo", "*"));
			query.setCriteria(new Criteria(Column.getColumn("RMPADObjectsInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn("RMPADObjectsInfo", "OBJECT_TYPE", true));
			DataObject dobj = CommonUtil.getPersistence().get(query);
			Iterator rows = dobj.getRows("RMPADObjectsInfo");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject detail = new JSONObject();
				detail.put("DOMAIN_ID", row.get("DOMAIN_ID"));
				detail.put("OBJECT_TYPE", row.get("OBJECT_TYPE"));
				detail.put("COUNT_INITIAL", row.get("COUNT_INITIAL"));
				detail.put("COUNT_TRACKED", row.get("COUNT_TRACKED"));
				detail.put("COUNT_DELETED", row.get("COUNT_DELETED"));
				objectInfo.put(detail);
			}
		} catch (Exception e) {
			LogWriter.general.severe(String.format("ADObjectsUtil.getObjectsCount %s %s", domainId, e));
		}
		return objectInfo;
	}
}
