/* Stand-in for the maker's framework class com.calvodex.ads.fw.agent.installation.CreateProcessHandler: runs a
 * command on this machine (ProcessBuilder), waiting for it and keeping its output when asked to wait. */
package com.calvodex.ads.fw.agent.installation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

public class CreateProcessHandler {

	private final String[] command;
	private final boolean waitFor;

	public CreateProcessHandler(String[] command, boolean waitFor) {
		this.command = command;
		this.waitFor = waitFor;
	}

	public ProcessResponse execute() throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		if (!waitFor) {
			return new ProcessResponse(0, "");
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream()) {
			in.transferTo(output);
		}
		int exitCode = process.waitFor();
		return new ProcessResponse(exitCode, output.toString(Charset.defaultCharset()));
	}
}
