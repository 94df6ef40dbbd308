/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.CompressLogFiles: zips the
 * product's logs folder for support. Only the members the program calls. */
package com.calvodex.ads.fw.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressLogFiles {
	private static final Logger LOGGER = Logger.getLogger(CompressLogFiles.class.getName());

	/** Zips <homeDir>/logs into a new file in zipDir; returns the zip's file name, or null when it fails. */
	public static String compress(String homeDir, String zipDir) {
		Path logs = new File(homeDir, "logs").toPath();
		String zipName = "logs_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";
		File zipFile = new File(zipDir, zipName);
		zipFile.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile)); Stream<Path> files = Files.walk(logs)) {
			for (Path path : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry("logs/" + logs.relativize(path).toString().replace(File.separatorChar, '/')));
				Files.copy(path, zip);
				zip.closeEntry();
			}
			return zipName;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "CompressLogFiles: cannot zip " + logs, e);
			zipFile.delete();
			return null;
		}
	}
}
