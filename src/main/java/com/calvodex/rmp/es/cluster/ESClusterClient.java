package com.calvodex.rmp.es.cluster;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * The node manager's pages: the configured nodes, a node's repository details, and the node
 * actions, which ESRequestHandler validates and runs. Each takes its JSON in the "req" parameter
 * and answers JSON.
 */
public class ESClusterClient extends DispatchAction {

	public ActionForward getConfiguredNodes(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) throws Exception {
		return answer(resp, ESClusterDetails.getConfiguredNodes(req(request), true));
	}

	/** The repository of the node NODE_NAME, or all repositories by id without one. */
	public ActionForward getESRepositories(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) throws Exception {
		JSONObject req = req(request);
		return answer(resp, req.has("NODE_NAME") ? ESClusterDetails.getESRepositories(req.getString("NODE_NAME"), true) : ESClusterDetails.getESRepositories(false, true));
	}

	public ActionForward validateRequest(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) throws Exception {
		return answer(resp, ESRequestHandler.validateRequest(req(request)));
	}

	private static JSONObject req(HttpServletRequest request) {
		String req = request.getParameter("req");
		// A missing "req" is an empty object, so handlers see no keys. Malformed JSON throws out
		// of the action.
		return req == null ? new JSONObject() : new JSONObject(req);
	}

	private static ActionForward answer(HttpServletResponse resp, Object json) throws Exception {
		// The charset has to be set before getWriter is called, or the writer does not encode in
		// UTF-8.
		resp.setContentType("application/json;charset=utf-8");
		resp.getWriter().print(json);
		// No forward: the JSON printed above is the whole response.
		return null;
	}
}
