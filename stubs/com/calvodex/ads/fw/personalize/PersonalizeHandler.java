/* Stand-in for the maker's product framework class com.calvodex.ads.fw.personalize.PersonalizeHandler: the
 * signed-in technician's date, time and zone settings, from the product's RMPPersonalizeDetails table. Only
 * the members the program calls. */
package com.calvodex.ads.fw.personalize;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PersonalizeHandler {

	/** DATE_FORMAT, TIME_FORMAT and TIME_ZONE of the session's user; the server's defaults where none is saved. */
	public static JSONObject getDateTimeFormat(HttpServletRequest request) throws Exception {
		JSONObject format = new JSONObject();
		format.put("DATE_FORMAT", "yyyy/MM/dd");
		format.put("TIME_FORMAT", "HH:mm");
		format.put("TIME_ZONE", TimeZone.getDefault().getID());
		Object userId = CommonUtil.getUserDetails((Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID")).get("USER_ID");
		if (userId != null) {
			DataObject dataObject = CommonUtil.getPersistence().get("RMPPersonalizeDetails", new Criteria(Column.getColumn("RMPPersonalizeDetails", "USER_ID"), userId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPPersonalizeDetails");
				for (String key : new String[] {"DATE_FORMAT", "TIME_FORMAT", "TIME_ZONE"}) {
					if (row.get(key) != null) {
						format.put(key, row.get(key));
					}
				}
			}
		}
		return format;
	}

	public static JSONObject getPersonalizeSettings(HttpServletRequest request) throws Exception {
		return getDateTimeFormat(request);
	}
}
