/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.domain.ADSDomainHandler: the
 * configured domains, from the ADSDomainConfiguration table. Only the members the program calls. */
package com.calvodex.ads.fw.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSDomainHandler {

	/** Every domain's ADSDomainConfiguration columns. */
	public static JSONArray getAllDomainDetails() throws Exception {
		JSONArray domains = new JSONArray();
		Iterator rows = CommonUtil.getPersistence().get("ADSDomainConfiguration", (Criteria) null).getRows("ADSDomainConfiguration");
		while (rows.hasNext()) {
			domains.put(toJSON((Row) rows.next()));
		}
		return domains;
	}

	/** The domain's ADSDomainConfiguration columns; empty when there is no such domain. */
	public static JSONObject getDomainDetailsFromID(Long domainId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("ADSDomainConfiguration", new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		return dataObject.isEmpty() ? new JSONObject() : toJSON(dataObject.getFirstRow("ADSDomainConfiguration"));
	}

	private static JSONObject toJSON(Row row) {
		JSONObject json = new JSONObject();
		for (Object name : row.getColumns()) {
			String column = (String) name;
			if (row.get(column) != null) {
				json.put(column, row.get(column));
			}
		}
		return json;
	}
}
