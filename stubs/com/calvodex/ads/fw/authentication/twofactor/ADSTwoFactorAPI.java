/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAPI: the
 * framework's two-factor requests. Only the member the program calls: the list of technicians for the two-factor
 * settings page, written to the response as JSON. */
package com.calvodex.ads.fw.authentication.twofactor;

import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ADSTwoFactorAPI {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private static final ADSTwoFactorAPI INSTANCE = new ADSTwoFactorAPI();

	public static ADSTwoFactorAPI getInstance() {
		return INSTANCE;
	}

	public String getTechniciansConfig(HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();
		try {
			result.put("TECHNICIANS", TechnicianHandler.getTechnicians());
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "ADSTwoFactorAPI.getTechniciansConfig", e);
			result.put("eSTATUS", "ads.admin.logon_settings.save_failed");
		}
		CommonUtil.setResponseJSON(response, result.toString());
		return null;
	}
}
