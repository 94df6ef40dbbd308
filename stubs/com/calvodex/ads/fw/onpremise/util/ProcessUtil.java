/* Stand-in for the maker's framework class com.calvodex.ads.fw.onpremise.util.ProcessUtil: runs a command on this
 * machine (ProcessBuilder; the arguments are split at white space) and gives back its output. */
package com.calvodex.ads.fw.onpremise.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessUtil {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/** The command's output when waiting for it, "" when not, null when it could not be run. */
	public static String executeAndGetOutput(boolean waitFor, String command, String arguments) {
		List<String> commandLine = new ArrayList<>();
		commandLine.add(command);
		if (arguments != null && !arguments.trim().isEmpty()) {
			commandLine.addAll(Arrays.asList(arguments.trim().split("\\s+")));
		}
		try {
			Process process = new ProcessBuilder(commandLine).redirectErrorStream(true).start();
			if (!waitFor) {
				return "";
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream()) {
				in.transferTo(output);
			}
			process.waitFor();
			return output.toString(Charset.defaultCharset());
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "ProcessUtil: " + command + " not run", e);
			return null;
		}
	}
}
