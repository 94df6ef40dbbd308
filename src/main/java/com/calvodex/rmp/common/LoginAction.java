/*
 * Servlet handling account actions chosen by the type request parameter: logout, password change
 * and a query for the default password. A SystemParams row named IS_DEFAULT_PASSWORD records
 * whether the default admin password is still in use. checkIsDefaultPassword creates it as true
 * when missing, changeAppPassword sets it false after an admin change, and getDefaultPassword
 * returns the default only while it is true. Responses are JSON written through
 * RMPCommonUtil.getResponseStream, except logout, which prints true.
 */
package com.calvodex.rmp.common;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAction extends HttpServlet
{
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        try{
            // A request without type makes getParameter return null, so equals throws and the
            // catch below only prints the trace. An unrecognised type writes no response.
            if(request.getParameter("type").equals("LOGOUT"))
            {
                HttpSession session = request.getSession();
                // Discards the session and its attributes; the client gets a plain true.
                session.invalidate();
                response.getWriter().print(true);
            }
            else if(request.getParameter("type").equals("CHANGE_PASS"))
            {
                changeAppPassword(request, response);
            }
            else if(request.getParameter("type").equals("GET_DEFAULT_PASSWORD"))
            {
                getDefaultPassword(request, response);
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,     IOException
    {
        // POST takes the same path as GET, so the type parameter may come from either.
        doGet(request, response);
    }

    /**
     * Returns the stored flag as text, first inserting it as true when no row exists; returns null
     * if anything fails.
     */
    public static String checkIsDefaultPassword()
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),"IS_DEFAULT_PASSWORD",QueryConstants.EQUAL,false);
            DataObject dataObject = CommonUtil.getPersistence().get("SystemParams",criteria);
            String isDefaultPassword = "";
            if(dataObject.isEmpty())
            {
                Row symParamRow = new Row("SystemParams");
                {
                    symParamRow.set("PARAM_NAME","IS_DEFAULT_PASSWORD");
                    symParamRow.set("PARAM_VALUE",true);
                }
                // The row is added to the empty result just fetched and then persisted, so the
                // next call finds it.
                dataObject.addRow(symParamRow);
                CommonUtil.getPersistence().add(dataObject);

                isDefaultPassword = "true";
            }
            else
            {
                Row row = dataObject.getFirstRow("SystemParams");
                // The cast assumes the column yields a String.
                String paramValue = (String)row.get("PARAM_VALUE");
                isDefaultPassword = paramValue;
            }
            return isDefaultPassword;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects a req parameter holding JSON with oldPwd and newPwd, and a session carrying
     * LOGIN_NAME and DOMAIN_NAME.
     */
    private void changeAppPassword(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException
    {
        JSONObject jsonObj=new JSONObject();
        HttpSession session = request.getSession();

        try
        {

            response.setContentType("application/json;charset=utf-8");
            JSONObject obj=new JSONObject(request.getParameter("req"));
            // Both password fields go through GeneralUtil.decodeJsonValues before they are read.
            GeneralUtil.decodeJsonValues(obj, Arrays.asList("oldPwd","newPwd"));
            AuthUtil.changePassword(session.getAttribute("LOGIN_NAME").toString(),"System", obj.get("oldPwd").toString(),obj.get("newPwd").toString(),session.getAttribute("DOMAIN_NAME").toString());
            // Only the admin login, compared ignoring case, clears the stored flag, and that flag
            // row must already exist.
            if(session.getAttribute("LOGIN_NAME").toString().equalsIgnoreCase("admin"))
            {
                Criteria criteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),"IS_DEFAULT_PASSWORD",QueryConstants.EQUAL,false);
                DataObject dataObject = CommonUtil.getPersistence().get("SystemParams",criteria);
                Row row = dataObject.getFirstRow("SystemParams");
                row.set("PARAM_VALUE",false);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
            jsonObj.put("isSuccess", "true");
            // The in-memory flag is cleared for any user whose change succeeds.
            AppData.isDefaultPassword="false";
            RMPAuditHandler.prepareSettingsAuditObject(session.getAttribute("LOGIN_NAME").toString(),49,"Default Account","Success", null);
            response.getWriter().print(RMPCommonUtil.getResponseStream(jsonObj));
            // The session is invalidated after the response is written, so the user must sign in
            // again with the new password.
            session.invalidate();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            jsonObj.put("isSuccess", "false");
            // Only a PasswordException's message reaches the client, matched by class name; any
            // other failure reports Unknown_Exception.
            if(e.getClass().getName().equals("com.adventnet.authentication.PasswordException"))
                jsonObj.put("errorMsg", e.getMessage());
            else
                jsonObj.put("errorMsg", "Unknown_Exception");
            // The failure is audited with the same action code as success, using the error text as
            // its status, and the session stays valid.
            RMPAuditHandler.prepareSettingsAuditObject(session.getAttribute("LOGIN_NAME").toString(),49,"Default Account",jsonObj.getString("errorMsg"), null);
            response.getWriter().print(RMPCommonUtil.getResponseStream(jsonObj));
        }
    }

    private void getDefaultPassword(HttpServletRequest request, HttpServletResponse response)  throws Exception
    {
        JSONObject jsonObj=new JSONObject();       
        try {

            Criteria criteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),"IS_DEFAULT_PASSWORD",QueryConstants.EQUAL);
            // Matches the flag row only while its value is true, so once the flag is cleared the
            // response is an empty JSON object.
            criteria=criteria.and(new Criteria(Column.getColumn("SystemParams","PARAM_VALUE"),true,QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("SystemParams",criteria);
            if(!dataObject.isEmpty())
            {
                jsonObj.put("password", "admin");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Written even after a query failure, in which case the client gets an empty object.
        response.getWriter().print(RMPCommonUtil.getResponseStream(jsonObj));
    }

}
