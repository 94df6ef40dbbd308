/*
 * Holds one configuration session's settings, registering each new instance in a shared map until
 * removeInstance drops it. getOrganizationDetails reads the organization, and optionally its
 * servers, through native directory calls. setSelectedServersList stores the user's choice of
 * servers, which then steers both the PowerShell address and which stored rows are marked
 * selected. verifyEwsConnection and grantImpersonationToUser test the account over that address.
 * dumpServers rewrites the organization's rows, and the static updateServerSelection changes only
 * the marks of rows already stored.
 */
package com.calvodex.rmp.office365.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.jni.ExchangeUnmanagedNative;
import com.calvodex.rmp.office365.O365Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One configuration session of an on-premises Exchange organization: reads the organization and
 * its servers from the directory, checks the EWS connection, grants or checks impersonation and
 * stores the server selection in RMPExchangeServers. A session waiting for the user to pick
 * servers is kept under its hashCode, which the UI sends back as OBJECT_IDENTIFIER.
 * configurationType is 1 for a new account, 2 for an edit and 3 for a refresh.
 */
public class ExchangeUtil {

	/**
	 * Guarded by synchronizing on the map itself. A put under an existing key replaces the earlier
	 * entry.
	 */
	private static final HashMap<Integer, ExchangeUtil> INSTANCES = new HashMap<>();

	public final String serverName;
	public final String username;
	public final String password;
	public final boolean grantImpersonation;
	public final boolean useSSL;
	public final int serverType;
	public final int configurationType;
	public final JSONObject tenantParams;
	/**
	 * Replaced as a whole by getOrganizationDetails once a read succeeds, so references taken
	 * earlier keep the old data.
	 */
	public Organization organization = new Organization();
	/**
	 * SERVER_ID strings. While null, getConnectionUri uses serverName and dumpServers marks every
	 * server selected.
	 */
	private ArrayList selectedServers = null;

	/**
	 * All the organization's servers (SERVER_TYPE 2); the directory is read over LDAP.
	 */
	public ExchangeUtil(String serverName, String username, String password, boolean grantImpersonation, JSONObject tenantParams, int configurationType) {
		this(serverName, username, password, grantImpersonation, false, 2, tenantParams, configurationType);
	}

	/**
	 * Only the named server (SERVER_TYPE 1).
	 */
	public ExchangeUtil(String serverName, String username, String password, boolean grantImpersonation, boolean useSSL, JSONObject tenantParams, int configurationType) {
		this(serverName, username, password, grantImpersonation, useSSL, 1, tenantParams, configurationType);
	}

	/**
	 * The stored settings of a configured account, for a refresh of its server list.
	 */
	public ExchangeUtil(long o365AccountId) throws Exception {
		// The stored details serve both as the connection settings and as tenantParams.
		this(TenantConfigurationServer.getAccountDetails(o365AccountId, 2, true), o365AccountId);
	}

	private ExchangeUtil(JSONObject accountDetails, long o365AccountId) {
		// A refresh never grants impersonation, always has configurationType 3, and reuses the
		// stored SERVER_TYPE.
		this(accountDetails.getString("SERVER_NAME"), accountDetails.getString("USERNAME"), accountDetails.getString("PASSWORD"), false,
				accountDetails.getBoolean("USE_SSL"), accountDetails.getInt("SERVER_TYPE"), accountDetails, 3);
		// Set on the initial organization so that getOrganizationDetails carries them over to the
		// organization it reads.
		organization.setO365AccountId(o365AccountId);
		organization.setOrganizationID(accountDetails.getLong("ORGANIZATION_ID"));
	}

	private ExchangeUtil(String serverName, String username, String password, boolean grantImpersonation, boolean useSSL, int serverType, JSONObject tenantParams, int configurationType) {
		this.serverName = serverName;
		this.username = username;
		this.password = password;
		this.grantImpersonation = grantImpersonation;
		this.useSSL = useSSL;
		this.serverType = serverType;
		this.tenantParams = tenantParams;
		this.configurationType = configurationType;
		// Registration happens in every constructor, so each instance stays reachable by its
		// hashCode until removeInstance is called.
		synchronized (INSTANCES) {
			INSTANCES.put(hashCode(), this);
		}
	}

