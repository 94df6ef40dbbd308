/*
 * Reads the configured virtual environment and shapes it as JSON for callers: the host list with
 * licence flags, the dashboard counts and one environment's usage figures. Each public method
 * fills its result with defaults first. On an exception it logs and still returns that result, so
 * callers get an empty array or zeros instead of an error. The private helpers are shared by all
 * three: isTrue reads flag columns, live drops soft-deleted rows, and count sizes a fetched table.
 */
package com.calvodex.rmp.virtual.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads of the configured virtual environment: the servers added (RMPVirtualServerDetails), the
 * hypervisor hosts found on them (RMPVSPHEREDetails, with their licence state) and their virtual
 * machines (RMPVMDetails).
 */
public class VirtualConfigurationServerUtil {

	/**
	 * Accepts a Boolean or any value whose text is "true" in any case. Null and any other value
	 * read as false, so an unset flag counts as not set.
	 */
	private static boolean isTrue(Object value) {
		return value != null && Boolean.parseBoolean(value.toString());
	}

	/**
	 * Fetches the matching rows and counts them. Math.max keeps a negative size reported by the
	 * data object from reaching the caller, so the count is never below 0.
	 */
	private static int count(String table, Criteria criteria) throws Exception {
		return Math.max(0, CommonUtil.getPersistence().get(table, criteria).size(table));
	}

	/**
	 * Rows whose IS_DELETED is false, i.e. not soft-deleted; every live count in this class goes
	 * through this filter.
	 */
	private static Criteria live(String table) {
		return new Criteria(Column.getColumn(table, "IS_DELETED"), false, QueryConstants.EQUAL);
	}

