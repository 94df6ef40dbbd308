/* Stand-in for the maker's framework class com.calvodex.ads.fw.domain.ADSDomainHandler: the configured Active
 * Directory domains, kept in the framework's tables ADSDomainConfiguration (one row a domain), ADSForestConfiguration,
 * ADSCredentials and ADSDCConfiguration (its domain controllers, by PRIORITY_ID). A domain is found by its
 * DOMAIN_NAME, DOMAIN_DNS_NAME or DOMAIN_FLAT_NAME, ignoring case. The columns written are those listed below; a
 * domain's STATUS_MESSAGE is the status its last native lookup gave. */
package com.calvodex.ads.fw.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stores and reads domain settings through the persistence layer, and each lookup by name takes
 * the first matching ADSDomainConfiguration row. Readers copy a row's non-null columns into JSON
 * or Properties and answer empty, "" or null when nothing matches. Writers set only those listed
 * columns the given Properties hold, turning the four flag columns into Booleans. addDomainDetails
 * adds the forest and credential rows before the domain row, which then takes their FOREST_ID and
 * CREDENTIAL_ID, and numbers controllers from priority 1 unless one carries PRIORITY_ID.
 * updateDomainDetails saves the domain row, then its linked forest and credential rows, and
 * replaces the stored controllers only when DOMAIN_CONTROLLER_LIST is given.
 */
