/*
 * Keeps a database table of each domain's controllers in step with Active Directory, and answers
 * queries over that table for backup configuration. findAllDCs reads controller computer objects
 * from the directory. syncAndUpdateDomainControllers matches them to RMPDomainControllers rows by
 * GUID, then by distinguished name, and inserts the rest as unconfigured. The
 * BACKUP_CONFIGURATION_STATUS column is the shared state: -1 means not configured, 1 enabled and 0
 * disabled. getDCsList filters on it, and setDCStatus changes it along with the DC's backup
 * schedules. Failures are logged and swallowed, so callers get an empty, partial, null or default
 * result rather than an exception.
 */
package com.calvodex.rmp.domaincontroller;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.LicenseType;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCUtil {

	/**
	 * Returns one Properties per DC found, mapping each requested attribute name to the string
	 * form of its first value. The search runs on the domain's default naming context, taken from
	 * the stored domain details. On any failure it returns what was collected so far, which may be
	 * nothing.
	 */
	public static ArrayList findAllDCs(String domain, String userDomain, String user, String password, String dcName) {
		// To get all the DCs in the requested domain.

		ArrayList result = new ArrayList();

		try {
			Properties rmpDomainDetails = RMPDomainHandler.getDomainDetailsByName(domain);
			String baseDN = (String) rmpDomainDetails.get("DEFAULT_NAMING_CONTEXT");

			String[] attrs = {"distinguishedName", "cn", "dNSHostName", "objectGUID", "operatingSystemVersion", "sAMAccountName"};
			// Matches computer objects whose operatingSystem begins with "Windows Serv" and whose
			// userAccountControl has the 8192 bit set. The long dotted number selects the
			// bitwise-AND matching rule, so this is a bit test rather than an equality test.
			String filter = "(&(objectCategory=computer)(operatingSystem=Windows Serv*)(userAccountControl:1.2.840.113556.1.4.803:=8192))";

			ArrayList<Properties> dcList = ADSNativeHandler.executeADQuery(domain, attrs, filter, baseDN);
			LogWriter.bmr.info("dcList (" + domain + "): " + dcList);

			for (int i = 0; i < dcList.size(); i++) {
				Properties prop = new Properties();
				for (Object key: dcList.get(i).keySet()) {
					// The native query gives each attribute as a list of values and only element 0
					// is kept. Further values of a multi-valued attribute are dropped, and an
					// empty list throws, which ends the loop through the outer catch.
					prop.setProperty(key.toString(), ((ArrayList) dcList.get(i).get(key)).get(0).toString());
				}
				result.add(prop);
			}
		} catch (Exception ex) {
			LogWriter.bmr.severe("Exception at getAllDcs: " + ex.getMessage());
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Synchronized on the class, so two syncs (including the one deleteDC starts) never interleave
	 * their look-up-then-insert steps for the same DCs.
	 */
	public synchronized static void syncAndUpdateDomainControllers(Properties domainDetails) {
		// To get all the domain controllers and store it in the database.
		try {
			DataObject newlyAddedDCsDataobject = CommonUtil.getPersistence().constructDataObject();
			ArrayList<Long> newlyAddedDCIds = new ArrayList<>();
			String user = null;
			String password = null;
			String dcName = null;
			String userDomain = null;
			String domain = domainDetails.getProperty("DOMAIN_NAME");
			Long domainId = Long.parseLong(domainDetails.getProperty("DOMAIN_ID"));
			String authenticationRequired = domainDetails.getProperty("IS_AUTHENTICATION_REQUIRED");

			// Credentials and the first listed DC are read only when the flag equals "true",
			// ignoring case. DOMAIN_CONTROLLER_LIST must then be non-empty, or get(0) throws and
			// the whole sync is abandoned.
			if (authenticationRequired != null && authenticationRequired.equalsIgnoreCase("true")) {
				userDomain = domainDetails.getProperty("USER_DOMAIN_NAME");
				user = domainDetails.getProperty("USER_NAME");
				password = domainDetails.getProperty("PASSWORD");
				ArrayList dcList = (ArrayList) domainDetails.get("DOMAIN_CONTROLLER_LIST");
				dcName = (String) dcList.get(0);
			}

			ArrayList allDCList = findAllDCs(domain, userDomain, user, password, dcName);
			Criteria domainCriteria = new Criteria(Column.getColumn("RMPDomainControllers", "DOMAIN_ID"),
				domainId, QueryConstants.EQUAL);

			for (int i = 0; i < allDCList.size(); i++) {
				Properties dcProps = (Properties) allDCList.get(i);
				// cn and dNSHostName are lowercased before they are stored. If either attribute is
				// absent this throws, and the outer catch ends the sync before the batch insert
				// and the audit run.
				String newDcCn = dcProps.getProperty("cn").toLowerCase();
				String newDCDn = dcProps.getProperty("distinguishedName");
				String newDcDnsName = dcProps.getProperty("dNSHostName").toLowerCase();
				String newDcGuid = dcProps.getProperty("objectGUID");
				// The address is resolved from the cn first, and from the DNS host name only if
				// that fails. When both fail the rows below store "-" instead of null.
				String ipv4Address = GeneralUtil.getIPv4Address(newDcCn);
				if (ipv4Address == null) {
					ipv4Address = GeneralUtil.getIPv4Address(newDcDnsName);
				}

				// Check if DC already exist.
				SelectQuery guidSelectQuery = new SelectQueryImpl(Table.getTable("RMPDomainControllers"));
				guidSelectQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "*"));
				Criteria guidEqualsCriteria = new Criteria(
					Column.getColumn("RMPDomainControllers", "OBJECT_GUID"), newDcGuid, QueryConstants.EQUAL);
				// The GUID match is limited to this domain's id, so a row with the same GUID under
				// another domain counts as not present.
				guidSelectQuery.setCriteria(domainCriteria.and(guidEqualsCriteria));
				DataObject existingDCsDataObject = CommonUtil.getPersistence().get(guidSelectQuery);

				// Check if a DC with the same distinguished name but a different GUID is already present
				SelectQuery dnSelectQuery = new SelectQueryImpl(Table.getTable("RMPDomainControllers"));
				dnSelectQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "*"));
				Criteria dnCriteria = new Criteria(
					Column.getColumn("RMPDomainControllers", "DISTINGUISHED_NAME"), newDCDn, QueryConstants.EQUAL);
				Criteria guidNotEqualsCriteria = new Criteria(
					Column.getColumn("RMPDomainControllers", "OBJECT_GUID"), newDcGuid, QueryConstants.NOT_EQUAL);
				// Finds a row in this domain with the same distinguished name but a different
				// GUID, meaning the directory object was recreated. It is used only when the GUID
				// lookup came back empty.
				dnSelectQuery.setCriteria(domainCriteria.and(dnCriteria).and(guidNotEqualsCriteria));
				DataObject dnDataObject = CommonUtil.getPersistence().get(dnSelectQuery);

				// The order of branches matters. A GUID hit updates name, DN, host name and
				// address. Otherwise a DN hit keeps the row, with its DC_ID, status and schedules,
				// and takes the new GUID. Otherwise a new row is queued. Example: stored GUID A at
				// DN X, directory now reports GUID B at DN X, so the second branch runs and the
				// row ends with GUID B.
				if (!existingDCsDataObject.isEmpty()) { // DC with existing GUID
					Row row = existingDCsDataObject.getFirstRow("RMPDomainControllers");
					row.set("DC_NAME", newDcCn);
					row.set("DISTINGUISHED_NAME", newDCDn);
					row.set("DNS_HOST_NAME", newDcDnsName);
					row.set("IP_ADDRESS", ipv4Address == null ? "-" : ipv4Address);
					existingDCsDataObject.updateRow(row);
					CommonUtil.getPersistence().update(existingDCsDataObject);
				} else if (!dnDataObject.isEmpty()) { // DCs with modified GUID
					Row row = dnDataObject.getFirstRow("RMPDomainControllers");
					String oldDcGuid = String.valueOf(row.get("OBJECT_GUID"));
					row.set("DC_NAME", newDcCn);
					row.set("OBJECT_GUID", newDcGuid);
					row.set("DNS_HOST_NAME", newDcDnsName);
					row.set("IP_ADDRESS", ipv4Address == null ? "-" : ipv4Address);
					dnDataObject.updateRow(row);
					CommonUtil.getPersistence().update(dnDataObject);
					LogWriter.bmr.info(String.format("guid change for dc: %s, old: %s, new: %s;",
						newDcCn, oldDcGuid, newDcGuid));
				} else { // New DC
					Row row = new Row("RMPDomainControllers");
					// DC_ID is read back from this row before any insert happens, so the id list
					// built below depends on values being generated here.
					DataAccess.generateValues(row);
					row.set("DOMAIN_ID", domainId);
					row.set("DC_NAME", newDcCn);
					row.set("DISTINGUISHED_NAME", newDCDn);
					row.set("DNS_HOST_NAME", newDcDnsName);
					row.set("OBJECT_GUID", newDcGuid);
					row.set("IS_DELETED", false);
					row.set("SERVER_TYPE", "DC");
					row.set("IP_ADDRESS", ipv4Address == null ? "-" : ipv4Address);
					row.set("LICENSE_TYPE", LicenseType.NotRequired.ordinal());
					// New DCs start at -1, not configured, so they appear in getUnconfiguredDCs
					// until setDCStatus changes them.
					row.set("BACKUP_CONFIGURATION_STATUS", -1);
					newlyAddedDCsDataobject.addRow(row);
					newlyAddedDCIds.add((Long) row.get("DC_ID"));
				}
			}
			// New rows are inserted in one batch after the loop, and default backup settings are
			// applied only to their ids. A sync that finds nothing new skips both steps.
			if (!newlyAddedDCsDataobject.isEmpty()) {
				CommonUtil.getPersistence().add(newlyAddedDCsDataobject);
				DCBackupConfiguration.setDefaultBackupSettingsForDCs(newlyAddedDCIds);
			}

			// The audit entry records how many DCs this run newly added, under the current login
			// taken from AuthUtil. It is written even when that count is zero.
			JSONObject auditObject = new JSONObject();
			auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
			auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
			auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
			auditObject.put("ACTIVITY_OBJECT", domain);
			auditObject.put("ACTIVITY_TYPE_ID", 134);
			auditObject.put("STATUS", "rmp.common.success");
			JSONObject normalParams = new JSONObject();
			normalParams.put("Newly found DCs", newlyAddedDCIds.size());
			auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", normalParams));
			RMPAuditHandler.fillAuditDetails(auditObject, false);
		} catch (Exception ex) {
			LogWriter.bmr.severe("Exception at addDCDetailsToRMPDomainControllers: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public static JSONArray getUnconfiguredDCs(Long domainId) {
		// Returns all unconfigured DCs of the given domain.

		return getDCsList(domainId, false, false, 1, -1);
	}

	/**
	 * When isConfigured is null, no status filter is applied. True selects status 1, plus 0 when
	 * includeDisabled is set. False selects -1 and ignores includeDisabled. Rows come back sorted
	 * by ascending DC_ID.
	 */
	public static JSONArray getDCsList(Long domainId, Boolean isConfigured, boolean includeDisabled, int pageNo, int pageSize) {
		// Returns a list of DCs of the given domain.

		JSONArray dcList = new JSONArray();

		try {
			SelectQuery dcSelectQuery = new SelectQueryImpl(Table.getTable("RMPDomainControllers"));
			dcSelectQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "*"));

			// Criteria for retrieving DC data.
			Criteria domainIdCriteria = new Criteria(Column.getColumn("RMPDomainControllers", "DOMAIN_ID"),
				domainId, QueryConstants.EQUAL);

			if (isConfigured != null) {
				ArrayList<Integer> statusArr = new ArrayList<>();
				if (isConfigured) {
					// Configured - Status = 1 (Enabled) [+ 0 (Disabled)].
					statusArr.add(1);
					if (includeDisabled) {
						statusArr.add(0);
					}
				} else {
					// Unconfigured - Status = -1. (Flag for not configured).
					statusArr.add(-1);
				}
				Criteria statusCriteria = new Criteria(Column.getColumn("RMPDomainControllers", "BACKUP_CONFIGURATION_STATUS"),
					statusArr.toArray(), QueryConstants.IN);
				domainIdCriteria = domainIdCriteria.and(statusCriteria);
			}

			dcSelectQuery.setCriteria(domainIdCriteria);
			dcSelectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPDomainControllers", "DC_ID"), true));
			// The range start is 1-based. For example, pageNo 3 with pageSize 20 gives start 41
			// and 20 rows. Every caller here passes page 1 with size -1, which gives start 1 and
			// size -1.
			dcSelectQuery.setRange(new Range((pageNo - 1) * pageSize + 1, pageSize));

			DataObject dcDataObj = CommonUtil.getPersistence().get(dcSelectQuery);

			Iterator dcIterator = dcDataObj.getRows("RMPDomainControllers");

			while (dcIterator.hasNext()) {

				Row row = (Row) dcIterator.next();
				Long dcId = (Long) row.get("DC_ID");
				// toString on DC_NAME and IP_ADDRESS relies on the sync writing both columns, with
				// "-" standing in for an unresolved address.
				String dcName = row.get("DC_NAME").toString();
				String ipAddr = row.get("IP_ADDRESS").toString();

				JSONObject dcObj = new JSONObject();
				dcObj.put("dcId", dcId);
				dcObj.put("dcName", dcName);
				dcObj.put("ipAddr", ipAddr);

				dcList.put(dcObj);
			}
		} catch (Exception ex) {
			LogWriter.bmr.severe("Exception at getUnconfiguredDCs: " + ex.getMessage());
			ex.printStackTrace();
		}

		return dcList;
	}

	/**
	 * Returns dcId, names, GUID, domain id and the domain's name from the stored domain details.
	 * It returns null when no row matches or a lookup fails. Callers that dereference the result
	 * inside their own try blocks stop there on null.
	 */
	public static JSONObject getDCDetailsById(long dcId) {
		// To retrieve the details of the DC with the given ID.

		JSONObject dcDetailsResult = null;

		try {

			SelectQuery dcSelectQuery = new SelectQueryImpl(Table.getTable("RMPDomainControllers"));
			dcSelectQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "*"));

			// Criteria for retrieving DC data.
			Criteria dcIdCriteria = new Criteria(Column.getColumn("RMPDomainControllers", "DC_ID"), dcId,
				QueryConstants.EQUAL);

			dcSelectQuery.setCriteria(dcIdCriteria);

			DataObject dcDataObj = CommonUtil.getPersistence().get(dcSelectQuery);

			Iterator dcIterator = dcDataObj.getRows("RMPDomainControllers");

			if (dcIterator.hasNext()) {
				Row row = (Row) dcIterator.next();
				String dcName = row.get("DC_NAME").toString();
				String dcDnsName = row.get("DNS_HOST_NAME").toString();
				String objectGuid = row.get("OBJECT_GUID").toString();
				Long domainId = (Long) row.get("DOMAIN_ID");
				Integer status = Integer.parseInt(row.get("BACKUP_CONFIGURATION_STATUS").toString());

				dcDetailsResult = new JSONObject();
				dcDetailsResult.put("dcId", dcId);
				dcDetailsResult.put("dcName", dcName);
				dcDetailsResult.put("dcDnsName", dcDnsName);
				dcDetailsResult.put("domainId", domainId);
				dcDetailsResult.put("objectGuid", objectGuid);
				dcDetailsResult.put("domainName", RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME"));
			}
		} catch (Exception ex) {
			LogWriter.bmr.severe("Exception at getDCDetailsById: " + ex.getMessage());
			ex.printStackTrace();
		}

		return dcDetailsResult;
	}

	/**
	 * Builds one entry per enabled domain (ADMIN_STATUS "1") that the requesting technician is
	 * authorised for. Each entry holds domainId, domainName and that domain's configured DC list.
	 * A failure partway returns the domains already added.
	 */
	public static JSONArray getDomainVsDcDetails(HttpServletRequest request, boolean includeDisabledDCs) {
		// To retrieve all DCs present in the system for the backup scheduler.

		JSONArray domainVsDcDetails = new JSONArray();

		try {

			// Getting domain details
			ArrayList<Properties> allDomainDetails = RMPDomainHandler.getRMPDomainDetails();

			for (int i = 0; i < allDomainDetails.size(); i++) {
				if (allDomainDetails.get(i).get("ADMIN_STATUS").toString().equals("1")) { //adminStatus=1 (Enabled), adminStatus=0 (Disabled)

					// Check if technician is authorised for domain
					Long domainId = Long.valueOf(allDomainDetails.get(i).get("DOMAIN_ID").toString());
					if (RMPTechnicianHandler.isUserAuthorisedForDomain(domainId, request)) {
						JSONObject domainObj = new JSONObject();
						domainObj.put("domainId", domainId);
						domainObj.put("domainName", allDomainDetails.get(i).get("DOMAIN_NAME"));

						// Getting all the configured DCs from the current domain that reports the status as 1 - Enabled (and 0 - Disabled if flag enabled).
						JSONArray dcList = getDCsList(domainId, true, includeDisabledDCs, 1, -1);
						domainObj.put("dcList", dcList);

						domainVsDcDetails.put(domainObj);
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.bmr.severe("Exception at getDomainVsDCDetails: " + ex.getMessage());
			ex.printStackTrace();
		}

		return domainVsDcDetails;
	}

	/**
	 * Writes the new status first, then aligns the schedules: -1 deletes the DC's schedules, 1
	 * enables them and 0 disables them. An audit entry follows, with an activity type chosen by
	 * status. If no row matches, getDCDetailsById returns null and the audit step throws into the
	 * catch, so nothing is audited.
	 */
	public static void setDCStatus(long dcId, int statusToSet, boolean enableAudit) {
		// To set status to a DC.
		// status - 1 (Enabled), 0 (Disabled), -1 (Flag for not configured).
		try {

			int activityType = -1;

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPDomainControllers"));
			selectQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "DC_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "BACKUP_CONFIGURATION_STATUS"));
			Criteria dcIdCriteria = new Criteria(Column.getColumn("RMPDomainControllers", "DC_ID"), dcId,
				QueryConstants.EQUAL);
			selectQuery.setCriteria(dcIdCriteria);

			DataObject dObj = CommonUtil.getPersistence().get(selectQuery);

			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("RMPDomainControllers");

				row.set("BACKUP_CONFIGURATION_STATUS", statusToSet);
				dObj.updateRow(row);
				CommonUtil.getPersistence().update(dObj);

				if (statusToSet == -1) { //Dont configure/delete
					DCBackupScheduler.deleteSchedules(dcId);
					activityType = 131;
				} else { //Enable/Disable DC backup
					DCBackupScheduler.enableDisableAllSchedulesByDC(dcId, statusToSet == 1); //Sets/Disables backup state for each schedules in the selected dc.
					activityType = statusToSet == 1 ? 129 : 130;
				}
			}

			JSONObject dcDetails = getDCDetailsById(dcId);
			String domainName = dcDetails.getString("domainName");
			JSONObject auditObject = new JSONObject();
			auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
			auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
			auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
			auditObject.put("ACTIVITY_OBJECT", domainName);
			auditObject.put("ACTIVITY_TYPE_ID", activityType);
			auditObject.put("STATUS", "rmp.common.success");
			JSONObject normalParams = new JSONObject();
			normalParams.put("DC", dcDetails.getString("dcName"));
			auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", normalParams));
			RMPAuditHandler.fillAuditDetails(auditObject, false);
		} catch (Exception ex) {
			LogWriter.bmr.severe("Exception at setDCStatus: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the stored status (1, 0 or -1), or null when the DC id is unknown or the query
	 * fails. Callers must therefore tell null apart from -1.
	 */
	public static Integer getDCStatus(long dcId) {
		// To check the DC status in the RMPDomainController table.
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPDomainControllers"));
			selectQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "DC_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "BACKUP_CONFIGURATION_STATUS"));
			Criteria dcIdCriteria = new Criteria(Column.getColumn("RMPDomainControllers", "DC_ID"), dcId,
				QueryConstants.EQUAL);
			selectQuery.setCriteria(dcIdCriteria);

			DataObject dObj = CommonUtil.getPersistence().get(selectQuery);

			if (dObj.isEmpty()) {
				return null;
			}

			Row row = dObj.getFirstRow("RMPDomainControllers");
			Integer status = (Integer) row.get("BACKUP_CONFIGURATION_STATUS");

			return status;
		} catch (Exception ex) {
			LogWriter.bmr.severe("Exception at getDCStatus(): " + ex.getMessage());
			ex.printStackTrace();
		}

		return null;
	}

	public static void deleteDC(long dcId) {
		// To delete a DC and it's backup information.
		try {
			LogWriter.bmr.severe("deleteDC: " + dcId);
			// The domain id is read before anything is deleted, because the resync at the end
			// needs it and the row is gone by then. An unknown dcId makes this throw, and nothing
			// is deleted.
			long domainId = getDCDetailsById(dcId).getLong("domainId");

			//To delete backup schedules configured for the DC.
			DCBackupScheduler.deleteSchedules(dcId);

			//Mark the DC as not configured.
			setDCStatus(dcId, -1, true);

			//To get backup details.
			JSONArray backupDetails = DCBackupInfo.getBackupDetailsByDC(dcId, 1, -1).getJSONArray("backupDetails");

			//To delete backup details of the DC.
			ArrayList<Long> opIdsToDelete = new ArrayList<>();
			// Each backup record's operationId is collected so that the matching RMPOperationInfo
			// rows can be removed.
			for (int i = 0; i < backupDetails.length(); i++) {
				opIdsToDelete.add(backupDetails.getJSONObject(i).getLong("operationId"));
			}

			//Delete the records from the RMPOperationInfo table.
			Persistence per = CommonUtil.getPersistence();
			// The whole table is loaded with no criteria. Rows are then removed from the in-memory
			// copy by the IN criteria, and update persists those deletions. The DC row below is
			// removed the same way.
			DataObject operationInfoDelRow = per.get("RMPOperationInfo", (Criteria) null);
			Criteria opIdCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"),
				opIdsToDelete.toArray(), QueryConstants.IN);
			operationInfoDelRow.deleteRows("RMPOperationInfo", opIdCriteria);
			per.update(operationInfoDelRow);

			//Delete the records from the RMPDomainControllers table.
			DataObject dcDelRow = per.get("RMPDomainControllers", (Criteria) null);
			Criteria dcIdCriteria = new Criteria(Column.getColumn("RMPDomainControllers", "DC_ID"),
				dcId, QueryConstants.EQUAL);
			dcDelRow.deleteRows("RMPDomainControllers", dcIdCriteria);
			// After the row is removed, the domain is resynced. A controller the directory still
			// reports therefore comes back as a new row with a fresh DC_ID and status -1, without
			// its old schedules or backup records.
			per.update(dcDelRow);

			// Resync the domain's DCs in the database.
			syncAndUpdateDomainControllers(RMPDomainHandler.getDomainDetailsById(domainId));
		} catch (Exception ex) {
			LogWriter.bmr.severe("Exception at deleteDC: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Only status-1 DCs are listed, sorted by DC_ID, so the lowest id in each domain stays
	 * enabled. For example, with enabled ids 4, 7 and 9, DCs 7 and 9 are set to 0.
	 */
	public static void disableAllExceptOneDC() {
		// Disables all enabled DCs except the first one in each domain.
		try {
			LogWriter.bmr.info("disableAllExceptOneDC()");
			ArrayList<Properties> domains = RMPDomainHandler.getRMPDomainDetails();

			for (Properties domainPop : domains) {
				Long domainId = Long.parseLong(domainPop.getProperty("DOMAIN_ID"));
				JSONArray enabledDCs = getDCsList(domainId, true, false, 1, -1);
				for (int i = 0; i < enabledDCs.length(); i++) {
					if (i == 0) {
						continue;
					}
					setDCStatus(enabledDCs.getJSONObject(i).getLong("dcId"), 0, false);
				}
			}

		} catch (Exception ex) {
			LogWriter.bmr.severe("Exception at disableAllExceptOneDC: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public static int getDomainMaxDCLimitForBackup() {
		//We are passing default value as 10 in case of issue in retrieving the limit from SystemParams.
		try {
			// A missing or non-numeric system parameter makes parseInt throw, and the catch then
			// lets the method fall through to the default.
			return Integer.parseInt(GeneralUtil.getSystemParamsValue("DOMAIN_MAX_DC_LIMIT_FOR_BACKUP"));
		} catch (Exception ex) {
			LogWriter.bmr.severe("Exception at getDomainMaxDCLimitForBackup: " + ex.getMessage());
			ex.printStackTrace();
		}

		return 10;
	}
}
