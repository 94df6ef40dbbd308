/*
 * Caches Azure attribute definitions read once from the AzureAttributes table and answers three
 * kinds of lookup: by ID, by object type and internal name, and a per-type comma-separated list of
 * non-relational names. The static initializer fills all three maps before any method can run.
 * Only loadAttributes writes to the maps, so they stay fixed after class loading.
 */
package com.calvodex.rmp.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.azure.AzureConstants.AzureObjectType;
import com.calvodex.rmp.common.LogWriter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class AttributeManager
{
	/**
	 * Filled from every row; a repeated ATTRIBUTE_ID keeps the last row read.
	 */
	private static final Map<Integer, AzureAttribute> ID_VS_ATTR_OBJECT = new HashMap<Integer, AzureAttribute>();
	private static final Map<AzureObjectType, Map<String, AzureAttribute>> OBJECT_TYPE_VS_ATTR_OBJECT = new HashMap<>();
	private static final Map<AzureObjectType, String> REQUEST_ATTRS = new HashMap<>();

	static
	{
		loadAttributes();
	}

	/**
	 * Returns the attributes of one type in HashMap order, not table order; a type with no rows
	 * yields an empty array.
	 */
	public static AzureAttribute[] getAttributesByObjectType(AzureObjectType azureObjectType)
	{
		return OBJECT_TYPE_VS_ATTR_OBJECT.get(azureObjectType).values().toArray(new AzureAttribute[0]);
	}

	/**
	 * An unknown ID raises a checked exception, unlike getByName, which returns null.
	 */
	public static AzureAttribute getById(int attributeId)
			throws Exception
	{
		if (ID_VS_ATTR_OBJECT.containsKey(attributeId))
		{
			return ID_VS_ATTR_OBJECT.get(attributeId);
		}
		else
		{
			throw new Exception("Attribute with ID: " + attributeId + " not found !");
		}
	}

	public static AzureAttribute getByName(AzureObjectType azureObjectType, String attributeName)
	{
		Map<String, AzureAttribute> attributeMapByObjectType = OBJECT_TYPE_VS_ATTR_OBJECT.get(azureObjectType);

		// Returns null when the name is not defined for that type.
		return attributeMapByObjectType.getOrDefault(attributeName, null);
	}

	private static void loadAttributes()
	{
		try
		{
			for (AzureObjectType azureObjectType : AzureObjectType.getValues())
			{
				// Creating an empty map for each type first lets the row loop and the lookup
				// methods fetch a map without a null check, even for types with no attributes.
				OBJECT_TYPE_VS_ATTR_OBJECT.put(azureObjectType, new HashMap<>());
			}

			SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("AzureAttributes"));
			query.addSelectColumn(new Column("AzureAttributes", "*"));

			DataObject obj = CommonUtil.getPersistence().get(query);
			for (Iterator iterator = obj.getRows("AzureAttributes"); iterator.hasNext();)
			{
				Row customAttrRow = (Row) iterator.next();

				int attributeId = ((Integer) customAttrRow.get("ATTRIBUTE_ID")).intValue();
				int attributeType = ((Integer) customAttrRow.get("TYPE")).intValue();

				String attributeInternalName = (String) customAttrRow.get("INTERNAL_NAME");
				String attributeDisplayName = (String) customAttrRow.get("DISPLAY_NAME");
				boolean readOnly = (Boolean) customAttrRow.get("READ_ONLY");
				AzureObjectType objectType = AzureObjectType.parse(((Integer) customAttrRow.get("OBJECT_TYPE")).intValue());

				AzureAttribute azureAttribute = new AzureAttribute(attributeId, attributeInternalName, attributeDisplayName, attributeType, readOnly);

				ID_VS_ATTR_OBJECT.put(attributeId, azureAttribute);
				// Keyed by internal name within its type, so a later row with the same name and
				// type replaces the earlier one in this map.
				OBJECT_TYPE_VS_ATTR_OBJECT.get(objectType).put(attributeInternalName, azureAttribute);
			}

			// Build the comma-separated list of non-relational attribute names for each object type
			for (Entry<AzureObjectType, Map<String, AzureAttribute>> objectTypeMapEntry : OBJECT_TYPE_VS_ATTR_OBJECT.entrySet())
			{
				AzureObjectType azureObjectType = objectTypeMapEntry.getKey();
				StringBuilder requestString = new StringBuilder();
				Collection<AzureAttribute> attributesInternalNames = objectTypeMapEntry.getValue().values();

				for (AzureAttribute azureAttribute : attributesInternalNames)
				{
					if (azureAttribute.isRelational())
					{
						continue;
					}
					requestString.append(azureAttribute.getAttributeName());
					requestString.append(",");
				}
				if (requestString.length() > 0)
				{
					// Drops the trailing comma, so attributes a and b give "a,b," and then "a,b";
					// a type with only relational attributes, or none, keeps an empty string.
					requestString.deleteCharAt(requestString.length() - 1);
				}
				REQUEST_ATTRS.put(azureObjectType, requestString.toString());
			}
		}
		catch (Exception e)
		{
			// A failure leaves the maps holding whatever was loaded before it, and because the
			// error is only logged, class loading still succeeds.
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
		}
	}

	public static String getRequestAttributesString(AzureObjectType objectType)
	{
		return REQUEST_ATTRS.get(objectType);
	}
}
