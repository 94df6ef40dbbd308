package com.calvodex.rmp.ad.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.adsync.ADSyncConfigForBackup;
import com.calvodex.rmp.ad.bitlocker.BitLockerManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.dataobjects.BackupObject;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.oumanager.OUManager;
import com.calvodex.rmp.settings.BackupSettings;
import com.calvodex.rmp.settings.dataobjects.BackupSettingsObject;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One backup run of a domain. Every selected object type is read from AD through the native
 * handler; each object is compared with what the last backup kept of it
 * (RMPObjCurrentInfo_<domainId>.CHANGE_DATA, keys "b" + attribute mask index). Objects that are
 * new, changed or gone get a version document in versioninfo_<domainId>_<fullBackupId> with the
 * changed values, and the current info is updated. A full backup writes every object.
 */
public class BackupImpl {

	/** Outcome of backing up the SYSVOL part of group policies. */
	public static class GpoBackup {
		public long gpoErrorCode = 0L;
	}

	/** Group policies whose SYSVOL part was copied on its own thread. */
	public static class AsyncGpoBackup {
		public int gpoFailedCount = 0;
	}

	/** Objects of the running backup by CURRENTINFO_ID, for resolving link documents. */
	public static class ForwardLinkManager {
		public HashMap<Long, JSONObject> allObjectsByCurrentId = new HashMap<>();
	}

	public Long domainId;
	public long backupId;
	public long fullBackupId;
	public BackupType backupType;
	public OperationInfo operationInfo;
	public GpoBackup gpoBackup = null;
	public AsyncGpoBackup asyncGpoBackup = null;
	public ForwardLinkManager forwardLinkManager = new ForwardLinkManager();
	/** What the backup keeps of each object, by OBJECT_GUID (see BackedupObjectsCache). */
	public HashMap<String, JSONObject> backedupObjectsData;
	/** Lower-cased DN to GUID of the objects read in this run. */
	public HashMap<String, UUID> guidByDn = new HashMap<>();

	private String currentInfoTable;
	private ESIndexer indexer;
	private String indexName;

	public BackupImpl(Long domainId, OperationInfo operationInfo, BackupType backupType, long fullBackupId) {
		this.domainId = domainId;
		this.operationInfo = operationInfo;
		this.backupId = operationInfo.operationId;
		this.backupType = backupType;
		this.fullBackupId = fullBackupId;
		this.currentInfoTable = "RMPObjCurrentInfo_" + domainId;
		this.indexName = "versioninfo_" + domainId + "_" + fullBackupId;
	}

	/**
	 * Runs the backup and returns how many objects were recorded. Errors reaching the domain are
	 * thrown to the caller, which marks the operation failed.
	 */
	public int run() throws Exception {
		Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
		if (domainDetails == null) {
			throw new Exception("domain_not_found " + domainId);
		}
		BackupSettingsObject settings = BackupSettings.getBackupSettings(domainId);
		if (!DBUtil.isTableExists(currentInfoTable)) {
			DBUtil.createTableCopy("RMPObjCurrentInfo", "_" + domainId);
		}
		boolean isFull = backupType == BackupType.Fullbackup || backupType == BackupType.InitBackup;
		backedupObjectsData = BackedupObjectsCache.getInstance().getCurrentInfoData(domainId);
		HashMap<String, OuConfig> ouCache = OUManager.getOuCache(domainId);
		Properties dnsDetails = RMPDomainHandler.getDNSDetails(domainId);

		int count = 0;
		try {
			for (ObjectType type : ObjectType.values()) {
				if (type == ObjectType.Other || (settings.objectTypes & type.maskValue) == 0) {
					continue;
				}
				HashMap<String, Integer> attributeMasks = getAttributeMasks(type);
				String[] attributes = getSyncAttributes(type, attributeMasks);
				ArrayList result = ADSNativeHandler.executeADQuery(domainDetails, attributes,
						ADSyncConfigForBackup.getLdapFilter(type), ADSyncConfigForBackup.getBaseDn(type, domainDetails, dnsDetails));
				HashSet<String> seen = new HashSet<>();
				for (Object entry : result) {
					Properties prop = (Properties) entry;
					BackupObject object = new BackupObject(type, ADSyncConfigForBackup.getSyncObjectType(type), domainId, backupId,
							backupType, 0, prop, false, this);
					if (object.objId == null) {
						continue;
					}
					seen.add(object.objId.toString());
					guidByDn.put(String.valueOf(object.distinguishedName).toLowerCase(), object.objId);
					OuConfig ou = ouCache == null ? null : ouCache.get(object.ouNam);
					if (ou != null && !ou.toBackup && type != ObjectType.OU) {
						continue;
					}
					boolean disabled = isDisabled(prop);
					if (!settings.trackDisabled && disabled) {
						continue;
					}
					JSONObject values = getValues(prop, attributeMasks);
					if (record(object, values, isFull, disabled)) {
						count++;
					}
				}
				count += recordDeleted(type, seen);
				operationInfo.update(count, operationInfo.statusId);
			}
			if ((settings.objectTypes & ObjectType.Computer.maskValue) != 0) {
				BitLockerManager.backupBitLockerKeys(domainDetails, domainId, backupId, fullBackupId);
			}
			if (indexer != null) {
				indexer.waitForCompletion();
				if (indexer.isFailed()) {
					throw new Exception("es_data_dump_failed " + indexer.getFailureMessage());
				}
			}
		} finally {
			if (indexer != null) {
				indexer.close();
			}
		}
		return count;
	}

