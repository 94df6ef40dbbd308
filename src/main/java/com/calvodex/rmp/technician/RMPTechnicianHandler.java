/*
 * Keeps the product's technician records in persistence tables. Individual logins are created,
 * changed, listed, enabled and deleted through the framework's TechnicianHandler, with this
 * class's own tenant roles and sign-in type stored beside them. Directory groups can be made
 * technicians too: their roles live in the group role table, and each login made for a group
 * member is linked to its group, so that group edits, disabling and deletion reach those logins. A
 * per-domain table of synced users and groups feeds the pickers and turns memberOf DNs into group
 * GUIDs. Session attributes (domainVsRoles, userRoles, allDomainsDelegated) answer authorization
 * questions, and dashboard layouts and a sync event are kept in step with each technician.
 */
package com.calvodex.rmp.technician;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.dbsync.PublisherImpl;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.RoleIds;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.db.dbhelper.DomainTablesUtil;
import com.calvodex.rmp.settings.PersonalizeSettingsConfiguration;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's technicians: the logins that may use it (AaaLogin, through the framework's
 * TechnicianHandler), the roles they hold per domain (ADSTechnicianDelegatedRoles) and per
 * Microsoft 365 tenant (RMPO365TechDelegatedRoles: USER_ID, ROLE_ID, TENANT_NAME), how they sign
 * in (RMPUserVsType: USER_ID, AUTHENTICATION_TYPE), and the directory groups made technicians
 * (RMPGroupBasedDelegation: GROUP_ID, DOMAIN_ID, OBJECT_GUID, OBJECT_NAME, IS_ENABLED) with their
 * roles (RMPTechnicianDelegatedRoles: GROUP_ID, ROLE_ID, DOMAIN_NAME or TENANT_NAME) and the logins
 * their members got (LoginIdVsRMPgroupMapping: LOGIN_ID, GROUP_ID, OBJECT_GUID). The users and
 * groups a domain offers are synced into RMPADTechnicianInfo_&lt;domainId&gt; (OBJECT_GUID,
 * OBJECT_NAME, OBJECT_DN, OBJECT_TYPE).
 */
public class RMPTechnicianHandler {

	/**
	 * Key meaning every domain. It is stored as a domain name in role rows and is looked up in the
	 * session's domainVsRoles after the exact domain name fails.
	 */
	public static final String ALL_DOMAINS = "ads.fw.delegation.all_domains";
	public static final String ALL_TENANTS = "rmp.delegation.all_tenants";
	/** Where the role of a technician without delegated domains or tenants is kept. */
	private static final String NO_DOMAINS = "rmp.delegation.no_domains";
	/**
	 * Tenant name written by addTenantDelegatedRole when no tenant is given, so each technician
	 * made by createTechnician has at least one tenant role row.
	 */
	private static final String NO_TENANTS = "rmp.delegation.no_tenants";
	/**
	 * Domain name of logins that sign in with the product's own password. It also sets
	 * IS_PRODUCT_USER when publishing and locates the built-in admin.
	 */
	public static final String LOCAL_DOMAIN = "RecoveryManager Plus Authentication";
	/**
	 * Rows of USER_ID, ROLE_ID and TENANT_NAME. They are replaced as a whole per user by
	 * removeTenantRoles followed by delegateTenantRoles.
	 */
	private static final String TENANT_ROLES = "RMPO365TechDelegatedRoles";
	private static final String GROUPS = "RMPGroupBasedDelegation";
	/**
	 * Each row carries either DOMAIN_NAME or TENANT_NAME, never both; setGroupRoles writes them
	 * that way and getGroupRoles tells the two kinds apart by it.
	 */
	private static final String GROUP_ROLES = "RMPTechnicianDelegatedRoles";
	/**
	 * Links each login made for a group member to that group. It is read to tag technicians with
	 * GROUP_ID and to carry group changes down to member logins.
	 */
	private static final String GROUP_LOGINS = "LoginIdVsRMPgroupMapping";
	/**
	 * Service whose account and password a local technician gets through addAccount and
	 * createTechnician.
	 */
	private static final String SERVICE_NAME = "System";

	// ---------------------------------------------------------------- directory objects

	/** Makes the table the domain's users and groups are synced into. */
	public static void addTechnicianSyncObjects(Long domainId) {
		// Needs to run before addSyncObjects stores anything for the domain, since that method
		// writes into RMPADTechnicianInfo_<domainId>.
		DomainTablesUtil.createDomainTechnicianTable(domainId);
	}

	/**
	 * Syncs the domain's users and groups into its technician table, on a thread of its own; a
	 * refresh of the domain that is still running is not started again.
	 */
	public static void refreshTechnicians(Properties domainDetails) {
		// The instance obtained for these domain details carries the lock that shows whether a
		// refresh of the domain is running.
		final RMPTechnicianImpl domain = RMPTechnicianImpl.getCollectionManager().getInstance(domainDetails);
		// Checked on the caller's thread, so a repeated request returns at once without starting
		// another thread.
		if (domain.lock.isLocked()) {
			LogWriter.general.info("RMPTechnicianHandler.refreshTechnicians: a refresh of " + domainDetails.get("DOMAIN_NAME") + " is running");
			return;
		}
		// Both users and groups are synced, and the domain instance is handed to the sync handler
		// along with them.
		final RMPTechnicianSyncHandler syncHandler = new RMPTechnicianSyncHandler(domainDetails, new String[] {"user", "group"}, true, domain);
		Thread thread = new Thread(() -> {
			// lockCheck and the lockRelease in finally bracket the whole sync, so the lock is
			// given back even when run throws and a later refresh can start.
			domain.lockCheck();
			try {
				syncHandler.run();
			} catch (Exception e) {
				LogWriter.general.severe("RMPTechnicianHandler.refreshTechnicians " + LogWriter.getStackTrace(e));
			} finally {
				domain.lockRelease();
			}
		}, "TechnicianRefresh-" + domainDetails.get("DOMAIN_ID"));
		thread.start();
	}

