package com.calvodex.rmp.rollback;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.SubscriptionModel;
import com.calvodex.rmp.recovery.RecoveryInitiator;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet of the AD rollback pages. The "action" of the req parameter lists the rollbacks of domain "d", creates one
 * (the changes its "filter" selects since the backup it names, counted at once), reviews the objects of one
 * ("requestId") or the changes of one object, or starts one. A started rollback prints its operation id, whose
 * results GetResult reads; one the licence refuses prints {"status":-1}.
 */
public class Rollback extends HttpServlet {

	/**
	 * Any failure is only logged below and nothing is written, so the client then gets an empty
	 * body.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		try {
			JSONObject reqParams = new JSONObject(req.getParameter("req"));
			long domainId = reqParams.getLong("d");
			String loginName = (String) req.getSession().getAttribute("LOGIN_NAME");
			Object result = null;
			// An action not matched leaves result null, which prints as "null".
			switch (reqParams.getString("action")) {
			case "list":
				Criteria criteria = RollbackUtil.getDefaultRollbackInfoCriteria().and(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
				result = new JSONArray((List) RollbackUtil.getRollbackInfo(criteria, 0, 0));
				break;
			case "create":
				// The filter is kept as the rollback's workflow data once the count has put the backups it spans in it.
				JSONObject filter = reqParams.getJSONObject("filter").put("domain", domainId);
				// The operation row is made first; its id is what the count and the workflow row
				// below are tied to.
				long operationId = RollbackUtil.createOperationInfoEntity(domainId, DateUtil.getClientDate(reqParams.get("rollbackTo").toString()), loginName);
				RollbackUtil.getDataCount(domainId, new OperationInfo(domainId, OperationType.Rollback, loginName, StatusId.InitiatingBackup.value, operationId), filter);
				Row row = new Row("RMPWorkflowDetails");
				row.set("OPERATION_ID", operationId);
				row.set("DATA", filter.toString());
				DataObject dobj = new WritableDataObject();
				dobj.addRow(row);
				CommonUtil.getPersistence().add(dobj);
				result = operationId;
				break;
			case "review":
				result = RollbackUtil.getReviewData(domainId, reqParams.getLong("requestId"), reqParams.getInt("page"), reqParams.getInt("pageSize"));
				break;
			case "changes":
				result = RollbackUtil.getRollbackChanges(domainId, reqParams.getString("objId"), reqParams.getInt("objType"), reqParams.getJSONArray("changes"),
						reqParams.optJSONArray("attribs"), reqParams.optBoolean("isDeleted"));
				break;
			case "start":
				// Only starting is checked against the licence; listing, creating and reviewing
				// run without it.
				if (!SubscriptionModel.checkSubscription(FunctionalityModel.Rollback)) {
					result = new JSONObject().put("status", -1);
					break;
				}
				JSONArray data = RollbackUtil.getRollbackData(domainId, reqParams.getLong("requestId"), 0, 0, JSONArrayUtil.jsonArrayToArrayList(reqParams.optJSONArray("deselected")),
						reqParams.optJSONObject("partial", new JSONObject()), null);
				// The id starts as -1; the result is read from this same object after
				// StartRecovery has worked on it.
				OperationInfo rollbackInfo = new OperationInfo(domainId, OperationType.Rollback, loginName, StatusId.InitiatingRestore.value, -1L);
				new RecoveryInitiator(domainId, "rollback", data, rollbackInfo, null).StartRecovery();
				result = rollbackInfo.operationId;
				break;
			}
			// The content type has to be set before getWriter for its charset to apply to the
			// writer.
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(result);
		} catch (Exception e) {
			LogWriter.recovery.severe("Rollback.doGet " + e + LogWriter.getStackTrace(e));
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		// A POST is handled exactly as a GET, with its "req" parameter read the same way.
		doGet(req, resp);
	}
}
