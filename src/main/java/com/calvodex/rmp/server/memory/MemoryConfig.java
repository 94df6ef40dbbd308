package com.calvodex.rmp.server.memory;

import com.calvodex.rmp.common.LogWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Facts of the installed build that its memory settings depend on.
 */
public class MemoryConfig {

	/**
	 * The processor architecture the build is made for, as it follows an "x": "64", or "86" for a
	 * 32-bit build. Read from product.processor_architecture of product.conf in the given folder;
	 * without it, that of the running JVM.
	 */
	public static String getBuildProcessorArchitecture(String confDir) {
		String bits = null;
		File productConf = new File(confDir, "product.conf");
		if (productConf.isFile()) {
			try (InputStream in = new FileInputStream(productConf)) {
				Properties properties = new Properties();
				properties.load(in);
				bits = properties.getProperty("product.processor_architecture");
			} catch (Exception e) {
				LogWriter.general.warning("Could not read " + productConf + ": " + LogWriter.getStackTrace(e));
			}
		}
		if (bits == null) {
			// Used when product.conf is missing, unreadable or lacks the key. "amd64" gives "64";
			// an os.arch without "64" gives "32".
			bits = System.getProperty("os.arch", "").contains("64") ? "64" : "32";
		}
		// Any value other than "32" after trimming, including "64", empty or unknown text, counts
		// as a 64-bit build.
		return "32".equals(bits.trim()) ? "86" : "64";
	}
}
