/* Stand-in for the maker's framework class com.calvodex.ads.fw.agent.installation.AgentExecutionHandler: installs
 * and uninstalls the product's agent on Windows machines over the network. No remote Windows machine is reachable
 * from here: each request ends at once as failed, with the audit row the framework writes for an unreachable
 * machine (ADSAgentWorkstationAudit, STATUS_MESSAGE "17": network not accessible), and getStatus reports the
 * final state. */
package com.calvodex.ads.fw.agent.installation;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentExecutionHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private static final String NETWORK_NOT_ACCESSIBLE = "17";
	private static final AtomicInteger REQUESTS = new AtomicInteger();
	private static final Map<Integer, JSONArray> STATUS = new ConcurrentHashMap<>();

	/** Returns the request id to pass to getStatus. */
	public static int installAgent(ArrayList<Properties> workstations, String agentName, boolean waitFor, Object options, Object proxy, Object listener, boolean isUpgrade) {
		return run(workstations, agentName, "ads.agent.install_failed");
	}

	public static int uninstallAgent(ArrayList<Properties> workstations, String agentName, boolean waitFor, Object options, Object proxy, Object listener, boolean isUpgrade) {
		return run(workstations, agentName, "ads.agent.uninstall_failed");
	}

	/** Per machine: WORKSTATION_NAME and status, a list whose entries carry status (a resource key). */
	public static JSONArray getStatus(int requestId) {
		JSONArray status = STATUS.get(requestId);
		return (status == null) ? new JSONArray() : status;
	}

	private static int run(ArrayList<Properties> workstations, String agentName, String failed) {
		int requestId = REQUESTS.incrementAndGet();
		JSONArray result = new JSONArray();
		for (Properties workstation : workstations) {
			String machine = workstation.getProperty("WORKSTATION_NAME");
			LOGGER.log(Level.INFO, "Agent {0} on {1}: the machine is not reachable from this installation", new Object[] { agentName, machine });
			JSONObject entry = new JSONObject();
			entry.put("WORKSTATION_NAME", machine);
			entry.put("status", new JSONArray().put(new JSONObject().put("status", failed)));
			result.put(entry);
			audit(machine);
		}
		STATUS.put(requestId, result);
		return requestId;
	}

	private static void audit(String machine) {
		try {
			Row row = new Row("ADSAgentWorkstationAudit");
			row.set("MACHINE_NAME", machine);
			row.set("IS_SUCCESS", Boolean.FALSE);
			row.set("STATUS_MESSAGE", NETWORK_NOT_ACCESSIBLE);
			row.set("COMPLETED_TIME", System.currentTimeMillis());
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Agent audit of " + machine + " not written", e);
		}
	}
}
