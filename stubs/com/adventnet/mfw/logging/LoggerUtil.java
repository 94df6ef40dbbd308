/* Stand-in for the maker's service frame class com.adventnet.mfw.logging.LoggerUtil: initLog sends the
 * program's java.util.logging records to <server.home>/logs/<name>0.txt (and its rotations). */
package com.adventnet.mfw.logging;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggerUtil {

	public static void initLog(String name) throws Exception {
		File logDir = new File(System.getProperty("server.home", ".."), "logs");
		logDir.mkdirs();
		FileHandler handler = new FileHandler(new File(logDir, name + "%g.txt").getPath(), 5 * 1024 * 1024, 10, true);
		handler.setFormatter(new SimpleFormatter());
		Logger.getLogger("").addHandler(handler);
	}
}
