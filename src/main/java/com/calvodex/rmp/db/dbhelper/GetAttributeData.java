/*
 * Builds attribute and Group Policy lookup data, as JSON or lists, from the attribute, GPO setting
 * and Azure attribute tables. Mask indices are stored globally as (objectType - 1) * 2048 plus a
 * per-type index, and most methods subtract that offset so each value is a position within its own
 * object type. getAttributeDetails and getGpoData translate display names through the
 * default-locale JsMessage bundle. Each method runs its own query and catches every exception,
 * returning whatever it had built so far, or null in getGPODetailsDObj.
 */
package com.calvodex.rmp.db.dbhelper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.gpo.constants.GpoMultiValue;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.constants.ObjectType;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAttributeData
{

    /**
     * Returns one array per object type from 1 to ObjectType.highValue, placed at position type -
     * 1. Each array holds localized display names at each attribute's local mask index; for
     * example, type 3 with ATTRIB_MASK_INDEX 4100 lands at 4100 - 2 * 2048 = 4.
     * JSONArray.put(index, value) pads gaps with null, so unused indices appear as nulls.
     */
    public static JSONArray getAttributeDetails()
    {
        JSONArray attributeInfo = new JSONArray();
        try
        {
            JsMessage rBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
            SelectQuery selectVerAndCur = new SelectQueryImpl(Table.getTable("RMPAttributeDetails"));
            // Joining ATTR_ID to ATTRIB_ID means only attributes with a row in both tables are
            // listed.
            Join join = new Join("RMPAttributeDetails", "ADSIAMADAttributes", new String[]
            {
                "ATTR_ID"
            }, new String[]
            {
                "ATTRIB_ID"
            }, Join.INNER_JOIN);
            selectVerAndCur.addJoin(join);
            selectVerAndCur.addSelectColumn(Column.getColumn("ADSIAMADAttributes", "*"));
            selectVerAndCur.addSelectColumn(Column.getColumn("RMPAttributeDetails", "*"));
            DataObject dobj = CommonUtil.getPersistence().get(selectVerAndCur);
            if (!dobj.isEmpty())
            {

                // When any row exists, an array is made for every type in range, even one without
                // rows, so outer positions match type - 1.
                for (int i = 1; i <= ObjectType.highValue; i++)
                {
                    JSONArray objectAttrs = new JSONArray();
                    Criteria criteria = new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"), "" + i, QueryConstants.EQUAL);
                    Iterator itr = dobj.getRows("RMPAttributeDetails", criteria);
                    while (itr.hasNext())
                    {
                        Row row = (Row) itr.next();
                        // The display name comes from the matching ADSIAMADAttributes row, looked
                        // up by ATTR_ID within the same result set.
                        Criteria adsIamcriteria = new Criteria(Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"), (Long) row.get("ATTR_ID"), QueryConstants.EQUAL);
                        Row adsIamRow = dobj.getRow("ADSIAMADAttributes", adsIamcriteria);
                        String displayName = (String) adsIamRow.get("DISPLAY_NAME");
                        objectAttrs.put((int) row.get("ATTRIB_MASK_INDEX") - (i - 1) * 2048, rBundle.getString(displayName));                  
                    }
                    // For object type 8, GPO settings go into the same array at SETTING_ID minus
                    // the same offset, so a setting replaces any attribute already at that local
                    // index.
                    if (i == 8)
                    {
                        DataObject gpoDobj = CommonUtil.getPersistence().get("GPOSettingDetails", (Criteria) null);
                        if(!gpoDobj.isEmpty())
                        {
                        Iterator gpoItr = gpoDobj.getRows("GPOSettingDetails");
                        while (gpoItr.hasNext())
                        {
                            Row gpoRow = (Row) gpoItr.next();
                            objectAttrs.put((int) gpoRow.get("SETTING_ID") - (i - 1) * 2048, rBundle.getString((String) gpoRow.get("DISPLAY_NAME")));
                        }
                        }
                    }
                    attributeInfo.put((i - 1), objectAttrs);
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return attributeInfo;
    }

    /**
     * Maps each Group Policy setting's local index, as a string, to an object of STATUS_ID to
     * localized STATUS_VALUE. Rows that share a setting are merged; for example, status ids 1 and
     * 2 for one setting give {"n":{"1":"…","2":"…"}}.
     */
    public static JSONObject getGpoData()
    {
        JSONObject gpoData = new JSONObject();
        try
        {
            JsMessage rBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
            SelectQuery selectGpo = new SelectQueryImpl(Table.getTable("RMPGPOSettingsData"));
            selectGpo.addSelectColumn(Column.getColumn("RMPGPOSettingsData", "*"));
            DataObject dataObj = CommonUtil.getPersistence().get(selectGpo);
            JSONObject gpoValue;
            if (!dataObj.isEmpty())
            {
                Iterator iter = dataObj.getRows("RMPGPOSettingsData");
                while (iter.hasNext())
                {
                    Row r = (Row) iter.next();
                    // The offset uses GroupPolicy's id, so the key is the setting's position
                    // within that type's block of 2048.
                    int setId = (int) r.get("SETTING_ID") - (int) (ObjectType.GroupPolicy.id - 1) * 2048;
                    String settingId = Integer.toString(setId);
                    // Reusing the existing object lets several status rows for one setting build
                    // up under one key; a repeated STATUS_ID keeps the last row's value.
                    if (gpoData.has(settingId))
                    {
                        gpoValue = gpoData.getJSONObject(settingId);
                    }
                    else
                    {
                        gpoValue = new JSONObject();
                    }
                    gpoValue.put(r.get("STATUS_ID").toString(), rBundle.getString((String) r.get("STATUS_VALUE")));
                    gpoData.put(settingId, gpoValue);
                }
            }
        }
        catch (Exception e)
        {
            LogWriter.gpo.severe("Exception caught at getGpoData: " + e);
        }
        return gpoData;
    }

    /**
     * Returns {"GPO_KEYS":{...},"GPO_VALUES":{...}}. Each is keyed by the setting's local index
     * and holds the raw GPO_MULTI_KEY or GPO_MULTI_VALUE string.
     */
    public static JSONObject getCustomGpo()
    {
        JSONObject customGPO = new JSONObject();
        JSONObject gpoKeys = new JSONObject();
        JSONObject gpoValues = new JSONObject();

        try
        {
            SelectQuery selectGpo = new SelectQueryImpl(Table.getTable("RMPMultiValueGpoData"));
            selectGpo.addSelectColumn(Column.getColumn("RMPMultiValueGpoData", "*"));
            DataObject dataObj = CommonUtil.getPersistence().get(selectGpo);
            if (!dataObj.isEmpty())
            {
                Iterator iter = dataObj.getRows("RMPMultiValueGpoData");
                while (iter.hasNext())
                {
                    Row row = (Row) iter.next();
                    int setId = (int) row.get("SETTING_ID") - (int) (ObjectType.GroupPolicy.id - 1) * 2048;
                    String settingId = Integer.toString(setId);
                    String keys = (String) row.get("GPO_MULTI_KEY");
                    String values = (String) row.get("GPO_MULTI_VALUE");
                    // Strings of two characters or fewer are left out, and a later row for the
                    // same setting replaces an earlier one.
                    if (keys.length() > 2)
                    {
                        gpoKeys.put(settingId, keys);
                    }
                    if (values.length() > 2)
                    {
                        gpoValues.put(settingId, values);
                    }
                }
            }
            // If the query fails before this point, the result is an empty object with neither
            // key.
            customGPO.put("GPO_KEYS", gpoKeys);
            customGPO.put("GPO_VALUES", gpoValues);
        }
        catch (Exception e)
        {
            LogWriter.gpo.severe("Exception caught at getGpoData: " + e);
        }
        return customGPO;
    }

    /**
     * Collects, without duplicates, the local mask indices of multi-valued attributes. It also
     * collects those of Group Policy settings that are multi-valued or whose policy name
     * GpoMultiValue maps to a nonzero id. Elements are boxed Integers in the order found.
     */
    public static ArrayList getMultiValueDetails()
    {
        ArrayList multiValue = new ArrayList();

        try
        {
            SelectQuery selectMultiVal = new SelectQueryImpl(Table.getTable("ADSIAMADAttributes"));
            Join multiValJoin = new Join("ADSIAMADAttributes", "RMPAttributeDetails", new String[]
            {
                "ATTRIB_ID"
            }, new String[]
            {
                "ATTR_ID"
            }, Join.INNER_JOIN);

            selectMultiVal.addJoin(multiValJoin);
            selectMultiVal.addSelectColumn(Column.getColumn("ADSIAMADAttributes", "*"));
            selectMultiVal.addSelectColumn(Column.getColumn("RMPAttributeDetails", "*"));
            DataObject multiValdob = CommonUtil.getPersistence().get(selectMultiVal);

            if (!multiValdob.isEmpty())
            {
                Iterator muliter = multiValdob.getRows("ADSIAMADAttributes");
                while (muliter.hasNext())
                {
                    Row multiRow = (Row) muliter.next();
                    if ((Boolean) multiRow.get("IS_MULTI_VALUED"))
                    {
                        Criteria crit = new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"), multiRow.get("ATTRIB_ID"), QueryConstants.EQUAL);
                        Row muRow = multiValdob.getRow("RMPAttributeDetails", crit);
                        // OBJECT_TYPE is parsed from its string form to work out this attribute's
                        // offset; for example, type 2 with mask 2060 gives 12.
                        int objtype = Integer.parseInt(multiRow.get("OBJECT_TYPE").toString());
                        int mask = (int) muRow.get("ATTRIB_MASK_INDEX") - (objtype - 1) * 2048;
                        // Attribute indices of 225 or more are skipped; the Group Policy entries
                        // below have no such bound.
                        if (!multiValue.contains(mask) && (mask < 225))
                        {
                            multiValue.add(mask);
                        }
                    }
                }
            }
            

            // The GPO table is read even when no attributes matched, and it uses the same
            // GroupPolicy offset as getGpoData.
            SelectQuery selMultiValGpo = new SelectQueryImpl(Table.getTable("GPOSettingDetails"));
            selMultiValGpo.addSelectColumn(Column.getColumn("GPOSettingDetails", "*"));
            DataObject multidob = CommonUtil.getPersistence().get(selMultiValGpo);
            if (!multidob.isEmpty())
            {
                Iterator mulGpoIter = multidob.getRows("GPOSettingDetails");
                while (mulGpoIter.hasNext())
                {
                    Row multiGpoRow = (Row) mulGpoIter.next();
                    int gpoMask = (int) multiGpoRow.get("SETTING_ID") - (int) (ObjectType.GroupPolicy.id - 1) * 2048;
                    if ((Boolean) multiGpoRow.get("IS_MULTIVALUE"))
                    {
                        if (!multiValue.contains(gpoMask))
                        {
                            multiValue.add(gpoMask);
                        }
                    }
                    // This check runs whether or not IS_MULTIVALUE is set, so a setting can
                    // qualify by its policy name alone.
                    int gpoId = GpoMultiValue.getType(multiGpoRow.get("POLICY_NAME").toString()).id;
                    if ((gpoId != 0) && !multiValue.contains(gpoMask))
                    {
                        multiValue.add(gpoMask);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Exception caught at multiValueDetails: "+e);
            
        }
        return multiValue;
    }

    /**
     * Returns every GPOSettingDetails row from the cached persistence, or null if the read fails,
     * so callers must handle null.
     */
    public static DataObject getGPODetailsDObj()
    {
        try
        {
            return CommonUtil.getCachedPersistence().get("GPOSettingDetails", (Criteria) null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Groups Azure attributes by OBJECT_TYPE into an array at position type - 1. Each element is a
     * one-key object mapping ATTRIBUTE_ID to DISPLAY_NAME, and skipped positions are padded with
     * null.
     */
    public static JSONArray getADAzureAttributeDetails()
    {
        JSONArray objects = new JSONArray();
        try
        {
            SelectQuery selectVerAndCur = new SelectQueryImpl(Table.getTable("AzureAttributes"));
            selectVerAndCur.addSelectColumn(Column.getColumn("AzureAttributes", "*"));
            DataObject dobj = CommonUtil.getPersistence().get(selectVerAndCur);
            Iterator iterator = dobj.getRows("AzureAttributes");
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                int objId = (int) row.get("OBJECT_TYPE")-1;
                // optJSONArray returns null for a missing or null slot, so the first row of a type
                // starts a new array. Later rows append to it, and the put writes the same array
                // back.
                JSONArray jsonArray = objects.optJSONArray(objId) != null ? objects.optJSONArray(objId) : new JSONArray();
                jsonArray.put(new JSONObject().put(row.get("ATTRIBUTE_ID").toString(),row.get("DISPLAY_NAME")));
                objects.put(objId, jsonArray);
            }           
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }     
            return objects;
    }
}
