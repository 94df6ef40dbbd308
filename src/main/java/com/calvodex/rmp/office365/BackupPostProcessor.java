/*
 * Fills in Exchange mailbox items of one backup that were indexed into Elasticsearch without
 * parsed properties. doPostProcess runs only while the backup ID is flagged in system params. It
 * pages through documents lacking ITEM_CLASS and builds a request map for each with
 * getBackupDetails. It passes that map to ExchangeManagedNative.parseDataStream, turns date
 * strings into epoch milliseconds and writes the merged document back to its own index. Secret
 * keys and mailbox GUIDs are cached in per-instance maps, so each is looked up once per instance.
 */
package com.calvodex.rmp.office365;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.explorer.MailboxExplorerConstants;
import com.calvodex.rmp.respository.RepositoryConstants;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONObject;

public class BackupPostProcessor {
	private HashMap<Long, String> backupIdentifiervsSecretKey = new HashMap<Long, String>();
	private HashMap<Long, String> mailboxIdvsGuid = new HashMap<Long, String>();
	private JSONObject repositoryDetails;
	private Long backupId;

	public BackupPostProcessor(Long backupId) {
		this.backupId = backupId;
		// Repository details are read once here, and getBackupDetails takes REPOSITORY_ID from
		// them for every item.
		this.repositoryDetails = O365BackupServer.getRepositoryDetails(backupId);
	}

	public void doPostProcess() {
		try {
			// The flag is removed only when processing returns normally; an exception skips the
			// removal and leaves the backup flagged, so a later call processes it again.
			if (O365BackupUtil.isBackupIdInSystemParams(backupId)) {
				processUnparsedDataForExchange();
				O365BackupUtil.removeBackupIdInSystemParams(backupId);
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in postProcessing() " + LogWriter.getStackTrace(ex));
		}
	}

	@SuppressWarnings("unchecked")
	public void processUnparsedDataForExchange() throws Exception {
		try {
			// The wildcard covers every index of this backup, and each hit is written back to the
			// index it came from.
			ESRetriever retriever = new ESRetriever("o365mailboxcontent_" + backupId + "_*");

			// Items without an item class have not been parsed yet
			BoolQueryBuilder boolquery = new BoolQueryBuilder();
			boolquery.mustNot(ESQueryUtil.getExistsQueryBuilder("ITEM_CLASS"));

			retriever.setQuery(boolquery);
			int size = 500;
			ESIndexer indexer = new ESIndexer("o365mailboxcontent_" + backupId + "_*");
			int total;
			// The loop ends only when a search reports zero total hits, so progress depends on
			// reindexed items carrying ITEM_CLASS and leaving the result set; total is read before
			// this pass reindexes, so one final empty pass always runs.
			do {
				retriever.addSortField("ITEM_SIZE");
				retriever.setSize(size);
				ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
				total = (int) retriever.getTotalHits();
				LogWriter.office365.info("Total Hits (processUnparsedData) -> " + total);

				if (!searchHits.isEmpty()) {
					for (SearchHit searchHit : searchHits) {
						HashMap<String, Object> source = (HashMap<String, Object>) searchHit.getSourceAsMap();
						HashMap<String, Object> parsedData = ExchangeManagedNative
								.parseDataStream((HashMap<String, Object>) getBackupDetails(source));
						// The Body entry is dropped so it is never merged into the indexed
						// document, while other parsed values overwrite source fields of the same
						// name.
						parsedData.remove("Body");
						replaceDateFields(parsedData);
						source.putAll(parsedData);
						indexer.indexDocument(
								new ESIndexer.Document(searchHit.getIndex(), "_doc", searchHit.getId())
										.setSource(source));
					}
					indexer.waitForCompletion();
					// Waiting for the writes and refreshing before the next search makes the
					// updated documents visible to it.
					ESIndexer.refreshIndexWithRetry("o365mailboxcontent_" + backupId + "_*");
				}
				LogWriter.office365.info("Completed search and indexing for 500 items");
			} while (total > 0);

		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in processUnparsedData() " + LogWriter.getStackTrace(ex));
			throw new Exception(ex);
		}

	}

	private void replaceDateFields(HashMap parsedProperties) {
		// Dates arrive as day-month-year strings read as UTC, for example "01-01-1970 00:00:10"
		// becomes 10000.
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));

		for (int j = 0; j < MailboxExplorerConstants.dateTimeFields.size(); j++) {
			String fieldName = MailboxExplorerConstants.dateTimeFields.get(j);
			if (parsedProperties.containsKey(fieldName)) {
				try {
					String strDate = parsedProperties.get(fieldName).toString();
					if (!strDate.isEmpty()) {
						Date date = format.parse(strDate);
						parsedProperties.put(fieldName, date.getTime());
					} else {
						// An empty date becomes 0; an unparseable string is left unchanged and
						// only logged.
						parsedProperties.put(fieldName, 0l);

					}
				} catch (ParseException ex) {
					LogWriter.office365.severe("Exception Stack Trace : fieldName = " + fieldName + " ex:" + ex.getMessage());
				}
			}
		}
	}

	/**
	 * PATH_ID, BACKUP_IDENTIFIER and MAILBOX_ID must hold numeric text or parseLong throws, and
	 * any missing field throws on toString.
	 */
	public Map<String, Object> getBackupDetails(Map<String, Object> item) {
		Map<String, Object> backupDetails = new HashMap<>();
		Long pathId = Long.parseLong(item.get("PATH_ID").toString());
		backupDetails.put("SECRETKEY", getSecretKey(Long.parseLong(item.get("BACKUP_IDENTIFIER").toString())));
		backupDetails.put("REPOSITORY_ID", repositoryDetails.getLong("REPOSITORY_ID"));
		String mailboxGuid = getMailboxGuid(Long.parseLong(item.get("MAILBOX_ID").toString()));
		String backupDataPath = "exchangedata" + File.separator + backupId + File.separator + mailboxGuid;
		backupDetails.put("FILE_NAME", item.get("FILE_NAME").toString());
		// Old-format items get FILE_NAME widened to the full path plus OLD_FORMAT, e.g. backup 7,
		// GUID g, folder f, file a gives exchangedata/7/g/f/a with a slash separator.
		if (pathId.compareTo(RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId) == 0) {
			String filePath = backupDataPath + File.separator + item.get("FOLDER_UNIQUE_ID") + File.separator
					+ item.get("FILE_NAME").toString();
			backupDetails.put("FILE_NAME", filePath);
			backupDetails.put("OLD_FORMAT", true);
		}
		backupDetails.put("PATH_ID", pathId);
		backupDetails.put("backupDataPath", backupDataPath);
		backupDetails.put("FOLDER_UNIQUE_ID", item.get("FOLDER_UNIQUE_ID").toString());
		return backupDetails;
	}

	public String getSecretKey(Long backupIdentifier) {
		if (!backupIdentifiervsSecretKey.containsKey(backupIdentifier)) {
			String secretKey = O365BackupUtil.getSecretKey(backupIdentifier);
			backupIdentifiervsSecretKey.put(backupIdentifier, secretKey);
		}
		return backupIdentifiervsSecretKey.get(backupIdentifier);
	}

	public String getMailboxGuid(Long mailboxId) {
		if (!mailboxIdvsGuid.containsKey(mailboxId)) {
			mailboxIdvsGuid.put(mailboxId,
					MailboxManagerServer.getMailboxInfoFromId(mailboxId).getString("GUID"));
		}
		return mailboxIdvsGuid.get(mailboxId);
	}

}
