/*
 * Checks a directory user's password by running a directory lookup with that user's own
 * credentials, and collects a product login's stored rows. getAccountDO first resolves the login
 * and user ids through a case-insensitive name and domain match. It then fetches the first row of
 * each table by those ids and merges them into one data object. escape keeps login names from
 * changing the meaning of the directory filter.
 */
package com.calvodex.rmp.admin.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.Properties;

/**
 * Looks up and checks the technicians who sign in.
 */
public class RMPAuthHandler {

	/**
	 * Checks the directory user's password against the domain controller (through the native
	 * directory layer, bound as that user): "success", else the directory's message key.
	 */
	public static String authenticateUser(String serverName, String domainName, String loginName, String password) {
		try {
			// A fresh Properties receives the configured settings, so the per-call values below go
			// into this copy rather than into the object the domain lookup returned.
			Properties domainDetails = new Properties();
			Properties configured = RMPDomainHandler.getDomainDetailsByName(domainName);
			if (configured != null) {
				domainDetails.putAll(configured);
			}
			// Caller values override configured ones; a null argument makes Properties.put throw,
			// which ends in the generic failure key.
			domainDetails.put("DOMAIN_NAME", domainName);
			domainDetails.put("SERVER_NAME", serverName);
			domainDetails.put("USER_NAME", loginName);
			domainDetails.put("PASSWORD", password);
			// For a login of a*(b the filter value becomes a\2a\28b, so the login is matched as
			// literal text.
			String filter = "(&(objectClass=user)(sAMAccountName=" + escape(loginName) + "))";
			// An empty result set is answered as an invalid user or password.
			if (ADSNativeHandler.executeADQuery(domainDetails, new String[] {"sAMAccountName"}, filter, null).isEmpty()) {
				return "ads.domain_confg.native.failure.invalid_user_pwd";
			}
			return "success";
		} catch (ADSADException e) {
			LogWriter.general.info("RMPAuthHandler.authenticateUser " + loginName + "@" + domainName + ": " + e.getExceptionMsg());
			// Directory errors pass their own message key back to the caller.
			return e.getExceptionMsg();
		} catch (Exception e) {
			LogWriter.general.severe("RMPAuthHandler.authenticateUser " + LogWriter.getStackTrace(e));
			return "ads.domain_confg.native.failure.some_authentication_problem";
		}
	}

	/** The user id of the login; -1 when there is none. */
	public static Long getUserId(String loginName, String domainName) throws Exception {
		return AuthUtil.getUserId(loginName, domainName);
	}

	/**
	 * The login's rows: AaaLogin, AaaUserStatus and its AaaAccount of the service; empty when the
	 * login does not exist.
	 */
	public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception {
		DataObject account = new WritableDataObject();
		Long[] ids = getLoginIds(loginName, domainName);
		// Null means there is no such login, so an empty data object comes back.
		if (ids == null) {
			return account;
		}
		add(account, CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), ids[0], QueryConstants.EQUAL)), "AaaLogin");
		// ids[1] is the USER_ID, because status rows are keyed by user rather than by login.
		add(account, CommonUtil.getPersistence().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), ids[1], QueryConstants.EQUAL)), "AaaUserStatus");
		DataObject service = CommonUtil.getPersistence().get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL));
		// An unknown service name leaves the account row out, so the result can hold a login with
		// no account.
		if (!service.isEmpty()) {
			Criteria criteria = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), ids[0], QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaAccount", "SERVICE_ID"), service.getFirstRow("AaaService").get("SERVICE_ID"), QueryConstants.EQUAL));
			add(account, CommonUtil.getPersistence().get("AaaAccount", criteria), "AaaAccount");
		}
		return account;
	}

	private static void add(DataObject target, DataObject source, String table) throws Exception {
		// Only the first row of the table is copied; an empty source adds nothing.
		if (!source.isEmpty()) {
			target.addRow(source.getFirstRow(table));
		}
	}

	/** Escapes a value for an LDAP filter (RFC 4515). */
	private static String escape(String value) {
		StringBuilder escaped = new StringBuilder();
		// Each of the five special characters becomes a backslash and two hex digits; all other
		// characters pass unchanged.
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': escaped.append("\\5c"); break;
			case '*': escaped.append("\\2a"); break;
			case '(': escaped.append("\\28"); break;
			case ')': escaped.append("\\29"); break;
			case '\0': escaped.append("\\00"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/** LOGIN_ID and USER_ID of the login of the domain (names compared without case); null when none. */
	private static Long[] getLoginIds(String loginName, String domainName) throws Exception {
		// The trailing false makes the match ignore case, so Admin and admin find the same row.
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
		DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
		if (dataObject.isEmpty()) {
			return null;
		}
		// When several rows match, only the first is used.
		Row row = dataObject.getFirstRow("AaaLogin");
		return new Long[] {(Long) row.get("LOGIN_ID"), (Long) row.get("USER_ID")};
	}
}
