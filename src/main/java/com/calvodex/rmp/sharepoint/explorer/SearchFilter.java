/*
 * Holds the settings for one Elasticsearch lookup of backed-up SharePoint data: the index to
 * search, the parent web and list, the backup operation, paging and sort options, and which source
 * fields to include or exclude. The constructor picks those field lists from the item type and the
 * retrieval type. constructAfterKey turns a JSON object into the map kept in afterKey.
 */
package com.calvodex.rmp.sharepoint.explorer;

import com.calvodex.rmp.sharepoint.SPConstants.DataRetrievalType;
import com.calvodex.rmp.sharepoint.SPConstants.ESItemType;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFilter
{
	
	public SearchFilter(String indexName, long parentWebId, String parentListId, long backupOperationId,Map<String, Object>afterKey, DataRetrievalType dataRetrievalType, ESItemType itemType)
	{
			indexNameToSearch = indexName;
			this.parentWebId = parentWebId;
			this.parentListId = parentListId;
			this.backupOperationId = backupOperationId;
			this.afterKey = afterKey;
			this.itemType = itemType;
			getFieldsByESItemType(itemType, dataRetrievalType);
	}
	
	/**
	 * Sets either includeFields or excludeFields from the constant lists, never both. Any pairing
	 * not matched here, such as ATTACHMENT with DOWNLOAD or LIST_ITEM with another retrieval type,
	 * leaves both as empty arrays. WEB_PART ignores dataRetrievalType, but LIST_ITEM and
	 * ATTACHMENT call equals on it, so it must be non-null for them.
	 */
	void getFieldsByESItemType(ESItemType itemType,  DataRetrievalType dataRetrievalType)
	{
		if (itemType == ESItemType.LIST_ITEM) {
				if (dataRetrievalType.equals(DataRetrievalType.PRE_RESTORE)) {
						includeFields = LIST_ITEM_INCLUDE_FIELDS_FOR_PRE_RESTORE;
				} else if (dataRetrievalType.equals(DataRetrievalType.DOWNLOAD)) {
						includeFields = LIST_ITEM_INCLUDE_FIELDS_FOR_DOWNLOAD;
				} else if (dataRetrievalType.equals(DataRetrievalType.RESTORE)) {
						excludeFields = LIST_ITEM_EXCLUDE_FIELDS_FOR_RESTORE;
				}
		} else if (itemType == ESItemType.ATTACHMENT) {
				if (dataRetrievalType.equals(DataRetrievalType.RESTORE)) {
						includeFields = ATTACHMENT_INCLUDE_FIELDS_FOR_RESTORE;
				}
		} else if (itemType == ESItemType.WEB_PART) {
				includeFields = WEB_PART_INCLUDE_FIELDS_FOR_RESTORE;
		}
	}
	
	/**
	 * Without this constructor foldersRetrieval stays null, because the seven-argument constructor
	 * never assigns it.
	 */
	public SearchFilter (String indexName, long parentWebId, String parentListId, long backupOperationId, Map<String, Object> afterKey, DataRetrievalType dataRetrievalType, ESItemType itemType, boolean foldersRetrieval)
	{
		this(indexName, parentWebId, parentListId, backupOperationId, afterKey, dataRetrievalType, itemType);
		this.foldersRetrieval = foldersRetrieval;
	}

	public static final String[] LIST_ITEM_INCLUDE_FIELDS_FOR_PRE_RESTORE = { "BACKUP_OPERATION_ID","FileDirRef", "VersionId", "Id", "UniqueId", "ParentUniqueId",
			"GUID", "FileRef", "owshiddenversion", "FileSystemObjectType", "HasUniqueRoleAssignments"};

	public static final String[] LIST_ITEM_EXCLUDE_FIELDS_FOR_RESTORE = {"FieldValuesAsText","LIST_ID", "WEB_ID", "UniqueId", "VersionId"};

	private static final String[] ATTACHMENT_INCLUDE_FIELDS_FOR_RESTORE = { "BACKUP_OPERATION_ID","Name", "ContentVersion", "UniqueId", "COUNTER", "PATH_ID" };
	
	private static final String[] WEB_PART_INCLUDE_FIELDS_FOR_RESTORE = { "BACKUP_OPERATION_ID","Name", "UniqueId", "COUNTER", "PATH_ID" };
	
	public static final String[] LIST_ITEM_INCLUDE_FIELDS_FOR_DOWNLOAD = { "Id", "FileRef", "FileSystemObjectType", "COUNTER", "PATH_ID"};
	
	/**
	 * By default size is 10000 and pageNo is 0; callers overwrite these public fields directly.
	 */
	public Integer size = 10000;
	public Integer pageNo = 0;
	public boolean needTotalItemsCount;
	public Long totalItemsCount;
	ESItemType itemType;
	public String[] includeFields = {};
	String[] excludeFields = {};
	long parentWebId;
	String parentListId;
	String indexNameToSearch;
	public Map<String, Object> afterKey;
	public Boolean foldersRetrieval;
	public QueryBuilder additionalQuery;
	public String sortField;
	public boolean isAscendingSort;
	public boolean reverseSearch;
	public long backupOperationId;

	/**
	 * Returns null only when the object has no keys at all. Otherwise it copies just the five
	 * names listed and drops every other key, so an object holding only unknown keys yields an
	 * empty map, not null. String values go through GeneralUtil.replaceChar and are then
	 * URL-decoded as UTF-8, while other values are stored unchanged. For example,
	 * {"BY_SORT_FIELD": 5, "X": 1} gives a one-entry map holding BY_SORT_FIELD with 5.
	 */
	public static Map<String, Object> constructAfterKey(JSONObject afterKeyObj) throws JSONException, UnsupportedEncodingException {
		if (afterKeyObj.keys().hasNext()) {
			String[] afterKeyNames = {"BY_UNIQUE_ID", "BY_PARENT_UNIQUE_ID", "BY_FILE_DIR_REF", "BY_SORT_FIELD", "BY_VERSION_ID_WITH_SORT"};
			Map<String, Object> afterKey = new HashMap<>();
			for (String keyName: afterKeyNames) {
				if (afterKeyObj.has(keyName)) {
					Object value = afterKeyObj.get(keyName);
					if (value instanceof String) {
						value = URLDecoder.decode(GeneralUtil.replaceChar(afterKeyObj, keyName), "utf-8");
					}
					afterKey.put(keyName, value);
				}
			}
			return afterKey;
		}
		return null;
	}
}
