/*
 * Builds and maintains the task-engine schedules that run a domain controller's backups, and keeps
 * a side table, RMPDCBackupScheduler, that maps each DC to its schedule IDs. An instance turns a
 * frequency code, a day mask and a JSON list of times into one schedule per time through
 * updateSchedule, which first clears the DC's old schedules and then records each new ID. The
 * static methods read that side table through getScheduleIds to delete, enable, disable or query
 * the next run of a DC's schedules, or of every DC in a domain. Most failures are logged and
 * swallowed, so callers rarely see an exception.
 */
package com.calvodex.rmp.domaincontroller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.scheduler.ScheduleManager;
import com.calvodex.rmp.util.DataTypeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import org.json.JSONArray;

public class DCBackupScheduler {

	public long dcId = 0l;
	/**
	 * Day mask: a weekly bit set when the frequency is 1, or the single day of month when it is 2.
	 */
	public int fbFreqMask = 0;
	/**
	 * Frequency code chosen by the switch in updateSchedule: 0 daily, 1 weekly, 2 monthly.
	 */
	public int backupFrequency = 0;
    /**
     * JSON array of [hour, minute] pairs; updateSchedule creates one schedule per pair.
     */
    public String interval = null;
    public String className  = null;
    /**
     * Base names ending in an underscore; updateSchedule appends an index for each time entry.
     */
    public String scheduleName = null;
    public String taskName = null;
    public Integer backupType;

	private static final String FULL_BACKUP_TASK_IMPL = "com.calvodex.rmp.domaincontroller.DCFullBackupTaskImpl";
	
	/**
	 * Integer.parseInt throws NumberFormatException for a null or non-numeric mask, so the object
	 * is not built. Only backupType 0 gets a task class and the DCFullBackup prefix. For example,
	 * dcId 5 with type 0 gives DCFullBackupSchedule_5_ and DCFullBackupTask_5_, while any other
	 * type gets an empty class name and the bare Schedule_5_ and Task_5_.
	 */
	public DCBackupScheduler(long dcId,int backupFrequency, String interval, String fbFreqMask, int backupType) {
		this.dcId = dcId;
		this.fbFreqMask = Integer.parseInt(fbFreqMask);
		this.backupFrequency = backupFrequency;
		this.interval = interval;
		this.backupType = backupType;

		this.className = backupType == 0 ? FULL_BACKUP_TASK_IMPL : "";
		String prepend = backupType == 0 ? "DCFullBackup" : "";
		
		this.scheduleName = prepend+"Schedule_" + dcId + "_";
		this.taskName = prepend+"Task_" + dcId + "_";
	}
	
	/**
	 * Replaces all schedules of this DC inside one transaction. The old ones are deleted first so
	 * repeated saves do not stack up rows or tasks. An exception in the loop rolls back the
	 * transaction and is only logged. deleteSchedules and updateRMPScheduleTable catch their own
	 * exceptions, so their failures never reach this rollback.
	 */
	public void updateSchedule() throws IllegalStateException, SecurityException, SystemException {
		TransactionManager txn = DataAccess.getTransactionManager();
		
		try {
			txn.begin();
			
			deleteSchedules(dcId);

			// The same input map is passed for every time entry; the task receives its DC id and
			// starts unpaused.
			HashMap<String, String> dataInputTask = new HashMap<>();
			dataInputTask.put("dcId", String.valueOf(dcId));
			dataInputTask.put("isPaused", String.valueOf(false));
			
			ArrayList<ArrayList<String>> times = new ArrayList<>();
			// Example: an interval of [["2","30"],["14","0"]] yields two schedules, one at 02:30
			// and one at 14:00.
			times = JSONObjectUtil.getObjectFromJsonString(interval, times.getClass());
			int index = 0;
			for (ArrayList<String> time : times) {
				taskName = taskName + index;
				scheduleName = scheduleName + index;
				int hours = Integer.parseInt(time.get(0));
				int minutes = Integer.parseInt(time.get(1));

				// Stays -1 when backupFrequency matches no case below.
				long scheduleId = -1l;

				ScheduleManager scheduleManager = new ScheduleManager(taskName, className, scheduleName);

				switch (backupFrequency) {
					case 0:
						scheduleId = scheduleManager.setInfiniteDailySchedule(hours, minutes);
						break;
					case 1:
						// Weekly: the mask bits become day numbers; see getSelectedWeeks.
						int[] selectedWeeks = getSelectedWeeks(fbFreqMask);
						scheduleId = scheduleManager.setInfiniteWeeklySchedule(hours, minutes, selectedWeeks);
						break;
					case 2:
						// Monthly: the mask value itself is passed as the only day, so 15 gives
						// {15}.
						int[] selectedDates = intToIntArray(fbFreqMask);
						scheduleId = scheduleManager.setInfiniteMonthlySchedule(hours, minutes, selectedDates);
						break;
				}

				// The task is scheduled before its schedule ID is written to the side table, which
				// getScheduleIds later reads.
				scheduleManager.scheduleTask(dataInputTask);
				updateRMPScheduleTable(scheduleId);
				index++;
			}		
			
			txn.commit();
		} catch (Exception ex) {
			LogWriter.bmr.severe("Exception at updateSchedule: " + ex.getMessage());
			ex.printStackTrace();
			txn.rollback();
		}
	}

