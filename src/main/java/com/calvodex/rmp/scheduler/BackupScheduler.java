/*
 * Turns a backup configuration for a domain or Azure tenant into recurring tasks through
 * ScheduleManager, and records each resulting schedule id in RMPBackupScheduler or, for Azure,
 * AzureBackupSchedules. updateSchedule does the work inside one transaction: for the Backup and
 * AZBackup types it first deletes the existing schedules, then creates one periodic schedule or
 * one schedule per configured time of day. The static helpers read those same tables back to find
 * the next run time, to flip the isPaused task input for pause or resume, and to write
 * NEXT_SYNC_TIME into RMPBackupStat. The isAzure flag chooses the table and the id column
 * (TENANT_ID or DOMAIN_ID) that every step uses.
 */
package com.calvodex.rmp.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.DataTypeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

public class BackupScheduler {

	public long                domainId;
	/**
	 * Meaning depends on backupType; for Backup/AZBackup a value of 0 selects a periodic schedule
	 * driven by interval, and the other values are mapped in updateSchedule.
	 */
	public int                 backupFrequency;
	/**
	 * Either a periodic interval string passed straight to setInfinitePeriodicSchedule, or a JSON
	 * list of [hours, minutes] string pairs.
	 */
	public String              interval;
	/**
	 * For weekly schedules a day bit mask read by getSelectedWeeks; for monthly schedules the
	 * single day of the month.
	 */
	public int                 weekMask;
	public String              backupType;
	public String              className;
	public boolean             isAzure;


	/**
	 * Any failure is caught and logged, so fields after the failing step keep their defaults; a
	 * non-numeric weekMask, for example, leaves backupFrequency at 0 and interval, backupType and
	 * className null.
	 */
	public BackupScheduler(Long domainId, String backupFrequency, String interval, String weekMask, String backupType, String className, boolean isAzure) {
		try {
			this.domainId = domainId;
			if (weekMask != null) {
				this.weekMask = Integer.parseInt(weekMask);
			}
			this.backupFrequency = Integer.parseInt(backupFrequency);
			this.interval = interval;
			this.backupType = backupType;
			this.className = className;
			this.isAzure = isAzure;
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler Construct : " + e);
		}
	}

	/**
	 * Same as the full constructor except isAzure, which stays false, so the non-Azure tables are
	 * used.
	 */
	public BackupScheduler(Long domainId, String backupFrequency, String interval, String weekMask, String backupType, String className) {
		try {
			this.domainId = domainId;
			if (weekMask != null) {
				this.weekMask = Integer.parseInt(weekMask);
			}
			this.backupFrequency = Integer.parseInt(backupFrequency);
			this.interval = interval;
			this.backupType = backupType;
			this.className = className;
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler Construct : " + e);
		}
	}

	/**
	 * Sets only domainId and isAzure; the string fields stay null and the int fields stay 0.
	 */
	public BackupScheduler(Long domainId, boolean isAzure) {
		try {
			this.domainId = domainId;
			this.isAzure = isAzure;
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler Construct : " + e);
		}
	}

