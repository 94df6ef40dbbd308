/*
 * Builds and parses Windows UNC paths of the form \\host\share\... and uses them to move files and
 * directory trees between the local machine and a remote host. formUNCPath roots a relative
 * directory under a host's ADMIN$ share, and getRemoteFile wraps that in a File. The find, empty,
 * delete and copy methods then work on that File through ordinary java.io and java.nio calls.
 * openRemoteConnection passes a UNC path and credentials to the native manager's
 * remoteFileAccessAdd, and closeRemoteConnection passes a path to RemoteFileAccessClose. Most
 * methods log failures and return false, null or an empty array rather than throwing.
 */
package com.calvodex.rmp.util.winutil;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.RMPNativeManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UNCAccess {

    /**
     * Maps a drive-letter path onto the host's administrative share by turning the colon into a
     * dollar sign, e.g. C:\Data on host srv becomes \\srv\C$\Data. Every colon in dirPath is
     * replaced, not only the drive one.
     */
    public static String convertLocalToUNC(String dirPath, String hostName) {
        String uncPath = "\\\\" + hostName + "\\" + dirPath.replace(":", "$");
        return uncPath;
    }

    /**
     * Reverses convertLocalToUNC. It skips the two leading backslashes, the host name and the next
     * backslash (host length + 3 characters), then turns every dollar sign back into a colon, e.g.
     * \\srv\C$\Data with host srv gives C:\Data. A path shorter than that prefix throws
     * StringIndexOutOfBoundsException.
     */
    public static String convertUNCToLocal(String uncPath, String hostName) {
        String localPath = uncPath.substring(hostName.length() + 3, uncPath.length()).replace("$", ":");
        return localPath;
    }

    /**
     * Always roots the result at the host's ADMIN$ share. A non-empty dirPath is appended with a
     * trailing backslash, e.g. (Temp\RMP, dc1) gives \\dc1\ADMIN$\Temp\RMP\. An empty dirPath
     * gives just \\dc1\ADMIN$, the form the connection methods use.
     */
    public static String formUNCPath(String dirPath, String dcName) {
        String uncPath = "\\\\" + dcName + "\\ADMIN$";
        if (!dirPath.isEmpty()) {
            uncPath = uncPath + "\\" + dirPath + "\\";
        }
        return uncPath;
    }

    /**
     * Rewrites an ADMIN$ path as the matching path under C:\Windows, keeping everything from the
     * backslash that ends \ADMIN$\. For example, \\dc1\ADMIN$\Temp\x gives C:\Windows\Temp\x. The
     * offset 7 is the length of \ADMIN$, so the kept text already starts with a separator.
     */
    public static File getLocalFilePath(File dcPath) {
        String dcPathStr = dcPath.getPath();
        String dcLocalPath = "C:\\Windows" + dcPathStr.substring(dcPathStr.indexOf("\\ADMIN$\\") + 7);
        return new File(dcLocalPath);
    }

    /**
     * Polls baseDir up to 100 times, about 10 ms apart, for an entry whose name matches waitFile
     * ignoring case; once found, it sleeps one more second before returning. After the last
     * attempt it returns silently whether or not the file appeared. A null listing from a missing
     * or unreadable directory throws inside the loop and is only logged.
     */
    public static void waitForFileCreation(File baseDir, String waitFile) {
        try {
            for (int i = 0; i < 100; i++) {
                String[] names = baseDir.list();
                for (String foundDir : names) {
                    if (foundDir.equalsIgnoreCase(waitFile)) {
                        Thread.sleep(1000);
                        return;
                    }
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            LogWriter.general.severe("UNC access waitForFileCreation: " + e);
        }
    }

    /**
     * Resolves subPath against file; any exception from the File constructor, such as one for a
     * null subPath, yields null.
     */
    public File createRemoteFile(File file, String subPath) {
        try {
            return new File(file, subPath);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only builds a File from the ADMIN$ path and does not touch the network, so the result may
     * not exist.
     */
    public static File getRemoteFile(String dirPath, String dcName) {
        try {
            return new File(formUNCPath(dirPath, dcName));
        } catch (Exception ex) {
            LogWriter.general.severe(String.format("UNCAccess.getSmbFile ex: %s", ex));
        }
        return null;
    }

    /**
     * Returns the name of the first entry under the ADMIN$ path that is a directory, in File.list
     * order. directoryIndex is not read. An empty listing, a listing with no directories and any
     * failure (including a null listing) all end in FileNotFoundException.
     */
    public static String findDirectory(String baseDir, String dcName, int directoryIndex) throws FileNotFoundException {
        try {
            File baseFile = getRemoteFile(baseDir, dcName);
            String[] names = baseFile.list();
            if (names.length >= 1) {
                for (String foundDir : names) {
                    if (new File(baseFile, foundDir + "/").isDirectory()) {
                        return foundDir;
                    }
                }
            }
        } catch (Exception e) {
            throw new FileNotFoundException();
        }
        throw new FileNotFoundException();
    }

    /**
     * Returns the first subdirectory as a File rather than as a name and logs its canonical path.
     * It returns null instead of throwing when there are no subdirectories or the listing fails.
     */
    public static File findDirectory(File baseDir, int directoryIndex) throws FileNotFoundException {
        try {
            String[] names = baseDir.list();
            File returnDir = null;
            if (names.length >= 1) {
                for (String foundDir : names) {
                    File foundDir1 = new File(baseDir, foundDir + "/");
                    if (foundDir1.isDirectory()) {
                        returnDir = foundDir1;
                        LogWriter.general.severe("Found Dir : " + returnDir.getCanonicalPath());
                        break;
                    }
                }
            }
            names = null;
            return returnDir;
        } catch (Exception e) {
            LogWriter.general.severe("UNC access findDirectory: " + e);
            return null;
        }
    }

    /**
     * Returns the bare names from File.list only when baseDir is a directory; otherwise, or on an
     * exception, it returns an empty array.
     */
    public static String[] directoryList(File baseDir) {
        try {
            if (baseDir.isDirectory()) {
                String[] names = baseDir.list();
                return names;
            }
        } catch (Exception e) {
            LogWriter.general.severe("UNCAccess.directoryList() " + e);
        }
        return new String[0];
    }

    /**
     * Resolves the ADMIN$ path for dirPath on dcName, then empties it with the File overload.
     */
    public static boolean emptyDirectory(String dirPath, String dcName) {
        try {
            File dirToEmpty = getRemoteFile(dirPath, dcName);
            return emptyDirectory(dirToEmpty);
        } catch (Exception e) {
            LogWriter.general.severe(String.format("UNCAccess.emptyDirectory ex: %s", e));
        }
        return false;
    }

    /**
     * Empties a directory by deleting it through DirectoryUtil and recreating it with mkdirs, so
     * the result is mkdirs' answer. That answer is false when deletion left the directory in
     * place. When an exception is caught and logged, the method returns true.
     */
    public static boolean emptyDirectory(File dirToEmpty) {
        try {
            if (dirToEmpty.exists()) {
                DirectoryUtil.deleteDirectory(dirToEmpty);
            }
            return dirToEmpty.mkdirs();
        } catch (Exception e) {
            LogWriter.general.severe(String.format("UNCAccess.emptyDirectory ex: %s", e));
        }
        return true;
    }

    /**
     * Checks existence afterwards rather than using mkdirs' result, so a directory that already
     * existed also reports true.
     */
    public static boolean createDirectory(File dir) {
        try {
            dir.mkdirs();
            return dir.exists();
        } catch (Exception e) {
            LogWriter.general.severe(String.format("UNCAccess.emptyDirectory ex: %s", e));
        }
        return false;
    }

    public static boolean deleteDirectory(String dirPath, String dcName) {
        try {
            return deleteDirectory(getRemoteFile(dirPath, dcName));
        } catch (Exception e) {
            LogWriter.general.severe(String.format("UNCAccess.deleteDirectory ex: %s", e));
        }
        return false;
    }

    /**
     * An already absent directory counts as deleted; otherwise the result comes from
     * DirectoryUtil.deleteDirectory.
     */
    public static boolean deleteDirectory(File dirToEmpty) {
        try {
            if (!dirToEmpty.exists()) {
                return true;
            }
            return DirectoryUtil.deleteDirectory(dirToEmpty);
        } catch (Exception e) {
            LogWriter.general.severe(String.format("UNCAccess.deleteDirectory ex: %s", e));
        }
        return false;
    }

    /**
     * Takes a local source path and sends the tree to the ADMIN$ path built from dirDest and
     * dcName.
     */
    public static boolean copyDirToRemote(String dirSrc, String dirDest, String dcName) {
        try {
            return copyDirToRemote(new File(dirSrc), getRemoteFile(dirDest, dcName));
        } catch (Exception ex) {
            LogWriter.general.severe(String.format("UNCAccess.copyDirToRemote ex: %s", ex));
            return false;
        }
    }

    /**
     * Recursively copies dirSrc into dirDest, creating dirDest and its parents when missing. A
     * subdirectory that returns false stops the walk at once. Files use Files.copy with
     * COPY_ATTRIBUTES but without REPLACE_EXISTING, so an existing target throws; the exception is
     * logged and the method returns false. Entries copied before the failure stay in place.
     */
    public static boolean copyDirToRemote(File dirSrc, File dirDest) {
        try {
            if (!dirDest.isDirectory()) {
                dirDest.mkdirs();
            }
            File[] dirList = dirSrc.listFiles();
            for (int x = 0; x < dirList.length; x++) {
                String dir = dirList[x].getName();
                File nextFile = new File(dirDest, dir + "\\");
                if (dirList[x].isDirectory()) {
                    if (!copyDirToRemote(dirList[x], nextFile)) {
                        return false;
                    }
                } else {
                    Files.copy(dirList[x].toPath(), nextFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
            return true;
        } catch (Exception e) {
            LogWriter.general.severe("UNCAccess.copyFilesToRemote ex: " + e + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * Streams file1 into file2 in 1 KB chunks, creating or truncating file2. Errors are printed
     * and logged but not thrown, so the caller gets no signal of a failed copy.
     */
    public static void copyFilesToRemote(File file1, File file2) {
        try {
            InputStream inpStream = new FileInputStream(file1);
            OutputStream out = new FileOutputStream(file2);
            byte[] buf = new byte[1024];
            int len;
            while ((len = inpStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            inpStream.close();
            out.close();
        } catch (Exception ioe) {
            ioe.printStackTrace();
            LogWriter.general.severe(String.format("UNCAccess.copyFilesToRemote ex: %s %s", ioe, LogWriter.getStackTrace(ioe)));
        }
    }

    /**
     * Takes the source from the ADMIN$ path built from dirSrc and dcName, and copies into a local
     * destination.
     */
    public static boolean copyDirFromRemote(String dirSrc, String dirDest, String dcName) {
        try {
            return copyDirFromRemote(getRemoteFile(dirSrc, dcName), new File(dirDest));
        } catch (Exception ex) {
            LogWriter.general.severe(String.format("UNCAccess.copyDirFromRemote : %s", ex));
        }
        return false;
    }

    /**
     * Only the top level uses mkdir(), so a missing parent of dirDest makes the copy fail. A
     * failure while copying one file is logged inside copyFilesFromRemote, stops the loop and
     * returns false.
     */
    public static boolean copyDirFromRemote(File dirSrc, File dirDest) {
        try {
            if (!dirDest.isDirectory()) {
                dirDest.mkdir();
            }
            File[] fileList = dirSrc.listFiles();
            for (int x = 0; x < fileList.length; x++) {
                String dir = fileList[x].getName();
                File nextFile = new File(dirDest, dir);
                if (fileList[x].isDirectory()) {
                    if (!copyDirFromRemote(fileList[x], nextFile)) {
                        return false;
                    }
                } else {
                    copyFilesFromRemote(fileList[x], nextFile);
                }
            }
            return true;
        } catch (Exception e) {
            LogWriter.general.severe(String.format("UNCAccess.copyDirFromRemote : %s", e));
        }
        return false;
    }

    /**
     * Uses the same 1 KB chunked copy as copyFilesToRemote, but an IOException is logged and then
     * rethrown to the caller.
     */
    public static void copyFilesFromRemote(File file1, File file2) throws Exception {
        try {
            FileInputStream inputStream = new FileInputStream(file1);
            OutputStream out = new FileOutputStream(file2);
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            inputStream.close();
            out.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            LogWriter.general.severe(String.format("UNCAccess.copyFilesFromRemote ex: %s", ioe));
            throw ioe;
        }
    }

    /**
     * When formUNCPath is true, path is taken as a host name and the ADMIN$ root is built from it.
     * Otherwise path goes to the native manager unchanged. The native return code is logged and
     * passed back as is.
     */
    public static int openRemoteConnection(String path, String adminName, String password, String domainName, Boolean formUNCPath) {
        if (formUNCPath) {
            return openRemoteConnection(path, adminName, password, domainName);
        }
        int isAccessAdded = RMPNativeManager.remoteFileAccessAdd(path, adminName, password, domainName);
        LogWriter.rmpJni.info("Path: " + path + "; RemoteFileAccessAdd return code: " + isAccessAdded);
        return isAccessAdded;
    }

    public static int openRemoteConnection(String dcName, String adminName, String password, String domainName) {
        int isAdded = RMPNativeManager.remoteFileAccessAdd(formUNCPath("", dcName), adminName, password, domainName);
        LogWriter.rmpJni.info("RemoteFileAccessAdd return code : " + isAdded);
        return isAdded;
    }

    /**
     * Mirrors openRemoteConnection, so passing the same path and flag used when opening closes the
     * same UNC string.
     */
    public static int closeRemoteConnection(String path, Boolean formUNCPath) {
        if (formUNCPath) {
            return closeRemoteConnection(path);
        }
        int isRemoved = RMPNativeManager.RemoteFileAccessClose(path);
        LogWriter.rmpJni.info("Path: " + path + "; RemoteFileAccessClose return code: " + isRemoved);
        return isRemoved;
    }

    public static int closeRemoteConnection(String dcName) {
        int isRemoved = RMPNativeManager.RemoteFileAccessClose(formUNCPath("", dcName));
        LogWriter.rmpJni.info("RemoteFileAccessClose return code : " + isRemoved);
        return isRemoved;
    }

    /**
     * Returns the text between the leading double backslash and the next backslash, e.g.
     * \\dc1\ADMIN$ gives dc1. It returns null for a path without the prefix, for a bare \\dc1, and
     * for a null input, whose exception is logged.
     */
    public static String getHostNameFromUNCPath(String uncPath) {
        try {
            if (!uncPath.startsWith("\\\\")) {
                return null;
            }
            String tempPath = uncPath.substring(2);
            int backslashIndex = tempPath.indexOf("\\");

            if (backslashIndex == -1) {
                return null;
            }
            return tempPath.substring(0, backslashIndex);
        } catch (Exception ex) {
            LogWriter.general.severe("Exception at getHostNameFromUNCPath(): " + ex.getMessage());
        }
        return null;
    }

    public static String validateAndFormatToLocalLogonName(String username, String hostname) {
        try {
            if (!username.startsWith(".\\")) {
                return username;
            }
            return hostname + username.substring(1);
        } catch (Exception ex) {
            LogWriter.general.severe("Exception at isDotSlashUsername(): " + ex.getMessage());
        }
        return username;
    }
}
