package com.calvodex.rmp.gsuite.search;

import com.aspose.email.Attachment;
import com.aspose.email.LinkedResource;
import com.aspose.email.MailAddress;
import com.aspose.email.MailMessage;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.backup.mail.GMailMessageParser;
import com.calvodex.rmp.gsuite.util.GExplorerConstants;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.RmpPaths;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.RandomStringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides methods for searching items matching given parameters from Elasticsearch.
 */
public class GItemsExplorerServer {
	private static Map<Long, RepositoryManager> pathIdVsRepositoryObj = new ConcurrentHashMap<Long, RepositoryManager>();
	
	/**
	 * Returns mail information for the specified IDs.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param ids -- Item IDs.
	 * @param includeFields -- Fields to be included.
	 * @return ArrayList of items with specified fields.
	 */
	public static ArrayList<Map<String, Object>> getMailItems(long userUniqueId, long backupId, Long backupIdentifier, 
			IterableWithSize<String> ids, ArrayList<String> includeFields) {
		return getItems(0, userUniqueId, "mail", 
				backupId, backupIdentifier, ids, null, includeFields, null, false);
	}
	
	/**
	 * Returns contact information for the specified IDs.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param ids -- Item IDs.
	 * @param includeFields -- Fields to be included.
	 * @return ArrayList of items with specified fields.
	 */
	public static ArrayList<Map<String, Object>> getContactItems(long userUniqueId, long backupId, Long backupIdentifier, 
			IterableWithSize<String> ids, ArrayList<String> includeFields) {
		return getItems(1, userUniqueId, "contact", 
				backupId, backupIdentifier, ids, null, includeFields, null, false);
	}
	
	/**
	 * Returns calendar event information for the specified IDs.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param ids -- Item IDs.
	 * @param includeFields -- Fields to be included.
	 * @return ArrayList of items with specified fields.
	 */
	public static ArrayList<Map<String, Object>> getCalendarEvents(long userUniqueId, long backupId, 
			Long backupIdentifier, String calendarId, IterableWithSize<String> ids, ArrayList<String> includeFields) {
		return getItems(2, userUniqueId, "event", backupId, 
				backupIdentifier, ids, ESQueryUtil.getTermQueryBuilder("calendar_id", calendarId), 
				includeFields, null, false);
	}
	
	/**
	 * Returns drive file information for the specified IDs.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param fileIds -- File IDs.
	 * @param includeFields -- Fields to be included.
	 * @return ArrayList of items with specified fields.
	 */
	public static ArrayList<Map<String, Object>> getDriveFiles(long userUniqueId, long backupId, Long backupIdentifier, 
			IterableWithSize<String> fileIds, ArrayList<String> includeFields) {
		return getItems(3, userUniqueId, "file", backupId, 
				backupIdentifier, fileIds, null, includeFields, null, false);
	}
	
	/**
	 * Returns drive file revision information for the specified IDs.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param fileIds -- Selected file IDs.
	 * @param includeFields -- Fields to be included.
	 * @return ArrayList of items with specified fields.
	 */
	public static ArrayList<Map<String, Object>> getDriveFileRevisions(long userUniqueId, long backupId, Long backupIdentifier, 
			IterableWithSize<String> fileIds, ArrayList<String> includeFields) {
		// Revisions are looked up by the file_id field rather than by their own IDs. Aggregating
		// on file_id as well keeps the revisions of each file separate.
		return getItems(3, userUniqueId, "revision", 
				backupId, backupIdentifier, null, 
				ESQueryUtil.getTermsQueryBuilder("file_id", fileIds), includeFields, 
				new ArrayList<String>(Collections.singletonList("file_id")), false);
	}
	
	/**
	 * Returns drive file binary data for the specified IDs.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param ids -- Item / File IDs.
	 * @param binaryDataItemType -- Item type of the binary data.
	 * @param includeFields -- Fields to be included.
	 * @param includeOnlyChangesAtBackupPoint -- Whether to include only latest changes done by the backup versions or not.
	 * @return ArrayList of items with specified fields.
	 */
	public static ArrayList<Map<String, Object>> getDriveFilesBinaryData(long userUniqueId, long backupId, 
			Long backupIdentifier, IterableWithSize<String> ids, String binaryDataItemType, ArrayList<String> includeFields, 
			boolean includeOnlyChangesAtBackupPoint) {
		return getItems(3, userUniqueId, binaryDataItemType, backupId, 
				backupIdentifier, ids, null, includeFields, null, includeOnlyChangesAtBackupPoint);
	}
	
