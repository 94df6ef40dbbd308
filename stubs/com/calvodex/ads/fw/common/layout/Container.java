/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.layout.Container: a dashboard
 * container, from the ADSLayoutContainers table. Only the members the program calls. */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

public class Container {

	/** The container's columns (CONTAINER_ID, CONTAINER_NAME, WIDTH ...); empty when there is no such container. */
	public JSONObject getDataModel(Long containerId) throws Exception {
		JSONObject model = new JSONObject();
		DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutContainers", new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL));
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("ADSLayoutContainers");
			for (Object name : row.getColumns()) {
				String column = (String) name;
				if (row.get(column) != null) {
					model.put(column, row.get(column));
				}
			}
		}
		return model;
	}
}
