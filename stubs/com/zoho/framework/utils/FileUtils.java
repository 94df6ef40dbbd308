/* Stand-in for the maker's framework class com.zoho.framework.utils.FileUtils (not served by any
 * registry): file removal, only the member the program calls. */
package com.zoho.framework.utils;

import java.io.File;

public class FileUtils {

    /** Deletes the file, or the folder with everything in it. True when nothing is left at the path
     *  afterwards, including when there was nothing there to begin with. */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
        return !file.exists();
    }
}
