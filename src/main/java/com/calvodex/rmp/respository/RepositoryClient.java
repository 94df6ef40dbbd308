/*
 * Exposes repository operations as Struts dispatch actions, each reading a JSON request from the
 * "req" parameter and writing a JSON reply. Reads go through RepositoryUtil and changes go through
 * RepositoryServer. Each action returns null, which tells Struts the response is already written
 * and no forward follows. On any exception the action only logs the stack trace, so the client
 * gets an empty body.
 */
package com.calvodex.rmp.respository;

import com.calvodex.rmp.common.LogWriter;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class RepositoryClient extends DispatchAction {
	
	/**
	 * Unlike the add, update, delete and refresh actions, this one URL-decodes "req" as UTF-8
	 * before parsing it.
	 */
	public ActionForward getAllRepositories(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse resp) {
		JSONObject params = null;
		
		try {
			resp.setContentType("application/json;charset=utf-8");
			params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			JSONObject repositoryDetails = RepositoryUtil.getAllRepositories(params);
			resp.getWriter().print(repositoryDetails.toString());
		} catch (Exception ex) {
			LogWriter.general.severe("Exception in RepositoryClient.getAllRepositories : "+ LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getRepositoryDetails(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse resp) {
		JSONObject params = null;
		
		try {
			resp.setContentType("application/json;charset=utf-8");
			params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			// getLong throws if "repositoryId" is absent, so the catch block logs it and nothing
			// is written.
			Long repositoryId = params.getLong("repositoryId");
			JSONObject repositoryDetails = new JSONObject();
			
			// A request that names a type uses the three-argument lookup with false. Without a
			// type, the lookup goes by id alone.
			if (params.has("repositoryType")) {
				repositoryDetails = RepositoryUtil.getRepositoryDetails(repositoryId, params.getInt("repositoryType"), false);
			} else {
				repositoryDetails = RepositoryUtil.getRepositoryDetails(repositoryId);
			}
			resp.getWriter().print(repositoryDetails.toString());
		} catch (Exception ex) {
			LogWriter.general.severe("Exception in RepositoryClient.getRepositoryDetails : "+ LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward addRepository(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse resp) {
		JSONObject params = null;
		
		try {
			resp.setContentType("application/json;charset=utf-8");
			// This request is parsed as it arrives, with no URLDecoder step.
			params = new JSONObject(request.getParameter("req"));
			
			// The key may still carry an encoded plus sign, so each "%2B" becomes "+" before
			// storing. For example, "ab%2Bcd" becomes "ab+cd". The replacement is "\\+" because a
			// bare "+" has no special meaning in a Java replacement string either way.
			if(params != null && params.has("key")) {
				String key = params.getString("key").replaceAll("%2B", "\\+");
				params.put("key", key);
			}
			
			JSONObject status = RepositoryServer.addRepository(params);
			// The audit entry is recorded before the status is printed, and it takes the "name"
			// field of the request.
			RepositoryServer.addAuditEntry(50, params.get("name").toString(), status);
			resp.getWriter().print(status.toString());
		} catch(Exception ex) {
			LogWriter.general.severe("Exception in RepositoryClient.addRepository : "+LogWriter.getStackTrace(ex));
		}
		
		return null;
	}
	
	public ActionForward updateRepository(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse resp) {
		JSONObject params = null;
		
		try {
			resp.setContentType("application/json;charset=utf-8");
			params = new JSONObject(request.getParameter("req"));
			
			// Applies the same "%2B" to "+" key repair as addRepository.
			if(params != null && params.has("key")) {
				String key = params.getString("key").replaceAll("%2B", "\\+");
				params.put("key", key);
			}
			
			JSONObject status = RepositoryServer.updateRepository(params);
			resp.getWriter().print(status.toString());
		} catch(Exception ex) {
			LogWriter.general.severe("Exception in RepositoryClient.updateRepository : "+LogWriter.getStackTrace(ex));
		}
		
		return null;
	}
	
	public ActionForward deleteRepository(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse resp) {
		JSONObject params = null;
		
		try {
			resp.setContentType("application/json;charset=utf-8");
			params = new JSONObject(request.getParameter("req"));
			JSONObject status = RepositoryServer.deleteRepository(params);
			resp.getWriter().print(status.toString());
		} catch (Exception ex) {
			LogWriter.general.severe("Exception in RepositoryClient.deleteRepository : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward refreshRepository(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse resp) {
		JSONObject params = null;
		
		try {
			resp.setContentType("application/json;charset=utf-8");
			params = new JSONObject(request.getParameter("req"));
			JSONObject status = RepositoryServer.refreshRepository(params);
			resp.getWriter().print(status.toString());
		} catch (Exception ex) {
			LogWriter.general.severe("Exception in RepositoryClient.refreshRepository : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward isMetaRepository(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse resp) {
		JSONObject params = null;
		
		try {
			resp.setContentType("application/json;charset=utf-8");
			// Decodes the request like the other read actions.
			params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long repositoryId = params.getLong("repositoryId");
			// Replies as {"isMetaRepository": <boolean>}.
			JSONObject status = new JSONObject().put("isMetaRepository", RepositoryUtil.isMetaRepository(repositoryId));
			resp.getWriter().print(status.toString());
		} catch(Exception ex) {
			LogWriter.general.severe("Exception in RepositoryClient.isMetaRepository : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
}