	/**
	 * Returns the required items for the specified IDs.
	 * @param service -- Service identifier.
	 * @param userUniqueId -- User unique identifier.
	 * @param itemType -- Item type.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param ids -- Item IDs.
	 * @param additionalQuery1 -- Additional query to be added to ES search request.
	 * @param includeFields -- Fields to be included.
	 * @param additionalCompositeAggregationFields -- Additional fields to be used in composite aggregation query.
	 * @param includeOnlyChangesAtBackupPoint -- Whether to include only latest changes done by the backup versions or not.
	 * @return ArrayList of items with specified fields.
	 */
	public static ArrayList<Map<String, Object>> getItems(int service, long userUniqueId, String itemType, long backupId, 
			Long backupIdentifier, IterableWithSize<String> ids, QueryBuilder additionalQuery1, ArrayList<String> includeFields, 
			ArrayList<String> additionalCompositeAggregationFields, boolean includeOnlyChangesAtBackupPoint) {
		try {
			// A null backup identifier means there is nothing to search, so an empty list is
			// returned. Null is kept to mean that the search failed.
			if(backupIdentifier == null) {
				return new ArrayList<Map<String, Object>>();
			}
			
			JSONObject params = new JSONObject();
			params.put("service", service);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", itemType);
			params.put("backupId", backupId);
			params.put("backupIdentifier", backupIdentifier);
			
			if(ids != null) {
				// When IDs are given, the result size is set to their count, so every requested ID
				// can come back in one page.
				params.put("size", ids.size());
				if(additionalQuery1 == null) {
					params.put("additionalQuery1", ESQueryUtil.getTermsQueryBuilder("id", ids));
				}
				else {
					// A caller's extra filter and the ID filter are combined with AND, so only
					// listed IDs that also match the filter are returned.
					params.put("additionalQuery1", new BoolQueryBuilder().must(additionalQuery1)
							.must(ESQueryUtil.getTermsQueryBuilder("id", ids)));
				}
			}
			else if (additionalQuery1 != null) {
				params.put("additionalQuery1", additionalQuery1);
			}
			
			if(includeFields == null) {
				params.put("includeAllFields", true);
			}
			else {
				params.put("includeFields", (Object) includeFields);
			}
			// This key is always set, even when it is null. How a null list is read is up to
			// GSearchObject.
			params.put("additionalCompositeAggregationFields", (Object) additionalCompositeAggregationFields);
			params.put("includeOnlyChangesAtBackupPoint", includeOnlyChangesAtBackupPoint);
			HashMap<String, Object> searchResults = new GSearchObject(params).getSearchResults();
			if((boolean) searchResults.get("isFailed")) {
				// A null result means the search failed. An empty list means no matches were
				// found, and callers depend on telling the two apart.
				return null;
			}
			// Only the first user entry is read. The search is scoped to a single userUniqueId, so
			// exactly one user block is expected.
			return (ArrayList<Map<String, Object>>) ((HashMap<String, Object>) ((ArrayList<Map<String, Object>>) 
					searchResults.get("users")).get(0)).get("items");
		}
		catch(Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
			return null;
		}
	}
	