	/**
	 * The hosts (all live ones for 0) with their licence state.
	 */
	public static JSONArray getVspheres(long vsphereId) {
		JSONArray hosts = new JSONArray();
		try {
			Criteria criteria = live("RMPVSPHEREDetails");
			// 0 means all live hosts; any other id narrows the result to that host, so a deleted
			// or unknown id gives an empty array.
			if (vsphereId != 0L) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), vsphereId, QueryConstants.EQUAL));
			}
			Iterator rows = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria).getRows("RMPVSPHEREDetails");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// String.valueOf turns a null host name into the text "null"; the other values are
				// put as read.
				hosts.put(new JSONObject().put("vsphereid", row.get("VSPHERE_HOST_ID"))
						.put("hostname", String.valueOf(row.get("HOST_NAME")))
						.put("virtualenvironment", row.get("VIRTUAL_ENVIRONMENT"))
						.put("islicensed", Boolean.valueOf(isTrue(row.get("IS_LICENSED")))));
			}
		} catch (Exception ex) {
			// Hosts added before the failure stay in the returned array.
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return hosts;
	}

	/**
	 * Counts for the dashboard: virtual machines (protected by a successful backup or not),
	 * servers, machines still in a backup though gone from their host (outofsync) and configured
	 * hosts.
	 */
	public static JSONObject getDashboardData() {
		// Every key is present from the start, so a failed query still yields a complete object of
		// zeros.
		JSONObject result = new JSONObject().put("totalvmcount", 0).put("safevmcount", 0).put("unsafevmcount", 0)
				.put("servercount", 0).put("outofsync", 0).put("hosts", new JSONObject().put("configured", 0));
		try {
			Set<Object> liveVMs = new HashSet<>();
			Set<Object> goneVMs = new HashSet<>();
			// All VMs, deleted ones included, are read once and split by IS_DELETED into live and
			// gone id sets.
			Iterator vms = CommonUtil.getPersistence().get("RMPVMDetails", (Criteria) null).getRows("RMPVMDetails");
			while (vms.hasNext()) {
				Row row = (Row) vms.next();
				(isTrue(row.get("IS_DELETED")) ? goneVMs : liveVMs).add(row.get("VM_ID"));
			}
			Set<Object> safeVMs = new HashSet<>();
			Set<Object> backedUpGoneVMs = new HashSet<>();
			// Caches each backup's success flag, so a backup listing many VMs is queried only
			// once.
			HashMap<Long, Boolean> successfulBackups = new HashMap<>();
			Iterator objects = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", (Criteria) null).getRows("RMPVirtualBackupObjects");
			while (objects.hasNext()) {
				Row row = (Row) objects.next();
				Object vmId = row.get("VM_ID");
				Long backupId = (Long) row.get("BACKUP_ID");
				// Gone VMs still listed in a backup are out of sync. Ids with no RMPVMDetails row
				// fall into neither set and are ignored.
				if (goneVMs.contains(vmId)) {
					backedUpGoneVMs.add(vmId);
				} else if (liveVMs.contains(vmId)) {
					if (!successfulBackups.containsKey(backupId)) {
						successfulBackups.put(backupId, hasSuccessfulRun(backupId));
					}
					if (successfulBackups.get(backupId)) {
						safeVMs.add(vmId);
					}
				}
			}
			// Sets keep a VM listed in several backups from being counted twice. For example, 10
			// live VMs with 7 in a backup that has a successful run gives safe 7 and unsafe 3.
			result.put("totalvmcount", liveVMs.size()).put("safevmcount", safeVMs.size()).put("unsafevmcount", liveVMs.size() - safeVMs.size())
					.put("servercount", count("RMPVirtualServerDetails", live("RMPVirtualServerDetails")))
					.put("outofsync", backedUpGoneVMs.size())
					.put("hosts", new JSONObject().put("configured", count("RMPVSPHEREDetails", live("RMPVSPHEREDetails")
							.and(new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_CONFIGURED"), true, QueryConstants.EQUAL)))));
		} catch (Exception ex) {
			// Keys put before the exception keep their new values; the rest stay 0.
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	private static boolean hasSuccessfulRun(Long backupId) throws Exception {
		// STATUS 1 is BackupCollector.SUCCESS. One successful operation is enough, even if later
		// runs failed.
		return count("RMPVirtualBackupOperation", new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), backupId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("RMPVirtualBackupOperation", "STATUS"), 1, QueryConstants.EQUAL))) > 0;
	}

	/**
	 * Usage figures of one environment's configuration. No table records data centres, clusters,
	 * vApps or starred machines, so those stay 0; without a licence no host is subscribed.
	 */
	public static JSONObject updateMETracker(int virtualEnvironment) {
		JSONObject result = new JSONObject().put("no_of_servers", 0).put("vcenters", 0).put("hosts", 0).put("unconfigured_hosts", 0)
				.put("datacenter", 0).put("cluster", 0).put("vApp", 0).put("vms", 0).put("license_subscribed", 0).put("licensed_hosts", 0).put("star_vms", 0);
		try {
			// The same environment code filters servers, hosts and, through the join, VMs.
			Criteria serverCriteria = live("RMPVirtualServerDetails").and(new Criteria(Column.getColumn("RMPVirtualServerDetails", "VIRTUAL_ENVIRONMENT"), virtualEnvironment, QueryConstants.EQUAL));
			int servers = 0;
			int vcenters = 0;
			Iterator serverRows = CommonUtil.getPersistence().get("RMPVirtualServerDetails", serverCriteria).getRows("RMPVirtualServerDetails");
			while (serverRows.hasNext()) {
				servers++;
				// Every live server counts once, and a vCenter is counted in both figures.
				if (isTrue(((Row) serverRows.next()).get("IS_VCENTER"))) {
					vcenters++;
				}
			}
			Criteria hostCriteria = live("RMPVSPHEREDetails").and(new Criteria(Column.getColumn("RMPVSPHEREDetails", "VIRTUAL_ENVIRONMENT"), virtualEnvironment, QueryConstants.EQUAL));
			int hosts = 0;
			int unconfigured = 0;
			int licensed = 0;
			Iterator hostRows = CommonUtil.getPersistence().get("RMPVSPHEREDetails", hostCriteria).getRows("RMPVSPHEREDetails");
			while (hostRows.hasNext()) {
				Row row = (Row) hostRows.next();
				hosts++;
				// A host whose IS_CONFIGURED is not true, null included, is unconfigured. Licensed
				// is counted independently, so one host can be in both figures.
				if (!isTrue(row.get("IS_CONFIGURED"))) {
					unconfigured++;
				}
				if (isTrue(row.get("IS_LICENSED"))) {
					licensed++;
				}
			}
			SelectQuery vmQuery = new SelectQueryImpl(Table.getTable("RMPVMDetails"));
			vmQuery.addSelectColumn(Column.getColumn("RMPVMDetails", "*"));
			// The inner join drops VMs whose VSPHERE_HOST_ID matches no host row.
			vmQuery.addJoin(new Join("RMPVMDetails", "RMPVSPHEREDetails", new String[]{"VSPHERE_HOST_ID"}, new String[]{"VSPHERE_HOST_ID"}, Join.INNER_JOIN));
			// Adds the VM's own deletion flag to the host filter, so only live VMs on live hosts
			// of this environment are counted.
			vmQuery.setCriteria(hostCriteria.and(live("RMPVMDetails")));
			int vms = Math.max(0, CommonUtil.getPersistence().get(vmQuery).size("RMPVMDetails"));
			result.put("no_of_servers", servers).put("vcenters", vcenters).put("hosts", hosts).put("unconfigured_hosts", unconfigured)
					.put("vms", vms).put("licensed_hosts", licensed);
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}
}
