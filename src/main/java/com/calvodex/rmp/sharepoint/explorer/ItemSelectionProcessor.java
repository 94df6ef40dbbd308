package com.calvodex.rmp.sharepoint.explorer;

import com.calvodex.rmp.sharepoint.SPConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Narrows a list's items to the user's selection. selectedItems and unselectedItems are keyed by
 * an item's UniqueId or document id; choosing a folder chooses what lies under it, and the nearest
 * choice up the folder path decides. With nothing selected, everything not unselected is taken.
 * In a document library the folders above a taken item are taken too, so that it has a place to
 * go.
 */
public class ItemSelectionProcessor {

	private final JSONObject selectedItems;
	private final JSONObject unselectedItems;
	private final ArrayList<Object> searchHits;
	private final boolean isDocumentLibrary;
	private final boolean isItemVersionRestore;
	/**
	 * Folder hits keyed by their FileRef; a child finds its folder through its FileDirRef.
	 */
	private final Map<String, Map<String, Object>> foldersByUrl = new HashMap<>();

	public ItemSelectionProcessor(JSONObject selectedItems, JSONObject unselectedItems, ArrayList<Object> searchHits, boolean isDocumentLibrary, boolean isItemVersionRestore) {
		// Null choices act as empty ones, so nothing selected means "take everything not
		// unselected".
		this.selectedItems = selectedItems == null ? new JSONObject() : selectedItems;
		this.unselectedItems = unselectedItems == null ? new JSONObject() : unselectedItems;
		this.searchHits = searchHits;
		this.isDocumentLibrary = isDocumentLibrary;
		this.isItemVersionRestore = isItemVersionRestore;
	}

	private static String value(Map<String, Object> item, String key) {
		Object value = item.get(key);
		return value == null ? null : value.toString();
	}

	private boolean isFolder(Map<String, Object> item) {
		return String.valueOf(SPConstants.FileSystemObjectType.Folder.ordinal()).equals(value(item, "FileSystemObjectType"));
	}

	private static boolean isIn(JSONObject choices, Map<String, Object> item) {
		String uniqueId = value(item, "UniqueId");
		String docId = value(item, "ES_DOC_ID");
		// An item is chosen when either its UniqueId or its ES_DOC_ID is a key of the choices.
		return (uniqueId != null && choices.has(uniqueId)) || (docId != null && choices.has(docId));
	}

	/**
	 * Whether the item is taken: the nearest selected or unselected entry among it and the
	 * folders above it decides.
	 */
	private boolean isTaken(Map<String, Object> item) {
		Map<String, Object> current = item;
		// Walks up through FileDirRef to the enclosing folder; the walk ends at a folder that is
		// not among the hits, and the depth cap ends it should folder URLs form a loop.
		for (int depth = 0; current != null && depth < 1000; depth++) {
			// Unselected is checked first, so an item in both sets at the same level is not taken.
			if (isIn(unselectedItems, current)) {
				return false;
			}
			if (isIn(selectedItems, current)) {
				return true;
			}
			current = foldersByUrl.get(value(current, "FileDirRef"));
		}
		// No choice on the path: taken only when nothing at all is selected and this is not a
		// version restore.
		return selectedItems.length() == 0 && !isItemVersionRestore;
	}

	private void addParentFolders(String folderUrl, Set<Object> taken) {
		Map<String, Object> folder = foldersByUrl.get(folderUrl);
		// Stops at a folder already taken, since the folders above it were added with it.
		for (int depth = 0; folder != null && depth < 1000 && taken.add(folder); depth++) {
			folder = foldersByUrl.get(value(folder, "FileDirRef"));
		}
	}

	public ArrayList<Object> processSearchHitsBasedOnSelection() {
		for (Object hit : searchHits) {
			Map<String, Object> item = (Map<String, Object>) hit;
			// This pass must finish before any isTaken call, which looks parents up in
			// foldersByUrl.
			if (isFolder(item) && value(item, "FileRef") != null) {
				foldersByUrl.put(value(item, "FileRef"), item);
			}
		}
		// Identity set: two hits with equal maps stay distinct, and a folder is kept once however
		// many items lie under it.
		Set<Object> taken = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Object hit : searchHits) {
			Map<String, Object> item = (Map<String, Object>) hit;
			if (isTaken(item)) {
				taken.add(item);
				if (isDocumentLibrary) {
					addParentFolders(value(item, "FileDirRef"), taken);
				}
			}
		}
		if (isDocumentLibrary && isItemVersionRestore) {
			// In a version restore the selected values may be version objects carrying FileDirRef;
			// their folders are taken even when the version itself is not among the hits.
			for (Object key : selectedItems.keySet()) {
				JSONObject version = selectedItems.optJSONObject(key.toString());
				if (version != null && version.has("FileDirRef")) {
					addParentFolders(version.getString("FileDirRef"), taken);
				}
			}
		}
		ArrayList<Object> result = new ArrayList<>();
		// The result keeps the order of searchHits, not the order items were taken in.
		for (Object hit : searchHits) {
			if (taken.contains(hit)) {
				result.add(hit);
			}
		}
		return result;
	}
}
