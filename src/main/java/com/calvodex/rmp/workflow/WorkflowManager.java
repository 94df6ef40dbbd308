package com.calvodex.rmp.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Reads what a workflow stored for an operation (RMPWorkflowDetails).
 */
public class WorkflowManager {

	/**
	 * The DATA (a JSON text: the filter and the backups of a rollback) stored for the operation.
	 * @throws Exception when the operation has no workflow details
	 */
	public static Object getData(long operationId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("RMPWorkflowDetails", "OPERATION_ID"), operationId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("RMPWorkflowDetails", criteria);
		// A missing row is an error, not a null, so a caller never takes an operation without
		// details for one with empty DATA.
		if (dataObject.isEmpty()) {
			throw new Exception("No workflow details for the operation " + operationId);
		}
		// If several rows match, only the first row's DATA is returned.
		return dataObject.getFirstRow("RMPWorkflowDetails").get("DATA");
	}
}
