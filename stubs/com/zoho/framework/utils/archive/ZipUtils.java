/* Stand-in for the maker's framework class com.zoho.framework.utils.archive.ZipUtils (not served by
 * any registry): zip archives, handed on to zip4j. Only the members the program calls. */
package com.zoho.framework.utils.archive;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

public class ZipUtils {

    /**
     * Writes the archive zipName into the folder destDir. Each map entry names a folder inside the
     * archive (null: its root) and the files to put there; a folder in the list goes in with
     * everything under it.
     */
    public static void zip(File destDir, String zipName, Map<String, List<File>> entries) throws IOException {
        destDir.mkdirs();
        try (ZipFile zip = new ZipFile(new File(destDir, zipName))) {
            for (Map.Entry<String, List<File>> entry : entries.entrySet()) {
                ZipParameters parameters = new ZipParameters();
                if (entry.getKey() != null) {
                    parameters.setRootFolderNameInZip(entry.getKey());
                }
                for (File file : entry.getValue()) {
                    if (file.isDirectory()) {
                        zip.addFolder(file, parameters);
                    } else {
                        zip.addFile(file, parameters);
                    }
                }
            }
        }
    }

    /** Extracts the whole archive into destDir. */
    public static void unZip(String zipPath, String destDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            zip.extractAll(destDir);
        }
    }
}