	/**
	 * Exceptions from the body are caught, logged and followed by a rollback; only the transaction
	 * manager's own rollback errors escape through the throws clause.
	 */
	public void updateSchedule() throws IllegalStateException, SecurityException, SystemException {

		TransactionManager txn = DataAccess.getTransactionManager();

		try {

			txn.begin();

			// deleteSchedules removes every schedule id stored for this domain or tenant, whatever
			// its BACKUP_TYPE, along with the table rows, before new ones are added.
			if (backupType.equalsIgnoreCase("Backup") || backupType.equalsIgnoreCase("AZBackup")) {
				deleteSchedules();
			}

			// The same input map goes to every task created below; isPaused starts as "false" and
			// is later rewritten by the pauseOrResumeSchedulers methods.
			HashMap<String, String> dataInputTask = new HashMap<String, String>();
			if (isAzure) {
				dataInputTask.put("tenantId", String.valueOf(domainId));
			}
			else {
				dataInputTask.put("domainId", String.valueOf(domainId));
			}
			dataInputTask.put("isPaused", String.valueOf(false));

			// A periodic incremental schedule uses a single task; for domain 5 and type "Backup"
			// the task is "Backup_5_0" and the schedule "BackupSchedule_5_0".
			if (backupFrequency == 0 && (backupType.equalsIgnoreCase("Backup") || backupType.equalsIgnoreCase("AZBackup"))) {
				String scheduleAppend = "_"+domainId+"_0";
				ScheduleManager scheduleManager = new ScheduleManager(backupType+scheduleAppend, className, backupType+"Schedule"+scheduleAppend);
				long scheduleId = scheduleManager.setInfinitePeriodicSchedule(interval);
				scheduleManager.scheduleTask(dataInputTask);

				if (isAzure) {
					updateBackupScheduleTableForAzure(domainId, scheduleId, backupType);
				}
				else {
					updateBackupScheduleTable(domainId, scheduleId, backupType);
				}
			}
			else {
				ArrayList<ArrayList<String>> times = new ArrayList<ArrayList<String>>();
				// For example [["2","30"],["14","0"]] yields two schedules, at 2:30 with suffix _0
				// and at 14:00 with suffix _1; the pair values must be numeric strings for
				// parseInt.
				times = (ArrayList<ArrayList<String>>) JSONObjectUtil.getObjectFromJsonString(interval, times.getClass());

				int index = 0;

				for (ArrayList<String> time : times) {
					int hours = Integer.parseInt(time.get(0));
					int minutes = Integer.parseInt(time.get(1));

					LogWriter.general.info("Setting Schedule @ "+hours+":"+minutes);

					String scheduleAppend = "_" + domainId + "_" + index;

					ScheduleManager scheduleManager = new ScheduleManager(backupType + scheduleAppend, className, backupType + "Schedule" + scheduleAppend);
					long scheduleId = 0;
					// Daily: Backup/AZBackup with frequency 1, FullBackup with 0. Weekly:
					// Backup/AZBackup with 2, AZFullBackup with 0, FullBackup with 1. Monthly:
					// AZFullBackup with 1, FullBackup with 2. With no match scheduleId stays 0,
					// and the task and table row are still written with that id.
					if ((backupFrequency == 1 && (backupType.equalsIgnoreCase("Backup") || backupType.equalsIgnoreCase("AZBackup"))) || (backupFrequency == 0 && backupType.equalsIgnoreCase("FullBackup")) ) {
						scheduleId = scheduleManager.setInfiniteDailySchedule(hours, minutes);
					} else if ( (backupFrequency == 2 && (backupType.equalsIgnoreCase("Backup") || backupType.equalsIgnoreCase("AZBackup"))) || (backupFrequency == 0 && backupType.equalsIgnoreCase("AZFullBackup")) || (backupFrequency == 1 && backupType.equalsIgnoreCase("FullBackup")) ) {
						int[] selectedWeeks = getSelectedWeeks(weekMask);
						scheduleId = scheduleManager.setInfiniteWeeklySchedule(hours, minutes, selectedWeeks);
					} else if ( (backupFrequency == 1 && backupType.equalsIgnoreCase("AZFullBackup")) || (backupFrequency == 2 && backupType.equalsIgnoreCase("FullBackup")) ) {
						// The monthly schedule gets a one-element array, so weekMask 15 means the
						// 15th of each month.
						int[] selectedDates = intToIntArray(weekMask);
						scheduleId = scheduleManager.setInfiniteMonthlySchedule(hours, minutes, selectedDates);
					}
					scheduleManager.scheduleTask(dataInputTask);

					if (isAzure) {
						updateBackupScheduleTableForAzure(domainId, scheduleId, backupType);
					}
					else {
						updateBackupScheduleTable(domainId, scheduleId, backupType);
					}

					index++;
				}
			}

			// The table helpers catch their own exceptions, so a failed row insert is only logged
			// and does not lead to this rollback.
			txn.commit();

		}
		catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : " + e);
			txn.rollback();
		}
	}

	/**
	 * Wraps one value in a one-element int array, e.g. 15 gives {15}.
	 */
	private static int[]  intToIntArray(int param) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(param);
		return(DataTypeUtil.getArrayListAsIntArray(list));
	}

	/**
	 * Asks ScheduleManager for each stored schedule's next run, sorts ascending and returns the
	 * earliest; updateScheduleStat treats the value as epoch milliseconds. Only RMPBackupScheduler
	 * is read, and with no schedules get(0) throws, which is caught, so -1 is returned.
	 */
	public static long nextBackupSchedule(long domainId) {

		try {

			ArrayList<Long> nextBackupSchedules = new ArrayList<Long>();

			for(Long scheduleId : getScheduleIdsForDomain(domainId)) {
				Long nextBackupSchedule = ScheduleManager.nextScheduledTime(scheduleId);
				nextBackupSchedules.add(nextBackupSchedule);
			}

			Collections.sort(nextBackupSchedules);

			return(nextBackupSchedules.get(0));
		}
		catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : " + e);
		}
		return(-1);
	}

	/**
	 * The second parameter is not read; the ids are handed to ScheduleManager's list overload, and
	 * on any exception the epoch Timestamp(0) is returned.
	 */
	public static Timestamp nextBackupSchedule(long domainId, String temp) {

		Timestamp nextBackup = new Timestamp(0);

		try {

			ArrayList<Long> scheduleIds = new ArrayList<Long>();

			for(Long scheduleId : getScheduleIdsForDomain(domainId)) {
				scheduleIds.add(scheduleId);
			}

			return ScheduleManager.nextScheduledTime(scheduleIds);
		}
		catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : " + e);
		}
		return nextBackup;
	}

	public static boolean updateScheduleStat(Long domainId,Boolean isInitialBackup)
	{
		try{
			// Null or true skips the update and reports false.
			if(isInitialBackup==null || isInitialBackup)
			{
				return false;
			}
			UpdateQuery updateStat = new UpdateQueryImpl("RMPBackupStat");
			Criteria updateCriteria = new Criteria(Column.getColumn("RMPBackupStat", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			updateStat.setCriteria(updateCriteria);
			// If nextBackupSchedule returned -1, the stored time is one millisecond before the
			// epoch.
			Date nextScheduleDate = new Date(BackupScheduler.nextBackupSchedule(domainId));
			updateStat.setUpdateColumn("NEXT_SYNC_TIME", DateUtil.DateToTimestamp(nextScheduleDate));
			Persistence persistence = CommonUtil.getPersistence();
			persistence.update(updateStat);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Errors here go to the backup log rather than the general one.
			LogWriter.backup.severe("BackupUpdater.updateBackupStat domainId-"+domainId+" /n"+e);
			return false;
		}

	}

	/**
	 * Scheduler entries are removed before the rows that list their ids, since the rows are the
	 * only source of those ids.
	 */
	public void deleteSchedules() {

		try {
			if (!this.isAzure) {
				for (Long scheduleId : getScheduleIdsForDomain(domainId)) {
					ScheduleManager.deleteSchedule(scheduleId);
				}
				deleteRMPScheduleTable(domainId);
			}
			else {
				for (Long scheduleId : getScheduleIdsForAzureDomain(domainId)) {
					ScheduleManager.deleteSchedule(scheduleId);
				}
				deleteAzureScheduleTable(domainId);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : " + e);
		}
	}

	/**
	 * Bit i maps to day i+1 for bits 0 to 6; weekMask 34 (bits 1 and 5) gives {2, 6}, and higher
	 * bits are ignored.
	 */
	private int[] getSelectedWeeks(int weekMask) {
		ArrayList<Integer> selectedWeeks = new ArrayList<Integer>();

		for (int i = 0; i < 7; i++) {
			if ((weekMask & (1 << i)) != 0) {
				selectedWeeks.add(i+1);
			}
		}

		return(DataTypeUtil.getArrayListAsIntArray(selectedWeeks));
	}

	public static void pauseOrResumeSchedulers(String domainName, boolean toPause) {

		// The name is resolved to the numeric DOMAIN_ID that the schedule tables are keyed on.
		long domainId = Long.valueOf( RMPDomainHandler.getDomainDetailsByName(domainName).getProperty("DOMAIN_ID") );
		pauseOrResumeSchedulers(domainId, toPause);
		
		// Domain controllers in BMRDatabase are toggled only when the product is not integrated
		// with ADMP.
		if(!GeneralUtil.isRMPIntegratedToADMP()) {
			BMRDatabase.enableOrDisableAllDCs(domainId, toPause);
		}
	}

	/**
	 * The join links each task input to this domain's schedules by schedule id, and to its default
	 * input variables by instance id, so only the isPaused variables of this domain's tasks are
	 * selected.
	 */
	public static void pauseOrResumeSchedulers(long domainId, boolean toPause) {

		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
			Join join = new Join("Task_Input", "RMPBackupScheduler", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), Column.getColumn("RMPBackupScheduler", "SCHEDULER_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
			query.addJoin(join);
			join = new Join("Task_Input", "Default_Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), Column.getColumn("Default_Task_Input", "INSTANCE_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
			query.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("RMPBackupScheduler", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "isPaused", QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("Default_Task_Input", "*"));

			DataObject dataObject = DataAccess.get(query);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("Default_Task_Input");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					// The flag is stored as the string "true" or "false", matching the value
					// written in updateSchedule.
					row.set("VARIABLE_VALUE", String.valueOf(toPause));
					dataObject.updateRow(row);
				}
				// All changed rows are saved in one persistence update; with no matching rows
				// nothing is written.
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : " + e);
		}
	}

	/**
	 * Same as pauseOrResumeSchedulers, but the schedules come from AzureBackupSchedules keyed by
	 * TENANT_ID, and no domain controllers are toggled.
	 */
	public static void pauseOrResumeSchedulersAzure(long domainId, boolean toPause) {

		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
			Join join = new Join("Task_Input", "AzureBackupSchedules", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), Column.getColumn("AzureBackupSchedules", "SCHEDULER_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
			query.addJoin(join);
			join = new Join("Task_Input", "Default_Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), Column.getColumn("Default_Task_Input", "INSTANCE_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
			query.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("AzureBackupSchedules", "TENANT_ID"), domainId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "isPaused", QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("Default_Task_Input", "*"));

			DataObject dataObject = DataAccess.get(query);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("Default_Task_Input");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					row.set("VARIABLE_VALUE", String.valueOf(toPause));
					dataObject.updateRow(row);
				}
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : " + e);
		}
	}

	/**
	 * Returns an empty list both when the tenant has no rows and when the query fails.
	 */
	private static ArrayList<Long> getScheduleIdsForAzureDomain(long domainId) {

		try {
			ArrayList<Long> scheduleIds = new ArrayList<Long>();

			SelectQuery query = new SelectQueryImpl(Table.getTable("AzureBackupSchedules"));
			Criteria criteria = new Criteria(Column.getColumn("AzureBackupSchedules", "TENANT_ID"), domainId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("AzureBackupSchedules", "*"));

			DataObject dataObject = DataAccess.get(query);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("AzureBackupSchedules");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					long scheduleId = (Long) row.get("SCHEDULER_ID");
					scheduleIds.add(scheduleId);
				}
			}
			return(scheduleIds);
		}
		catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : " + e);
		}
		return(new ArrayList<Long>());
	}

	/**
	 * Returns every SCHEDULER_ID for the domain regardless of BACKUP_TYPE, or an empty list when
	 * there are none or the query fails.
	 */
	private static ArrayList<Long> getScheduleIdsForDomain(long domainId) {

		try {
			ArrayList<Long> scheduleIds = new ArrayList<Long>();

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPBackupScheduler"));
			Criteria criteria = new Criteria(Column.getColumn("RMPBackupScheduler", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("RMPBackupScheduler", "*"));

			DataObject dataObject = DataAccess.get(query);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("RMPBackupScheduler");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					long scheduleId = (Long) row.get("SCHEDULER_ID");
					scheduleIds.add(scheduleId);
				}
			}
			return(scheduleIds);
		}
		catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : " + e);
		}
		return(new ArrayList<Long>());
	}

	private static void deleteRMPScheduleTable(long domainId) {

		try {
			Persistence per = CommonUtil.getPersistence();
			// The whole table is loaded with a null criteria; only the rows matching the domain
			// are then marked deleted in memory before the update persists the removal.
			DataObject delrow = per.get("RMPBackupScheduler",(Criteria)null);
			Criteria criteria = new Criteria(Column.getColumn("RMPBackupScheduler","DOMAIN_ID"),domainId,QueryConstants.EQUAL);
			delrow.deleteRows("RMPBackupScheduler",criteria);
			per.update(delrow);
		}
		catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : " + e);
		}
	}

	private static void deleteAzureScheduleTable(long domainId) {

		try {
			Persistence per = CommonUtil.getPersistence();
			// The same load, filter and persist sequence as the RMP table, keyed on TENANT_ID.
			DataObject delrow = per.get("AzureBackupSchedules",(Criteria)null);
			Criteria criteria = new Criteria(Column.getColumn("AzureBackupSchedules","TENANT_ID"),domainId,QueryConstants.EQUAL);
			delrow.deleteRows("AzureBackupSchedules",criteria);
			per.update(delrow);
		}
		catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : " + e);
		}
	}

	/**
	 * Adds a new row on each call rather than updating, so updateSchedule writes one row per
	 * created schedule.
	 */
	private static void updateBackupScheduleTable(long domainId, long scheduleId, String backupType) {

		try {
			DataObject dataObject = new WritableDataObject();
			Row backupSchedule = new Row("RMPBackupScheduler");
			backupSchedule.set("DOMAIN_ID", domainId);
			backupSchedule.set("SCHEDULER_ID", scheduleId);
			// Backup maps to 0 and FullBackup to 1; any other type leaves BACKUP_TYPE unset on the
			// row.
			if (backupType.equalsIgnoreCase("Backup")) {
				backupSchedule.set("BACKUP_TYPE", 0);
			}
			else if (backupType.equalsIgnoreCase("FullBackup")) {
				backupSchedule.set("BACKUP_TYPE", 1);
			}

			dataObject.addRow(backupSchedule);

			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : " + e);
		}
	}

	private static void updateBackupScheduleTableForAzure(long domainId, long scheduleId, String backupType) {

		try {
			DataObject dataObject = new WritableDataObject();
			Row backupSchedule = new Row("AzureBackupSchedules");
			backupSchedule.set("TENANT_ID", domainId);
			backupSchedule.set("SCHEDULER_ID", scheduleId);
			// AZBackup maps to 0 and AZFullBackup to 1; other types leave BACKUP_TYPE unset.
			if (backupType.equalsIgnoreCase("AZBackup")) {
				backupSchedule.set("BACKUP_TYPE", 0);
			}
			else if (backupType.equalsIgnoreCase("AZFullBackup")) {
				backupSchedule.set("BACKUP_TYPE", 1);
			}

			dataObject.addRow(backupSchedule);

			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : " + e);
		}
	}
}
