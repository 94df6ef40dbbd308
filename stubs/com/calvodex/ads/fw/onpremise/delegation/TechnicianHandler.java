/* Stand-in for the maker's framework class com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler: the
 * product's technicians (logins of the AAA tables AaaUser, AaaLogin, AaaUserStatus) and the roles delegated to
 * them per domain, table ADSTechnicianDelegatedRoles (USER_ID, ROLE_ID, DOMAIN_NAME; the domain name
 * "ads.fw.delegation.all_domains" stands for every domain). */
package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianHandler {

	private static final String ROLES = "ADSTechnicianDelegatedRoles";

	private static Criteria byUser(String table, Long userId) {
		return new Criteria(Column.getColumn(table, "USER_ID"), userId, QueryConstants.EQUAL);
	}

	/** Every login of the product: USER_ID, LOGIN_ID, NAME, DOMAIN_NAME. */
	public static JSONArray getTechnicians() throws Exception {
		JSONArray technicians = new JSONArray();
		DataObject logins = CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
		for (Iterator<Row> it = logins.getRows("AaaLogin"); it.hasNext();) {
			Row row = it.next();
			JSONObject technician = new JSONObject();
			technician.put("USER_ID", row.get("USER_ID"));
			technician.put("LOGIN_ID", row.get("LOGIN_ID"));
			technician.put("NAME", row.get("NAME"));
			technician.put("DOMAIN_NAME", row.get("DOMAINNAME"));
			technicians.put(technician);
		}
		return technicians;
	}

	/**
	 * Creates the login LOGIN_NAME of DOMAIN_NAME, active, with ROLE_ID delegated for each of DELEGATED_DOMAINS;
	 * returns its USER_ID.
	 */
	public static Long createTechnician(JSONObject details) throws Exception {
		DataObject user = new WritableDataObject();
		Row userRow = new Row("AaaUser");
		userRow.set("FIRST_NAME", details.getString("LOGIN_NAME"));
		user.addRow(userRow);
		CommonUtil.getPersistence().add(user);
		Long userId = (Long) userRow.get("USER_ID");

		DataObject login = new WritableDataObject();
		Row loginRow = new Row("AaaLogin");
		loginRow.set("USER_ID", userId);
		loginRow.set("NAME", details.getString("LOGIN_NAME"));
		loginRow.set("DOMAINNAME", details.getString("DOMAIN_NAME"));
		login.addRow(loginRow);
		Row statusRow = new Row("AaaUserStatus");
		statusRow.set("USER_ID", userId);
		statusRow.set("STATUS", "ACTIVE");
		login.addRow(statusRow);
		CommonUtil.getPersistence().add(login);

		JSONArray domains = details.optJSONArray("DELEGATED_DOMAINS");
		if (domains != null && details.has("ROLE_ID")) {
			JSONArray roles = new JSONArray();
			for (int i = 0; i < domains.length(); i++) {
				JSONObject role = new JSONObject();
				role.put("ROLE_ID", details.getLong("ROLE_ID"));
				role.put("DOMAIN_NAME", domains.getString(i));
				roles.put(role);
			}
			JSONObject delegated = new JSONObject();
			delegated.put("DELEGATED_DOMAIN_ROLES", roles);
			delegateDomainRoles(userId, delegated);
		}
		return userId;
	}

	public static void deleteTechnician(Long userId) throws Exception {
		removeDelegatedRoles(userId);
		CommonUtil.getPersistence().delete(byUser("AaaUserStatus", userId));
		CommonUtil.getPersistence().delete(byUser("AaaLogin", userId));
		CommonUtil.getPersistence().delete(byUser("AaaUser", userId));
	}

	/** The roles delegated to the user: ROLE_ID and DOMAIN_NAME each. */
	public static JSONArray getDelegatedDomainRoles(Long userId) throws Exception {
		JSONArray roles = new JSONArray();
		DataObject rows = CommonUtil.getPersistence().get(ROLES, byUser(ROLES, userId));
		for (Iterator<Row> it = rows.getRows(ROLES); it.hasNext();) {
			Row row = it.next();
			JSONObject role = new JSONObject();
			role.put("ROLE_ID", row.get("ROLE_ID"));
			role.put("DOMAIN_NAME", row.get("DOMAIN_NAME"));
			roles.put(role);
		}
		return roles;
	}

	/** Adds the roles of DELEGATED_DOMAIN_ROLES ({ROLE_ID, DOMAIN_NAME} each) that the user does not hold yet. */
	public static void delegateDomainRoles(Long userId, JSONObject delegatedRoles) throws Exception {
		JSONArray roles = delegatedRoles.optJSONArray("DELEGATED_DOMAIN_ROLES");
		if (roles == null || roles.length() == 0) {
			return;
		}
		JSONArray held = getDelegatedDomainRoles(userId);
		DataObject added = new WritableDataObject();
		for (int i = 0; i < roles.length(); i++) {
			JSONObject role = roles.getJSONObject(i);
			long roleId = role.getLong("ROLE_ID");
			String domainName = role.getString("DOMAIN_NAME");
			boolean present = false;
			for (int j = 0; j < held.length() && !present; j++) {
				JSONObject h = held.getJSONObject(j);
				present = h.getLong("ROLE_ID") == roleId && domainName.equalsIgnoreCase(h.optString("DOMAIN_NAME"));
			}
			if (!present) {
				Row row = new Row(ROLES);
				row.set("USER_ID", userId);
				row.set("ROLE_ID", roleId);
				row.set("DOMAIN_NAME", domainName);
				added.addRow(row);
				JSONObject h = new JSONObject();
				h.put("ROLE_ID", roleId);
				h.put("DOMAIN_NAME", domainName);
				held.put(h);
			}
		}
		if (!added.isEmpty()) {
			CommonUtil.getPersistence().add(added);
		}
	}

	public static void removeDelegatedRoles(Long userId) throws Exception {
		CommonUtil.getPersistence().delete(byUser(ROLES, userId));
	}
}