	public static ExchangeUtil getInstance(int hashCodeOfInstance) throws Exception {
		synchronized (INSTANCES) {
			ExchangeUtil exchangeUtil = INSTANCES.get(hashCodeOfInstance);
			if (exchangeUtil == null) {
				// An unknown or already removed identifier is reported with the generic failure
				// message.
				throw new Exception(AccountStatus.FAILED.getMsg());
			}
			return exchangeUtil;
		}
	}

	public static void removeInstance(int hashCodeOfInstance) {
		synchronized (INSTANCES) {
			INSTANCES.remove(hashCodeOfInstance);
		}
	}

	/**
	 * USE_SSL is passed as the string "true" or "false", not as a Boolean.
	 */
	private Properties getDirectoryProperties() {
		Properties properties = new Properties();
		properties.put("SERVER_NAME", serverName);
		properties.put("USERNAME", username);
		properties.put("PASSWORD", password);
		properties.put("USE_SSL", Boolean.toString(useSSL));
		return properties;
	}

	/**
	 * Reads the organization's name and GUID, and with withServers its servers too.
	 */
	public void getOrganizationDetails(boolean withServers) throws Exception {
		// Reading into a fresh object leaves the current organization untouched if the read fails;
		// the two ids are copied so they survive the swap.
		Organization readOrganization = new Organization();
		readOrganization.setOrganizationID(organization.getOrganizationID());
		readOrganization.setO365AccountId(organization.getO365AccountId());
		// A false return and a missing GUID are both treated as failure.
		if (!ExchangeUnmanagedNative.getOrganizations(getDirectoryProperties(), readOrganization) || readOrganization.getObjectGUID() == null) {
			throw new Exception(AccountStatus.FAILED.getMsg());
		}
		organization = readOrganization;
		if (withServers) {
			getServersList();
		}
	}

	public void getServersList() throws Exception {
		organization.clearServers();
		// Needs the common name, so getOrganizationDetails must have run first.
		ExchangeUnmanagedNative.getExchangeServers(getDirectoryProperties(), organization, organization.getCommonName());
	}

	public void setSelectedServersList(ArrayList selectedServers) {
		this.selectedServers = selectedServers;
	}

	/**
	 * The remote PowerShell address of the named server, or of the first selected one when all
	 * servers are used.
	 */
	private String getConnectionUri() {
		String host = serverName;
		// Example: with serverType 2, a selection of ["b"] and servers a and b, the host becomes
		// b's SERVER_NAME; if no server matches, serverName is kept.
		if (serverType == 2 && selectedServers != null) {
			for (JSONObject server : organization.getServers()) {
				if (selectedServers.contains(server.getString("SERVER_ID"))) {
					host = server.getString("SERVER_NAME");
					break;
				}
			}
		}
		return (useSSL ? "https://" : "http://") + host + "/PowerShell/";
	}

	private int getAuthenticationMechanism() {
		// SSL picks Basic and plain HTTP picks Kerberos; the native side receives the enum
		// position as an int.
		return (useSSL ? O365Constants.AuthenticationMechanism.Basic : O365Constants.AuthenticationMechanism.Kerberos).ordinal();
	}

	public void verifyEwsConnection() throws Exception {
		// Only a null result counts as failure; the returned object's contents are not examined.
		JSONObject result = ExchangeManagedNative.testConnection(getConnectionUri(), username, password, getAuthenticationMechanism(), -1, -1);
		if (result == null) {
			throw new Exception(AccountStatus.AUTHENTICATION_FAILED.getMsg());
		}
	}

