/*
 * Turns message descriptions into localized text from the current RmpResourceBundle: a JSON
 * array's first element is the key and the rest are arguments, with nested arrays resolved first.
 * For example ["a.key", 5, ["b.key"]] resolves b.key, then formats a.key with the arguments "5"
 * and that text. formI18NJSONArray builds such arrays from its arguments.
 */
package com.calvodex.rmp.util;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;

import org.json.JSONArray;

public class ResourceBundleUtil{
    public static RmpResourceBundle getResourceBundle(){
        return ResourceBundleMgr.getInstance().getBundle();
    }

    public static String parseI18NKey(String msg){
        if(msg == null)
            return null;
        return getResourceBundle().handleGetObject(msg).toString();
    }

    public static String parseI18NJSONArray(Object msg)
    {
        try {

            if (msg == null) {
                return null;
            }
            // A value whose text is not a JSON array fails to parse and yields "" after logging,
            // while null passes through as null.
            return parseI18NJSONArray(new JSONArray(msg.toString()));
        }
        catch(Exception e){
            LogWriter.general.severe(LogWriter.getStackTrace(e));
            return "";
        }
    }

    public static String parseI18NJSONArray(JSONArray msg){
        try{
            RmpResourceBundle resourceBundle = getResourceBundle();
            if(msg == null)
                return null;
               int arrayLength = msg.length();
            if(arrayLength <= 0)
                return "";
            String key = msg.getString(0);
            // With only a key, the plain bundle text is returned and no formatting is applied.
            if(arrayLength == 1)
                return resourceBundle.handleGetObject(key).toString();
            String[] args = new String[arrayLength - 1];
            for(int i = 1; i < arrayLength; i++)
            {
                if(msg.get(i) instanceof JSONArray)
                    args[i-1] = parseI18NJSONArray((JSONArray)msg.get(i));
                else
                    args[i-1] = msg.get(i).toString();
            }
            return resourceBundle.handleGetObject(key, args);
        }catch (Exception e){
            LogWriter.general.severe(LogWriter.getStackTrace(e));
        }
        return "";
    }

    public static JSONArray formI18NJSONArray(Object... msg){
        if(msg.length == 0)
            return null;
        // A single JSONArray argument is returned as the same instance, so wrapping an existing
        // description does not nest it.
        if(msg.length == 1 && msg[0] instanceof JSONArray)
            return (JSONArray)msg[0];
        JSONArray jsonArray = new JSONArray();
        for(Object eachElement : msg)
        {
            jsonArray.put(eachElement);
        }
        return jsonArray;
    }
}
