package com.calvodex.rmp.bmr.configure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.domaincontroller.DCBackupScheduler;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bare-metal (BMR) backup of domain controllers and servers as the DC backup keeps it:
 * machines in RMPDomainControllers, backups in RMPDCBackupInfo and RMPOperationInfo.
 */
public class BMRDatabase {

	/** Whether the native library that builds the recovery ISO could be loaded. */
	private static volatile Boolean isoLibraryLoaded = null;

	public static void setDLLDetails(boolean isLoaded) {
		// volatile so a value set on one thread is seen by readers on others.
		isoLibraryLoaded = isLoaded;
		LogWriter.bmr.info("BMRDatabase.setDLLDetails " + isLoaded);
	}

	/** null until the library was tried. */
	public static Boolean isDLLLoaded() {
		// Callers must check for null before unboxing, since unboxing null throws
		// NullPointerException.
		return isoLibraryLoaded;
	}

	private static Long getDomainId(String domainName) {
		Properties domain = RMPDomainHandler.getDomainDetailsByName(domainName);
		// null for an unknown domain; a missing DOMAIN_ID property makes Long.valueOf throw
		// NumberFormatException.
		return domain == null ? null : Long.valueOf(domain.getProperty("DOMAIN_ID"));
	}

	/** Scheduled DC backups of the domain pause and resume with its AD backup. */
	public static void enableOrDisableAllDCs(long domainId, boolean toPause) {
		// The scheduler takes an enable flag, so pausing passes false.
		DCBackupScheduler.enableDisableAllSchedulesByDomain(domainId, !toPause);
	}

	/**
	 * The machines (of one domain, or all when domainName is null): serverID, serverName, domainId,
	 * objectType ("DC" or another server type) and isLicensed (LicenseType ordinal).
	 */
	public static JSONArray getBMRMachineDetails(String domainName) {
		JSONArray machines = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPDomainControllers", "IS_DELETED"), false, QueryConstants.EQUAL);
			if (domainName != null) {
				criteria = criteria.and(Column.getColumn("RMPDomainControllers", "DOMAIN_ID"), getDomainId(domainName), QueryConstants.EQUAL);
			}
			DataObject dobj = CommonUtil.getPersistence().get("RMPDomainControllers", criteria);
			Iterator rows = dobj.getRows("RMPDomainControllers");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject machine = new JSONObject();
				machine.put("serverID", row.get("DC_ID"));
				machine.put("serverName", row.get("DC_NAME"));
				machine.put("domainId", row.get("DOMAIN_ID"));
				machine.put("objectType", row.get("SERVER_TYPE"));
				// A null LICENSE_TYPE is reported as ordinal 0.
				machine.put("isLicensed", row.get("LICENSE_TYPE") == null ? 0 : ((Number) row.get("LICENSE_TYPE")).intValue());
				machines.put(machine);
			}
		} catch (Exception e) {
			// An error partway through returns the machines gathered before it.
			LogWriter.bmr.severe("BMRDatabase.getBMRMachineDetails " + e);
		}
		return machines;
	}

	/** "DC" for a domain controller, else the machine's server type; "" when unknown. */
	public static String getObjectTypeFromId(long dcId) {
		try {
			DataObject dobj = CommonUtil.getPersistence().get("RMPDomainControllers",
					new Criteria(Column.getColumn("RMPDomainControllers", "DC_ID"), dcId, QueryConstants.EQUAL));
			// A missing machine and a null SERVER_TYPE both yield "".
			if (!dobj.isEmpty() && dobj.getFirstRow("RMPDomainControllers").get("SERVER_TYPE") != null) {
				return dobj.getFirstRow("RMPDomainControllers").get("SERVER_TYPE").toString();
			}
		} catch (Exception e) {
			LogWriter.bmr.severe("BMRDatabase.getObjectTypeFromId " + e);
		}
		return "";
	}

	/** True when a machine of the domain is configured for BMR backup (enabled or disabled). */
	public static boolean isBMRConfigured(String domainName) {
		try {
			Long domainId = getDomainId(domainName);
			if (domainId == null) {
				return false;
			}
			Criteria criteria = new Criteria(Column.getColumn("RMPDomainControllers", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
					.and(Column.getColumn("RMPDomainControllers", "IS_DELETED"), false, QueryConstants.EQUAL)
					.and(Column.getColumn("RMPDomainControllers", "BACKUP_CONFIGURATION_STATUS"), new Integer[] { 0, 1 }, QueryConstants.IN);
			return !CommonUtil.getPersistence().get("RMPDomainControllers", criteria).isEmpty();
		} catch (Exception e) {
			LogWriter.bmr.severe("BMRDatabase.isBMRConfigured " + e);
		}
		return false;
	}

	/** True when a BMR backup of the domain completed. */
	public static boolean isBMRBackupDone(String domainName) {
		try {
			Long domainId = getDomainId(domainName);
			if (domainId == null) {
				return false;
			}
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
					.and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.DCFullBackup.ordinal(), QueryConstants.EQUAL)
					.and(Column.getColumn("RMPOperationInfo", "STATUS"), OperationStatus.Completed.ordinal(), QueryConstants.EQUAL);
			return !CommonUtil.getPersistence().get("RMPOperationInfo", criteria).isEmpty();
		} catch (Exception e) {
			LogWriter.bmr.severe("BMRDatabase.isBMRBackupDone " + e);
		}
		return false;
	}

	/**
	 * For each machine of the domain ({"domain": name}) its latest completed backup: dc (name), size
	 * (bytes) and operationId.
	 */
	public static JSONArray getDCChartDetails(JSONObject domainDetails) {
		JSONArray operations = new JSONArray();
		try {
			// A missing "domain" key throws and is caught, giving an empty array like an unknown
			// domain.
			Long domainId = getDomainId(domainDetails.getString("domain"));
			if (domainId == null) {
				return operations;
			}
			// Deleted machines are excluded, and an error here yields no machines rather than
			// throwing.
			JSONArray machines = getBMRMachineDetails(domainDetails.getString("domain"));
			for (int i = 0; i < machines.length(); i++) {
				JSONObject machine = machines.getJSONObject(i);
				// One query per machine, so the cost grows with the number of machines.
				SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDCBackupInfo"));
				query.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "*"));
				query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
				query.addJoin(new Join("RMPDCBackupInfo", "RMPOperationInfo", new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN));
				query.setCriteria(new Criteria(Column.getColumn("RMPDCBackupInfo", "DC_ID"), machine.get("serverID"), QueryConstants.EQUAL)
						.and(Column.getColumn("RMPOperationInfo", "STATUS"), OperationStatus.Completed.ordinal(), QueryConstants.EQUAL));
				// Sorting OPERATION_ID descending makes the first row the one with the highest id,
				// taken as the latest backup.
				query.addSortColumn(new SortColumn("RMPDCBackupInfo", "OPERATION_ID", false));
				DataObject dobj = CommonUtil.getPersistence().get(query);
				if (dobj.isEmpty()) {
					continue;
				}
				Row row = dobj.getFirstRow("RMPDCBackupInfo");
				JSONObject operation = new JSONObject();
				operation.put("dc", machine.get("serverName"));
				// A null SIZE is reported as 0 bytes.
				operation.put("size", row.get("SIZE") == null ? 0 : row.get("SIZE"));
				operation.put("operationId", row.get("OPERATION_ID"));
				operations.put(operation);
			}
		} catch (Exception e) {
			// An error partway through returns the machines' entries gathered before it.
			LogWriter.bmr.severe("BMRDatabase.getDCChartDetails " + e);
		}
		return operations;
	}
}
