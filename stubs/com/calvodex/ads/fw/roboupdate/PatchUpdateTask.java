/* Stand-in for the maker's product framework task that the automatic update schedule (PatchUpdateSchedule, saved
 * through AutoUpdateAPI) runs: it would fetch and apply the product's patches from the maker's update server. No
 * update server can be reached from this install, so each run reports that on the "General" log and changes nothing. */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Logger;

public class PatchUpdateTask implements Task {

	public void executeTask(TaskContext taskContext) {
		Logger.getLogger("General").warning("Automatic update: no update server can be reached; no patch is downloaded or applied");
	}

	public void stopTask() {
	}
}
