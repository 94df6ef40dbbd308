package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.RMPDomainNativeImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adding and editing a domain's connection: its credentials checked against the domain, and the
 * domain controllers found with them.
 */
public class AddDomainServ {

	/**
	 * The DCs of the domain (lower-cased names) as the domain reports them, asked through dcName
	 * with the given credentials, or with the stored ones when userName is null. Empty when the
	 * domain cannot be reached.
	 */
	public static JSONArray getAllDcsUsingCred(String domainName, String userDomain, String userName, String password, String dcName) {
		JSONArray dcs = new JSONArray();
		try {
			Properties prop = null;
			// Stored settings are looked up only when no user name is given. Given credentials
			// always go into fresh properties, and so do the defaults for a domain that is not
			// stored.
			if (userName == null) {
				prop = RMPDomainHandler.getDomainDetailsByName(domainName);
			}
			if (prop == null) {
				prop = new Properties();
				prop.put("DOMAIN_NAME", domainName);
				if (userName != null) {
					// A bare user name gets the domain prefix: userDomain "corp" and userName
					// "admin" give "corp\admin". A name already holding "@" or "\" is used as
					// given.
					prop.put("USER_DISTINGUISHED_NAME", userDomain != null && !userName.contains("@") && !userName.contains("\\") ? userDomain + "\\" + userName : userName);
					prop.put("PASSWORD", password);
				}
			}
			// A given dcName limits the query to that single DC.
			if (dcName != null) {
				ArrayList<String> dcList = new ArrayList<>();
				dcList.add(dcName);
				prop.put("DOMAIN_CONTROLLER_LIST", dcList);
			}
			Properties details = new RMPDomainNativeImpl().getDomainDetails(prop);
			List list = (List) details.get("DOMAIN_CONTROLLER_LIST");
			// A missing controller list throws here and is caught, so the caller gets an empty
			// array.
			for (Object dc : list) {
				Properties dcProp = (Properties) dc;
				if ("success".equals(dcProp.get("MESSAGE"))) {
					dcs.put(dcProp.get("DOMAIN_CONTROLLER_NAME").toString().toLowerCase());
				}
			}
		} catch (Exception e) {
			LogWriter.general.info(String.format("AddDomainServ.getAllDcsUsingCred %s %s", domainName, e.getMessage()));
		}
		return dcs;
	}

	/**
	 * The stored settings of the domain with the credentials entered ("admin", "pwd") in place of the
	 * stored ones. The domain is named by "domain", or by "domainId"/"d".
	 */
	public static Properties getDomainDetailsInfo(JSONObject credentialDetails) {
		Properties prop = null;
		if (credentialDetails.has("domain")) {
			prop = RMPDomainHandler.getDomainDetailsByName(credentialDetails.getString("domain"));
		} else if (credentialDetails.has("domainId") || credentialDetails.has("d")) {
			// When both keys are present, "domainId" wins over "d".
			prop = RMPDomainHandler.getDomainDetailsById(credentialDetails.has("domainId") ? credentialDetails.getLong("domainId") : credentialDetails.getLong("d"));
		}
		// If the domain is not stored, only a given "domain" name is set. A failed lookup by id
		// leaves no DOMAIN_NAME.
		if (prop == null) {
			prop = new Properties();
			if (credentialDetails.has("domain")) {
				prop.put("DOMAIN_NAME", credentialDetails.getString("domain"));
			}
		}
		// getString throws when "admin" or "pwd" is missing. Nothing here catches it.
		prop.put("USER_DISTINGUISHED_NAME", credentialDetails.getString("admin"));
		prop.put("PASSWORD", credentialDetails.getString("pwd"));
		prop.put("IGNORE_ADMIN_CRED", false);
		return prop;
	}

	/** Checks the credentials against the domain and stores them; "success" or the error met. */
	public static String editDomain(Properties prop, List dcList) {
		try {
			// With a null or empty list, any DOMAIN_CONTROLLER_LIST already in prop is kept. A
			// given list is copied before it is put in.
			if (dcList != null && !dcList.isEmpty()) {
				prop.put("DOMAIN_CONTROLLER_LIST", new ArrayList(dcList));
			}
			RMPDomainHandler.updateDomain(prop);
			return "success";
		} catch (Exception e) {
			LogWriter.general.info(String.format("AddDomainServ.editDomain %s %s", prop.get("DOMAIN_NAME"), e.getMessage()));
			// Callers always get a non-null string, even when the exception has no message.
			return e.getMessage() == null ? "unknown_error" : e.getMessage();
		}
	}

	/**
	 * A successful edit still fails when no DC of the domain answered (each DC's MESSAGE in
	 * ADSDCConfiguration): the first DC's error is given then.
	 */
	public static String getErrorMessage(String domainId, String errorMessage) {
		// Only a "success" edit is checked against the DC rows. Any other result passes through
		// unchanged.
		if (errorMessage == null || !errorMessage.equals("success")) {
			return errorMessage == null ? "unknown_error" : errorMessage;
		}
		try {
			DataObject dobj = CommonUtil.getPersistence().get("ADSDCConfiguration",
					new Criteria(Column.getColumn("ADSDCConfiguration", "DOMAIN_ID"), Long.valueOf(domainId), QueryConstants.EQUAL));
			String firstError = null;
			Iterator rows = dobj.getRows("ADSDCConfiguration");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Object message = row.get("MESSAGE");
				// One DC with a null or "success" message is enough for the whole domain to
				// succeed.
				if (message == null || "success".equals(message)) {
					return "success";
				}
				if (firstError == null) {
					firstError = message.toString();
				}
			}
			// With no DC rows at all, the result is "success".
			return firstError == null ? "success" : firstError;
		} catch (Exception e) {
			LogWriter.general.severe(String.format("AddDomainServ.getErrorMessage %s %s", domainId, e));
		}
		// Reached only after an exception, such as a non-numeric domainId. errorMessage is
		// "success" here.
		return errorMessage;
	}
}
