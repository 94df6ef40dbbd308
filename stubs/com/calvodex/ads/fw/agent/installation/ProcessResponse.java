/* Stand-in for the maker's framework class com.calvodex.ads.fw.agent.installation.ProcessResponse: the outcome of
 * a process run by CreateProcessHandler: its exit code and its output. */
package com.calvodex.ads.fw.agent.installation;

public class ProcessResponse {

	private final int exitCode;
	private final String output;

	public ProcessResponse(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	@Override
	public String toString() {
		return "exit code " + exitCode + (output == null || output.isEmpty() ? "" : ", output: " + output);
	}
}
