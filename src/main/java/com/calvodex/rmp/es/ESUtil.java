/*
 * Starts, watches and stops a local Elasticsearch process and hands out the REST clients used to
 * reach it. startElasticsearch holds ELASTICSEARCH_LOCK while it rewrites elasticsearch.yml, runs
 * elasticsearch.bat through execute, polls until a ping answers and builds the shared clients. It
 * then clears STARTING_ELASTICSEARCH and calls notifyAll, which releases threads parked in
 * checkForElasticsearchLock by the client getters. When GeneralUtil.isRMPIntegratedToADMP() is
 * true, most paths fetch clients through Reflector instead and skip the local launch. Failures on
 * the shared clients reach ElasticsearchFailureListener, which can relaunch the process, and the
 * retry helpers build separate clients with longer timeouts.
 */
package com.calvodex.rmp.es;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRecoveryHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.es.cluster.ESClusterActions;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterHealthCheck;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.node.WindowsESHandler;
import com.calvodex.rmp.es.security.ESSecurityUtil;
import com.calvodex.rmp.es.security.PemReader;
import com.calvodex.rmp.esarchive.BackupArchiveUtil;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.ls.LSStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.Reflector;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.backupdb.ESBackupUtil;
import com.calvodex.rmp.virtual.backup.VMBackupScheduler;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;

import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.action.main.MainResponse;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.json.JSONArray;
import org.json.JSONObject;

import sun.management.ManagementFactoryHelper;

public class ESUtil {

    /**
     * Host for every HttpHost built here. It starts as localhost; startElasticsearch replaces it
     * with the local IP or a resolved node address, and checkElasticsearchSetup writes it into
     * elasticsearch.yml as network.host unless integrated.
     */
    static String hostName = "localhost";

    /**
     * isElasticsearchStarted compares cluster names against the same "RMP-CLUSTER" literal written
     * inline rather than this constant.
     */
    static final String CLUSTER_NAME = "RMP-CLUSTER";
    
    static final String ADMP_CLUSTER_NAME = "ADSM-CLUSTER";

    /**
     * Written to elasticsearch.yml as http.port, used for every client host in standalone mode and
     * for the "already running" check.
     */
    static int esHttpPort = 9290;

    /**
     * Written as transport.tcp.port and compared with the tcp.port read from the yml before it is
     * rewritten, which decides between starting and restarting the cluster.
     */
    static int esTcpPort = 9390;
    
    static int getEsTcpPortADMP = 9380;

    /**
     * Non-null once initializeRestClients has built a client pair, which tells the next call that
     * an older pair exists and must be closed; closeRestClients sets it back to null.
     */
    private static RestClientBuilder restClientBuilder = null;

    /**
     * Shared high-level client; closeClient refuses to close whichever instance this field holds
     * at the time.
     */
    private static RestHighLevelClient restHighLevelClient = null;

    /**
     * Cached long-timeout client; getRestHighLevelClientUsingTimeout rebuilds it only when it is
     * null or a larger timeout is requested.
     */
    private static RestHighLevelClient restHighLevelClientWithHighTimeOut = null;

    /**
     * Shared low-level client returned by getRestClient; closeClient ignores requests to close the
     * instance held here.
     */
    private static RestClient restClient = null;

    /**
     * Starts true, so any getter that runs before the first startElasticsearch completes blocks in
     * checkForElasticsearchLock. startElasticsearch clears it and calls notifyAll on each return
     * path and before throwing on a storage connection failure.
     */
    private static final AtomicBoolean STARTING_ELASTICSEARCH = new AtomicBoolean(true);

    /**
     * Set by stopElasticsearch and cleared at the start of startElasticsearch;
     * isShutdownHookCalled reports it.
     */
    private static final AtomicBoolean STOPPING_ELASTICSEARCH = new AtomicBoolean(false);

    /**
     * Keeps the IP-change mail to one send; getRestClient resets it when the host matches the
     * local address again, so a later change notifies anew.
     */
    public static AtomicBoolean notifiedForIPChange = new AtomicBoolean(false);

    /**
     * Keeps the "not connected" mail to one send; nothing in this class resets it.
     */
    public static AtomicBoolean notifiedForStatus = new AtomicBoolean(false);

    /**
     * Monitor held for the whole of a start or restart and used for wait and notifyAll with
     * STARTING_ELASTICSEARCH.
     */
    private static final Object ELASTICSEARCH_LOCK = new Object();

    /**
     * Retry helpers make the first attempt with retriedCount 0 and retry at 1, 2 and 3, so four
     * attempts before falling back to the shared client.
     */
    public static final int RETRY_COUNT = 3;

    /**
     * Base timeout in seconds. Shared clients use it directly (60000 ms); retry helpers scale it
     * as (60 + retryCount * 60) * 1000.
     */
    public static final int TIMEOUT_SECS = 60;

    /**
     * Timeout in seconds of the cached high-timeout client; overwritten with the requested value
     * whenever that client is rebuilt, so it can also drop on the first build.
     */
    public static int highTimeOutSecs = 300;

    /**
     * Pause before each retry client is built and before the final fallback in the retry helpers.
     */
    public static final int WAIT_TIME_MILLI_SECS = 10000;

    public static final int BATCH_SIZE = 500;

    /**
     * When true, execute sends process output to a log file. It is set after a ten-minute start
     * timeout and cleared once Elasticsearch answers.
     */
    private static boolean writeLog = false;

    /**
     * Heap in MB parsed from the ES_JAVA_OPTS string by getESJAVAOpts; stays null until a launch
     * has been attempted.
     */
    private static Long localESHeapSize = null;

    /**
     * Epoch milliseconds recorded by setEsStartedTime; isNodeStartingDuringProductStartup uses it
     * for a five-minute window.
     */
    private static Long esStartedTime = null;
   
    /**
     * Set by setESMasterLocation to 1, 2 or 3; startElasticsearch takes the integrated
     * remote-start path for any value other than 1.
     */
    public static int esMasterLocation=1;

    private static final java.util.logging.Logger LOGGER = LogWriter.elasticsearch;

    /**
     * Until this runs, isNodeStartingDuringProductStartup reports every node as starting.
     */
    public static void setEsStartedTime(){
        esStartedTime = System.currentTimeMillis();
    }

    private static Long getEsStartedTime(){
        return esStartedTime;
    }

