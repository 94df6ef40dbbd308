/* Stand-in for Aspose.Email's com.aspose.email.PersonalStorage (commercial library, not on Maven
 * Central), the Outlook PST writer, which no served package provides. This is a plain stand-in that
 * lets the program's export run; it writes no PST format. For a store at "name.pst" the messages
 * are written as .eml (MIME) files into the folder "name_pst" next to it, one sub-folder per mail
 * folder, and "name.pst" itself is a short text file describing that folder tree. */
package com.aspose.email;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class PersonalStorage {

    private final File pstFile;
    private final FolderInfo rootFolder;
    private final MessageStore store;
    private final Map<Integer, FolderInfo> predefinedFolders = new HashMap<>();

    private PersonalStorage(String path) {
        pstFile = new File(path);
        String name = pstFile.getName().replaceAll("(?i)\\.pst$", "");
        File itemsDir = new File(pstFile.getAbsoluteFile().getParentFile(), name + "_pst");
        rootFolder = new FolderInfo(itemsDir, null, "", null);
        store = new MessageStore(new File(itemsDir, "store.properties"));
    }

    /** Makes a new, empty store at path; version is not used. */
    public static PersonalStorage create(String path, int version) {
        PersonalStorage pst = new PersonalStorage(path);
        pst.writeDescription();
        return pst;
    }

    /** Opens the store at path with the folders and messages written into it before. */
    public static PersonalStorage fromFile(String path) {
        return new PersonalStorage(path);
    }

    public MessageStore getStore() {
        return store;
    }

    public FolderInfo getRootFolder() {
        return rootFolder;
    }

    /** The default folder of that kind (a StandardIpmFolder value) once it is made, else null. */
    public FolderInfo getPredefinedFolder(int kind) {
        return predefinedFolders.get(kind);
    }

    /** Makes (or, when a folder of that name is there, takes) the root sub-folder for a default
     *  folder kind. */
    public FolderInfo createPredefinedFolder(String name, int kind) {
        FolderInfo folder = rootFolder.getSubFolder(name);
        if (folder == null) {
            folder = rootFolder.addSubFolder(name, null);
        }
        predefinedFolders.put(kind, folder);
        return folder;
    }

    /** Brings the description in the .pst file up to date; the store can still be opened again. */
    public void dispose() {
        writeDescription();
    }

    private void writeDescription() {
        StringBuilder text = new StringBuilder("Stand-in for a PST store: its messages are .eml files in the folders below.")
                .append(System.lineSeparator());
        rootFolder.describe("", text);
        try {
            Files.write(pstFile.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + pstFile, e);
        }
    }
}
