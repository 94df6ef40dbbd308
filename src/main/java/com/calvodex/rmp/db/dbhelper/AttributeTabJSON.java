/*
 * Answers GET requests with JSON listing attribute mask indices, grouped first by object type and
 * then by tab name. Every RMPAttributeDetails row joined to ADSIAMADAttributes is loaded once, and
 * that in-memory result is filtered per object type, so a single query serves all types. The body
 * has the shape {"d":[{"txt":type,"attr":[{"txt":tab,"attr":[masks]}]}]}.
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
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.constants.ObjectType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttributeTabJSON extends HttpServlet
{

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            resp.setContentType("text/html");
            JSONObject retval = new JSONObject();
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPAttributeDetails"));
            Join join1 = new Join("RMPAttributeDetails", "ADSIAMADAttributes", new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"), Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
            sQuery.addJoin(join1);
            sQuery.addSelectColumn(Column.getColumn(null, "*"));
            // The inner join drops attribute details that have no matching ADSIAMADAttributes row,
            // so only attributes present in both tables appear.
            DataObject dataobj = CommonUtil.getCachedPersistence().get(sQuery);
            JSONArray jar = new JSONArray();
            // With no rows at all, the response is just {"d":[]}.
            if (!dataobj.isEmpty())
            {
                // Object types are visited in enum declaration order, which fixes the order of
                // entries in "d"; Other is left out.
                for(ObjectType objectType : ObjectType.values())
                {
                    if(objectType != ObjectType.Other)
                    {
                    // LinkedHashMap keeps tabs in the order their first row is met. Each list
                    // keeps its mask indices in row order, duplicates included.
                    LinkedHashMap<String, ArrayList> hash = new LinkedHashMap<>();
                    JSONObject jobj = new JSONObject();
                    String objName = objectType.toString();
                    jobj.put("txt", objName);
                    // The filter compares the OBJECT_TYPE column with the type's id as a string.
                    // It runs against the rows already fetched, not as a new query.
                    Criteria objcrit = new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"), objectType.id.toString(), QueryConstants.EQUAL);
                    Iterator iterator = dataobj.getRows("RMPAttributeDetails", objcrit);
                    while (iterator.hasNext())
                    {
                        Row row = (Row) iterator.next();
                        String tabName = row.get("TAB_NAME").toString();
                        // Masks are emitted exactly as stored, without subtracting any per-type
                        // offset.
                        Integer mask = Integer.parseInt(row.get("ATTRIB_MASK_INDEX").toString());
                        if (!hash.containsKey(tabName))
                        {
                            hash.put(tabName, new ArrayList<>());
                        }
                        hash.get(tabName).add(mask);
                    }
                    JSONArray objatt = new JSONArray();

                    Set<String> keys = hash.keySet();
                    for (String k : keys)
                    {
                        JSONObject tab = new JSONObject();
                        JSONArray attarray = new JSONArray(hash.get(k));
                        tab.put("txt", k);
                        tab.put("attr", attarray);
                        objatt.put(tab);
                    }

                    jobj.put("attr", objatt);
                    jar.put(jobj);
                    }
                }
            }
            retval.put("d", jar);
            resp.getWriter().print(retval.toString());
        }
        catch (Exception ex)
        {
            Logger.getLogger("BackupSettings").log(Level.SEVERE, ex.getMessage());
            ex.printStackTrace();
        }

    }
}
