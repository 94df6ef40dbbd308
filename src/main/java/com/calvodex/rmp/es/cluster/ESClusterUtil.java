/*
 * Static helpers for running the Elasticsearch cluster behind the backup repositories. They read
 * cluster settings and node status from database tables, and write a node's files: the YAML
 * config, JVM options, env script and service batch file. They also move a repository's indexes
 * between nodes. moveDataFromNode and reAddDataForNode call updateRoutingAllocation, which sets an
 * allocation filter on each module's index patterns and templates and totals their shards.
 * waitforShardStatus then polls shard placement until that total is STARTED on the target node.
 * After that, the module data is moved and repository IDs are remapped. The file-writing methods
 * are static synchronized, so they share one class-wide lock and never run at the same time.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.node.BaseESOSHandler;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.node.WindowsESHandler;
import com.calvodex.rmp.es.security.CertificateGenerator;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.settings.BackupSettings;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.virtual.backup.VMBackupScheduler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESClusterUtil
{
    /**
     * Shared logger for the cluster helpers, though several failure paths only print the stack
     * trace or log to LogWriter.general instead.
     */
    private static Logger logger = LogWriter.elasticsearch;

    /**
     * Returns the VALUE column of the RMPESClusterSettings row whose SETTING_NAME matches, passing
     * 0 as the comparison constant; gives an empty string when no row matches or the lookup fails.
     */
    public static String getSettingValue(final String coloumnValuetoGet) throws JSONException
    {
        return getColoumnValueFromDB("RMPESClusterSettings", "SETTING_NAME", coloumnValuetoGet, "VALUE", 0);
    }

    /**
     * Selects every column of tableName where coloumnName compares to coloumnValue under
     * queryConstants, and returns the coloumnValuetoGet field of the first row as text. No match,
     * a null field (its toString throws) or any persistence error all yield the empty string, so
     * callers cannot tell "absent" from "failed".
     */
    public static String getColoumnValueFromDB(final String tableName, final String coloumnName, final String coloumnValue, final String coloumnValuetoGet, final int queryConstants) throws JSONException
    {
        String response = "";

        try
        {
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn(tableName, coloumnName), (Object) coloumnValue, queryConstants));

            final DataObject dObj = CommonUtil.getPersistence().get(query);
            Iterator itr = dObj.getRows(tableName);

            // Only the first returned row is read; with several matches the choice depends on the
            // order persistence returns them.
            if (itr.hasNext())
            {
                final Row row = (Row) itr.next();
                response = row.get(coloumnValuetoGet).toString();
            }
        }
        catch (Exception e)
        {
            logger.severe("Exception in getColoumnValueFromDB : " + LogWriter.getStackTrace(e));
        }
        return response;
    }

    /**
     * Counts nodes in non-deleted repositories whose status message is not the success key and
     * whose STATUS is not -1, and counts how many of those are not yet flagged as notified. With
     * alertStatus true each unflagged row is marked notified and persisted. On any exception the
     * result is a Status/Message "Failed" object instead of the two counts.
     */
    public static JSONObject inactiveNodesCount(final boolean alertStatus) throws JSONException
    {
        final JSONObject inactiveNodes = new JSONObject();
        int inactivenodes = 0;
        int nodesToBeNotified = 0;
        try
        {
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("RMPESNodesDetails"));
            // Inner join, so nodes with no matching repository row are never counted.
            final Join join = new Join("RMPESNodesDetails", "RMPStorageRepository", new String[]
            { "REPOSITORY_ID" }, new String[]
                    { "REPOSITORY_ID" }, Join.INNER_JOIN);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "*"));

            // The three conditions are ANDed: not successful, status not -1, repository not
            // deleted.
            Criteria criteria = new Criteria(new Column("RMPESNodesDetails", "STATUS_MSG"), (Object) "rmp.admin.dm.node_successful", QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Column("RMPESNodesDetails", "STATUS"), (Object) Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Column("RMPStorageRepository", "IS_DELETED"), (Object) false, QueryConstants.EQUAL);
            query.setCriteria(criteria);

            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            final Iterator itr = dataObj.getRows("RMPESNodesDetails");

            while (itr.hasNext())
            {
                final Row row = (Row) itr.next();
                ++inactivenodes;
                // parseBoolean is true only for "true" in any case, so any other stored text
                // counts as not notified; a null value throws and the method returns the Failed
                // object.
                if (!(Boolean.parseBoolean(row.get("NOTIFIED_FOR_STATUS").toString())))
                {
                    ++nodesToBeNotified;
                    // Example: 3 matching rows, 2 unflagged, alertStatus true gives InactiveNodes
                    // 3, NodesToBeNotified 2, and two DataAccess.update calls, one per flagged
                    // row, each writing the whole data object.
                    if (alertStatus)
                    {
                        row.set("NOTIFIED_FOR_STATUS", "true");
                        dataObj.updateRow(row);
                        DataAccess.update(dataObj);
                    }
                }
            }
            inactiveNodes.put("InactiveNodes", inactivenodes);
            inactiveNodes.put("NodesToBeNotified", nodesToBeNotified);
            return inactiveNodes;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return responseBuilder("Failed", "Failed");
        }
    }

    /**
     * Rebuilds the node's elasticsearch.yml at prop.getConfigFilePath(). It copies every entry of
     * the shared node settings file as "key: value", then adds discovery, role, path, network,
     * transport, location and security-plugin lines. Returns false if the settings file cannot be
     * read or an IOException occurs; other exceptions propagate to the caller.
     */
    public static synchronized Boolean createESConfigFile(final NodeConfiguration prop) throws Exception
    {
        PrintWriter writer = null;
        try
        {
            try
            {
                final File tempFile = new File(prop.getConfigFilePath());
                if (tempFile.exists())
                {
                    // A failed delete is only printed; the PrintWriter below truncates the file
                    // anyway.
                    FileUtils.forceDelete(tempFile);
                }
                else
                {
                    LogWriter.general.info("File doesnot exist : " + prop.getConfigFilePath());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            writer = new PrintWriter(prop.getConfigFilePath(), "UTF-8");

            try
            {
                final String fileName = ESConstants.NODE_SETTINGS_FILE_PATH;
                final Properties allSettings = FileUtil.getProperties(fileName);
                // Properties iterates in hash order, so the copied settings appear in no fixed
                // order in the output file.
                final Set<Object> keys = allSettings.keySet();
                for (final Object key : keys)
                {
                    final String settingName = (String) key;
                    final String value = allSettings.getProperty(settingName);
                    writer.println(settingName + ": " + value);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                logger.log(Level.SEVERE, " createESConfigFile Exception " + LogWriter.getStackTrace(e));
                // The finally block still closes the writer, leaving the file with only the lines
                // printed before the failure.
                return false;
            }

            // The unicast host list holds just the local machine, so a new node discovers the
            // cluster through it.
            writer.println("discovery.zen.ping.unicast.hosts: [" + getUnicastHosts(prop) + "]");
            writer.println("node.name: " + prop.getNodeName());
            writer.println("node.master: " + prop.getIsMaster());
            writer.println("node.data: " + prop.getIsData());
            writer.println("node.ingest: " + prop.getIsIngest());
            // Windows nodes get explicit data and log paths and the host name as typed. Other
            // systems get the host resolved to an IP address, and an unknown host throws
            // UnknownHostException, which is caught below and returns false.
            if (prop.getOS().equalsIgnoreCase("Windows"))
            {
                writer.println("path.data: " + prop.getConfigDataPath());
                writer.println("path.logs: \"./../eslogs\"");
                writer.println("network.host: " + prop.gethostName());
            }
            else
            {
                writer.println("network.host: " + InetAddress.getByName(prop.gethostName()).getHostAddress());
            }
            // A port of "default" in any case omits transport.tcp.port, leaving Elasticsearch on
            // its own default transport port.
            if (!(prop.getTcpPort().equalsIgnoreCase("default")))
            {
                writer.println("transport.tcp.port: " + prop.getTcpPort());
            }
            writer.println("node.attr.location: " + prop.getDirectory());
            writer.println("node.attr.hostname: " + prop.gethostName());
            writer.println("discovery.zen.minimum_master_nodes: 1");
            writer.println("searchguard.enterprise_modules_enabled: false");
            // Certificate and key paths are built from the node name as folder and file prefix,
            // matching the layout that generateCertificates produces for the same node name.
            writer.println("searchguard.ssl.transport.pemcert_filepath: " + prop.getNodeName() + "/" + prop.getNodeName() + "_node.pem");
            writer.println("searchguard.ssl.transport.pemkey_filepath: " + prop.getNodeName() + "/" + prop.getNodeName() + "_node.key");
            writer.println("searchguard.ssl.transport.pemtrustedcas_filepath: " + "root_ca.pem");
            writer.println("searchguard.ssl.transport.enforce_hostname_verification: false");
            writer.println("searchguard.ssl.transport.resolve_hostname: false");
            // Nodes whose certificate subject matches the wildcard CN are admitted as cluster
            // nodes; the admin DN names the certificate allowed to administer the security plugin.
            writer.println("searchguard.nodes_dn:");
            writer.println("- CN=*.recoverymanager, OU=none, O=none, L=none, ST=US, C=US");
            writer.println("searchguard.authcz.admin_dn:");
            writer.println("- CN=admin.recoverymanager, OU=none, O=none, L=none, ST=US, C=US");

            // path.repo is set only when repository details exist and the schedule's status is 3;
            // a missing SCHEDULE_ID throws out of the method. In every other case an empty entry
            // is written.
            final Hashtable hashtable = WindowsESHandler.getRepoDetails();
            if (!(hashtable.isEmpty()) && VMBackupScheduler.getEnableDisableScheduleStatus(Long.parseLong(hashtable.get("SCHEDULE_ID").toString())) == 3)
            {
                // Backslashes are doubled for the YAML double-quoted string. Example:
                // REPOSITORY_PATH C:\bk and REPOSITORY_ID 5 write ["C:\\bk\\RMPESBackup5"], which
                // YAML reads as C:\bk\RMPESBackup5.
                writer.println("path.repo: [\"" + hashtable.get("REPOSITORY_PATH").toString().replace("\\", "\\\\")
                        + "\\\\RMPESBackup" + hashtable.get("REPOSITORY_ID") + "\"]");
            }
            else
            {
                writer.println("path.repo: [\"\"]");
            }
            
            // Closing here flushes before returning true; the second close in finally has no
            // further effect on a PrintWriter.
            writer.close();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE, " Exception While creating config file" + LogWriter.getStackTrace(e));
            return false;
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
        }
    }

    /**
     * Writes the local service batch file. When run, it sets a machine-wide JAVA_HOME to the
     * bundled JRE path and switches the elasticsearch-service-x64 service to automatic start.
     * Returns false if the file cannot be created.
     */
    public static synchronized Boolean createLocalESServiceBat() throws Exception
    {
        PrintWriter writer = null;
        try
        {
            writer = new PrintWriter(ESConstants.LOCAL_ES_SERVICE, "UTF-8");
            // The JRE path is quoted so a path with spaces stays one argument to setx.
            writer.println("call setx -m JAVA_HOME" + " " + "\"" + ESConstants.JRESOURCE + "\"");
            writer.println("call SC CONFIG elasticsearch-service-x64 start= auto");
            writer.close();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE, " Exception While creating config file" + LogWriter.getStackTrace(e));
            return false;
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
        }
    }

    /**
     * Synchronized on the same class lock as the file writers, so certificate generation never
     * overlaps a config rewrite.
     */
    public static synchronized Boolean generateCertificates(final NodeConfiguration prop)
    {
        return CertificateGenerator.generateNodeCertificates(prop);
    }

    /**
     * Moves or deletes a repository's cluster data; the outcome depends on action. "DELETENOW"
     * deletes every matching index, starts storage cleanup on a background thread and counts as
     * success without waiting. Any other action routes the indexes to prop.getChangeNode(), waits
     * for the shards, and then moves mailbox and SP data. Only when both steps succeed are
     * repository IDs remapped in three modules. Any exception gives false.
     */
    public static boolean moveDataFromNode(final NodeConfiguration prop, final String action)
    {
        try
        {
            prop.getNodeName();
            final String changeNode = prop.getChangeNode();
            try
            {
                // The progress message key depends on the action; a failure to store it is printed
                // and the move continues.
                prop.updateRunningStatus(action.equals("DELETENOW") ? "rmp.admin.dm.removingdata_from_selectednode" : "rmp.admin.dm.movingdata_to_selectednode");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            final JSONObject settingsJson = new JSONObject();
            // The allocation include filter is set to the target node name, which makes the
            // cluster relocate shards of every updated index onto that node.
            settingsJson.put(UpdateDynamicSettings.indexRoutingAllocationInclude, (Object) changeNode);

            // updateRoutingAllocation returns null on any failure, which makes the next line
            // throw; the outer catch then returns false.
            final JSONObject response = updateRoutingAllocation(prop.getRepositoryId(), settingsJson, action);
            final JSONArray indexes = response.getJSONArray("indexes");
            if (indexes == null)
            {
                return false;
            }
            boolean shardStatus = false;
            boolean moveStatus = false;
            if (action.equals("DELETENOW"))
            {
                for (int i = 0; i < indexes.length(); ++i)
                {
                    ESIndexer.deleteIndexWithRetry(indexes.getString(i));
                }
                // Storage deletion runs asynchronously, so the method returns and remaps IDs
                // before the files are gone.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        OnPremStorageUtil.deleteStorageData(prop.getRepositoryId(), "");
                    }
                }.start();
                shardStatus = true;
                moveStatus = true;
            }
            else
            {
            	// Shard placement is always awaited, but module data moves only when some shards
            	// were counted. The && short-circuits, so moveSPData is skipped when the mailbox
            	// move fails.
            	shardStatus = waitforShardStatus(response.getInt("shardsToVerify"), response.getString("patternsToVerify"), changeNode);
            	if(response.getInt("shardsToVerify") > 0){
            		moveStatus = O365BackupUtil.moveExchangeData(prop.getRepositoryId(), prop.getChangeRepositoryId(), -1l);
            	    moveStatus = moveStatus && SPBackupUtil.moveSPData(prop.getRepositoryId(), prop.getChangeRepositoryId(), -1l);
            	}else{
            		moveStatus = true;
            	}
            }
            if (!shardStatus || !moveStatus)
            {
                return false;
            }
            // Remapping runs for both actions, pointing mailbox, backup-settings and SP records
            // from the old repository ID to prop.getChangeRepositoryId().
            O365BackupUtil.updateAllRepositoryIds(prop.getRepositoryId(), prop.getChangeRepositoryId());
            BackupSettings.updateRepositoryId(prop.getRepositoryId(), prop.getChangeRepositoryId());
            SPBackupUtil.updateAllRepositoryIds(prop.getRepositoryId(), prop.getChangeRepositoryId());
            return true;
        }
        catch (Exception e)
        {
            logger.severe("Exception in removeDataFromNode" + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * Reverses a move: routes the repository's indexes back to the node named by
     * prop.getNodeName() and waits until their shards are started there. The null action means
     * updateRoutingAllocation takes its non-delete path, so settings are applied and shards
     * counted.
     */
    public static boolean reAddDataForNode(final NodeConfiguration prop)
    {
        try
        {
            final String srcNode = prop.getNodeName();
            prop.getChangeNode();
            final JSONObject settingsJson = new JSONObject();
            settingsJson.put(UpdateDynamicSettings.indexRoutingAllocationInclude, (Object) srcNode);
            final JSONObject response = updateRoutingAllocation(prop.getRepositoryId(), settingsJson, null);
            final JSONArray indexes = response.getJSONArray("indexes");
            if (indexes == null)
            {
                return false;
            }
            final boolean status = waitforShardStatus(response.getInt("shardsToVerify"), response.getString("patternsToVerify"), srcNode);
            return status;
        }
        catch (Exception ex)
        {
            logger.severe("Exception in reAddDataForNode" + LogWriter.getStackTrace(ex));
            return false;
        }
    }

    /**
     * Polls shard status every 10 seconds until exactly shardsToVerify shards are STARTED on
     * nodeToVerify; node names are compared ignoring case. A count of zero returns true at once
     * without sleeping, and a null status list returns false. The check uses equality, so a count
     * above the expected total also keeps the loop polling.
     */
    public static boolean waitforShardStatus(final int shardsToVerify, final String patternsToVerify, final String nodeToVerify) throws Exception
    {
        logger.log(Level.INFO, "Number of shards:" + nodeToVerify + ", shardsToVerify = " + shardsToVerify);
        boolean isFlushed = shardsToVerify == 0;
        int count = 0;
        int prevShardsMoved = 0;
        while (!isFlushed)
        {
            Thread.sleep(10000);
            int shardsMoved = 0;
            int relocatingShards = 0;
            final JSONArray shardsStatus = ESNodeDetails.getShardStatus(patternsToVerify);
            if (shardsStatus == null)
            {
                return false;
            }
            for (int i = 0; i < shardsStatus.length(); ++i)
            {
                final JSONObject shardStatus = shardsStatus.getJSONObject(i);
                final String shardNode = shardStatus.getString("node");
                final String shardState = shardStatus.getString("state");
                if (shardNode.equalsIgnoreCase(nodeToVerify) && shardState.equalsIgnoreCase("STARTED"))
                {
                    ++shardsMoved;
                }
                else
                {
                    // Shards on other nodes or in other states only matter when RELOCATING; those
                    // feed the stall check below.
                    if (!(shardState.equalsIgnoreCase("RELOCATING")))
                    {
                        continue;
                    }
                    ++relocatingShards;
                }
            }
            logger.log(Level.INFO, "Number of shards:" + nodeToVerify + ", shardsToVerify:shardsMoved:relocatingShards = " + shardsToVerify + ":" + shardsMoved + ":" + relocatingShards);
            // Example: expecting 10 while polls report 4, 4, 4, 4 and none relocating. Poll one
            // sets prevShardsMoved to 4 and resets count, the next three raise count to 3, and the
            // method returns false after about 40 seconds. If nothing moves from the start, 0
            // equals the initial prevShardsMoved, so failure comes after 3 polls. While shards
            // keep relocating the counter resets and polling has no upper limit.
            isFlushed = (shardsToVerify == shardsMoved);
            if (!isFlushed)
            {
                if (shardsMoved == prevShardsMoved)
                {
                    ++count;
                }
                else
                {
                    prevShardsMoved = shardsMoved;
                    count = 0;
                }
                // no progress for three polls: give up unless shards are still relocating
                if (count == 3)
                {
                    if (relocatingShards == 0)
                    {
                        return false;
                    }
                    count = 0;
                }
            }
        }
        return true;
    }

    /**
     * Collects the index patterns for a repository in three groups: mailbox backup schedules,
     * configured AD domains and SP backup jobs. Outside delete mode it applies routingSetting to
     * each pattern. Returns indexes, a comma-joined patternsToVerify string and the summed
     * shardsToVerify. Any failed settings call, a null lookup or any exception returns null.
     */
    public static JSONObject updateRoutingAllocation(final Long repositoryId, final JSONObject routingSetting, final String action)
    {
        final JSONObject response = new JSONObject();
        JSONArray indexes = new JSONArray();
        String patternsToVerify = "";
        JSONObject routingResponse = new JSONObject();
        List<Long> backupRepoIds = new ArrayList<Long>();
        boolean isDeleteNow = (action != null && action.equals("DELETENOW") ? true : false);
        int shardsToVerify = 0;
        try
        {
            response.put("indexes", (Object) indexes);
            response.put("patternsToVerify", (Object) patternsToVerify);
            response.put("shardsToVerify", shardsToVerify);
            // An Elasticsearch storage repository stands for several backup repositories, so its
            // backup repo IDs are used; any other repository ID is used alone.
            final boolean isESStorage = RepositoryUtil.isESStorage(repositoryId);
            if (isESStorage)
            {
                backupRepoIds = RepositoryUtil.getBackupReposForESRepoId(repositoryId);
            }
            else
            {
                backupRepoIds.add(repositoryId);
            }
            final JSONArray backupIds = O365BackupUtil.getSchedulesFromRepositoryId(backupRepoIds);
            if (backupIds == null)
            {
                return null;
            }
            for (int i = 0; i < backupIds.length(); ++i)
            {
                final Long backupId = Long.valueOf(backupIds.getLong(i));
                if (!isDeleteNow)
                {
                    // Example: backup ID 12 gives pattern o365mailboxcontent_12_*. A Status other
                    // than Success, ignoring case, aborts the whole method with null.
                    routingResponse = UpdateDynamicSettings.updateSettings("o365mailboxcontent_" + backupId + "_*", routingSetting);
                    if (!(routingResponse.getString("Status").equalsIgnoreCase("Success")))
                    {
                        return null;
                    }
                    // Message is compared with case, unlike Status; only an exact "Success" adds
                    // the pattern to indexes, patternsToVerify and the shard total, so patterns
                    // with other messages are applied but not awaited.
                    if (routingResponse.getString("Message").equals("Success"))
                    {
                        indexes.put((Object) ("o365mailboxcontent_" + backupId + "_*"));
                        patternsToVerify = patternsToVerify + "o365mailboxcontent_" + backupId + "_*" + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("o365mailboxcontent_" + backupId + "_*");
                    }
                }
                else
                {
                    // In delete mode no settings are sent; the pattern is only listed so
                    // moveDataFromNode can delete it.
                    indexes.put((Object) ("o365mailboxcontent_" + backupId + "_*"));
                }
                if (!isDeleteNow)
                {
                    routingResponse = UpdateDynamicSettings.updateSettings("o365mailboxtree_" + backupId + "_*", routingSetting);
                    if (!(routingResponse.getString("Status").equalsIgnoreCase("Success")))
                    {
                        return null;
                    }
                    if (routingResponse.getString("Message").equals("Success"))
                    {
                        indexes.put((Object) ("o365mailboxtree_" + backupId + "_*"));
                        patternsToVerify = patternsToVerify + "o365mailboxtree_" + backupId + "_*" + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("o365mailboxtree_" + backupId + "_*");
                    }
                }
                else
                {
                    indexes.put((Object) ("o365mailboxtree_" + backupId + "_*"));
                }
                if (isDeleteNow)
                {
                    // Delete mode sets status code 9 on every backup operation of the schedule and
                    // on its restores, then on the schedule's last run.
                    final ArrayList<Long> backupIdentifiers = O365BackupUtil.getAllBackupIdentifiers(backupId);
                    for (int j = 0; j < backupIdentifiers.size(); ++j)
                    {
                        final Long backupIdentifier = backupIdentifiers.get(j);
                        O365BackupUtil.updateBackupOperationStatus(backupIdentifier, 9);
                        O365BackupUtil.updateAllRestoreOperationStatus(backupIdentifier, 9);
                    }
                    O365BackupUtil.updateLastRunStatus(backupId, 9);
                }
                if (!isDeleteNow)
                {
                    routingResponse = UpdateDynamicSettings.updateSettings("o365restoremailbox_*_" + backupId, routingSetting);
                    if (!(routingResponse.getString("Status").equalsIgnoreCase("Success")))
                    {
                        return null;
                    }
                    if (routingResponse.getString("Message").equals("Success"))
                    {
                        indexes.put((Object) ("o365restoremailbox_*_" + backupId));
                        patternsToVerify = patternsToVerify + "o365restoremailbox_*_" + backupId + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("o365restoremailbox_*_" + backupId);
                    }
                }
                else
                {
                    indexes.put((Object) ("o365restoremailbox_*_" + backupId));
                }
                // The three-argument updateSettings call is given a template name and its content
                // and tree patterns, so routing also covers indexes created later. It runs in
                // delete mode too, and a failure still returns null.
                final String templateName = "routing_allocation_exchange_backup_" + backupId;
                final JSONArray templateIndexes = new JSONArray();
                templateIndexes.put((Object) ("o365mailboxcontent_" + backupId + "_*"));
                templateIndexes.put((Object) ("o365mailboxtree_" + backupId + "_*"));
                routingResponse = UpdateDynamicSettings.updateSettings(templateName, routingSetting, templateIndexes);
                if (!(routingResponse.getString("Status").equalsIgnoreCase("Success")))
                {
                    return null;
                }
            }
            // Domains are looked up by the given repositoryId itself, not by the backup repo IDs
            // used for the other two groups.
            final JSONArray domainIds = BackupSettings.getConfiguredDomains(repositoryId);
            for (int i = 0; i < domainIds.length(); ++i)
            {
                final Long domainId = Long.valueOf(domainIds.getLong(i));
                if (!isDeleteNow)
                {
                    routingResponse = UpdateDynamicSettings.updateSettings("versioninfo_" + domainId + "_*", routingSetting);
                    if (!(routingResponse.getString("Status").equalsIgnoreCase("Success")))
                    {
                        return null;
                    }
                    if (routingResponse.getString("Message").equals("Success"))
                    {
                        indexes.put((Object) ("versioninfo_" + domainId + "_*"));
                        patternsToVerify = patternsToVerify + "versioninfo_" + domainId + "_*" + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("versioninfo_" + domainId + "_*");
                    }
                }
                else
                {
                    indexes.put((Object) ("versioninfo_" + domainId + "_*"));
                }
                if (!isDeleteNow)
                {
                    routingResponse = UpdateDynamicSettings.updateSettings("rangedattr_" + domainId + "_*", routingSetting);
                    if (!(routingResponse.getString("Status").equalsIgnoreCase("Success")))
                    {
                        return null;
                    }
                    if (routingResponse.getString("Message").equals("Success"))
                    {
                        indexes.put((Object) ("rangedattr_" + domainId + "_*"));
                        patternsToVerify = patternsToVerify + "rangedattr_" + domainId + "_*" + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("rangedattr_" + domainId + "_*");
                    }
                }
                else
                {
                    indexes.put((Object) ("rangedattr_" + domainId + "_*"));
                }
                if (!isDeleteNow)
                {
                    routingResponse = UpdateDynamicSettings.updateSettings("gplinkattr_" + domainId + "_*", routingSetting);
                    if (!(routingResponse.getString("Status").equalsIgnoreCase("Success")))
                    {
                        return null;
                    }
                    if (routingResponse.getString("Message").equals("Success"))
                    {
                        indexes.put((Object) ("gplinkattr_" + domainId + "_*"));
                        patternsToVerify = patternsToVerify + "gplinkattr_" + domainId + "_*" + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("gplinkattr_" + domainId + "_*");
                    }
                }
                else
                {
                    indexes.put((Object) ("gplinkattr_" + domainId + "_*"));
                }
                final String templateName = "routing_allocation_ad_" + domainId;
                final JSONArray templateIndexes = new JSONArray();
                templateIndexes.put((Object) ("versioninfo_" + domainId + "_*"));
                templateIndexes.put((Object) ("rangedattr_" + domainId + "_*"));
                templateIndexes.put((Object) ("gplinkattr_" + domainId + "_*"));
                routingResponse = UpdateDynamicSettings.updateSettings(templateName, routingSetting, templateIndexes);
                if (!(routingResponse.getString("Status").equalsIgnoreCase("Success")))
                {
                    return null;
                }
            }
            // A null job list aborts with null, as the schedule lookup does.
            final JSONArray backupJobIds = SPBackupUtil.getBackupJobsByRepositoryId(backupRepoIds);
            if (backupJobIds == null)
            {
                return null;
            }
            for (int i = 0; i < backupJobIds.length(); ++i)
            {
                final long backupJobId = backupJobIds.getLong(i);
                if (!isDeleteNow)
                {
                    routingResponse = UpdateDynamicSettings.updateSettings("spdata_1_" + backupJobId + "_*", routingSetting);
                    if (!(routingResponse.getString("Status").equalsIgnoreCase("Success")))
                    {
                        return null;
                    }
                    if (routingResponse.getString("Message").equals("Success"))
                    {
                        indexes.put((Object) ("spdata_1_" + backupJobId + "_*"));
                        patternsToVerify = patternsToVerify + "spdata_1_" + backupJobId + "_*" + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("spdata_1_" + backupJobId + "_*");
                    }
                }
                else
                {
                    indexes.put((Object) ("spdata_1_" + backupJobId + "_*"));
                }
                if (!isDeleteNow)
                {
                    routingResponse = UpdateDynamicSettings.updateSettings("spdata_3_" + backupJobId + "_*", routingSetting);
                    if (!(routingResponse.getString("Status").equalsIgnoreCase("Success")))
                    {
                        return null;
                    }
                    if (routingResponse.getString("Message").equals("Success"))
                    {
                        indexes.put((Object) ("spdata_3_" + backupJobId + "_*"));
                        patternsToVerify = patternsToVerify + "spdata_3_" + backupJobId + "_*" + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("spdata_3_" + backupJobId + "_*");
                    }
                }
                else
                {
                    indexes.put((Object) ("spdata_3_" + backupJobId + "_*"));
                }
                if (!isDeleteNow)
                {
                    routingResponse = UpdateDynamicSettings.updateSettings("sp_restored_data*_" + backupJobId, routingSetting);
                    if (!(routingResponse.getString("Status").equalsIgnoreCase("Success")))
                    {
                        return null;
                    }
                    if (routingResponse.getString("Message").equals("Success"))
                    {
                        indexes.put((Object) ("sp_restored_data*_" + backupJobId));
                        patternsToVerify = patternsToVerify + "sp_restored_data*_" + backupJobId + ",";
                        shardsToVerify += ESNodeDetails.getShardCountFromPattern("sp_restored_data*_" + backupJobId);
                    }
                }
                else
                {
                    indexes.put((Object) ("sp_restored_data*_" + backupJobId));
                }
                // Delete mode also removes the job's change tokens and sets REPOSITORY_DELETED on
                // each backup operation, on its restores and on the job's last run.
                if (isDeleteNow)
                {
                    SPBackupUtil.deleteChangeTokensByBackupJob(backupJobId);
                    final ArrayList<Long> backupIdentifiers = SPBackupUtil.getAllBackupIdentifiers(backupJobId);
                    for (final Long backupOperationId : backupIdentifiers)
                    {
                        SPBackupUtil.updateBackupOperationStatus(backupOperationId, SPConstants.BackupJobStatus.REPOSITORY_DELETED.getId());
                        SPBackupUtil.updateAllRestoreOperationStatus(backupOperationId, SPConstants.BackupJobStatus.REPOSITORY_DELETED.getId());
                    }
                    SPBackupUtil.updateLastRunStatus(backupJobId, SPConstants.BackupJobStatus.REPOSITORY_DELETED.getId());
                }
                
                final String templateName = "routing_allocation_sp_backup_" + backupJobId;
                final JSONArray templateIndexes = new JSONArray();
                templateIndexes.put((Object) ("spdata_1_" + backupJobId + "_*"));
                templateIndexes.put((Object) ("spdata_3_" + backupJobId + "_*"));
                templateIndexes.put((Object) ("sp_restored_data*_" + backupJobId));
                routingResponse = UpdateDynamicSettings.updateSettings(templateName, routingSetting, templateIndexes);
                if (!(routingResponse.getString("Status").equalsIgnoreCase("Success")))
                {
                    return null;
                }
            }
            response.put("indexes", (Object) indexes);
            // Every pattern was appended with a trailing comma, so the last character is cut.
            // Example: "a_*,b_*," becomes "a_*,b_*".
            if (!patternsToVerify.isEmpty())
            {
                patternsToVerify = patternsToVerify.substring(0, patternsToVerify.length() - 1);
            }
            response.put("patternsToVerify", (Object) patternsToVerify);
            response.put("shardsToVerify", shardsToVerify);
            return response;
        }
        catch (Exception ex)
        {
            logger.severe("Exception in getIndexesFromRepositoryId" + LogWriter.getStackTrace(ex));
            return null;
        }
    }

    private static String getUnicastHosts(final NodeConfiguration prop) throws Exception
    {
        String unicastHosts = "";
        final String localhostName = ESUtil.getlocalHostAddress();
        String localMachine = localhostName;
        final int localhostTcpPort = ESUtil.getlocalhostTcpPort();
        if (localhostTcpPort != -1)
        {
            localMachine = localhostName + ":" + localhostTcpPort;
        }
        unicastHosts += ("\"" + localMachine + "\"");
        return unicastHosts;
    }

    /**
     * Copies the shared JVM options template to the node's options file with the heap flags
     * rewritten. heapInMB is the heap size times 1024, truncated by longValue; for example 1.5
     * gives -Xms1536m and -Xmx1536m. Returns true only if at least one -Xms or -Xmx line was
     * found; an IOException gives false.
     */
    public static synchronized boolean createJVMOptionFile(final NodeConfiguration prop)
    {
        boolean isEdited = false;
        final Float heapInMB = prop.getHeapSize() * 1024.0F;
        try
        {
            try
            {
                final File tempFile = new File(prop.getJVMOptionsFilePath());
                if (tempFile.exists())
                {
                    FileUtils.forceDelete(tempFile);
                }
                else
                {
                    LogWriter.general.info("file does not exist : " + prop.getJVMOptionsFilePath());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            BufferedReader reader = null;
            BufferedWriter writer = null;
            try
            {
                reader = new BufferedReader(new FileReader(ESConstants.jvmconfigfilepath));
                writer = new BufferedWriter(new FileWriter(prop.getJVMOptionsFilePath()));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (line.startsWith("-Xms"))
                    {
                        line = "-Xms" + heapInMB.longValue() + "m";
                        isEdited = true;
                    }
                    if (line.startsWith("-Xmx"))
                    {
                        line = "-Xmx" + heapInMB.longValue() + "m";
                        isEdited = true;
                    }
                    // Lines that are exactly empty and lines starting with -server are dropped;
                    // lines holding only whitespace are kept.
                    if (line.equalsIgnoreCase("") || line.startsWith("-server"))
                    {
                        continue;
                    }
                    writer.write(line + "\n");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Rethrown so an IOException reaches the outer catch and returns false, after the
                // finally block closes both streams and ignores any close error.
                throw e;
            }
            finally
            {
                try
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
                catch (IOException ex)
                {
                }
                try
                {
                    if (writer != null)
                    {
                        writer.close();
                    }
                }
                catch (IOException ex2)
                {
                }
            }
            return isEdited;
        }
        catch (IOException e2)
        {
            e2.printStackTrace();
            logger.log(Level.SEVERE, " createJVMOptionFile failed Exception " + LogWriter.getStackTrace(e2));
            return false;
        }
    }

    /**
     * Regenerates the node config from the base elasticsearch.yml in ES_CONF_PATH, replacing each
     * network.host line with the node's resolved IP address. isSuccess becomes true once
     * rewriteFile returns, whatever it returns, so it stays false only when resolving the host or
     * another step throws.
     */
    public static synchronized boolean rewriteEsFile(final NodeConfiguration prop)
    {
        boolean isSuccess = false;
        try
        {
            logger.log(Level.INFO, "rewriteEsFile");
            final String[] oldText =
            { "network.host:" };
            final String[] newText =
            { "network.host: " + InetAddress.getByName(prop.gethostName()).getHostAddress() };
            rewriteFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", prop.getConfigFilePath(), oldText, newText);
            isSuccess = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Copies oldFilePath to newFilePath line by line. Any line starting with oldText[index]
     * becomes newText[index], and lines are joined with the platform line separator. An existing
     * output file is deleted first, and any exception gives false. index advances only when
     * oldText.length equals index - 1; with the single-entry arrays rewriteEsFile passes it stays
     * 0, so every matching line is replaced.
     */
    public static synchronized boolean rewriteFile(final String oldFilePath, final String newFilePath, final String[] oldText, final String[] newText)
    {
        boolean isSuccess = false;
        try
        {
            logger.log(Level.INFO, "modfying from " + oldFilePath + " to " + newFilePath + " " + oldText);
            final BufferedReader input = new BufferedReader(new FileReader(oldFilePath));
            final StringBuilder contents = new StringBuilder();
            String line = null;
            int index = 0;
            final File file = new File(newFilePath);
            if (file.exists())
            {
                FileUtils.forceDelete(file);
            }
            while ((line = input.readLine()) != null)
            {
                if (!(line.startsWith(oldText[index])))
                {
                    contents.append(line);
                }
                else
                {
                    contents.append(newText[index]);
                    if (oldText.length == index - 1)
                    {
                        ++index;
                    }
                }
                contents.append(System.getProperty("line.separator"));
            }
            final FileWriter writers = new FileWriter(file, false);
            writers.write(contents.toString());
            writers.flush();
            if (writers != null)
            {
                writers.close();
            }
            isSuccess = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Checks the node before setup. A non-Success IP check is returned unchanged. An incompatible
     * Java runtime is tolerated only if the product's own JRE passes; otherwise status 3 and the
     * JRE error are stored on prop and a Failed response is returned. An unreadable Status is only
     * printed and checking continues.
     */
    public static JSONObject validateProperties(final NodeConfiguration prop, final BaseESOSHandler esosHandler) throws Exception
    {
        JSONObject response = esosHandler.checkIPconfig(prop);
        try
        {
            if (!(response.getString("Status").equalsIgnoreCase("Success")))
            {
                return response;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        final boolean isJRECompatible = esosHandler.javaCompatibilityCheck(prop);
        if (!isJRECompatible)
        {
            final boolean productJreCompatible = esosHandler.checkProductJRECompatibility(prop);
            if (!productJreCompatible)
            {
                prop.updateStatus(3, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.JRE_NOTCOMPATIBLE));
                return responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.JRE_NOTCOMPATIBLE));
            }
        }
        return responseBuilder("Success");
    }

    /**
     * Extracts the java.home value from remote text output. It takes the text from 12 characters
     * past the start of "java.home" up to 4 characters before "java.io.tmpdir", then trims it. The
     * else-if expands only one of the two short Program Files forms. Any exception, such as an end
     * index before the start, returns an empty string.
     */
    public static String getRemoteMachineJavaHome(final String responseFromServer)
    {
        try
        {
            String javaHome = responseFromServer.substring(responseFromServer.indexOf("java.home") + 12, responseFromServer.indexOf("java.io.tmpdir") - 4);
            javaHome = javaHome.trim();
            if (javaHome.contains("Progra~1"))
            {
                javaHome = javaHome.replace("Progra~1", "Program Files");
            }
            else if (javaHome.contains("Progra~2"))
            {
                javaHome = javaHome.replace("Progra~2", "Program Files (x86)");
            }
            return javaHome;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * The TCP port must be numeric; "default" or any other text throws NumberFormatException to
     * the caller.
     */
    public static boolean isRemotePortAvailable(final NodeConfiguration prop)
    {
        return isPortAvailable(prop.gethostName(), Integer.parseInt(prop.getTcpPort()));
    }

    /**
     * Here "available" means nothing accepted a connection. A successful connect returns false;
     * any failure, including refused, unreachable or unknown host, returns true. No timeout is
     * set, so the system connect timeout applies.
     */
    public static boolean isPortAvailable(final String hostName, final Integer port)
    {
        try
        {
            final Socket socket = new Socket(hostName, port);
            socket.close();
            return false;
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    /**
     * Reads cluster stats filtered to nodeName. Free and total filesystem bytes go through
     * GeneralUtil.formatSize, while the index store size is kept as raw bytes. On any failure the
     * object holds only the fields put before the error, possibly none.
     */
    public static JSONObject getRepositoryUsage(final String nodeName)
    {
        final JSONObject repositoryStats = new JSONObject();
        try
        {
            final Response response = ESUtil.getRestClient().performRequest("GET", "/_cluster/stats?nodeId=" + nodeName, new Header[0]);
            final String responseStr = EntityUtils.toString(response.getEntity());
            final JSONObject nodeStats = new JSONObject(responseStr);
            final JSONObject fileServerStats = nodeStats.getJSONObject("nodes").getJSONObject("fs");
            repositoryStats.put("freespace", GeneralUtil.formatSize(fileServerStats.getLong("free_in_bytes")));
            repositoryStats.put("capacity", GeneralUtil.formatSize(fileServerStats.getLong("total_in_bytes")));
            repositoryStats.put("backupSize", nodeStats.getJSONObject("indices").getJSONObject("store").getLong("size_in_bytes"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE, " getRepositoryUsage failed Exception " + LogWriter.getStackTrace(e));
        }
        return repositoryStats;
    }

    /**
     * Only Windows is handled: the bundled elasticsearch-env.bat is copied to the node's env path
     * with JAVA_HOME set. Any other system returns false and writes nothing.
     */
    public static synchronized boolean editElasticsearchScriptFile(final String javaHome, final String operatingSystem, final NodeConfiguration prop) throws IOException
    {
        if (operatingSystem.contains("Windows"))
        {
            final String srcFile = RmpPaths.ES_BIN + File.separator + "elasticsearch-env.bat";
            final String destFile = prop.getESEnvFilePath();
            return editScriptFile(javaHome, srcFile, destFile, operatingSystem);
        }
        return false;
    }

    /**
     * Copies srcFile to destFile with "\n" line endings, replacing the first JAVA_HOME assignment.
     * Windows matches "SET JAVA_HOME=" and other systems match "JAVA_HOME=", both with case. An
     * empty javaHome points to the jre folder beside the script's parent directory. Returns true
     * only if a line was replaced; errors propagate after both streams are closed.
     */
    public static boolean editScriptFile(final String javaHome, final String srcFile, final String destFile, final String operatingSystem) throws IOException
    {
        boolean flag = false;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try
        {
            reader = new BufferedReader(new FileReader(srcFile));
            writer = new BufferedWriter(new FileWriter(destFile));
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (operatingSystem.contains("Windows"))
                {
                    if (line.contains("SET JAVA_HOME=") && !flag)
                    {
                        if (javaHome.equals(""))
                        {
                            line = "SET JAVA_HOME=%~dp0..\\jre";
                        }
                        else
                        {
                            line = "SET JAVA_HOME=" + javaHome;
                        }
                        // Setting flag makes only the first matching line change; later JAVA_HOME
                        // lines are copied unchanged.
                        flag = true;
                    }
                }
                else if (line.contains("JAVA_HOME=") && !flag)
                {
                    if (javaHome.equals(""))
                    {
                        line = "JAVA_HOME=$ES_HOME/../jre";
                    }
                    else
                    {
                        line = "JAVA_HOME=" + javaHome;
                    }
                    flag = true;
                }
                writer.write(line + "\n");
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            try
            {
                if (writer != null)
                {
                    writer.close();
                }
            }
            catch (IOException ex2)
            {
                ex2.printStackTrace();
            }
        }
        return flag;
    }

    public static boolean isNodeInUse(final RepositoryMapper repositoryMapper)
    {
        // Asks the mapper whether the node is in use, scoped to the NODE_OPERATIONS module.
        return repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS);
    }

    public static String refineDirectoryPath(final String path)
    {
        // Wraps paths containing a space in double quotes for command lines. Example: C:\Program
        // Files\es becomes "C:\Program Files\es"; paths without spaces are returned unchanged.
        return path.contains(" ") ? ("\"" + path + "\"") : path;
    }

    public static JSONObject responseBuilder(final String message)
    {
        // Uses the same text as both Status and Message, so responseBuilder("Success") yields a
        // response the callers' Status checks accept.
        return responseBuilder(message, message);
    }

    /**
     * Builds the Status/Message object that callers test with a case-insensitive "Success"
     * comparison; a JSONException is only printed, and the object is returned with whatever was
     * put before it.
     */
    public static JSONObject responseBuilder(final String status, final String message)
    {
        final JSONObject obj = new JSONObject();
        try
        {
            obj.put("Status", status);
            obj.put("Message", message);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return obj;
    }
}
