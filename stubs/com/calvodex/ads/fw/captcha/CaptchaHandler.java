/* Stand-in for the maker's framework class com.calvodex.ads.fw.captcha.CaptchaHandler: reads and saves the
 * logon-page captcha settings that CaptchaUtil serves. */
package com.calvodex.ads.fw.captcha;

import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

public class CaptchaHandler {

	public static JSONObject getLogonCaptchaSettings() {
		return CaptchaUtil.getLogonCaptchaSettings();
	}

	/** Saves IS_ENABLED, MAX_INVALID_LOGIN and TIME_TO_RESET; the reply carries sSTATUS on success, eSTATUS otherwise. */
	public static JSONObject updateLogonCaptchaSettings(JSONObject settings) {
		JSONObject status = new JSONObject();
		JSONObject saved = CaptchaUtil.getLogonCaptchaSettings();
		try {
			saved.put("IS_ENABLED", settings.getBoolean("IS_ENABLED"));
			if (settings.has("MAX_INVALID_LOGIN")) {
				saved.put("MAX_INVALID_LOGIN", settings.getInt("MAX_INVALID_LOGIN"));
			}
			if (settings.has("TIME_TO_RESET")) {
				saved.put("TIME_TO_RESET", settings.getInt("TIME_TO_RESET"));
			}
			CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), CaptchaUtil.SETTINGS_PARAM, saved.toString());
			status.put("sSTATUS", "ads.admin.logonsettings.success");
		} catch (Exception e) {
			status.put("eSTATUS", "ads.admin.logonsettings.error");
		}
		return status;
	}
}