public class ADSDomainHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public static String tableName = "ADSDomainConfiguration";
	public static String tableDCName = "ADSDCConfiguration";
	public static String tableForestName = "ADSForestConfiguration";
	public static String credentialsTableName = "ADSCredentials";

	private static final String[] DOMAIN_COLUMNS = { "DOMAIN_NAME", "DOMAIN_DNS_NAME", "DOMAIN_FLAT_NAME", "DEFAULT_NAMING_CONTEXT",
			"CONFIGURATION_NAMING_CONTEXT", "DOMAIN_DNS_ZONES", "DOMAIN_FUNCTIONAL_LEVEL", "IS_DEFAULT_DOMAIN", "ADMIN_STATUS",
			"IS_AUTHENTICATION_REQUIRED", "IS_LDAP_SSL_ENABLED", "IS_AUTO_DC_SWITCHING", "STATUS_MESSAGE" };
	private static final String[] FOREST_COLUMNS = { "FOREST_NAME", "FOREST_DNS_ZONES", "SCHEMA_NAMING_CONTEXT" };
	private static final String[] CREDENTIAL_COLUMNS = { "USER_NAME", "PASSWORD" };
	private static final String[] BOOLEAN_COLUMNS = { "IS_DEFAULT_DOMAIN", "IS_AUTHENTICATION_REQUIRED", "IS_LDAP_SSL_ENABLED", "IS_AUTO_DC_SWITCHING" };

	private static Criteria nameCriteria(String domainName) {
		Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
		criteria = criteria.or(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
		return criteria.or(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false);
	}

	/** The domain's row, or null. */
	private static Row getDomainRow(String domainName) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(tableName, nameCriteria(domainName));
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(tableName);
	}

	private static Row getRow(String table, String idColumn, Object id) throws Exception {
		if (id == null) {
			return null;
		}
		DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL));
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(table);
	}

	private static void copy(Row row, Map target) {
		for (Object column : row.getColumns()) {
			Object value = row.get(column.toString());
			if (value != null) {
				target.put(column.toString(), value);
			}
		}
	}

	private static JSONObject toJSON(Row row) {
		JSONObject json = new JSONObject();
		if (row != null) {
			for (Object column : row.getColumns()) {
				json.putOpt(column.toString(), row.get(column.toString()));
			}
		}
		return json;
	}

	/** Sets the listed columns that the details hold, as booleans where the column is a flag. */
	private static void set(Row row, String[] columns, Properties details) {
		for (String column : columns) {
			Object value = details.get(column);
			if (value == null) {
				continue;
			}
			for (String flag : BOOLEAN_COLUMNS) {
				if (flag.equals(column)) {
					value = Boolean.valueOf(value.toString());
				}
			}
			row.set(column, value);
		}
	}

	/** The domain's columns, or an empty object when no such domain is configured. */
	public static JSONObject getDomainDetails(String domainName) throws Exception {
		return toJSON(getDomainRow(domainName));
	}

	public static JSONObject getDomainDetailsFromID(long domainId) throws Exception {
		return toJSON(getRow(tableName, "DOMAIN_ID", domainId));
	}

	public static JSONObject getForestDetailsFromID(String forestId) throws Exception {
		return toJSON(getRow(tableForestName, "FOREST_ID", Long.valueOf(forestId)));
	}

	/** The credential's columns, or null. */
	public static JSONObject getCredential(Long credentialId) throws Exception {
		Row row = getRow(credentialsTableName, "CREDENTIAL_ID", credentialId);
		return (row == null) ? null : toJSON(row);
	}

	/** The domain's, its forest's and (when authentication is required) its credential's columns in one set. */
	public static Properties getDomainCredentialValues(String domainName) throws Exception {
		Properties details = new Properties();
		Row domain = getDomainRow(domainName);
		if (domain == null) {
			return details;
		}
		copy(domain, details);
		Row forest = getRow(tableForestName, "FOREST_ID", domain.get("FOREST_ID"));
		if (forest != null) {
			copy(forest, details);
		}
		Row credential = getRow(credentialsTableName, "CREDENTIAL_ID", domain.get("CREDENTIAL_ID"));
		if (credential != null && Boolean.parseBoolean(String.valueOf(domain.get("IS_AUTHENTICATION_REQUIRED")))) {
			copy(credential, details);
		}
		return details;
	}

	private static List<Row> getDCRows(String domainName) throws Exception {
		List<Row> rows = new ArrayList<>();
		Row domain = getDomainRow(domainName);
		if (domain == null) {
			return rows;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableDCName));
		query.addSelectColumn(Column.getColumn(tableDCName, "*"));
		query.setCriteria(new Criteria(Column.getColumn(tableDCName, "DOMAIN_ID"), domain.get("DOMAIN_ID"), QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn(tableDCName, "PRIORITY_ID"), true));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		for (Iterator it = dataObject.getRows(tableDCName); it.hasNext();) {
			rows.add((Row) it.next());
		}
		return rows;
	}

	/** Every configured domain controller of the domain, by priority. */
	public static List<String> getDomainConfigurationList(String domainName) throws Exception {
		List<String> names = new ArrayList<>();
		for (Row row : getDCRows(domainName)) {
			names.add((String) row.get("DOMAIN_CONTROLLER_NAME"));
		}
		return names;
	}

	/** The domain controllers of the domain that were last found operational, by priority. */
	public static List<String> getDCList(String domainName) throws Exception {
		List<String> names = new ArrayList<>();
		for (Row row : getDCRows(domainName)) {
			String message = (String) row.get("MESSAGE");
			if (message == null || !message.contains("not_opertional")) {
				names.add((String) row.get("DOMAIN_CONTROLLER_NAME"));
			}
		}
		return names;
	}

	/** The DOMAIN_NAME of the default domain, or "" when there is none. */
	public static String getDefaultDomainName() throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL));
		return dataObject.isEmpty() ? "" : (String) dataObject.getFirstRow(tableName).get("DOMAIN_NAME");
	}

	public static boolean checkDomainExists(String domainName) throws Exception {
		return getDomainRow(domainName) != null;
	}

	/** The DOMAIN_ID of the domain, or null. */
	public static Long getDomainId(String domainName) throws Exception {
		Row row = getDomainRow(domainName);
		return (row == null) ? null : (Long) row.get("DOMAIN_ID");
	}

	/** The DOMAIN_IDs of the named domains that are configured. */
	public static ArrayList getDomainIDList(ArrayList domainNames) throws Exception {
		ArrayList ids = new ArrayList();
		for (Object name : domainNames) {
			Long id = getDomainId(String.valueOf(name));
			if (id != null) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** Sets ADMIN_STATUS ("1" enabled, "0" disabled) of the domain named by DOMAIN_NAME. */
	public static void changeDomainStatus(Properties prop) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(tableName, nameCriteria(prop.getProperty("DOMAIN_NAME")));
		if (dataObject.isEmpty()) {
			throw new Exception("Domain not configured: " + prop.getProperty("DOMAIN_NAME"));
		}
		Row row = dataObject.getFirstRow(tableName);
		row.set("ADMIN_STATUS", Integer.valueOf(prop.getProperty("ADMIN_STATUS")));
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
	}

	/** Stores a new domain with its forest, credential and domain controllers (DOMAIN_CONTROLLER_LIST). */
	public void addDomainDetails(Properties prop) throws Exception {
		DataObject forest = new WritableDataObject();
		Row forestRow = new Row(tableForestName);
		set(forestRow, FOREST_COLUMNS, prop);
		forest.addRow(forestRow);
		CommonUtil.getPersistence().add(forest);

		DataObject credential = new WritableDataObject();
		Row credentialRow = new Row(credentialsTableName);
		set(credentialRow, CREDENTIAL_COLUMNS, prop);
		credential.addRow(credentialRow);
		CommonUtil.getPersistence().add(credential);

		DataObject domain = new WritableDataObject();
		Row domainRow = new Row(tableName);
		set(domainRow, DOMAIN_COLUMNS, prop);
		if (prop.get("ADMIN_STATUS") == null) {
			domainRow.set("ADMIN_STATUS", 1);
		} else {
			domainRow.set("ADMIN_STATUS", Integer.valueOf(prop.get("ADMIN_STATUS").toString()));
		}
		domainRow.set("FOREST_ID", forestRow.get("FOREST_ID"));
		domainRow.set("CREDENTIAL_ID", credentialRow.get("CREDENTIAL_ID"));
		domain.addRow(domainRow);
		CommonUtil.getPersistence().add(domain);
		addDCs((Long) domainRow.get("DOMAIN_ID"), (List) prop.get("DOMAIN_CONTROLLER_LIST"));
	}

	private static void addDCs(Long domainId, List dcList) throws Exception {
		if (dcList == null || dcList.isEmpty()) {
			return;
		}
		DataObject dcs = new WritableDataObject();
		long priority = 1;
		for (Object dc : dcList) {
			Row row = new Row(tableDCName);
			row.set("DOMAIN_ID", domainId);
			if (dc instanceof Properties) {
				Properties props = (Properties) dc;
				row.set("DOMAIN_CONTROLLER_NAME", props.get("DOMAIN_CONTROLLER_NAME"));
				row.set("PRIORITY_ID", props.get("PRIORITY_ID") == null ? priority : Long.valueOf(props.get("PRIORITY_ID").toString()));
				row.set("MESSAGE", props.get("MESSAGE"));
			} else {
				row.set("DOMAIN_CONTROLLER_NAME", String.valueOf(dc));
				row.set("PRIORITY_ID", priority);
			}
			priority++;
			dcs.addRow(row);
		}
		CommonUtil.getPersistence().add(dcs);
	}

	/**
	 * Saves the details of the domain named by DOMAIN_NAME: its own columns, its forest's and credential's, and,
	 * when DOMAIN_CONTROLLER_LIST is given, its domain controllers in place of the stored ones.
	 */
	public static boolean updateDomainDetails(Properties domainDetails) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(tableName, nameCriteria(domainDetails.getProperty("DOMAIN_NAME")));
		if (dataObject.isEmpty()) {
			LOGGER.log(Level.INFO, "ADSDomainHandler.updateDomainDetails: no domain {0}", domainDetails.getProperty("DOMAIN_NAME"));
			return false;
		}
		Row domainRow = dataObject.getFirstRow(tableName);
		set(domainRow, DOMAIN_COLUMNS, domainDetails);
		if (domainDetails.get("ADMIN_STATUS") != null) {
			domainRow.set("ADMIN_STATUS", Integer.valueOf(domainDetails.get("ADMIN_STATUS").toString()));
		}
		dataObject.updateRow(domainRow);
		CommonUtil.getPersistence().update(dataObject);
		updateLinked(tableForestName, "FOREST_ID", domainRow.get("FOREST_ID"), FOREST_COLUMNS, domainDetails);
		updateLinked(credentialsTableName, "CREDENTIAL_ID", domainRow.get("CREDENTIAL_ID"), CREDENTIAL_COLUMNS, domainDetails);
		List dcList = (List) domainDetails.get("DOMAIN_CONTROLLER_LIST");
		if (dcList != null) {
			Long domainId = (Long) domainRow.get("DOMAIN_ID");
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			addDCs(domainId, dcList);
		}
		return true;
	}

	private static void updateLinked(String table, String idColumn, Object id, String[] columns, Properties details) throws Exception {
		if (id == null) {
			return;
		}
		DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL));
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow(table);
			set(row, columns, details);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
	}
}
