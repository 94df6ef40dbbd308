package com.calvodex.rmp.ad.gpo.manager;

import org.json.JSONObject;

/**
 * Renders the Properties block of a preference that needs its own display rules (for example
 * GlobalFolderOptions) into the display object.
 */
@FunctionalInterface
public interface SpecialPreferenceHandler {
	/**
	 * properties is the Properties block to render; the rendered fields go into displayObject.
	 */
	void handleSpecialPreference(JSONObject properties, JSONObject displayObject);
}
