package com.calvodex.rmp.ad.gpo.policies;

import java.io.File;

/**
 * File helpers for group policy setting files.
 */
public class PolicySettingUtil {

	/**
	 * The files directly in dirName whose name ends with "." + extension (case ignored); an empty
	 * array when the folder does not exist.
	 */
	public static File[] finder(String dirName, String extension) {
		File dir = new File(dirName);
		// The suffix and each name are both lowercased, so "ADMX" and "admx" match alike; only
		// direct children are checked.
		final String suffix = "." + extension.toLowerCase();
		File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(suffix));
		// listFiles gives null for a missing folder or a non-folder.
		return files == null ? new File[0] : files;
	}
}
