package com.calvodex.rmp.bmr.agent;

import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.rmp.common.LogWriter;

import java.util.Properties;

/**
 * Whether the BMR agent runs as a service on a workstation (WORKSTATION_NAME, USERNAME of the
 * workstation properties; AGENT_NAME of the agent's), asked of the machine's service control.
 */
public class CheckAgentStatus {
	private Properties workstation;
	private Properties agentProperties;

	public CheckAgentStatus(Properties workstation, Properties agentProperties) {
		this.workstation = workstation;
		this.agentProperties = agentProperties;
	}

	public boolean isStatusInstalled() {
		String machine = workstation.getProperty("WORKSTATION_NAME");
		String agentName = agentProperties.getProperty("AGENT_NAME");
		try {
			// Runs sc query for the agent's service on the workstation as its USERNAME.
			ProcessResponse response = WindowsHandler.executeCommand(machine, agentName, workstation.getProperty("USERNAME"),
					"sc query \"" + agentName + "\"", true);
			// A null response becomes "null" and reads as not installed, as does any other exit
			// code.
			return String.valueOf(response).startsWith("exit code 0");
		} catch (Exception e) {
			LogWriter.bmr.info(String.format("CheckAgentStatus %s on %s: %s", agentName, machine, e.getMessage()));
			// A failure to reach the machine is reported as not installed and logged at info.
			return false;
		}
	}
}
