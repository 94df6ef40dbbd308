/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.FileUtil: file helpers. Only the
 * members the program calls. */
package com.calvodex.ads.fw.util;

import java.io.File;

public class FileUtil {

	/** Deletes the folder (or file) with all it holds; true when nothing of it is left. */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete() || !dir.exists();
	}
}
