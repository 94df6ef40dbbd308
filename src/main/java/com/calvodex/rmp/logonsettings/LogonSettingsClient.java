/*
 * Struts DispatchAction whose getLogonSettings writes a JSON object with a "tabs" array, each
 * entry holding a tab id, a localized tab name and a display URL, then returns no forward. The
 * array holds one entry, for smart card settings.
 */
package com.calvodex.rmp.logonsettings;

import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogonSettingsClient extends DispatchAction 
{
    /**
     * method Called from client to get Logon settings
     * @return always null
     */    
    public ActionForward getLogonSettings(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try 
        {
            JSONObject outObj = new JSONObject();
            JSONArray tabsArray = new JSONArray();
            JSONObject insideInnerJson;

            // Tab names come from the current resource bundle, so the label follows its locale
            // while TAB_ID and URL stay fixed keys.
            RmpResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
            // The three arrays are parallel and indexed together; the loop is bounded by tabIds,
            // so a shorter tabNames or displayURLs throws ArrayIndexOutOfBoundsException.
            String[] tabIds = {"smartcardsettings"};
            String[] tabNames = {resourceBundle.getString("ads.admin.logon_settings.smartcard_settings")};
            String[] displayURLs = {"delegation.logonsettings.smartcardsettings"};

            for(int i=0;i<tabIds.length;i++) {
                insideInnerJson = new JSONObject();
                String tabId = tabIds[i];
                insideInnerJson.put("TAB_ID",tabId);
                insideInnerJson.put("TAB_NAME",tabNames[i]);
                insideInnerJson.put("URL",displayURLs[i]);
                tabsArray.put(insideInnerJson);
            }
            outObj.put("tabs",tabsArray);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(outObj.toString());
            writer.close();
        } 
        catch(Exception e)
        {
            // Any failure is only printed; if it happens before the write, the response body stays
            // empty.
            e.printStackTrace();
        }
        return null;
    }
}
