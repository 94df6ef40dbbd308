/*
 * Struts DispatchAction with two handlers that write product settings from JumpToHandler to the
 * response as a sorted JSON array and return no forward. getADSProductDetails parses the "req"
 * parameter first, only as a validity check. getIntegratedProductsStatus also probes each
 * integrated product and adds an up or down SERVER_STATUS to it. Both handlers catch and print
 * exceptions, so the client can receive an empty body.
 */
package com.calvodex.rmp.jumpto;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.rmp.common.LogWriter;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class RMPJumpToAction extends DispatchAction
{

    /**
     * Called from JumpTo; writes the sorted ADS product settings as JSON.
     * @return always null
     */    
    public ActionForward getADSProductDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
    {
        try {
            // fails early if the "req" parameter is not valid JSON
            new JSONObject(request.getParameter("req"));
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();
            JSONArray productsList = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP(request));
            out.print(productsList.toString());
        }
        catch (Exception e) {
            LogWriter.general.severe("JumpTo getting ADSProduct details "+e);
            e.printStackTrace();
        }
        return null;
    }
    
    public ActionForward getIntegratedProductsStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONArray jsonArray = null;
        try {
            jsonArray=JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP(request));
            response.setContentType("application/json;charset=utf-8");
            String classStatus = null;
            // Only the presence of the IS_INTEGRATED key counts, not its value; for such an entry,
            // testConnection returning normally gives "up" and any exception gives "down".
            for (int ii=0;ii<jsonArray.length();ii++) {
                JSONObject obj = jsonArray.getJSONObject(ii);
                if(obj.has("IS_INTEGRATED")) {
                    try{
                        JumpToHandler.testConnection(obj, false);
                        classStatus = "up";
                    }
                    catch(Exception ex) {
                        classStatus = "down";
                    }
                    obj.put("SERVER_STATUS", classStatus);
                    // getString throws if TARGET is missing, which escapes the inner try, skips
                    // the write below and leaves the response body empty.
                    obj.put("TARGET", obj.getString("TARGET"));
                    jsonArray.put(ii, obj);
                }
            }
            // The whole array is written once after the loop, so a failure part way through sends
            // nothing.
            response.getWriter().print(jsonArray.toString());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

}