    /**
     * Launches a script in workingDirectory as a child process and returns it, or null on any
     * exception. The arguments list is changed in place: the script path is inserted at index 0,
     * so callers must pass a new list for each launch.
     */
    private static Process execute(String workingDirectory, String fileName, ArrayList<String> arguments, boolean writeLog) {
        try {
            arguments.add(0, workingDirectory + File.separator + fileName);
            ProcessBuilder processBuilder = new ProcessBuilder(arguments);
            processBuilder.directory(new File(workingDirectory));
            // JAVA_HOME is copied from this JVM's environment as an absolute path; if the variable
            // is unset, new File(null) throws and the method returns null.
            processBuilder.environment().put("JAVA_HOME", new File(System.getenv("JAVA_HOME")).getAbsolutePath());
            processBuilder.environment().put("ES_HOME", RmpPaths.ES_PATH);
            processBuilder.environment().put("ES_PATH_CONF", RmpPaths.ES_CONF_PATH);
            // Besides building the option string, getESJAVAOpts updates localESHeapSize, so the
            // heap getter reflects the last launch.
            processBuilder.environment().put("ES_JAVA_OPTS", getESJAVAOpts());
            // Either the argument or the class-wide flag turns on file logging to
            // ES_LOGS_PATH/log/<fileName>.txt, e.g. elasticsearch.bat.txt; the two directories are
            // created one level at a time.
            if(writeLog || ESUtil.writeLog){
                File esDataDir = new File(RmpPaths.ES_LOGS_PATH);
                if(!esDataDir.exists()){
                    esDataDir.mkdir();
                }
                File esLogDir = new File(RmpPaths.ES_LOGS_PATH + File.separator + "log");
                if(!esLogDir.exists()){
                    esLogDir.mkdir();
                }
                File log = new File(RmpPaths.ES_LOGS_PATH + File.separator + "log" + File.separator + fileName + ".txt");
                // createNewFile does nothing when the file exists, and appendTo keeps output from
                // earlier runs.
                log.createNewFile();
                processBuilder.redirectErrorStream(true);
                processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
            } else {
                // Without file logging, stdout and stderr are merged and go to this JVM's own
                // output.
                processBuilder.redirectErrorStream(true);
                processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            }
            Process process = processBuilder.start();
            LOGGER.info("ESUtil.execute: batch file executed");
            return process;
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.execute: " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Returns heap in MB as a third of physical RAM, held between 1024 and max; a 32-bit process
     * always gets 1024. For max 2048, 16384 MB of RAM gives 5461, capped to 2048, while 2048 MB
     * gives 682, raised to 1024.
     */
    private static int getHeapSize(final int max) {
        if (GeneralUtil.is32BitProcess()) {
            return 1024;
        }
        // The com.sun OperatingSystemMXBean cast exposes total physical memory in bytes, divided
        // twice by 1024 to get MB.
        final double systemRAMInMB = ((OperatingSystemMXBean) ManagementFactoryHelper.getOperatingSystemMXBean()).getTotalPhysicalMemorySize() / 1024.0 / 1024.0;
        int heapSize = (int) (systemRAMInMB / 3.0);
        if (heapSize < 1024) {
            heapSize = 1024;
        }
        if (heapSize > max) {
            heapSize = max;
        }
        return heapSize;
    }


    /**
     * Returns 1024 until getESJAVAOpts has run at least once.
     */
    public static Long getLocalESHeapSize(){
        if(localESHeapSize == null){
            return 1024L;
        }
        return localESHeapSize;
    }

    /**
     * A value stored in SystemParams wins; otherwise a size from getHeapSize(2048) is used for
     * both -Xms and -Xmx and stored, so later launches reuse it. If lookup or storing throws, the
     * "2048m" default stays.
     */
    private static String getESJAVAOpts() {
        String esJavaOpts = "-Xms2048m -Xmx2048m";
        try {
            String valueFromSystemParams = getESJAVAOptsFromSystemParams();
            if (valueFromSystemParams != null) {
                esJavaOpts = valueFromSystemParams;
            } else {
                int heapSize = getHeapSize(2048);
                esJavaOpts = "-Xms" + heapSize + "m -Xmx" + heapSize + "m";
                setESJAVAOptsInSystemParams(esJavaOpts);
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.getESJAVAOpts: " + LogWriter.getStackTrace(e));
        }
        LOGGER.info("ESUtil.getESJAVAOpts(): Using " + esJavaOpts);
        // Extracts the -Xmx number: "-Xms1365m -Xmx1365m" splits on "m -Xmx" into "1365m", and
        // dropping the last character gives 1365. The string must have exactly this shape;
        // otherwise this throws out of the method, and execute then returns null.
        localESHeapSize = Long.parseLong(esJavaOpts.split("m -Xmx")[1].substring(0,esJavaOpts.split("m -Xmx")[1].length()-1));
        return esJavaOpts;
    }

    /**
     * Adds a new SystemParams row named ES_JAVA_OPTS. Failures are only logged, so the next launch
     * recomputes and tries again.
     */
    private static void setESJAVAOptsInSystemParams(final String esJavaOpts) {
        try {
            final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
            final Row row = new Row("SystemParams");
            row.set("PARAM_NAME", "ES_JAVA_OPTS");
            row.set("PARAM_VALUE", esJavaOpts);
            dataObject.addRow(row);
            CommonUtil.getPersistence(new boolean[0]).add(dataObject);
            LOGGER.info("ESUtil.setESJAVAOptsInSystemParams(): ES_JAVA_OPTS=" + esJavaOpts);
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.setESJAVAOptsInSystemParams(" + esJavaOpts + "): " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns the stored ES_JAVA_OPTS value, or null when no row exists or the query fails, which
     * makes the caller compute a fresh value.
     */
    private static String getESJAVAOptsFromSystemParams() {
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SystemParams"));
            selectQuery.addSelectColumn(Column.getColumn("SystemParams", "*"));
            final Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "ES_JAVA_OPTS", QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
            if (dataObject.isEmpty()) {
                return null;
            }
            // If several rows match, only the first is read.
            return dataObject.getFirstRow("SystemParams").get("PARAM_VALUE").toString();
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.getESJAVAOptsFromSystemParams: " + LogWriter.getStackTrace(e));
            return null;
        }
    }


    private static String findHostNameFromConfFile() {
        BufferedReader bufferedReader = null;
        String line;
        String hostName = null;
        try {
            String fileName = RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml";
            bufferedReader = new BufferedReader(new FileReader(fileName));
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("network.host: ")) {
                        hostName = line.split(" ")[1];
                        break;
                }
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.findPortFromConfFile: " + LogWriter.getStackTrace(e));
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                LOGGER.severe("Exception in ESUtil.findPortFromConfFile1: " + LogWriter.getStackTrace(e));
            }
        }
        return hostName;
    }

    /**
     * Returns the local host's resolved IP address, or an empty string when resolution fails.
     */
    public static String getlocalHostAddress(){
        try{
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    /**
     * Classifies the node's host: "localhost" gives 1, a name equal (ignoring case) to this
     * machine's host name gives 2, anything else gives 3. On an exception, such as a null host
     * name, the previous value stays.
     */
    public static void setESMasterLocation(NodeConfiguration node) {
        try {
                String hostname = node.gethostName();
                if(hostname.equalsIgnoreCase("localhost")){
                    esMasterLocation=1;
                } else{
                    String currentServerName = InetAddress.getLocalHost().getHostName();
                    if(hostname.equalsIgnoreCase(currentServerName)){
                        esMasterLocation=2;
                    }
                    else{
                        esMasterLocation=3;
                    }
                }
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.setESDefaultLocation: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Replaces the lines in elasticsearch.yml keyed by the map entries with the current host and
     * ports; network.host is left alone in integrated mode. Returns false on failure, and callers
     * then skip the launch but still build clients and release waiters.
     */
    private static boolean checkElasticsearchSetup() {
        try {
            HashMap<String, String> propertiesToBeUpdated = new HashMap<>();
            if( !GeneralUtil.isRMPIntegratedToADMP() ) {
                propertiesToBeUpdated.put("network.host: ", "network.host: " + hostName);
            }
            propertiesToBeUpdated.put("http.port: ", "http.port: " + esHttpPort);
            propertiesToBeUpdated.put("transport.tcp.port: ", "transport.tcp.port: " + esTcpPort);
            if (!ESFileUtil.editFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", propertiesToBeUpdated)) {
                throw new Exception("Unable to edit elasticsearch.yml file");
            }
            return true;
        }
        catch(Exception e){
            LOGGER.severe("Exception in ESUtil.checkElasticsearchSetup: " +  e);
            return false;
        }
    }

    /**
     * Holds ELASTICSEARCH_LOCK for the whole start, so ElasticsearchFailureListener cannot
     * relaunch concurrently. Every normal exit clears STARTING_ELASTICSEARCH and calls notifyAll,
     * which releases getters blocked in checkForElasticsearchLock.
     */
    public static void startElasticsearch() throws Exception {
        synchronized (ELASTICSEARCH_LOCK) {
            // With integration and a master that is not localhost, the service is started on this
            // machine (2) or remotely (3), hostName is set to the matching IP, and the method
            // returns without touching elasticsearch.yml.
            if (GeneralUtil.isRMPIntegratedToADMP()){
                NodeConfiguration node = NodeConfiguration.getLocalNodeProperties();
                setESMasterLocation(node);
                if(esMasterLocation != 1){
                    if(esMasterLocation==2){
                       hostName = getlocalHostAddress();
                       WindowsESHandler.runcmdLocalESService("start");
                    }
                    else {
                        hostName = InetAddress.getByName(node.gethostName()).getHostAddress();
                        WindowsESHandler.startServerRemote(node);
                    }
                    waitForElasticsearchToGetStartedInternal();
                    initializeRestClients();
                    STARTING_ELASTICSEARCH.set(false);
                    ELASTICSEARCH_LOCK.notifyAll();
                    return;
                 }
            }
            // Clears the stop flag so isShutdownHookCalled stops reporting a shutdown once a new
            // start begins.
            STOPPING_ELASTICSEARCH.set(false);
            if(!GeneralUtil.isRMPIntegratedToADMP()){
            	hostName=getlocalHostAddress();
            }
            // The old transport port and host are read before checkElasticsearchSetup rewrites the
            // file, so they can be compared with the new values after launch.
            final Integer prevTcpPort = Integer.parseInt(ESFileUtil.readConfFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", "tcp.port"));
            final String prevHostName = ESFileUtil.readConfFile( RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", "network.host");
            // If a node already answers on the port with cluster name RMP-CLUSTER, only the
            // clients are built and waiters released.
            if (isElasticsearchStarted(esHttpPort)) {
                LOGGER.info("Elasticsearch already running at http port: " + esHttpPort);
                initializeRestClients();
                STARTING_ELASTICSEARCH.set(false);
                ELASTICSEARCH_LOCK.notifyAll();
                return;
            }
            // When the yml cannot be edited no process is launched, yet clients are still built
            // against the current host and port.
            if (!checkElasticsearchSetup()) {
                initializeRestClients();
                STARTING_ELASTICSEARCH.set(false);
                ELASTICSEARCH_LOCK.notifyAll();
                return;
            }
            // Set again because an earlier start or the failure listener may have cleared it.
            STARTING_ELASTICSEARCH.set(true);
            File pluginsDir = new File(RmpPaths.ES_PATH + File.separator + "plugins");
            if (!pluginsDir.exists()){
                pluginsDir.mkdir();
            }
            LOGGER.info("Starting Elasticsearch...");
            // When local node properties exist, the node status is marked as starting and the data
            // path storage is connected first. A failed connection marks the node failed, releases
            // waiters and throws to the caller.
            NodeConfiguration prop = NodeConfiguration.getLocalNodeProperties();
            if(prop != null){
                prop.updateRunningStatus("rmp.admin.dm.starting_esservice");
                final JSONObject connectionStatus = RepositoryUtil.connectToStorage(prop.getRepositoryId(), RepositoryConstants.RepositoryTypes.LOCAL.repositoryType, RepositoryConstants.DefaultPathIds.ALL.pathId);
                if(!connectionStatus.getBoolean("status")){
                    prop.updateFailedStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.BACKUP_REPOSITORY_CONNECTION_FAILED));
                    STARTING_ELASTICSEARCH.set(false);
                    ELASTICSEARCH_LOCK.notifyAll();
                    throw new Exception("Failed (Unable to connect to ES Data Path)");
                }
                // If a database backup repository is configured and its schedule status equals 3,
                // the repository is validated; an unreachable path is removed from
                // elasticsearch.yml before the process starts.
                final Hashtable repoDetails = WindowsESHandler.getRepoDetails();
                if (!repoDetails.isEmpty()) {
                    final long repositoryId = Long.parseLong(String.valueOf(repoDetails.get("REPOSITORY_ID")));
                    final JSONObject selectedRepositoryDetails = LSStorageUtil.getStorageDetails(repositoryId, true);
                    final Long databaseBackupScheduleId = Long.parseLong(String.valueOf(repoDetails.get("SCHEDULE_ID")));
                    final String username = String.valueOf(repoDetails.get("USERNAME"));
                    final String password = String.valueOf(repoDetails.get("PASSWORD"));
                    final String repositoryPath = String.valueOf(repoDetails.get("REPOSITORY_PATH"));
                    final boolean isLocal = selectedRepositoryDetails.getBoolean("IS_LOCAL");
                    if(VMBackupScheduler.getEnableDisableScheduleStatus(databaseBackupScheduleId) == 3){
                        final JSONObject response = VMRepositoryServer.validateBackupRepository(repositoryPath, username, password, isLocal);
                        if (!response.getString("retVal").equalsIgnoreCase("Success")) {
                            LogWriter.elasticsearch.severe("Unable to reach Database backup repository from RecoveryMangerPlus.");
                            LogWriter.elasticsearch.severe("Removing Database Backup repository from elasticsearch.yml. Path : " + repositoryPath);
                            ESBackupUtil.updateLocalYMLFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", repositoryId, repositoryPath, true);
                        }
                    }
                }
            }
            // One-shot flag: the archive snapshot path is written into the config (its folder
            // created if missing), then the flag is deleted so this runs only once.
            if(Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("UPDATE_ARCHIVE_PATH_IN_ES_YML"))){
                String snapshotRepoPath = GeneralUtil.getSystemParamsValue("SHARED_PATH_FOR_ARCHIVE_SNAPSHOT");
                File repoFolder = new File(snapshotRepoPath);
                if (!repoFolder.exists()){
                    repoFolder.mkdir();
                }
                BackupArchiveUtil.updateArchiveRepoInESConf(snapshotRepoPath, false);
                GeneralUtil.deleteSystemParamsValue("UPDATE_ARCHIVE_PATH_IN_ES_YML");
            }
            // The -p argument makes Elasticsearch write its pid to elasticsearch-pid.txt, which
            // stopElasticsearch looks for under ES_PATH to kill the process.
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add("-Enode.name=" + ESConstants.LOCALHOST_NODE_NAME);
            arguments.add("-pelasticsearch-pid.txt");

            // The returned Process is not kept; a failed launch shows up only as the wait below
            // timing out.
            execute(RmpPaths.ES_BIN, "elasticsearch.bat", arguments, false);
            // An unchanged host and transport port call startCluster(false); any change calls
            // restartCluster(true).
            if (hostName.equals(prevHostName) && prevTcpPort.equals(esTcpPort)) {
                ESClusterActions.startCluster(false);
            } else {
                ESClusterActions.restartCluster(true);
            }
            // The wait catches its own exceptions, including its timeouts, so clients are built
            // and waiters released even if Elasticsearch never answered.
            waitForElasticsearchToGetStartedInternal();
            initializeRestClients();
            STARTING_ELASTICSEARCH.set(false);
            ELASTICSEARCH_LOCK.notifyAll();
        }
    }

    /**
     *
     * @param productShutdown : true - Elasticsearch will be shutdown for product shutdown and cluster will also be shutdown; false - Elasticsearch will be shutdown for restart and cluster will not be shutdown
     */
    public static void stopElasticsearch(boolean productShutdown) {
        LOGGER.severe("ESUtil.stopElasticsearch called with productShutdown=" + productShutdown);
        try {
            // Set first so isShutdownHookCalled reports the stop while clients are closing and the
            // process is being killed.
            STOPPING_ELASTICSEARCH.set(true);
            if(productShutdown) {
                // The static indexer is closed only for a product shutdown, not for a restart.
                ESIndexer.closeStaticIndexer();
            }
            // Shared clients are closed and nulled before the kill; getRestClient returns null
            // until a later start rebuilds them.
            closeRestClients();
            // The pid file is preferred. When it is missing or empty, the process is found through
            // netstat by killProcessUsingPortNo.
            if(!new File(RmpPaths.ES_PATH + File.separator + "elasticsearch-pid.txt").exists()) {
                LOGGER.severe("ESUtil.stopElasticsearch: pid file unavailable");
                killProcessUsingPortNo();
            } else {
                String fileContent = FileUtil.getFileContent(RmpPaths.ES_PATH + File.separator + "elasticsearch-pid.txt", "");
                if (fileContent != null && !fileContent.equals("")) {
                    // Content that does not parse as a number, or a failing taskkill, lands in the
                    // catch below and is only logged.
                    long processId = Long.parseLong(fileContent);
                    Runtime.getRuntime().exec("taskkill /f /pid " + processId);
                    LOGGER.info("ESUtil.stopElasticsearch: Stop signal sent to Elasticsearch. pid: " + processId);
                } else{
                    LOGGER.severe("ESUtil.stopElasticsearch: pid unavailable");
                    killProcessUsingPortNo();
                }
            }
            if(productShutdown) {
                ESClusterActions.stopCluster(false);
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.stopElasticsearch: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Uses http.port to kill ES process when pid is unavailable
     * @throws IOException
     */
    public static void killProcessUsingPortNo() throws IOException {
        // findstr matches the literal 9290 anywhere on a line, so the local port of each row is
        // parsed and compared with esHttpPort before anything is killed.
        Process pidList = Runtime.getRuntime().exec( "cmd /c netstat -ano | findstr 9290");
        BufferedReader pidReader = new BufferedReader(new InputStreamReader(pidList.getInputStream()));
        String pidRow = pidReader.readLine();
        while ( pidRow!= null && !pidRow.equals("")){
            String[] components = pidRow.split("(\\s)+");
            String localAddress = components[2];
            // An address with more than one colon, such as an IPv6 form, leaves portStr[1]
            // non-numeric, and parseInt throws out of this method.
            String[] portStr = localAddress.split(":");
            int portNo = Integer.parseInt(portStr[1]);
            if (portNo == esHttpPort){
                // Only the first row whose local port matches is killed; the loop also ends at the
                // end of output or at an empty line.
                long pid = Long.parseLong(components[components.length - 1]);
                Runtime.getRuntime().exec( "cmd /c taskkill /f /pid " + pid);
                break;
            }
            pidRow = pidReader.readLine();
        }
    }

    /**
     * Returns true when a ping succeeds and the info response names clusterName. In standalone
     * mode a throwaway client for hostName and the given port is built and closed in finally. In
     * integrated mode the framework's client is borrowed, the port argument is not used, and the
     * client is left open.
     */
    private static boolean isElasticsearchStarted(int esHttpPort, String clusterName) {
        RestHighLevelClient client = null;
        try {
            if(GeneralUtil.isRMPIntegratedToADMP()){
                LogWriter.elasticsearch.info("Pinging fw ES rest client...");
                client = (RestHighLevelClient) Reflector.getHighLevelRestClientMethod.invoke(null);
            } else {
                client = new RestHighLevelClient(RestClient.builder(new HttpHost(hostName, esHttpPort, "https"))
                        .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setSSLContext(getSSLContext()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)));
            }
            if (client.ping(new Header[0])) {
                final MainResponse response = client.info(new Header[0]);
                if(GeneralUtil.isRMPIntegratedToADMP()){
                    // Dropping the local reference keeps the borrowed framework client from being
                    // touched in finally.
                    client = null;
                }
                return response.getClusterName().value().equals(clusterName);
            } else {
                return false;
            }
        }
        catch(Exception e){
            LogWriter.elasticsearch.severe("Exception in isElasticsearchStarted -> " + LogWriter.getStackTrace(e));
            String message = e.getMessage();
            // A 503 response message triggers ESSecurityUtil.runSGAdmin before the method answers.
            if(message != null && message.contains("503 Service Unavailable]")) {
                ESSecurityUtil.runSGAdmin();
            }
            // A failure whose message contains "Failure opening selector" or "Address already in
            // use" counts as started; any other failure returns false.
            return message != null && (message.contains("Failure opening selector") || message.contains("Address already in use"));
        }finally {
            try {
                if(client != null && !GeneralUtil.isRMPIntegratedToADMP()){
                    client.close();
                }
            }
            catch (Exception e){}
        }
    }
    
    /**
     * In integrated mode the port and cluster name come from the framework's settings; otherwise
     * the check is RMP-CLUSTER on esHttpPort.
     */
    public static boolean isElasticsearchStarted() {
    	if(GeneralUtil.isRMPIntegratedToADMP()){
    	  return isElasticsearchStartedinADMP();
    	}
        return isElasticsearchStarted(esHttpPort, "RMP-CLUSTER");
    }

    /**
     * Always checks for RMP-CLUSTER, even in integrated mode, where the framework client ignores
     * the port given.
     */
    public static boolean isElasticsearchStarted(int esHttpPort) {
        return isElasticsearchStarted(esHttpPort, "RMP-CLUSTER");
    }

    public static boolean isElasticsearchStartedinADMP(){
       return isElasticsearchStarted(ESUtils.getHttpPort(),ESUtils.getESProperty("node.transport.clustername"));
    }

    /**
     * Polls every 10 s and gives up after more than 300000 ms. The timeout exception is caught and
     * logged, so callers continue and fetch the client whether or not the framework node
     * recovered.
     */
    public static void waitForElasticsearchToStartInADMP() {
        try{
            LogWriter.elasticsearch.info("Waiting for fw ES to recover");
            final long startTime = System.currentTimeMillis();
            while (true) {
                if (isElasticsearchStartedinADMP()) {
                    LogWriter.elasticsearch.info("fw ES recovered");
                    return;
                }
                Thread.sleep(10000);
                if (System.currentTimeMillis() - startTime > 300000L) {
                    throw new Exception("Waited for more than 5 minutes for Elasticsearch to start...");
                }
            }
        }
        catch(Exception excep){
            if(excep.getMessage().equals("Waited for more than 10 minutes for Elasticsearch to start...")){
                 LogWriter.general.info("Exception in ESUtil.waitForElasticsearchToStartInADMP"+excep.getMessage());
             }
            LogWriter.general.info("Exception in ESUtil.waitForElasticsearchToStartInADMP"+LogWriter.getStackTrace(excep));
        }
    }

    /**
     * Blocks only while a start is flagged; returns at once in integrated mode.
     */
    public static void waitForElasticsearchToGetStarted() {
        checkForElasticsearchLock();
    }

    /**
     * Polls once a second with two deadlines. After two minutes it aborts early if RMP-CLUSTER.log
     * is missing or was last written before the wait began. After ten minutes it mails, increments
     * ES_STARTUP_FAILURE_COUNT and aborts. Every exception is caught, so the method always returns
     * normally.
     */
    private static void waitForElasticsearchToGetStartedInternal() {
        try {
            final long startTime = System.currentTimeMillis();
            LOGGER.info("Waiting for Elasticsearch to start...");
            while (true) {
                Thread.sleep(1000);
                if (isElasticsearchStarted()) {
                    LOGGER.info("Elasticsearch started at http port: " + esHttpPort);
                    writeLog = false;
                    return;
                }
                if (System.currentTimeMillis() - startTime > 120000) {
                    File rmpClusterLog = new File(RmpPaths.ES_LOGS_PATH + File.separator + "RMP-CLUSTER" + ".log");
                    Long rmpClusterLogLastModifiedTime = rmpClusterLog.lastModified();
                    // File.lastModified gives 0 for a missing file; that case is covered by
                    // !exists. For a wait starting at T and a log last written at T-5000 ms, the
                    // difference is negative and the wait aborts.
                    if(!rmpClusterLog.exists() || (rmpClusterLogLastModifiedTime!=0 && rmpClusterLogLastModifiedTime-startTime<0)){
                        throw new Exception("The log file hasn't been created or modified in last 2 minutes...");
                    }
                }
                if (System.currentTimeMillis() - startTime > 600000) {
                    sendNotification(true);
                    // The stored count must already be an integer string; otherwise parseInt
                    // throws before the count is saved and before the ten-minute exception is
                    // raised.
                    int failureCount = Integer.parseInt(GeneralUtil.getSystemParamsValue("ES_STARTUP_FAILURE_COUNT"));
                    failureCount++;
                    GeneralUtil.setSystemParamsValue("ES_STARTUP_FAILURE_COUNT", failureCount);
                    throw new Exception("Waited for more than 10 minutes for Elasticsearch to start...");
                }
            }
        }
        catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.waitForElasticsearchToGetStartedInternal: " + e);
            // Only the ten-minute timeout sets writeLog, so the next execute records process
            // output to a file.
            if (e.getMessage().equalsIgnoreCase("Waited for more than 10 minutes for Elasticsearch to start...")) {
                writeLog = true;
            }
        }
    }

    /**
     * Waits once on the monitor while a start is flagged and returns after the next notifyAll. An
     * interrupt is logged and treated as a release.
     */
    private static void checkForElasticsearchLock() {
        if(GeneralUtil.isRMPIntegratedToADMP()){
            return;
        }
        synchronized (ELASTICSEARCH_LOCK) {
            if (STARTING_ELASTICSEARCH.get()) {
                LOGGER.info("Elasticsearch operations locked...");
                try {
                    ELASTICSEARCH_LOCK.wait();
                } catch (Exception e) {
                    LOGGER.severe("Exception in ESUtil.checkForElasticsearchLock: " + LogWriter.getStackTrace(e));
                }
                LOGGER.info("Elasticsearch operations lock released...");
            }
        }
    }

    /**
     * Builds the SSL context from the client PEM certificate and key and root_ca.pem; integrated
     * mode reads them from server.dir/ES/config/certificates. The key material uses an empty
     * password. Any failure is logged and null is returned, and that null is what the client
     * callbacks pass to setSSLContext.
     */
    private static SSLContext getSSLContext() {
        String clientKeyPath = ESSecurityUtil.CLIENT_KEY_PATH;
        String clientCertPath = ESSecurityUtil.CLIENT_CERT_PATH;
        String rootCertPath =  ESSecurityUtil.ROOT_CERT_PATH;
        if(GeneralUtil.isRMPIntegratedToADMP()){
         String esPath =  System.getProperty("server.dir") + File.separator + "ES";
         String esConfPath = esPath + File.separator + "config";
         clientKeyPath= esConfPath + File.separator + "certificates"+ File.separator+"client.key";
         clientCertPath= esConfPath + File.separator + "certificates" + File.separator+"client.pem";
         rootCertPath= esConfPath + File.separator + "certificates";
        }
        try {
            final SSLContext sslContextFromPem = SSLContexts.custom()
                    .loadKeyMaterial(
                            PemReader.loadKeyStore(
                                    new File(clientCertPath),
                                    new File(clientKeyPath),
                                    Optional.<char[]>empty()),
                            "".toCharArray())
                    .loadTrustMaterial(
                            PemReader.loadTrustStore(new File(rootCertPath + File.separator + "root_ca.pem")),
                            null
                    ).build();
            return sslContextFromPem;
        } catch (Exception ex) {
            LOGGER.severe("Error loading Search Guard Certificates");
        }
        return null;
    }

    /**
     * Replaces the shared clients and stamps lastInitializedTime. In integrated mode both clients
     * are fetched through Reflector. Otherwise a new pair is built, and any previous pair is
     * closed on a background thread.
     */
    private static void initializeRestClients() {
        if(GeneralUtil.isRMPIntegratedToADMP()){
            LOGGER.info("Initializing fw ES RestClients...");
            try{
                restHighLevelClient =(RestHighLevelClient) Reflector.getHighLevelRestClientMethod.invoke(null);
                restClient=(RestClient) Reflector.getRestClientMethod.invoke(null);
                LOGGER.info("RestClients initialized...");
                lastInitializedTime = System.currentTimeMillis();
            }catch(Exception ex) {
                LOGGER.info("RestClients initialization failure: " + LogWriter.getStackTrace(ex));
            }
            return;
        }
        LOGGER.info("Initializing RestClients...");
        final RestClient tempRestClient;
        final RestHighLevelClient tempRestHighLevelClient;
        // A non-null builder means a previous pair was built; on the first call there is nothing
        // to close.
        if (restClientBuilder != null) {
            tempRestClient = restClient;
            tempRestHighLevelClient = restHighLevelClient;
        } else {
            tempRestHighLevelClient = null;
            tempRestClient = null;
        }
        // Shared clients use a 60 s connect and socket timeout, a 60 s max retry timeout and a
        // connection-request timeout of 0, which Apache HttpClient treats as no limit. The failure
        // listener can relaunch the process.
        restClientBuilder = RestClient.builder(new HttpHost(hostName, esHttpPort, "https"))
                .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                    @Override
                    public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder builder) {
                        return builder.setConnectTimeout(ESUtil.TIMEOUT_SECS * 1000).setConnectionRequestTimeout(0).setSocketTimeout(ESUtil.TIMEOUT_SECS * 1000);
                    }
                })
                .setHttpClientConfigCallback(httpClientBuilder -> {
                    return httpClientBuilder.setSSLContext(getSSLContext()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
                })
                .setMaxRetryTimeoutMillis(ESUtil.TIMEOUT_SECS * 1000).setFailureListener(new ElasticsearchFailureListener());
        restClient = restClientBuilder.build();
        // The high-level client builds its own low-level client from the same builder, separate
        // from restClient.
        restHighLevelClient = new RestHighLevelClient(restClientBuilder);
        new Thread() {
            @Override
            public void run() {
                Thread thread = null;
                try {
                    // closeClient compares against the fields, which now hold the new pair, so the
                    // old instances are really closed and not ignored.
                    if (tempRestClient != null) {
                        thread = new Thread() {
                            @Override
                            public void run() {
                                LOGGER.info("Closing tempClients...");
                                closeClient(tempRestClient);
                                closeClient(tempRestHighLevelClient);
                                LOGGER.info("TempClients closed...");
                            }
                        };
                        thread.start();
                        // The outer thread waits 120 s and then interrupts the closer thread in
                        // finally if it is still running.
                        Thread.sleep(120000L);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    return;
                }finally {
                    if (thread != null) {
                        thread.interrupt();
                    }
                }
            }
        }.start();
        LOGGER.info("RestClients initialized...");
        lastInitializedTime = System.currentTimeMillis();
    }

    /**
     * Each client is closed independently, and the fields are nulled even if close throws. The
     * builder is nulled so the next initializeRestClients has no older pair to close.
     */
    private static void closeRestClients() {
        LOGGER.info("Closing RestClients...");
        try {
            if (restClient != null) {
                restClient.close();
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.closeRestClients 1: " + LogWriter.getStackTrace(e));
        } finally {
            restClient = null;
        }
        try {
            if (restHighLevelClient != null) {
                restHighLevelClient.close();
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in ESUtil.closeRestClients 2: " + LogWriter.getStackTrace(e));
        } finally {
            restHighLevelClient = null;
        }
        restClientBuilder = null;
    }

    /**
     * Integrated mode waits up to five minutes for the framework node, then refetches the client;
     * on a reflection failure it returns the previous value. Standalone mode waits out a start,
     * then mails once on an IP change or resets the IP flag. It may return null after
     * closeRestClients.
     */
    public static RestClient getRestClient() {
        if(GeneralUtil.isRMPIntegratedToADMP()){
            try{
                waitForElasticsearchToStartInADMP();
                restClient=(RestClient) Reflector.getRestClientMethod.invoke(null);
            }catch(Exception excep){
                LOGGER.severe("Unable to getRestClient From ADMP. errorMSG:"+excep.getMessage());
            }
            return restClient;
        }
        checkForElasticsearchLock();
        if (checkForIPChange()) {
            sendNotification();
        } else {
            notifiedForIPChange.set(false);
        }
        return restClient;
    }

    /**
     * Skips the start lock and the IP check; returns null before the first initialization or after
     * closeRestClients.
     */
    public static RestClient getRestClientWithNoLock() {
        return restClient;
    }

    public static boolean isShutdownHookCalled(){
        return STOPPING_ELASTICSEARCH.get();
    }

    /**
     * Starts with a 10 s wait and no retries used yet.
     */
    public static RestClient getRestClientForRetry(int retryCount, boolean wait){
        return getRestClientForRetry(retryCount, wait, WAIT_TIME_MILLI_SECS, 0);
    }

    /**
     * Reads http.port from RMP_ROOT_DIR\ES\config\elasticsearch.yml as a Properties file; ':'
     * counts as a separator, so "http.port: 9200" yields "9200". Returns 0 when not integrated or
     * on an IOException. A missing key makes parseInt throw out of the method.
     */
    static Integer getESPortForADMPIntegration() {
        int esPort=0;
        if(GeneralUtil.isRMPIntegratedToADMP()) {
            try (InputStream input = new FileInputStream(RmpPaths.RMP_ROOT_DIR + "\\ES\\config\\elasticsearch.yml")) {
                Properties prop = new Properties();
                prop.load(input);
                esPort = Integer.parseInt(prop.getProperty("http.port"));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return esPort;
    }

    /**
     * With wait true, this sleeps waitTime, waits out any start and builds a new client that no
     * field holds, so closeClient will close it for the caller. With wait false, it returns the
     * shared client. Any exception retries with wait forced on, and after RETRY_COUNT retries it
     * sleeps once more and returns the shared client.
     */
    static RestClient getRestClientForRetry(int retryCount, boolean wait, int waitTime, int retriedCount) {
        try {
            RestClient restClient = null;
            if (wait) {
                try {
                    Thread.sleep(waitTime);
                } catch (Exception e) {
                }
                // retryCount 1 gives (60 + 60) * 1000 = 120000 ms for connect, socket and max
                // retry timeouts. No failure listener is set, so failures here never relaunch
                // Elasticsearch.
                int timeoutInMilliSec = (TIMEOUT_SECS + (retryCount * TIMEOUT_SECS)) * 1000;
                checkForElasticsearchLock();
                RestClientBuilder restClientBuilder = RestClient.builder(new HttpHost(hostName, GeneralUtil.isRMPIntegratedToADMP()?getESPortForADMPIntegration() : esHttpPort,"https"))
                        .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                            @Override
                            public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder builder) {
                                return builder.setConnectTimeout(timeoutInMilliSec).setSocketTimeout(timeoutInMilliSec);
                            }
                        })
                        .setHttpClientConfigCallback(httpClientBuilder -> {
                                    return httpClientBuilder.setSSLContext(getSSLContext()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
                                })
                        .setMaxRetryTimeoutMillis(timeoutInMilliSec);
                restClient = restClientBuilder.build();
                return restClient;
            } else {
                return getRestClient();
            }
        } catch (Exception e1) {
            if(retriedCount < RETRY_COUNT ){
                LOGGER.severe("Retrying to get RestClientForRetry");
                return getRestClientForRetry(retryCount, true, WAIT_TIME_MILLI_SECS, retriedCount+1);
            }
            try {
                Thread.sleep(waitTime);
            } catch (Exception e) {
            }
            LOGGER.severe("Unable to get RestClientForRetry. Returning restClient.");
            return getRestClient();
        }
    }

    /**
     * Closing the shared instance is refused, so callers can always close what a retry helper
     * returned, even when it was the shared fallback. A null argument throws inside the try and is
     * only logged.
     */
    public static void closeClient(RestClient restClient){
        LOGGER.info("closeClient call");
        if(restClient == ESUtil.restClient){
            LOGGER.info("closeClient call ignored");
            return;
        }
        try{
            restClient.close();
            LOGGER.info("restClient closed");
        }
        catch(Exception ex){
            LOGGER.severe("Exception in closeClient : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Same as getRestClient but without the IP-change check.
     */
    public static RestHighLevelClient getRestHighLevelClient() {
        if(GeneralUtil.isRMPIntegratedToADMP()){
            try{
                waitForElasticsearchToStartInADMP();
                restHighLevelClient=(RestHighLevelClient) Reflector.getHighLevelRestClientMethod.invoke(null);
            }catch(Exception excep){
                LOGGER.severe("Unable to getHighLevelRestClient From ADMP. errorMSG:"+excep.getMessage());
            }
            return restHighLevelClient;
        }
        checkForElasticsearchLock();
        return restHighLevelClient;
    }


    public static RestHighLevelClient getRestHighLevelClientForRetry(int retryCount, boolean wait) {
        return getRestHighLevelClientForRetry(retryCount, wait,WAIT_TIME_MILLI_SECS,0);
    }

    /**
     * Same flow as the low-level variant: wrap a new builder in a high-level client when waiting,
     * otherwise return the shared one, with the same retry and fallback counts.
     */
    private static RestHighLevelClient getRestHighLevelClientForRetry(int retryCount, boolean wait, int waitTime, int retriedCount) {
        try {
            RestHighLevelClient restHighLevelClient = null;
            if (wait) {
                try {
                    Thread.sleep(waitTime);
                } catch (Exception e) {
                }
                // retryCount 2 gives (60 + 120) * 1000 = 180000 ms.
                int timeoutInMilliSec = (TIMEOUT_SECS + (retryCount * TIMEOUT_SECS)) * 1000;
                checkForElasticsearchLock();
                RestClientBuilder restClientBuilder = RestClient.builder(new HttpHost(hostName, GeneralUtil.isRMPIntegratedToADMP()?getESPortForADMPIntegration() : esHttpPort,"https"))
                        .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                            @Override
                            public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder builder) {
                                return builder.setConnectTimeout(timeoutInMilliSec).setSocketTimeout(timeoutInMilliSec);
                            }
                        })
                        .setHttpClientConfigCallback(httpClientBuilder -> {
                            return httpClientBuilder.setSSLContext(getSSLContext()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
                        })
                        .setMaxRetryTimeoutMillis(timeoutInMilliSec);
                restHighLevelClient = new RestHighLevelClient(restClientBuilder);
                return restHighLevelClient;
            } else {
                return getRestHighLevelClient();
            }
        } catch (Exception e1) {
            if(retriedCount < RETRY_COUNT ){
                LOGGER.severe("Retrying to get RestHighLevelClientForRetry");
                return getRestHighLevelClientForRetry(retryCount, true,WAIT_TIME_MILLI_SECS, retriedCount+1);
            }
            try {
                Thread.sleep(waitTime);
            } catch (Exception e) {
            }
            LOGGER.severe("Unable to get RestHighLevelClientForRetry. Returning restHighLevelClient.");
            return getRestHighLevelClient();
        }
    }

    /**
     * Rebuilds only when nothing is cached or a larger timeout is requested, so smaller requests
     * reuse the larger client. Calls of 600, then 300, then 900 build at 600, reuse it, then
     * rebuild at 900. Integrated mode passes whole minutes by integer division: 300 gives 5, 90
     * gives 1. On a reflection failure the old cached client stays.
     */
    public static RestHighLevelClient getRestHighLevelClientUsingTimeout(int timeoutInSeconds, boolean wait) {
        if(restHighLevelClientWithHighTimeOut == null || highTimeOutSecs < timeoutInSeconds){
            highTimeOutSecs = timeoutInSeconds;
            if(GeneralUtil.isRMPIntegratedToADMP()){
                 try{
                     Integer timeout=highTimeOutSecs/60;
                     restHighLevelClientWithHighTimeOut = (RestHighLevelClient) Reflector.getHighLevelRestClientForRetryMethod.invoke(null,timeout);
                 }catch(Exception e){
                     e.printStackTrace();
                    }
            }
            else{
            restHighLevelClientWithHighTimeOut = getRestHighLevelClientUsingTimeout(wait, 0);
            }
        }
        return restHighLevelClientWithHighTimeOut;
    }

    /**
     * Builds a client with highTimeOutSecs for connect, socket and max retry timeouts, no
     * connection-request limit and the relaunching failure listener, and caches it. After
     * RETRY_COUNT failed retries, each after a 10 s pause, the shared high-level client is
     * returned, and the caller then caches that instead.
     */
    private static RestHighLevelClient getRestHighLevelClientUsingTimeout(boolean wait, int retriedCount) {
        try {
            if (wait) {
                try {
                    Thread.sleep(WAIT_TIME_MILLI_SECS);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            checkForElasticsearchLock();
            final RestClientBuilder restClientBuilder = RestClient.builder(new HttpHost(hostName, esHttpPort,"https"))
                    .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                        @Override
                        public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder builder) {
                            return builder.setConnectTimeout(highTimeOutSecs * 1000).setConnectionRequestTimeout(0).setSocketTimeout(highTimeOutSecs * 1000);
                        }
                    })
                    .setHttpClientConfigCallback(httpClientBuilder -> {
                            return httpClientBuilder.setSSLContext(getSSLContext()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
                    })
                    .setMaxRetryTimeoutMillis(highTimeOutSecs * 1000).setFailureListener(new ElasticsearchFailureListener());
            final RestHighLevelClient restHighLevelClient = new RestHighLevelClient(restClientBuilder);
            restHighLevelClientWithHighTimeOut = restHighLevelClient;
            LOGGER.info("restHighLevelClientWithHighTimeOut initialized with timeout " + highTimeOutSecs + " seconds");
            return restHighLevelClient;
        } catch (Exception e) {
            if (retriedCount < RETRY_COUNT) {
                LOGGER.severe("Retrying to get restHighLevelClientWithHighTimeOut");
                retriedCount++;
                return getRestHighLevelClientUsingTimeout(true, retriedCount);
            }
            LOGGER.severe("Unable to get restHighLevelClientWithHighTimeOut. Returning restHighLevelClient.");
            return getRestHighLevelClient();
        }
    }

    /**
     * Same guard as the RestClient overload: the shared high-level instance is never closed here.
     */
    public static void closeClient(RestHighLevelClient restHighLevelClient){
        LOGGER.info("closeHighLevelClient call");
        if(restHighLevelClient == ESUtil.restHighLevelClient){
            LOGGER.info("closeHighLevelClient call ignored");
            return;
        }
        try{
            restHighLevelClient.close();
            LOGGER.info("restHighLevelClient closed");
        }
        catch(Exception ex){
            LOGGER.severe("Exception in closeHighLevelClient : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Set at class load, so the I/O reactor handler cannot rebuild clients until ten minutes after
     * class load or after the last initializeRestClients.
     */
    private static long lastInitializedTime = System.currentTimeMillis();

    /**
     * Separate from ELASTICSEARCH_LOCK; only serializes rebuilds started by
     * handleIOReactorStoppedException.
     */
    private static final Object LOCK = new Object();

    /**
     * Returns true for any exception whose message reports a stopped I/O reactor, whether or not a
     * rebuild happens. The clients are rebuilt only when more than 600000 ms have passed since the
     * last initialization.
     */
    public static boolean handleIOReactorStoppedException(Throwable exception) {
        if (exception != null && (exception.getMessage() != null && exception.getMessage().contains("I/O reactor status: STOPPED"))) {
            synchronized (LOCK) {
                if (System.currentTimeMillis() - lastInitializedTime > (10 * 60 * 1000)) {
                    initializeRestClients();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A stopped reactor is reported as not retryable after a possible rebuild; other exceptions go
     * to the cause-chain walk. Any exception raised while checking, such as a null message, yields
     * false.
     */
    public static boolean isRetryableException(Throwable exception) {
        try {
            if (handleIOReactorStoppedException(exception)) {
                return false;
            }
            return isRetryableException(exception, 0);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Inspects the exception and at most three nested causes (levels 0 to 3). The "no such index"
     * check runs first, so a message holding both that reason and "timeout" is not retryable. A
     * message mentioning timeout or Timeout at any inspected level is retryable.
     */
    private static boolean isRetryableException(Throwable exception, int level) {
        if (level > 3) {
            return false;
        }
        if (exception.getMessage().contains("\"reason\":\"no such index\"")) {
            return false;
        }
        if (exception.getMessage().contains("timeout") || exception.getMessage().contains("Timeout")) {
            return true;
        }
        if (exception.getCause() != null) {
            return isRetryableException(exception.getCause(), level + 1);
        }
        return false;
    }

    /**
     * returns whether the operation has to be aborted or not
     */
    public static boolean checkHealthAndStopRetrying(boolean retryHealthCheck, String... indices) {
        // Integrated mode aborts until framework recovery is done, and also aborts if that check
        // throws.
        if(GeneralUtil.isRMPIntegratedToADMP()){
           try{
               return !ESRecoveryHandler.isESRecoveryDone();
            }catch(Exception excep){
               LOGGER.severe("Exception in ESUtil.checkHealthAndStopRetrying: " +  LogWriter.getStackTrace(excep));
               return  true;
            }
        }
        // Standalone mode aborts only when the chosen health check returns 0; the indices are
        // passed through unchanged.
        int healthResponse = retryHealthCheck? ESIndexer.checkIndicesHealthWithRetry(indices): ESIndexer.checkIndicesHealth(indices);
        if (healthResponse == 0) {
            return true;
        }
        return false;
    }

    public static boolean spaceCheck(){
        try {
            // Compares free bytes on the working directory's partition with esWatermarkLow given
            // in GB; a value of 10 means 10737418240 bytes.
            if (new File("./").getFreeSpace() < ESConstants.esWatermarkLow * 1024L * 1024L * 1024L) {  //low watermark in Bytes
                return true;
            } else {
                // With enough space, the read_only_allow_delete block is cleared on every index
                // ("*") and false is returned; an exception also gives false.
                ESIndexer.updateSettingsWithRetry("*", new JSONObject().put("index.blocks.read_only_allow_delete", "false"));
            }
        } catch(Exception e){
            LOGGER.severe("Exception in ESUtil.spaceCheck: " +  LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * Clears the same block only on the indices held by the given repository's node; failures are
     * only logged.
     */
    public static void revertReadOnlyDelete(Long repositoryId){
        try {
            ESIndexer.updateSettingsWithRetry(
                    ESNodeDetails.getIndicesInNode(repositoryId),
                    new JSONObject().put("index.blocks.read_only_allow_delete", "false")
            );
        } catch (Exception ex){
            LOGGER.severe("Exception in ESUtil.revertReadOnlyDelete: " + LogWriter.getStackTrace(ex));
        }
    }

    public static boolean checkForIPChange() {
        try {
            if (hostName.equalsIgnoreCase(getlocalHostAddress()) || hostName.equalsIgnoreCase("127.0.0.1") || hostName.equalsIgnoreCase("localhost")) {
                return false;
            } else {
                LOGGER.info("IP used for elasticsearch and current IP are different");
                return true;
            }
        }
        catch (Exception e) {
            LOGGER.severe("Couldn't get the IP used for elasticserch");
            return false;
        }
    }

    public static int getlocalhostHttpPort()
       { return esHttpPort;}
    
    public static int getlocalhostTcpPort()
       { return esTcpPort;}
    
    /**
     * Attached to the shared clients and the high-timeout client. On a node failure it relaunches
     * the local process under ELASTICSEARCH_LOCK, so it waits for any running startElasticsearch.
     * It skips the storage, backup and archive steps and the startCluster call that
     * startElasticsearch performs.
     */
    private static class ElasticsearchFailureListener extends RestClient.FailureListener {

        @Override
        public void onFailure(Node node) {
            synchronized (ESUtil.ELASTICSEARCH_LOCK) {
                LOGGER.severe( "API called: ElasticsearchFailureListener.onFailure");
                // Returns without action while a start is flagged or when the cluster still
                // answers a ping.
                if (STARTING_ELASTICSEARCH.get() || isElasticsearchStarted()) {
                    return;
                }
                // A changed IP leads to a mail instead of a relaunch.
                if( checkForIPChange() ) {
                    ESUtil.sendNotification();
                    return;
                }
                LOGGER.info("Restarting Elasticsearch...");
                final Integer prevTcpPort = Integer.parseInt(ESFileUtil.readConfFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", "tcp.port"));
                final String prevHostName = ESFileUtil.readConfFile( RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", "network.host");
                if (isElasticsearchStarted(esHttpPort)) {
                    LOGGER.info("Elasticsearch already running at http port: " + esHttpPort);
                    initializeRestClients();
                    STARTING_ELASTICSEARCH.set(false);
                    ELASTICSEARCH_LOCK.notifyAll();
                    return;
                }
                if (!checkElasticsearchSetup()) {
                    initializeRestClients();
                    STARTING_ELASTICSEARCH.set(false);
                    ELASTICSEARCH_LOCK.notifyAll();
                    return;
                }
                // Set while relaunching; getters reach checkForElasticsearchLock only after this
                // block releases the monitor.
                STARTING_ELASTICSEARCH.set(true);
                File pluginsDir = new File(RmpPaths.ES_PATH + File.separator + "plugins");
                if (!pluginsDir.exists()){
                    pluginsDir.mkdir();
                }
                LOGGER.info("Starting Elasticsearch...");
                ArrayList<String> arguments = new ArrayList<>();
                arguments.add("-Enode.name=" + ESConstants.LOCALHOST_NODE_NAME);
                arguments.add("-pelasticsearch-pid.txt");
                execute(RmpPaths.ES_BIN, "elasticsearch.bat", arguments, false);
                // Unlike startElasticsearch, nothing is called on the cluster when host and port
                // are unchanged; any change calls restartCluster(true).
                if (!hostName.equals(prevHostName) || !prevTcpPort.equals(esTcpPort)) {
                    ESClusterActions.restartCluster(true);
                }
                waitForElasticsearchToGetStartedInternal();
                initializeRestClients();
                STARTING_ELASTICSEARCH.set(false);
                ELASTICSEARCH_LOCK.notifyAll();
            }
        }
    }

    /**
     * Sends the IP-change kind of notification.
     */
    public static void sendNotification(){
        sendNotification(false);
    }

    /**
     * Standalone mode only. Each kind is sent while its flag is false, and the flag is set before
     * MailAction.sendMail runs, so a failed send is not retried by later calls.
     */
    public static void sendNotification(boolean esnotConnected) {
        if(!GeneralUtil.isRMPIntegratedToADMP()) {
            // && binds tighter than ||, so this reads (not connected and status not yet notified)
            // or (IP change and IP change not yet notified).
            if( esnotConnected && !notifiedForStatus.get() || !esnotConnected && !notifiedForIPChange.get()) {
                try {
                    LOGGER.severe("Sending  notifications ");
                    String subjectString = GeneralUtil.isRMPIntegratedToADMP() ? "rmp.admin.dm.INTEGMAILNODEDOWNSUBJECT" : "rmp.admin.repo.MAILESNODEDOWNSUBJECT";
                    RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(null)));
                    JSONObject mailprops = new JSONObject();
                    mailprops.put("SUBJECT", resBundle.getString(subjectString));
                    if (esnotConnected) {
                        ESClusterHealthCheck.setESNotification("ES_NOT_CONNECTED");
                        mailprops.put("MESSAGE",resBundle.getString("ads.notification_center.elasticsearch_not_connected"));
                        notifiedForStatus.set(true);
                    } else {
                        ESClusterHealthCheck.setESNotification("ES_IP_CHANGED");
                        mailprops.put("MESSAGE", resBundle.getString("ads.notification_center.elasticsearch_ip_changed"));
                        notifiedForIPChange.set(true);
                    }
                    MailAction.sendMail(mailprops);
                } catch (Exception e2) {
                    LOGGER.severe("Failed to send notification " + e2.getMessage());
                }
            } else{
                LOGGER.severe("Already notified");
            }
        } else {
            LOGGER.info("Skipping ES mail notification for Integrated products");
        }
    }

    /**
     * Integrated mode gives false. With no recorded start time it gives true, and more than 300000
     * ms after the start it gives false. Otherwise the repository's first node row is refreshed,
     * and true means its status is one of the stopping, waiting, starting or stopped messages.
     */
    public static boolean isNodeStartingDuringProductStartup(Long repositoryId) {
        if(GeneralUtil.isRMPIntegratedToADMP()){
            return false;
        }
        try {
            if(getEsStartedTime() == null){
                return true;
            }
            else if( System.currentTimeMillis()- getEsStartedTime() > 300000L) {
                return false;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESNodesDetails"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "STATUS_MSG"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "HOST_NAME"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "NODE_NAME"));
            query.setCriteria(new Criteria(Column.getColumn("RMPESNodesDetails", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
            Row row =  dataObject.getFirstRow("RMPESNodesDetails");
            // A missing row or a null column makes this throw; the catch below then returns false.
            JSONObject repoDetails = new JSONObject().put("NODE_NAME", row.get("NODE_NAME").toString()).put("HOST_NAME", row.get("HOST_NAME").toString()).put("REPOSITORY_ID", repositoryId);
            JSONArray repoStats = ESClusterDetails.refreshNode(repoDetails,false);
            // An empty refresh result counts as not starting.
            if(repoStats.length() > 0) {
                String statusMessage = repoStats.getJSONObject(0).getString("STATUS_MSG");
                if(statusMessage.equalsIgnoreCase("rmp.admin.dm.stoping_esservice") ||
                        statusMessage.equalsIgnoreCase("rmp.admin.dm.waiting_fornode_tostop") ||
                        statusMessage.equalsIgnoreCase("rmp.admin.dm.starting_esservice") ||
                        statusMessage.equalsIgnoreCase("rmp.admin.dm.waiting_fornode_tobelive") ||
                        statusMessage.equalsIgnoreCase("rmp.admin.dm.node_stopped")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LOGGER.severe("Exception in RepositoryMapper.isNodeStartingDuringProductStartup: " + LogWriter.getStackTrace(e));
            return false;
        }
    }
}
