/* Stand-in for the maker's product framework class com.calvodex.ads.fw.mail.MailAction: sends a mail through
 * the mail server of the product's settings (MailHandler). Only the members the program calls. */
package com.calvodex.ads.fw.mail;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;

public class MailAction {

	/** SUBJECT, MESSAGE, TO_ADDRESSES (comma separated; the settings' TO_ADDRESS when absent), PRIORITY and
	 * ENABLE_HTML_FORMAT. Throws when no mail server is set or the server refuses the mail. */
	public static void sendMail(JSONObject mail) throws Exception {
		JSONObject settings = MailHandler.getMailSettings();
		if (settings.optString("SERVER_NAME").trim().isEmpty()) {
			throw new Exception("ads.mail.server_not_configured");
		}
		String security = MailHandler.getConnectionSecurity().optString(settings.optString("CONNECTION_SECURITY_ID"), "NONE");
		Properties props = new Properties();
		props.put("mail.smtp.host", settings.getString("SERVER_NAME"));
		props.put("mail.smtp.port", settings.optString("PORT", "25"));
		props.put("mail.smtp.ssl.enable", String.valueOf("SSL".equals(security)));
		props.put("mail.smtp.starttls.enable", String.valueOf("TLS".equals(security)));
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "60000");
		final String user = settings.optString("USER_NAME", "");
		final String password = settings.optString("PASSWORD", "");
		Authenticator authenticator = null;
		if (!user.isEmpty()) {
			props.put("mail.smtp.auth", "true");
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			};
		}
		MimeMessage message = new MimeMessage(Session.getInstance(props, authenticator));
		message.setFrom(new InternetAddress(settings.optString("FROM_ADDRESS", user)));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.optString("TO_ADDRESSES", settings.optString("TO_ADDRESS", ""))));
		message.setSubject(mail.optString("SUBJECT", ""), "UTF-8");
		if (mail.has("PRIORITY")) {
			message.setHeader("X-Priority", String.valueOf(mail.get("PRIORITY")));
		}
		if (mail.optBoolean("ENABLE_HTML_FORMAT", false)) {
			message.setContent(mail.optString("MESSAGE", ""), "text/html;charset=UTF-8");
		} else {
			message.setText(mail.optString("MESSAGE", ""), "UTF-8");
		}
		Transport.send(message);
	}
}
