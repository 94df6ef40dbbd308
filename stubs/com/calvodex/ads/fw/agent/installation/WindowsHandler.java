/* Stand-in for the maker's framework class com.calvodex.ads.fw.agent.installation.WindowsHandler: runs a command on
 * a remote Windows machine (remote service control). No remote Windows machine is reachable from here: the call
 * fails with an exception, which the callers log. */
package com.calvodex.ads.fw.agent.installation;

public class WindowsHandler {

	public static ProcessResponse executeCommand(String machineName, String agentName, String userName, String command, boolean waitFor) throws Exception {
		throw new Exception("Network not accessible: remote Windows machine " + machineName + " is not reachable from this installation");
	}
}
