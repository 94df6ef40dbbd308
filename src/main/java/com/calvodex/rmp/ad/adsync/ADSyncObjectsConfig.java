package com.calvodex.rmp.ad.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The objects that the AD sync reads for a domain (ADSADSyncObjects): what kind, which LDAP
 * filter under which base DN, whether ranged (linked) values are read, the object whose results it
 * shares, and the search flags.
 */
public class ADSyncObjectsConfig {

	/**
	 * The row is inserted, never updated. Errors are logged and not thrown.
	 */
	public static void addSyncConfigRow(Long objectId, Long domainId, String objectType, String ldapFilter, String baseDn,
			boolean isRanged, Long parentObjectId, long searchFlags) {
		try {
			DataObject dobj = new WritableDataObject();
			Row row = new Row("ADSADSyncObjects");
			row.set("OBJECT_ID", objectId);
			row.set("DOMAIN_ID", domainId);
			row.set("OBJECT_TYPE", objectType);
			row.set("LDAP_FILTER", ldapFilter);
			row.set("BASE_DN", baseDn);
			row.set("IS_RANGED", isRanged);
			row.set("PARENT_OBJECT_ID", parentObjectId);
			row.set("SEARCH_FLAGS", searchFlags);
			dobj.addRow(row);
			CommonUtil.getPersistence().add(dobj);
		} catch (Exception e) {
			LogWriter.general.severe(String.format("ADSyncObjectsConfig.addSyncConfigRow %s %s %s", domainId, objectType, e));
		}
	}

	/**
	 * A new custom attribute of an object type: the sync results (cookies) of those sync objects are
	 * dropped, so their next sync reads every object again and brings in the attribute's values.
	 */
	public static void addCustomAttributesSyncRows(ArrayList<Long> objectIds, int objectType, String ldapName) {
		try {
			// Nothing is read or deleted for an empty list.
			if (objectIds == null || objectIds.isEmpty()) {
				return;
			}
			DataObject syncObjects = CommonUtil.getPersistence().get("ADSADSyncObjects",
					new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"), objectIds.toArray(), QueryConstants.IN));
			Iterator rows = syncObjects.getRows("ADSADSyncObjects");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// Results are matched by object type and base DN, not by OBJECT_ID, so every sync
				// object sharing that pair loses its results too.
				Criteria results = new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), row.get("OBJECT_TYPE"), QueryConstants.EQUAL)
						.and(Column.getColumn("ADSADSyncResults", "BASE_DN"), row.get("BASE_DN"), QueryConstants.EQUAL);
				// Each matching result row is deleted, so the next sync of these objects starts
				// with no stored results.
				CommonUtil.getPersistence().delete(results);
			}
			LogWriter.general.info(String.format("ADSyncObjectsConfig.addCustomAttributesSyncRows %s of type %s: full sync for %s", ldapName, objectType, objectIds));
		} catch (Exception e) {
			LogWriter.general.severe(String.format("ADSyncObjectsConfig.addCustomAttributesSyncRows %s %s", ldapName, e));
		}
	}
}
