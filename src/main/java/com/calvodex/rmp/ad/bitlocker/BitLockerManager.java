/*
 * Backs up and reads back BitLocker recovery passwords of a domain. backupBitLockerKeys queries
 * the directory for recovery information objects. It writes one search document per object and
 * backup into an index named after the domain and the full backup, and adds table rows for GUIDs
 * not yet listed. getBitlockerKey searches all of the domain's indexes for documents at or before
 * a backup, first by GUID and then by DN suffix. getBitlockerLiveData queries the directory below
 * the object's current DN. Both readers return comma-joined passwords or null, and they log any
 * exception and return null.
 */
package com.calvodex.rmp.ad.bitlocker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.backup.BackupRetriever;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.dataobjects.BitLockerObject;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;

/**
 * BitLocker recovery information of the domain's computers (msFVE-RecoveryInformation objects
 * below the computer): backed up per backup into bitlockerkey_<domainId>_<fullBackupId>, listed
 * in RMPBitLockerAttribute_<domainId>, and read back or live.
 */
public class BitLockerManager {

	/**
	 * The attributes read for each recovery object; BitLockerObject takes its fields from the
	 * returned properties.
	 */
	private static final String[] ATTRIBUTES = { "objectGUID", "distinguishedName", "msFVE-RecoveryPassword",
			"msFVE-RecoveryGuid", "msFVE-VolumeGuid", "msFVE-KeyPackage" };

