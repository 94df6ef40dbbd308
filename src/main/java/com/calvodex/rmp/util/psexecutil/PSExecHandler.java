/*
 * Runs commands and copies on Windows hosts through native calls, turning drive paths such as
 * C:\data into administrative-share UNC paths such as \\host\C$\data\. The copyDirectory...Host,
 * RemoteToRemote and RemoteToLocal methods rewrite their paths, always ending them with a
 * separator, then pass them to a copyDirectory overload. The overloads that take credentials
 * connect to the share roots first and accept the connection only when getRemoteConnectionCode
 * returns 1. They then run the copy through executeRemoteCopyCommand, delete the source on success
 * when moving, and disconnect at the end. A copy counts as successful only when the command's exit
 * code is 1 or 3.
 */
package com.calvodex.rmp.util.psexecutil;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.RMPManagedNative;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;

public class PSExecHandler {
    /**
     * Delegates with responseReceive set to true, so the caller gets a response filled in after
     * the command has run.
     */
    public static PSExecResponse executeRemoteCommand(String hostName, String domain, String userName, String password, String command) throws Exception {
        return executeRemoteCommand(hostName, domain, userName, password, command, true);
    }

    /**
     * The same response object passed to the native call is logged and returned. If the call
     * throws, the exception is only logged, and the response is returned in whatever state it was
     * left in.
     */
    public static PSExecResponse executeRemoteCommand(String hostName, String domain, String userName, String password, String command, boolean responseReceive) throws Exception {
        PSExecResponse response = new PSExecResponse();
        try {
            LogWriter.general.info("PSExecHandler.executeRemoteCommand called with command : " + command);
            RMPManagedNative.runRemotePSExecCommand(hostName, domain, userName, password, command, RmpPaths.RMP_BIN_DIR, responseReceive, response);
            LogWriter.general.info("PSExecHandler.executeRemoteCommand response for above command : " + response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe("Exception while Executing command on remote machine. Error:" + e.getLocalizedMessage());
        }
        return response;
    }

    /**
     * Takes no host or credentials; the command string carries the full quoted source and
     * destination. That is why the copyDirectory overloads connect to the shares before calling
     * it.
     */
    public static PSExecResponse executeRemoteCopyCommand(String command, boolean responseReceive) throws Exception {
        PSExecResponse response = new PSExecResponse();
        try {
            LogWriter.general.info("PSExecHandler.executeRemoteCopyCommand called with command : " + command);
            RMPManagedNative.runRemotePSExecCopyCommand(command, responseReceive, response);
            // Unlike executeRemoteCommand, this logs only the exit code, which is the value every
            // copy caller tests.
            LogWriter.general.info("PSExecHandler.executeRemoteCopyCommand response for above command : " + response.getExitCode());
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe("Exception while Executing command on remote machine. Error:" + e.getLocalizedMessage());
        }
        return response;
    }

    public static boolean copyDirectoryWithinRemoteHost(String sourceCopyPath, String destinationCopyPath, String remoteHostName, String userName, String password, boolean isMove) throws Exception {
        // Requires a rooted path, since getRoot returns null for a relative one. Example:
        // destination C:\data\logs on host srv gives root C:\ and remainder data\logs.
        String dirname = Paths.get(destinationCopyPath).getRoot().toString();
        String formattedPath = destinationCopyPath.substring(dirname.length());
        // C:\ becomes C$, so the share root is \\srv\C$ and the destination becomes
        // \\srv\C$\data\logs.
        dirname = dirname.replace(":\\", "$");
        String destnUncPath = "\\\\" + remoteHostName + File.separator + dirname;
        destinationCopyPath = destnUncPath + File.separator + formattedPath;
        // Appends a trailing separator if one is missing, giving \\srv\C$\data\logs\. An empty
        // string is left unchanged because lastIndexOf returns -1, which equals length minus 1.
        if (destinationCopyPath.lastIndexOf(File.separator) != (destinationCopyPath.length() - 1))
            destinationCopyPath = destinationCopyPath + File.separator;

        dirname = Paths.get(sourceCopyPath).getRoot().toString();
        formattedPath = sourceCopyPath.substring(dirname.length());
        dirname = dirname.replace(":\\", "$");

        // The source is rewritten against the same host, but only the destination share root is
        // passed for the connection.
        sourceCopyPath = "\\\\" + remoteHostName + File.separator + dirname + File.separator + formattedPath;
        if (sourceCopyPath.lastIndexOf(File.separator) != (sourceCopyPath.length() - 1))
            sourceCopyPath = sourceCopyPath + File.separator;
        boolean copyStatus = copyDirectory(sourceCopyPath, destinationCopyPath, destnUncPath, userName, password, isMove);
        return copyStatus;

    }

    /**
     * The source stays a local path and only gets a trailing separator; only the destination share
     * is connected.
     */
    public static boolean copyDirectoryToRemoteHost(String sourceCopyPath, String destinationCopyPath, String destnHost, String destnUserName, String destnPassword, boolean isMove) throws Exception {
        String dirname = Paths.get(destinationCopyPath).getRoot().toString();
        String formattedPath = destinationCopyPath.substring(dirname.length());
        dirname = dirname.replace(":\\", "$");
        String destnUncPath = "\\\\" + destnHost + File.separator + dirname;
        destinationCopyPath = destnUncPath + File.separator + formattedPath;
        if (destinationCopyPath.lastIndexOf(File.separator) != (destinationCopyPath.length() - 1))
            destinationCopyPath = destinationCopyPath + File.separator;

        if (sourceCopyPath.lastIndexOf(File.separator) != (sourceCopyPath.length() - 1))
            sourceCopyPath = sourceCopyPath + File.separator;

        return copyDirectory(sourceCopyPath,destinationCopyPath,destnUncPath,destnUserName,destnPassword,isMove);
    }

    /**
     * Both paths are converted, each against its own host, and each share root is kept so that it
     * can be connected separately.
     */
    public static boolean copyDirectoryRemoteToRemote(String sourceCopyPath, String destinationCopyPath, String sourceHost, String srcUserName, String srcPassword, String destnHost, String destnUserName, String destnPassword, boolean isMove) throws Exception {
        String dirname = Paths.get(destinationCopyPath).getRoot().toString();
        String formattedPath = destinationCopyPath.substring(dirname.length());
        dirname = dirname.replace(":\\", "$");
        String destnUncPath = "\\\\" + destnHost + File.separator + dirname;
        destinationCopyPath = destnUncPath + File.separator + formattedPath;
        if (destinationCopyPath.lastIndexOf(File.separator) != (destinationCopyPath.length() - 1))
            destinationCopyPath = destinationCopyPath + File.separator;
        dirname = Paths.get(sourceCopyPath).getRoot().toString();
        formattedPath = sourceCopyPath.substring(dirname.length());
        dirname = dirname.replace(":\\", "$");
        String sourceUncPath = "\\\\" + sourceHost + File.separator + dirname;
        sourceCopyPath = sourceUncPath + File.separator + formattedPath;
        if (sourceCopyPath.lastIndexOf(File.separator) != (sourceCopyPath.length() - 1))
            sourceCopyPath = sourceCopyPath + File.separator;

        return copyDirectory(sourceCopyPath,destinationCopyPath,sourceUncPath, srcUserName,srcPassword,destnUncPath, destnUserName, destnPassword,isMove);
    }


    /**
     * The mirror of copyDirectoryToRemoteHost: only the source is converted and connected, and the
     * destination stays local.
     */
    public static boolean copyDirectoryRemoteToLocal(String sourceCopyPath, String destinationCopyPath, String sourceHost, String srcUserName, String srcPassword, boolean isMove) throws Exception {
        String dirname = Paths.get(sourceCopyPath).getRoot().toString();
        String formattedPath = sourceCopyPath.substring(dirname.length());
        dirname = dirname.replace(":\\", "$");
        String sourceUncPath = "\\\\" + sourceHost + File.separator + dirname;
        sourceCopyPath = sourceUncPath + File.separator + formattedPath;
        if (sourceCopyPath.lastIndexOf(File.separator) != (sourceCopyPath.length() - 1))
            sourceCopyPath = sourceCopyPath + File.separator;

        if (destinationCopyPath.lastIndexOf(File.separator) != (destinationCopyPath.length() - 1))
            destinationCopyPath = destinationCopyPath + File.separator;
        return copyDirectory(sourceCopyPath,destinationCopyPath,sourceUncPath,srcUserName,srcPassword, isMove);
    }

    /**
     * Copies without connecting to any share, so both paths must already be reachable. Paths are
     * checked before anything runs, so a bad path throws before any copy.
     */
    public static boolean copyDirectory(String sourceCopyPath, String destinationCopyPath, boolean isMove) throws Exception {
        checkPathArgument(sourceCopyPath);
        checkPathArgument(destinationCopyPath);
        int copyExitCode = -1;
        boolean copyStatus = false;
        File srcfile = new File(sourceCopyPath);
        // A single file is copied by passing its parent folder, the destination and the file name
        // as three separate quoted arguments.
        if(srcfile.isFile()) {
            String fileName =srcfile.getName();
            String filePath = srcfile.getParent() + File.separator;
            // Each path ends with a separator, so the space before its closing quote keeps the
            // trailing backslash off the quote. Under the usual Windows argument parsing, a
            // backslash directly before a quote would escape that quote.
            PSExecResponse copyresponse = PSExecHandler.executeRemoteCopyCommand("\"" + filePath + " \" \"" + destinationCopyPath + " \" \"" + fileName + "\"", true);
            copyExitCode = copyresponse.getExitCode();
            // Exit codes 1 and 3 mean success. Any other code, including 0 and 2, makes the method
            // return false.
            copyStatus = (copyExitCode == 1 || copyExitCode == 3);
            // The source is deleted only after a successful copy, so a failed move leaves it in
            // place.
            if (isMove && copyStatus) {
                FileUtil.deleteFile(sourceCopyPath);
            }
        }
        else if(srcfile.exists() && srcfile.list().length > 0)  {
            // The switches copy subdirectories, including empty ones, and use 16 threads with
            // minimal logging. The response is awaited, so the exit code is that of the
            // finished copy.
            PSExecResponse copyresponse = PSExecHandler.executeRemoteCopyCommand("\"" + sourceCopyPath + " \" \"" + destinationCopyPath + " \" /E /MT:16 /NFL /NDL /NS /NC /NP", true);
            copyExitCode = copyresponse.getExitCode();
            copyStatus = (copyExitCode == 1 || copyExitCode == 3);
            if (isMove && copyStatus) {
                FileUtil.deleteDirectory(sourceCopyPath);
            }
        } else {
            // A missing source or an empty directory returns true without running any command.
            copyStatus = true;
        }

        return copyStatus;

    }

    public static boolean copyDirectory(String sourceCopyPath, String destinationCopyPath, String destnUncPath, String destnUserName, String destnPassword, boolean isMove) throws Exception {
        checkPathArgument(sourceCopyPath);
        checkPathArgument(destinationCopyPath);
        int copyExitCode = -1;
        boolean copyStatus = false;

        // Opens a connection to the destination share root with the given credentials before the
        // source file is inspected or copied.
        Properties props1 = RMPNativeManager.checkCredentials(destnUncPath, destnUserName, destnPassword, "connect");
        copyExitCode = getRemoteConnectionCode(props1);

        // Only a plain successful connection (code 1) lets the copy run. An error code, including
        // 1219, leaves copyStatus false.
        if(copyExitCode == 1) {
            File srcfile = new File(sourceCopyPath);
            if(srcfile.isFile()) {
                String fileName =srcfile.getName();
                String filePath = srcfile.getParent() + File.separator;
                PSExecResponse copyresponse = PSExecHandler.executeRemoteCopyCommand("\"" + filePath + " \" \"" + destinationCopyPath + " \" \"" + fileName + "\"", true);
                copyExitCode = copyresponse.getExitCode();
                copyStatus = (copyExitCode == 1 || copyExitCode == 3);
                if (isMove && copyStatus) {
                    FileUtil.deleteFile(sourceCopyPath);
                }
            }
            else if(srcfile.exists() && srcfile.list().length > 0)  {
                PSExecResponse copyresponse = PSExecHandler.executeRemoteCopyCommand("\"" + sourceCopyPath + " \" \"" + destinationCopyPath + " \" /E /MT:16 /NFL /NDL /NS /NC /NP", true);
                copyExitCode = copyresponse.getExitCode();
                copyStatus = (copyExitCode == 1 || copyExitCode == 3);
                if (isMove && copyStatus) {
                    FileUtil.deleteDirectory(sourceCopyPath);
                }
            } else {
                copyStatus = true;
            }
        }

        // The disconnect runs whether or not the connect succeeded, so the method never leaves
        // this share connected after it returns normally.
        RMPNativeManager.checkCredentials(destnUncPath, destnUserName, destnPassword, "disconnect");
        return copyStatus;

    }

    /**
     * Both share roots are connected, and the copy runs only if both connections return 1. A
     * failure on either side returns false with no copy.
     */
    public static boolean copyDirectory(String sourceCopyPath, String destinationCopyPath, String sourceUncPath, String srcUserName, String srcPassword, String destnUncPath, String destnUserName, String destnPassword, boolean isMove) throws Exception {
        checkPathArgument(sourceCopyPath);
        checkPathArgument(destinationCopyPath);
        int copyExitCode = -1;
        boolean copyStatus = false;

        Properties props1 = RMPNativeManager.checkCredentials(sourceUncPath,srcUserName,srcPassword,"connect");
        int srcExitCode=getRemoteConnectionCode(props1);

        Properties props2 = RMPNativeManager.checkCredentials(destnUncPath, destnUserName, destnPassword, "connect");
        int destnExitCode=getRemoteConnectionCode(props2);

        if(srcExitCode == 1 && destnExitCode == 1) {
            File srcfile = new File(sourceCopyPath);
            if(srcfile.isFile()) {
                String fileName =srcfile.getName();
                String filePath = srcfile.getParent() + File.separator;
                PSExecResponse copyresponse = PSExecHandler.executeRemoteCopyCommand("\"" + filePath + " \" \"" + destinationCopyPath + " \" \"" + fileName + "\"", true);
                copyExitCode = copyresponse.getExitCode();
                copyStatus = (copyExitCode == 1 || copyExitCode == 3);
                if (isMove && copyStatus) {
                    FileUtil.deleteFile(sourceCopyPath);
                }
            }
            else if(srcfile.exists() && srcfile.list().length > 0)  {
                PSExecResponse copyresponse = PSExecHandler.executeRemoteCopyCommand("\"" + sourceCopyPath + " \" \"" + destinationCopyPath + " \" /E /MT:16 /NFL /NDL /NS /NC /NP", true);
                copyExitCode = copyresponse.getExitCode();
                copyStatus = (copyExitCode == 1 || copyExitCode == 3);
                if (isMove && copyStatus) {
                    FileUtil.deleteDirectory(sourceCopyPath);
                }
            } else {
                copyStatus = true;
            }
        }

        // Both shares are disconnected, including one whose connect failed.
        RMPNativeManager.checkCredentials(sourceUncPath, srcUserName, srcPassword, "disconnect");
        RMPNativeManager.checkCredentials(destnUncPath, destnUserName, destnPassword, "disconnect");
        return copyStatus;

    }

    /**
     * A null path passes this check.
     */
    private static void checkPathArgument(String path) {
        // Windows paths cannot contain double quotes; one here would end the quoted argument early.
        if (path != null && path.indexOf('"') >= 0) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }
    }

