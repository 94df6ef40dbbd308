/* Stand-in for the maker's framework class com.calvodex.ads.fw.agent.installation.InstallationUtil: the settings of
 * an agent that the framework installs on Windows machines. The framework's agent catalogue is not part of this
 * installation, so only the agent's name is known. */
package com.calvodex.ads.fw.agent.installation;

import java.util.Properties;

public class InstallationUtil {

	public static Properties getAgentDetails(String agentName) {
		Properties details = new Properties();
		details.setProperty("AGENT_NAME", agentName);
		return details;
	}
}
