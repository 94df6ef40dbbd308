/* Stand-in for the maker's framework class com.calvodex.ads.fw.iamapps.onpremise.ad.ADAttributes: the framework's
 * list of directory attributes, table ADSIAMADAttributes. Only the member the program calls: adding a custom
 * attribute. */
package com.calvodex.ads.fw.iamapps.onpremise.ad;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

public class ADAttributes {

	/** Stores the attribute (ATTRIB_NAME, DISPLAY_NAME, OBJECT_TYPE, DATA_TYPE, DATA_HANDLER_TYPE, IS_CUSTOM, IS_MULTI_VALUED); its new ATTRIB_ID. */
	public Long addCustomAttribute(JSONObject attrDetails) throws Exception {
		Row row = new Row("ADSIAMADAttributes");
		row.set("ATTRIB_NAME", attrDetails.getString("ATTRIB_NAME"));
		row.set("DISPLAY_NAME", attrDetails.optString("DISPLAY_NAME", null));
		row.set("OBJECT_TYPE", Integer.valueOf(attrDetails.get("OBJECT_TYPE").toString()));
		row.set("DATA_TYPE", attrDetails.opt("DATA_TYPE"));
		row.set("DATA_HANDLER_TYPE", attrDetails.opt("DATA_HANDLER_TYPE"));
		row.set("IS_CUSTOM", Boolean.valueOf(attrDetails.optString("IS_CUSTOM", "true")));
		row.set("IS_MULTI_VALUED", attrDetails.optBoolean("IS_MULTI_VALUED"));
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
		return (Long) row.get("ATTRIB_ID");
	}
}
