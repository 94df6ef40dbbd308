/*
 * Holds the settings of one search node and moves them between the RMPStorageRepository and
 * RMPESNodesDetails tables, the remote host and the node's config files. The settings are its
 * host, service directory, credentials, TCP port, heap size and data paths. Instances come from
 * the constructors or from getLocalNodeProperties and getNodeProperties, which read one joined
 * repository and node row. addToDatabase creates the repository and node rows and registers the
 * data paths; the updateDB family and the update*InDB methods then patch rows keyed by node name,
 * repository id or repository name. checkTCPport, checkFreeSpace and checkRAM probe the remote
 * host before install. Many methods catch their own exceptions and report failure as false, null
 * or a JSON status instead of throwing.
 */
package com.calvodex.rmp.es.node;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.psexecutil.PSExecHandler;
import com.calvodex.rmp.util.psexecutil.PSExecResponse;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldMayBeFinal")
public class NodeConfiguration {

    /**
     * Static logger shared by every instance. isHostReachable logs through a separate logger named
     * after the class, and several catch blocks also print stack traces to standard error.
     */
    private static Logger logger = LogWriter.elasticsearch;

    /**
     * The empty-string defaults let getDomainUserName and the isEmpty checks in
     * getChangedProperties run when an instance came from a constructor that leaves these fields
     * unset.
     */
    private String userName = "", password = "", domain = "", directory = "";
    /**
     * Read only by getChangedProperties, where any non-null value counts as changed. Because it
     * starts as an empty object, dataPathsChanged is true unless setDataPaths(null) was called.
     */
    private JSONObject dataPaths = new JSONObject();
    private String hostName = "";
    private String operatingSystem = "";
    /**
     * Role flags have getters only in this class. addToDatabase writes ISMASTER false whatever
     * isMaster holds.
     */
    private Boolean isMaster = false;
    private Boolean isData = true;
    private Boolean isIngest = false;
    private Boolean requireJre = false;
    private String javaHome = "";
    private String tcpport = "";
    private String nodeName = "";
    private String repositoryName = "";
    private String component = "";
    /**
     * checkRAM multiplies this by 1024 three times before comparing it with half of the parsed
     * machine memory. checkRAM also resets it to 1 when the memory text is empty or not in MB.
     */
    private Float heapSize = 0F;
    /**
     * Set only by the four-argument constructor and by the setters below.
     */
    private String changeNode = "";
    private Long changeRepositoryId = 0L;
    /**
     * Key of the RMPStorageRepository row and the criteria for the usage, path, delete and
     * soft-delete methods. It must be set before those run, either by a load method, by
     * addToDatabase or by setRepositoryId.
     */
    private Long repositoryId = 0L;
    /**
     * UNIQUE_ID of the RMPESNodesDetails row. addDataPath writes it as NODE_ID, so it must be set
     * before that call, as addToDatabase does.
     */
    private Long nodeId = 0L;
    /**
     * The default is already wrapped in double quotes, the same form setConfigDataPath(ArrayList)
     * gives each entry, so getConfigDataPath returns quoted text in both cases.
     */
    private String esdataPath = "\"./../esdata\"";

    /**
     * Identifies an existing node for updates keyed by nodeName or repositoryId. Every other field
     * keeps its default, so the credential fields stay empty.
     */
    public NodeConfiguration(String nodeName, String hostName, Long repositoryId) {
        this.nodeName = nodeName;
        this.hostName = hostName;
        this.repositoryId = repositoryId;
    }

    /**
     * Carries both the current and the target node and repository. hostName stays empty here.
     */
    public NodeConfiguration(String nodeName, String changeNode, Long repositoryId, Long changeRepositoryId) {
        this.nodeName = nodeName;
        this.changeNode = changeNode;
        this.repositoryId = repositoryId;
        this.changeRepositoryId = changeRepositoryId;
    }

