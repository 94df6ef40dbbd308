/*
 * Admin endpoints for logon settings. Reading gathers the captcha, block-user and personalization
 * settings into one JSON object. Saving passes the captcha and block-user parts to their handlers
 * and merges the two results into one status. Both endpoints write the reply text directly through
 * CommonUtil.
 */
package com.calvodex.rmp.delegation;

import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.captcha.CaptchaHandler;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class LogonSettings extends DispatchAction {

	/**
	 * Obtained by name from java.util.logging, so it is the same instance any other class gets for
	 * "ADSLogger".
	 */
	public static Logger logger = Logger.getLogger("ADSLogger");

	public ActionForward getLogonSettings(ActionMapping actionmapping,
			ActionForm actionform, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			JSONObject logonSettings = new JSONObject();
			logonSettings.put("CAPTCHA_SETTINGS",CaptchaHandler.getLogonCaptchaSettings());
			logonSettings.put("BLOCKUSER_SETTINGS", AuthConfigHandler.getBlockUserSettings());
			logonSettings.put("OTHER_SETTINGS",PersonalizeHandler.getPersonalizeSettings(request));
			CommonUtil.setResponseText(response, logonSettings.toString());
		} catch (Exception e) {
			// A failure in any of the three lookups replaces the whole reply with this fixed error
			// key, so no partial settings are sent.
			CommonUtil.setResponseText(response, "{\"eSTATUS\":\"ads.admin.logonsettings.get.error\"}");
			logger.log(Level.INFO,"Exception while getting logon settings", e);
		}
		return  actionmapping.findForward(null);
	}

	public ActionForward updateLogonSettings(ActionMapping actionMapping,ActionForm actionForm, HttpServletRequest request,HttpServletResponse response) {
		try {
			// A missing parameter becomes "{}", which skips both updates and returns an empty
			// status object "{}".
			String logonDetails = (request.getParameter("logonDetails")!=null)?request.getParameter("logonDetails"):"{}";
			JSONObject logonSettings = new JSONObject(logonDetails);		
			JSONObject status = new JSONObject();
			if (logonSettings.length()!=0) {
				// getJSONObject throws when a key is absent. BLOCKUSER_SETTINGS is read only after
				// the captcha update has run, so a request without it keeps the captcha change but
				// gets no reply.
				JSONObject captchaResponse = CaptchaHandler.updateLogonCaptchaSettings(logonSettings.getJSONObject("CAPTCHA_SETTINGS"));
				JSONObject blockUserResponse = AuthConfigHandler.updateBlockUserSettings(logonSettings.getJSONObject("BLOCKUSER_SETTINGS"));
				// If both results have sSTATUS the reply is success, if neither has it the reply
				// is error, and if exactly one has it the reply is the warning key.
				if (captchaResponse.has("sSTATUS") && blockUserResponse.has("sSTATUS")){
					status.put("sSTATUS", "ads.admin.logonsettings.success");
				}else if (!captchaResponse.has("sSTATUS") && !blockUserResponse.has("sSTATUS")){
					status.put("eSTATUS", "ads.admin.logonsettings.error");
				} else{
					status.put("wSTATUS","ads.admin.logonsettings.warning");
				}
			}  
			CommonUtil.setResponseText(response, status.toString());
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while updating logon deatils", e);
		}
		return  actionMapping.findForward(null);
	}
}
