/*
 * Stores which attribute names the AD sync reads for each sync object, as rows of
 * ADSADSyncObjAttributes pairing every given object id with every given attribute. Both public
 * methods wrap their single argument in a one-element list and pass everything to add. add reads
 * the stored rows once, skips pairs already there and writes the rest in one call. Failures are
 * logged and not thrown, so callers cannot tell whether rows were written.
 */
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
import java.util.Collection;
import java.util.Collections;

/**
 * The attributes that the AD sync reads for a sync object (ADSADSyncObjAttributes: OBJECT_ID,
 * ATTRIBUTE_NAME).
 */
public class ADSyncAttributesConfig {

	public static void addSyncConfigRows(Long objectId, Collection<String> attributes) {
		try {
			add(Collections.singletonList(objectId), attributes);
		} catch (Exception e) {
			LogWriter.general.severe(String.format("ADSyncAttributesConfig.addSyncConfigRows %s %s", objectId, e));
		}
	}

	public static void addSyncConfigRows(ArrayList<Long> objectIds, String attribute) {
		try {
			add(objectIds, Collections.singletonList(attribute));
		} catch (Exception e) {
			LogWriter.general.severe(String.format("ADSyncAttributesConfig.addSyncConfigRows %s %s", attribute, e));
		}
	}

	/** Rows already there are not added again. */
	private static void add(Collection<Long> objectIds, Collection<String> attributes) throws Exception {
		// A null or empty side makes no pairs, so nothing is read or written.
		if (objectIds == null || objectIds.isEmpty() || attributes == null || attributes.isEmpty()) {
			return;
		}
		// One IN query loads all stored rows of these objects, so each duplicate check below runs
		// in memory instead of as a query per pair.
		DataObject existing = CommonUtil.getPersistence().get("ADSADSyncObjAttributes",
				new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), objectIds.toArray(), QueryConstants.IN));
		DataObject dobj = new WritableDataObject();
		boolean added = false;
		for (Long objectId : objectIds) {
			for (String attribute : attributes) {
				// Example: ids [5, 6] and attribute "mail" with only (5, mail) stored adds just
				// (6, mail).
				Criteria same = new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), objectId, QueryConstants.EQUAL)
						.and(Column.getColumn("ADSADSyncObjAttributes", "ATTRIBUTE_NAME"), attribute, QueryConstants.EQUAL);
				if (existing.getRow("ADSADSyncObjAttributes", same) != null) {
					continue;
				}
				Row row = new Row("ADSADSyncObjAttributes");
				row.set("OBJECT_ID", objectId);
				row.set("ATTRIBUTE_NAME", attribute);
				dobj.addRow(row);
				added = true;
			}
		}
		// When every pair was already stored, no write is made.
		if (added) {
			CommonUtil.getPersistence().add(dobj);
		}
	}
}
