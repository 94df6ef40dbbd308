/*
 * Struts dispatch action that returns the LHS menu model for a tab as JSON: it reads TAB from the
 * URL-encoded JSON parameter req, passes it with the session's LOGIN_ID to RMPTabHandler.getLHS
 * and prints the result.
 */
package com.calvodex.rmp.common;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class TabElement extends DispatchAction{

        public ActionForward getLHSMenu(ActionMapping mapping, ActionForm actionForm, HttpServletRequest servletRequest, HttpServletResponse servletResponse) 
	{
		try {
				HttpSession session = servletRequest.getSession();
                                // When no LOGIN_ID is stored in the session, null is passed on to
                                // getLHS.
                                Long userId = (Long)session.getAttribute("LOGIN_ID");
				JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(servletRequest.getParameter("req"),"utf-8"));
				String tabName = inputJSONObject.getString("TAB");
				JSONObject dataModel = RMPTabHandler.getLHS(userId, tabName);
				servletResponse.setContentType("application/json;charset=utf-8");
				servletResponse.getWriter().print(dataModel);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// The JSON has already been written, so no forward is returned; on an exception the
		// response stays empty.
		return null;
	}
}
