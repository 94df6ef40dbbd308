/*
 * Reads Elasticsearch cluster state over the REST API, and repository and backup records from the
 * product database, to report node, shard, index and repository details. getLiveNodeDetails builds
 * one entry per node from /_nodes plus a per-node /_nodes/stats call, and retries with a fresh
 * client when the request fails. The cluster's transient allocation-exclude list is cached in a
 * static string guarded by one lock. removeUnknownNodes and reAddUnknownNode read that cache,
 * write a new list through UpdateDynamicSettings and then reload the cache, which keeps it in step
 * with the cluster. Most methods log failures and return null, zero, empty or false instead of
 * throwing.
 */
package com.calvodex.rmp.es.node;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.settings.BackupSettings;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESNodeDetails {

    /**
     * One shared logger for every method here, except getRepositoryDetails, which logs elsewhere.
     */
    public static Logger logger = LogWriter.elasticsearch;

    /* Get live node details with retries */
    public static JSONObject getLiveNodeDetailsWithRetry() {
        // "_all" targets every node, and this variant retries on any failure, not only on failures
        // ESUtil classes as retryable.
        return getLiveNodeDetailsWithRetry("_all");
    }
    public static JSONObject getLiveNodeDetails() {
        // Without the retry flag, a failed request is retried only when
        // ESUtil.isRetryableException accepts the exception.
        return getLiveNodeDetails("_all");
    }
    public static JSONObject getLiveNodeDetailsWithRetry(String nodesToSearch) {
        // Starts at retry count 0 with alwaysRetry set and no filesystem or index statistics.
        return getLiveNodeDetails(ESUtil.getRestClient(),true,0,nodesToSearch,false);
    }

    public static JSONObject getLiveNodeDetails(String nodesToSearch) {
        return getLiveNodeDetails(nodesToSearch, false);
    }

    /**
     * With getfsInfo set, each node entry also gets BACKUP_SIZE, REPOSITORY_CAPACITY and
     * REPOSITORY_FREE_SPACE in bytes.
     */
    public static JSONObject getLiveNodeDetails(String nodesToSearch, boolean getfsInfo) {
        return getLiveNodeDetails(ESUtil.getRestClient(), false, 0, nodesToSearch, getfsInfo);
    }

    /**
     * Returns a JSONObject with a boolean "localServerStatus" plus one entry per node, keyed by
     * node name, holding NODE_ID, NODE_NAME, HOST_NAME, IP, UPTIME, TOTALHEAP and USEDHEAP.
     */
    private static JSONObject getLiveNodeDetails(RestClient restClient,boolean alwaysRetry,int retriedCount,String nodesToSearch, boolean getfsInfo){
       JSONObject nodeDetails = new JSONObject();
        try {
            // Availability is tested with ESUtil.getRestClientWithNoLock, but the requests go
            // through the restClient argument, which on a retry is the client from
            // getRestClientForRetry.
            if (ESUtil.getRestClientWithNoLock() != null) {
                nodeDetails.put("localServerStatus", true);
                // nodesToSearch goes into the path as given, so "_all" requests /_nodes/_all.
                Response nodesResponse = restClient.performRequest("GET", "/_nodes/" + nodesToSearch, new Header[0]);
                JSONObject noderespObj = new JSONObject(EntityUtils.toString(nodesResponse.getEntity()));
                JSONObject nodesList = noderespObj.getJSONObject("nodes");
                Iterator nodeIds = nodesList.keys();
                while (nodeIds.hasNext()) {
                    String nodeId = nodeIds.next().toString();
                    // A failure for one node is logged and skips only that node, so the others are
                    // still reported and no retry is triggered.
                    try {
                        JSONObject nodeStats = nodesList.getJSONObject(nodeId);
                        String nodeName = nodeStats.getString("name");
                        JSONObject details = new JSONObject();
                        details.put("NODE_ID", nodeId);
                        details.put("NODE_NAME", nodeName);
                        details.put("HOST_NAME", nodeStats.getString("host"));
                        details.put("IP", nodeStats.getString("ip"));
                        // For example, getfsInfo true and node id abc give
                        // "/_nodes/stats/jvm,fs,indices?nodeId=abc"; the response is then read at
                        // nodes.abc, and if that key is absent getJSONObject throws and the node
                        // is skipped.
                        String endpoint="/_nodes/stats/jvm"+(getfsInfo ? ",fs,indices" : "")+"?nodeId="+nodeId;
                        Response clusterResponse = restClient.performRequest("GET", endpoint, new Header[0]);
                        JSONObject clusterRespObj = new JSONObject(EntityUtils.toString(clusterResponse.getEntity()));
                        JSONObject nodeInfo =clusterRespObj.getJSONObject("nodes").getJSONObject(nodeId);
                        if (getfsInfo){
                            JSONObject storeInfo= nodeInfo.getJSONObject("indices").getJSONObject("store");
                            details.put("BACKUP_SIZE", storeInfo.getLong("size_in_bytes"));

                            JSONObject fsInfo = nodeInfo.getJSONObject("fs");
                            details.put("REPOSITORY_CAPACITY",fsInfo.getJSONObject("total").getLong("total_in_bytes"));
                            details.put("REPOSITORY_FREE_SPACE", fsInfo.getJSONObject("total").getLong("available_in_bytes"));
                        }

                        JSONObject jvmStats = nodeInfo.getJSONObject("jvm");
                        // Uptime is converted to whole seconds by integer division before
                        // formatting, so 90500 ms becomes 90 seconds.
                        details.put("UPTIME", GeneralUtil.formatTimeUnit(jvmStats.getLong("uptime_in_millis") / 1000));

                        JSONObject memStats = jvmStats.getJSONObject("mem");
                        details.put("TOTALHEAP", GeneralUtil.formatSize(memStats.getLong("heap_max_in_bytes")));
                        details.put("USEDHEAP", GeneralUtil.formatSize(memStats.getLong("heap_used_in_bytes")));
                        // Entries are keyed by node name, so a node sharing a name with an earlier
                        // one overwrites it.
                        nodeDetails.put(nodeName, details);
                    } catch (Exception ex) {
                        logger.severe("Exception While getting node details for nodeId " + LogWriter.getStackTrace(ex));
                    }
                }
            } else {
                // With no client, the result holds only this flag and no node entries.
                nodeDetails.put("localServerStatus", false);
            }
        }catch (Exception e){
            // Only failures outside the per-node loop reach here, such as the /_nodes call or
            // parsing its body. Retries continue while retriedCount is below 3, so one call makes
            // at most four attempts (counts 0, 1, 2 and 3).
            boolean isRetryableException = ESUtil.isRetryableException(e);
            if ((isRetryableException || alwaysRetry) && retriedCount < 3) {
                logger.severe("Retryable Exception in ESNodeDetails.getLiveNodeDetails: nodesToSearch: "+nodesToSearch+" Exception: " + e + " isRetryableException: " + isRetryableException);
                retriedCount++;
                RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
                logger.severe("Retrying getLiveNodeDetails: nodesToSearch: "+nodesToSearch);
                // The retry's result replaces nodeDetails entirely, discarding the
                // localServerStatus written by the failed attempt.
                nodeDetails = getLiveNodeDetails(restClient1,alwaysRetry, retriedCount,nodesToSearch,getfsInfo);
                // Only the client created for this retry is closed here, after the recursive call
                // has finished with it; the restClient argument is left open.
                ESUtil.closeClient(restClient1);
            }else {
                logger.severe("Exception in ESNodeDetails.getLiveNodeDetails: nodesToSearch: "+nodesToSearch+" Exception:\n" + LogWriter.getStackTrace(e));
            }
        }
        return nodeDetails;
    }

    /**
     * Maps node name to node id; the map is empty when no client is available and null when the
     * request or parsing fails. A duplicate node name keeps the last id seen.
     */
    public static HashMap<String, String> getNodeIdMap()  {

        try {
            HashMap<String, String> map = new HashMap<>();
            RestClient client = ESUtil.getRestClientWithNoLock();
            if (client != null) {
                Response nodesResponse = client.performRequest("GET", "/_nodes/_all", new Header[0]);
                JSONObject noderespObj = new JSONObject(EntityUtils.toString(nodesResponse.getEntity()));
                JSONObject nodesList = noderespObj.getJSONObject("nodes");
                Iterator nodeIds = nodesList.keys();
                while (nodeIds.hasNext()) {
                    String nodeId = nodeIds.next().toString();
                    JSONObject nodeStats = nodesList.getJSONObject(nodeId);
                    String nodeName = nodeStats.getString("name");
                    map.put(nodeName, nodeId);
                }
            }
            return map;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getNodeIdMap"+ LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Cached comma-separated node names from the transient exclude setting; null means not yet
     * loaded or the last load failed, and "" means no exclusion is set.
     */
    private static String clusterTransientSettings = null;
    private static final Object CLUSTER_TRANSIENT_SETTINGS_LOCK = new Object();

    /**
     * Loads the cache on first use and returns "" rather than null, so callers can call equals,
     * split or indexOf on the result without a null check.
     */
    public static String getClusterTransientSettings() {
        synchronized (CLUSTER_TRANSIENT_SETTINGS_LOCK) {
            if (clusterTransientSettings == null) {
                initClusterTransientSettings();
            }
            return clusterTransientSettings == null ? "" : clusterTransientSettings;
        }
    }

    /**
     * Java monitors are reentrant, so getClusterTransientSettings can call this while it already
     * holds the lock. When no client is available the cache keeps its previous value.
     */
    public static void initClusterTransientSettings(){
        synchronized (CLUSTER_TRANSIENT_SETTINGS_LOCK) {
            try {
                RestClient client = ESUtil.getRestClientWithNoLock();
                if (client != null) {
                    // filter_path trims the response to transient settings whose path ends in
                    // exclude; an empty filtered result has no "transient" key.
                    Response clusterResponse = client.performRequest("GET", "/_cluster/settings?filter_path=transient.**.exclude" , new Header[0]);
                    JSONObject clusterRespObj = new JSONObject(EntityUtils.toString(clusterResponse.getEntity()));
                    if(clusterRespObj.has("transient")) {
                        // If "transient" exists but lacks this exact path, getJSONObject throws
                        // and the catch below resets the cache.
                        clusterTransientSettings = clusterRespObj.getJSONObject("transient").getJSONObject("cluster").getJSONObject("routing").getJSONObject("allocation").getJSONObject("exclude").getString("_name");
                    } else {
                        clusterTransientSettings = "";
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getShardCount" + LogWriter.getStackTrace(e));
                // Resetting to null makes the next getClusterTransientSettings call reload.
                clusterTransientSettings = null;
            }
        }
    }

    /**
     * Returns the total shard count from /_cluster/stats with the node id as a query parameter, 0
     * when the response has no total, and null when no client is available or the request fails,
     * so callers can tell "unknown" from zero.
     */
    public static Integer getShardCount(String nodeId) {
        try {
            RestClient client = ESUtil.getRestClientWithNoLock();
            if (client != null) {
                Response clusterResponse = client.performRequest("GET", "/_cluster/stats?nodeId=" + nodeId, new Header[0]);
                JSONObject clusterRespObj = new JSONObject(EntityUtils.toString(clusterResponse.getEntity()));
                JSONObject shards = clusterRespObj.getJSONObject("indices").getJSONObject("shards");
                if(shards.has("total")) {
                    return shards.getInt("total");
                } else {
                    return 0;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getShardCount" + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Runs a _count over the index pattern and returns _shards.total, the number of shards the
     * count touched. Every failure path returns 0, including a missing client.
     */
    public static Integer getShardCountFromPattern(String pattern) {
        try {
            RestClient client = ESUtil.getRestClientWithNoLock();
            if (client != null) {
                Response response = client.performRequest("GET", "/" + pattern + "/_count", new Header[0]);
                JSONObject respObj = new JSONObject(EntityUtils.toString(response.getEntity()));
                JSONObject shards = respObj.getJSONObject("_shards");
                if(shards.has("total")) {
                    return shards.getInt("total");
                } else {
                    return 0;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getShardCountFromPattern" + LogWriter.getStackTrace(e));
        }
        return 0;
    }

    /**
     * Uses ESUtil.getRestClient rather than the no-lock client, and returns one JSON object per
     * shard copy with only its node and state fields, or null on a missing client or an error.
     */
    public static JSONArray getShardStatus(String pattern) {
        try {
            RestClient client = ESUtil.getRestClient();
            if (client == null) {
                return null;
            }
            Response response = client.performRequest("GET", "/_cat/shards/" + pattern + "?h=node,state&format=json" , new Header[0]);
            JSONArray respObj = new JSONArray(EntityUtils.toString(response.getEntity()));
            return respObj;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getShardStatus" + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Joins RMPStorageRepository to RMPESNodesDetails on REPOSITORY_ID for one repository and
     * returns its id, name, host name and node name, or null.
     */
    public static JSONObject getRepositoryDetails(Long repositoryId) {
        JSONObject repoDetails = null;
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            Join join1 = new Join("RMPStorageRepository", "RMPESNodesDetails",
                    new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, Join.INNER_JOIN);

            query.addJoin(join1);
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "HOST_NAME"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "NODE_NAME"));
            query.setCriteria(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
            query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), true));
            query.setRange(new Range(1, -1));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            // Zero matching rows, or more than one (several node rows joined to the same
            // repository), leave the result null.
            if (model.getRowCount() == 1) {
                repoDetails = new JSONObject();
                // Column indexes 0 to 3 follow the order of the addSelectColumn calls above.
                repoDetails.put("REPOSITORY_ID", (Long) model.getValueAt(0, 0));
                repoDetails.put("REPOSITORY_NAME", model.getValueAt(0, 1).toString());
                repoDetails.put("HOST_NAME", model.getValueAt(0, 2).toString());
                repoDetails.put("NODE_NAME", model.getValueAt(0, 3).toString());
            }

        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getRepositoryDetails()  : " + LogWriter.getStackTrace(ex));
        }
        return repoDetails;

    }

    /**
     * Combines the total shard count from /_cluster/stats with the active, primary, unassigned and
     * relocating counts from /_cluster/health. Returns null when no client is available, or when
     * either call or any expected health field fails, because getInt and getDouble throw on a
     * missing key.
     */
    public static JSONObject getShardsDetails() {
        try {
            RestClient client = ESUtil.getRestClientWithNoLock();
            if (client != null) {
                JSONObject details = new JSONObject();
                Response clusterResponse = client.performRequest("GET", "/_cluster/stats", new Header[0]);
                JSONObject clusterRespObj = new JSONObject(EntityUtils.toString(clusterResponse.getEntity()));
                JSONObject shards = clusterRespObj.getJSONObject("indices").getJSONObject("shards");
                details.put("TotalShards", shards.has("total") ? shards.getInt("total") : 0);

                Response clusterHealthResponse = client.performRequest("GET", "/_cluster/health", new Header[0]);
                JSONObject clusterHealthRespObj = new JSONObject(EntityUtils.toString(clusterHealthResponse.getEntity()));
                details.put("ActiveShards", clusterHealthRespObj.getInt("active_shards"));
                details.put("ActivePrimaryShards", clusterHealthRespObj.getInt("active_primary_shards"));
                details.put("ActiveShardsPercent", clusterHealthRespObj.getDouble("active_shards_percent_as_number"));
                details.put("UnassignedShards", clusterHealthRespObj.getInt("unassigned_shards"));
                details.put("RelocatingShards", clusterHealthRespObj.getInt("relocating_shards"));
                return details;
            } else {
                return null;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getShardsDetails" + LogWriter.getStackTrace(ex), ex);
            return null;
        }
    }

    /**
     * Builds two maps keyed by the repository id of every RMPStorageRepository row: one to a
     * RepositoryMapper for the repository itself, the other to a RepositoryMapper for its meta
     * repository. Both are registered together and the first map is returned.
     */
    public static HashMap registerAllNodeObjects(){
        logger.info("API called: ESNodeDetails.registerAllNodeObjects()");
        HashMap repositoryHash = null;
        HashMap metaRepositoryHash = null;
        try{
            Iterator rowIterator = null;
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPStorageRepository", (Criteria) null);
            rowIterator = dataObject.getRows("RMPStorageRepository");
            if(rowIterator != null){
                repositoryHash = new HashMap();
                metaRepositoryHash = new HashMap();
                while (rowIterator.hasNext())
                {
                    Row row = (Row) rowIterator.next();
                    Long repositoryId = (Long) row.get(
                            "REPOSITORY_ID");
                    // A failure looking up any one meta repository aborts the whole method, so
                    // nothing is registered and null is returned.
                    Long metaRepositoryId = RepositoryUtil.getMetaRepositoryDetails(repositoryId).getLong("REPOSITORY_ID");
                    repositoryHash.put(repositoryId, new RepositoryMapper(repositoryId));
                    metaRepositoryHash.put(repositoryId, new RepositoryMapper(metaRepositoryId));
                }
            }
            if (repositoryHash != null) {
                // Registration happens once, after every row has been mapped.
                RepositoryCollectionManager.getCollectionManager().registerAll(repositoryHash,metaRepositoryHash);
            } else {
                logger.severe("No ES nodes Registered");
            }
            return repositoryHash;
        }catch(Exception e) {
            logger.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
            return null;
        }

    }

    /**
     * Reconciles the exclude list with nodeList. Each live node that is not in nodeList is added
     * to the exclusion, and each listed node is removed from it. Excluded names that are not live
     * are kept. For example, with exclusion "n3", live nodes n1, n2 and n3, and nodeList [n1, n3],
     * the new exclusion is "n2".
     */
    public static void removeUnknownNodes(JSONObject liveNodeDetails, ArrayList nodeList){
        String excludeNodes = ESNodeDetails.getClusterTransientSettings();
        // The empty case is handled separately because "".split(",") returns one empty string,
        // which would enter the list as a node name.
        ArrayList<String> excludeNodesList = excludeNodes.equals("")? new ArrayList<>() : new ArrayList<String>(Arrays.asList(excludeNodes.split(",")));
        Iterator liveNodeKeys = liveNodeDetails.keys();
        boolean update = false;
        while (liveNodeKeys.hasNext()){
            String nodeName = liveNodeKeys.next().toString();
            // Skips the status flag that getLiveNodeDetails adds next to the node entries.
            if(!nodeName.equalsIgnoreCase("localServerStatus")){
                if(!nodeList.contains(nodeName)){
                    if(!excludeNodesList.contains(nodeName)){
                        excludeNodesList.add(nodeName);
                        update = true;
                    }
                } else if(excludeNodesList.contains(nodeName)){
                    excludeNodesList.remove(nodeName);
                    update = true;
                }
            }
        }
        // The cluster is written only when the list changed, and the cache is reloaded afterwards
        // so later reads see the new value.
        if(update){
            logger.info("Removing unknown node from cluster. NodeName : " + StringUtils.join(excludeNodesList, ","));
            UpdateDynamicSettings.updateClusterSetting(UpdateDynamicSettings.clusterRoutingAllocationExclude, StringUtils.join(excludeNodesList, ","));
            ESNodeDetails.initClusterTransientSettings();
        }
    }

    /**
     * Removes one name from the comma-separated exclusion by string replacement. It tries "name,"
     * first, then ",name", then the bare name, so "n1,n2,n3" without n2 becomes "n1,n3", and "n3"
     * alone becomes "".
     */
    public static void reAddUnknownNode(String nodeName){
        String excludeNodes = ESNodeDetails.getClusterTransientSettings();
        // The setting is written exactly when the original list was non-empty, so removing the
        // last name still clears it on the cluster, while an empty list causes no call at all.
        boolean forceUpdate = !excludeNodes.isEmpty();
        if(excludeNodes.indexOf(nodeName + ",") != -1) {
            excludeNodes = excludeNodes.replace(nodeName + ",", "");
        } else if(excludeNodes.indexOf("," + nodeName) != -1){
            excludeNodes = excludeNodes.replace("," + nodeName, "");
        } else {
            excludeNodes = excludeNodes.replace(nodeName, "");
        }
        // Logs the remaining exclusion list, not the re-added name.
        logger.info("Readding unknown node to cluster if present. NodeName : " + excludeNodes);
        if(forceUpdate || !excludeNodes.isEmpty()){
            UpdateDynamicSettings.updateClusterSetting(UpdateDynamicSettings.clusterRoutingAllocationExclude, excludeNodes);
            ESNodeDetails.initClusterTransientSettings();
        }
    }

    /**
     * Returns a comma-separated list of index patterns that match at least one existing index,
     * covering the repository's configured domains and, when not integrated with ADMP, its Office
     * 365 and SharePoint backups. For example, domain 5 with only versioninfo indices yields
     * "versioninfo_5_*". After an exception, the patterns collected so far are returned.
     */
    public static String getIndicesInNode(Long repositoryId) {
        String indices = "";
        try {
            JSONArray domainIds = BackupSettings.getConfiguredDomains(repositoryId);
            for(int i = 0;i < domainIds.length(); i++) {
                Long domainId = domainIds.getLong(i);
                if((ESIndexer.getIndicesWithRetry("versioninfo_"+domainId+"_*")).size() > 0) {
                    indices += ("versioninfo_"+domainId+"_*,");
                }
                if((ESIndexer.getIndicesWithRetry("rangedattr_"+domainId+"_*")).size() > 0) {
                    indices += ("rangedattr_"+domainId+"_*,");
                }
                if((ESIndexer.getIndicesWithRetry("gplinkattr_"+domainId+"_*")).size() > 0) {
                    indices += ("gplinkattr_"+domainId+"_*,");
                }
                if((ESIndexer.getIndicesWithRetry("bitlockerkey_"+domainId+"_*")).size() > 0) {
                    indices += ("bitlockerkey_"+domainId+"_*,");
                }
            }
            if(!GeneralUtil.isRMPIntegratedToADMP()) {
                List<Long> backupRepoIds = RepositoryUtil.getBackupReposForESRepoId(repositoryId);
                JSONArray backupIds = O365BackupUtil.getSchedulesFromRepositoryId(backupRepoIds);
                for(int i = 0;i < backupIds.length(); i++) {
                    Long backupId = backupIds.getLong(i);
                    if((ESIndexer.getIndicesWithRetry("o365mailboxcontent_"+backupId+"_*")).size() > 0) {
                        indices += ("o365mailboxcontent_"+backupId+"_*,");
                    }
                    if((ESIndexer.getIndicesWithRetry("o365mailboxtree_"+backupId+"_*")).size() > 0) {
                        indices += ("o365mailboxtree_"+backupId+"_*,");
                    }
                    // In restore indices the backup id comes last, after the wildcard.
                    if((ESIndexer.getIndicesWithRetry("o365restoremailbox_*_"+backupId)).size() > 0) {
                        indices += ("o365restoremailbox_*_"+backupId+",");
                    }
                }
                JSONArray backupJobIds = SPBackupUtil.getBackupJobsByRepositoryId(backupRepoIds);
                for(int i = 0;i < backupJobIds.length(); i++) {
                    Long backupId = backupJobIds.getLong(i);
                    // This pattern is checked for existence with indexExitsWithRetry rather than
                    // by counting matching indices.
                    if(ESIndexer.indexExitsWithRetry("spdata_1_"+backupId+"_*")) {
                        indices += ("spdata_1_"+backupId+"_*,");
                    }
                    if((ESIndexer.getIndicesWithRetry("spdata_3_"+backupId+"_*")).size() > 0) {
                        indices += ("spdata_3_"+backupId+"_*,");
                    }
                    if((ESIndexer.getIndicesWithRetry("sp_restored_data*_"+backupId)).size() > 0) {
                        indices += ("sp_restored_data*_"+backupId+",");
                    }
                }
            }
            // Drops the trailing comma that every appended pattern carries.
            if(!indices.isEmpty()) {
                indices = indices.substring(0, indices.length()-1);
            }
        } catch (Exception ex) {
            logger.severe("Exception in getIndicesInNode" + LogWriter.getStackTrace(ex));
        }
        return indices;
    }

    /**
     * Returns true at the first kind of backup found, checking in order: configured domains, then
     * (when not integrated with ADMP) Office 365 schedules, SharePoint jobs and Google backup
     * schedules. Returns false when none is found or any lookup throws.
     */
    public static Boolean hasBackupsInNode(Long repositoryId) {
        try {
            JSONArray domainIds = BackupSettings.getConfiguredDomains(repositoryId);
            if(domainIds.length() > 0) {
                return true;
            }
            if(!GeneralUtil.isRMPIntegratedToADMP()) {
                List<Long> backupRepoIds = RepositoryUtil.getBackupReposForESRepoId(repositoryId);
                JSONArray backupIds = O365BackupUtil.getSchedulesFromRepositoryId(backupRepoIds, false);
                if(backupIds.length() > 0) {
                    return true;
                }
                JSONArray backupJobIds = SPBackupUtil.getBackupJobsByRepositoryId(backupRepoIds, false);
                if(backupJobIds.length() > 0) {
                    return true;
                }
                backupJobIds = GBackupUtil.getSchedulesFromRepositoryId(backupRepoIds, false);
                if(backupJobIds.length() > 0) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.severe("Exception in hasBackupsInNode" + LogWriter.getStackTrace(ex));
        }
        return false;
    }

}
