package com.calvodex.rmp.ad.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

/**
 * The AD sync configuration that the backup of a domain reads: one sync object per selected
 * object type (ADSADSyncObjects) with the attributes selected for it (ADSADSyncObjAttributes).
 */
public class ADSyncConfigForBackup {

	/**
	 * The OBJECT_ID of a sync object: the domain id and a per-domain object type number, so the
	 * same pair always gives the same id (object type numbers below 50 are the ObjectType ids, 50
	 * and up the extra objects such as the universal groups of other domains).
	 */
	public static Long getObjectID(Long domainId, Long objectType) {
		// Example: domain 7, object type 3 gives 7003. Object type numbers must stay below 1000,
		// or the ids of two domains would overlap.
		return domainId * 1000L + objectType;
	}

	/** The name under which ObjectType.parse reads the type back, as the sync tables store it. */
	public static String getSyncObjectType(ObjectType type) {
		// Types whose stored name is not the lower-cased enum name are listed here; every other
		// type falls to the default.
		switch (type) {
			case OU:
				return "organizationalunit";
			case DnsNode:
				return "dnsNode";
			case DnsZone:
				return "dnsZone";
			case DynamicDistributionGroup:
				return "dynamicDistributionGroup";
			case attributeSchema:
				return "attributeSchema";
			case classSchema:
				return "classSchema";
			default:
				return type.name().toLowerCase();
		}
	}

	public static String getLdapFilter(ObjectType type) {
		switch (type) {
			case User:
				return "(&(objectCategory=person)(objectClass=user))";
			case Computer:
				return "(objectClass=computer)";
			case Contact:
				return "(&(objectCategory=person)(objectClass=contact))";
			case Group:
				return "(objectClass=group)";
			case OU:
				return "(objectClass=organizationalUnit)";
			case DnsNode:
				return "(objectClass=dnsNode)";
			case DnsZone:
				return "(objectClass=dnsZone)";
			case GroupPolicy:
				return "(objectClass=groupPolicyContainer)";
			case Site:
				return "(objectClass=site)";
			case DynamicDistributionGroup:
				return "(objectClass=msExchDynamicDistributionList)";
			case attributeSchema:
				return "(objectClass=attributeSchema)";
			case classSchema:
				return "(objectClass=classSchema)";
			default:
				return "(objectClass=*)";
		}
	}

	/**
	 * Base DN of the search for a type. DNS types read their own zone partition and give "" when
	 * the domain has none. The other types read a naming context of domainDetails, which must not
	 * be null for them.
	 */
	public static String getBaseDn(ObjectType type, Properties domainDetails, Properties dnsDetails) {
		switch (type) {
			case DnsNode:
			case DnsZone:
				return dnsDetails != null && dnsDetails.getProperty("DOMAIN_DNS_ZONES") != null
						? dnsDetails.getProperty("DOMAIN_DNS_ZONES") : "";
			case Site:
				return "CN=Sites," + domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT");
			case attributeSchema:
			case classSchema:
				return domainDetails.getProperty("SCHEMA_NAMING_CONTEXT");
			default:
				return domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
		}
	}

	/**
	 * Every type but Other, whether selected or not, so a delete also clears types that were
	 * deselected.
	 */
	private static ArrayList<Long> getTypeObjectIds(Long domainId) {
		ArrayList<Long> ids = new ArrayList<>();
		for (ObjectType type : ObjectType.values()) {
			if (type != ObjectType.Other) {
				ids.add(getObjectID(domainId, type.id));
			}
		}
		return ids;
	}

	/**
	 * Drops the domain's per-type sync objects and their attributes (the extra objects, 50 and up,
	 * stay); addSyncConfigForDomain writes the new selection.
	 */
	public static void deleteSyncConfigForDomain(Long domainId, Integer objectTypes) throws Exception {
		// The same id list serves both deletes.
		Object[] ids = getTypeObjectIds(domainId).toArray();
		// Attribute rows go first, then the sync objects they belong to.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), ids, QueryConstants.IN));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"), ids, QueryConstants.IN));
		// objectTypes is only logged; the delete always covers every type.
		LogWriter.general.info(String.format("ADSyncConfigForBackup.deleteSyncConfigForDomain %s (was %s)", domainId, objectTypes));
	}

