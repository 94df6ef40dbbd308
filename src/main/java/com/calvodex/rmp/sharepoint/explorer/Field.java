package com.calvodex.rmp.sharepoint.explorer;

import com.calvodex.rmp.sharepoint.SPConstants;

import org.json.JSONObject;

/**
 * A column of a backed-up list as the explorer shows it: name is the field's path in the item
 * documents (for example FieldValuesAsText.Title), displayName its caption.
 */
public class Field {

	public final String name;
	public final String displayName;
	public final SPConstants.UISearchType uiSearchType;
	public final boolean hidden;
	public final boolean showInVersionsTable;

	public Field(String name, String displayName, SPConstants.UISearchType uiSearchType, boolean hidden, boolean showInVersionsTable) {
		this.name = name;
		this.displayName = displayName;
		this.uiSearchType = uiSearchType;
		this.hidden = hidden;
		this.showInVersionsTable = showInVersionsTable;
	}

	public JSONObject constructJSON() {
		// UI_SEARCH_TYPE is sent as the enum's ordinal, so reordering the constants of
		// UISearchType changes what every client receives for existing fields.
		return new JSONObject().put("INTERNAL_NAME", name).put("DISPLAY_NAME", displayName).put("UI_SEARCH_TYPE", uiSearchType.ordinal());
	}
}
