package com.calvodex.rmp.admin;

import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;

import org.json.JSONObject;

/**
 * The product's server settings: the mail server that its notifications go through.
 */
public class ServerSettings {

	/**
	 * The mail server settings (ADSMailSettings); once a mail server is set they also hold
	 * ADMIN_MAIL_ID, the address the product's notices go to (TO_ADDRESS, else FROM_ADDRESS).
	 * The settings are the product's, the same for every technician, so loginId may be null.
	 */
	public static JSONObject getMailerSettings(Long loginId) {
		JSONObject settings = MailHandler.getMailSettings();
		if (MailHandler.isMailConfigured()) {
			// TO_ADDRESS is preferred over FROM_ADDRESS. Blank values count as unset, and with
			// neither, ADMIN_MAIL_ID is left out.
			String adminMailId = settings.optString("TO_ADDRESS", "").trim();
			if (adminMailId.isEmpty()) {
				adminMailId = settings.optString("FROM_ADDRESS", "").trim();
			}
			if (!adminMailId.isEmpty()) {
				settings.put("ADMIN_MAIL_ID", adminMailId);
			}
		}
		return settings;
	}

	/**
	 * Records (SystemParams IS_MAILSERVER_CONFIGURED) that a mail server is set, the first time one
	 * is; true when this call recorded it. isSynced tells that the settings came from the
	 * integrated product; it is only logged.
	 */
	public static boolean checkIfMailServerIsConfiguredForFirstTime(boolean isSynced) {
		try {
			// Returns false when no server is set yet or the flag is already recorded, so only the
			// first call after a server is set returns true.
			if (!MailHandler.isMailConfigured() || Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_MAILSERVER_CONFIGURED"))) {
				return false;
			}
			GeneralUtil.setSystemParamsValue("IS_MAILSERVER_CONFIGURED", true);
			LogWriter.general.info("ServerSettings: the mail server is configured" + (isSynced ? " (synced)" : ""));
			return true;
		} catch (Exception e) {
			LogWriter.general.severe("ServerSettings.checkIfMailServerIsConfiguredForFirstTime " + LogWriter.getStackTrace(e));
		}
		// On failure this returns false, and the flag may not have been recorded.
		return false;
	}
}
