package com.calvodex.rmp.settings.customattributes;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.CustomAttributeStatus;
import com.calvodex.rmp.settings.AttributeHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Adds one custom attribute chosen by the user (ldapName, displayName, dataType as data handler
 * type, associatedObject as object type id, isMultivalued) to the attributes the AD backup keeps,
 * through the same path as the attributes loaded from the schema.
 */
public class ConfigureCustomAttributes {

	/** {"d": CustomAttributeStatus id} */
	public static JSONObject addCustomAttributes(JSONObject data) {
		JSONObject result = new JSONObject();
		try {
			String ldapName = data.getString("ldapName");
			int objectType = data.getInt("associatedObject");
			// An attribute already kept for this object type is reported as existing and not added
			// again.
			if (exists(ldapName, objectType)) {
				result.put("d", CustomAttributeStatus.AlreadyExists.statusId);
				return result;
			}
			Properties attribute = new Properties();
			// Each value is a one-element list, in the shape AttributeHandler gets for attributes
			// loaded from the schema.
			attribute.put("lDAPDisplayName", new ArrayList<>(Arrays.asList(ldapName)));
			attribute.put("Name", new ArrayList<>(Arrays.asList(data.optString("displayName", ldapName))));
			// isMultivalued true gives "FALSE". When the key is absent, "TRUE" is sent.
			attribute.put("isSingleValued", new ArrayList<>(Arrays.asList(String.valueOf(!data.optBoolean("isMultivalued")).toUpperCase())));
			attribute.put("oMSyntax", new ArrayList<>(Arrays.asList(String.valueOf(getSyntax(data.getInt("dataType"))))));
			ArrayList<Properties> attributes = new ArrayList<>();
			attributes.add(attribute);
			AttributeHandler.addAttributesToTables(attributes, objectType);
			// Looks the attribute up again to report whether it was actually stored: NotFound when
			// the handler added no row.
			result.put("d", exists(ldapName, objectType) ? CustomAttributeStatus.Added.statusId : CustomAttributeStatus.NotFound.statusId);
		} catch (Exception e) {
			LogWriter.general.severe("ConfigureCustomAttributes.addCustomAttributes " + e);
		}
		// After an exception the result has no "d" key.
		return result;
	}

	private static boolean exists(String ldapName, int objectType) throws Exception {
		// OBJECT_TYPE is compared as a string.
		Criteria criteria = new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"), String.valueOf(objectType), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSIAMADAttributes", "ATTRIB_NAME"), ldapName, QueryConstants.EQUAL, false));
		DataObject dobj = CommonUtil.getPersistence().get("ADSIAMADAttributes", criteria);
		return !dobj.isEmpty();
	}

	/** The AD oMSyntax that AttributeDataType maps to this data handler type. */
	private static int getSyntax(int dataHandlerType) {
		switch (dataHandlerType) {
			case 6:
				return 1;
			case 7:
				return 2;
			case 8:
				return 4;
			case 10:
				return 65;
			default:
				// Any data handler type not listed, including unknown ones, maps to 64.
				return 64;
		}
	}
}
