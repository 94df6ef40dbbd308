/* Stand-in for the maker's product framework class com.calvodex.ads.fw.ha.HAHandler: the product's high
 * availability pair, kept as JSON (IS_ENABLED, MASTER_SERVER_NAME, SLAVE_SERVER_NAME, PUBLIC_IP,
 * VIRTUAL_HOST_NAME) in the product parameter HA_SETTINGS. Only the members the program calls. */
package com.calvodex.ads.fw.ha;

import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

public class HAHandler {

	/** The product's HA settings; empty when none are set. */
	public static JSONObject getSettings(String productName) {
		String settings = CommonUtil.getProductParamValue("HA_SETTINGS");
		return settings == null ? new JSONObject() : new JSONObject(settings);
	}

	public static boolean isHAEnabled() {
		return getSettings(CommonUtil.getProductName()).optBoolean("IS_ENABLED", false);
	}
}
