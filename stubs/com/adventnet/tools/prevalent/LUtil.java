/* Stand-in for the maker's licence reader class com.adventnet.tools.prevalent.LUtil: the folder, relative to
 * the product folder (server.dir), that holds the licence file AdventNetLicense.xml. */
package com.adventnet.tools.prevalent;

import java.io.File;

public class LUtil {

	public static final String LICENSE_FILE = "AdventNetLicense.xml";

	public static String getLicenseDir() {
		return ".";
	}

	static File getLicenseFile() {
		return new File(new File(System.getProperty("server.dir", "."), getLicenseDir()), LICENSE_FILE);
	}
}
