/* Stand-in for the maker's framework class com.calvodex.ads.fw.captcha.CaptchaUtil: the logon-page captcha
 * settings. They are kept as JSON in the product parameter LOGON_CAPTCHA_SETTINGS (IS_ENABLED, MAX_INVALID_LOGIN,
 * TIME_TO_RESET in minutes; off until saved); other captcha parameters are product parameters of their own. */
package com.calvodex.ads.fw.captcha;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CaptchaUtil {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	static final String SETTINGS_PARAM = "LOGON_CAPTCHA_SETTINGS";

	public static JSONObject getLogonCaptchaSettings() {
		JSONObject settings = new JSONObject();
		settings.put("IS_ENABLED", false);
		settings.put("MAX_INVALID_LOGIN", 3);
		settings.put("TIME_TO_RESET", 30);
		String saved = CommonUtil.getProductParamValue(SETTINGS_PARAM);
		if (saved != null) {
			try {
				JSONObject json = new JSONObject(saved);
				for (String key : json.keySet()) {
					settings.put(key, json.get(key));
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "CaptchaUtil: unreadable " + SETTINGS_PARAM, e);
			}
		}
		return settings;
	}

	public static String getCaptchaParam(String paramName) {
		return CommonUtil.getProductParamValue(paramName);
	}
}