	/**
	 * Grants the account ApplicationImpersonation when the user asked for it, else checks that it
	 * already holds it.
	 */
	public void grantImpersonationToUser() throws Exception {
		boolean hasImpersonation;
		if (grantImpersonation) {
			// Single quotes are doubled so the name stays inside the PowerShell string: O'Neil
			// becomes 'O''Neil'.
			String cmdlet = "New-ManagementRoleAssignment -Role ApplicationImpersonation -User '" + username.replace("'", "''") + "'";
			hasImpersonation = ExchangeManagedNative.executePowerShellCmd(getConnectionUri(), username, password, getAuthenticationMechanism(), cmdlet);
		} else {
			hasImpersonation = ExchangeManagedNative.checkImpersonation(getConnectionUri(), username, password, getAuthenticationMechanism(), useSSL);
		}
		// A false result from either path raises the same message.
		if (!hasImpersonation) {
			throw new Exception(AccountStatus.NO_APPLICATION_IMPERSONATION.getMsg());
		}
	}

	/**
	 * Replaces the organization's stored servers with the ones read, marking the selected ones.
	 */
	public void dumpServers() throws Exception {
		// Existing rows are removed first, so after the add the table holds only the servers read
		// in this session.
		deleteServers(organization.getOrganizationID());
		DataObject dataObject = new WritableDataObject();
		for (JSONObject server : organization.getServers()) {
			Row row = new Row("RMPExchangeServers");
			row.set("ORGANIZATION_ID", organization.getOrganizationID());
			row.set("SERVER_NAME", server.getString("SERVER_NAME"));
			row.set("SERVER_GUID", server.getString("SERVER_ID"));
			row.set("EWS_URL", server.getString("EWS_URL"));
			row.set("CONNECTION_URI", server.getString("CONNECTION_URI"));
			// A server counts as selected when no selection was set or its SERVER_ID is in the
			// list.
			row.set("IS_SELECTED", selectedServers == null || selectedServers.contains(server.getString("SERVER_ID")));
			dataObject.addRow(row);
		}
		// All rows go to persistence in a single add call.
		CommonUtil.getPersistence().add(dataObject);
		LogWriter.office365.info("ExchangeUtil.dumpServers: " + organization.getServers().size() + " servers stored for organization " + organization.getOrganizationID());
	}

	public static void deleteServers(long organizationID) throws Exception {
		DeleteQueryImpl query = new DeleteQueryImpl("RMPExchangeServers");
		query.setCriteria(new Criteria(Column.getColumn("RMPExchangeServers", "ORGANIZATION_ID"), organizationID, QueryConstants.EQUAL));
		DataAccess.delete(query);
	}

	/**
	 * Marks exactly the servers whose ids are in selectedServerIds as selected.
	 */
	public static void updateServerSelection(long organizationID, JSONArray selectedServerIds) throws Exception {
		Criteria organizationCriteria = new Criteria(Column.getColumn("RMPExchangeServers", "ORGANIZATION_ID"), organizationID, QueryConstants.EQUAL);
		// Every row of the organization is unmarked first. With an empty array they all stay
		// unselected.
		UpdateQuery clearQuery = new UpdateQueryImpl("RMPExchangeServers");
		clearQuery.setUpdateColumn("IS_SELECTED", false);
		clearQuery.setCriteria(organizationCriteria);
		CommonUtil.getPersistence().update(clearQuery);
		// The second update is skipped when nothing is selected, so no IN criterion with an empty
		// list is built.
		if (selectedServerIds.length() > 0) {
			String[] ids = new String[selectedServerIds.length()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = selectedServerIds.getString(i);
			}
			UpdateQuery selectQuery = new UpdateQueryImpl("RMPExchangeServers");
			selectQuery.setUpdateColumn("IS_SELECTED", true);
			// The criterion matches only this organization's rows, so ids from other organizations
			// change nothing.
			selectQuery.setCriteria(organizationCriteria.and(new Criteria(Column.getColumn("RMPExchangeServers", "SERVER_GUID"), ids, QueryConstants.IN)));
			CommonUtil.getPersistence().update(selectQuery);
		}
	}
}