    /**
     * Used for new nodes and by both load methods. nodeName is derived rather than passed in: a
     * host that resolves to this machine gets ESConstants.LOCALHOST_NODE_NAME, and any other host
     * gets "RMP-" plus the host, so "srv01" gives "RMP-srv01". javaHome is not set here.
     */
    public NodeConfiguration(String hostName, String repositoryName, String userName, String password, String operatingSystem, String domain, String directory, String tcpport, Float heapSize) {
        this.repositoryName = repositoryName;
        this.userName = userName;
        this.hostName = hostName;
        this.password = password;
        this.operatingSystem = operatingSystem;
        this.domain = domain;
        this.directory = directory;
        this.tcpport = tcpport;
        // Must come after the hostName assignment, because isLocalhost resolves gethostName().
        if (isLocalhost()) {
            nodeName = ESConstants.LOCALHOST_NODE_NAME;
        } else {
            nodeName = "RMP-" + hostName;
        }
        this.heapSize = heapSize;
    }

//checks whether the configured host resolves to this machine
    public boolean isLocalhost() {
        // A failed lookup only prints its stack trace and leaves address null. The equals call
        // below then throws, the catch logs it, and the loopback loop finds no match, so an
        // unresolvable host returns false.
        InetAddress address = null;
        try {
            address = InetAddress.getByName(gethostName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        InetAddress addr;
        try {
            addr = InetAddress.getLocalHost();
            if (address.equals(addr)) {
                return true;
            }
        } catch (Exception e) {
            logger.info("error getting ip of localhost " + e.getLocalizedMessage());
        }

        //fall back to comparing against the loopback addresses
        try {
            // getAllByName on a literal address returns that one address without a name lookup.
            // This branch therefore matches only a host that resolves to 127.0.0.1.
            InetAddress[] addrs = InetAddress.getAllByName("127.0.0.1");
            for (InetAddress addr1 : addrs) {
                if (addr1.equals(address)) {
                    return true;
                }
            }
            return false;
        } catch (Exception exp) {
            logger.info("error getting ip of localhost " + exp.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Returns 0 for a reply and 1 otherwise, in the style of an exit code. Null, blank and
     * "-"-prefixed names are refused before running, so ping cannot read them as options. The
     * command is passed as an array, so no shell parses the host. "-n 1" asks the Windows ping for
     * a single echo request.
     */
    public static int ping(String machine) {
        Runtime runtime = Runtime.getRuntime();
        if (machine == null || machine.trim().isEmpty() || machine.trim().startsWith("-")) {
            return 1;
        }
        String[] pingCmd = {"ping", "-n", "1", machine.trim()};
        try {
            Process process = runtime.exec(pingCmd);
            process.waitFor();
            InputStream input = process.getInputStream();
            // One read of at most 65535 bytes, taken only if output is already available once the
            // process has exited. The unused tail stays zero bytes, which trim strips from the end
            // of the converted text.
            byte[] byteVal = new byte[0xFFFF];
            if (input.available() > 0) {
                input.read(byteVal);
            }
            input.close();
            String result = new String(byteVal).toLowerCase().trim();
            // A reply from a live host carries a TTL field, so a lower-cased line like "reply from
            // ...: bytes=32 time<1ms ttl=128" gives 0, while a timeout message without "ttl" gives
            // 1.
            if (result.indexOf("ttl") == -1) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Loads the first non-deleted LOCAL repository joined to its node row, or returns null when
     * none matches or the read throws. Unlike getNodeProperties it sets neither nodeId nor the
     * config data path.
     */
    public static NodeConfiguration getLocalNodeProperties() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            Join join = new Join("RMPStorageRepository", "RMPESNodesDetails", new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_USERNAME"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_PASSWORD"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "DIRECTORY"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "HOST_NAME"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "OS"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "TCP_PORT"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "JVM_HEAP_SIZE"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "STATUS"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "STATUS_MSG"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));
            // Ascending sort on REPOSITORY_ID, so row 0 is the matching repository with the lowest
            // id.
            query.addSortColumn(new SortColumn("RMPStorageRepository", "REPOSITORY_ID", true));
            Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"), RepositoryConstants.RepositoryTypes.LOCAL.repositoryType, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL));
            query.setCriteria(crit);
            query.setRange(new Range(1, -1));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            if (model.getRowCount() != 0) {
                boolean isLocal = ((Integer) model.getValueAt(0, 13)) == RepositoryConstants.RepositoryTypes.LOCAL.repositoryType;
                // Model columns are read by position in the order of the addSelectColumn calls.
                // The constructor receives host (5), repository name (1), user (2), password (3),
                // OS (6), domain (7), directory (4), port (8) and heap (9), and nodeName is
                // re-derived from the host rather than read.
                NodeConfiguration prop = new NodeConfiguration(model.getValueAt(0, 5).toString(), model.getValueAt(0, 1).toString(),
                        model.getValueAt(0, 2).toString(), model.getValueAt(0, 3).toString(),
                        model.getValueAt(0, 6).toString(), model.getValueAt(0, 7).toString(),
                        isLocal ? (new File(model.getValueAt(0, 4).toString())).getCanonicalPath() : model.getValueAt(0, 4).toString(), model.getValueAt(0, 8).toString(), (Float) model.getValueAt(0, 9));
                prop.setRepositoryId((Long) model.getValueAt(0, 0));
                // These casts expect STATUS as an Integer and JVM_HEAP_SIZE as a Float. Any other
                // type throws ClassCastException, which the catch turns into a null result.
                prop.setStatus((int) model.getValueAt(0, 10));
                prop.setStatusMsg(model.getValueAt(0, 11).toString());
                return prop;
            } else {
                logger.info("Exception while Getting values from database. No entry for  with Hostname=");
            }
        } catch (Exception e) {
            logger.severe("Exception while Getting values from database. No entry with Hostname=");

        }
        return null;
    }

    /**
     * Runs the same joined query as getLocalNodeProperties, but filters on exact HOST_NAME instead
     * of repository type. It adds UNIQUE_ID as column 14 so the node id and data paths can be
     * filled in. With several non-deleted matches, the lowest REPOSITORY_ID wins.
     */
    public static NodeConfiguration getNodeProperties(String hostName) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            Join join = new Join("RMPStorageRepository", "RMPESNodesDetails", new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_USERNAME"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_PASSWORD"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "DIRECTORY"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "HOST_NAME"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "OS"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "TCP_PORT"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "JVM_HEAP_SIZE"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "STATUS"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "STATUS_MSG"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "UNIQUE_ID"));
            query.addSortColumn(new SortColumn("RMPStorageRepository", "REPOSITORY_ID", true));
            Criteria crit = new Criteria(Column.getColumn("RMPESNodesDetails", "HOST_NAME"), hostName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL));
            query.setCriteria(crit);
            query.setRange(new Range(1, -1));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            if (model.getRowCount() != 0) {
                boolean isLocal = ((Integer) model.getValueAt(0, 13)) == RepositoryConstants.RepositoryTypes.LOCAL.repositoryType;
                NodeConfiguration prop = new NodeConfiguration(model.getValueAt(0, 5).toString(), model.getValueAt(0, 1).toString(),
                        model.getValueAt(0, 2).toString(), model.getValueAt(0, 3).toString(),
                        model.getValueAt(0, 6).toString(), model.getValueAt(0, 7).toString(),
                        isLocal ? (new File(model.getValueAt(0, 4).toString())).getCanonicalPath() : model.getValueAt(0, 4).toString(), model.getValueAt(0, 8).toString(), (Float) model.getValueAt(0, 9));
                prop.setRepositoryId((Long) model.getValueAt(0, 0));
                prop.setNodeId((Long) model.getValueAt(0, 14));
                // Must follow setRepositoryId on the line above, because the data paths are
                // fetched by repository id. The returned list is then turned into the quoted array
                // form by setConfigDataPath(ArrayList).
                prop.setConfigDataPath(OnPremStorageUtil.getDataPaths(prop.getRepositoryId()));
                prop.setStatus((int) model.getValueAt(0, 10));
                prop.setStatusMsg(model.getValueAt(0, 11).toString());
                return prop;
            } else {
                logger.info("Exception while Getting values from database. No entry for  with Hostname=" + hostName + " which is not master eligible");
            }
        } catch (Exception e) {
            logger.severe("Exception while Getting values from database. No entry with Hostname=" + hostName + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Writes value into column on every RMPESNodesDetails row whose NODE_NAME is not the empty
     * string. Returns false after logging if the update throws.
     */
    public static Boolean updateAllNodes(String column, String value) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPESNodesDetails");
            updateQuery.setCriteria(new Criteria(Column.getColumn("RMPESNodesDetails", "NODE_NAME"), "", QueryConstants.NOT_EQUAL));
            updateQuery.setUpdateColumn(column, value);
            CommonUtil.getPersistence().update(updateQuery);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while updating the STATUS in database" + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * Public entry that matches on NODE_NAME and delegates to the private four-argument overload.
     */
    public static Boolean updateDB(String nodeName, String column, Object value) {
        return updateDB("NODE_NAME", nodeName, column, value);
    }

    /**
     * Runs two separate updates, STATUS first. Because && short-circuits, STATUS_MSG is written
     * only when the STATUS update returned true; if the second update fails, the row keeps the new
     * status with the old message.
     */
    public Boolean updateStatus(int status, String statusMsg) {
        return updateDB(nodeName, "STATUS", status) && updateDB(nodeName, "STATUS_MSG", statusMsg);
    }

    /**
     * Each fixed-status variant from here on follows the same two-step order: failed writes 0,
     * success 1, running -1 and warning 2.
     */
    public Boolean updateFailedStatus(String statusMsg) {
        return updateDB(nodeName, "STATUS", 0) && updateDB(nodeName, "STATUS_MSG", statusMsg);
    }

    public Boolean updateSuccessStatus(String statusMsg) {
        return updateDB(nodeName, "STATUS", 1) && updateDB(nodeName, "STATUS_MSG", statusMsg);
    }

    public Boolean updateRunningStatus(String statusMsg) {
        return updateDB(nodeName, "STATUS", -1) && updateDB(nodeName, "STATUS_MSG", statusMsg);
    }

    public Boolean updateWarningStatus(String statusMsg) {
        return updateDB(nodeName, "STATUS", 2) && updateDB(nodeName, "STATUS_MSG", statusMsg);
    }

    /**
     * Instance shorthand that updates one column of this node's own row, matched by nodeName.
     */
    public Boolean updateDB(String coloumn, Object value) {
        return updateDB(nodeName, coloumn, value);
    }

    /**
     * Fixes the table to RMPESNodesDetails and leaves the match column to the caller.
     */
    private static Boolean updateDB(String columnName, String coloumnValue, String columnToUpdate, Object valueToUpdate) {
        return updateDB("RMPESNodesDetails", columnName, coloumnValue, columnToUpdate, valueToUpdate);
    }

    /**
     * Matches with equality on columnName = columnValue, so every matching row gets valueToUpdate.
     * Returns true once DBUtil.executeUpdate returns, and false after logging if it throws.
     */
    public static Boolean updateDB(String tableName, String columnName, String columnValue, String columnToUpdate, Object valueToUpdate) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), columnValue, QueryConstants.EQUAL);
            DBUtil.executeUpdate(tableName, columnToUpdate, valueToUpdate, criteria);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while updating the STATUS in database" + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * Takes the status as a String, while updateStatus passes an int; either value goes to DBUtil
     * unchanged.
     */
    public static Boolean updateStatusByNodename(String nodeName, String status) {
        return updateDB("NODE_NAME", nodeName, "STATUS", status);
    }

    public static Boolean updateColoumnByNodeName(String nodeName, String coloumnName, String value) {
        return updateDB("NODE_NAME", nodeName, coloumnName, value);
    }

/*
test the ESNode if its reachable or not
 */
    public Boolean isHostReachable() {
        // Tries InetAddress.isReachable first with a 10,000 ms timeout, then falls back to ping.
        // isReachable uses ICMP only with enough privileges and otherwise tries a TCP echo
        // connection. Status follows ping's convention of 0 for reachable. Resolution and I/O
        // errors are logged and end in false.
        try {
            InetAddress inet = InetAddress.getByName(hostName);
            int status = inet.isReachable(10000) ? 0 : 1;
            if (status == 1) {
                status = ping(hostName);
            }
            return status == 0;
        } catch (UnknownHostException ex) {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Skips the insert and sets isDuplicate when the cluster reports a live node with this name,
     * or when a non-deleted row exists for the same host and domain. Otherwise it creates a backup
     * repository for the esdata folder and inserts the node row. It then stores the new ids on
     * this object, adds the service data path and registers the repository. Status stays false if
     * no repositoryid comes back or if anything throws.
     */
    public JSONObject addToDatabase() {
        JSONObject dbStatus = new JSONObject();
        try {
            logger.info("Adding Node in EsnodeDetailsTable");
            dbStatus.put("Status", false);
            JSONObject nodeDetails = ESNodeDetails.getLiveNodeDetails(getNodeName());
            if (!nodeDetails.has(getNodeName()) && this.checkForDuplicateInstallation()) {
                Long repositoryId;
                // A separator is added only when the directory does not already end in a
                // backslash, so "D:\RMP\" gives "D:\RMP\esdata". An empty directory gives
                // lastIndexOf -1 and length minus one -1, so the result is plain "esdata".
                String dataPath = getDirectory() + (getDirectory().lastIndexOf("\\") == getDirectory().length() - 1 ? "esdata" : File.separator + "esdata");
                JSONObject status = VMRepositoryServer.createBackupRepository(getRepositoryName(), dataPath, getUserName(), getPassword(), "0 GB", "0 GB", 0L, false, true);
                // The new id arrives under "repositoryid"; without it nothing is inserted and
                // Status stays false.
                if (status.has("repositoryid")) {
                    repositoryId = Long.parseLong(status.get("repositoryid").toString());
                    DataObject dObj = new WritableDataObject();
                    Row newRow = new Row("RMPESNodesDetails");
                    newRow.set("REPOSITORY_ID", repositoryId);
                    newRow.set("HOST_NAME", gethostName());
                    newRow.set("DOMAIN_NAME", getDomain());
                    newRow.set("DIRECTORY", getDirectory());
                    newRow.set("OS", getOS());
                    // IP is filled with the host name as entered, not a resolved address.
                    newRow.set("IP", gethostName());

                    // -1 is the code updateRunningStatus writes, so a new node starts as running
                    // with the loading message key.
                    newRow.set("STATUS", -1);
                    newRow.set("STATUS_MSG", "rmp.admin.dm.loading_initiated");
                    newRow.set("TCP_PORT", getTcpPort());
                    newRow.set("JVM_HEAP_SIZE", getHeapSize());
                    newRow.set("NODE_NAME", getNodeName());

                    newRow.set("ISMASTER", false);
                    newRow.set("NOTIFIED_FOR_STATUS", false);
                    newRow.set("NOTIFIED_FOR_STORAGE", false);

                    dObj.addRow(newRow);
                    CommonUtil.getPersistence().add(dObj);
                    this.setRepositoryId(repositoryId);
                    // UNIQUE_ID is read back from the row after add, relying on persistence to
                    // fill generated values into the added row. nodeId must be set here before
                    // addDataPath, which stores it as NODE_ID.
                    this.setNodeId((Long) newRow.get("UNIQUE_ID"));

                    // The service path is registered as SHARED, so its config.xml LOCATION is
                    // formatted as a share on this host.
                    addDataPath(RepositoryConstants.RepositoryTypes.SHARED.repositoryType, true, dataPath);
                    RepositoryCollectionManager.getCollectionManager().registerRepository(repositoryId);
                    dbStatus.put("Status", true);
                }
            } else {
                dbStatus.put("isDuplicate", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while updating the values in database" + LogWriter.getStackTrace(e));
        }
        return dbStatus;
    }

    /**
     * For each path, builds an RMPESDataPaths row with zero usage and "Connected" status and
     * writes a matching config.xml entry at once. The rows are stored together in one add after
     * the loop, so if that add throws, the config.xml entries for earlier paths are already
     * written. Exceptions are only logged.
     */
    @SuppressWarnings("unchecked")
    public void addDataPath(int repositoryType, boolean isServicePath, String... newPaths) {
        try {
            DataObject pathDObj = new WritableDataObject();
            for (int i = 0; i < newPaths.length; i++) {
                String dataPath = newPaths[i];
                Row pathRow = new Row("RMPESDataPaths");
                pathRow.set("NODE_ID", this.getNodeId());
                pathRow.set("CAPACITY", "0 GB");
                pathRow.set("FREE_SPACE", "0 GB");
                pathRow.set("USAGE", 0);
                pathRow.set("IS_SERVICE_PATH", isServicePath);
                pathRow.set("DATA_PATH", dataPath);
                pathRow.set("STATUS", "Connected");
                // generateValues fills PATH_ID before the row is stored, because the config entry
                // below needs that id.
                DataAccess.generateValues(pathRow);
                pathDObj.addRow(pathRow);

                //Registering the path in config.xml
                JSONObject xmlAttributes = new JSONObject();
                xmlAttributes.put("ID", this.getRepositoryId());
                xmlAttributes.put("META_ID", this.getRepositoryId());
                xmlAttributes.put("PATH_ID", pathRow.get("PATH_ID"));
                xmlAttributes.put("TYPE", repositoryType);
                // Only SHARED paths are formatted with this host's name; every other type passes
                // null.
                xmlAttributes.put("LOCATION", RepositoryUtil.formatCanonicalToShared(dataPath, repositoryType == RepositoryConstants.RepositoryTypes.SHARED.repositoryType ? this.gethostName() : null));
                xmlAttributes.put("ACTIVE", true);
                RepositoryUtil.addConfigXML(xmlAttributes);
            }
            CommonUtil.getPersistence().add(pathDObj);
        } catch (Exception ex) {
            logger.severe("Exception in NodeConfiguration.addDataPath()" + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * editPaths maps each PATH_ID, as a string key, to an object holding DATA_PATH and an optional
     * REFERENCE_REPO_ID. For example, {"12": {"DATA_PATH": "E:\data", "REFERENCE_REPO_ID": 5}}
     * sets path 12's DATA_PATH and moves it to repository 5. A missing or zero REFERENCE_REPO_ID
     * leaves REPOSITORY_ID as it was.
     */
    @SuppressWarnings("unchecked")
    public void updateDataPath(int repositoryType, JSONObject editPaths) {
        try {
            Iterator pathIds = editPaths.keys();
            while (pathIds.hasNext()) {
                // Each key becomes its own update. A non-numeric key throws NumberFormatException,
                // which ends the loop through the catch and leaves earlier updates applied.
                Long pathId = Long.parseLong(pathIds.next().toString());
                JSONObject editPathInfo = editPaths.getJSONObject(pathId.toString());
                String dataPath = editPathInfo.getString("DATA_PATH");
                Long referenceRepoId = editPathInfo.optLong("REFERENCE_REPO_ID", 0L);

                UpdateQuery query = new UpdateQueryImpl("RMPESDataPaths");
                query.setCriteria(new Criteria(Column.getColumn("RMPESDataPaths", "PATH_ID"), pathId, QueryConstants.EQUAL));
                query.setUpdateColumn("DATA_PATH", dataPath);
                if (!referenceRepoId.equals(0L)) {
                    query.setUpdateColumn("REPOSITORY_ID", referenceRepoId);
                }
                CommonUtil.getPersistence().update(query);
            }
        } catch (Exception ex) {
            logger.severe("Exception in NodeConfiguration.updateDataPath()" + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Returns true when no non-deleted repository has this name, so true means the name is free.
     * Query errors are logged and rethrown as a plain Exception carrying only the message.
     */
    public boolean checkForDuplicateName() throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "*"));

            Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"), this.getRepositoryName(), QueryConstants.EQUAL, false);
            crit = crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL));
            query.setCriteria(crit);

            DataObject dObj = CommonUtil.getPersistence().get(query);
            return dObj.isEmpty();
        } catch (Exception e) {
            logger.severe("Exception in checkForDuplicateName : " + LogWriter.getStackTrace(e));
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Same convention as checkForDuplicateName: true when no non-deleted repository has a node row
     * with this host and domain. addToDatabase proceeds only on true.
     */
    private boolean checkForDuplicateInstallation() throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            Criteria joinCriteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), Column.getColumn("RMPESNodesDetails", "REPOSITORY_ID"), QueryConstants.EQUAL);
            query.addJoin(new Join("RMPStorageRepository", "RMPESNodesDetails", joinCriteria, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "HOST_NAME"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "DOMAIN_NAME"));

            Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL);
            Criteria hostNameCriteria = new Criteria(Column.getColumn("RMPESNodesDetails", "HOST_NAME"), this.gethostName(), QueryConstants.EQUAL, false);
            Criteria domainNameCriteria = new Criteria(Column.getColumn("RMPESNodesDetails", "DOMAIN_NAME"), this.getDomain(), QueryConstants.EQUAL, false);
            query.setCriteria(isDeletedCriteria.and(hostNameCriteria.and(domainNameCriteria)));

            DataObject dObj = CommonUtil.getPersistence().get(query);
            return dObj.isEmpty();
        } catch (Exception e) {
            logger.severe("Exception in checkForDuplicateInstallation : " + LogWriter.getStackTrace(e));
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Shorthand that passes needSize as true.
     */
    public JSONObject updateRepositoryUsage() {
        return this.updateRepositoryUsage(true);
    }

    /**
     * Hands the repository id and the needSize flag to OnPremStorageUtil.refreshStorage and
     * returns its JSON. On error an empty object is returned, so callers should test for keys
     * rather than assume them.
     */
    public JSONObject updateRepositoryUsage(boolean needSize) {
        logger.info("NodeConfiguration.updateFreeSpace(" + this.getRepositoryId() + ")");
        JSONObject status = new JSONObject();
        try {
            JSONObject params = new JSONObject().put("repositoryId", this.getRepositoryId());
            params.put("needSize", needSize);
            status = OnPremStorageUtil.refreshStorage(params);
        } catch (Exception ex) {
            logger.severe("Exception while updating the repositoryUsage " + LogWriter.getStackTrace(ex));
        }
        return status;
    }

    /**
     * Validates the repository path with the stored credentials and, on success, writes formatted
     * capacity, free space and BACKUP_SIZE to RMPStorageRepository. If validation fails it uses
     * the figures the live node reports instead. Only when that node is absent does it record the
     * returned retCode as the repository status and set isSuccess false.
     */
    public JSONObject updateRepositoryUsage1() {
        logger.info("NodeConfiguration.updateFreeSpace(" + repositoryId + ")");
        JSONObject status = new JSONObject();
        try {
            UpdateQuery query = new UpdateQueryImpl("RMPStorageRepository");
            Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            JSONObject repoDetails = VMRepositoryServer.getBackupRepository(repositoryId).getJSONObject("selectedValue");
            JSONObject nodeDetails = ESClusterDetails.getESRepositories(this.getNodeName(), false);
            Boolean isLocal = repoDetails.getBoolean("IS_LOCAL");
            String repoPath = repoDetails.getString("REPOSITORY_PATH");
            if (!isLocal) {
                // A non-local path becomes an administrative share on this host. For example,
                // "D:\esdata" on host "srv01" has root "D:\", which becomes "D$\", and the
                // remainder "esdata", giving "\\srv01\D$\esdata".
                String root = Paths.get(repoPath).getRoot().toString();
                String filePath = repoPath.substring(root.length());
                root = root.replace(":\\", "$\\");
                repoPath = "\\\\" + this.gethostName() + "\\" + root + filePath;
            } else {
                repoPath = (new File(repoPath)).getCanonicalPath();
            }
            JSONObject isSuccess = VMRepositoryServer.validateBackupRepository(repoPath, nodeDetails.getString("DOMAIN_NAME") + File.separator + repoDetails.get("REPOSITORY_USERNAME").toString(), repoDetails.get("REPOSITORY_PASSWORD").toString(), isLocal);
            if (isSuccess.get("retVal").toString().equals("Success")) {
                String freeSpace = GeneralUtil.formatSize(Long.valueOf(isSuccess.getLong("freespaceAvailableBytes")));
                String capacity = GeneralUtil.formatSize(Long.valueOf(isSuccess.getLong("capacityBytes")));
                Long backupSize = Long.parseLong(isSuccess.get("backupSize").toString());
                query.setUpdateColumn("REPOSITORY_CAPACITY", capacity);
                query.setUpdateColumn("REPOSITORY_FREE_SPACE", freeSpace);
                query.setUpdateColumn("BACKUP_SIZE", backupSize);
                status.put("isSuccess", true);
                VMRepositoryServer.updateStatus(this.repositoryId, "rmp.admin.repo.connected");
            } else {
                nodeDetails = ESNodeDetails.getLiveNodeDetails(this.getNodeName(), true);
                if (nodeDetails.has(this.getNodeName())) {
                    JSONObject nodeInfo = nodeDetails.getJSONObject(this.getNodeName());
                    String freeSpace = GeneralUtil.formatSize(Long.valueOf(nodeInfo.getLong("REPOSITORY_FREE_SPACE")));
                    String capacity = GeneralUtil.formatSize(Long.valueOf(nodeInfo.getLong("REPOSITORY_CAPACITY")));
                    Long backupSize = Long.parseLong(nodeInfo.get("BACKUP_SIZE").toString());
                    query.setUpdateColumn("REPOSITORY_CAPACITY", capacity);
                    query.setUpdateColumn("REPOSITORY_FREE_SPACE", freeSpace);
                    query.setUpdateColumn("BACKUP_SIZE", backupSize);
                    status.put("isSuccess", true);
                    VMRepositoryServer.updateStatus(this.repositoryId, "rmp.admin.repo.connected");
                } else {
                    status.put("isSuccess", false);
                    status.put("errMsg", isSuccess.getString("retVal"));
                    VMRepositoryServer.updateStatus(this.repositoryId, isSuccess.get("retCode").toString());
                }
            }
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while updating the repositoryUsage " + LogWriter.getStackTrace(e));
        }
        return status;
    }

    /**
     * Keeps both tables in step after the service directory changes: REPOSITORY_PATH gets the
     * directory plus esdata, and each node row of this repository gets the new DIRECTORY. The two
     * updates run separately, so if the second throws, only the path has changed.
     */
    public void updateRepositoryPath() {
        try {
            UpdateQuery query = new UpdateQueryImpl("RMPStorageRepository");
            Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            // Adds a separator unless the directory already ends with one, e.g. "D:\RMP\" and
            // "D:\RMP" both give "D:\RMP\esdata".
            query.setUpdateColumn("REPOSITORY_PATH", this.getDirectory() + (this.getDirectory().endsWith("\\") ? "esdata" : File.separator + "esdata"));
            CommonUtil.getPersistence().update(query);

            UpdateQuery query1 = new UpdateQueryImpl("RMPESNodesDetails");
            Criteria criteria1 = new Criteria(Column.getColumn("RMPESNodesDetails", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
            query1.setCriteria(criteria1);
            query1.setUpdateColumn("DIRECTORY", this.getDirectory());
            CommonUtil.getPersistence().update(query1);
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while updating the repositoryPath " + LogWriter.getStackTrace(e));
        }

    }

    /**
     * Puts the whole option string into the existing ES_JAVA_OPTS row of SystemParams. This is an
     * update, so no row is inserted when that parameter is absent.
     */
    public void setESJAVAOptsInSystemParams(String esJavaOpts) {
        try {
            Criteria crit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "ES_JAVA_OPTS", QueryConstants.EQUAL);
            UpdateQuery query = new UpdateQueryImpl("SystemParams");
            query.setUpdateColumn("PARAM_VALUE", esJavaOpts);
            query.setCriteria(crit);
            CommonUtil.getPersistence().update(query);
            logger.info("NodeConfiguration.setESJAVAOptsInSystemParams(): ES_JAVA_OPTS=" + esJavaOpts);
        } catch (Exception e) {
            logger.severe("Exception in NodeConfiguration.setESJAVAOptsInSystemParams(" + esJavaOpts + "): " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Hard-deletes the repository row by id and then drops the repository from the collection
     * manager. updateIsDeleted, by contrast, only flags the row and leaves the collection manager
     * untouched.
     */
    public Boolean deleteFromDatabase() {
        try {
            logger.info("Deleting host:" + hostName + " from RMP_STORAGE_REPOSITORY/RMP_ES_NODE_DETAILS ");
            DeleteQuery query = new DeleteQueryImpl("RMPStorageRepository");
            Criteria criteia = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), this.getRepositoryId(), QueryConstants.EQUAL);
            query.setCriteria(criteia);
            DataAccess.delete(query);

            RepositoryCollectionManager.getCollectionManager().deleteRepositoryObject(this.getRepositoryId());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while Deleting host from database" + hostName + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * The soft delete hides the repository from every query here that filters on IS_DELETED false,
     * including both load methods and both duplicate checks.
     */
    public Boolean updateIsDeleted() {
        try {
            logger.info("Updating IS_DELETED to true for host:" + hostName + " from RMP_STORAGE_REPOSITORY");
            UpdateQuery query = new UpdateQueryImpl("RMPStorageRepository");
            Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), this.getRepositoryId(), QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.setUpdateColumn("IS_DELETED", true);
            CommonUtil.getPersistence().update(query);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while Deleting host from database" + hostName + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * Compares this new configuration with oldProp. Credentials count as changed only when a new
     * value is non-empty and differs ignoring case, so a blank field keeps the old one; a blank
     * password with new user "admin2" still gives true. The repository name and directory compare
     * case-sensitively, the port ignoring case, and heap sizes by their string forms.
     */
    public JSONObject getChangedProperties(NodeConfiguration oldProp) throws JSONException {
        JSONObject changedProps = new JSONObject();
        changedProps.put("repoNamechanged", !this.getRepositoryName().equals(oldProp.getRepositoryName()));
        changedProps.put("credentialsChanged", !this.getDomain().isEmpty() && !this.getDomain().equalsIgnoreCase(oldProp.getDomain())
                || (!this.getUserName().isEmpty() && !this.getUserName().equalsIgnoreCase(oldProp.getUserName()))
                || (!this.getPassword().isEmpty() && !this.getPassword().equalsIgnoreCase(oldProp.getPassword())));
        changedProps.put("tcpPortChanged", !this.getTcpPort().equalsIgnoreCase(oldProp.getTcpPort()));
        changedProps.put("serviceDirChanged", !this.getDirectory().equals(oldProp.getDirectory()));
        changedProps.put("dataPathsChanged", getDataPaths() != null);
        changedProps.put("heapChanged", !this.getHeapSize().toString().equals(oldProp.getHeapSize().toString()));
        return changedProps;
    }

    /**
     * Matches on the old name, so every row carrying it is renamed, whatever its IS_DELETED value.
     * Reports Success, or Failed with the exception message.
     */
    public JSONObject updateRepositoryNameInDB(NodeConfiguration oldProp) {
        try {
            Persistence persistence = CommonUtil.getPersistenceLite();
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPStorageRepository");
            Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"), oldProp.getRepositoryName(), QueryConstants.EQUAL);
            updateQuery.setCriteria(crit);
            updateQuery.setUpdateColumn("REPOSITORY_NAME", this.getRepositoryName());
            persistence.update(updateQuery);
            return ESClusterUtil.responseBuilder("Success");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the credentials in database" + LogWriter.getStackTrace(e));
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }

    /**
     * Matches rows by the current repository name. When both the name and the credentials change,
     * updateRepositoryNameInDB has to run first, or no row matches.
     */
    public JSONObject updateCredentialsInDB() {
        try {
            Persistence persistence = CommonUtil.getPersistenceLite();
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPStorageRepository");
            Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"), this.getRepositoryName(), QueryConstants.EQUAL);
            updateQuery.setCriteria(crit);
            updateQuery.setUpdateColumn("REPOSITORY_PASSWORD", this.getPassword());
            updateQuery.setUpdateColumn("REPOSITORY_USERNAME", this.getUserName());
            persistence.update(updateQuery);
            return ESClusterUtil.responseBuilder("Success");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the credentials in database" + LogWriter.getStackTrace(e));
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }

    /**
     * Writes this object's host into HOST_NAME of the matched node rows. Reports Success, or
     * Failed with the exception message.
     */
    public JSONObject updateHostNameInDB() {
        try {
            Persistence persistence = CommonUtil.getPersistenceLite();
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPESNodesDetails");
            Criteria crit = new Criteria(Column.getColumn("RMPESNodesDetails", "NODE_NAME"), this.getRepositoryName(), QueryConstants.EQUAL);
            updateQuery.setCriteria(crit);
            updateQuery.setUpdateColumn("HOST_NAME", this.gethostName());
            persistence.update(updateQuery);
            return ESClusterUtil.responseBuilder("Success");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the credentials in database" + LogWriter.getStackTrace(e));
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }

    /**
     * A free port is echoed back with Status "Success"; otherwise the reply carries the
     * PORT_NOT_AVAILABLE message.
     */
    public JSONObject checkTCPport() throws JSONException {
        if (ESClusterUtil.isRemotePortAvailable(this)) {
            JSONObject obj = new JSONObject();
            obj.put("Status", "Success");
            obj.put("Port", this.getTcpPort());
            return obj;
        }
        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.PORT_NOT_AVAILABLE));
    }

    /**
     * Only the drive root is checked, so "D:\RMP\ES" checks "D:\". A relative directory has no
     * root, getRoot returns null, and the exception that follows is reported as an invalid
     * directory.
     */
    public JSONObject checkFreeSpace() {
        try {
            String root = Paths.get(this.getDirectory()).getRoot().toString();
            return this.checkFreeSpace(root);
        } catch (Exception ex) {
            logger.severe("Exception in checkFreeSpace for directory : " + this.getDirectory() + " : " + LogWriter.getStackTrace(ex));
        }
        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DISPLAY_INVALID_DIR));
    }

    public JSONObject checkFreeSpace(String root) {
        try {
            PSExecResponse response = null;
            // Removes backslashes and characters that cmd treats specially, so the drive can sit
            // inside the quoted findstr argument, then upper-cases it; "d:\" becomes "D:".
            root = root.replace("\\", "").replaceAll("[\"%&|<>^\\r\\n]", "").toUpperCase();
            // wmic lists Caption and FreeSpace for each disk, and findstr keeps the line for this
            // drive. PSExecHandler runs the command on the remote host with this node's
            // credentials.
            response = PSExecHandler.executeRemoteCommand(this.gethostName(), this.getDomain(), this.getUserName(), this.getPassword(), "cmd /c wmic logicaldisk get freespace,caption | findstr \"" + root + "\"");
            logger.log(Level.INFO, response.toString());
            int status = response.getExitCode();
            Long freeSpace = 0L;
            String result = "";

            if (status == 0) {
                result = response.getOutputstream();
            } else {
                result = response.getErrorstream();
            }
            // Skips the two characters of the caption and removes all whitespace, so "D:
            // 123456789" becomes "123456789". On a non-zero exit the error stream is parsed the
            // same way, and text that is not a number fails parseLong and returns the
            // invalid-directory result.
            result = result.substring(result.indexOf(root) + 2).trim().replaceAll("\\s+", "");
            freeSpace = Long.parseLong(result);
            // esWatermarkLow is scaled by 1024 three times and compared with the byte count, so a
            // value of 10 sets the floor at 10,737,418,240 bytes.
            if (freeSpace < ESConstants.esWatermarkLow * 1024L * 1024L * 1024L) {
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.MINIMUM_DISK_FREESPACE));
            }
            return ESClusterUtil.responseBuilder("Success", freeSpace.toString());
        } catch (Exception ex) {
            logger.severe("Exception in checkFreeSpace for directory : " + this.getDirectory() + " : " + LogWriter.getStackTrace(ex));
        }
        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DISPLAY_INVALID_DIR));
    }

    /**
     * Reads Total Physical Memory from systeminfo on the remote host. Empty output, or a figure
     * not ending in MB, resets the heap to 1 and passes. Otherwise the heap, scaled by 1024 three
     * times, must not exceed half of what GeneralUtil.formatSize returns for the memory text.
     * Remote failures propagate to the caller as exceptions.
     */
    public JSONObject checkRAM() throws Exception {
        PSExecResponse response = null;
        response = PSExecHandler.executeRemoteCommand(this.gethostName(), this.getDomain(), this.getUserName(), this.getPassword(), "cmd /c systeminfo | findstr /C:\"Total Physical Memory\"");
        logger.log(Level.INFO, response.toString());
        int status = response.getExitCode();
        Float machineRAM = 0F;
        String result = "";

        if (status == 0) {
            result = response.getOutputstream();
        } else {
            result = response.getErrorstream();
        }
        if (result.isEmpty()) {
            setHeapSize(1f);
        } else {
            // 22 is the length of "Total Physical Memory:", so the substring starts just after the
            // label. Spaces and thousands commas are then removed, so "Total Physical Memory:
            // 16,384 MB" becomes "16384MB".
            result = result.substring(result.indexOf("Total Physical Memory:") + 22).trim().replaceAll("\\s+", "").replaceAll(",", "");
            machineRAM = GeneralUtil.formatSize(result);
            if (!result.endsWith("MB")) {
                setHeapSize(1f);
            } else {
                Float heapSize = getHeapSize() * 1024 * 1024 * 1024;
                if (!(heapSize <= machineRAM / 2)) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.HEAP_SIZE_GREATER_THAN_HALF));
                }
            }
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        password = value;
    }

    public Boolean getIsMaster() {
        return isMaster;
    }



    public String getDirectory() {
        return directory;
    }

    /**
     * Sets the service directory that getDirectory returns. That directory feeds the esdata path,
     * the default javaHome and the free-space check.
     */
    public void setDestination(String value) {
        directory = value;
    }

    public JSONObject getDataPaths() {
        return dataPaths;
    }

    public void setDataPaths(JSONObject dataPaths) {
        this.dataPaths = dataPaths;
    }


    public Boolean getIsData() {
        return isData;
    }



    /**
     * Creates the per-node folder under ESConstants.CONFIGFILEPATH on first use, so the returned
     * file's parent exists; the file itself is not created. getESEnvFilePath and
     * getJVMOptionsFilePath follow the same pattern with their own roots and file names.
     */
    public String getConfigFilePath() {
        if (!(new File(ESConstants.CONFIGFILEPATH + File.separator + this.getNodeName())).exists()) {
            FileUtil.makeDirectory(new File(ESConstants.CONFIGFILEPATH + File.separator + this.getNodeName()));
        }
        return ESConstants.CONFIGFILEPATH + File.separator + this.getNodeName() + File.separator + "elasticsearch.yml";
    }

    /**
     * Returns null instead of the path when RmpPaths.ES_DATA_PATH does not exist on this machine.
     */
    public String getESDataPath() {
        if (!(new File(RmpPaths.ES_DATA_PATH)).exists()) {
            return null;
        }
        return RmpPaths.ES_DATA_PATH;
    }


    public String getESEnvFilePath() {
        if (!(new File(ESConstants.ESENVFILEPATH + File.separator + this.getNodeName())).exists()) {
            FileUtil.makeDirectory(new File(ESConstants.ESENVFILEPATH + File.separator + this.getNodeName()));
        }
        return ESConstants.ESENVFILEPATH + File.separator + this.getNodeName() + File.separator + "elasticsearch-env.bat";
    }

    public String getJVMOptionsFilePath() {
        if (!(new File(ESConstants.TEMPJVMOPTIONFILE + File.separator + this.getNodeName())).exists()) {
            FileUtil.makeDirectory(new File(ESConstants.TEMPJVMOPTIONFILE + File.separator + this.getNodeName()));
        }
        return ESConstants.TEMPJVMOPTIONFILE + File.separator + this.getNodeName() + File.separator + "jvm.options";
    }

    public Boolean getIsIngest() {
        return isIngest;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Joins with a literal backslash, so domain "corp" and user "svc" give "corp\svc"; an empty
     * domain leaves a leading backslash.
     */
    public String getDomainUserName() {
        return domain + "\\" + userName;
    }

    public void setUserName(String name) {
        userName = name;
    }

    public String getTcpPort() {
        return tcpport;
    }

    public void setTcpPort(String value) {
        tcpport = value;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String gethostName() {
        return hostName;
    }

    public String getOS() {
        return operatingSystem;
    }

    public String getWinCopySource() {
        return RmpPaths.ES_PATH;
    }

    public Boolean getRequireJre() {
        return requireJre;
    }

    public void setRequireJre(Boolean value) {
        requireJre = value;
    }



    public String getDomain() {
        return domain;
    }

    public void setDomain(String value) {
        domain = value;
    }

    public String getNodeName() {
        return nodeName;
    }


    public String getComponent() {
        return component;
    }

    public Float getHeapSize() {
        return heapSize;
    }

    public void setHeapSize(Float heapSize) {
        this.heapSize = heapSize;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(Long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Builds a bracketed list of quoted paths with each backslash doubled, so D:\a and E:\b give
     * ["D:\\a", "E:\\b"]. The substring removes the trailing ", ". An empty list leaves the
     * previous value in place.
     */
    public void setConfigDataPath(ArrayList<String> esdataPaths) {
        if (esdataPaths.size() > 0) {
            String paths = "";
            for (int i = 0; i < esdataPaths.size(); i++) {
                paths = paths + "\"" + esdataPaths.get(i).replaceAll("\\\\", "\\\\\\\\") + "\", ";
            }
            paths = paths.substring(0, paths.length() - 2);
            paths = "[" + paths + "]";
            esdataPath = paths;
        }
    }

    /**
     * Stores the text exactly as given, without the quoting or escaping the list overload applies.
     */
    public void setConfigDataPath(String esdataPath) {
        this.esdataPath = esdataPath;
    }

    public String getConfigDataPath() {
        return esdataPath;
    }

    public void setChangeNode(String changeNode) {
        this.changeNode = changeNode;
    }

    public String getChangeNode() {
        return changeNode;
    }

    public void setChangeRepositoryId(Long changeRepositoryId) {
        this.changeRepositoryId = changeRepositoryId;
    }

    public Long getChangeRepositoryId() {
        return changeRepositoryId;
    }

    /**
     * Must run after the directory is set, because an empty value is built from getDirectory();
     * "D:\RMP" gives "D:\RMP\ES\jre" before refineDirectoryPath. A null argument throws
     * NullPointerException at isEmpty.
     */
    public void setJavaHome(String javaHome) {
        if (javaHome.isEmpty()) {
            // An empty value defaults to the bundled jre under the install directory. A separator
            // is added when the directory does not end with one.
            this.javaHome = ESClusterUtil.refineDirectoryPath(getDirectory() + (getDirectory().endsWith("\\") ? "" : "\\") + "ES\\jre");
        } else {
            this.javaHome = ESClusterUtil.refineDirectoryPath(javaHome);
        }
    }

    public String getJavaHome() {
        return javaHome;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    /**
     * Filled from STATUS and STATUS_MSG by the two load methods. updateStatus and its variants
     * write only to the database, so these fields keep the values read at load time.
     */
    private int status;
    private String statusMsg = "";

    public void setAuditId(long auditId) {
        this.auditId = auditId;
    }

    public long getAuditId() {
        return this.auditId;
    }

    /**
     * Holds -1 until setAuditId is called.
     */
    private long auditId = -1;
    private JSONObject auditParams;

    public void setAuditParams(JSONObject auditParams) {
        this.auditParams = auditParams;
    }

    /**
     * Never returns null. When unset, each call returns a fresh empty object, so changes made to
     * it are not kept.
     */
    public JSONObject getAuditParams() {
        return auditParams == null ? new JSONObject() : auditParams;
    }

}