	/**
	 * Adds one row per schedule, so a DC has several rows when interval holds several times.
	 */
	private void updateRMPScheduleTable(long scheduleId) {
		try {
			DataObject dataObject = new WritableDataObject();
			Row backupSchedule = new Row("RMPDCBackupScheduler");
			backupSchedule.set("DC_ID", dcId);
			backupSchedule.set("SCHEDULER_ID", scheduleId);
			backupSchedule.set("BACKUP_TYPE", backupType);
			dataObject.addRow(backupSchedule);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception ex) {
			ex.printStackTrace();
			LogWriter.bmr.severe("BackupScheduler : "+ex.getMessage());
		}
	}
	
	/**
	 * Removes the task-engine schedules first and the side-table rows second, because the rows
	 * hold the IDs needed to find the schedules.
	 */
	public static void deleteSchedules(long dcId) {
		try {
			ArrayList<Long> scheduleIds = getScheduleIds(dcId);
			for (Long scheduleId : scheduleIds) {
				ScheduleManager.deleteSchedule(scheduleId);
			}
			deleteRMPScheduleTable(dcId);			
		} catch(Exception ex) {
			LogWriter.bmr.severe("Exception at deleteSchedules: " + ex.getMessage());
            ex.printStackTrace();			
		}		
	}