    /**
     * Maps the Properties returned by a connect call to a single code: 1 for a usable connection,
     * 1219 for a share already connected in another session, the stored value for a known error
     * key, and -1 if no known key is present.
     */
    private static int getRemoteConnectionCode(Properties props){
        int copyExitCode=-1;
        // This test must come before the generic Success branch, because a Success value of 1219
        // would otherwise be read as a good connection.
        if (props.get("Success") != null && props.get("Success").toString().equals("1219")){
            LogWriter.general.severe("Error : The specified network path has been connected through another session. " +
                    "Please disconnect it and try again.");
            copyExitCode = 1219;
        }else if(props.get("Success") != null){
            LogWriter.general.info("Success : Successfully connected to remote host.");
            copyExitCode = 1;
        }else if(props.get("Access_Denied") != null){
            LogWriter.general.severe("Error : Access Denied");
            // The cast needs the stored value to be an Integer. A String under this key would
            // throw a ClassCastException.
            copyExitCode = (int)props.get("Access_Denied");
        }else if(props.get("Bad_Net_Path") != null){
            LogWriter.general.severe("Error : Network path was not found");
            copyExitCode = (int)props.get("Bad_Net_Path");
        }else if(props.get("Bad_Net_Name") != null){
            LogWriter.general.severe("Error : Network name cannot be found");
            copyExitCode = (int)props.get("Bad_Net_Name");
        }else if(props.get("Invalid_Password") != null){
            LogWriter.general.severe("Error : The user name or password is incorrect");
            copyExitCode = (int)props.get("Invalid_Password");
        }else if(props.get("NoNet_BadPath") != null){
            LogWriter.general.severe("Error : Network path was either typed incorrectly or does not exist. Please try again.");
            copyExitCode =  (int)props.get("NoNet_BadPath");
        }else if(props.get("Logon_Failure") != null){
            LogWriter.general.severe("Error : The user name or password is incorrect.");
            copyExitCode =  (int)props.get("Logon_Failure");
        }else if(props.get("Bad_UserName") != null){
            LogWriter.general.severe("Error : The user name or password is incorrect");
            copyExitCode = (int)props.get("Bad_UserName");
        }else if(props.get("Connections_Exceeded") != null){
            LogWriter.general.severe("Error : No more connections can be made to the repository at this time because " +
                    "there are already as many connections as the repository server can accept.");
            copyExitCode = (int)props.get("Connections_Exceeded");
        }else if(props.get("Other") != null){
            LogWriter.general.severe("Error : Could not access the location due to some error. Please try again.");
            copyExitCode = (int)props.get("Other");
        }
        // Callers only compare the result with 1, so each error code matters here only for the
        // message logged above.
        return copyExitCode;
    }
}
