/*
 * Installs and manages Elasticsearch nodes on Windows hosts, mostly by running
 * elasticsearch-service.bat, SC, reg, setx and cmd on the target machine through PSExecHandler; a
 * few methods instead act on the local instance through ESUtil and local processes. The setup
 * flows (addNode, moveMasterEs, retryInstallation) build the config files, copy the ES folder and
 * files, set JAVA_HOME, install the Windows service and start it. Each step writes its progress
 * key or failure code onto the NodeConfiguration it was given. The edit flows compare a new
 * NodeConfiguration with the stored one and apply only the changed parts, putting the service back
 * in its old directory when a move fails. checkServiceStatus and isSameDirectory read the service
 * state back from SC and registry output.
 */
package com.calvodex.rmp.es.node;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESFileUtil;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.ls.LSStorageUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.backupdb.ESBackupUtil;
import com.calvodex.rmp.util.psexecutil.PSExecHandler;
import com.calvodex.rmp.util.psexecutil.PSExecResponse;
import com.calvodex.rmp.util.winutil.DirectoryUtil;
import com.calvodex.rmp.util.winutil.WindowsUtil;
import com.calvodex.rmp.virtual.backup.VMBackupScheduler;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the shared logger, so one instance can serve any number of nodes. Every
 * remote step takes its host, domain, user and password from the NodeConfiguration argument, and
 * most steps report failure as a false or "Failed" JSON rather than by throwing.
 */
public class WindowsESHandler implements BaseESOSHandler {

    /**
     * Shared by the static helpers and the instance methods, so local-service and remote-node
     * output end up in the same Elasticsearch log.
     */
    public static Logger logger = LogWriter.elasticsearch;

