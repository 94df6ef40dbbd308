/* Stand-in for Aspose.Email's com.aspose.email.FolderInfo (commercial library, not on Maven Central):
 * a folder of the stand-in PersonalStorage, which is a folder on disk holding one .eml file per
 * message and one sub-folder per sub-folder (see PersonalStorage). */
package com.aspose.email;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FolderInfo {

    private final File dir;
    private final FolderInfo parent;
    private final String displayName;
    private final String containerClass;
    private final List<FolderInfo> subFolders = new ArrayList<>();
    private long contentCount;

    /** Opens (or makes) the folder at dir, with the sub-folders and messages already there. */
    FolderInfo(File dir, FolderInfo parent, String displayName, String containerClass) {
        this.dir = dir;
        this.parent = parent;
        this.displayName = displayName;
        this.containerClass = containerClass;
        dir.mkdirs();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                subFolders.add(new FolderInfo(file, this, file.getName(), null));
            } else if (file.getName().endsWith(".eml")) {
                contentCount++;
            }
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The names from the root folder down to this one, joined by backslashes (the root's name,
     *  empty, comes first). */
    public String retrieveFullPath() {
        return parent == null ? displayName : parent.retrieveFullPath() + "\\" + displayName;
    }

    public long getContentCount() {
        return contentCount;
    }

    /** The sub-folder of that name (any case), or null. */
    public FolderInfo getSubFolder(String name) {
        for (FolderInfo folder : subFolders) {
            if (folder.displayName.equalsIgnoreCase(name)) {
                return folder;
            }
        }
        return null;
    }

    public FolderInfo addSubFolder(String name, String containerClass) {
        String fileName = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            fileName = "_" + fileName;
        }
        FolderInfo folder = new FolderInfo(new File(dir, fileName), this, name, containerClass);
        subFolders.add(folder);
        return folder;
    }

    /** Writes the message as the next .eml file of the folder and answers that file's name. */
    public String addMessage(MapiMessage message) {
        File file;
        long number = contentCount;
        do {
            file = new File(dir, String.format("%06d.eml", ++number));
        } while (file.exists());
        try {
            Files.write(file.toPath(), message.toMail().toBytes());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
        contentCount++;
        return file.getName();
    }

    void describe(String indent, StringBuilder out) {
        out.append(indent).append(displayName.isEmpty() ? "(root)" : displayName)
                .append(containerClass == null ? "" : " [" + containerClass + "]")
                .append(": ").append(contentCount).append(" message(s), in ").append(dir).append(System.lineSeparator());
        for (FolderInfo folder : subFolders) {
            folder.describe(indent + "  ", out);
        }
    }
}
