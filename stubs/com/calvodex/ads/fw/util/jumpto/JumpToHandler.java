/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.jumpto.JumpToHandler: the other
 * products of the suite that this install links to, from the ADSProductSettings table (PRODUCT_NAME,
 * DISPLAY_NAME, SERVER_NAME, PORT_NUMBER, PROTOCOL, IS_INTEGRATED, PASSWORD). Only the members the program
 * calls. */
package com.calvodex.ads.fw.util.jumpto;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class JumpToHandler {

	/** Each product's settings without its password, with TARGET, the address of its web console. */
	public static JSONArray getProductSettingsWOP(HttpServletRequest request) throws Exception {
		JSONArray products = new JSONArray();
		DataObject dataObject = CommonUtil.getPersistence().get("ADSProductSettings", (Criteria) null);
		Iterator rows = dataObject.getRows("ADSProductSettings");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject product = new JSONObject();
			for (Object column : row.getColumns()) {
				Object value = row.get(column.toString());
				if (!"PASSWORD".equalsIgnoreCase(column.toString()) && value != null) {
					product.put(column.toString(), value);
				}
			}
			if (!Boolean.TRUE.equals(row.get("IS_INTEGRATED"))) {
				product.remove("IS_INTEGRATED");
			}
			product.put("TARGET", row.get("PROTOCOL") + "://" + row.get("SERVER_NAME") + ":" + row.get("PORT_NUMBER"));
			products.put(product);
		}
		return products;
	}

	/** Throws when the product's web console does not answer; with checkCredentials, also when it refuses. */
	public static void testConnection(JSONObject product, boolean checkCredentials) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(product.getString("TARGET")).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			int status = connection.getResponseCode();
			if (checkCredentials && (status == 401 || status == 403)) {
				throw new Exception("ads.jumpto.authentication_failed");
			}
		} finally {
			connection.disconnect();
		}
	}
}
