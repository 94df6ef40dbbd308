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
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.ad.adsync.ADSyncConfigForBackup;
import com.calvodex.rmp.ad.bitlocker.BitLockerManager;
import com.calvodex.rmp.ad.gpo.constants.GpoAddRem;
import com.calvodex.rmp.ad.rangedattributes.BackwardLink;
import com.calvodex.rmp.ad.rangedattributes.ForwardLink;
import com.calvodex.rmp.ad.rangedattributes.LinkType;
import com.calvodex.rmp.ad.rangedattributes.LinkedAttributesUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.PreferenceSettingsConstants;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.dataobjects.BackupObject;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.db.dbhelper.DomainTablesUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.oumanager.OUManager;
import com.calvodex.rmp.settings.BackupSettings;
import com.calvodex.rmp.settings.dataobjects.BackupSettingsObject;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One backup run of a domain. Every selected object type is read from AD through the native
 * handler; each object is compared with what the last backup kept of it
 * (RMPObjCurrentInfo_<domainId>.CHANGE_DATA, keys "b" + attribute mask index). Objects that are
 * new, changed or gone get a version document in versioninfo_<domainId>_<fullBackupId> with the
 * changed values, and the current info is updated. A full backup writes every object.
 * Forward links (member, managedBy, gPLink...) are kept in LINKS_DATA and, by CURRENTINFO_ID, as
 * rows of RMPRangedAttributesNew_<domainId> (RMPGPOLinkAttributesNew_ for gPLink) with their
 * additions and removals in rangedattr_ (gplinkattr_) <domainId>_<fullBackupId>; back links
 * (memberOf...) are those rows read the other way. A group policy's preferences (the XML files
 * of its SYSVOL folder, gPCFileSysPath) are kept in PREFERENCE_DATA under "b" + preference id.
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
	/** The open indexers of this run by index prefix (versioninfo_, rangedattr_, gplinkattr_). */
	private LinkedHashMap<String, ESIndexer> indexers = new LinkedHashMap<>();
	/** CURRENTINFO_ID, type and forward-link values of each object recorded in this run. */
	private ArrayList<Object[]> linkedObjects = new ArrayList<>();

	public BackupImpl(Long domainId, OperationInfo operationInfo, BackupType backupType, long fullBackupId) {
		this.domainId = domainId;
		this.operationInfo = operationInfo;
		this.backupId = operationInfo.operationId;
		this.backupType = backupType;
		this.fullBackupId = fullBackupId;
		this.currentInfoTable = "RMPObjCurrentInfo_" + domainId;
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
		if (DomainTablesUtil.isInitBackup(domainId)) {
			DomainTablesUtil.createDomainTables(domainId);
		}
		// InitBackup counts as a full backup: every object is recorded and every link indexed.
		boolean isFull = backupType == BackupType.Fullbackup || backupType == BackupType.InitBackup;
		// Read once per run; record and saveCurrentInfo keep it current as objects are written.
		backedupObjectsData = BackedupObjectsCache.getInstance().getCurrentInfoData(domainId);
		HashMap<String, OuConfig> ouCache = OUManager.getOuCache(domainId);
		Properties dnsDetails = RMPDomainHandler.getDNSDetails(domainId);

		int count = 0;
		try {
			if (isFull) {
				// a full backup starts its own indices, all of which the archive takes
				for (String prefix : new String[] { "versioninfo_", "rangedattr_", "gplinkattr_" }) {
					// Made up front, so a full backup has all three indices even when it writes no
					// link documents.
					indexer(prefix);
				}
			}
			for (ObjectType type : ObjectType.values()) {
				if (type == ObjectType.Other || (settings.objectTypes & type.maskValue) == 0) {
					continue;
				}
				HashMap<String, Integer> attributeMasks = getAttributeMasks(type);
				String[] attributes = getSyncAttributes(type, attributeMasks);
				ArrayList result = ADSNativeHandler.executeADQuery(domainDetails, attributes,
						ADSyncConfigForBackup.getLdapFilter(type), ADSyncConfigForBackup.getBaseDn(type, domainDetails, dnsDetails));
				// GUIDs returned by AD for this type. recordDeleted treats every kept object of
				// the type missing from this set as deleted.
				HashSet<String> seen = new HashSet<>();
				for (Object entry : result) {
					Properties prop = (Properties) entry;
					BackupObject object = new BackupObject(type, ADSyncConfigForBackup.getSyncObjectType(type), domainId, backupId,
							backupType, 0, prop, false, this);
					if (object.objId == null) {
						continue;
					}
					// The GUID and the DN are noted before the OU and disabled filters, so objects
					// skipped there are not recorded as deleted and their DNs still resolve for
					// links.
					seen.add(object.objId.toString());
					guidByDn.put(String.valueOf(object.distinguishedName).toLowerCase(), object.objId);
					OuConfig ou = ouCache == null ? null : ouCache.get(object.ouNam);
					// OUs themselves are always backed up, even inside an OU set not to back up.
					if (ou != null && !ou.toBackup && type != ObjectType.OU) {
						continue;
					}
					boolean disabled = isDisabled(prop);
					if (!settings.trackDisabled && disabled) {
						continue;
					}
					JSONObject values = getValues(prop, attributeMasks);
					if (type == ObjectType.GroupPolicy) {
						readPreferences(object, prop);
					}
					if (record(object, values, isFull, disabled)) {
						count++;
					}
				}
				// Runs per type, after the whole result of that type is seen.
				count += recordDeleted(type, seen);
				// Progress is updated after each type.
				operationInfo.update(count, operationInfo.statusId);
			}
			// Links are recorded after every type, so both ends of a link have their
			// CURRENTINFO_ID by then.
			recordLinks(isFull);
			if ((settings.objectTypes & ObjectType.Computer.maskValue) != 0) {
				BitLockerManager.backupBitLockerKeys(domainDetails, domainId, backupId, fullBackupId);
			}
			// Every indexer is drained and checked before the run counts as done; the first failed
			// one fails the backup.
			for (ESIndexer indexer : indexers.values()) {
				indexer.waitForCompletion();
				if (indexer.isFailed()) {
					throw new Exception("es_data_dump_failed " + indexer.getFailureMessage());
				}
			}
		} finally {
			// Indexers are closed on every path, including a failure.
			for (ESIndexer indexer : indexers.values()) {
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
			// An unreadable userAccountControl counts as enabled.
			return false;
		}
		// Bit 2 of userAccountControl (ACCOUNTDISABLE) marks a disabled account.
		return uac != null && (uac & 2) != 0;
	}

	/** ATTRIB_NAME to the attribute's mask index within its object type. */
	private HashMap<String, Integer> getAttributeMasks(ObjectType type) throws Exception {
		HashMap<String, Integer> masks = new HashMap<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPAttributeDetails"));
		query.addJoin(new Join("RMPAttributeDetails", "ADSIAMADAttributes",
				new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"), Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"), QueryConstants.EQUAL), Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"), type.id.toString(), QueryConstants.EQUAL));
		DataObject dobj = CommonUtil.getCachedPersistence().get(query);
		Iterator rows = dobj.getRows("ADSIAMADAttributes");
		while (rows.hasNext()) {
			Row attribute = (Row) rows.next();
			Row details = dobj.getRow("RMPAttributeDetails",
					new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"), attribute.get("ATTRIB_ID"), QueryConstants.EQUAL));
			if (details != null && details.get("ATTRIB_MASK_INDEX") != null) {
				// Mask indices are numbered in blocks of 2048 per object type, and this turns them
				// into an index within the type. Example: type id 3 and ATTRIB_MASK_INDEX 4100
				// give 4100 - 4096 = 4, key "b4".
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
		// With no attributes configured for the sync object, every attribute that has a mask index
		// is read.
		if (names.isEmpty()) {
			names.addAll(attributeMasks.keySet());
		}
		// Needed whatever is configured: the GUID and DN identify the object, and isDeleted marks
		// deleted entries.
		names.add("objectGUID");
		names.add("distinguishedName");
		names.add("name");
		names.add("objectSid");
		names.add("parentGUID");
		names.add("isDeleted");
		if (type == ObjectType.User || type == ObjectType.Computer) {
			// isDisabled reads userAccountControl.
			names.add("userAccountControl");
		}
		if (type == ObjectType.GroupPolicy) {
			// readPreferences reads gPCFileSysPath.
			names.add("gPCFileSysPath");
		}
		return names.toArray(new String[0]);
	}

	/** "b" + mask index to the value (a list for multi-valued attributes). */
	private static JSONObject getValues(Properties prop, HashMap<String, Integer> attributeMasks) throws Exception {
		JSONObject values = new JSONObject();
		for (Map.Entry<String, Integer> attribute : attributeMasks.entrySet()) {
			Object value = prop.get(attribute.getKey());
			// back links are made by the directory from the forward links, which are kept
			if (value == null || isBackLink(attribute.getKey())) {
				continue;
			}
			if (value instanceof List) {
				List list = (List) value;
				if (list.isEmpty()) {
					continue;
				}
				// A one-element list is stored as a plain string, the same form a single-valued
				// attribute takes.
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

	private static boolean isBackLink(String attribute) {
		for (BackwardLink link : BackwardLink.values()) {
			if (link.name().equalsIgnoreCase(attribute)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isLinkKey(String key) {
		// Keys are always "b" + number; "del" starts with "d" and is never parsed here.
		return key.startsWith("b") && ForwardLink.isForwardLink(Integer.parseInt(key.substring(1)));
	}

	/**
	 * The preference files of a group policy, <gPCFileSysPath>/<Machine|User>/Preferences/<name>/<name>.xml,
	 * each as its XML added to the policy.
	 */
	private static void readPreferences(BackupObject object, Properties prop) throws Exception {
		String root = BackupUtil.getString(prop, "gPCFileSysPath");
		if (root == null) {
			return;
		}
		// Each preference id in this range names one file; files that do not exist are skipped.
		for (int id = 5107; id <= 5141; id++) {
			JSONObject file = PreferenceSettingsConstants.getPreferenceSettingFileDetails(id);
			String name = file.getString("fileName");
			Path path = Paths.get(root, file.getString("gpoUserMach"), "Preferences", name, name + ".xml");
			if (Files.isRegularFile(path)) {
				String xml = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
				object.preferenceData.put("b" + id, new JSONObject().put("xmlData", xml).put("gpoAddRem", GpoAddRem.Add.name()).toString());
			}
		}
	}

	private static String stringValue(Object value) {
		if (value instanceof byte[]) {
			// Binary values are Base64 text, so they can be compared and stored as JSON strings.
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
		JSONObject keptValues = kept == null ? new JSONObject()
				: JSONObjectUtil.merge(new JSONObject(kept.optString("CHANGE_DATA", "{}")), new JSONObject(kept.optString("LINKS_DATA", "{}")));
		JSONObject keptPreferences = kept == null ? new JSONObject() : new JSONObject(kept.optString("PREFERENCE_DATA", "{}"));
		BitSet changeMask = new BitSet();
		JSONObject backupData = new JSONObject();
		HashSet<String> keys = new HashSet<>(values.keySet());
		keys.addAll(keptValues.keySet());
		// "del" is put into values only after the comparison, so the kept flag is left out of it.
		keys.remove("del");
		for (String key : keys) {
			Object now = values.opt(key);
			Object before = keptValues.opt(key);
			if (now == null ? before != null : (before == null || !now.toString().equals(before.toString()))) {
				changeMask.set(Integer.parseInt(key.substring(1)));
				// The old value goes under "o" + index, or "" when there was none. Example: b12
				// from "a" to "b" gives o12 = "a", b12 = "b".
				backupData.put("o" + key.substring(1), before == null ? "" : before);
			}
			if (now != null) {
				backupData.put(key, now);
			}
		}
		// the version shows the preferences of the policy and those it lost, as removed
		JSONObject versionPreferences = new JSONObject(object.preferenceData.toString());
		HashSet<String> preferences = new HashSet<>(object.preferenceData.keySet());
		preferences.addAll(keptPreferences.keySet());
		for (String key : preferences) {
			String now = object.preferenceData.optString(key, null);
			String before = keptPreferences.optString(key, null);
			if (!Objects.equals(now, before)) {
				changeMask.set(Integer.parseInt(key.substring(1)));
				if (now == null) {
					// A preference the policy no longer has is kept in the version with gpoAddRem
					// set to Rem.
					versionPreferences.put(key, new JSONObject(before).put("gpoAddRem", GpoAddRem.Rem.name()).toString());
				}
			}
		}
		ChangeType changeType;
		// Deleted is checked first, then new, then re-added after a deletion, then moved (DNs
		// compared ignoring case).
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
		// An incremental backup skips a kept object that has no change and is not new, moved,
		// re-added or newly deleted. A full backup or a new object is always recorded.
		if (!isFull && kept != null && changeMask.isEmpty()
				&& (changeType == ChangeType.Modified || (changeType == ChangeType.Deleted && isDeletedFlag(kept)))) {
			return false;
		}
		values.put("del", object.isDeleted);
		BitSet presentMask = new BitSet();
		JSONObject links = new JSONObject();
		// presentMask takes every value present, links included, before the links are taken out of
		// values.
		for (String key : values.keySet()) {
			if (key.startsWith("b")) {
				presentMask.set(Integer.parseInt(key.substring(1)));
			}
			if (isLinkKey(key)) {
				links.put(key, values.get(key));
			}
		}
		for (String key : object.preferenceData.keySet()) {
			presentMask.set(Integer.parseInt(key.substring(1)));
		}
		// CHANGE_DATA keeps only the non-link values; the links go to LINKS_DATA.
		for (String key : links.keySet()) {
			values.remove(key);
		}
		object.linksData = links;
		long currentInfoId = saveCurrentInfo(object, values, presentMask, changeType, kept, disabled);
		linkedObjects.add(new Object[] { currentInfoId, object.objTyp, links });
		indexVersion(object, backupData, changeMask, changeType, currentInfoId, versionPreferences);
		return true;
	}

	private static boolean isDeletedFlag(JSONObject kept) {
		return (kept.optInt("SYNC_STATUS", 0) & RMPCommonFlags.IsDeleted.maskValue) != 0;
	}

	private long saveCurrentInfo(BackupObject object, JSONObject values, BitSet presentMask, ChangeType changeType, JSONObject kept, boolean disabled) throws Exception {
		String guid = object.objId.toString();
		// HasHistory is always set; IsDeleted and IsDisabled follow this read.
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
			// An update reads the stored row by GUID, since kept does not hold a row to update.
			row = dobj.getFirstRow(currentInfoTable);
		}
		row.set("OBJECT_GUID", guid);
		row.set("OBJECT_DN", object.distinguishedName);
		row.set("OBJECT_NAME", object.objNam);
		row.set("OBJECT_TYPE", object.objTyp.maskValue);
		row.set("OBJECT_SID", object.objectSid);
		// With no parent, the empty GUID string is stored.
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
		// Valid for both paths: a new row has its id after the insert, and an updated row keeps
		// its id.
		long currentInfoId = ((Number) row.get("CURRENTINFO_ID")).longValue();
		JSONObject cached = new JSONObject();
		cached.put("CURRENTINFO_ID", currentInfoId);
		cached.put("OBJECT_GUID", guid);
		cached.put("OBJECT_DN", object.distinguishedName);
		cached.put("OBJECT_NAME", object.objNam);
		cached.put("OBJECT_TYPE", object.objTyp.maskValue);
		cached.put("PARENT_GUID", row.get("PARENT_GUID"));
		cached.put("SYNC_STATUS", syncStatus);
		cached.put("CHANGE_DATA", values.toString());
		cached.put("LINKS_DATA", object.linksData.toString());
		cached.put("PREFERENCE_DATA", object.preferenceData.toString());
		// The cache entry is replaced, so later links and deletions in this run see the current
		// state.
		backedupObjectsData.put(guid, cached);
		forwardLinkManager.allObjectsByCurrentId.put(currentInfoId, cached);
		return currentInfoId;
	}

	private void indexVersion(BackupObject object, JSONObject backupData, BitSet changeMask, ChangeType changeType, long currentInfoId,
			JSONObject preferences) {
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
		// ATTR_LIST gets the same set bits as CHANGE_MASK.
		source.put("ATTR_LIST", BitSetUtil.getSetBits(changeMask));
		// the rollback (restore/Search) takes only versions that hold a change, not a full backup's copy of an unchanged object
		source.put("ROLLBACKFLAG", !changeMask.isEmpty() || changeType != ChangeType.Modified);
		source.put("BACKUP_DATA", backupData.toString());
		source.put("PREFERENCE_DATA", preferences.toString());
		index("versioninfo_", source);
	}

	/**
	 * The indexer of this backup's index with the prefix; the index is made with the first document of a backup
	 * that has none yet (a full backup makes its indices at its start).
	 */
	private ESIndexer indexer(String prefix) {
		ESIndexer indexer = indexers.get(prefix);
		if (indexer == null) {
			// Example: prefix "versioninfo_", domain 7, full backup 120 give "versioninfo_7_120".
			// Incremental backups write into the index of their full backup.
			String indexName = prefix + domainId + "_" + fullBackupId;
			if (!ESIndexer.indexExitsWithRetry(indexName)) {
				if (prefix.equals("versioninfo_")) {
					// its strings are keywords, its object names matched in any case and its backup data word by
					// word (conf/es/templates.xml), as the search asks
					ESIndexer.waitForTemplateIndexing("versioninfo");
				}
				ESIndexer.createIndexWithRetry(indexName, null);
			}
			indexer = new ESIndexer(indexName);
			indexers.put(prefix, indexer);
		}
		return indexer;
	}

	private void index(String prefix, Map<String, Object> source) {
		indexer(prefix).indexDocument(new ESIndexer.Document(prefix + domainId + "_" + fullBackupId, "_doc", true).setSource(source));
	}

	private static final Pattern GP_LINK = Pattern.compile("\\[LDAP://([^;\\]]+);(\\d+)\\]", Pattern.CASE_INSENSITIVE);

	/**
	 * The objects that a forward link's values (DNs; for gPLink "[LDAP://<GPO DN>;<status>]..." with the last
	 * link first in order) refer to, by CURRENTINFO_ID, each with its link status and order; objects this
	 * backup does not keep are left out.
	 */
	private LinkedHashMap<Long, int[]> getLinked(ForwardLink link, Object value) {
		ArrayList<String> dns = new ArrayList<>();
		ArrayList<int[]> details = new ArrayList<>();
		// An array holds the DNs; a single value is one DN, except gPLink, whose single string may
		// hold several links.
		if (value instanceof JSONArray) {
			for (Object dn : (JSONArray) value) {
				dns.add(dn.toString());
			}
		} else if (value != null && link == ForwardLink.gPLink) {
			Matcher matcher = GP_LINK.matcher(value.toString());
			while (matcher.find()) {
				dns.add(matcher.group(1));
				// Each match gives the link status; the order slot is filled in below.
				details.add(new int[] { Integer.parseInt(matcher.group(2)), 0 });
			}
		} else if (value != null) {
			dns.add(value.toString());
		}
		LinkedHashMap<Long, int[]> linked = new LinkedHashMap<>();
		for (int i = 0; i < dns.size(); i++) {
			UUID guid = LinkedAttributesUtil.getGuidForDN(dns.get(i), domainId, this);
			JSONObject kept = guid == null ? null : backedupObjectsData.get(guid.toString());
			if (kept != null) {
				// gPLink keeps its parsed status. Other links get status 0.
				int[] detail = details.isEmpty() ? new int[2] : details.get(i);
				// The first value gets the highest order. Example: three values give 3, 2, 1.
				detail[1] = dns.size() - i;
				// A DN not resolved to a GUID, or whose object is not kept, gets no link.
				linked.put(kept.getLong("CURRENTINFO_ID"), detail);
			}
		}
		return linked;
	}

	/**
	 * Brings the link rows of the objects recorded in this run to what their forward links hold now, and indexes
	 * each link added or removed (a full backup, whose index starts empty, indexes every link it holds).
	 */
	private void recordLinks(boolean isFull) throws Exception {
		String rangedTable = DomainTablesUtil.GetTableName("RMPRangedAttributesNew", domainId);
		String gpLinkTable = DomainTablesUtil.GetTableName("RMPGPOLinkAttributesNew", domainId);
		// Both link tables are read whole once, changed in memory, and written back at the end.
		DataObject ranged = CommonUtil.getPersistence().get(rangedTable, (Criteria) null);
		DataObject gpLinks = CommonUtil.getPersistence().get(gpLinkTable, (Criteria) null);
		for (Object[] object : linkedObjects) {
			long front = (Long) object[0];
			for (ForwardLink link : ForwardLink.values()) {
				boolean isGpLink = link == ForwardLink.gPLink;
				String table = isGpLink ? gpLinkTable : rangedTable;
				DataObject rows = isGpLink ? gpLinks : ranged;
				// An object with no value for a link has an empty map, so all its stored rows of
				// that link are removed.
				LinkedHashMap<Long, int[]> linked = getLinked(link, ((JSONObject) object[2]).opt("b" + link.linkId));
				HashSet<Long> before = new HashSet<>();
				Iterator iterator = rows.getRows(table, new Criteria(Column.getColumn(table, "FRONTLINK_OBJECT_GUID"), String.valueOf(front), QueryConstants.EQUAL)
						.and(Column.getColumn(table, "FORWARD_LINK_ID"), link.linkId, QueryConstants.EQUAL));
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					long back = Long.parseLong(row.get("BACKLINK_OBJECT_GUID").toString());
					before.add(back);
					// A stored link the object no longer holds is deleted and indexed as removed.
					if (!linked.containsKey(back)) {
						rows.deleteRow(row);
						indexLink(link, front, back, null, (ObjectType) object[1]);
					}
				}
				for (Map.Entry<Long, int[]> back : linked.entrySet()) {
					if (!before.contains(back.getKey())) {
						Row row = new Row(table);
						row.set("FRONTLINK_OBJECT_GUID", String.valueOf(front));
						row.set("BACKLINK_OBJECT_GUID", String.valueOf(back.getKey()));
						row.set("FORWARD_LINK_ID", link.linkId);
						if (!isGpLink) {
							// gPLink rows have no LINKS_TYPE.
							row.set("LINKS_TYPE", String.valueOf(LinkType.Total.memberTypeId));
						}
						rows.addRow(row);
					}
					// A full backup indexes links that are already stored too, since its index
					// starts empty.
					if (isFull || !before.contains(back.getKey())) {
						indexLink(link, front, back.getKey(), back.getValue(), (ObjectType) object[1]);
					}
				}
			}
		}
		CommonUtil.getPersistence().update(ranged);
		CommonUtil.getPersistence().update(gpLinks);
	}

	/**
	 * A link added in this backup (with its status and order for a gPLink), or removed (detail null). Its
	 * MERGED_LINKS_TYPE grows with the backup, odd while the link is there and even once it is gone.
	 */
	private void indexLink(ForwardLink link, long front, long back, int[] detail, ObjectType frontType) {
		HashMap<String, Object> source = new HashMap<>();
		source.put("FRONTLINK_OBJECT_GUID", front);
		source.put("BACKLINK_OBJECT_GUID", back);
		source.put("FORWARD_LINK_ID", link.linkId);
		source.put("BACKUP_ID", backupId);
		source.put("LINKS_TYPE", (detail != null ? LinkType.Added : LinkType.Removed).memberTypeId);
		// Example: backup 41 gives 83 for an added link and 82 for a removed one.
		source.put("MERGED_LINKS_TYPE", backupId * 2 + (detail != null ? 1 : 0));
		if (link == ForwardLink.gPLink) {
			source.put("FRONTLINK_TYPE", frontType.maskValue);
			if (detail != null) {
				source.put("STATUS", detail[0]);
				source.put("PRIORITY", detail[1]);
			}
		}
		index(link == ForwardLink.gPLink ? "gplinkattr_" : "rangedattr_", source);
	}

	/** Kept objects of this type that AD no longer returned are recorded as deleted. */
	private int recordDeleted(ObjectType type, HashSet<String> seen) throws Exception {
		int count = 0;
		// The loop runs over a copy, since record writes into backedupObjectsData.
		for (JSONObject kept : new ArrayList<>(backedupObjectsData.values())) {
			String guid = kept.getString("OBJECT_GUID");
			// Only kept objects of this type that AD did not return and that are not already
			// marked deleted.
			if (kept.optLong("OBJECT_TYPE") != type.maskValue || seen.contains(guid) || isDeletedFlag(kept)) {
				continue;
			}
			BackupObject object = new BackupObject(type);
			object.objId = UUID.fromString(guid);
			object.objTyp = type;
			object.objNam = kept.optString("OBJECT_NAME");
			object.distinguishedName = kept.optString("OBJECT_DN");
			// its parent, as a deleted entry read from AD gives it: the location from its DN, the kept parent GUID
			object.ouNam = LdapUtil.getParentCanonical(object.distinguishedName);
			// A kept parent must be a GUID string, since it is parsed back here.
			object.ouId = kept.has("PARENT_GUID") ? UUID.fromString(kept.getString("PARENT_GUID")) : null;
			object.isDeleted = true;
			// a deleted entry keeps only its distinguishedName: every other value it held is recorded as changed
			String dnKey = "b" + LdapAttribute.distinguishedName.ldapAttributeId;
			JSONObject values = new JSONObject().putOpt(dnKey, new JSONObject(kept.optString("CHANGE_DATA", "{}")).opt(dnKey));
			// isFull is passed as true, so the deletion is always recorded and counted.
			if (record(object, values, true, false)) {
				count++;
			}
		}
		return count;
	}
}