	/**
	 * One sync object for each type in the objectTypes mask, reading the attributes whose
	 * ATTRIB_MASK_INDEX is set in selectedAttributes (plus what every backup needs).
	 */
	public static void addSyncConfigForDomain(Long domainId, Integer objectTypes, BitSet selectedAttributes) throws Exception {
		// The attribute tables are read once here and filtered in memory for each type below.
		Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
		Properties dnsDetails = RMPDomainHandler.getDNSDetails(domainId);
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPAttributeDetails"));
		query.addJoin(new Join("RMPAttributeDetails", "ADSIAMADAttributes",
				new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"), Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"), QueryConstants.EQUAL), Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(null, "*"));
		DataObject attributes = CommonUtil.getPersistence().get(query);
		for (ObjectType type : ObjectType.values()) {
			// A type is skipped unless its bit is set in objectTypes.
			if (type == ObjectType.Other || (objectTypes & type.maskValue) == 0) {
				continue;
			}
			Long objectId = getObjectID(domainId, type.id);
			// The sync object is its own parent object; it is not ranged and has search flags 0.
			ADSyncObjectsConfig.addSyncConfigRow(objectId, domainId, getSyncObjectType(type), getLdapFilter(type),
					getBaseDn(type, domainDetails, dnsDetails), false, objectId, 0L);
			// These names are added whatever is selected; with selectedAttributes null, only they
			// are synced.
			HashSet<String> names = new HashSet<>();
			names.add("objectGUID");
			names.add("distinguishedName");
			names.add("name");
			names.add("objectSid");
			names.add("parentGUID");
			names.add("isDeleted");
			names.add("isRecycled");
			names.add("lastKnownParent");
			names.add("whenChanged");
			// OBJECT_TYPE is stored as text, so the type id is compared as a string.
			Iterator rows = attributes.getRows("ADSIAMADAttributes",
					new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"), type.id.toString(), QueryConstants.EQUAL));
			while (rows.hasNext()) {
				Row attribute = (Row) rows.next();
				Row details = attributes.getRow("RMPAttributeDetails",
						new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"), attribute.get("ATTRIB_ID"), QueryConstants.EQUAL));
				if (details == null || details.get("ATTRIB_MASK_INDEX") == null) {
					continue;
				}
				// The full ATTRIB_MASK_INDEX is the bit tested in selectedAttributes; attributes
				// without a mask index are never added.
				int mask = ((Number) details.get("ATTRIB_MASK_INDEX")).intValue();
				if (selectedAttributes != null && selectedAttributes.get(mask)) {
					names.add(attribute.get("ATTRIB_NAME").toString());
				}
			}
			ADSyncAttributesConfig.addSyncConfigRows(objectId, names);
		}
	}

	/** The OBJECT_IDs of the sync objects of this object type, in every domain. */
	public static ArrayList<Long> getAllObjectIds(int objectType) {
		// On any error the list holds the ids read before it, and the error is logged.
		ArrayList<Long> ids = new ArrayList<>();
		try {
			ObjectType type = ObjectType.parse(Integer.valueOf(objectType));
			DataObject dobj = CommonUtil.getPersistence().get("ADSADSyncObjects",
					new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), getSyncObjectType(type), QueryConstants.EQUAL));
			Iterator rows = dobj.getRows("ADSADSyncObjects");
			while (rows.hasNext()) {
				ids.add(((Number) ((Row) rows.next()).get("OBJECT_ID")).longValue());
			}
		} catch (Exception e) {
			LogWriter.general.severe(String.format("ADSyncConfigForBackup.getAllObjectIds %s %s", objectType, e));
		}
		return ids;
	}
}