    /**
     * Moves the master instance onto the node described by prop. It stops the local instance
     * first, then runs the same copy, JAVA_HOME, install and start sequence as addNode, and starts
     * the local instance again only when the remote start succeeds at once. The first failing step
     * writes status 3 (or 6 for start failures) plus its error message to prop and returns a
     * "Failed" JSON carrying that message.
     */
    public JSONObject moveMasterEs(NodeConfiguration prop) {
        try {
            // Local Elasticsearch is stopped before the config is rewritten and the data folder is
            // copied, so the files read below are not being changed while they are copied.
            ESUtil.stopElasticsearch(true);
            // Unlike addNode, this rewrites the existing config through
            // ESClusterUtil.rewriteEsFile and generates no certificates; the new node takes over
            // the current configuration.
            boolean configFileBuilt = ESClusterUtil.rewriteEsFile(prop);
            if (!configFileBuilt) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
            }
            boolean jvmConfigFileBuilt = ESClusterUtil.createJVMOptionFile(prop);
            if (!jvmConfigFileBuilt) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_JVMCONGIGFILE));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_JVMCONGIGFILE));
            }
            // false selects the ES destination folder; true would copy into ES_NEW, which is used
            // during upgrades.
            boolean esFolderCopied = copyESFolder(prop,false);
            if (!esFolderCopied) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYINGFILES));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYINGFILES));
            }
            // Copies the local data folder across. When prop has no ES data path this is a no-op
            // that reports success.
            boolean eSFileCopied = copyESData(prop);
            if (!eSFileCopied) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
            }
            boolean configFileCopied = copyConfigFile(prop);
            if (!configFileCopied) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
            }
            boolean jvmconfigFileCopied = copyJVMConfigFile(prop);
            if (!jvmconfigFileCopied) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JVMCONFIGFILES));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JVMCONFIGFILES));
            }
            boolean esEnvFileCopied = copyESEnvFile(prop);
            if (!esEnvFileCopied) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_ESENVFILES));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_ESENVFILES));
            }
            // The bundled JRE is copied only when checkProductJRECompatibility or
            // javaCompatibilityCheck left requireJre set on prop.
            if (prop.getRequireJre()) {
                boolean jreFolderCopied = copyJreFolder(prop);
                if (!jreFolderCopied) {
                    prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JREFILES));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JREFILES));
                }
            }
            // setJavaHome runs setx with prop's java home. After checkProductJRECompatibility that
            // value is the empty string.
            boolean setJavaHome = setJavaHome(prop);
            if (!setJavaHome) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
            }
            // The first install attempt passes false so that a failure writes no status yet. A
            // service of the same name may already be registered, and the code below can still
            // recover from that.
            boolean serviceInstalled = installSevice(prop, false);
            if (!serviceInstalled) {
                // Status "Failed" means the SC query output matched no known state. Any state
                // other than STOPPED means an existing service is in use and cannot be replaced.
                final JSONObject serviceStatus = checkServiceStatus(prop);
                if (!(serviceStatus.getString("Status").equalsIgnoreCase("Success"))) {
                    prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                }
                if (!serviceStatus.getString("Message").equals("STOPPED")) {
                    prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                } else {
                    // An already registered service that is stopped is removed, and then installed
                    // again from this node's directory. The one-argument overload records status 3
                    // if the second install also fails.
                    uninstallService(prop);
                    serviceInstalled = installSevice(prop);
                    if (!serviceInstalled) {
                        prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                    }
                }
            }
            // A failure to set auto start is only logged; the node is still installed and started.
            boolean autoStarted = autoStartService(prop);
            if (!autoStarted) {
                logger.log(Level.INFO, "AutoStart elasticsearch service setting failed to set.");
            }

            // startServer may first register the backup repository share on the node and then
            // waits for the service's "has been started" message. False does not always mean the
            // service is down, so the state is checked again below.
            boolean serviceStarted = startServer(prop);
            if (!serviceStarted) {
                // If SC reports nothing recognisable, the error shown depends on whether the node
                // can reach the backup repository, so a share problem is reported instead of a
                // plain restart failure.
                JSONObject serviceStatus = checkServiceStatus(prop);
                if (!(serviceStatus.getString("Status").equalsIgnoreCase("Success"))) {
                    boolean isRepoReachableFromNode = checkRepoNodeConnection(prop);
                    prop.updateStatus(6, ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
                } else {
                    // A late start is accepted when SC shows START_PENDING, or RUNNING with the
                    // registered image path inside this node's directory. A service left RUNNING
                    // from another folder fails this check. So does a service that is not
                    // installed.
                    if (!(serviceStatus.getString("Message").equals("START_PENDING") || (serviceStatus.getString("Message").equals("RUNNING") && isSameDirectory(prop)))) {//Checking Failed Restart Error by comparing the newly added directory with installation service path
                        boolean isRepoReachableFromNode = checkRepoNodeConnection(prop);
                        prop.updateStatus(6, ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
                    }
                }
                // The accepted-but-not-confirmed path records the same waiting state as a full
                // success, so the caller polls for the node coming up in both cases.
                prop.updateRepositoryUsage();
                prop.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");
                return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.waiting_fornode_tobelive");
            }
            // Restarts the local instance that was stopped at the top, only after the remote
            // service reported it started.
            ESUtil.startElasticsearch();
            prop.updateRepositoryUsage();
            prop.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");
            return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.waiting_fornode_tobelive");
        } catch (Exception e) {
            e.printStackTrace();
            prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }

    /**
     * Builds, copies and starts a new node in a fixed order: config file, JVM options,
     * certificates, ES folder, config, JVM options, env file, optional JRE, JAVA_HOME, service
     * install, auto start, start. Each step depends on files that an earlier step put in place.
     * The first failure writes status 3 (or 6 when only the start fails) to prop and returns
     * "Failed" with the mapped message. Success leaves prop in the waiting-for-node running state.
     */
    @Override
    public JSONObject addNode(NodeConfiguration prop) {
        try {
            // createESConfigFile builds a fresh config for the new node, while moveMasterEs
            // rewrites the existing one.
            boolean configFileBuilt = ESClusterUtil.createESConfigFile(prop);
            if (!configFileBuilt) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
            }
            boolean jvmConfigFileBuilt = ESClusterUtil.createJVMOptionFile(prop);
            if (!jvmConfigFileBuilt) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_JVMCONGIGFILE));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_JVMCONGIGFILE));
            }
            // A certificate failure is reported with the generic copying-files error code, not a
            // dedicated one.
            Boolean certificatesGenerated = ESClusterUtil.generateCertificates(prop);
            if(!certificatesGenerated){
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYINGFILES));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYINGFILES));
            }
            // The ES folder copy has to come before the three file copies below, because they
            // write into ES\config and ES\bin inside it.
            boolean esFolderCopied = copyESFolder(prop,false);
            if (!esFolderCopied) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYINGFILES));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYINGFILES));
            }
            boolean configFileCopied = copyConfigFile(prop);
            if (!configFileCopied) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
            }
            boolean jvmconfigFileCopied = copyJVMConfigFile(prop);
            if (!jvmconfigFileCopied) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JVMCONFIGFILES));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JVMCONFIGFILES));
            }
            boolean esEnvFileCopied = copyESEnvFile(prop);
            if (!esEnvFileCopied) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_ESENVFILES));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_ESENVFILES));
            }
            if (prop.getRequireJre()) {
                boolean jreFolderCopied = copyJreFolder(prop);
                if (!jreFolderCopied) {
                    prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JREFILES));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JREFILES));
                }
            }
            boolean setJavaHome = setJavaHome(prop);
            if (!setJavaHome) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
            }
            // Same install fallback as moveMasterEs: a quiet first attempt, then removal and
            // reinstall only if the existing service is STOPPED.
            boolean serviceInstalled = installSevice(prop, false);
            if (!serviceInstalled) {
                final JSONObject serviceStatus = checkServiceStatus(prop);
                if (!(serviceStatus.getString("Status").equalsIgnoreCase("Success"))) {
                    prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                } else {//If already other nodes installed .Then uninstalling the node

                    if (!serviceStatus.getString("Message").equals("STOPPED")) {//If ServiceStarting is not stoped for UnInstalling
                        prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                    } else {

                        uninstallService(prop);
                        serviceInstalled = installSevice(prop);//Reinstalling the new service
                        if (!serviceInstalled) {
                            prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                        }
                    }
                }
            }
            boolean autoStarted = autoStartService(prop);
            if (!autoStarted) {
                logger.log(Level.INFO, "AutoStart elasticsearch service setting failed to set.");
            }
            // After a failed start, the outcome depends on the status check: an unrecognised state
            // gives status 6 with a repository-reachability message, while START_PENDING, or
            // RUNNING from this directory, still counts as success.
            boolean serviceStarted = startServer(prop);
            if (!serviceStarted) {
                JSONObject serviceStatus = checkServiceStatus(prop);
                if (!(serviceStatus.getString("Status").equalsIgnoreCase("Success"))) {
                    boolean isRepoReachableFromNode = checkRepoNodeConnection(prop);
                    prop.updateStatus(6, ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
                } else {
                    // For example, with directory D:\Node\, RUNNING passes only if the registry
                    // ImagePath contains D:\Node\ES\bin\elasticsearch-service-x64.exe.
                    if (!(serviceStatus.getString("Message").equals("START_PENDING") || (serviceStatus.getString("Message").equals("RUNNING") && isSameDirectory(prop)))) {//Checking Failed Restart Error by comparing the newly added directory with installation service path
                        boolean isRepoReachableFromNode = checkRepoNodeConnection(prop);
                        prop.updateStatus(6, ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
                    }
                }
                prop.updateRepositoryUsage();
                prop.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");
                return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.waiting_fornode_tobelive");
            }
            // The start was confirmed, so repository usage is refreshed and prop is left waiting
            // for the node to join.
            prop.updateRepositoryUsage();
            prop.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");
            return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.waiting_fornode_tobelive");
        } catch (Exception e) {
            e.printStackTrace();
            prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }

    /**
     * Converts the local instance into a Windows service. The order is: stop Elasticsearch, write
     * the service batch file, adjust the JVM options file, install the service, mark it auto start
     * through an elevated PowerShell, then start Elasticsearch again. Each step runs in sequence;
     * only an exception stops the later ones, and it is printed, not rethrown.
     */
    public static void installLocalESService() {
        try {
            ESUtil.stopElasticsearch(true);
            // The batch file has to exist before runcmdLocalESService runs it with "install".
            ESClusterUtil.createLocalESServiceBat();
            HashMap<String, String> propertiesToBeUpdated = new HashMap<>();
            // Maps the "-server" entry of the JVM options file to an empty value through
            // ESFileUtil.editFile before the service is installed.
            propertiesToBeUpdated.put("-server", "");
            ESFileUtil.editFile(ESConstants.jvmconfigfilepath, propertiesToBeUpdated);
            // Runs elasticsearch-service.bat install locally. Its output is only logged; success
            // is not checked.
            runcmdLocalESService("install");
            autoStartLocalService();
            ESUtil.startElasticsearch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs ES_BIN\elasticsearch-service.bat with the given verb, for example "install", on this
     * machine. Output goes to the log and failures are printed, so the caller gets no result back.
     */
    public static void runcmdLocalESService(String command) {
        logger.log(Level.INFO, "startLocalESService");
        try {
            List<String> paramList = new ArrayList<>();
            // The path is passed as a separate argument, not a shell string, so spaces in ES_BIN
            // need no quoting.
            paramList.add(RmpPaths.ES_BIN + "\\elasticsearch-service.bat");
            paramList.add(command);
            runCommand(paramList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the process in ES_BIN and blocks until its merged stdout and stderr stream closes,
     * logging each line. The exit code is not read, so a failing command looks the same to callers
     * as a successful one.
     */
    private static void runCommand(List<String> paramList) {
        logger.log(Level.INFO, "running local command");
        try {
            final ProcessBuilder processBuilder = new ProcessBuilder(paramList);
            // The working directory is ES_BIN, so relative paths used by the batch file resolve
            // against the bin folder.
            processBuilder.directory(new File(RmpPaths.ES_BIN));
            // Merging stderr into stdout means reading one stream is enough, and a full stderr
            // pipe cannot stall the child process.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Reading to end of stream is what makes this call wait for the command to finish.
            while ((line = bReader.readLine()) != null) {
                logger.log(Level.INFO, line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the local service launcher in an elevated PowerShell through Start-Process -Verb RunAs.
     * Returns "BCP OK" when the launcher printed at least one line, and the resource key
     * rmp.changedb.alert.install_sql_native_client when the first read returns null. An exception
     * is printed and also leaves "BCP OK".
     */
    public static String autoStartLocalService() {
        String bcpError = "BCP OK";
        BufferedReader bReader = null;
        try {
            String tempString = ESConstants.LOCAL_ES_SERVICE;
            // Inserts a single quote after the first colon. The command below then closes that
            // quote after the string, so the text from the first colon onwards reaches the inner
            // PowerShell as one quoted piece.
            tempString = tempString.replaceFirst(":", ":'");
            // The escaped \" pairs keep the inner command quoted through both the outer cmd
            // parsing and the outer PowerShell's -Command argument.
            String powerShellCmd = "powershell -Command \"Start-Process PowerShell -Verb RunAs \\\"" + tempString + "'\\\"\"";
            Process process = Runtime.getRuntime().exec(powerShellCmd);
            bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first output line is read, as a presence check. The process is not waited
            // for.
            String bcpOut = bReader.readLine();
            if (bcpOut == null) {
                bcpError = "rmp.changedb.alert.install_sql_native_client";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return bcpError;
    }

    /**
     * Reports whether the node can run the bundled JRE by comparing this JVM's os.arch suffix with
     * the node's WMI OSArchitecture. On a match, prop is marked to copy the JRE and its java home
     * is cleared. On a mismatch, status 3 with JRE_NOTCOMPATIBLE is written and false is returned.
     * An exception from the remote query also yields false, but without a status update.
     */
    @Override
    public boolean checkProductJRECompatibility(NodeConfiguration prop) {
        String architecture = System.getProperty("os.arch");
        // Takes the last two characters of os.arch. For example "amd64" gives "64bit", and "x86"
        // gives "86bit".
        architecture = architecture.substring(architecture.length() - 2) + "bit";
        String operatingSystem = System.getProperty("os.name", "Windows");
        try {
            // os.name falls back to "Windows" only when the property is missing. getArchitecture
            // returns values such as "64bit", so "amd64" on this side matches a remote "64-bit".
            if ((operatingSystem.contains("Windows")) && architecture.equalsIgnoreCase(getArchitecture(prop))) {
                prop.setRequireJre(true);
                prop.setJavaHome("");
                return true;
            } else {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.JRE_NOTCOMPATIBLE));
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks the node's own service directory; the private overload also serves data paths.
     */
    @Override
    public JSONObject checkFolderPermission(NodeConfiguration prop) {
        return checkFolderPermission(prop, prop.getDirectory());
    }

    /**
     * Tests that directory can be created and written on the node and is not already a data
     * folder. Remote hosts are probed with mkdir, rd and cd run through PSExecHandler. The local
     * machine is probed by creating and deleting a timestamped file. Any exception, including an
     * unparsable path, becomes ERROR_DISPLAY_INVALID_DIR.
     */
    private JSONObject checkFolderPermission(NodeConfiguration prop, String directory) {
        try {
            // Result unused; the call is there so that a malformed path throws
            // InvalidPathException, and the catch below turns that into the invalid-directory
            // error.
            Paths.get(directory).getRoot();
            // Remote checks use string concatenation such as directory + "test", so directory is
            // expected to end with a separator.
            if (!prop.isLocalhost()){
                // Probe: creating a "test" subfolder shows whether the account may write under
                // directory.
                PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "cmd /c mkdir " + ESClusterUtil.refineDirectoryPath(directory + "test"));
                if (response.getOutputstream().contains("Access is denied") || response.getErrorstream().contains("Access is denied")) {
                    //Permission Denied
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR));
                } else {// Creation of Directory Success And Deleting the created directory
                    // The probe folder is removed only if mkdir created it. If it "already
                    // exists." it belonged to someone else and is left in place.
                    if (!(response.getOutputstream().endsWith("already exists.") || response.getErrorstream().endsWith("already exists."))) {
                        PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "cmd /c rd /s /q " + ESClusterUtil.refineDirectoryPath(directory + "test"));
                    }
                    /* After mkdir if not failed
                     *  Checking whether that directory is correct or not by goiing to that directory
                     * */
                    response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "cmd /c cd " + ESClusterUtil.refineDirectoryPath(directory));
                    // cd into directory catches paths that mkdir accepted but that cannot be
                    // entered with this account.
                    if (response.getOutputstream().contains("Access is denied") || response.getErrorstream().contains("Access is denied")) {
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR));
                    } else if (response.getExitCode() != 0) {
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DISPLAY_INVALID_DIR));
                    } else {
                        // A silent cd into directory + "esdata" means that folder exists, so the
                        // target already holds data and is rejected. Any output, such as a
                        // path-not-found message, means it is free.
                        response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "cmd /c cd " + ESClusterUtil.refineDirectoryPath(directory + "esdata"));
                        if (response.getOutputstream().isEmpty() && response.getErrorstream().isEmpty()) {
                            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLATION_DIRECTORY_HAS_DATA));
                        }
                    }
                    return ESClusterUtil.responseBuilder("Success");
                }
            }
            else {
                // createDirectory returns a resource key on failure and null on success; the key
                // is resolved through the resource bundle.
                String directoryCreationErrorMessage = GeneralUtil.createDirectory(new File(directory));
                if(directoryCreationErrorMessage!=null) {
                    return ESClusterUtil.responseBuilder("Failed", ResourceBundleMgr.getInstance().getBundle().getString(directoryCreationErrorMessage));
                }
                // The file name "text" plus the current epoch millis, for example
                // text1700000000000.txt, so repeated checks do not collide.
                File testFile=new File(directory+ File.separator+"text"+new Date().getTime()+".txt");
                // A leftover file with the same name that cannot be removed means the folder
                // denies modification.
                if(testFile.exists() && !testFile.delete()){
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR));
                }
                // Write access needs both the create and the delete to succeed. If either fails,
                // the folder is reported as invalid, not as access denied.
                if(testFile.createNewFile() && testFile.delete()){
                    return ESClusterUtil.responseBuilder("Success");
                }
                else return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DISPLAY_INVALID_DIR));
            }
        } catch (Exception e) {
            // Covers InvalidPathException from Paths.get and any remote-call failure alike.
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DISPLAY_INVALID_DIR));
        }
    }

    /**
     * Queries Win32_OperatingSystem.OSArchitecture on the node over WMI with the node's
     * credentials and strips the hyphen, so "64-bit" becomes "64bit". When WindowsUtil returns
     * null the method assumes "64bit".
     */
    @Override
    public String getArchitecture(NodeConfiguration prop) throws Exception {
        Properties domainDetails = new Properties();
        domainDetails.setProperty("USER_DOMAIN_NAME", prop.getDomain());
        domainDetails.setProperty("USER_NAME", prop.getUserName());
        domainDetails.setProperty("PASSWORD", prop.getPassword());
        String[] param = {"OSArchitecture"};
        final Properties response = WindowsUtil.getOSArchitecture(domainDetails, prop.gethostName(), param, "Select * from Win32_OperatingSystem");
        if (response != null) {
            logger.log(Level.INFO, "OS Architecture response = " + response.toString());
            return response.get("OSArchitecture").toString().replace("-", "");
        }
        return "64bit";
    }

    /**
     * Runs a bare "cmd /c" on the node purely to test the login. A thrown exception is turned into
     * the resource key rmp.admin.dm.failed_connection_refused. A non-zero exit code is reported as
     * AUTHENTICATION_FAILED.
     */
    @Override
    public JSONObject verifyCredentials(NodeConfiguration prop) throws Exception {
        PSExecResponse response = null;
        try {
            response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "cmd /c");
        } catch (Exception e) {
            throw new Exception("rmp.admin.dm.failed_connection_refused");
        }
        logger.log(Level.INFO, response.toString());
        int status = response.getExitCode();
        String result = "";
        if (status == 0) {
            return ESClusterUtil.responseBuilder("Success");
        } else {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.AUTHENTICATION_FAILED));
        }
    }

    /**
     * Applies config-file changes to a running node in this order: rebuild the config, stop the
     * service, copy the file, enable auto start, start. A stop or copy failure rewrites prop's
     * current status and message unchanged before returning. A start that is neither confirmed nor
     * pending nor RUNNING from this directory is recorded as status 4.
     */
    @Override
    public JSONObject updateStaticSettings(NodeConfiguration prop) throws Exception {

        // The file is built locally before the service is stopped, so a build failure leaves the
        // node running.
        if (!ESClusterUtil.createESConfigFile(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
        }
        prop.updateRunningStatus("rmp.admin.dm.stoping_esservice");
        // The service must be stopped before its config is replaced; otherwise the copy could fail
        // or the running node would keep the old settings.
        if (!stopServer(prop)) {
            prop.updateStatus(prop.getStatus(), prop.getStatusMsg());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
        }
        if (!copyConfigFile(prop)) {
            prop.updateStatus(prop.getStatus(), prop.getStatusMsg());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
        }
        boolean autoStarted = autoStartService(prop);
        if (!autoStarted) {
            logger.log(Level.SEVERE, "AutoStart elasticsearch service setting failed to set.");
        }

        // Unlike addNode, the SC "Status" field is not checked here, so only the Message decides
        // whether a failed start is accepted.
        boolean serviceStarted = startServer(prop);
        if (!serviceStarted) {
            final JSONObject serviceStatus = checkServiceStatus(prop);
            if (!(serviceStatus.getString("Message").equals("START_PENDING") || (serviceStatus.getString("Message").equals("RUNNING") && isSameDirectory(prop)))) {//Checking Failed Restart Error by comparing the newly added directory with installation service path
                boolean isRepoReachableFromNode = checkRepoNodeConnection(prop);
                prop.updateStatus(4, ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
            }
        }
        prop.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Enables auto start and starts an already installed node. Failures are handled as in addNode,
     * plus a "not installed" SC answer, which is reported as an install failure with status 3. The
     * pending path returns the waiting key as its message; a confirmed start returns a bare
     * "Success".
     */
    @Override
    public JSONObject startServerFun(NodeConfiguration prop) throws Exception {

        // Auto start is set before starting; stopServerFun sets the service back to disabled.
        boolean autoStarted = autoStartService(prop);
        if (!autoStarted) {
            logger.log(Level.SEVERE, "AutoStart elasticsearch service setting failed to set.");
        }

        boolean serviceStarted = startServer(prop);
        if (!serviceStarted) {
            JSONObject serviceStatus = checkServiceStatus(prop);
            if (!(serviceStatus.getString("Status").equalsIgnoreCase("Success"))) {
                boolean isRepoReachableFromNode = checkRepoNodeConnection(prop);
                prop.updateStatus(6, ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
            } else {

                // SC reports a missing service with Status "Success", so that case has to be
                // caught before the RUNNING/START_PENDING test.
                if (serviceStatus.getString("Message").equals("The specified service does not exist as an installed service")) {
                    prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                } else {

                    if (!(serviceStatus.getString("Message").equals("START_PENDING") || (serviceStatus.getString("Message").equals("RUNNING") && isSameDirectory(prop)))) {//Checking Failed Restart Error by comparing the newly added directory with installation service path
                        boolean isRepoReachableFromNode = checkRepoNodeConnection(prop);
                        prop.updateStatus(6, ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
                    }

                }
            }
            prop.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");
            prop.updateRepositoryUsage();
            // Repository usage is refreshed after the running state is set, the reverse of the
            // order used in addNode.
            return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.waiting_fornode_tobelive");
        }
        prop.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");
        prop.updateRepositoryUsage();
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Returns true unless the backup repository is configured, its schedule status is 3, and the
     * share cannot be opened. The share is checked locally with RMPNativeManager.checkCredentials,
     * or remotely with a net use command that must print "The command completed successfully.".
     * Any exception, such as a missing key or an unreadable schedule, returns false.
     */
    public Boolean checkRepoNodeConnection(NodeConfiguration prop) {
        try {
            // An empty table, which getRepoDetails returns on any error, skips the check and
            // yields true.
            Hashtable repoDetails = getRepoDetails();
            // The schedule id is stored as a Long by getRepoDetails; it is converted through its
            // text form before the schedule status is read.
            if(!repoDetails.isEmpty() && VMBackupScheduler.getEnableDisableScheduleStatus(Long.valueOf(Long.parseLong(repoDetails.get("SCHEDULE_ID").toString()))) == 3) {
                // The local host is checked with the native credential call, because a net use run
                // through PSExecHandler would map the share only on the remote node.
                if(prop.isLocalhost()){
                    final Properties props = RMPNativeManager.checkCredentials(((String)repoDetails.get("REPOSITORY_PATH")), ((String)repoDetails.get("USERNAME")), ((String)repoDetails.get("PASSWORD")), "connect");

                    if (props.get("Success") == null) {
                        return false;
                    }
                }
                else {
                    // Same net use command that startServer runs before starting the service.
                    String commandToExec = getCommandtoExecForResgister(repoDetails);
                    PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), commandToExec);
                    logger.log(Level.INFO, response.toString());
                    int status = response.getExitCode();
                    String result = "";
                    // The success text is looked for on stdout when the exit code is 0 and on
                    // stderr otherwise.
                    if (status == 0) {
                        result = response.getOutputstream();
                    } else {
                        result = response.getErrorstream();
                    }
                    if (!result.contains("The command completed successfully.")) {
                        logger.log(Level.SEVERE, "Repository Registration Failed ");
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while  starting server: ", ex.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Starts the node's Windows service through PSExecHandler and returns true only when the
     * output contains "The service 'elasticsearch-service-x64' has been started". Before starting,
     * it maps the backup repository share with net use when a repository is configured and its
     * schedule status is 3. A failed mapping returns false without trying the start. Exceptions
     * are logged and return false.
     */
    public Boolean startServer(NodeConfiguration prop) {
        try {
            prop.updateRunningStatus("rmp.admin.dm.starting_esservice");
            // The share is mapped on the node before starting, so the service can reach the
            // repository path as soon as it comes up.
            Hashtable repoDetails = getRepoDetails();
            // Sets the running status first, so the UI shows the start step even when only the
            // mapping fails.
            if(!repoDetails.isEmpty() && VMBackupScheduler.getEnableDisableScheduleStatus(Long.valueOf(Long.parseLong(repoDetails.get("SCHEDULE_ID").toString()))) == 3) {
                String commandToExec = getCommandtoExecForResgister(repoDetails);
                PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), commandToExec);
                logger.log(Level.INFO, response.toString());
                int status = response.getExitCode();
                String result = "";
                if (status == 0) {
                    result = response.getOutputstream();
                } else {
                    result = response.getErrorstream();
                }
                if (!result.contains("The command completed successfully.")) {
                    logger.log(Level.SEVERE, "Repository Registration Failed ");
                    return false;
                }
            }
            String commandToExec = getCommandtoExec(prop, "start");
            PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), commandToExec);
            logger.log(Level.INFO, response.toString());
            int status = response.getExitCode();
            String result = "";
            if (status == 0) {
                result = response.getOutputstream();
            } else {
                result = response.getErrorstream();
            }
            // A pending start that printed no confirmation also returns false. Callers then use
            // checkServiceStatus to tell START_PENDING apart from a real failure.
            if (!result.contains("The service 'elasticsearch-service-x64' has been started")) {// The Elasticsearch service has been started
                logger.log(Level.SEVERE, "starting Failed ");
                return false;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while  starting server: ", ex.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Builds the backup-repository details used by the share-mapping steps. It reads SystemParams
     * twice: once for DB_BACKUP_REPOSITORY_IDENTIFIER, which is resolved to repository details by
     * RevertUtil, and once for DB_BACKUP_SCHEDULE_ID, added under SCHEDULE_ID as a Long. Any
     * exception is logged and gives an empty table, which callers treat as no repository
     * configured.
     */
    public static Hashtable getRepoDetails() {
        Hashtable hashtable;
        try {
            hashtable = new Hashtable();
            // The whole SystemParams table is loaded and then filtered in memory by PARAM_NAME.
            DataObject dataObject = CommonUtil.getPersistenceLite().get("SystemParams", (Criteria)null);
            if (!dataObject.isEmpty()) {
                Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "DB_BACKUP_REPOSITORY_IDENTIFIER", QueryConstants.EQUAL);
                Row row = dataObject.getRow("SystemParams", criteria);
                // PARAM_VALUE is stored as text and parsed to the repository id; a non-numeric
                // value lands in the catch and yields an empty table.
                Long repositoryId = Long.valueOf(row.get("PARAM_VALUE").toString());
                hashtable = RevertUtil.getRepositoryDetails(repositoryId);
            }
            // The second load repeats the first. SCHEDULE_ID is added to whichever table the first
            // step produced, including the fresh empty one when SystemParams had no rows.
            DataObject dataObject1 = CommonUtil.getPersistenceLite().get("SystemParams", (Criteria)null);
            if (!dataObject1.isEmpty()) {
                Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "DB_BACKUP_SCHEDULE_ID", QueryConstants.EQUAL);
                Row row = dataObject1.getRow("SystemParams", criteria);
                hashtable.put("SCHEDULE_ID", Long.valueOf(row.get("PARAM_VALUE").toString()));
            }

        } catch (Exception ex) {
            // Passes the message as a log parameter, but the format string has no placeholder, so
            // only the fixed text appears in the log.
            logger.log(Level.SEVERE, "Exception while WindowsESHandler.getRepoDetails(): ", ex.getLocalizedMessage());
            return new Hashtable();
        }
        return hashtable;
    }

    /**
     * Static variant of startServer for callers without a handler instance. It only runs "start"
     * and checks for the started message; no repository share is mapped first.
     */
    public static Boolean startServerRemote(NodeConfiguration prop) {
        try {
            prop.updateRunningStatus("rmp.admin.dm.starting_esservice");
            String commandToExec = getCommandtoExecRemote(prop, "start");
            PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), commandToExec);
            logger.log(Level.INFO, response.toString());
            int status = response.getExitCode();
            String result = "";
            if (status == 0) {
                result = response.getOutputstream();
            } else {
                result = response.getErrorstream();
            }
            if (!result.contains("The service 'elasticsearch-service-x64' has been started")) {// The Elasticsearch service has been started
                logger.log(Level.SEVERE, "starting Failed ");
                return false;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while  starting server: ", ex.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Builds the path of the node's elasticsearch-service.bat followed by the action, the same
     * text that getCommandtoExec produces. For example, "D:\My Node\" plus "start" gives "D:\My
     * Node\ES\bin\elasticsearch-service.bat" in quotes followed by start. prop.getDirectory() is
     * expected to end with a separator.
     */
    private static String getCommandtoExecRemote(NodeConfiguration prop, String action) {

        String commandToExec = prop.getDirectory() + "ES\\bin\\elasticsearch-service.bat";
        if (commandToExec.contains(" ")) {
            commandToExec = "\"" + commandToExec + "\"";
        }
        commandToExec = commandToExec + " " + action;
        return commandToExec;
    }

    /**
     * Builds the net use command that maps the repository share on the node, with the password and
     * user quoted by ESBackupUtil.quoteArg. The result is passed to executeRemoteCommand as the
     * command string, leading "-s" included.
     */
    private String getCommandtoExecForResgister(Hashtable repoDetails) {
        String repoPath =repoDetails.get("REPOSITORY_PATH").toString();
        // Drops one trailing separator so net use gets a plain share path. For example
        // \\srv\backup\ becomes \\srv\backup, while \\srv\backup is left as it is.
        repoPath = repoPath.lastIndexOf(File.separator) == (repoPath.length()-1) ? repoPath.substring(0, repoPath.length()-1):repoPath;
        if (repoPath.contains(" ")) {
            repoPath = "\"" + repoPath + "\"";
        }
        // String.valueOf turns a missing PASSWORD or USERNAME into the text "null" instead of
        // throwing.
        String commandToExec  = "-s net use " + repoPath + " " + ESBackupUtil.quoteArg(String.valueOf(repoDetails.get("PASSWORD"))) + " /user:" + ESBackupUtil.quoteArg(String.valueOf(repoDetails.get("USERNAME")));
        return commandToExec;
    }

    /**
     * Instance form of the bat path builder, used for install, remove, start and stop. The
     * directory is quoted as a whole only when it contains a space.
     */
    private String getCommandtoExec(NodeConfiguration prop, String action) {
        String commandToExec = prop.getDirectory() + "ES\\bin\\elasticsearch-service.bat";
        if (commandToExec.contains(" ")) {
            commandToExec = "\"" + commandToExec + "\"";
        }
        commandToExec = commandToExec + " " + action;
        return commandToExec;
    }

    /**
     * Stops the node's service and then sets it to disabled start, so it stays down across
     * reboots. A stop failure is recorded as status 5 and reported. A failure to disable is only
     * logged.
     */
    @Override
    public JSONObject stopServerFun(NodeConfiguration prop) throws Exception {
        prop.updateRunningStatus("rmp.admin.dm.stoping_esservice");
        // Stop comes before disabling; SC config on a running service would change only how it
        // starts later.
        if (!stopServer(prop)) {
            prop.updateStatus(5, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
        }
        // Auto start is switched off only after a successful stop.
        boolean autoStopped = removeAutoStartService(prop);
        if (!autoStopped) {
            logger.log(Level.SEVERE, "removing AutoStart elasticsearch service setting failed to set.");
        }
        prop.updateRunningStatus("rmp.admin.dm.waiting_fornode_tostop");
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Runs "stop" and returns true when the stopped message appears, or when SC afterwards shows
     * STOPPED or reports that the service is not installed. Stopping a node that was never
     * installed therefore counts as success. Exceptions, including a failing status query, return
     * false.
     */
    public Boolean stopServer(NodeConfiguration prop) {
        try {
            String commandtoExec = getCommandtoExec(prop, "stop");
            PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), commandtoExec);
            logger.log(Level.INFO, response.toString());
            int status = response.getExitCode();
            String result = "";
            if (status == 0) {
                result = response.getOutputstream();
            } else {
                result = response.getErrorstream();
            }
            // The stop message may be missing even though the service did stop, so the state is
            // queried before failure is reported.
            if (!result.contains("The service 'elasticsearch-service-x64' has been stopped")) {
                JSONObject serviceStatus = checkServiceStatus(prop);
                if (!(serviceStatus.getString("Message").equals("STOPPED") || serviceStatus.getString("Message").contains("The specified service does not exist as an installed service"))) {
                    logger.log(Level.SEVERE, "Stoping Failed ");
                    return false;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while  Stopping server: ", ex.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Removes a node: stops and uninstalls the service, deletes its directory and marks it deleted
     * in the database. For action "MOVE" it returns success at once and keeps the service. The
     * stop and uninstall results are not checked.
     */
    @Override
    public JSONObject deleteNode(NodeConfiguration prop, String action) {
        /* during move we don't to unistall the service */
        if (action.equals("MOVE")) {
            return ESClusterUtil.responseBuilder("Success");
        }

        prop.updateRunningStatus("rmp.admin.dm.removingdata_from_selectednode");
        // Stopped and removed first, so rd can delete the folder that holds the service's
        // executable and JRE.
        stopServer(prop);
        uninstallService(prop);
        boolean isNodeDeleted = deleteNodeWin(prop);
        // The database flag is set even when the directory delete failed. A database failure is
        // checked first and takes precedence in the reply.
        boolean isNodeDeletedFromDB = prop.updateIsDeleted();
        if (isNodeDeletedFromDB == false) {
            prop.updateFailedStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETE_DATABASE));
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETE_DATABASE));
        }
        // With the database updated, the reply reflects only whether the directory was removed.
        return isNodeDeleted ? ESClusterUtil.responseBuilder("Success")
                : ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETING_NODE));
    }

    /**
     * Runs "remove" for the node's service and returns true on the removed message, or when SC
     * afterwards says the service does not exist. Uninstalling an absent service is therefore not
     * an error. Exceptions give false.
     */
    public Boolean uninstallService(NodeConfiguration prop) {
        try {
            String commandToExec = getCommandtoExec(prop, "remove");
            PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), commandToExec);
            logger.log(Level.INFO, response.toString());
            int status = response.getExitCode();
            String result = "";
            if (status == 0) {
                result = response.getOutputstream();
            } else {
                result = response.getErrorstream();
            }
            logger.log(Level.SEVERE, "UnInstallService service   Status " + status);
            // Without the removed message, the method falls back to the SC query, because the
            // service may already be gone.
            if (!result.contains("The service 'elasticsearch-service-x64' has been removed")) {
                JSONObject serviceStatus = checkServiceStatus(prop);
                // Any other SC answer, including RUNNING, means the service is still registered
                // and the call fails.
                if (serviceStatus.getString("Message").contains("The specified service does not exist as an installed service")) {
                    return true;
                }
                logger.log(Level.SEVERE, "UnInstallService failed " + status);
                return false;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while Uninstalling service: ", ex.getLocalizedMessage());
            return false;

        }
        return true;
    }

    /**
     * Deletes the node's whole service directory through deleteDirectory; exceptions are logged
     * with their stack trace and give false.
     */
    private Boolean deleteNodeWin(NodeConfiguration prop) {
        try {
            String directory = prop.getDirectory();
            return deleteDirectory(prop, directory);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception deleting failed " + LogWriter.getStackTrace(ex));
            return false;
        }
    }

    /**
     * Best-effort bulk delete: each folder is tried in turn and individual failures are ignored,
     * so one bad path does not stop the rest.
     */
    public void deleteDirectories(NodeConfiguration prop, ArrayList<String> folders) {
        for (int count = 0; count < folders.size(); count++) {
            deleteDirectory(prop, folders.get(count));
        }
    }

    /**
     * Runs rd /s /q on the node. A non-zero exit is accepted when stderr says the file cannot be
     * found, so deleting a folder that is already gone counts as success.
     */
    private Boolean deleteDirectory(NodeConfiguration prop, String directory) {
        try {
            boolean flag = true;
            // The extra false argument selects a different executeRemoteCommand overload from the
            // one the other methods use.
            PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "cmd /c rd /s /q " + ESClusterUtil.refineDirectoryPath(directory), false);
            if (response.getExitCode() != 0) {
                // Only the not-found message is tolerated; anything else, such as a locked file,
                // is logged and reported as failure.
                if (!response.getErrorstream().contains("The system cannot find the file specified")) {
                    logger.log(Level.SEVERE, "deleting failed : " + response.getErrorstream());
                    flag = false;
                }
            }
            return flag;

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception deleting failed " + LogWriter.getStackTrace(ex));
            return false;
        }
    }

    /**
     * Same pattern as deleteDirectory but with del, so a missing file also counts as deleted.
     */
    public Boolean deleteFile(NodeConfiguration prop, String filePath) {
        try {
            boolean flag = true;
            PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "cmd /c del " + ESClusterUtil.refineDirectoryPath(filePath), false);
            if (response.getExitCode() != 0) {
                if (!response.getErrorstream().contains("The system cannot find the file specified")) {
                    logger.log(Level.SEVERE, "deleting failed : " + response.getErrorstream());
                    flag = false;
                }
            }
            return flag;

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception deleting failed " + LogWriter.getStackTrace(ex));
            return false;
        }
    }

    public Boolean copyESFolder(NodeConfiguration prop,boolean isUpgrading) throws Exception {
        prop.updateRunningStatus("rmp.admin.dm.copying_esfolder");
        String userName = prop.getDomain() + "\\" + prop.getUserName();
        String destinationPath = prop.getDirectory() + "ES\\";
        // Upgrades copy next to the live ES folder, so the running service keeps its files until
        // the swap.
        if (isUpgrading) {
            destinationPath = prop.getDirectory() + "ES_NEW\\";
        }
        // Returns the copy result as is; callers turn false into ERROR_COPYINGFILES.
        boolean copyStatus = PSExecHandler.copyDirectoryToRemoteHost(prop.getWinCopySource(), destinationPath, prop.gethostName(), userName, prop.getPassword(), false);
        logger.log(Level.INFO, "Copy ES Folder status " + copyStatus);
        return copyStatus;
    }

    /**
     * Upgrade step that copies ES\jre into ES_NEW\jre on the same host, so the new folder keeps
     * the JRE from the old one. Failures are only printed and the method returns true in every
     * case.
     */
    public Boolean retainRequiredFiles(NodeConfiguration prop) {
        LogWriter.general.info("API Called retainRequiredFiles() with domain name:" + prop.getDomain());
        try {
            String directoryPath = prop.getDirectory();
            String esDirectoryPath = directoryPath + "ES\\";

            String esNewDirectoryPath = directoryPath + "ES_NEW\\";

            // copyDirectoryWithinRemoteHost copies on the node itself rather than pulling the
            // files through this server.
            boolean copyStatus = PSExecHandler.copyDirectoryWithinRemoteHost(esDirectoryPath + "jre\\", esNewDirectoryPath + "jre\\", prop.gethostName(), prop.getDomainUserName(), prop.getPassword(), false);
            LogWriter.general.info("exitCode for jvm.options:" + copyStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Upgrade swap on the node: it deletes ES, copies ES_NEW to ES and deletes ES_NEW, then
     * rebuilds and pushes the config, JVM options and env files. rd exit codes 0 and 2 both count
     * as success for the two deletes. A failed step returns false, but an exception is printed and
     * the method then returns true.
     */
    public Boolean arrangeESfolders(NodeConfiguration prop) {
        LogWriter.general.info("API Called arrangeESfolders() with domain name:" + prop.getDomain());
        try {
            /*Delete ES*/
            PSExecResponse deleteResponse = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "cmd /c rd /s /q " + ESClusterUtil.refineDirectoryPath(prop.getDirectory() + "ES"));
            LogWriter.general.info("delete ES folder response:" + deleteResponse.toString());
            // Exit code 2 is accepted alongside 0, so an ES folder that rd could not find does not
            // stop the upgrade.
            if (deleteResponse.getExitCode() == 0 || deleteResponse.getExitCode() == 2) {
                // The copy, not a rename, is what moves ES_NEW into place; ES_NEW is removed only
                // after it succeeds.
                boolean copyStatus = PSExecHandler.copyDirectoryWithinRemoteHost(prop.getDirectory() + "ES_NEW\\", prop.getDirectory() + "ES\\", prop.gethostName(), prop.getDomainUserName(), prop.getPassword(), false);
                LogWriter.general.info("exitCode for ES_NEW to ES" + copyStatus);
                if (copyStatus) {
                    deleteResponse = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "cmd /c rd /s /q " + ESClusterUtil.refineDirectoryPath(prop.getDirectory() + "ES_NEW"));
                    LogWriter.general.info("delete ES_NEW folder response:" + deleteResponse.toString());
                    if (deleteResponse.getExitCode() == 0 || deleteResponse.getExitCode() == 2) {
                        /*BuildAndCoping elastrsearch config files*/
                        boolean configFileBuilt = ESClusterUtil.createESConfigFile(prop);
                        // The config files are rebuilt after the swap because the freshly copied
                        // ES folder does not hold the node-specific settings.
                        if (!configFileBuilt) {
                            LogWriter.general.info("Error creating config file.....");
                            return false;
                        }
                        // A JVM options build failure stops the upgrade before any file is pushed
                        // to the node.
                        boolean jvmConfigFileBuilt = ESClusterUtil.createJVMOptionFile(prop);
                        if (!jvmConfigFileBuilt) {
                            LogWriter.general.info("Error creating jvm options file.....");
                            return false;
                        }
                        // Its result is ignored; it is called for its side effects on prop's
                        // requireJre and java home and on the elasticsearch script file, which
                        // happen before the files are pushed.
                        javaCompatibilityCheck(prop);
                        boolean configFileCopied = copyConfigFile(prop);
                        if (!configFileCopied) {
                            LogWriter.general.info("Error copying config file.....");
                            return false;
                        }
                        boolean jvmconfigFileCopied = copyJVMConfigFile(prop);
                        if (!jvmconfigFileCopied) {
                            LogWriter.general.info("Error copying jvm options file.....");
                            return false;
                        }
                        boolean esEnvFileCopied = copyESEnvFile(prop);
                        if (!esEnvFileCopied) {
                            LogWriter.general.info("Error copying elasticsearch-env file.....");
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // After an exception the method falls through to return true.
            e.printStackTrace();
        }
        // Reached only when every step succeeded, or after an exception was printed.
        return true;
    }

    /**
     * Copies the bundled JRE from ESConstants.JRESOURCE into ES\jre\ on the node. It has to run
     * after copyESFolder, which creates the ES folder.
     */
    private Boolean copyJreFolder(NodeConfiguration prop) throws Exception {
        prop.updateRunningStatus("rmp.admin.dm.copying_javafolder");
        String userName = prop.getDomain() + "\\" + prop.getUserName();
        // The JRE sits inside the ES folder, so removing or replacing ES also removes this JRE
        // unless retainRequiredFiles carried it over.
        boolean copyStatus = PSExecHandler.copyDirectoryToRemoteHost(ESConstants.JRESOURCE, prop.getDirectory() + "ES\\jre\\", prop.gethostName(), userName, prop.getPassword(), false);
        logger.log(Level.INFO, "Copy Jre Folder status " + copyStatus);
        return copyStatus;
    }

    /**
     * Pushes the locally built config file into ES\config\ on the node. The file must have been
     * built first by createESConfigFile or rewriteEsFile.
     */
    @Override
    public Boolean copyConfigFile(NodeConfiguration prop) throws Exception {
        prop.updateRunningStatus("rmp.admin.dm.copying_configfile");
        String userName = prop.getDomain() + "\\" + prop.getUserName();
        // prop.getConfigFilePath() names the locally generated file; the destination is a folder,
        // so the file keeps its name.
        boolean copyStatus = PSExecHandler.copyDirectoryToRemoteHost(prop.getConfigFilePath(), prop.getDirectory() + "ES\\config\\", prop.gethostName(), userName, prop.getPassword(), false);
        logger.log(Level.INFO, "Copy Config File status " + copyStatus);
        return copyStatus;
    }

    /**
     * Copies the local data folder RmpPaths.ES_DATA_PATH to esdata under the node directory, but
     * only when prop has an ES data path. The value of that path serves only as the on/off switch
     * and is not used as the source.
     */
    public Boolean copyESData(NodeConfiguration prop) throws Exception
    {
        prop.updateRunningStatus("rmp.admin.dm.copying_configfile");
        String userName = prop.getDomain() + "\\" + prop.getUserName();
        String eSDataCopyPath = prop.getESDataPath();
        // A null path means there is no data to move, which counts as success.
        if (eSDataCopyPath == null) {
            return true;
        }
        // The destination has no trailing separator, so the data lands in a folder named esdata
        // beside ES.
        boolean copyStatus = PSExecHandler.copyDirectoryToRemoteHost(RmpPaths.ES_DATA_PATH, prop.getDirectory() + "esdata", prop.gethostName(), userName, prop.getPassword(), false);
        logger.log(Level.INFO, "Copy Config File status " + copyStatus);
        return copyStatus;
    }

    /**
     * Copies the generated env file into ES\bin\ so elasticsearch-service.bat picks it up when the
     * service is installed.
     */
    private Boolean copyESEnvFile(NodeConfiguration prop) throws Exception {
        prop.updateRunningStatus("rmp.admin.dm.copying_esenvfile");
        String userName = prop.getDomain() + "\\" + prop.getUserName();
        // Must run after the ES folder copy and before installSevice, which runs the bat from this
        // folder.
        boolean copyStatus = PSExecHandler.copyDirectoryToRemoteHost(prop.getESEnvFilePath(), prop.getDirectory() + "ES\\bin\\", prop.gethostName(), userName, prop.getPassword(), false);
        logger.log(Level.INFO, "Copy ES Env File status " + copyStatus);
        return copyStatus;
    }

    /**
     * Writes JAVA_HOME machine-wide on the node with setx -m and prop's java home. Success is
     * either the setx confirmation text, compared ignoring case, or exit 0 with empty output. The
     * value is appended unquoted, and after checkProductJRECompatibility it is the empty string.
     */
    private Boolean setJavaHome(NodeConfiguration prop) throws Exception {
        // Machine scope (-m) is used so that the service, which is not started from this session,
        // sees the value.
        PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "cmd /c setx -m JAVA_HOME " + prop.getJavaHome());// set JAVA_HOME with capital letters
        logger.log(Level.INFO, response.toString());
        int status = response.getExitCode();
        String result = "";
        if (status == 0) {
            result = response.getOutputstream();
        } else {
            result = response.getErrorstream();
        }
        // && binds tighter than ||, so this reads as: confirmation text, or (exit 0 and empty
        // result).
        return result.equalsIgnoreCase("SUCCESS: Specified value was saved.") || status == 0 && result.isEmpty();
    }

    /**
     * Installs and records status 3 on failure; used wherever a failed install is final.
     */
    private Boolean installSevice(NodeConfiguration prop) throws Exception {
        return (installSevice(prop, true));
    }
    /**
     * Runs "install" through PSExecHandler and succeeds only on the "service
     * 'elasticsearch-service-x64' has been installed" text. A missing-Java message maps to
     * ERROR_INVALID_JAVAHOME and anything else to ERROR_INSTALLING_SERVICE. Either status is
     * written only when updatePropStatus is true.
     */
    public Boolean installSevice(NodeConfiguration prop, boolean updatePropStatus) throws Exception {
        prop.updateRunningStatus("rmp.admin.dm.installing_esservice");
        String commandToExec = getCommandtoExec(prop, "install");
        PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), commandToExec);
        logger.log(Level.INFO, response.toString());
        int status = response.getExitCode();
        String result = "";
        if (status == 0) {
            result = response.getOutputstream();
        } else {
            result = response.getErrorstream();
        }
        // The Java check comes first so a bad JAVA_HOME is reported as such and not as a generic
        // install failure.
        if (result.contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME")) {
            if (updatePropStatus) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
            }
            return false;
        }
        // A service that is already registered also lands here, which is why addNode and
        // moveMasterEs retry after a removal.
        if (!result.contains("service 'elasticsearch-service-x64' has been installed")) {
            logger.log(Level.SEVERE, "InstallService Failed ");
            if (updatePropStatus) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
            }
            return false;
        }
        return true;
    }

    /**
     * Checks whether the node already has a Java runtime that fits. It runs java
     * -XshowSettings:properties -version remotely, parses java.version from stderr, and requires a
     * value of at least 18 plus a "Server VM" line. On a match, prop is set to use that java home
     * without the bundled JRE, and the script file is edited with it. Otherwise the script is
     * edited with an empty java home and false is returned.
     */
    @Override
    public boolean javaCompatibilityCheck(NodeConfiguration prop) {
        try {
            prop.updateRunningStatus("rmp.admin.dm.checking_java");
            // -XshowSettings:properties prints the system properties, including java.version and
            // java.home, which getRemoteMachineJavaHome reads.
            PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "cmd /c java -XshowSettings:properties -version");
            logger.log(Level.INFO, response.toString());
            int status = response.getExitCode();
            // The not-recognised text is matched exactly, including the missing space after
            // "command,".
            if (response.getErrorstream().contains("'java' is not recognized as an internal or external command,operable program or batch file.") || response.getOutputstream().contains("'java' is not recognized as an internal or external command,operable program or batch file.")) {
                logger.log(Level.INFO, "Java not found");
                /* java not found so using default jre*/
                ESClusterUtil.editElasticsearchScriptFile("", "Windows", prop);
                return false;
            }
            // The JVM writes these settings to stderr, so stderr is read on exit 0 and the string
            // stays empty otherwise.
            String javaResult = "";
            if (status == 0) {
                javaResult = response.getErrorstream();
            }
            // The offset 15 skips "java.version = " and three characters are kept, with dots
            // removed. For example 1.8.0_292 gives "1.8", then 18, and 21.0.1 gives "21.", then
            // 21. An exit other than 0 leaves the text empty, and this substring then throws into
            // the catch below.
            String version = javaResult.substring(javaResult.indexOf("java.version") + 15, javaResult.indexOf("java.version") + 18).replace(".", "");

            // With the trace above, 1.8 (18) and 21 (21) pass, while 17.0.2 gives 17 and fails.
            if (javaResult.indexOf("java.version") != -1 && Integer.parseInt(version.trim()) >= 18 && javaResult.contains("Server VM")) {// Check java version >= 18
                logger.log(Level.INFO, "Java version =" + version + " Compatible");
                // The java home found on the node replaces the bundled JRE, so requireJre is
                // cleared and the JRE copy is skipped.
                String javaHome = ESClusterUtil.getRemoteMachineJavaHome(javaResult);
                prop.setRequireJre(false);
                prop.setJavaHome(javaHome);
                ESClusterUtil.editElasticsearchScriptFile(javaHome, "Windows", prop);
                return true;
            } else {
                logger.log(Level.INFO, "Java version  Incompatible");
                /* java not compatible  so using default jre*/
                ESClusterUtil.editElasticsearchScriptFile("", "Windows", prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
            /* java not compatible  so using default jre*/
            logger.log(Level.INFO, "Unknown Exception occured.So using default jre");
            // Whatever failed, the script file is still pointed at the bundled JRE; an IOException
            // from that edit is only printed.
            try {
                ESClusterUtil.editElasticsearchScriptFile("", "Windows", prop);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            return false;
        }
        // Reached after the incompatible-version branch; the script already points at the default
        // JRE.
        return false;
    }

    /**
     * Clears a failed install before starting over. If a service is registered it is stopped
     * (status 3 on failure) and removed. Then the node directory is deleted, the properties are
     * validated again, and addNode runs from the beginning.
     */
    @Override
    public JSONObject retryInstallation(NodeConfiguration prop) throws Exception {
        prop.updateRunningStatus("rmp.admin.dm.retrying_installation");
        // Every SC answer except "does not exist", including "Failed", leads to the stop and
        // uninstall.
        JSONObject serviceStatus = checkServiceStatus(prop);
        if (!(serviceStatus.getString("Message").equalsIgnoreCase("The specified service does not exist as an installed service") || serviceStatus.getString("Message").equalsIgnoreCase("The specified service does not exist as an installed service"))) {
            prop.updateRunningStatus("rmp.admin.dm.stoping_esservice");
            if (!stopServer(prop)) {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
            }
            uninstallService(prop);
        }
        // The directory is removed whatever the delete returns; addNode copies everything again
        // anyway.
        deleteNodeWin(prop);
        // validateProperties gets this handler so it can call the Windows checks, such as
        // credentials, permissions and JRE compatibility.
        JSONObject validateProperties = ESClusterUtil.validateProperties(prop, this);

        if (!(validateProperties.getString("Status").equalsIgnoreCase("Success"))) {
            prop.updateStatus(3, validateProperties.getString("Message"));
            return ESClusterUtil.responseBuilder("Failed", validateProperties.getString("Message"));
        }
        // A successful validation hands over to the full addNode sequence, which writes its own
        // statuses.
        return addNode(prop);
    }

    /**
     * Sets the service to start automatically with SC config start= auto against the node's host
     * name, and returns whether the output contains "SUCCESS" in capitals.
     */
    private boolean autoStartService(NodeConfiguration prop) throws Exception {
        // The space after "start=" is required by SC's argument syntax.
        PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "SC \\\\" + prop.gethostName() + " CONFIG elasticsearch-service-x64 start= auto");
        logger.log(Level.INFO, response.toString());
        int status = response.getExitCode();
        String result = "";
        if (status == 0) {
            result = response.getOutputstream();
        } else {
            result = response.getErrorstream();
        }
        // Case-sensitive here, while removeAutoStartService upper-cases the output first.
        if (!result.contains("SUCCESS")) {
            logger.log(Level.SEVERE, "auto start Service Setting Failed ");
            return false;
        }
        return true;
    }

    /**
     * Mirror of autoStartService that sets start= disabled; used after a stop so the service does
     * not come back on reboot.
     */
    private boolean removeAutoStartService(NodeConfiguration prop) throws Exception {
        PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "SC \\\\" + prop.gethostName() + " CONFIG elasticsearch-service-x64 start= disabled");
        logger.log(Level.FINE, " removing autostart service" + response.toString());
        int status = response.getExitCode();
        String result = "";
        if (status == 0) {
            result = response.getOutputstream();
        } else {
            result = response.getErrorstream();
        }
        // Upper-casing first lets any case of "success" in the output count.
        if (!result.toUpperCase().contains("SUCCESS")) {
            logger.log(Level.SEVERE, "Remove AutoStart Service Failed ");
            return false;
        }
        return true;
    }

    /**
     * Applies edits to the local node in three optional blocks: repository name, data paths and
     * heap size. Changed data paths move their "nodes" folders and rewrite path.data in the local
     * elasticsearch.yml. A heap change is stored in system params. Local Elasticsearch is stopped
     * before files move, and every exit after that point starts a background restart thread. The
     * result is "Success" with either the edit-success key or the nothing-to-change key.
     */
    @Override
    public JSONObject editLocalConfigration(NodeConfiguration newProp) throws Exception {
        // The stored settings for the same host act as the baseline for change detection.
        NodeConfiguration oldProp = NodeConfiguration.getNodeProperties(newProp.gethostName());
        String oldDirectory = oldProp.getDirectory();
        // Adds a trailing separator when missing, for example D:\ES becomes D:\ES\.
        oldDirectory = oldDirectory.lastIndexOf(File.separator) == (oldDirectory.length()-1) ? oldDirectory:oldDirectory + File.separator;
        String tempOld = oldDirectory;
        // Cuts the path back to the parent of the fixed product folder name when that name
        // appears. For example, with that folder under D:\Data\, the result is D:\Data\. Both
        // sides are normalised the same way, so a folder-only difference is not counted as a
        // change.
        oldDirectory = oldDirectory.lastIndexOf("RecoveryManager Plus Elasticsearch"+File.separator)!= -1 ? oldDirectory.substring(0, oldDirectory.lastIndexOf("RecoveryManager Plus Elasticsearch"+File.separator)):oldDirectory;
        // Destinations are set to the normalised form only while changes are compared and are put
        // back right after.
        oldProp.setDestination(oldDirectory);

        String newDirectory = newProp.getDirectory();
        newDirectory = newDirectory.lastIndexOf(File.separator) == (newDirectory.length()-1) ? newDirectory:newDirectory + File.separator;
        String tempNew = newDirectory;
        newDirectory = newDirectory.lastIndexOf("RecoveryManager Plus Elasticsearch"+File.separator)!= -1 ? newDirectory.substring(0, newDirectory.lastIndexOf("RecoveryManager Plus Elasticsearch"+File.separator)):newDirectory;
        newProp.setDestination(newDirectory);

        // The returned object is read below through flags such as repoNamechanged,
        // dataPathsChanged and heapChanged.
        JSONObject changedprop = newProp.getChangedProperties(oldProp);
        // Restoring the raw paths means later steps that use the destinations see the full folders
        // again.
        oldProp.setDestination(tempOld);
        newProp.setDestination(tempNew);
        boolean flag = false;
        // A duplicate name stops the whole edit before any data is touched.
        if (changedprop.getBoolean("repoNamechanged")) {
            if (!newProp.checkForDuplicateName()) {
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REPOSITORY_NAME_EXISTS));
            }
            JSONObject status = newProp.updateRepositoryNameInDB(oldProp);
            if (!status.get("Status").toString().equalsIgnoreCase("Success")) {
                return status;
            }
            flag = true;
        }
        // For each stored path: edited paths get credential, permission and free-space checks and
        // then a copy of their nodes folder; unedited ones are kept. New paths are checked and
        // appended. The collected list then replaces path.data.
        if (changedprop.getBoolean("dataPathsChanged")) {// Editing the elasticsearch.yml file and copy the reference to the local directory path
            String esdatapathsToUpdate = "";
            // NEW_PATHS is required; EXISTING_PATHS maps path ids to edit details and may be
            // absent.
            JSONArray newPaths = newProp.getDataPaths().getJSONArray("NEW_PATHS");
            // When no edits are sent an empty object is used, so every stored path is kept as it
            // is.
            JSONObject editPaths = newProp.getDataPaths().has("EXISTING_PATHS") ? newProp.getDataPaths().getJSONObject("EXISTING_PATHS") : new JSONObject();
            JSONArray oldDataPaths = OnPremStorageUtil.getDataPathsDetails(newProp.getRepositoryId());
            ArrayList<String> pathsToDelete = new ArrayList<String>();
            // Each stored path is either moved or kept, which keeps the order of the existing
            // paths in path.data.
            for (int i = 0; i < oldDataPaths.length(); i++) {
                JSONObject oldDataPath = oldDataPaths.getJSONObject(i);
                Long pathId = oldDataPath.getLong("PATH_ID");
                String dataPath = oldDataPath.getString("DATA_PATH");
                // Edit entries are keyed by the path id as text, for example "12".
                if (editPaths.has(pathId.toString())) {
                    final JSONObject editPathInfo = editPaths.getJSONObject(pathId.toString());
                    final String modifiedPath = editPathInfo.getString("DATA_PATH");

                    // optLong gives 0 when no reference repository is given, which skips the
                    // credential check.
                    final Long referenceRepoId = editPathInfo.optLong("REFERENCE_REPO_ID",0L);
                    if (!referenceRepoId.equals(0L)) {
                        final JSONObject repoDetails = LSStorageUtil.getStorageDetails(referenceRepoId, true);
                        String username = repoDetails.getString("REPOSITORY_USERNAME");
                        String password = repoDetails.getString("REPOSITORY_PASSWORD");
                        String repoPath = repoDetails.getString("REPOSITORY_PATH");
                        int repositoryType = repoDetails.getInt("REPOSITORY_TYPE");

                        // Credentials are checked for shared repositories, and for local ones only
                        // when both user name and password are set.
                        if (repositoryType == RepositoryConstants.RepositoryTypes.SHARED.repositoryType || (repositoryType == RepositoryConstants.RepositoryTypes.LOCAL.repositoryType && !username.isEmpty() && !password.isEmpty())) {
                            // A local repository path is turned into its shared form on localhost,
                            // so the native credential check connects to it like a share.
                            if (repositoryType == RepositoryConstants.RepositoryTypes.LOCAL.repositoryType) {
                                repoPath = RepositoryUtil.formatCanonicalToShared(repoPath, "localhost");
                            }
                            // The native call answers with a Properties object; a missing
                            // "Success" key means the connection failed.
                            final Properties props = RMPNativeManager.checkCredentials(repoPath, username, password, "connect");

                            if (props.get("Success") == null) {
                                LogWriter.general.severe("Failed (Unable to connect to Repository) "+repoDetails.get("REPOSITORY_NAME"));
                                LogWriter.general.severe(RepositoryUtil.getConnectionMessage(props));
                                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.BACKUP_REPOSITORY_CONNECTION_FAILED));
                            }
                        }
                    }
                    // Checks the new target folder; local Elasticsearch may already be stopped by
                    // an earlier path, so a restart thread is started before returning.
                    JSONObject folderPermission = checkFolderPermission(newProp, modifiedPath);
                    if (!folderPermission.getString("Status").equalsIgnoreCase("Success")) {
                        // Restart threads are started on every early return in this block, even
                        // when Elasticsearch had not been stopped yet.
                        getESStartThread().start();
                        return folderPermission;
                    }
                    // The free-space check below applies only when the target is on a different
                    // drive root, for example C:\ to D:\.
                    String oldroot = Paths.get(dataPath).getRoot().toString();
                    String changeroot = Paths.get(modifiedPath).getRoot().toString();
                    // esWatermarkLow is treated as GB, so a value of 10 requires 10 * 1024^3 =
                    // 10737418240 free bytes on the target root.
                    if (!oldroot.equalsIgnoreCase(changeroot)&& new File(changeroot).getFreeSpace()< (ESConstants.esWatermarkLow * 1024L * 1024L * 1024L)) {
                        getESStartThread().start();
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.MINIMUM_DISK_FREESPACE));
                    }
                    // Elasticsearch is stopped before each copy unless a shutdown is already in
                    // progress; every edited path triggers its own stop and 60 second wait.
                    try {
                        if (!ESUtil.isShutdownHookCalled()) {
                            ESUtil.stopElasticsearch(false);
                            // The 60 second pause gives the local node time to release its data
                            // files before they are copied.
                            Thread.sleep(60000L);
                        }
                        // Only the nodes subfolder is copied; the old one is queued for removal
                        // after path.data has been rewritten.
                        DirectoryUtil.copyDir(dataPath + File.separator + "nodes", modifiedPath + File.separator + "nodes");
                        pathsToDelete.add(dataPath + File.separator + "nodes");
                        logger.log(Level.INFO, "Successfully moved data from " + dataPath + " to " + modifiedPath);
                    } catch (IOException ex) {
                        // On a copy failure, the partial copy at the new path is removed and
                        // Elasticsearch is restarted with the old paths.
                        logger.log(Level.INFO, "Failed to move data from " + dataPath + " to " + modifiedPath + " " + ex.getLocalizedMessage());
                        getESStartThread().start();
                        oldProp.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");
                        // The old nodes folder is untouched at this point, so the node comes back
                        // with its previous data.
                        DirectoryUtil.deleteDirectory(modifiedPath);
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_CHANGING_DIR));
                    }
                    // Backslashes are doubled for YAML. For example D:\esdata becomes
                    // "D:\\esdata", followed by ", ".
                    esdatapathsToUpdate += "\"" + modifiedPath.replaceAll("\\\\", "\\\\\\\\") + "\", ";
                } else {
                    // An unedited path is written back unchanged, with the same escaping.
                    esdatapathsToUpdate += "\"" + dataPath.replaceAll("\\\\", "\\\\\\\\") + "\", ";
                }
            }
            // New paths are not copied; they only have to be writable and hold enough free space
            // on their drive root.
            for (int i = 0; i < newPaths.length(); i++) {
                String newPath = newPaths.getString(i);
                JSONObject folderPermission = checkFolderPermission(newProp, newPath);
                if (!folderPermission.getString("Status").equalsIgnoreCase("Success")) {
                    getESStartThread().start();
                    return folderPermission;
                }
                String root = Paths.get(newPath).getRoot().toString();
                // Unlike edited paths, new paths are checked on the drive root of this server with
                // File.getFreeSpace, with no comparison against the old root.
                if (new File(root).getFreeSpace()< ((ESConstants.esWatermarkLow) * 1024L * 1024L * 1024L)) {
                    getESStartThread().start();
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.MINIMUM_DISK_FREESPACE));
                }
                esdatapathsToUpdate += "\"" + newPath.replaceAll("\\\\", "\\\\\\\\") + "\", ";
            }
            // Cuts the final ", ". Two paths give "C:\\a", "D:\\b", and the line below wraps that
            // as path.data: ["C:\\a", "D:\\b"].
            esdatapathsToUpdate = esdatapathsToUpdate.substring(0, esdatapathsToUpdate.length() - 2);
            // Stops again in case no edited path stopped it above, since the yml must not change
            // under a running node.
            if (!ESUtil.isShutdownHookCalled()) {
                ESUtil.stopElasticsearch(false);
                Thread.sleep(60000L);
            }
            // The current path.data value is kept so the yml can be restored if the write fails.
            String oldesdatapath = ESFileUtil.readConfFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", "path.data");
            HashMap<String, String> propertiesToBeUpdated = new HashMap<String, String>();
            // The key includes its colon and space, and editFile replaces the matching line with
            // the new list.
            propertiesToBeUpdated.put("path.data: ", "path.data: [" + esdatapathsToUpdate + "]");
            // If the edit fails, the old value is written back and Elasticsearch is restarted on
            // the previous paths.
            if (!ESFileUtil.editFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", propertiesToBeUpdated)) {
                logger.log(Level.SEVERE, "Local Node elasticsearch.yml file update failed!");
                // The restore result is not checked; the reply is ERROR_CHANGING_DIR whether or
                // not it succeeded.
                HashMap<String, String> propertiesToBeUpdated1 = new HashMap<String, String>();
                propertiesToBeUpdated1.put("path.data: ", "path.data: " + oldesdatapath);
                ESFileUtil.editFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", propertiesToBeUpdated1);

                getESStartThread().start();
                oldProp.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_CHANGING_DIR));
            }
            // The database is updated only after the yml rewrite succeeded, so the stored paths
            // and the config file agree.
            newProp.addDataPath(RepositoryConstants.RepositoryTypes.LOCAL.repositoryType, false, JSONArrayUtil.toStringArray(newPaths));
            newProp.updateDataPath(RepositoryConstants.RepositoryTypes.LOCAL.repositoryType, editPaths);
            // Old nodes folders are deleted last, once the new config and the database both point
            // at the copies.
            DirectoryUtil.deleteDirectories(pathsToDelete);

            // When the heap is also changing, the restart is left to that block so Elasticsearch
            // starts only once with both changes.
            if (!changedprop.getBoolean("heapChanged")) {
                getESStartThread().start();
                newProp.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");
            }
            logger.log(Level.INFO, "Local Node elasticsearch.yml file update success!");
            flag = true;
        }
        // The heap change takes effect through system params and a restart, not through a
        // node-side jvm options file.
        if (changedprop.getBoolean("heapChanged")) {
            if (!ESUtil.isShutdownHookCalled()) {
                ESUtil.stopElasticsearch(false);
                Thread.sleep(60000L);
            }
            // Heap size is multiplied by 1024 into MB. For example 2 becomes 2048.0, giving
            // "-Xms2048m -Xmx2048m"; fractions are truncated by longValue.
            Float heapInMB = (newProp.getHeapSize() * 1024.0F);
            String esJavaOpts = "-Xms" + heapInMB.longValue() + "m -Xmx" + heapInMB.longValue() + "m";
            newProp.setESJAVAOptsInSystemParams(esJavaOpts);
            // The restart is started before the database is updated, so the status and DB writes
            // race with startup.
            getESStartThread().start();
            newProp.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");
            newProp.updateDB("JVM_HEAP_SIZE", newProp.getHeapSize());
            flag = true;
            logger.log(Level.INFO, "Local Node heap size change is success! " + newProp.getHeapSize());
        }
        // flag is set by any block that applied a change, which selects the reply key.
        if (flag) {
            return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.edit_configuration_success");
        }
        return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.nothing_tochange");
    }

    /**
     * Returns a new, unstarted thread that runs ESUtil.startElasticsearch and logs any failure.
     * Callers start it and return at once, so the restart never delays the reply.
     */
    private Thread getESStartThread() {
        return new Thread() {
            @Override
            public void run() {
                try {
                    ESUtil.startElasticsearch();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Local Node restart elasticsearch failed! " + LogWriter.getStackTrace(ex));
                }
            }
        };

    }

    /**
     * Edit flow for the local node's own record. It stores changed credentials, and when the
     * stored record has no user name it saves the host name and sets the instance up as a service.
     * That is a local service (esMasterLocation 2) when the host is this machine, or a
     * moveMasterEs move (3) otherwise. A heap change is written to system params and the database
     * without a restart.
     */
    public JSONObject editLocalCongForADMP(NodeConfiguration newProp) throws Exception {
        // Uses the local node's properties as the baseline, not a lookup by host name as
        // editLocalConfigration does.
        NodeConfiguration oldProp = NodeConfiguration.getLocalNodeProperties();
        String oldDirectory = oldProp.getDirectory();
        // Only a trailing separator is added here, with no trimming of the product folder, before
        // the changes are compared.
        oldDirectory = oldDirectory.lastIndexOf(File.separator) == (oldDirectory.length()-1) ? oldDirectory:oldDirectory + File.separator;
        oldProp.setDestination(oldDirectory);

        String newDirectory = newProp.getDirectory();
        newDirectory = newDirectory.lastIndexOf(File.separator) == (newDirectory.length()-1) ? newDirectory:newDirectory + File.separator;
        newProp.setDestination(newDirectory);

        final JSONObject changedprop = newProp.getChangedProperties(oldProp);
        boolean isLocalService = false;
        // "localhost" or this machine's own name both count as local. The name is replaced with
        // the real host name so that later database writes store it.
        if (newProp.gethostName().equalsIgnoreCase("localhost") || (newProp.gethostName().equalsIgnoreCase(InetAddress.getLocalHost().getHostName()))) {
            newProp.setHostName(InetAddress.getLocalHost().getHostName());
            isLocalService = true;
        }
        boolean flag = false;
        // Credentials are saved without checking them first, unlike in editConfiguration.
        if (changedprop.getBoolean("credentialsChanged")) {
            newProp.updateCredentialsInDB();
        }
        //for handling local service in edit already existing recovery manager plus configuration.
        if (oldProp.getUserName().equalsIgnoreCase("")) {
            // An empty stored user name marks a record without a service setup, so the host name
            // is written before the service is created.
            newProp.updateHostNameInDB();
            if (isLocalService) {
                // esMasterLocation is set before the install, so code that reads it during the
                // install sees the new location.
                ESUtil.esMasterLocation = 2;
                installLocalESService();
            } else {
                // A remote host gets the full moveMasterEs sequence using newProp's credentials
                // and directory.
                ESUtil.esMasterLocation = 3;
                moveMasterEs(newProp);
            }
        }
        // Only the stored JVM options and heap size change here; nothing is restarted in this
        // method.
        if (changedprop.getBoolean("heapChanged")) {
            Float heapInMB = (newProp.getHeapSize() * 1024.0F);
            String esJavaOpts = "-Xms" + heapInMB.longValue() + "m -Xmx" + heapInMB.longValue() + "m";
            newProp.setESJAVAOptsInSystemParams(esJavaOpts);
            newProp.updateDB("JVM_HEAP_SIZE", newProp.getHeapSize());
        }
        if (flag) {
            return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.edit_configuration_success");
        }
        return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.nothing_tochange");

    }

    /**
     * Applies edits to a remote node in a fixed order: repository name, credentials, service
     * directory, data paths, TCP port, heap. Each block returns at its first failure, so blocks
     * that finished earlier stay applied. Data paths go through postDatapathChange, which
     * reinstalls the service and can put the old one back. The port and heap changes are pushed
     * through updateStaticSettings, which restarts the service.
     */
    @Override
    public JSONObject editConfiguration(NodeConfiguration newProp) throws Exception {
        // The stored properties for the same host are the baseline; no destination normalisation
        // is done for remote nodes.
        NodeConfiguration oldProp = NodeConfiguration.getNodeProperties(newProp.gethostName());
        JSONObject changedprop = newProp.getChangedProperties(oldProp);
        boolean flag = false;
        // The repository name is checked for duplicates and saved before any file or service work
        // starts.
        if (changedprop.getBoolean("repoNamechanged")) {
            if (!newProp.checkForDuplicateName()) {
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REPOSITORY_NAME_EXISTS));
            }
            JSONObject status = newProp.updateRepositoryNameInDB(oldProp);
            if (!status.get("Status").toString().equalsIgnoreCase("Success")) {
                return status;
            }
            flag = true;
        }
        // The new credentials are tried on the node; only an authentication failure stops the
        // edit, while other failure messages fall through to the database update.
        if (changedprop.getBoolean("credentialsChanged")) {
            JSONObject status = verifyCredentials(newProp);
            // The reply message is compared with the mapped AUTHENTICATION_FAILED text, not with
            // the Status field.
            if (status.get("Message").toString().equalsIgnoreCase(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.AUTHENTICATION_FAILED))) {
                return status;
            }
            status = newProp.updateCredentialsInDB();
            if (!status.get("Status").toString().equalsIgnoreCase("Success")) {
                return status;
            }
            flag = true;
        }
        // A new service directory is checked for permission and, when it is on another drive, for
        // free space. The whole old directory is then copied to it on the node.
        if (changedprop.getBoolean("serviceDirChanged")) {

            JSONObject folderPermission = checkFolderPermission(newProp);
            if (!folderPermission.getString("Status").equalsIgnoreCase("Success")) {
                return folderPermission;
            }
            // Free space is checked only when the drive root changes, for example C:\ to D:\; a
            // move within the same drive is not measured.
            String oldroot = Paths.get(oldProp.getDirectory()).getRoot().toString();
            String changeroot = Paths.get(newProp.getDirectory()).getRoot().toString();
            if (!oldroot.equalsIgnoreCase(changeroot)) {
                JSONObject freeSpaceCheck = newProp.checkFreeSpace();
                if (!freeSpaceCheck.get("Status").toString().equalsIgnoreCase("Success")) {
                    return ESClusterUtil.responseBuilder("Failed", freeSpaceCheck.get("Message").toString());
                }
            }
            // The copy runs on the node itself, old directory to new. If it fails, the partial new
            // directory is removed.
            boolean copyStatus = PSExecHandler.copyDirectoryWithinRemoteHost(oldProp.getDirectory(), newProp.getDirectory(), newProp.gethostName(), newProp.getDomainUserName(), newProp.getPassword(), false);
            if (!copyStatus) {
                deleteNodeWin(newProp);
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_CHANGING_DIR));
            }
        }
        // Rebuilds path.data for the node. Edited non-service paths are checked and copied; an
        // edited service path is renamed to the new directory's esdata; untouched paths are kept;
        // new paths are checked. Old and new copies are tracked so the right set can be deleted
        // after success or failure.
        if (changedprop.getBoolean("dataPathsChanged")) {// Editing the elasticsearch.yml file and copy the reference to the location
            String esdatapathsToUpdate = "";
            JSONArray newPaths = newProp.getDataPaths().getJSONArray("NEW_PATHS");
            JSONObject editPaths = newProp.getDataPaths().has("EXISTING_PATHS") ? newProp.getDataPaths().getJSONObject("EXISTING_PATHS") : new JSONObject();
            JSONArray oldDataPaths = OnPremStorageUtil.getDataPathsDetails(newProp.getRepositoryId());
            ArrayList<String> pathsToDelete = new ArrayList<String>();
            ArrayList<String> pathsToDeleteOnFailure = new ArrayList<String>();
            // Stored order is kept in the new path.data list, as in the local flow.
            for (int i = 0; i < oldDataPaths.length(); i++) {
                JSONObject oldDataPath = oldDataPaths.getJSONObject(i);
                Long pathId = oldDataPath.getLong("PATH_ID");
                String dataPath = oldDataPath.getString("DATA_PATH");
                if (editPaths.has(pathId.toString())) {
                    // Remote edits are plain path strings keyed by path id, unlike the local
                    // flow's objects with DATA_PATH and REFERENCE_REPO_ID.
                    final String modifiedPath = editPaths.getString(pathId.toString());
                    // The service's own esdata path moves with the service directory, so it is not
                    // copied here.
                    if (!oldDataPath.getBoolean("IS_SERVICE_PATH")) {
                        JSONObject folderPermission = checkFolderPermission(newProp, modifiedPath);
                        if (!folderPermission.getString("Status").equalsIgnoreCase("Success")) {
                            return folderPermission;
                        }
                        String oldroot = Paths.get(dataPath).getRoot().toString();
                        String changeroot = Paths.get(modifiedPath).getRoot().toString();
                        // Same drive-root rule and watermark-in-GB size as the local flow,
                        // measured with File.getFreeSpace on this server.
                        if (!oldroot.equalsIgnoreCase(changeroot) && new File(changeroot).getFreeSpace() < ((ESConstants.esWatermarkLow) * 1024L * 1024L * 1024L)) {
                            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.MINIMUM_DISK_FREESPACE));
                        }
                        boolean copyStatus = PSExecHandler.copyDirectoryWithinRemoteHost(dataPath, modifiedPath, newProp.gethostName(), newProp.getDomainUserName(), newProp.getPassword(), false);
                        if (!copyStatus) {
                            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_CHANGING_DIR));
                        }
                        esdatapathsToUpdate += "\"" + modifiedPath.replaceAll("\\\\", "\\\\\\\\") + "\", ";
                    } else {
                        // For example, a new service directory E:\Node\ gives E:\Node\esdata. The
                        // edit map is updated so the database stores that full path.
                        final String serviceModifiedPath = modifiedPath + "esdata";
                        editPaths.put(pathId.toString(), serviceModifiedPath);
                        esdatapathsToUpdate += "\"" + serviceModifiedPath.replaceAll("\\\\", "\\\\\\\\") + "\", ";
                    }
                    // Old paths are removed only after success, and new ones only after failure.
                    pathsToDelete.add(dataPath);
                    pathsToDeleteOnFailure.add(modifiedPath);
                } else {
                    esdatapathsToUpdate += "\"" + dataPath.replaceAll("\\\\", "\\\\\\\\") + "\", ";
                }
            }
            // New paths are only checked for access and free space on the node; no data is copied
            // into them.
            for (int i = 0; i < newPaths.length(); i++) {
                String newPath = newPaths.getString(i);
                JSONObject folderPermission = checkFolderPermission(newProp, newPath);
                if (!folderPermission.getString("Status").equalsIgnoreCase("Success")) {
                    return folderPermission;
                }
                /* done for new data path checking free space of new data path*/
                String root = Paths.get(newPath).getRoot().toString();
                // checkFreeSpace on the root enforces the same minimum for each new drive.
                JSONObject freeSpaceCheck = newProp.checkFreeSpace(root);
                if (!freeSpaceCheck.get("Status").toString().equalsIgnoreCase("Success")) {
                    return ESClusterUtil.responseBuilder("Failed", freeSpaceCheck.get("Message").toString());
                }

                esdatapathsToUpdate += "\"" + newPath.replaceAll("\\\\", "\\\\\\\\") + "\", ";
            }
            // Removes the final ", " and wraps the list in brackets, which createESConfigFile
            // writes as path.data.
            esdatapathsToUpdate = esdatapathsToUpdate.substring(0, esdatapathsToUpdate.length() - 2);
            newProp.setConfigDataPath("[" + esdatapathsToUpdate + "]");
            // Does the service switch: rebuild and copy the config, reinstall the service in the
            // new directory and start it, falling back to the old directory on failure.
            JSONObject status = postDatapathChange(oldProp, newProp, changedprop);
            if (!status.get("Status").toString().equalsIgnoreCase("Success")) {
                // On failure the copies at the new paths are deleted, using oldProp for the
                // connection details.
                deleteDirectories(oldProp, pathsToDeleteOnFailure);
                return status;
            }
            // The new and edited paths are recorded as SHARED type, while the local flow records
            // them as LOCAL.
            newProp.addDataPath(RepositoryConstants.RepositoryTypes.SHARED.repositoryType, false, JSONArrayUtil.toStringArray(newPaths));
            newProp.updateDataPath(RepositoryConstants.RepositoryTypes.SHARED.repositoryType, editPaths);
            // Old data folders are deleted only after the database has the new paths.
            deleteDirectories(newProp, pathsToDelete);
            flag = true;
        }
        // checkTCPport returns the port to use under "Port". That value goes into prop before the
        // config is rebuilt and the service restarted.
        if (changedprop.getBoolean("tcpPortChanged")) {
            JSONObject resp = newProp.checkTCPport();
            if (!resp.get("Status").toString().equalsIgnoreCase("Success")) {
                return ESClusterUtil.responseBuilder("Failed", resp.get("Message").toString());

            }
            // The port is stored in prop before updateStaticSettings, because createESConfigFile
            // writes it into the config file.
            newProp.setTcpPort(resp.get("Port").toString());
            JSONObject status = updateStaticSettings(newProp);
            if (!status.get("Status").toString().equalsIgnoreCase("Success")) {
                return status;
            }
            newProp.updateDB("TCP_PORT", newProp.getTcpPort());
            flag = true;
        }
        // checkRAM must approve the new heap size before any file is changed.
        if (changedprop.getBoolean("heapChanged")) {
            JSONObject resp = newProp.checkRAM();
            if (!resp.get("Status").toString().equalsIgnoreCase("Success")) {
                return ESClusterUtil.responseBuilder("Failed", resp.get("Message").toString());
            }
            // The JVM options file is rebuilt and copied to the node before the service is
            // reinstalled, so the new install reads the new heap settings.
            final JSONObject jvmStatus = updateJVMOptions(newProp);
            if (!jvmStatus.getString("Status").equalsIgnoreCase("Success")) {
                return jvmStatus;
            }

            // The service is removed with the old record and installed again with the new one, so
            // its registration picks up the new JVM options.
            uninstallService(oldProp);
            if (!installSevice(newProp)) {
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));//Falied installing new service

            }
            newProp.updateDB("JVM_HEAP_SIZE", newProp.getHeapSize());
            // updateStaticSettings rebuilds and copies the config, then stops and starts the
            // service, which applies the heap change.
            JSONObject status = updateStaticSettings(newProp);
            if (!status.get("Status").toString().equalsIgnoreCase("Success")) {

                return status;
            }
            flag = true;
        }
        if (flag) {
            return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.edit_configuration_success");
        }
        return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.nothing_tochange");
    }

    /**
     * Moves the running service to newProp's directory after a data-path change. It writes the new
     * config, clears JAVA_HOME when the new folder has a bundled JRE, stops and removes the old
     * service, then installs and starts the new one. If the install or start fails, the old
     * service is installed and started again, its state is recorded on oldProp, and the reply is
     * FAILED_INSTALLING_NEWLOCATION or FAILED_STARTING_NEWLOCATION.
     */
    private JSONObject postDatapathChange(NodeConfiguration oldProp, NodeConfiguration newProp, JSONObject changedprop) throws Exception {
        if (!ESClusterUtil.createESConfigFile(newProp)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
        }
        // A failed copy leaves the old service untouched and rewrites oldProp's current status
        // unchanged.
        if (!copyConfigFile(newProp)) {
            oldProp.updateStatus(oldProp.getStatus(), oldProp.getStatusMsg());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
        }

        // A silent cd into ES\jre means the bundled JRE exists in the new folder.
        PSExecResponse response = PSExecHandler.executeRemoteCommand(newProp.gethostName(), newProp.getDomain(), newProp.getUserName(), newProp.getPassword(), "cmd /c cd " + ESClusterUtil.refineDirectoryPath(newProp.getDirectory() + "ES\\jre"));
        // Both streams empty means the cd succeeded; any message means the folder is missing.
        boolean javaRequired = response.getOutputstream().isEmpty() && response.getErrorstream().isEmpty();
        // With a bundled JRE, JAVA_HOME is cleared so the service uses the JRE inside its own
        // folder.
        if (javaRequired) {
            newProp.setJavaHome("");//if java not required while creating the service directroy
            boolean setJavaHome = setJavaHome(newProp);
            if (!setJavaHome) {
                newProp.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
            }
        }
        // With changed credentials the old service has to be stopped and removed using the new
        // login, since the old one may no longer work.
        if (changedprop.getBoolean("credentialsChanged")) {//Seperate handler for changing the credential separately
            // temp is the same object as oldProp, not a copy, so the credential change below also
            // applies to every later use of oldProp.
            NodeConfiguration temp = oldProp;
            temp.setUserName(newProp.getUserName());
            temp.setPassword(newProp.getPassword());
            if (!stopServer(temp)) {//with old credential
                if (javaRequired) {
                    oldProp.setJavaHome("");//If java required it will be set while setting up the new directory of service path
                    setJavaHome(oldProp);
                }
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
            }
            // The uninstall result is not checked; a failed removal shows up later when
            // installSevice(newProp) fails.
            uninstallService(temp);//Old file path with new credentials
        } else {
            // Without credential changes, the old record's own login is used for the stop and
            // removal.
            if (!stopServer(oldProp)) {
                if (javaRequired) {
                    oldProp.setJavaHome("");//If java required it will be set while setting up the new directory of service path
                    setJavaHome(oldProp);
                }
                // When the stop fails, the new directory copy is removed so the node keeps only
                // its old folder.
                deleteNodeWin(newProp);
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
            }
            uninstallService(oldProp);
        }
        // Installs from the new directory; on failure the rollback below reinstalls from the old
        // one.
        if (!installSevice(newProp)) {// installing in new directory
            if (javaRequired) {
                oldProp.setJavaHome("");//If java required it will be set while setting up the new directory of service path
                setJavaHome(oldProp);
            }
            // When reinstalling at the old location fails, the rollback continues only if SC
            // returns a recognised state; otherwise status 3 is written.
            if (!installSevice(oldProp)) //Rollback & Service installation restore
            {
                JSONObject serviceStatus = checkServiceStatus(oldProp);
                if (!serviceStatus.getString("Status").equalsIgnoreCase("Success")) {
                    oldProp.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_INSTALLING_NEWLOCATION));
                }
            }
            // The old service is set to auto start and started; the outcome is recorded on
            // oldProp, but the reply is still a failure.
            autoStartService(oldProp);
            startServer(oldProp);
            JSONObject serviceStatus = checkServiceStatus(oldProp);
            // The same acceptance rule as elsewhere (START_PENDING, or RUNNING from the old
            // directory), combined here with a "Success" SC status in one test.
            if (!(serviceStatus.getString("Status").equalsIgnoreCase("Success") && (serviceStatus.getString("Message").equals("START_PENDING") || (serviceStatus.getString("Message").equals("RUNNING") && isSameDirectory(oldProp))))) {//Checking Failed Restart Error by comparing the newly added directory with installation service path
                boolean isRepoReachableFromNode = checkRepoNodeConnection(oldProp);
                oldProp.updateStatus(6, ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
            } else {
                oldProp.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");
            }
            // The move itself failed even when the rollback brought the old service back.
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_INSTALLING_NEWLOCATION));
        }

        boolean autoStarted = autoStartService(newProp);
        if (!autoStarted) {
            logger.log(Level.SEVERE, "AutoStart elasticsearch service setting failed to set.");
        }

        // The start has to be confirmed, or be pending or running from the new directory, before
        // the database is updated.
        boolean serviceStarted = startServer(newProp);
        if (!serviceStarted) {
            JSONObject serviceStatus = checkServiceStatus(newProp);//Checking Failed Restart Error by comparing the newly added directory with installation service path
            // Any other state triggers the same rollback to the old directory as an install
            // failure.
            if (!(serviceStatus.getString("Status").equalsIgnoreCase("Success") && (serviceStatus.getString("Message").equals("START_PENDING") || (serviceStatus.getString("Message").equals("RUNNING") && isSameDirectory(newProp))))) {// rollback if service exist but not same direcotry
                if (javaRequired) {
                    oldProp.setJavaHome("");//If java required it will be set while setting up the new directory of service path
                    setJavaHome(oldProp);
                }
                // Reinstalls from the old directory; the new service is not removed first in this
                // path.
                if (!installSevice(oldProp)) //Rollback & Service installation restore
                {
                    serviceStatus = checkServiceStatus(oldProp);
                    if (!serviceStatus.getString("Status").equalsIgnoreCase("Success")) {
                        oldProp.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_INSTALLING_NEWLOCATION));
                    }
                }
                autoStartService(oldProp);
                startServer(oldProp);
                serviceStatus = checkServiceStatus(oldProp);
                if (!(serviceStatus.getString("Status").equalsIgnoreCase("Success") && (serviceStatus.getString("Message").equals("START_PENDING") || (serviceStatus.getString("Message").equals("RUNNING") && isSameDirectory(oldProp))))) {//Checking Failed Restart Error by comparing the newly added directory with installation service path
                    boolean isRepoReachableFromNode = checkRepoNodeConnection(oldProp);
                    oldProp.updateStatus(6, ESConstants.ErrorCodes.getErrorMessage(isRepoReachableFromNode ? ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART:ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE));
                } else {
                    oldProp.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");
                }
                // The reply names the start failure, whatever the rollback's outcome.
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_STARTING_NEWLOCATION));// Starting new location failed.
            }
        }
        // The repository path and usage are updated only after the service runs from the new
        // location.
        newProp.updateRepositoryPath();//update new repo path
        newProp.updateRepositoryUsage(); //updating repository usage after data path change
        newProp.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive");

        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Pushes the locally built JVM options file into ES\config\ on the node, next to the config
     * file.
     */
    public Boolean copyJVMConfigFile(NodeConfiguration prop) throws Exception {
        prop.updateRunningStatus("rmp.admin.dm.copying_jvmconfigfile");
        String userName = prop.getDomain() + "\\" + prop.getUserName();
        boolean copyStatus = PSExecHandler.copyDirectoryToRemoteHost(prop.getJVMOptionsFilePath(), prop.getDirectory() + "ES\\config\\", prop.gethostName(), userName, prop.getPassword(), false);
        logger.log(Level.INFO, "Copy JVM Config File status " + copyStatus);
        return copyStatus;
    }

    /**
     * Rebuilds the JVM options file locally and copies it to the node. The running service is not
     * restarted, so the caller has to reinstall or restart it for the change to apply.
     */
    @Override
    public JSONObject updateJVMOptions(NodeConfiguration prop) throws Exception {
        if (!ESClusterUtil.createJVMOptionFile(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_JVMCONGIGFILE));
        }
        if (!copyJVMConfigFile(prop)) {
            prop.updateStatus(prop.getStatus(), prop.getStatusMsg());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JVMCONFIGFILES));
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Parses SC query output into a state. "does not exist", RUNNING, STOPPED and START_PENDING
     * are each returned with Status "Success", in that order of checks. Anything else gives Status
     * "Failed" with the not-installed text as its message. Callers check Status before they read
     * Message.
     */
    private static JSONObject checkServiceStatus(NodeConfiguration prop) {
        PSExecResponse response = null;
        try {
            response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "SC query elasticsearch-service-x64");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Checked first because the not-installed reply contains none of the state words.
        if (response.getOutputstream().contains("The specified service does not exist as an installed service") || response.getErrorstream().contains("The specified service does not exist as an installed service")) {
            /*
             * Service not installed.
             */
            return ESClusterUtil.responseBuilder("Success", "The specified service does not exist as an installed service");
        }
        // RUNNING is tested before START_PENDING; the first match decides the result.
        if (response.getOutputstream().contains("RUNNING") || response.getErrorstream().contains("RUNNING")) {
            return ESClusterUtil.responseBuilder("Success", "RUNNING");
        }
        if (response.getOutputstream().contains("STOPPED") || response.getErrorstream().contains("STOPPED")) {
            return ESClusterUtil.responseBuilder("Success", "STOPPED");
        }
        if (response.getOutputstream().contains("START_PENDING") || response.getErrorstream().contains("START_PENDING")) {
            return ESClusterUtil.responseBuilder("Success", "START_PENDING");
        }
        // The Message duplicates the not-installed text, so callers must check Status to tell this
        // case apart.
        return ESClusterUtil.responseBuilder("Failed", "The specified service does not exist as an installed service");

    }

    /**
     * Tells whether the registered service runs from prop's directory. It reads the ImagePath
     * value from the service's registry key on the node and looks for directory +
     * ES\bin\elasticsearch-service-x64.exe in the output. For example D:\Node\ must appear as
     * D:\Node\ES\bin\elasticsearch-service-x64.exe.
     */
    private static boolean isSameDirectory(NodeConfiguration prop) {
        PSExecResponse response = null;
        try {
            // HKLM\System\CurrentControlSet\Services holds each Windows service's registration,
            // and ImagePath is its executable command line.
            response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "reg query HKLM\\System\\CurrentControlSet\\Services\\elasticsearch-service-x64 /v \"ImagePath\"");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The match is case-sensitive and plain substring, so the stored directory text must match
        // the registry spelling.
        return response.getOutputstream().contains(prop.getDirectory() + "ES\\bin\\elasticsearch-service-x64.exe") || response.getErrorstream().contains(prop.getDirectory() + "ES\\bin\\elasticsearch-service-x64.exe");
    }

    /**
     * Checks from the node that this server's address answers a single ping. The output must show
     * " Lost = 0" and must contain the address itself. Otherwise the reply is the wrong-IP key,
     * because the node resolves or reaches this server differently.
     */
    @Override
    public JSONObject checkIPconfig(NodeConfiguration prop) throws Exception {
        PSExecResponse response = null;
        try {
            // ping -n 1 sends one echo request, so a single lost packet fails the check.
            response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(), prop.getPassword(), "ping -n 1 " + ESUtil.getlocalHostAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // " Lost = 0" with its leading space comes from the Windows ping summary line.
        if (!(response.getOutputstream().contains(" Lost = 0") || response.getErrorstream().contains(" Lost = 0"))) {
            return ESClusterUtil.responseBuilder("Failed", "rmp.admin.dm.failed_destination_not_looking_for_correct_ip");
        }
        // The address must show up in the output, so a ping that reached a different address fails
        // even with no loss.
        if (!(response.getOutputstream().contains(ESUtil.getlocalHostAddress()) || response.getErrorstream().contains(ESUtil.getlocalHostAddress())) || (response.getOutputstream().contains("Destination host unreachable") && response.getErrorstream().contains("Destination host unreachable"))) {
            return ESClusterUtil.responseBuilder("Failed", "rmp.admin.dm.failed_destination_not_looking_for_correct_ip");
        }
        return ESClusterUtil.responseBuilder("Success");
    }

}
