/*
 * Stand-in for the hypervisor side of a virtual machine backup. Taking the VM checkpoints and
 * copying the disks is done by the product's Windows host agent on the Hyper-V or VMware host,
 * which is not part of this program. This collector keeps the program's own bookkeeping: the run
 * holds the backup's lock and is recorded in RMPVirtualBackupOperation, and it ends failed with
 * the reason that no hypervisor agent is available.
 */
package com.calvodex.rmp.virtual.flowhandler.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Timestamp;

/**
 * One run of a virtual machine backup.
 */
public class BackupCollector implements Runnable {

	public static final int RUNNING = -1;
	public static final int FAILED = 0;

	private final Backup backup;
	private final long scheduleId;
	public String initiator = "Scheduler";

	public BackupCollector(Backup backup, long scheduleId) {
		this.backup = backup;
		this.scheduleId = scheduleId;
	}

	@Override
	public void run() {
		backup.lock.lock();
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("RMPVirtualBackupOperation");
			DataAccess.generateValues(row);
			row.set("BACKUP_ID", backup.getBackupId());
			row.set("SCHEDULE_ID", scheduleId);
			row.set("STATUS", RUNNING);
			row.set("START_TIME", new Timestamp(System.currentTimeMillis()));
			row.set("INITIATOR", initiator);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			setScheduleStatus(RUNNING);

			LogWriter.virtual.severe("Backup " + backup.getBackupId() + ": no hypervisor agent is available to take the virtual machine checkpoints");
			row.set("STATUS", FAILED);
			row.set("END_TIME", new Timestamp(System.currentTimeMillis()));
			row.set("MESSAGE", "rmp.virtual.backup.hypervisor_agent_unavailable");
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			setScheduleStatus(FAILED);
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		} finally {
			backup.lock.unlock();
		}
	}

	private void setScheduleStatus(int status) throws Exception {
		UpdateQuery update = new UpdateQueryImpl("RMPVirtualBackupSchedule");
		update.setUpdateColumn("STATUS", status);
		update.setUpdateColumn("LAST_RUN_TIME", System.currentTimeMillis());
		update.setCriteria(new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backup.getBackupId(), QueryConstants.EQUAL));
		CommonUtil.getPersistence().update(update);
	}
}