	private static void deleteRMPScheduleTable(long dcId) {
		try {
			Persistence per =CommonUtil.getPersistence();
			// Loads the whole table with no criteria and filters it in memory; update then
			// persists only the rows marked as deleted.
			DataObject delrow = per.get("RMPDCBackupScheduler", (Criteria)null);
			Criteria criteria = new Criteria(Column.getColumn("RMPDCBackupScheduler", "DC_ID"), dcId, QueryConstants.EQUAL);
			delrow.deleteRows("RMPDCBackupScheduler", criteria);
			per.update(delrow); 
		} catch (Exception ex) {
			LogWriter.bmr.severe("deleteRMPScheduleTable : "+ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the earliest next run across the DC's schedules. With no schedules, get(0) throws,
	 * and the catch turns that into -1.
	 */
	public static Long getNextBackupSchedule(long dcId) {
		try {
			ArrayList<Long> nextBackupSchedules = new ArrayList<>();
			for (Long scheduleId : getScheduleIds(dcId)) {
				Long nextBackupSchedule = ScheduleManager.nextScheduledTime(scheduleId);
				nextBackupSchedules.add(nextBackupSchedule);
			}
			Collections.sort(nextBackupSchedules);
			return nextBackupSchedules.get(0);
		} catch (Exception ex) {
			LogWriter.general.severe("Exception at getNextBackupScheduleForDC: "+ex.getMessage());
			ex.printStackTrace();
		}
		return -1l;
	}

	/**
	 * Returns an empty list both when the DC has no rows and when the query fails, so callers
	 * cannot tell these two cases apart.
	 */
	private static ArrayList<Long> getScheduleIds(long dcId) {
		try {
			ArrayList<Long> scheduleIds = new ArrayList<Long>();
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDCBackupScheduler"));
			Criteria criteria = new Criteria(Column.getColumn("RMPDCBackupScheduler","DC_ID"), dcId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("RMPDCBackupScheduler", "*"));
			DataObject dataObject = DataAccess.get(query);
			if (!dataObject.isEmpty()) {
				Iterator iterator = (Iterator)dataObject.getRows("RMPDCBackupScheduler");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					long scheduleId = (long) row.get("SCHEDULER_ID");
					scheduleIds.add(scheduleId);
				}
			}
			return scheduleIds;
		} catch (Exception ex) {
			ex.printStackTrace();
			LogWriter.bmr.severe("getScheduleIdsForDC : "+ex.getMessage());
		}
		return new ArrayList<>();
	}
	
	public static void disableSchedule(Long scheduleID) {
		try {
			setStatus(scheduleID, 4);			
		} catch (Exception ex) {
			ex.printStackTrace();
			LogWriter.bmr.severe("disableSchedule : "+ex.getMessage());
		}
	}
	
	/**
	 * Looks up the task bound to the schedule in Scheduled_Task and sets that task's admin status;
	 * if no row matches, nothing changes. disableSchedule passes 4 and enableSchedule passes 3.
	 */
	private static void setStatus(Long scheduleID, Integer status) {
		try {
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
			DataObject scheduledTaskDataObject = persistence
					.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			if(scheduledTaskDataObject.size("Scheduled_Task")>0) {
				Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
				scheduler.setScheduledTaskAdminStatus(scheduleID, (Long)row.get("TASK_ID"), status);
			}	
		} catch(Exception ex) {
			ex.printStackTrace();
			LogWriter.bmr.severe("setStatus : "+ex.getMessage());
		}
	}

	public static void enableSchedule(Long scheduleID) {
		try {
			setStatus(scheduleID, 3);
		} catch (Exception ex) {
			ex.printStackTrace();
			LogWriter.bmr.severe("enableSchedule : "+ex.getMessage());
		}
	}

	
	private static int getEnableDisableScheduleStatus(Long scheduleID) throws Exception {
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		int enableDisableValue = 3;
		DataObject scheduledTaskDataObject = persistence
				.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		if(scheduledTaskDataObject.size("Scheduled_Task")>0) {
			Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
			enableDisableValue = (int) row.get("ADMIN_STATUS");
		}
		return enableDisableValue;
	}

	/**
	 * Each schedule is handled on its own, and setStatus catches its own errors, so one failure
	 * does not stop the rest.
	 */
	public static void enableDisableAllSchedulesByDC(long dcId, boolean enable) {
		try {
			ArrayList<Long> scheduleIds = getScheduleIds(dcId);
			for (Long scheduleId : scheduleIds) {
				if (enable) {
					enableSchedule(scheduleId);
				} else {
					disableSchedule(scheduleId);
				}
			}
		} catch (Exception ex) {
			LogWriter.bmr.severe("enableDisableAllDCsByDomain: "+ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Applies the per-DC logic to each DC that DCUtil.getDCsList returns for the domain. An
	 * exception while reading the list or a DC id stops the remaining DCs.
	 */
	public static void enableDisableAllSchedulesByDomain(long domainId, boolean enable) {
		try {
			JSONArray dcList = DCUtil.getDCsList(domainId, null, false, 1, -1);
			for (int i = 0; i < dcList.length(); i++) {
				Long dcId = (Long) dcList.getJSONObject(i).get("dcId");
				ArrayList<Long> scheduleIds = getScheduleIds(dcId);
				for (Long scheduleId : scheduleIds) {
					if (enable) {
						enableSchedule(scheduleId);
					} else {
						disableSchedule(scheduleId);
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.bmr.severe("enableDisableAllDCsByDomain: "+ex.getMessage());
			ex.printStackTrace();
		}		
	}

	/**
	 * deleteSchedules swallows its own errors, so a failure for one DC does not stop the loop.
	 */
	public static void deleteAllSchedulesByDomain(long domainId) {
		try {
			JSONArray dcList = DCUtil.getDCsList(domainId, null, false, 1, -1);
			for (int i = 0; i < dcList.length(); i++) {
				Long dcId = (Long) dcList.getJSONObject(i).get("dcId");
				deleteSchedules(dcId);
			}
		} catch (Exception ex) {
			LogWriter.bmr.severe("deleteAllSchedulesByDomain: "+ex.getMessage());
			ex.printStackTrace();
		}
		
	}
	
    /**
     * Bit i of the mask selects day 1+i for bits 0 to 6, and higher bits are ignored. Example:
     * mask 5 (binary 101) gives {1, 3}, and mask 0 gives an empty array.
     */
    public static int[] getSelectedWeeks(int weekMask) {
        ArrayList<Integer> selectedWeeks = new ArrayList<>();
        for(int i=0; i<7; i++) {
            if((weekMask & (1<<i)) != 0) {
                selectedWeeks.add(1+i);
            }
        }
        return DataTypeUtil.getArrayListAsIntArray(selectedWeeks);
    }

    /**
     * Wraps the value in a one-element array, so 15 gives {15}.
     */
    public static int[] intToIntArray(int param) {
        ArrayList<Integer> list = new ArrayList<>();
        list.add(param);
        return DataTypeUtil.getArrayListAsIntArray(list);
    }

}
