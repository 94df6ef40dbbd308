/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.util.CommonUtil: the same services
 * as com.calvodex.ads.fw.util.CommonUtil, to which it hands on. Only the members the program calls. */
package com.calvodex.ads.fw.common.util;

import com.adventnet.persistence.Persistence;

import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

/**
 * Each method passes its arguments unchanged to the same-named method of
 * com.calvodex.ads.fw.util.CommonUtil and returns what that gives.
 */
public class CommonUtil {

	public static Persistence getPersistence(boolean... flags) {
		return com.calvodex.ads.fw.util.CommonUtil.getPersistence(flags);
	}

	public static Persistence getPersistenceLite() {
		return com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite();
	}

	public static Long getProductId() {
		return com.calvodex.ads.fw.util.CommonUtil.getProductId();
	}

	public static String getProductParamValue(String paramName) {
		return com.calvodex.ads.fw.util.CommonUtil.getProductParamValue(paramName);
	}

	public static void setProductParamValue(String productId, String paramName, String paramValue) {
		com.calvodex.ads.fw.util.CommonUtil.setProductParamValue(productId, paramName, paramValue);
	}

	public static Properties getProductDetails() {
		return com.calvodex.ads.fw.util.CommonUtil.getProductDetails();
	}

	public static void setResponseJSON(HttpServletResponse response, String json) {
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, json);
	}
}