	/** Stores (or updates) one synced user or group of the domain. */
	public static void addSyncObjects(Properties object, String objectType, Long domainId) {
		String table = "RMPADTechnicianInfo_" + domainId;
		try {
			// The GUID is the key of this upsert: the same directory object synced twice updates
			// its row instead of adding a second one.
			String guid = BackupUtil.getGuid(object, "objectGUID").toString();
			String dn = BackupUtil.getString(object, "distinguishedName");
			// Groups are named by cn and users by sAMAccountName. When that attribute is missing,
			// name is used instead.
			String name = "group".equalsIgnoreCase(objectType) ? BackupUtil.getString(object, "cn") : BackupUtil.getString(object, "sAMAccountName");
			if (name == null) {
				name = BackupUtil.getString(object, "name");
			}
			DataObject existing = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "OBJECT_GUID"), guid, QueryConstants.EQUAL));
			Row row = existing.isEmpty() ? new Row(table) : existing.getFirstRow(table);
			row.set("OBJECT_GUID", guid);
			row.set("OBJECT_NAME", name);
			row.set("OBJECT_DN", dn);
			// OBJECT_TYPE holds the mask value of the parsed type, which is what getObjectCount
			// and getObjectDetails filter on.
			row.set("OBJECT_TYPE", ObjectType.parse(objectType).maskValue);
			// A new object is added through a fresh data object. A known one is changed inside the
			// fetched data object, so its existing row is updated.
			if (existing.isEmpty()) {
				DataObject dataObject = new WritableDataObject();
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			} else {
				existing.updateRow(row);
				CommonUtil.getPersistence().update(existing);
			}
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.addSyncObjects " + LogWriter.getStackTrace(e));
		}
	}

	/** How many synced objects of the type (a mask; null for all) match the name search; -1 on error. */
	public static int getObjectCount(Long domainId, Long objectType, String searchText) {
		String table = "RMPADTechnicianInfo_" + domainId;
		// The criteria are built up step by step: type only, search only, both ANDed, or neither.
		// With neither, null is passed and getTableCount counts every row.
		Criteria criteria = null;
		if (objectType != null) {
			criteria = new Criteria(Column.getColumn(table, "OBJECT_TYPE"), objectType, QueryConstants.EQUAL);
		}
		if (searchText != null && !searchText.isEmpty()) {
			// The trailing false makes the name match case-insensitive, as in the other CONTAINS
			// searches here.
			Criteria search = new Criteria(Column.getColumn(table, "OBJECT_NAME"), searchText, QueryConstants.CONTAINS, false);
			criteria = criteria == null ? search : criteria.and(search);
		}
		return getTableCount(table, criteria);
	}

	/**
	 * A page of the synced objects of the given types (masks), limited to the GUIDs when any are
	 * given: {users: [{OBJECT_GUID, OBJECT_NAME, OU_NAME, OBJECT_TYPE}], count}.
	 */
	public static JSONObject getObjectDetails(Long domainId, JSONArray guids, int rangeStart, int limit, ArrayList<Long> objectTypes, String searchText) {
		String table = "RMPADTechnicianInfo_" + domainId;
		JSONObject result = new JSONObject();
		JSONArray users = new JSONArray();
		try {
			// Each entry of objectTypes is a mask value as written by addSyncObjects. The GUID and
			// name filters below are ANDed onto this type filter.
			Criteria criteria = new Criteria(Column.getColumn(table, "OBJECT_TYPE"), objectTypes.toArray(), QueryConstants.IN);
			if (guids != null && guids.length() > 0) {
				criteria = criteria.and(new Criteria(Column.getColumn(table, "OBJECT_GUID"), toStrings(guids), QueryConstants.IN));
			}
			if (searchText != null && !searchText.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn(table, "OBJECT_NAME"), searchText, QueryConstants.CONTAINS, false));
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(table));
			query.addSelectColumn(Column.getColumn(table, "*"));
			query.setCriteria(criteria);
			// Sorting by OBJECT_NAME before the range is applied makes consecutive calls return
			// consecutive pages in name order.
			query.addSortColumn(new SortColumn(Column.getColumn(table, "OBJECT_NAME"), true));
			query.setRange(new Range(rangeStart, limit));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			for (Row row : rows(dataObject, table)) {
				JSONObject user = new JSONObject();
				user.put("OBJECT_GUID", row.get("OBJECT_GUID"));
				user.put("OBJECT_NAME", row.get("OBJECT_NAME"));
				user.put("OBJECT_TYPE", row.get("OBJECT_TYPE"));
				// The OU shown is the canonical name of the DN's parent container. A row without a
				// DN shows an empty OU.
				user.put("OU_NAME", row.get("OBJECT_DN") == null ? "" : LdapUtil.getParentCanonical(row.get("OBJECT_DN").toString()));
				users.put(user);
			}
			// The count reuses the criteria without the range, so it is the total for paging, not
			// the page size. getTableCount's -1 on error becomes 0.
			result.put("count", Math.max(getTableCount(table, criteria), 0));
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.getObjectDetails " + LogWriter.getStackTrace(e));
			// On failure the users gathered so far are still returned, with count 0.
			result.put("count", 0);
		}
		result.put("users", users);
		return result;
	}

	/** The GUIDs of the domain's objects with these ids (CURRENTINFO_ID, as the links hold them). */
	public static JSONArray getObjectGUIDsWithUVHvalues(JSONArray currentInfoIds, Long domainId) {
		String table = "RMPObjCurrentInfo_" + domainId;
		JSONArray guids = new JSONArray();
		if (currentInfoIds == null || currentInfoIds.length() == 0) {
			return guids;
		}
		try {
			// The JSON ids are copied into an array because the IN criteria take an Object array.
			Object[] ids = new Object[currentInfoIds.length()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = currentInfoIds.get(i);
			}
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "CURRENTINFO_ID"), ids, QueryConstants.IN));
			for (Row row : rows(dataObject, table)) {
				// Ids without a row add nothing, so the result can be shorter than the input and
				// need not follow its order.
				guids.put(row.get("OBJECT_GUID").toString());
			}
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.getObjectGUIDsWithUVHvalues " + LogWriter.getStackTrace(e));
		}
		return guids;
	}

	/** The synced group's row (OBJECT_GUID, OBJECT_NAME, OBJECT_DN, OBJECT_TYPE); empty when unknown. */
	public static JSONObject getGroupDetailsFromDB(Long domainId, String guid) {
		String table = "RMPADTechnicianInfo_" + domainId;
		JSONObject group = new JSONObject();
		try {
			// The GUID is matched without case, so a GUID given in either case finds the row.
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "OBJECT_GUID"), guid, QueryConstants.EQUAL, false));
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(table);
				// Only these four columns are copied, whatever else the row may hold.
				for (String column : new String[] {"OBJECT_GUID", "OBJECT_NAME", "OBJECT_DN", "OBJECT_TYPE"}) {
					group.put(column, row.get(column));
				}
			}
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.getGroupDetailsFromDB " + LogWriter.getStackTrace(e));
		}
		return group;
	}

	/** A page of the tenant's mailboxes (limited to the GUIDs when given): {users, count}. */
	public static JSONObject getO365UserDetails(Long accountId, JSONArray guids, int rangeStart, int limit, String searchText) {
		JSONObject result = new JSONObject();
		JSONArray users = new JSONArray();
		try {
			// Mailboxes are scoped to the O365 account id; the GUID and display-name filters
			// narrow that set further.
			Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			if (guids != null && guids.length() > 0) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "GUID"), toStrings(guids), QueryConstants.IN));
			}
			if (searchText != null && !searchText.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), searchText, QueryConstants.CONTAINS, false));
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), true));
			query.setRange(new Range(rangeStart, limit));
			for (Row row : rows(CommonUtil.getPersistence().get(query), "RMPO365Mailboxes")) {
				JSONObject user = new JSONObject();
				user.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
				// EMAIL is filled from the primary SMTP address column.
				user.put("EMAIL", row.get("PRIMARY_SMTP_ADDRESS"));
				user.put("GUID", row.get("GUID"));
				users.put(user);
			}
			// As in getObjectDetails, the total ignores the range, and -1 from an error is turned
			// into 0.
			result.put("count", Math.max(getTableCount("RMPO365Mailboxes", criteria), 0));
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.getO365UserDetails " + LogWriter.getStackTrace(e));
			result.put("count", 0);
		}
		result.put("users", users);
		return result;
	}

	/** The number of rows of the table matching the criteria (all with null); -1 on error. */
	public static int getTableCount(String tableName, Criteria criteria) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			// Counts by loading the matching rows and taking their number; an empty result is 0.
			// The -1 below is kept apart for errors, so getObjectDetails can clamp it and
			// getDefaultRoleId never prefers a role whose count failed.
			return dataObject.isEmpty() ? 0 : dataObject.size(tableName);
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.getTableCount " + tableName + " " + LogWriter.getStackTrace(e));
		}
		return -1;
	}

	// ---------------------------------------------------------------- user technicians

	/**
	 * The technicians that match the filter (searchCriteria: part of the name; domainFilter: a
	 * domain name, or "All"): USER_ID, LOGIN_ID, NAME, DOMAIN_NAME, STATUS, AUTHENTICATION_TYPE,
	 * OBJECT_TYPE "user", and GROUP_ID when the login came through a group.
	 */
	public static JSONArray getTechnicians(JSONObject filter) throws Exception {
		// The group links are read once, so each technician in the loop costs no extra query for
		// them.
		Map<Long, Long> loginGroups = getLoginGroups();
		JSONArray technicians = new JSONArray();
		// The framework returns every technician, and the filter is applied in memory by matches.
		JSONArray all = TechnicianHandler.getTechnicians();
		for (int i = 0; i < all.length(); i++) {
			JSONObject technician = all.getJSONObject(i);
			if (!matches(filter, technician.optString("NAME"), technician.optString("DOMAIN_NAME"))) {
				continue;
			}
			Long userId = technician.getLong("USER_ID");
			Long loginId = technician.getLong("LOGIN_ID");
			// Status and sign-in type are read per technician, one query each, and only for
			// technicians that passed the filter.
			technician.put("STATUS", getStatus(userId));
			technician.put("AUTHENTICATION_TYPE", getTechnicianType(userId));
			technician.put("OBJECT_TYPE", "user");
			// Logins absent from the group link table stay without GROUP_ID, which
			// getDirectUserTechnicians and getMappedTechniciansWithGroups depend on.
			if (loginGroups.containsKey(loginId)) {
				technician.put("GROUP_ID", loginGroups.get(loginId));
			}
			technicians.put(technician);
		}
		return technicians;
	}

	/** The technicians of the list whose login is their own, not a group's. */
	public static JSONArray getDirectUserTechnicians(JSONArray technicians) {
		JSONArray direct = new JSONArray();
		for (int i = 0; i < technicians.length(); i++) {
			// Only the presence of GROUP_ID counts, as getTechnicians sets it.
			if (!technicians.getJSONObject(i).has("GROUP_ID")) {
				direct.put(technicians.getJSONObject(i));
			}
		}
		return direct;
	}

	/** The technician of the list with the user id, with its DELEGATED_DOMAIN_ROLES; null when none. */
	public static JSONObject getTechnicianDetails(JSONArray technicians, Long userId) throws Exception {
		for (int i = 0; i < technicians.length(); i++) {
			JSONObject technician = technicians.getJSONObject(i);
			// optLong gives 0 when USER_ID is missing, so such entries match no positive id. The
			// match is enriched in place, so the caller's array sees the new keys.
			if (userId.equals(technician.optLong("USER_ID"))) {
				technician.put("DELEGATED_DOMAIN_ROLES", TechnicianHandler.getDelegatedDomainRoles(userId));
				technician.put("AUTHENTICATION_TYPE", getTechnicianType(userId));
				return technician;
			}
		}
		return null;
	}

	/**
	 * Makes a technician of LOGIN_NAME in the domain (details: LOGIN_NAME, PASSWORD for a local
	 * one, AUTHENTICATION_TYPE, DELEGATED_DOMAINS, DELEGATED_TENANTS), with the role for every
	 * delegated domain and tenant (under the no-domain and no-tenant placeholders when there are
	 * none). The status: id, loginName, isSuccess, userId or errMsg.
	 */
	public static JSONObject createTechnician(Properties domainDetails, boolean isDomainUser, JSONObject technicianDetails, Long roleId, int index) {
		// The status starts with isSuccess false, so every early return and every exception
		// reports failure without further work.
		JSONObject status = new JSONObject();
		String loginName = technicianDetails.optString("LOGIN_NAME");
		// A domain technician takes its domain from domainDetails; without DOMAIN_NAME the login
		// is made in the product's own domain.
		String domainName = domainDetails.getProperty("DOMAIN_NAME", LOCAL_DOMAIN);
		status.put("id", index);
		status.put("loginName", loginName);
		status.put("isSuccess", false);
		try {
			// Login and domain names are compared without case, so an existing TECH1 blocks tech1
			// in the same domain.
			if (getLoginIds(loginName, domainName) != null) {
				status.put("errMsg", "rmp.admin.technicians.technician_already_exists");
				return status;
			}
			JSONObject details = new JSONObject();
			details.put("LOGIN_NAME", loginName);
			details.put("DOMAIN_NAME", domainName);
			details.put("ROLE_ID", roleId);
			JSONArray domains = technicianDetails.optJSONArray("DELEGATED_DOMAINS");
			// Without delegated domains the framework still gets one entry, the no-domain
			// placeholder, so roleId is stored under it.
			details.put("DELEGATED_DOMAINS", domains == null || domains.length() == 0 ? new JSONArray().put(NO_DOMAINS) : domains);
			Long userId = TechnicianHandler.createTechnician(details);
			String password = technicianDetails.optString("PASSWORD", "");
			// Only a non-domain technician with a non-empty password gets a product account and
			// password. A domain technician gets neither here.
			if (!isDomainUser && !password.isEmpty()) {
				// addAccount looks up the login that TechnicianHandler.createTechnician just made,
				// so it has to follow that call.
				addAccount(loginName, domainName);
				AuthUtil.changePasswordForUser(loginName, SERVICE_NAME, null, password, domainName);
			}
			// Tenant roles use the same roleId. With no tenants, the no-tenant placeholder row is
			// written.
			addTenantDelegatedRole(userId, roleId, technicianDetails.optJSONArray("DELEGATED_TENANTS"));
			// An explicit AUTHENTICATION_TYPE wins; otherwise the type is Domain for directory
			// users and Product for local ones.
			addTechnicianType(userId, technicianDetails.optString("AUTHENTICATION_TYPE", isDomainUser ? "Domain" : "Product"));
			PersonalizeSettingsConfiguration.addUserInPersonalizeDetails(userId);
			delegateDashboardTabsForUser(userId);
			status.put("userId", userId);
			status.put("isSuccess", true);
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.createTechnician " + loginName + " " + LogWriter.getStackTrace(e));
			status.put("errMsg", "rmp.admin.technicians.technician_creation_failed");
		}
		return status;
	}

	/** Replaces the user's domain and tenant roles (DELEGATED_DOMAIN_ROLES, DELEGATED_TENANT_ROLES). */
	public static JSONObject modifyTechnician(Long userId, JSONObject delegatedDomainRoles) {
		JSONObject status = new JSONObject();
		try {
			// Delete then insert: old domain and tenant roles are dropped before the new ones are
			// written. The input must therefore list every role the technician keeps, and a tenant
			// entry without ROLE_ID is lost.
			TechnicianHandler.removeDelegatedRoles(userId);
			TechnicianHandler.delegateDomainRoles(userId, delegatedDomainRoles);
			removeTenantRoles(userId);
			delegateTenantRoles(userId, delegatedDomainRoles);
			status.put("isSuccess", true);
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.modifyTechnician " + LogWriter.getStackTrace(e));
			status.put("isSuccess", false);
			status.put("errMsg", "rmp.admin.technicians.technician_modification_failed");
		}
		return status;
	}

	/** Removes the technician (its login, roles, type and layout); the status has isSuccess. */
	public static JSONObject deleteTechnician(Long userId, HttpServletRequest request, HttpServletResponse response) {
		JSONObject status = new JSONObject();
		// The request and response play no part; the outcome comes from the boolean overload.
		boolean deleted = deleteTechnician(userId);
		status.put("isSuccess", deleted);
		if (!deleted) {
			status.put("errMsg", "rmp.admin.technicians.technician_deletion_failed");
		}
		return status;
	}

	public static boolean deleteTechnician(Long userId) {
		try {
			// Tenant roles and the sign-in type are this class's own rows, so they are removed
			// here; the framework call then removes the rest of the technician.
			removeTenantRoles(userId);
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("RMPUserVsType", "USER_ID"), userId, QueryConstants.EQUAL));
			TechnicianHandler.deleteTechnician(userId);
			return true;
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.deleteTechnician " + LogWriter.getStackTrace(e));
		}
		return false;
	}

	/** Enables (ACTIVE) or disables (DISABLED) the users; the status has isSuccess. */
	public static JSONObject enableDisableUser(ArrayList<Long> userIds, boolean isToBeEnabled) {
		JSONObject status = new JSONObject();
		try {
			// A single update sets STATUS for all the listed users. getStatus reads the same
			// column back and treats a missing row as ACTIVE.
			UpdateQuery query = new UpdateQueryImpl("AaaUserStatus");
			query.setCriteria(new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userIds.toArray(), QueryConstants.IN));
			query.setUpdateColumn("STATUS", isToBeEnabled ? "ACTIVE" : "DISABLED");
			CommonUtil.getPersistence().update(query);
			status.put("isSuccess", true);
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.enableDisableUser " + LogWriter.getStackTrace(e));
			status.put("isSuccess", false);
			status.put("errMsg", "rmp.admin.technicians.technician_modification_failed");
		}
		return status;
	}

	public static void addTechnicianType(Long userId, String authenticationType) throws Exception {
		// Deleting first keeps at most one type row per user, so the first row that
		// getTechnicianType reads is the current type.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("RMPUserVsType", "USER_ID"), userId, QueryConstants.EQUAL));
		Row row = new Row("RMPUserVsType");
		row.set("USER_ID", userId);
		row.set("AUTHENTICATION_TYPE", authenticationType);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
	}

	/** The domain of the technician (by user id, or by login name when the id is 0); null when unknown. */
	public static String getTechnicianDomainName(Long userId, String loginName) {
		try {
			// A null, zero or negative userId switches the lookup to the login name, matched
			// without case.
			Criteria criteria = (userId != null && userId > 0)
					? new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)
					: new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
			// Only the first matching login's DOMAINNAME is returned.
			return dataObject.isEmpty() ? null : (String) dataObject.getFirstRow("AaaLogin").get("DOMAINNAME");
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.getTechnicianDomainName " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/** The user id of the built-in admin of the product's own sign-in. */
	public static Long getAdminUserId() {
		try {
			// The admin is looked up by the fixed name admin in the product's own domain, not in
			// any directory domain.
			return AuthUtil.getUserId("admin", LOCAL_DOMAIN);
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.getAdminUserId " + LogWriter.getStackTrace(e));
		}
		// -1L marks failure; updateLayoutForAllUsers compares against this value.
		return -1L;
	}

	public static ArrayList<Long> getLoginIdsForUserIds(ArrayList<Long> userIds) throws Exception {
		ArrayList<Long> loginIds = new ArrayList<>();
		DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIds.toArray(), QueryConstants.IN));
		// The output follows the order of userIds. A user with several logins adds each of them,
		// and an id listed twice adds its logins twice.
		for (Long userId : userIds) {
			for (Row row : rows(dataObject, "AaaLogin")) {
				if (userId.equals(row.get("USER_ID"))) {
					loginIds.add((Long) row.get("LOGIN_ID"));
				}
			}
		}
		return loginIds;
	}

	public static ArrayList<Long> getUserIdsWithLoginIds(ArrayList<Long> loginIds) throws Exception {
		ArrayList<Long> userIds = new ArrayList<>();
		DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIds.toArray(), QueryConstants.IN));
		// Mirrors getLoginIdsForUserIds: input order is kept, and duplicates in the input repeat
		// in the output.
		for (Long loginId : loginIds) {
			for (Row row : rows(dataObject, "AaaLogin")) {
				if (loginId.equals(row.get("LOGIN_ID"))) {
					userIds.add((Long) row.get("USER_ID"));
				}
			}
		}
		return userIds;
	}

	// ---------------------------------------------------------------- tenant roles

	/** Delegates the role on each tenant (ALL_TENANTS for every tenant); without tenants, under the no-tenant placeholder. */
	public static void addTenantDelegatedRole(Long userId, Long roleId, JSONArray tenants) throws Exception {
		if (tenants == null || tenants.length() == 0) {
			tenants = new JSONArray().put(NO_TENANTS);
		}
		// All rows go in one add, one per tenant, each with the same roleId.
		DataObject dataObject = new WritableDataObject();
		for (int i = 0; i < tenants.length(); i++) {
			Row row = new Row(TENANT_ROLES);
			row.set("USER_ID", userId);
			row.set("ROLE_ID", roleId);
			row.set("TENANT_NAME", tenants.getString(i));
			dataObject.addRow(row);
		}
		CommonUtil.getPersistence().add(dataObject);
	}

	/** Delegates DELEGATED_TENANT_ROLES ({TENANT_NAME, ROLE_ID} each). */
	public static void delegateTenantRoles(Long userId, JSONObject delegatedRoles) throws Exception {
		// A missing or empty DELEGATED_TENANT_ROLES writes nothing, so after removeTenantRoles the
		// user has no tenant rows at all, not even the placeholder.
		JSONArray roles = delegatedRoles.optJSONArray("DELEGATED_TENANT_ROLES");
		if (roles == null || roles.length() == 0) {
			return;
		}
		DataObject dataObject = new WritableDataObject();
		for (int i = 0; i < roles.length(); i++) {
			JSONObject role = roles.getJSONObject(i);
			// Entries without ROLE_ID stand for unselected tenants and are skipped;
			// updateUnselectedRoles can give them a role beforehand.
			if (!role.has("ROLE_ID")) {
				continue;
			}
			Row row = new Row(TENANT_ROLES);
			row.set("USER_ID", userId);
			row.set("ROLE_ID", role.getLong("ROLE_ID"));
			row.set("TENANT_NAME", role.getString("TENANT_NAME"));
			dataObject.addRow(row);
		}
		// The add is skipped when every entry was skipped, so no empty insert is issued.
		if (!dataObject.isEmpty()) {
			CommonUtil.getPersistence().add(dataObject);
		}
	}

	public static void removeTenantRoles(Long userId) throws Exception {
		// Removes every tenant row of the user, the no-tenant placeholder included.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(TENANT_ROLES, "USER_ID"), userId, QueryConstants.EQUAL));
	}

	/** The user's tenant roles: {TENANT_NAME, ROLE_ID} each. */
	public static JSONArray getDelegatedTenantRoles(Long userId) {
		JSONArray roles = new JSONArray();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(TENANT_ROLES, new Criteria(Column.getColumn(TENANT_ROLES, "USER_ID"), userId, QueryConstants.EQUAL));
			for (Row row : rows(dataObject, TENANT_ROLES)) {
				roles.put(new JSONObject().put("TENANT_NAME", row.get("TENANT_NAME")).put("ROLE_ID", row.get("ROLE_ID")));
			}
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.getDelegatedTenantRoles " + LogWriter.getStackTrace(e));
		}
		return roles;
	}

	// ---------------------------------------------------------------- roles

	/** Every role: ROLE_ID, ROLE_NAME, DESCRIPTION. */
	public static JSONArray getAllRoles() throws Exception {
		JSONArray roles = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSRoles"));
		query.addSelectColumn(Column.getColumn("ADSRoles", "*"));
		// Roles come back in ascending ROLE_ID order.
		query.addSortColumn(new SortColumn(Column.getColumn("ADSRoles", "ROLE_ID"), true));
		for (Row row : rows(CommonUtil.getPersistence().get(query), "ADSRoles")) {
			// A null description is sent as an empty string, so the key is present for every role.
			roles.put(new JSONObject().put("ROLE_ID", row.get("ROLE_ID")).put("ROLE_NAME", row.get("ROLE_NAME")).put("DESCRIPTION", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION")));
		}
		return roles;
	}

	/** The role's ROLE_ID and ROLE_NAME; empty when unknown. */
	public static JSONObject getRMPRole(Long roleId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		if (dataObject.isEmpty()) {
			return new JSONObject();
		}
		Row row = dataObject.getFirstRow("ADSRoles");
		return new JSONObject().put("ROLE_ID", row.get("ROLE_ID")).put("ROLE_NAME", row.get("ROLE_NAME"));
	}

	/**
	 * The role that stands for the technician where no domain or tenant is named: the one of its
	 * roles that allows the most actions (the lower id when equal); Auditor without roles.
	 */
	public static Long getDefaultRoleId(Long userId, Set<Long> allRoles) throws Exception {
		Long best = RoleIds.Auditor.id;
		// Starting below zero lets the first role win even with no actions at all. A role whose
		// count failed (-1) can never win, and with every count failing the result stays Auditor.
		int bestCount = -1;
		// A TreeSet walks the roles in ascending id order, and only a strictly larger count
		// replaces the best. So roles {7, 2} with 12 actions each give 2, while 7 with 13 actions
		// would give 7.
		for (Long roleId : new java.util.TreeSet<>(allRoles)) {
			int count = getTableCount("ADSRoleVsActions", new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL));
			if (count > bestCount) {
				best = roleId;
				bestCount = count;
			}
		}
		return best;
	}

	public static Long getDefaultRoleIdforGroup(Long groupId, Set<Long> allRoles, Long domainId) throws Exception {
		// The choice rests only on the given roles, exactly as for a user.
		return getDefaultRoleId(groupId, allRoles);
	}

	/** Gives the roles without one (an unselected domain or tenant) the default role. */
	public static void updateUnselectedRoles(JSONArray domainRoles, JSONArray tenantRoles, Long roleId) {
		// Both arrays are changed in place, and a null array is passed over. E.g. [{DOMAIN_NAME
		// d1}, {DOMAIN_NAME d2, ROLE_ID 4}] with roleId 2 gives d1 role 2 and leaves d2 at 4.
		for (JSONArray roles : new JSONArray[] {domainRoles, tenantRoles}) {
			for (int i = 0; roles != null && i < roles.length(); i++) {
				if (!roles.getJSONObject(i).has("ROLE_ID")) {
					roles.getJSONObject(i).put("ROLE_ID", roleId);
				}
			}
		}
	}

	/** The session technician's role in the domain (or in all domains); 0 when it has none. */
	public static Long getRoleIdByDomainName(String domainName, HttpServletRequest request) {
		// domainVsRoles maps a domain name, or ALL_DOMAINS, to the role id the session technician
		// holds there.
		JSONObject domainVsRoles = (JSONObject) request.getSession().getAttribute("domainVsRoles");
		if (domainVsRoles != null) {
			// The exact domain is tried first, so a role for that domain outranks an all-domains
			// role.
			if (domainVsRoles.has(domainName)) {
				return domainVsRoles.getLong(domainName);
			}
			if (domainVsRoles.has(ALL_DOMAINS)) {
				return domainVsRoles.getLong(ALL_DOMAINS);
			}
		}
		// 0 means no role, and isUserAuthorisedForDomain tests against it.
		return 0L;
	}

	/** The names of the actions the session technician's roles allow, each mapped to true. */
	public static JSONObject getActions(HttpSession session, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject actions = new JSONObject();
		// Without userRoles in the session the result is empty, which grants no actions.
		ArrayList<Long> roles = (ArrayList<Long>) session.getAttribute("userRoles");
		if (roles == null || roles.isEmpty()) {
			return actions;
		}
		DataObject dataObject = com.calvodex.rmp.admin.authentication.ADSAuthHandler.getAuthorizedActionsDO(roles);
		for (Row row : rows(dataObject, "adsactions")) {
			// Actions are keyed by name with the value true, so a caller can test an action with
			// has.
			actions.put(String.valueOf(row.get("ACTION_NAME")), true);
		}
		return actions;
	}

	/** The names of the domains the session technician may delegate (all, with ALL_DOMAINS). */
	public static JSONArray getAuthorizedDomains(HttpServletRequest request, HttpServletResponse response) {
		JSONArray domains = new JSONArray();
		HttpSession session = request.getSession();
		JSONObject domainVsRoles = (JSONObject) session.getAttribute("domainVsRoles");
		// Either the allDomainsDelegated flag or an ALL_DOMAINS key opens every configured domain.
		// Otherwise only the domains named in domainVsRoles are listed, in the order
		// RMPDomainHandler returns them.
		boolean all = Boolean.TRUE.equals(session.getAttribute("allDomainsDelegated")) || (domainVsRoles != null && domainVsRoles.has(ALL_DOMAINS));
		for (Properties domain : RMPDomainHandler.getRMPDomainDetails()) {
			String domainName = domain.getProperty("DOMAIN_NAME");
			if (all || (domainVsRoles != null && domainVsRoles.has(domainName))) {
				domains.put(domainName);
			}
		}
		return domains;
	}

	/** Whether the session technician holds a role in the domain. */
	public static boolean isUserAuthorisedForDomain(Long domainId, HttpServletRequest request) {
		Properties domain = RMPDomainHandler.getDomainDetailsById(domainId);
		// A domain id that resolves to nothing, or to a domain without a name, counts as not
		// authorized rather than raising an error.
		return domain != null && domain.getProperty("DOMAIN_NAME") != null && getRoleIdByDomainName(domain.getProperty("DOMAIN_NAME"), request) != 0L;
	}

	/** Whether the session technician holds a role in the domain of the domain controller. */
	public static boolean isUserAuthorisedForDC(Long dcId, HttpServletRequest request) {
		try {
			// The DC is mapped to its domain; an unknown DC or a lookup error gives false.
			DataObject dataObject = CommonUtil.getPersistence().get("RMPDomainControllers", new Criteria(Column.getColumn("RMPDomainControllers", "DC_ID"), dcId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				return isUserAuthorisedForDomain((Long) dataObject.getFirstRow("RMPDomainControllers").get("DOMAIN_ID"), request);
			}
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.isUserAuthorisedForDC " + LogWriter.getStackTrace(e));
		}
		return false;
	}

	/** The message key of a directory error met while making a technician. */
	public static String getErrorMessage(String errorMessage) {
		// Checks run in order and match substrings, so the first known marker found decides. An
		// unknown message is returned unchanged as the key.
		if (errorMessage == null) {
			return "rmp.admin.technicians.technician_creation_failed";
		}
		if (errorMessage.contains("no_such_user_matched")) {
			return "rmp.admin.technicians.no_such_user_matched";
		}
		if (errorMessage.contains("no_such_group_matched")) {
			return "rmp.admin.technicians.no_such_group_matched";
		}
		if (errorMessage.contains("given_servers_not_opertional")) {
			return "ads.domain_confg.native.failure.given_servers_not_opertional";
		}
		return errorMessage;
	}

	// ---------------------------------------------------------------- group technicians

	/** The delegated groups of the domain: GROUP_ID (Long), OBJECT_GUID, OBJECT_NAME. */
	public static ArrayList getDelegatedGroupList(Long domainId) throws Exception {
		ArrayList<Properties> groups = new ArrayList<>();
		Criteria criteria = new Criteria(Column.getColumn(GROUPS, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
		// Only enabled groups are listed, so a disabled group's members are not matched by
		// getAllGroupsForUser callers that use this list.
		criteria = criteria.and(new Criteria(Column.getColumn(GROUPS, "IS_ENABLED"), true, QueryConstants.EQUAL));
		for (Row row : rows(CommonUtil.getPersistence().get(GROUPS, criteria), GROUPS)) {
			Properties group = new Properties();
			// put keeps GROUP_ID a Long, since setProperty accepts only strings; the GUID and name
			// are stored as strings.
			group.put("GROUP_ID", row.get("GROUP_ID"));
			group.setProperty("OBJECT_GUID", String.valueOf(row.get("OBJECT_GUID")));
			group.setProperty("OBJECT_NAME", String.valueOf(row.get("OBJECT_NAME")));
			groups.add(group);
		}
		return groups;
	}

	/**
	 * The delegated groups (upper-case GUIDs) that the user (its directory entry, with memberOf)
	 * is a member of, each as "{GUID}".
	 */
	public static ArrayList getAllGroupsForUser(ArrayList<String> delegatedGroupGUIDs, ArrayList userEntries, Properties domainDetails) throws Exception {
		ArrayList<String> groups = new ArrayList<>();
		if (userEntries == null || userEntries.isEmpty()) {
			return groups;
		}
		// Only the first directory entry is used. A missing or non-list memberOf gives an empty
		// result.
		Object memberOf = ((Properties) userEntries.get(0)).get("memberOf");
		if (!(memberOf instanceof List)) {
			return groups;
		}
		String table = "RMPADTechnicianInfo_" + domainDetails.getProperty("DOMAIN_ID");
		for (Object dn : (List) memberOf) {
			// Each member DN is looked up without case in the synced table; groups that were never
			// synced are skipped.
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "OBJECT_DN"), dn.toString(), QueryConstants.EQUAL, false));
			if (!dataObject.isEmpty()) {
				// GUIDs are upper-cased before matching, so delegatedGroupGUIDs must hold
				// upper-case GUIDs. Each match comes back once, in braces: a stored abc-1 becomes
				// {ABC-1}.
				String guid = dataObject.getFirstRow(table).get("OBJECT_GUID").toString().toUpperCase();
				if (delegatedGroupGUIDs.contains(guid) && !groups.contains("{" + guid + "}")) {
					groups.add("{" + guid + "}");
				}
			}
		}
		return groups;
	}

	/**
	 * Makes the directory group a technician: its members may sign in with the role in the
	 * delegated domains and tenants. The status: id, isSuccess, groupId or errMsg.
	 */
	public static JSONObject createGroupAsTechnician(JSONObject groupDetails, JSONArray delegatedDomains, JSONArray delegatedTenants, Long domainId, Long roleId, int index) {
		JSONObject status = new JSONObject();
		status.put("id", index);
		status.put("isSuccess", false);
		try {
			String guid = groupDetails.getString("OBJECT_GUID");
			// A group counts as already delegated when the same domain has the GUID, compared
			// without case.
			Criteria criteria = new Criteria(Column.getColumn(GROUPS, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(GROUPS, "OBJECT_GUID"), guid, QueryConstants.EQUAL, false));
			if (!CommonUtil.getPersistence().get(GROUPS, criteria).isEmpty()) {
				status.put("errMsg", "rmp.admin.technicians.technician_already_exists");
				return status;
			}
			Row group = new Row(GROUPS);
			group.set("DOMAIN_ID", domainId);
			group.set("OBJECT_GUID", guid);
			group.set("OBJECT_NAME", groupDetails.getString("OBJECT_NAME"));
			// New groups start enabled, so getDelegatedGroupList includes them at once.
			group.set("IS_ENABLED", true);
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(group);
			CommonUtil.getPersistence().add(dataObject);
			// GROUP_ID is not set before the add and is read from the same row only after it.
			Long groupId = (Long) group.get("GROUP_ID");
			JSONObject roles = new JSONObject();
			JSONArray domainRoles = new JSONArray();
			JSONArray tenantRoles = new JSONArray();
			// Every delegated domain and tenant gets the same roleId; a null array adds no rows.
			for (int i = 0; delegatedDomains != null && i < delegatedDomains.length(); i++) {
				domainRoles.put(new JSONObject().put("DOMAIN_NAME", delegatedDomains.getString(i)).put("ROLE_ID", roleId));
			}
			for (int i = 0; delegatedTenants != null && i < delegatedTenants.length(); i++) {
				tenantRoles.put(new JSONObject().put("TENANT_NAME", delegatedTenants.getString(i)).put("ROLE_ID", roleId));
			}
			roles.put("DELEGATED_DOMAIN_ROLES", domainRoles);
			roles.put("DELEGATED_TENANT_ROLES", tenantRoles);
			// setGroupRoles deletes before writing, so it also serves for a group that has no
			// roles yet.
			setGroupRoles(groupId, roles);
			status.put("groupId", groupId);
			status.put("isSuccess", true);
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.createGroupAsTechnician " + LogWriter.getStackTrace(e));
			status.put("errMsg", "rmp.admin.technicians.technician_creation_failed");
		}
		return status;
	}

	/**
	 * The technician groups that match the filter (all with null): GROUP_ID, NAME, OBJECT_GUID,
	 * DOMAIN_ID, DOMAIN_NAME, STATUS, OBJECT_TYPE "group", DELEGATED_DOMAIN_ROLES.
	 */
	public static JSONArray getTechnicianGroups(JSONObject filter) throws Exception {
		JSONArray groups = new JSONArray();
		// The cast picks the get overload that takes a Criteria; null selects every group.
		for (Row row : rows(CommonUtil.getPersistence().get(GROUPS, (Criteria) null), GROUPS)) {
			Properties domain = RMPDomainHandler.getDomainDetailsById((Long) row.get("DOMAIN_ID"));
			// An unknown domain id gives an empty domain name, which passes only a filter with no
			// domainFilter or with All.
			String domainName = domain == null ? "" : domain.getProperty("DOMAIN_NAME", "");
			String name = String.valueOf(row.get("OBJECT_NAME"));
			if (!matches(filter, name, domainName)) {
				continue;
			}
			JSONObject group = new JSONObject();
			group.put("GROUP_ID", row.get("GROUP_ID"));
			group.put("NAME", name);
			group.put("OBJECT_GUID", row.get("OBJECT_GUID"));
			group.put("DOMAIN_ID", row.get("DOMAIN_ID"));
			group.put("DOMAIN_NAME", domainName);
			// Only an IS_ENABLED of exactly false shows DISABLED; true or null shows ACTIVE.
			group.put("STATUS", Boolean.FALSE.equals(row.get("IS_ENABLED")) ? "DISABLED" : "ACTIVE");
			group.put("OBJECT_TYPE", "group");
			// Domain and tenant roles are read separately, split by which name column each row
			// sets.
			group.put("DELEGATED_DOMAIN_ROLES", getGroupRoles((Long) row.get("GROUP_ID"), "DOMAIN_NAME"));
			group.put("DELEGATED_TENANT_ROLES", getGroupRoles((Long) row.get("GROUP_ID"), "TENANT_NAME"));
			groups.put(group);
		}
		return groups;
	}

	/** The group of the list with the id; null when none. */
	public static JSONObject getTechnicianGroupDetails(JSONArray groups, Long groupId) {
		for (int i = 0; i < groups.length(); i++) {
			// optLong gives 0 for a missing GROUP_ID, so such entries match no positive id.
			if (groupId.equals(groups.getJSONObject(i).optLong("GROUP_ID"))) {
				return groups.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The technician groups matching the filter, each with the technicians its members became:
	 * techincianGroupedName, GROUP_ID, DOMAIN_NAME, techniciansCount, technicians, status.
	 */
	public static JSONArray getMappedTechniciansWithGroups(JSONObject filter) throws Exception {
		JSONArray result = new JSONArray();
		// All technicians are loaded without a filter, so a matching group lists every member,
		// even members whose own name fails the search.
		JSONArray technicians = getTechnicians(null);
		JSONArray groups = getTechnicianGroups(filter);
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			JSONArray members = new JSONArray();
			for (int j = 0; j < technicians.length(); j++) {
				// The -1 default keeps direct technicians, which have no GROUP_ID, out of every
				// group's members.
				if (group.getLong("GROUP_ID") == technicians.getJSONObject(j).optLong("GROUP_ID", -1L)) {
					members.put(technicians.getJSONObject(j));
				}
			}
			JSONObject entry = new JSONObject();
			entry.put("techincianGroupedName", group.getString("NAME"));
			entry.put("GROUP_ID", group.get("GROUP_ID"));
			entry.put("DOMAIN_NAME", group.get("DOMAIN_NAME"));
			// The count is taken from the members gathered just above, not from the group link
			// table.
			entry.put("techniciansCount", members.length());
			entry.put("technicians", members);
			entry.put("status", group.get("STATUS"));
			result.put(entry);
		}
		return result;
	}

	/** The role the group has in the domain (or in all domains), else its first role, else Auditor. */
	public static Long getGroupRoleId(Long groupId, String domainName) throws Exception {
		Long firstRole = null;
		// Rows are read in the order returned. The first row whose DOMAIN_NAME equals the domain
		// (without case), or ALL_DOMAINS, wins at once.
		for (Row row : rows(CommonUtil.getPersistence().get(GROUP_ROLES, new Criteria(Column.getColumn(GROUP_ROLES, "GROUP_ID"), groupId, QueryConstants.EQUAL)), GROUP_ROLES)) {
			Object domain = row.get("DOMAIN_NAME");
			if (domain != null && (domain.toString().equalsIgnoreCase(domainName) || ALL_DOMAINS.equals(domain))) {
				return (Long) row.get("ROLE_ID");
			}
			// Otherwise the first row's role is used even if it is a tenant row. E.g. rows (tenant
			// t1, role 5) and (domain d2, role 3) asked for d1 give 5.
			if (firstRole == null) {
				firstRole = (Long) row.get("ROLE_ID");
			}
		}
		return firstRole == null ? RoleIds.Auditor.id : firstRole;
	}

	/** Replaces the group's domain and tenant roles. */
	public static JSONObject modifyTechnicianGroup(Long groupId, Long domainId, JSONObject delegatedDomainRoles) {
		JSONObject status = new JSONObject();
		try {
			// Only the group's own roles change here. modifyTechniciansUnderGroup pushes them to
			// member technicians.
			setGroupRoles(groupId, delegatedDomainRoles);
			status.put("isSuccess", true);
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.modifyTechnicianGroup " + LogWriter.getStackTrace(e));
			status.put("isSuccess", false);
			status.put("errMsg", "rmp.admin.technicians.technician_modification_failed");
		}
		return status;
	}

	/** Gives the technicians the group's members became the group's current roles. */
	public static void modifyTechniciansUnderGroup(Long groupId, String domainName) throws Exception {
		JSONObject roles = new JSONObject();
		// The roles are read back from storage, so this has to run after modifyTechnicianGroup for
		// the members to get the new roles.
		roles.put("DELEGATED_DOMAIN_ROLES", getGroupRoles(groupId, "DOMAIN_NAME"));
		roles.put("DELEGATED_TENANT_ROLES", getGroupRoles(groupId, "TENANT_NAME"));
		ArrayList<Long> loginIds = getLoginIdsForGroupId(groupId, domainName);
		// A group without member logins needs no further queries.
		if (loginIds.isEmpty()) {
			return;
		}
		// Each member goes through modifyTechnician, which returns failures in a status rather
		// than throwing, so one failing member does not stop the loop.
		for (Long userId : getUserIdsWithLoginIds(loginIds)) {
			modifyTechnician(userId, roles);
		}
	}

	/** Removes the group and the technicians its members became. */
	public static JSONObject deleteTechnicianGroup(Long groupId, ArrayList<Long> loginIdsOfGroupUsers) {
		JSONObject status = new JSONObject();
		try {
			if (loginIdsOfGroupUsers != null && !loginIdsOfGroupUsers.isEmpty()) {
				// Member technicians go first. deleteTechnician returns false instead of throwing,
				// so the group is removed even if a member's deletion fails.
				for (Long userId : getUserIdsWithLoginIds(loginIdsOfGroupUsers)) {
					deleteTechnician(userId);
				}
			}
			// Links, then roles, then the group row itself, so nothing is left pointing at a group
			// row that is gone.
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(GROUP_LOGINS, "GROUP_ID"), groupId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(GROUP_ROLES, "GROUP_ID"), groupId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(GROUPS, "GROUP_ID"), groupId, QueryConstants.EQUAL));
			status.put("isSuccess", true);
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.deleteTechnicianGroup " + LogWriter.getStackTrace(e));
			status.put("isSuccess", false);
			status.put("errMsg", "rmp.admin.technicians.technician_deletion_failed");
		}
		return status;
	}

	/** Enables or disables the group and the technicians its members became. */
	public static JSONObject enableDisableGroup(ArrayList<Long> loginIdsOfGroupUsers, Long groupId, boolean isToBeEnabled) {
		JSONObject status = new JSONObject();
		try {
			UpdateQuery query = new UpdateQueryImpl(GROUPS);
			query.setCriteria(new Criteria(Column.getColumn(GROUPS, "GROUP_ID"), groupId, QueryConstants.EQUAL));
			// The group flag is set before its members, so the flag changes even when the user
			// update that follows fails.
			query.setUpdateColumn("IS_ENABLED", isToBeEnabled);
			CommonUtil.getPersistence().update(query);
			if (loginIdsOfGroupUsers != null && !loginIdsOfGroupUsers.isEmpty()) {
				// With member logins, the status returned is the one from the user update.
				return enableDisableUser(getUserIdsWithLoginIds(loginIdsOfGroupUsers), isToBeEnabled);
			}
			status.put("isSuccess", true);
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.enableDisableGroup " + LogWriter.getStackTrace(e));
			status.put("isSuccess", false);
			status.put("errMsg", "rmp.admin.technicians.technician_modification_failed");
		}
		return status;
	}

	/** The logins the group's members got (in the domain). */
	public static ArrayList<Long> getLoginIdsForGroupId(Long groupId, String domainName) throws Exception {
		ArrayList<Long> loginIds = new ArrayList<>();
		for (Row row : rows(CommonUtil.getPersistence().get(GROUP_LOGINS, new Criteria(Column.getColumn(GROUP_LOGINS, "GROUP_ID"), groupId, QueryConstants.EQUAL)), GROUP_LOGINS)) {
			Long loginId = (Long) row.get("LOGIN_ID");
			// Duplicates are dropped while keeping first-seen order.
			if (!loginIds.contains(loginId)) {
				loginIds.add(loginId);
			}
		}
		return loginIds;
	}

	/** Records the groups (GROUP_ID to OBJECT_GUID) through which the login was made. */
	public static void updateRMPuserAndGroupMapping(Long loginId, HashMap groupIdVsGuid) throws Exception {
		// Existing links of the login are cleared first, so the map given becomes the login's
		// whole set of groups.
		removeEntryFromLoginIDvsRMPgroupMapping(loginId);
		DataObject dataObject = new WritableDataObject();
		for (Object entry : groupIdVsGuid.entrySet()) {
			Map.Entry mapping = (Map.Entry) entry;
			Row row = new Row(GROUP_LOGINS);
			row.set("LOGIN_ID", loginId);
			// Keys go through toString, so both numeric and string group ids are accepted; a key
			// that is not a number throws NumberFormatException.
			row.set("GROUP_ID", Long.valueOf(mapping.getKey().toString()));
			row.set("OBJECT_GUID", String.valueOf(mapping.getValue()));
			dataObject.addRow(row);
		}
		// An empty map leaves the login with no links and issues no add.
		if (!dataObject.isEmpty()) {
			CommonUtil.getPersistence().add(dataObject);
		}
	}

	public static void removeEntryFromLoginIDvsRMPgroupMapping(Long loginId) throws Exception {
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(GROUP_LOGINS, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
	}

	/** Whether the account's login came through a group: isExisting. */
	public static JSONObject doesUserBelongToGroup(DataObject accountDO, String domainName) throws Exception {
		JSONObject result = new JSONObject().put("isExisting", false);
		// A null data object or one without an AaaLogin row gives isExisting false.
		Row login = accountDO == null ? null : accountDO.getRow("AaaLogin");
		if (login != null && !CommonUtil.getPersistence().get(GROUP_LOGINS, new Criteria(Column.getColumn(GROUP_LOGINS, "LOGIN_ID"), login.get("LOGIN_ID"), QueryConstants.EQUAL)).isEmpty()) {
			result.put("isExisting", true);
		}
		return result;
	}

	/**
	 * Whether the login name of the domain is a technician that came through a group: isExisting,
	 * with its USER_ID and LOGIN_ID.
	 */
	public static JSONObject isTechnicianExistingByGroupLogin(String domainName, String loginName, String tableName) throws Exception {
		JSONObject result = new JSONObject().put("isExisting", false);
		// getLoginIds gives LOGIN_ID at index 0 and USER_ID at index 1, and this method reports
		// both.
		Long[] ids = getLoginIds(loginName, domainName);
		if (ids != null && !CommonUtil.getPersistence().get(GROUP_LOGINS, new Criteria(Column.getColumn(GROUP_LOGINS, "LOGIN_ID"), ids[0], QueryConstants.EQUAL)).isEmpty()) {
			result.put("isExisting", true);
			result.put("LOGIN_ID", ids[0]);
			result.put("USER_ID", ids[1]);
		}
		return result;
	}

	// ---------------------------------------------------------------- layouts and sync

	/** Gives the user the default dashboard layout when it has none. */
	public static void delegateDashboardTabsForUser(long userId) {
		try {
			// A default layout is cloned only when the user has no layout yet, so an existing
			// layout is kept.
			if (com.calvodex.ads.fw.common.layout.CustomizationHandler.getLayoutName(userId) == null) {
				DashboardUtil.cloneRmpDefaultLayout(userId);
			}
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.delegateDashboardTabsForUser " + LogWriter.getStackTrace(e));
		}
	}

	/** Rebuilds every technician's dashboard layout (but the admin's) from the default one. */
	public static void updateLayoutForAllUsers() {
		try {
			Long adminUserId = getAdminUserId();
			JSONArray technicians = TechnicianHandler.getTechnicians();
			for (int i = 0; i < technicians.length(); i++) {
				long userId = technicians.getJSONObject(i).getLong("USER_ID");
				// The built-in admin keeps its layout.
				if (userId == adminUserId) {
					continue;
				}
				Long layoutId = DashboardUtil.getLayoutId(userId, null, null);
				// An old layout is deleted only when an id is found and it is not negative; the
				// default is then cloned, so each other technician ends with a fresh copy.
				if (layoutId != null && layoutId >= 0) {
					DashboardUtil.deleteLayout(layoutId);
				}
				DashboardUtil.cloneRmpDefaultLayout(userId);
			}
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.updateLayoutForAllUsers " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Publishes the technician (operation 1 created, 2 changed) to the integrated products: its
	 * NAME, DOMAINNAME, IS_PRODUCT_USER and ROLES.
	 */
	public static void publishTechnician(Long userId, int operation) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
			// A user without a login publishes nothing.
			if (dataObject.isEmpty()) {
				return;
			}
			Row login = dataObject.getFirstRow("AaaLogin");
			// Only the framework's domain roles are sent; tenant roles are not part of the event.
			new TechnicianPublisher().publish(login, operation, TechnicianHandler.getDelegatedDomainRoles(userId));
		} catch (Exception e) {
			LogWriter.general.severe("RMPTechnicianHandler.publishTechnician " + LogWriter.getStackTrace(e));
		}
	}

	private static class TechnicianPublisher extends PublisherImpl {
		/**
		 * createRow starts a TechnicianSync row for the operation, the columns follow, and
		 * addRowtoEvent adds the finished row to the event.
		 */
		void publish(Row login, int operation, JSONArray roles) {
			String domainName = (String) login.get("DOMAINNAME");
			createRow("TechnicianSync", operation);
			addColumn("NAME", (String) login.get("NAME"), null);
			// A login in the product's own domain, compared without case, is sent as a product
			// user.
			addColumn("IS_PRODUCT_USER", LOCAL_DOMAIN.equalsIgnoreCase(domainName) ? "true" : "false", null);
			addColumn("DOMAINNAME", domainName, null);
			addColumn("ROLES", roles.toString(), null);
			addRowtoEvent();
		}
	}

	// ---------------------------------------------------------------- helpers

	private static void setGroupRoles(Long groupId, JSONObject roles) throws Exception {
		// All of the group's roles, of both kinds, are deleted before the new ones are written.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(GROUP_ROLES, "GROUP_ID"), groupId, QueryConstants.EQUAL));
		DataObject dataObject = new WritableDataObject();
		for (String key : new String[] {"DOMAIN_NAME", "TENANT_NAME"}) {
			// DOMAIN_NAME rows come from DELEGATED_DOMAIN_ROLES and TENANT_NAME rows from
			// DELEGATED_TENANT_ROLES.
			JSONArray list = roles.optJSONArray(key.equals("DOMAIN_NAME") ? "DELEGATED_DOMAIN_ROLES" : "DELEGATED_TENANT_ROLES");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject role = list.getJSONObject(i);
				// Entries without ROLE_ID are unselected and are not stored.
				if (!role.has("ROLE_ID")) {
					continue;
				}
				Row row = new Row(GROUP_ROLES);
				row.set("GROUP_ID", groupId);
				row.set("ROLE_ID", role.getLong("ROLE_ID"));
				// Only one of the two name columns is set on each row; getGroupRoles relies on
				// this to tell the kinds apart.
				row.set(key, role.getString(key));
				dataObject.addRow(row);
			}
		}
		if (!dataObject.isEmpty()) {
			CommonUtil.getPersistence().add(dataObject);
		}
	}

	/** The group's roles of one kind: {DOMAIN_NAME or TENANT_NAME, ROLE_ID} each. */
	private static JSONArray getGroupRoles(Long groupId, String key) throws Exception {
		JSONArray roles = new JSONArray();
		for (Row row : rows(CommonUtil.getPersistence().get(GROUP_ROLES, new Criteria(Column.getColumn(GROUP_ROLES, "GROUP_ID"), groupId, QueryConstants.EQUAL)), GROUP_ROLES)) {
			// A row without this column belongs to the other kind and is skipped.
			if (row.get(key) != null) {
				roles.put(new JSONObject().put(key, row.get(key)).put("ROLE_ID", row.get("ROLE_ID")));
			}
		}
		return roles;
	}

	/** LOGIN_ID to GROUP_ID of the logins made through groups. */
	private static Map<Long, Long> getLoginGroups() throws Exception {
		Map<Long, Long> loginGroups = new HashMap<>();
		for (Row row : rows(CommonUtil.getPersistence().get(GROUP_LOGINS, (Criteria) null), GROUP_LOGINS)) {
			// A login linked to several groups keeps whichever row comes last, since put
			// overwrites the earlier group.
			loginGroups.put((Long) row.get("LOGIN_ID"), (Long) row.get("GROUP_ID"));
		}
		return loginGroups;
	}

	private static String getStatus(Long userId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL));
		// A user without a status row counts as ACTIVE.
		return dataObject.isEmpty() ? "ACTIVE" : String.valueOf(dataObject.getFirstRow("AaaUserStatus").get("STATUS"));
	}

	private static String getTechnicianType(Long userId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("RMPUserVsType", new Criteria(Column.getColumn("RMPUserVsType", "USER_ID"), userId, QueryConstants.EQUAL));
		// An empty string stands for a user with no recorded sign-in type.
		return dataObject.isEmpty() ? "" : String.valueOf(dataObject.getFirstRow("RMPUserVsType").get("AUTHENTICATION_TYPE"));
	}

	/** The product's own sign-in account of a local technician (AaaAccount of the System service). */
	private static void addAccount(String loginName, String domainName) throws Exception {
		// The login has to exist already; a missing login or a missing System service throws,
		// which fails createTechnician.
		Long[] ids = getLoginIds(loginName, domainName);
		DataObject service = CommonUtil.getPersistence().get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), SERVICE_NAME, QueryConstants.EQUAL));
		if (ids == null || service.isEmpty()) {
			throw new Exception("No login or no " + SERVICE_NAME + " service for " + loginName);
		}
		// The account row ties the login to the System service, which the password change that
		// follows needs.
		Row account = new Row("AaaAccount");
		account.set("LOGIN_ID", ids[0]);
		account.set("SERVICE_ID", service.getFirstRow("AaaService").get("SERVICE_ID"));
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(account);
		CommonUtil.getPersistence().add(dataObject);
	}

	/** Whether a technician's name and domain pass the filter (searchCriteria, domainFilter). */
	private static boolean matches(JSONObject filter, String name, String domainName) {
		if (filter == null) {
			return true;
		}
		String search = filter.optString("searchCriteria", "").trim();
		String domain = filter.optString("domainFilter", "").trim();
		// The search is a case-insensitive substring match; a null name fails any non-empty
		// search.
		if (!search.isEmpty() && (name == null || !name.toLowerCase().contains(search.toLowerCase()))) {
			return false;
		}
		// An empty domainFilter, or All in any case, lets every domain through; otherwise the
		// domain must equal it, without case.
		return domain.isEmpty() || domain.equalsIgnoreCase("All") || domain.equalsIgnoreCase(domainName);
	}

	private static String[] toStrings(JSONArray array) {
		String[] strings = new String[array.length()];
		for (int i = 0; i < strings.length; i++) {
			// Each element is turned into a string for the IN criteria, whatever its JSON type.
			strings[i] = array.get(i).toString();
		}
		return strings;
	}

	private static List<Row> rows(DataObject dataObject, String table) throws Exception {
		List<Row> rows = new ArrayList<>();
		// A null or empty data object, or one without the table, gives an empty list, so callers
		// can loop over the result without further checks.
		if (dataObject != null && !dataObject.isEmpty() && dataObject.containsTable(table)) {
			Iterator iterator = dataObject.getRows(table);
			while (iterator.hasNext()) {
				rows.add((Row) iterator.next());
			}
		}
		return rows;
	}

	/** LOGIN_ID and USER_ID of the login of the domain (names compared without case); null when none. */
	private static Long[] getLoginIds(String loginName, String domainName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
		DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
		if (dataObject.isEmpty()) {
			return null;
		}
		// When several logins match, only the first row is used.
		Row row = dataObject.getFirstRow("AaaLogin");
		return new Long[] {(Long) row.get("LOGIN_ID"), (Long) row.get("USER_ID")};
	}
}