	private static boolean isDisabled(Properties prop) {
		Integer uac = null;
		try {
			uac = BackupUtil.getInteger(prop, "userAccountControl");
		} catch (Exception e) {
			return false;
		}
		return uac != null && (uac & 2) != 0;
	}

	/** ATTRIB_NAME to the attribute's mask index within its object type. */
	private HashMap<String, Integer> getAttributeMasks(ObjectType type) throws Exception {
		HashMap<String, Integer> masks = new HashMap<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPAttributeDetails"));
		query.addJoin(new Join("RMPAttributeDetails", "ADSIAMADAttributes",
				new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"), Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"), QueryConstants.EQUAL), 2));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"), type.id.toString(), QueryConstants.EQUAL));
		DataObject dobj = CommonUtil.getCachedPersistence().get(query);
		Iterator rows = dobj.getRows("ADSIAMADAttributes");
		while (rows.hasNext()) {
			Row attribute = (Row) rows.next();
			Row details = dobj.getRow("RMPAttributeDetails",
					new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"), attribute.get("ATTRIB_ID"), QueryConstants.EQUAL));
			if (details != null && details.get("ATTRIB_MASK_INDEX") != null) {
				int mask = ((Number) details.get("ATTRIB_MASK_INDEX")).intValue() - (int) ((type.id - 1) * 2048);
				masks.put(attribute.get("ATTRIB_NAME").toString(), mask);
			}
		}
		return masks;
	}

	/** The attributes configured for the type's sync object, else every known one. */
	private String[] getSyncAttributes(ObjectType type, HashMap<String, Integer> attributeMasks) throws Exception {
		HashSet<String> names = new HashSet<>();
		Long objectId = ADSyncConfigForBackup.getObjectID(domainId, type.id);
		DataObject dobj = CommonUtil.getPersistence().get("ADSADSyncObjAttributes",
				new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), objectId, QueryConstants.EQUAL));
		Iterator rows = dobj.getRows("ADSADSyncObjAttributes");
		while (rows.hasNext()) {
			names.add(((Row) rows.next()).get("ATTRIBUTE_NAME").toString());
		}
		if (names.isEmpty()) {
			names.addAll(attributeMasks.keySet());
		}
		names.add("objectGUID");
		names.add("distinguishedName");
		names.add("name");
		names.add("objectSid");
		names.add("parentGUID");
		names.add("isDeleted");
		if (type == ObjectType.User || type == ObjectType.Computer) {
			names.add("userAccountControl");
		}
		return names.toArray(new String[0]);
	}

	/** "b" + mask index to the value (a list for multi-valued attributes). */
	private static JSONObject getValues(Properties prop, HashMap<String, Integer> attributeMasks) throws Exception {
		JSONObject values = new JSONObject();
		for (Map.Entry<String, Integer> attribute : attributeMasks.entrySet()) {
			Object value = prop.get(attribute.getKey());
			if (value == null) {
				continue;
			}
			if (value instanceof List) {
				List list = (List) value;
				if (list.isEmpty()) {
					continue;
				}
				if (list.size() == 1) {
					values.put("b" + attribute.getValue(), stringValue(list.get(0)));
				} else {
					JSONArray array = new JSONArray();
					for (Object item : list) {
						array.put(stringValue(item));
					}
					values.put("b" + attribute.getValue(), array);
				}
			} else {
				values.put("b" + attribute.getValue(), stringValue(value));
			}
		}
		return values;
	}

	private static String stringValue(Object value) {
		if (value instanceof byte[]) {
			return java.util.Base64.getEncoder().encodeToString((byte[]) value);
		}
		return value.toString();
	}

	/**
	 * Compares the object with the kept copy and records it when new, changed, or on a full backup.
	 */
	private boolean record(BackupObject object, JSONObject values, boolean isFull, boolean disabled) throws Exception {
		String guid = object.objId.toString();
		JSONObject kept = backedupObjectsData.get(guid);
		JSONObject keptValues = kept == null ? new JSONObject() : new JSONObject(kept.optString("CHANGE_DATA", "{}"));
		BitSet changeMask = new BitSet();
		JSONObject backupData = new JSONObject();
		HashSet<String> keys = new HashSet<>(values.keySet());
		keys.addAll(keptValues.keySet());
		keys.remove("del");
		for (String key : keys) {
			Object now = values.opt(key);
			Object before = keptValues.opt(key);
			if (now == null ? before != null : (before == null || !now.toString().equals(before.toString()))) {
				changeMask.set(Integer.parseInt(key.substring(1)));
				backupData.put("o" + key.substring(1), before == null ? "" : before);
			}
			if (now != null) {
				backupData.put(key, now);
			}
		}
		ChangeType changeType;
		if (object.isDeleted) {
			changeType = ChangeType.Deleted;
		} else if (kept == null) {
			changeType = ChangeType.Added;
		} else if (isDeletedFlag(kept)) {
			changeType = ChangeType.ReAdded;
		} else if (!String.valueOf(object.distinguishedName).equalsIgnoreCase(kept.optString("OBJECT_DN"))) {
			changeType = ChangeType.Moved;
		} else {
			changeType = ChangeType.Modified;
		}
		if (!isFull && kept != null && changeMask.isEmpty() && changeType == ChangeType.Modified) {
			return false;
		}
		values.put("del", object.isDeleted);
		BitSet presentMask = new BitSet();
		for (String key : values.keySet()) {
			if (key.startsWith("b")) {
				presentMask.set(Integer.parseInt(key.substring(1)));
			}
		}
		long currentInfoId = saveCurrentInfo(object, values, presentMask, changeType, kept, disabled);
		indexVersion(object, backupData, changeMask, changeType, currentInfoId);
		return true;
	}

	private static boolean isDeletedFlag(JSONObject kept) {
		return (kept.optInt("SYNC_STATUS", 0) & RMPCommonFlags.IsDeleted.maskValue) != 0;
	}

	private long saveCurrentInfo(BackupObject object, JSONObject values, BitSet presentMask, ChangeType changeType, JSONObject kept, boolean disabled) throws Exception {
		String guid = object.objId.toString();
		int syncStatus = RMPCommonFlags.HasHistory.maskValue | (object.isDeleted ? RMPCommonFlags.IsDeleted.maskValue : 0)
				| (disabled ? RMPCommonFlags.IsDisabled.maskValue : 0);
		DataObject dobj;
		Row row;
		if (kept == null) {
			dobj = new WritableDataObject();
			row = new Row(currentInfoTable);
		} else {
			dobj = CommonUtil.getPersistence().get(currentInfoTable,
					new Criteria(Column.getColumn(currentInfoTable, "OBJECT_GUID"), guid, QueryConstants.EQUAL));
			row = dobj.getFirstRow(currentInfoTable);
		}
		row.set("OBJECT_GUID", guid);
		row.set("OBJECT_DN", object.distinguishedName);
		row.set("OBJECT_NAME", object.objNam);
		row.set("OBJECT_TYPE", object.objTyp.maskValue);
		row.set("OBJECT_SID", object.objectSid);
		row.set("PARENT_GUID", object.ouId == null ? BackupUtil.emptyGuid.toString() : object.ouId.toString());
		row.set("CHANGE_DATA", values.toString());
		row.set("LINKS_DATA", object.linksData.toString());
		row.set("PREFERENCE_DATA", object.preferenceData.toString());
		row.set("CHANGE_MASK", BitSetUtil.bitSetToByteArray(presentMask));
		row.set("CHANGE_TYPE", changeType.maskValue);
		row.set("SYNC_STATUS", syncStatus);
		row.set("IS_BACKUP_SET", RMPCommonFlags.IsBackupSet.maskValue);
		row.set("BACKUP_ID", backupId);
		if (kept == null) {
			dobj.addRow(row);
			// the generated CURRENTINFO_ID is set on the row by the insert
			CommonUtil.getPersistence().add(dobj);
		} else {
			dobj.updateRow(row);
			CommonUtil.getPersistence().update(dobj);
		}
		long currentInfoId = ((Number) row.get("CURRENTINFO_ID")).longValue();
		JSONObject cached = new JSONObject();
		cached.put("CURRENTINFO_ID", currentInfoId);
		cached.put("OBJECT_GUID", guid);
		cached.put("OBJECT_DN", object.distinguishedName);
		cached.put("OBJECT_NAME", object.objNam);
		cached.put("OBJECT_TYPE", object.objTyp.maskValue);
		cached.put("SYNC_STATUS", syncStatus);
		cached.put("CHANGE_DATA", values.toString());
		backedupObjectsData.put(guid, cached);
		forwardLinkManager.allObjectsByCurrentId.put(currentInfoId, cached);
		return currentInfoId;
	}

	private void indexVersion(BackupObject object, JSONObject backupData, BitSet changeMask, ChangeType changeType, long currentInfoId) {
		HashMap<String, Object> source = new HashMap<>();
		source.put("BACKUP_ID", backupId);
		source.put("FULLBACKUP_ID", fullBackupId);
		source.put("BACKUP_TYPE", backupType.ordinal());
		source.put("CURRENTINFO_ID", currentInfoId);
		// the search, the version views and the restores take OBJECT_GUID for the kept object's id; the GUID is the string
		source.put("OBJECT_GUID", currentInfoId);
		source.put("OBJECT_GUID_STRING", object.objId.toString());
		source.put("OBJECT_NAME", object.objNam);
		source.put("OBJECT_DN", object.distinguishedName);
		source.put("OBJECT_LOCATION", object.ouNam);
		source.put("OBJECT_TYPE", object.objTyp.maskValue);
		source.put("ORG_OBJ_TYPE_PRIORITY", object.objTyp.id);
		source.put("PARENT_GUID", object.ouId == null ? BackupUtil.emptyGuid.toString() : object.ouId.toString());
		source.put("CHANGE_TYPE", changeType.maskValue);
		source.put("CHANGE_MASK", BitSetUtil.getSetBits(changeMask));
		source.put("ATTR_LIST", BitSetUtil.getSetBits(changeMask));
		source.put("BACKUP_DATA", backupData.toString());
		source.put("PREFERENCE_DATA", object.preferenceData.toString());
		if (indexer == null) {
			// the index is made with the first change, so a run that reaches no object leaves none
			if (!ESIndexer.indexExitsWithRetry(indexName)) {
				// its strings are keywords (conf/es/templates.xml), which the search aggregates on
				ESIndexer.waitForTemplateIndexing("versioninfo");
				ESIndexer.createIndexWithRetry(indexName, null);
			}
			indexer = new ESIndexer(indexName);
		}
		indexer.indexDocument(new ESIndexer.Document(indexName, "_doc", true).setSource(source));
	}

	/** Kept objects of this type that AD no longer returned are recorded as deleted. */
	private int recordDeleted(ObjectType type, HashSet<String> seen) throws Exception {
		int count = 0;
		for (JSONObject kept : new ArrayList<>(backedupObjectsData.values())) {
			String guid = kept.getString("OBJECT_GUID");
			if (kept.optLong("OBJECT_TYPE") != type.maskValue || seen.contains(guid) || isDeletedFlag(kept)) {
				continue;
			}
			BackupObject object = new BackupObject(type);
			object.objId = UUID.fromString(guid);
			object.objTyp = type;
			object.objNam = kept.optString("OBJECT_NAME");
			object.distinguishedName = kept.optString("OBJECT_DN");
			object.isDeleted = true;
			JSONObject values = new JSONObject(kept.optString("CHANGE_DATA", "{}"));
			if (record(object, values, true, false)) {
				count++;
			}
		}
		return count;
	}
}