	/**
	 * Returns mail information within the specified start and end history ID.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param startHistoryId -- Start history ID to retrieve items.
	 * @param endHistoryId -- End history ID to retrieve items.
	 * @return ArrayList of items within specified history ID.
	 */
	public static ArrayList<Map<String, Object>> getMailItems(long userUniqueId, long backupId, 
			Long backupIdentifier, BigInteger startHistoryId, BigInteger endHistoryId) {
		try {
			if(backupIdentifier == null) {
				return new ArrayList<Map<String, Object>>();
			}

			ArrayList<String> includeFields = new ArrayList<String>(Arrays.asList("id", 
					"history_id"));
			JSONObject params = new JSONObject();
			params.put("service", 0);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "mail");
			params.put("backupId", backupId);
			params.put("backupIdentifier", backupIdentifier);
			params.put("startHistoryId", startHistoryId);
			params.put("endHistoryId", endHistoryId);
			params.put("includeFields", (Object) includeFields);
			HashMap<String, Object> searchResults = new GSearchObject(params).getSearchResults();
			if((boolean) searchResults.get("isFailed")) {
				return null;
			}
			return (ArrayList<Map<String, Object>>) ((HashMap<String, Object>) ((ArrayList<Map<String, Object>>) 
					searchResults.get("users")).get(0)).get("items");
		}
		catch(Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
			return null;
		}
	}
	
	/**
	 * Returns contact information within the specified start and end last modified time.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param startLastModifiedTime -- Start last modified time to retrieve items.
	 * @param endLastModifiedTime -- End last modified time to retrieve items.
	 * @return ArrayList of items within specified last modified time.
	 */
	public static ArrayList<Map<String, Object>> getContactItems(long userUniqueId, long backupId, Long backupIdentifier, 
			Long startLastModifiedTime, Long endLastModifiedTime) {
		try {
			if(backupIdentifier == null) {
				return new ArrayList<Map<String, Object>>();
			}

			ArrayList<String> includeFields = new ArrayList<String>(Collections.singletonList("id"));
			JSONObject params = new JSONObject();
			params.put("service", 1);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "contact");
			params.put("backupId", backupId);
			params.put("backupIdentifier", backupIdentifier);
			if(startLastModifiedTime != null) {
				params.put("startLastModifiedTime", startLastModifiedTime);
			}
			if(endLastModifiedTime != null) {
				params.put("endLastModifiedTime", endLastModifiedTime);
			}
			params.put("includeFields", (Object) includeFields);
			HashMap<String, Object> searchResults = new GSearchObject(params).getSearchResults();
			if((boolean) searchResults.get("isFailed")) {
				return null;
			}
			return (ArrayList<Map<String, Object>>) ((HashMap<String, Object>) ((ArrayList<Map<String, Object>>) 
					searchResults.get("users")).get(0)).get("items");
		}
		catch(Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
			return null;
		}
	}
	
	/**
	 * Returns calendar event information within the specified start and end last modified time.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param calendarId -- Calendar ID.
	 * @param startLastModifiedTime -- Start last modified time to retrieve items.
	 * @param endLastModifiedTime -- End last modified time to retrieve items.
	 * @return ArrayList of items within specified last modified time.
	 */
	public static ArrayList<Map<String, Object>> getCalendarEvents(long userUniqueId, long backupId, Long backupIdentifier, 
			String calendarId, Long startLastModifiedTime, Long endLastModifiedTime) {
		try {
			if(backupIdentifier == null) {
				return new ArrayList<Map<String, Object>>();
			}

			ArrayList<String> includeFields = new ArrayList<String>(Collections.singletonList("id"));
			JSONObject params = new JSONObject();
			params.put("service", 2);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "event");
			params.put("backupId", backupId);
			params.put("backupIdentifier", backupIdentifier);
			if(startLastModifiedTime != null) {
				params.put("startLastModifiedTime", startLastModifiedTime);
			}
			if(endLastModifiedTime != null) {
				params.put("endLastModifiedTime", endLastModifiedTime);
			}
			params.put("additionalQuery1", ESQueryUtil.getTermQueryBuilder("calendar_id", calendarId));
			params.put("includeFields", (Object) includeFields);
			HashMap<String, Object> searchResults = new GSearchObject(params).getSearchResults();
			if((boolean) searchResults.get("isFailed")) {
				return null;
			}
			return (ArrayList<Map<String, Object>>) ((HashMap<String, Object>) ((ArrayList<Map<String, Object>>) 
					searchResults.get("users")).get(0)).get("items");
		}
		catch(Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
			return null;
		}
	}
	
	/**
	 * Returns count and size of mail items.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param labelId -- Label ID.
	 * @param rheParams -- RHE parameters.
	 * @return Hash map of count and size of mail items.
	 */
	public static HashMap<String, Object> getMailItemsCountAndSize(long userUniqueId, long backupId, 
			long backupIdentifier, String labelId, JSONObject rheParams) {
		return getItemsCountAndSize(0, userUniqueId, "mail", 
				backupId, backupIdentifier, 
				labelId == null ? null : ESQueryUtil.getTermQueryBuilder("label_ids", labelId), 
				null, rheParams);
	}
	
	/**
	 * Returns count and size of contact items.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param contactGroupResourceName -- Contact group resource name.
	 * @param rheParams -- RHE parameters.
	 * @return Hash map of count and size of contact items.
	 */
	public static HashMap<String, Object> getContactItemsCountAndSize(long userUniqueId, long backupId, 
			long backupIdentifier, String contactGroupResourceName, JSONObject rheParams) {
		return getItemsCountAndSize(1, userUniqueId, "contact", 
				backupId, backupIdentifier, null, 
				contactGroupResourceName == null ? null : ESQueryUtil.getTermQueryBuilder("label_ids", 
						contactGroupResourceName), rheParams);
	}
	
	/**
	 * Returns count and size of calendar events.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param calendarId -- Calendar ID.
	 * @param rheParams -- RHE parameters.
	 * @return Hash map of count and size of calendar events.
	 */
	public static HashMap<String, Object> getCalendarEventsCountAndSize(long userUniqueId, long backupId, 
			long backupIdentifier, String calendarId, JSONObject rheParams) {
		return getItemsCountAndSize(2, userUniqueId, "event", 
				backupId, backupIdentifier, 
				calendarId == null ? null : ESQueryUtil.getTermQueryBuilder("calendar_id", calendarId), 
				null, rheParams);
	}
	
	/**
	 * Returns count and size of drive items.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param parentFolderId -- Parent folder ID from where drive item should be retrieved. 
	 * If it is null, all drive items will be considered.
	 * @param rheParams -- RHE parameters.
	 * @return Hash map of count and size of drive items.
	 */
	public static HashMap<String, Object> getDriveItemsCountAndSize(long userUniqueId, long backupId, long backupIdentifier, 
			String parentFolderId, JSONObject rheParams) {
		// Drive totals come from two searches. Files with file_category 0 count as metadata only.
		// All other files are counted as binary data, or as "file" when restore parameters are
		// given for the whole drive with no parent folder.
		QueryBuilder metadataFilesQuery = ESQueryUtil.getTermQueryBuilder("file_category", 
				0);
		BoolQueryBuilder additionalQuery1 = new BoolQueryBuilder().must(metadataFilesQuery);
		if(parentFolderId != null) {
			additionalQuery1.must(ESQueryUtil.getTermQueryBuilder("parent", parentFolderId));
		}
		
		HashMap<String, Object> metadataOnlyFilesResult = getItemsCountAndSize(3, 
				userUniqueId, "file", backupId, backupIdentifier, additionalQuery1, null, rheParams);
		if(metadataOnlyFilesResult == null) {
			return null;
		}
		
		additionalQuery1 = new BoolQueryBuilder().mustNot(metadataFilesQuery);
		if(parentFolderId != null) {
			additionalQuery1.must(ESQueryUtil.getTermQueryBuilder("parent", parentFolderId));
		}
		HashMap<String, Object> filesWithBinaryDataResult = getItemsCountAndSize(3, userUniqueId, 
				rheParams != null && parentFolderId == null ? "file" : 
					"file_binary_data", backupId, 
				backupIdentifier, additionalQuery1, null, rheParams);
		if(filesWithBinaryDataResult == null) {
			return null;
		}
		
		HashMap<String, Object> returnValue = new HashMap<String, Object>();
		// The counts are added as longs, so both searches must return "totalHits" as a Long or the
		// cast throws. A sum missing from either search, as when restore parameters are given,
		// counts as 0.
		returnValue.put("totalHits", 
				(long)metadataOnlyFilesResult.get("totalHits") + 
				(long)filesWithBinaryDataResult.get("totalHits"));
		returnValue.put("sum", (long)metadataOnlyFilesResult.getOrDefault("sum", 0L) + 
				(long)filesWithBinaryDataResult.getOrDefault("sum", 0L));
		return returnValue;
	}
	
	/**
	 * Returns count and size of items based on given input parameters.
	 * @param service -- Service identifier.
	 * @param userUniqueId -- User unique identifier.
	 * @param itemType -- Item type.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param additionalQuery1 -- Additional query to be added to ES search request.
	 * @param additionalQuery2 -- Additional query to be added to ES search request.
	 * @param rheParams -- RHE parameters.
	 * @return Hash map of count and size.
	 */
	private static HashMap<String, Object> getItemsCountAndSize(int service, long userUniqueId, String itemType, long backupId, 
			Long backupIdentifier, QueryBuilder additionalQuery1, QueryBuilder additionalQuery2, JSONObject rheParams) {
		try {
			JSONObject params = new JSONObject();
			params.put("service", service);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", itemType);
			params.put("backupId", backupId);
			params.put("backupIdentifier", backupIdentifier);
			params.put("needOnlyTotal", true);
			// Without restore parameters the search also returns the total of the "size" field.
			// With them, it instead counts items filtered by restore identifier and restore
			// outcome.
			if(rheParams == null) {
				params.put("needSum", true);
				params.put("sumField", "size");
			}
			else {
				// getLong throws if RESTORE_IDENTIFIER is missing, so the call is logged and
				// returns null.
				params.put("restoreIdentifier", rheParams.getLong("RESTORE_IDENTIFIER"));
				params.put("showSuccessItems", rheParams.optBoolean("SHOW_SUCCESS_ITEMS"));
				params.put("showSkippedItems", rheParams.optBoolean("SHOW_SKIPPED_ITEMS"));
				params.put("showFailedItems", rheParams.optBoolean("SHOW_FAILED_ITEMS"));
			}
			
			if(additionalQuery1 != null) {
				params.put("additionalQuery1", additionalQuery1);
			}
			if(additionalQuery2 != null) {
				params.put("additionalQuery2", additionalQuery2);
			}
			HashMap<String, Object> searchResults = new GSearchObject(params).getSearchResults();
			if((boolean) searchResults.get("isFailed")) {
				return null;
			}
			return searchResults;
		}
		catch(Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
			return null;
		}
	}
	
	/**
	 * Returns mail information for the specified message IDs set.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param selectedItems -- Item IDs set for which mails have to be retrieved.
	 * @return ArrayList of items with message IDs.
	 */
	public static ArrayList<Map<String, Object>> getMailItems(long userUniqueId, long backupId, long backupIdentifier, 
			String[] selectedItems) {
		return getItems(0, userUniqueId, "mail", backupId, 
				backupIdentifier, selectedItems);
	}
	
	/**
	 * Returns contact items for the specified IDs set.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param selectedItems -- Item IDs set for which contacts have to be retrieved.
	 * @return ArrayList of items with IDs.
	 */
	public static ArrayList<Map<String, Object>> getContactItems(long userUniqueId, long backupId, long backupIdentifier, 
			String[] selectedItems) {
		return getItems(1, userUniqueId, "contact", 
				backupId, backupIdentifier, selectedItems);
	}
	
	/**
	 * Returns drive files for the specified IDs set.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param selectedItems -- Item IDs set for which files have to be retrieved.
	 * @return ArrayList of items with file IDs.
	 */
	public static ArrayList<Map<String, Object>> getDriveFiles(long userUniqueId, long backupId, long backupIdentifier, 
			String[] selectedItems) {
		return getItems(3, userUniqueId, "file", backupId,
				backupIdentifier, selectedItems);
	}
	
	/**
	 * Returns all items for the specified IDs set for a specific service.
	 * @param service -- Service identifier.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier.
	 * @param selectedItems -- Selected item IDs set.
	 * @return ArrayList of items with specified IDs.
	 */
	public static ArrayList<Map<String, Object>> getItems(int service, long userUniqueId, String itemType, long backupId, 
			long backupIdentifier, String[] selectedItems) {
		try {
			JSONObject params = new JSONObject();
			params.put("service", service);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", itemType);
			params.put("backupId", backupId);
			params.put("backupIdentifier", backupIdentifier);
			// A null selectedItems array throws here and is logged, and the method returns null.
			params.put("size", selectedItems.length);
			params.put("includeAllFields", true);
			params.put("selectedItems", selectedItems);
			HashMap<String, Object> searchResults = new GSearchObject(params).getSearchResults();
			if((boolean) searchResults.get("isFailed")) {
				return null;
			}
			return (ArrayList<Map<String, Object>>) ((HashMap<String, Object>) ((ArrayList<Map<String, Object>>) 
					searchResults.get("users")).get(0)).get("items");
		}
		catch(Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
			return null;
		}
	}
	
	/**
	 * Deletes the required mail items.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier from which items must be deleted.
	 * @param repositoryId -- Repository ID.
	 */
	public static void deleteMailItems(long userUniqueId, long backupId, Long backupIdentifier, long repositoryId) {
		deleteItems(0, userUniqueId, "mail", backupId, 
				backupIdentifier, repositoryId, true, null, false);
	}
	
	/**
	 * Deletes the required contact items.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier from which items must be deleted.
	 * @param repositoryId -- Repository ID.
	 */
	public static void deleteContactItems(long userUniqueId, long backupId, Long backupIdentifier, long repositoryId) {
		deleteItems(1, userUniqueId, "contact", backupId, 
				backupIdentifier, repositoryId, true, null, false);
	}
	
	/**
	 * Deletes the required calendar events.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier from which items must be deleted.
	 * @param repositoryId -- Repository ID.
	 */
	public static void deleteCalendarEvents(long userUniqueId, long backupId, Long backupIdentifier, long repositoryId, 
			String calendarId) {
		deleteItems(2, userUniqueId, "event", backupId, 
				backupIdentifier, repositoryId, true, 
				ESQueryUtil.getTermQueryBuilder("calendar_id", calendarId), false);
	}
	
	/**
	 * Deletes the required drive files.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier from which items must be deleted.
	 * @param repositoryId -- Repository ID.
	 * @param itemType -- Item type.
	 * @param docIds -- Doc IDs to be deleted.
	 */
	public static void deleteDriveItems(long userUniqueId, long backupId, Long backupIdentifier, long repositoryId, 
			String itemType, ArrayList<String> docIds) {
		deleteItems(3, userUniqueId, itemType, backupId, backupIdentifier, 
				repositoryId, true, ESQueryUtil.getIdsQueryBuilder(docIds.toArray(new String[0])), false);
	}
	
	/**
	 * Deletes the required mail items based on last modified time.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param repositoryId -- Repository ID.
	 * @param date -- Date-time based on which items must be deleted.
	 */
	public static void deleteMailItems(long userUniqueId, long backupId, long repositoryId, Date date) {
		// The time-based deletes pass Long.MAX_VALUE as the backup identifier so that every backup
		// point is covered. includeOnlyChangesAtBackupPoint is false and resetCount is true so the
		// item counts are rebuilt afterwards.
		deleteItems(0, userUniqueId, "mail", backupId, Long.MAX_VALUE, 
				repositoryId, false, 
				ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("last_modified_time", date.getTime()), 
				true);
	}
	
	/**
	 * Deletes the required contact items based on last modified time.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param repositoryId -- Repository ID.
	 * @param date -- Date-time based on which items must be deleted.
	 */
	public static void deleteContactItems(long userUniqueId, long backupId, long repositoryId, Date date) {
		deleteItems(1, userUniqueId, "contact", backupId, 
				Long.MAX_VALUE, repositoryId, false, 
				ESQueryUtil.getRangeQueryBuilder("last_modified_time", 1, date.getTime()), true);
	}
	
	/**
	 * Deletes the required calendar items based on last modified time.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param repositoryId -- Repository ID.
	 * @param date -- Date-time based on which items must be deleted.
	 */
	public static void deleteCalendarEvents(long userUniqueId, long backupId, long repositoryId, Date date) {
		deleteItems(2, userUniqueId, "event", backupId, 
				Long.MAX_VALUE, repositoryId, false, 
				ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("last_modified_time", date.getTime()), 
				true);
	}
	
	/**
	 * Deletes the required drive items based on last modified time.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param repositoryId -- Repository ID.
	 * @param date -- Date-time based on which items must be deleted.
	 */
	public static void deleteDriveItems(long userUniqueId, long backupId, long repositoryId, Date date) {
		deleteItems(3, userUniqueId, "file", backupId, Long.MAX_VALUE, 
				repositoryId, false, 
				ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("last_modified_time", date.getTime()), 
				true);
	}
	
	/**
	 * Deletes the required items.
	 * @param service -- Service identifier.
	 * @param userUniqueId -- User unique identifier.
	 * @param backupId -- Backup identifier.
	 * @param backupIdentifier -- Backup identifier from which items must be deleted.
	 * @param repositoryId -- Repository ID.
	 * @param includeOnlyChangesAtBackupPoint -- Whether to include only latest changes made by the backup versions or not.
	 * @param additionalQuery1 -- Additional query to be added to ES search request.
	 * @param resetCount -- Whether the item count should be reset or not.
	 */
	public static void deleteItems(int service, long userUniqueId, String itemType, long backupId, long backupIdentifier, 
			long repositoryId, boolean includeOnlyChangesAtBackupPoint, QueryBuilder additionalQuery1, boolean resetCount) {
		try {
			JSONObject params = new JSONObject();
			params.put("service", service);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", itemType);
			params.put("backupId", backupId);
			params.put("backupIdentifier", backupIdentifier);
			params.put("includeOnlyChangesAtBackupPoint", includeOnlyChangesAtBackupPoint);
			params.put("resetCount", resetCount);
			params.put("repositoryId", repositoryId);
			if(additionalQuery1 != null) {
				params.put("additionalQuery1", additionalQuery1);
			}
			// Failures are only logged. Callers get no sign that the delete did not run.
			new GDeleteSearchObject(params).delete();
		}
		catch(Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Saves the attachments of a stored mail for preview and returns the mail details.
	 * @param params -- Input parameters.
	 * @return Mail details with its saved attachments as json.
	 */
	public static JSONObject getEmbeddedAttachment(JSONObject params) {
		JSONObject response = new JSONObject();
		try {
			
			MailMessage mailMessage = MailMessage.load(getTempAttachmentPath(params.getString("attachmentTitle")));
			JSONArray attachments = new JSONArray();
			if(mailMessage.getAttachments() != null){
				for (Attachment attachment : mailMessage.getAttachments()) {
					String attachmentFileName = attachment.getName();
					if(attachment.isEmbeddedMessage()) {
						// An embedded message gets a random 30-character alphanumeric name plus
						// ".eml", so it never depends on the attachment's own name. The original
						// name is still reported as "title", and the client must use
						// "attachmentNameOnServer" to fetch the saved file.
						attachmentFileName = RandomStringUtils.random(30, true, true) + ".eml";
					}
					String attachmentFilePath = getTempAttachmentPath(attachmentFileName);
					// The file is deleted and recreated so an attachment with the same name from
					// an earlier preview is overwritten, not appended to. Two attachments with the
					// same name in one mail still end up in one file, and the last one written
					// wins.
					FileUtil.deleteFile(attachmentFilePath);
					new File(attachmentFilePath).createNewFile();
					FileUtil.copyAndCloseStreams(attachment.getContentStream(), new FileOutputStream(attachmentFilePath));
					attachments.put(new JSONObject().put("title", attachment.getName()).put("embedded", 
							attachment.isEmbeddedMessage()).put("id", attachment.getContentId())
							.put("attachmentNameOnServer", attachmentFileName));
				}
				
				int index = 0;
				// Linked resources are only read when the attachment collection is non-null. The
				// running index goes to getHiddenAttachmentName, so the names depend on the order
				// of the collection and must match the order used when the mail is parsed
				// elsewhere.
				for(LinkedResource hiddenAttachment : mailMessage.getLinkedResources()) {
					String hiddenAttachmentName = GMailMessageParser.getHiddenAttachmentName(hiddenAttachment, index++);
					String attachmentFileName = getTempAttachmentPath(hiddenAttachmentName);
					FileUtil.deleteFile(attachmentFileName);
					new File(attachmentFileName).createNewFile();
					FileUtil.copyAndCloseStreams(hiddenAttachment.getContentStream(), new FileOutputStream(attachmentFileName));
					attachments.put(new JSONObject().put("title", 
							hiddenAttachmentName).put("hidden", 
							true).put("id", hiddenAttachment.getContentId()));
				}
			}
			
			response.put("attachments", attachments);
			response.put("body", mailMessage.isBodyHtml() ? mailMessage.getHtmlBody() : mailMessage.getBody());
			response.put("bodyType", mailMessage.getBodyType());
			response.put("subject", mailMessage.getSubject());
			// getFrom is dereferenced without a null check. A message with no sender ends in the
			// catch below, and the response then holds only the keys already added.
			response.put("from", new JSONObject().put("display_name", 
					mailMessage.getFrom().getDisplayName())
					.put("address", mailMessage.getFrom().getAddress()));
			if(mailMessage.getTo() != null){
				JSONArray toAddressCollection = new JSONArray();
				for (MailAddress toAddress : mailMessage.getTo()) {
					toAddressCollection.put(new JSONObject().put("display_name", toAddress.getDisplayName())
							.put("address", toAddress.getAddress()));
				}
				response.put("to", toAddressCollection);
			}
			if(mailMessage.getCC() != null){
				JSONArray ccAddressCollection = new JSONArray();
				for (MailAddress ccAddress : mailMessage.getCC()) {
					ccAddressCollection.put(new JSONObject().put("display_name", ccAddress.getDisplayName())
							.put("address", ccAddress.getAddress()));
				}
				response.put("cc", ccAddressCollection);
			}
			if(mailMessage.getBcc() != null){
				JSONArray bccAddressCollection = new JSONArray();
				for (MailAddress bccAddress : mailMessage.getBcc()) {
					bccAddressCollection.put(new JSONObject().put("display_name", bccAddress.getDisplayName())
							.put("address", bccAddress.getAddress()));
				}
				response.put("bcc", bccAddressCollection);
			}
		}
		catch(Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		// On any failure this still returns the partially filled object rather than signalling an
		// error, so callers cannot tell a failed load from a mail with few fields.
		return response;
	}
	
	/**
	 * Returns items for the required special filter parameters.
	 * @param params -- Special filter parameters.
	 * @return Items for the required special filter parameters.
	 */
	public static GResponse getItemsForUI(JSONObject params) {
		try {
			try {
				// If backupId is absent or cannot be read, it is looked up from the backup
				// identifier's details instead.
				params.put("backupId", params.getLong("backupId"));
			}
			catch(Exception e) {
				params.put("backupId", ((Long) GBackupUtil.getBackupDetails(params.getLong("backupIdentifier"), 
						"BACKUP_ID")).longValue());
			}
			String itemType = params.getString("itemType");
			String parent = params.optString("parent", null);
			switch(itemType) {
				case "mail":
					params.put("service", 0);
					// Mail and contact filters ignore an empty parent string. Event and file
					// filters treat an empty string as a real parent value.
					if(parent != null && !parent.equals("")) {
						params.put("additionalQuery1", ESQueryUtil.getTermQueryBuilder("label_ids", parent));
					}
					params.put("sortField", "internal_date");
					params.put("isAscending", false);
					break;
				case "contact":
					params.put("service", 1);
					if(parent != null && !parent.equals("")) {
						params.put("additionalQuery2", ESQueryUtil.getTermQueryBuilder("label_ids", parent));
					}
					break;
				case "event":
					params.put("service", 2);
					if(parent != null) {
						params.put("additionalQuery1", ESQueryUtil.getTermQueryBuilder("calendar_id", parent));
					}
					else {						
						// Without a calendar filter, results are also aggregated on calendar_id so
						// that events with the same ID in different calendars stay distinct.
						params.put("additionalCompositeAggregationFields", 
								new ArrayList<String>(Collections.singletonList("calendar_id")));
					}
					break;
				case "file":
					params.put("service", 3);
					if(parent != null) {
						params.put("additionalQuery1", ESQueryUtil.getTermQueryBuilder("parent", parent));
					}
					break;
				case "revision":
					params.put("service", 3);
					params.put("additionalQuery1", ESQueryUtil.getTermQueryBuilder("file_id", 
							params.get("fileId").toString()));
					params.put("additionalCompositeAggregationFields", 
							(Object) new ArrayList<String>(Collections.singletonList("file_id")));
					break;
			}
			GResponse userDetails = null;
			if(params.has("users")) {
				// Size -1 with only IDs requested fetches all matching users in a single call. The
				// result replaces userUniqueId with a list of users.
				userDetails = GBackupExplorerServer.getUsers(new JSONObject().put("BACKUP_ID", params.getLong("backupId"))
						.put("BACKUP_IDENTIFIER", params.getLong("backupIdentifier"))
						.put("FROM", 1).put("SIZE", -1)
						.put("NEED_ONLY_IDS", true)
						.put("SERVICES_CONFIGURED", new JSONArray().put(params.getInt("service")))
						.put("USERS", params.get("users"))
						.put("INVERT_SELECTION", params.get("invertSelection")));
				params.put("userUniqueId", userDetails.get("USERS"));
			}
			boolean detailedView = params.optBoolean("detailedView", false);
			String fieldsToInclude = detailedView ? "UIFields" : "UITableFields";
			params.put("includeFields", JSONArrayUtil.merge(detailedView ? GExplorerConstants.commonUIFieldsForDetailedView : 
				GExplorerConstants.commonUIFields, GExplorerConstants.fieldDetails.getJSONObject(params.getString("itemType"))
					.getJSONArray(fieldsToInclude)));
			// Restore views also need each item's restore status and error message, which are
			// added to the requested fields.
			if(params.has("restoreIdentifier")) {
				params.getJSONArray("includeFields").put("restore_status");
				params.getJSONArray("includeFields").put("error_message");
			}
			GResponse response = new GUISearchObject(params).getSearchResultsForUI();
			
			if(userDetails != null) {
				response.put("usersBIDs", userDetails.get("USERS_BIDS"));
				response.put("usersNames", userDetails.get("USERS_NAMES"));
			}
			
			// Attachments are prepared on disk only for the first item of the first user, which is
			// the single item shown in the detailed view.
			if(detailedView && (itemType.equals("mail") || itemType.equals("event") || 
					itemType.equals("contact")) && response.isSuccessful()) {
					if(response.getJSONArray("users").length() > 0 && response.getJSONArray("users")
							.getJSONObject(0).getJSONArray("items").length() > 0) {
					try {
						JSONObject item = response.getJSONArray("users").getJSONObject(0).getJSONArray("items")
								.getJSONObject(0);
						if(item.has("attachments") && 
								item.getJSONArray("attachments").length() > 0) {
							File directory = new File(RmpPaths.GSUITE_TEMP_ATTACHMENTS);
							if(!directory.exists()) {
								GeneralUtil.createDirectory(directory);
							}
							synchronized(GItemsExplorerServer.class) {
							Long repositoryId = (Long) GBackupUtil.getBackupScheduleDetails(params.getLong("backupId")
									).get("REPOSITORY_ID");
							String secretKey = (String) GBackupUtil.getBackupDetails(Long.parseLong(item.get("backup_identifier")
									.toString()), "SECRET_KEY");
							if(itemType.equals("mail")) {
								connectToPath(repositoryId, Long.parseLong(item.get("path_id").toString()));
								JSONObject result = StorageManagedNative.readData(repositoryId, 
										Long.parseLong(item.get("path_id").toString()), 
										(String) item.get("file_path"), secretKey);
								// The stored data is decoded twice. First the "data" field is
								// decoded from standard Base64 to a string, then that string is
								// decoded again with the Google client decoder to get the raw
								// message bytes.
								String base64String = new String(Base64.getDecoder().decode(result.getString("data")));
								byte[] emailBytes = com.google.api.client.util.Base64.decodeBase64(base64String);
								MailMessage mailMessage = MailMessage.load(new ByteArrayInputStream(emailBytes));
								// This counter assumes the UI item's "attachments" array lists the
								// regular attachments in the same order as the parsed message. If
								// the message has more attachments than the array, getJSONObject
								// throws and the remaining attachments are not saved.
								int attachmentListIndex = 0;
								for (Attachment attachment : mailMessage.getAttachments()) {
									String attachmentFileName = attachment.getName();
									if(attachment.isEmbeddedMessage()) {
										attachmentFileName = RandomStringUtils.random(30, true, true) + ".eml";
									}
									String attachmentFilePath = getTempAttachmentPath(attachmentFileName);
									FileUtil.deleteFile(attachmentFilePath);
									new File(attachmentFilePath).createNewFile();
									FileUtil.copyAndCloseStreams(attachment.getContentStream(), new FileOutputStream(attachmentFilePath));
									// The server-side file name is written back into the response
									// so the client can request the file it was saved under. For
									// embedded messages that name is random, not the title.
									response.getJSONArray("users").getJSONObject(0).getJSONArray("items")
											.getJSONObject(0).getJSONArray("attachments").getJSONObject(attachmentListIndex)
											.put("attachmentNameOnServer", attachmentFileName);
									attachmentListIndex++;
								}
								int index = 0;
								for(LinkedResource hiddenAttachment : mailMessage.getLinkedResources()) {
									String attachmentFileName = getTempAttachmentPath(
											GMailMessageParser.getHiddenAttachmentName(hiddenAttachment, index++));
									FileUtil.deleteFile(attachmentFileName);
									new File(attachmentFileName).createNewFile();
									FileUtil.copyAndCloseStreams(hiddenAttachment.getContentStream(), new FileOutputStream(attachmentFileName));
								}
							}
							else {
								// Contacts and events keep their attachments as separately stored
								// blobs, each with its own path. Events use the "_1" suffixed path
								// and file fields, while contacts use the plain ones.
								for(int i = 0; i < item.getJSONArray("attachments").length(); i++) {
									JSONObject attachment = item.getJSONArray("attachments").getJSONObject(i);
									String attachmentFileName = getTempAttachmentPath(String.valueOf(attachment.get("title")));
									FileUtil.deleteFile(attachmentFileName);
									new File(attachmentFileName).createNewFile();
									Long pathId = Long.parseLong(attachment.get(itemType.equals("event") ? 
											"path_id_1" : "path_id").toString());
									connectToPath(repositoryId, pathId);
									if(itemType.equals("contact")) {
										JSONObject result = StorageManagedNative.readData(repositoryId, 
												Long.parseLong(attachment.get("path_id").toString()), 
												(String) attachment.get("file_path"), secretKey);
										// Contact attachment data comes back Base64-encoded from
										// readData and is decoded once before it is written.
										// Events are instead downloaded straight to the file,
										// already decrypted.
										FileUtil.copyAndCloseStreams(new ByteArrayInputStream(Base64.getDecoder().decode(result.getString("data"))), 
												new FileOutputStream(attachmentFileName));
									}
									else {
										StorageManagedNative.downloadFileDecrypted(
												RepositoryUtil.getLocalRepositoryId(), attachmentFileName, repositoryId, 
												pathId, (String) attachment.get(itemType.equals("event") ? 
														"file_path_1" : "file_path"), 
												secretKey);	
									}
								}
							}
							// Every connection opened in this request is closed here. Connections
							// are tracked by path ID in a shared static map, and the class lock
							// held around this block keeps other calls from using them while they
							// are closed. An exception thrown before this line leaves those
							// connections open in the map until a later call closes them.
							disconnectAllStorages();
							}
						}
						// The storage location fields are only needed to fetch attachments above
						// and are stripped before the item is returned to the UI. This runs only
						// when the detailed-view branch is taken.
						item.remove("file_path");
						item.remove("path_id");
						item.remove("backup_identifier");
						if(itemType.equals("contact")) {
							JSONObject userContactObj = response.getJSONArray("users").getJSONObject(0)
									.getJSONArray("items").getJSONObject(0);
							if(userContactObj.has("birthday")) {
								// Only the first birthday entry is formatted, and it must carry
								// day, month and year. An entry with a partial date is left
								// without "text".
								JSONObject birthdayObj = userContactObj.getJSONArray("birthday").getJSONObject(0);
								if(birthdayObj.has("day") && birthdayObj.has("month") 
										&& birthdayObj.has("year")) {
									Calendar birthday = Calendar.getInstance();
									// Calendar months are zero-based, so the stored month is
									// reduced by one; for example, a stored month of 3 becomes
									// Calendar.MARCH (2).
									birthday.set(birthdayObj.getInt("year"), birthdayObj.getInt("month") - 1, 
											birthdayObj.getInt("day"));
									response.getJSONArray("users").getJSONObject(0)
											.getJSONArray("items").getJSONObject(0).getJSONArray("birthday")
											.getJSONObject(0).put("text", 
													DateTimeUtil.gSuiteFormatDateForUI(birthday.getTime().getTime()));
								}
							}
						}
					}
					catch(Exception e) {
						GUtil.getLogger().logExceptionStackTrace(e);
					}
				}
			}
			return response;
		}
		catch(Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
			return new GResponse().failed();
		}
	}
	
	/**
	 * Returns the path of the given file name inside the temporary attachments directory.
	 * @param fileName -- Attachment file name.
	 * @return Path of the file inside the temporary attachments directory.
	 * @throws IOException -- If the file name resolves outside the temporary attachments directory.
	 */
	private static String getTempAttachmentPath(String fileName) throws IOException {
		File baseDirectory = new File(RmpPaths.GSUITE_TEMP_ATTACHMENTS).getCanonicalFile();
		File file = new File(baseDirectory, fileName).getCanonicalFile();
		// Canonicalizing both sides collapses ".." and symbolic links before the prefix check, so
		// a name like "../x" resolves outside the directory and is rejected. Path.startsWith
		// compares whole name elements, so a sibling such as "attachments2" does not pass as a
		// prefix of "attachments". The base directory itself is also rejected, so an empty name or
		// "." cannot be used as a file target.
		if(file.equals(baseDirectory) || !file.toPath().startsWith(baseDirectory.toPath())) {
			throw new IOException("Invalid attachment file name: " + fileName);
		}
		// The returned path is built from the raw file name and not from the canonical file. It
		// points at the same place only because the check above succeeded.
		return RmpPaths.GSUITE_TEMP_ATTACHMENTS + File.separator + fileName;
	}
	
	/**
	 * Connects to the given path in given repository.
	 * @param repositoryId -- Repository ID.
	 * @param pathId -- Path ID.
	 * @throws Exception -- Exception while connecting to the storage.
	 */
	private static synchronized void connectToPath(Long repositoryId, Long pathId) 
			throws Exception {
		// Each path ID is connected at most once while its entry stays in the map. The method is
		// synchronized so two callers cannot both connect the same path. A failed connection is
		// not cached, so a later call retries it.
		if(!pathIdVsRepositoryObj.containsKey(pathId)) {
			RepositoryManager repositoryManager = new RepositoryManager(repositoryId, 
					RepositoryUtil.getRepositoryType(repositoryId), pathId);
			JSONObject storageStatus = repositoryManager.connectToStorage();
			if(!storageStatus.getBoolean("status")) {				
				throw new Exception(storageStatus.getString("message"));
			}
			pathIdVsRepositoryObj.put(pathId, repositoryManager);
		}
	}
	
	/**
	 * Disconnects all connected storages.
	 */
	private static void disconnectAllStorages() {
		// disconnectAllStorages is not synchronized, unlike connectToPath, so a connect can run at
		// the same time as this loop.
		Iterator<Long> pathIds = pathIdVsRepositoryObj.keySet().iterator();
		RepositoryManager repositoryObj = null;
		while(pathIds.hasNext()) {
			repositoryObj = pathIdVsRepositoryObj.get(pathIds.next());
			repositoryObj.disconnectStorage();
			// Entries are removed through the map while iterating over its key set. This is
			// allowed here because ConcurrentHashMap's iterators are weakly consistent and never
			// throw ConcurrentModificationException.
			pathIdVsRepositoryObj.remove(repositoryObj.getPathId());
		}
	}
}
