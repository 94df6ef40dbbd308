/*
 * Builds the column lists that the explorer and restore views use for a backed-up list.
 * getBaseFields gives a fixed set that depends on the list's base type. getListFields starts from
 * that set and appends the extra columns found in a sample of the list's item documents in the
 * search index. The two sources are merged by field name, so no column appears twice. The restore
 * history view and callers that need only names reuse the base set.
 */
package com.calvodex.rmp.sharepoint.explorer;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPConstants.UISearchType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;

/**
 * The fields of backed-up list items: those every list of a base type has, and the list's own
 * columns found in its items' FieldValuesAsText.
 */
public class FieldValuesHandler {

	/**
	 * Prefix that makes a column name a path into the item document's FieldValuesAsText map, for
	 * example FieldValuesAsText.Title.
	 */
	private static final String TEXT = "FieldValuesAsText.";

	/**
	 * Item fields that the explorer and restore always read, whatever the columns shown.
	 */
	private static final List<String> SYSTEM_FIELDS = Arrays.asList("Id", "UniqueId", "ParentUniqueId", "FileSystemObjectType", "FileRef", "FileDirRef",
			"VersionId", "owshiddenversion", "CreatedTime", "ModifiedTime", "BACKUP_OPERATION_ID");

	/**
	 * Attachment documents are flat, so these names carry no TEXT prefix; the hidden ones (ids,
	 * counter, path) are still read but not shown.
	 */
	public static final List<Field> attachmentFields = Arrays.asList(
			new Field("UniqueId", "Id", UISearchType.KEYWORD, true, false),
			new Field("ItemUniqueId", "Item", UISearchType.KEYWORD, true, false),
			new Field("FileName", "Name", UISearchType.KEYWORD, false, false),
			new Field("ServerRelativeUrl", "Url", UISearchType.KEYWORD, false, false),
			new Field("Length", "Size", UISearchType.KEYWORD, false, false),
			new Field("ModifiedTime", "Modified", UISearchType.DATETIME, false, false),
			new Field("COUNTER", "Counter", UISearchType.KEYWORD, true, false),
			new Field("PATH_ID", "Path", UISearchType.KEYWORD, true, false));

	/**
	 * The columns every list of the base type has, in display order.
	 */
	private static List<Field> getBaseFields(SPConstants.BaseType baseType) {
		// A new list is built on each call, so callers such as getListFields may append to it
		// freely.
		List<Field> fields = new ArrayList<>();
		// Document libraries are keyed by file name and size, while every other base type gets a
		// Title column in their place.
		if (baseType == SPConstants.BaseType.DocumentLibrary) {
			fields.add(new Field(TEXT + "FileLeafRef", "Name", UISearchType.KEYWORD, false, true));
			// The size column takes its name from SPConstants rather than from the TEXT prefix.
			fields.add(new Field(SPConstants.indexedSizeField, "File Size", UISearchType.KEYWORD, false, true));
		} else {
			fields.add(new Field(TEXT + "Title", "Title", UISearchType.KEYWORD, false, true));
		}
		// Only discussion boards add Body, and it is left out of the versions table.
		if (baseType == SPConstants.BaseType.DiscussionBoard) {
			fields.add(new Field(TEXT + "Body", "Body", UISearchType.KEYWORD, false, false));
		}
		fields.add(new Field(TEXT + "Author", "Created By", UISearchType.KEYWORD, false, true));
		fields.add(new Field(TEXT + "Created", "Created", UISearchType.DATETIME, false, true));
		fields.add(new Field(TEXT + "Editor", "Modified By", UISearchType.KEYWORD, false, true));
		fields.add(new Field(TEXT + "Modified", "Modified", UISearchType.DATETIME, false, true));
		fields.add(new Field(TEXT + "_UIVersionString", "Version", UISearchType.KEYWORD, false, true));
		// System fields come last and are hidden. Each is named by its own key for both name and
		// caption, yet kept for the versions table.
		for (String systemField : SYSTEM_FIELDS) {
			fields.add(new Field(systemField, systemField, UISearchType.KEYWORD, true, true));
		}
		return fields;
	}

	/**
	 * The list's fields at a backup point: its base type's, then the other columns its items
	 * hold (as shown in their FieldValuesAsText).
	 */
	public static List<Field> getListFields(long backupJobId, long backupOperationId, long webId, String listId, SPConstants.BaseType baseType) {
		List<Field> fields = getBaseFields(baseType);
		// Seeded with the base names, so a document column the base set already has, such as
		// FieldValuesAsText.Title, is not added a second time.
		Set<String> known = new LinkedHashSet<>();
		for (Field field : fields) {
			known.add(field.name);
		}
		try {
			// Items of this web and list from backup operations up to the given one, so the
			// columns reflect what existed at that backup point.
			BoolQueryBuilder query = new BoolQueryBuilder()
					.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", webId))
					.must(ESQueryUtil.getTermQueryBuilder("LIST_ID", listId))
					.must(ESQueryUtil.getRangeQueryBuilder("BACKUP_OPERATION_ID", 0L, backupOperationId));
			ESRetriever retriever = new ESRetriever("spdata_3_" + backupJobId + "_*");
			retriever.setQuery(query);
			// setRange(0, 50) bounds how many hits are inspected; a column present only in items
			// beyond that sample is not found.
			retriever.setRange(0, 50);
			// Only the FieldValuesAsText part of each hit is fetched, since only its keys are
			// needed.
			retriever.setIncludeAndExcludeFields(new String[]{"FieldValuesAsText"}, new String[]{});
			for (SearchHit hit : retriever.executeAndRetrieveHits()) {
				Object values = hit.getSourceAsMap().get("FieldValuesAsText");
				if (values instanceof Map) {
					for (Object key : ((Map) values).keySet()) {
						String name = TEXT + key;
						// known.add runs first, so a key is recorded even when it is skipped for a
						// leading _ or ows. E.g. Due_x0020_Date becomes field
						// FieldValuesAsText.Due_x0020_Date, captioned Due Date.
						if (known.add(name) && !key.toString().startsWith("_") && !key.toString().startsWith("ows")) {
							fields.add(new Field(name, key.toString().replace("_x0020_", " "), UISearchType.KEYWORD, false, false));
						}
					}
				}
			}
		} catch (Exception e) {
			// On any search failure the error is logged, and the base fields plus whatever was
			// gathered so far are still returned.
			LogWriter.sharepoint.severe("Exception in FieldValuesHandler.getListFields: " + LogWriter.getStackTrace(e));
		}
		return fields;
	}

	public static String[] getFieldInternalNamesByBaseType(SPConstants.BaseType baseType) {
		// The names come in the same display order as getBaseFields.
		return getBaseFields(baseType).stream().map(field -> field.name).toArray(String[]::new);
	}

	/**
	 * The visible base-type columns for the restore history view.
	 */
	public static JSONArray getBaseFieldsForRH(SPConstants.BaseType baseType) {
		JSONArray fields = new JSONArray();
		for (Field field : getBaseFields(baseType)) {
			// Hidden base fields, which are all of the system fields, are left out of the restore
			// history columns.
			if (!field.hidden) {
				fields.put(field.constructJSON());
			}
		}
		return fields;
	}
}
