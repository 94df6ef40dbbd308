/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.layout.customization.WidgetOptions:
 * the widgets of a copied layout. Only the members the program calls. */
package com.calvodex.ads.fw.common.layout.customization;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

public class WidgetOptions {

	/** The widgets are the containers, which layouts share: the copied tabs already point at them
	 * (ADSTabVsContainer), and no layout keeps options of its own for them, so there is nothing more to add. */
	public static DataObject cloneWidgets(long layoutId, DataObject source, DataObject target, JSONObject containerVsTab) {
		return target;
	}
}