	/**
	 * Reads every recovery information object of the domain, indexes it under the backup, and
	 * lists new ones in RMPBitLockerAttribute_<domainId>. Returns how many were read.
	 */
	public static int backupBitLockerKeys(Properties domainDetails, Long domainId, long backupId, long fullBackupId) throws Exception {
		String table = "RMPBitLockerAttribute_" + domainId;
		// The per-domain table is copied from the RMPBitLockerAttribute template the first time,
		// because the lookup and the add below both need it.
		if (!DBUtil.isTableExists(table)) {
			DBUtil.createTableCopy("RMPBitLockerAttribute", "_" + domainId);
		}
		// The search starts at the default naming context, so recovery objects below every
		// computer of the domain are read in one query.
		ArrayList result = ADSNativeHandler.executeADQuery(domainDetails, ATTRIBUTES, "(objectClass=msFVE-RecoveryInformation)",
				domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"));
		String indexName = "bitlockerkey_" + domainId + "_" + fullBackupId;
		if (!ESIndexer.indexExitsWithRetry(indexName)) {
			// its strings are keywords (conf/es/templates.xml), which the key lookups match exactly
			ESIndexer.waitForTemplateIndexing("bitlockerkey");
			ESIndexer.createIndexWithRetry(indexName, null);
		}
		ESIndexer indexer = new ESIndexer(indexName);
		// The table's rows are read once here, so the per-object lookups in the loop run against
		// this in-memory copy rather than the database.
		DataObject known = CommonUtil.getPersistence().get(table, (Criteria) null);
		DataObject added = new WritableDataObject();
		boolean hasNew = false;
		try {
			for (Object entry : result) {
				Properties prop = (Properties) entry;
				String guid = BackupUtil.getGuid(prop, "objectGUID").toString();
				BitLockerObject key = new BitLockerObject(guid, prop);
				Map<String, Object> source = new HashMap<>();
				source.put("BACKUP_ID", backupId);
				source.put("OBJECT_GUID", guid);
				source.put("OBJECT_DN", key.distinguishedName);
				source.put("RECOVERY_PASSWORD", key.recoveryPassword);
				source.put("RECOVERY_GUID", key.recoveryGuid);
				source.put("VOLUME_GUID", key.volumeGuid);
				source.put("KEY_PACKAGE", key.keyPackage);
				// The document id joins GUID and backup id, e.g. "g_12" for GUID g in backup 12.
				// Indexing the same backup again overwrites its document, while each backup under
				// one full backup adds its own.
				indexer.indexDocument(new ESIndexer.Document(indexName, "_doc", guid + "_" + backupId).setSource(source));
				if (known.getRow(table, new Criteria(Column.getColumn(table, "OBJECT_GUID"), guid, QueryConstants.EQUAL)) == null) {
					Row row = new Row(table);
					row.set("OBJECT_GUID", guid);
					row.set("OBJECT_DN", key.distinguishedName);
					added.addRow(row);
					hasNew = true;
				}
			}
			// Waits for the queued documents before closing; close runs even when indexing throws.
			indexer.waitForCompletion();
		} finally {
			indexer.close();
		}
		// Rows are written only when at least one unlisted GUID was seen, in a single add after
		// indexing has finished.
		if (hasNew) {
			CommonUtil.getPersistence().add(added);
		}
		// The count is of directory entries read, not of rows added.
		return result.size();
	}

	/**
	 * The recovery password as of a backup: of the recovery object itself, or of the recovery
	 * objects of a computer (by GUID or current info id); null when none was backed up.
	 */
	public static String getBitlockerKey(String backupId, String objectId, Long domainId) {
		try {
			String guid = objectId;
			String dn = null;
			// When objectId resolves to a current entity, its GUID and DN are used; otherwise
			// objectId itself is taken as the GUID and the DN search below is skipped.
			RowHelper current = BackupRetriever.getCurrentEntity(domainId, objectId);
			if (current != null) {
				guid = current.getString("OBJECT_GUID");
				dn = current.getString("OBJECT_DN");
			}
			// The wildcard spans the indexes of every full backup of the domain. The range keeps
			// documents at or before the requested backup, and the sort puts the newest first.
			ESRetriever retriever = new ESRetriever("bitlockerkey_" + domainId + "_*");
			BoolQueryBuilder query = new BoolQueryBuilder();
			query.must(new RangeQueryBuilder("BACKUP_ID").lte(Long.parseLong(backupId)));
			BoolQueryBuilder which = new BoolQueryBuilder();
			which.should(new TermQueryBuilder("OBJECT_GUID", guid));
			query.must(which);
			retriever.setQuery(query);
			retriever.addSortField("BACKUP_ID", false);
			ArrayList<SearchHit> hits = retriever.executeAndRetrieveHits();
			ArrayList<String> keys = new ArrayList<>();
			for (SearchHit hit : hits) {
				Object password = hit.getSourceAsMap().get("RECOVERY_PASSWORD");
				// Duplicates are dropped, so a password kept in several backups appears once, in
				// the position of its newest backup.
				if (password != null && !keys.contains(password.toString())) {
					keys.add(password.toString());
				}
			}
			if (keys.isEmpty() && dn != null) {
				// a computer: the keys backed up below it
				retriever = new ESRetriever("bitlockerkey_" + domainId + "_*");
				// This search has no GUID term and no sort, so it reads every document of the
				// domain up to the backup and filters by DN here.
				retriever.setQuery(new BoolQueryBuilder().must(new RangeQueryBuilder("BACKUP_ID").lte(Long.parseLong(backupId))));
				for (SearchHit hit : retriever.executeAndRetrieveHits()) {
					Map<String, Object> source = hit.getSourceAsMap();
					Object keyDn = source.get("OBJECT_DN");
					Object password = source.get("RECOVERY_PASSWORD");
					// A case-insensitive suffix match on "," plus the DN keeps only objects below
					// it, e.g. "CN=k,CN=PC1,DC=x" ends with ",cn=pc1,dc=x".
					if (keyDn != null && password != null && keyDn.toString().toLowerCase().endsWith("," + dn.toLowerCase())
							&& !keys.contains(password.toString())) {
						keys.add(password.toString());
					}
				}
			}
			return keys.isEmpty() ? null : String.join(", ", keys);
		} catch (Exception e) {
			// After logging, control falls through to return null, the same result as when nothing
			// was found.
			LogWriter.backup.severe(String.format("BitLockerManager.getBitlockerKey %s %s %s", domainId, objectId, e));
		}
		return null;
	}

	/** The recovery passwords in the directory now, below the object; null when there are none. */
	public static String getBitlockerLiveData(String objectId, Long domainId) {
		try {
			RowHelper current = BackupRetriever.getCurrentEntity(domainId, objectId);
			// Without a current entity there is no DN to search under, so null is returned without
			// querying the directory.
			if (current == null) {
				return null;
			}
			Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
			// The search base is the object's DN, so only recovery objects at or below it are
			// returned; entries without a password are skipped.
			ArrayList result = ADSNativeHandler.executeADQuery(domainDetails, new String[] { "msFVE-RecoveryPassword" },
					"(objectClass=msFVE-RecoveryInformation)", current.getString("OBJECT_DN"));
			ArrayList<String> keys = new ArrayList<>();
			for (Object entry : result) {
				String password = BackupUtil.getString((Properties) entry, "msFVE-RecoveryPassword");
				if (password != null) {
					keys.add(password);
				}
			}
			return keys.isEmpty() ? null : String.join(", ", keys);
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BitLockerManager.getBitlockerLiveData %s %s %s", domainId, objectId, e));
		}
		return null;
	}
}
