/*
 * Wraps Elasticsearch index administration and document writes behind static helpers and a
 * per-instance bulk pipeline. Most static operations come in pairs, a plain one and a WithRetry
 * one, which both hand off to a private recursive worker. On failure, that worker asks ESUtil for
 * a fresh client and calls itself again, with at most three retries. Plain variants retry only
 * exceptions that ESUtil.isRetryableException accepts, while WithRetry variants retry any
 * exception. Errors from Elasticsearch calls are caught and logged, so callers see false, null,
 * HEALTH_STATUS_RED or no effect. Instances queue index, update and delete requests into a
 * BulkProcessor whose listener counts in-flight batches; every 500 queued requests, or on an
 * explicit waitForCompletion, the caller blocks until the batches finish, timed-out batches are
 * re-sent, and the counts are folded into the instance totals.
 */
package com.calvodex.rmp.es;

import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESIndexer {
	
	/**
	 * Assigned by the static initializer near the end of the class. Static initializers run in
	 * text order, so this null assignment runs first and cannot overwrite the instance built
	 * later.
	 */
	private static ESIndexer staticIndexer = null;
	
	private static final Logger LOGGER = LogWriter.elasticsearch;
	
	/**
	 * Turns a list of index names or wildcard patterns into a comma-separated list of indices that
	 * exist right now, for use in a URL path. For example, ["a", "logs-*"] with logs-1 and logs-2
	 * matching and "a" present builds ",a,logs-1,logs-2", which is trimmed to "a,logs-1,logs-2".
	 * The result is empty when nothing exists. The retry flag picks the WithRetry lookups instead
	 * of the plain ones.
	 */
	private static String getIndicesStringFromArray(String indices[], boolean retry) {
		String indicesString = "";
		for(String index: indices) {
			// A pattern is expanded through _cat/indices; if that lookup finally fails it returns
			// null, and the pattern then adds nothing.
			if(index.contains("*")) {
				ArrayList<String> subIndices = retry ? getIndicesWithRetry(index) : getIndices(index);
				if(subIndices != null) {
					for(String subIndex: subIndices) {
						// Each expanded name is probed again with HEAD, so only names that answer
						// 200 are kept.
						if(retry ? indexExitsWithRetry(subIndex) : indexExits(subIndex)) {
							indicesString = indicesString + "," + subIndex;
						}
					}
				}
			}
			else {
				if(retry ? indexExitsWithRetry(index) : indexExits(index)) {
					indicesString = indicesString + "," + index;
				}
			}
		}
		// Every name was appended with a leading comma, so the first character is dropped; an
		// empty string stays empty.
		if(indicesString.length() > 0) {
			indicesString = indicesString.substring(1, indicesString.length());
		}
		return indicesString;
	}
	
	public static void createIndex(String indexName, JSONObject settingsJson)
	{
		createIndex(ESUtil.getRestHighLevelClient(), false, 0, indexName, settingsJson);
	}
	
	public static void createIndexWithRetry(String indexName, JSONObject settingsJson)
	{
		createIndex(ESUtil.getRestHighLevelClient(), true, 0, indexName, settingsJson);
	}
	
	/**
	 * Shows the retry scheme that the other private workers repeat. retriedCount starts at 0 and
	 * is checked before it is incremented, so there are at most four attempts in total. Each retry
	 * runs on a client from ESUtil.getRestHighLevelClientForRetry, which is closed once the nested
	 * call returns. The client passed in is never closed here. The final failure is only logged.
	 */
	private static void createIndex(RestHighLevelClient restHighLevelClient, boolean alwaysRetry, int retriedCount, String indexName, JSONObject settingsJson)
	{
		try
		{
			LOGGER.info("Creating index - " + indexName);
			CreateIndexRequest request = new CreateIndexRequest(indexName);
			Settings settings = Settings.EMPTY;
			// Only numberOfShards and numberOfReplicas are read from the JSON; any other key is
			// ignored. With null JSON, the index is created with empty settings.
			if(settingsJson != null)
			{
				Settings.Builder builder = Settings.builder();
				if(settingsJson.has("numberOfShards"))
				{
					builder.put("index.number_of_shards", settingsJson.getInt("numberOfShards"));
				}
				if(settingsJson.has("numberOfReplicas"))
				{
					builder.put("index.number_of_replicas", settingsJson.getInt("numberOfReplicas"));
				}
				settings = builder.build();
			}
			request.settings(settings);
			restHighLevelClient.indices().create(request);
		}
		catch (Exception e)
		{
			boolean isRetryableException = ESUtil.isRetryableException(e);
			// With retriedCount at 0, 1 and 2 this branch retries. At 3 it falls through to the
			// final log line.
			if((isRetryableException || alwaysRetry) && retriedCount < 3)
			{
				LOGGER.severe("Retryable Exception in ESIndexer.createIndex: indexName: " + indexName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestHighLevelClient restHighLevelClient1 = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying createIndex " + indexName);
				createIndex(restHighLevelClient1, alwaysRetry, retriedCount, indexName, settingsJson);
				ESUtil.closeClient(restHighLevelClient1);
			}
			else
			{
				LOGGER.severe("Exception in ESIndexer.createIndex: IndexName: " + indexName + " Stacktrace:\n" + LogWriter.getStackTrace(e));
			}
		}
	}
	
	public static void refreshIndex(String indexName)
	{
		refreshIndex(ESUtil.getRestHighLevelClient(), false, 0, indexName);
	}
	
	public static void refreshIndexWithRetry(String indexName)
	{
		refreshIndex(ESUtil.getRestHighLevelClient(), true, 0, indexName);
	}
	
	/**
	 * Refreshes the named index so that recent writes become searchable. It follows the same
	 * four-attempt retry scheme as createIndex and only logs the final failure.
	 */
	private static void refreshIndex(RestHighLevelClient restClient, boolean alwaysRetry, int retriedCount, String indexName)
	{
		try
		{
			RefreshRequest refreshRequest = new RefreshRequest(indexName);
			restClient.indices().refresh(refreshRequest, RequestOptions.DEFAULT);
		}
		catch (Exception e)
		{
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3)
			{
				LOGGER.severe("Retryable Exception in ESIndexer.refreshIndex: indexName: " + indexName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestHighLevelClient restClient1 = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying refreshIndex " + indexName);
				refreshIndex(restClient1, alwaysRetry, retriedCount, indexName);
				ESUtil.closeClient(restClient1);
			}
			else
			{
				LOGGER.severe("Exception in ESIndexer.refreshIndex: " + LogWriter.getStackTrace(e));
			}
		}
	}
	
	public static void deleteByQuery(QueryBuilder query, String... indexName)
	{
		deleteByQuery(ESUtil.getRestHighLevelClient(), false, 0, query, indexName);
	}
	
	public static void deleteByQueryWithRetry(QueryBuilder query, String... indexName)
	{
		deleteByQuery(ESUtil.getRestHighLevelClient(), true, 0, query, indexName);
	}
	
	/**
	 * Deletes every document matching the query in the given indices. Besides the usual checks, a
	 * retry also needs ESUtil.checkHealthAndStopRetrying to return false, so it can end the
	 * retries early based on its health check of these indices.
	 */
	private static void deleteByQuery(RestHighLevelClient restHighLevelClient, boolean alwaysRetry, int retriedCount, QueryBuilder query, String... indexName)
	{
		try
		{
			LOGGER.info("DeleteByQuery index - " + Arrays.toString(indexName));
			DeleteByQueryRequest request = new DeleteByQueryRequest(indexName);
			// With "proceed", version conflicts on matched documents are counted and skipped
			// instead of aborting the whole delete.
			request.setConflicts("proceed");
			request.setQuery(query);
			
			BulkByScrollResponse bulkResponse = restHighLevelClient.deleteByQuery(request, RequestOptions.DEFAULT);
			// Search and bulk failures reported inside a completed response are only counted in
			// this log line. They do not raise an exception, so they do not trigger a retry.
			LOGGER.info("DeleteByQuery took - " + bulkResponse.getTook() + " Deleted - " + bulkResponse.getDeleted() + " SearchFailures - " + bulkResponse.getSearchFailures().size() + ", BulkFailures - " + bulkResponse.getBulkFailures().size());
		}
		catch (Exception e)
		{
			boolean isRetryableException = ESUtil.isRetryableException(e);
			boolean stopRetrying = ESUtil.checkHealthAndStopRetrying(alwaysRetry, indexName);
			if(!stopRetrying && (isRetryableException || alwaysRetry) && retriedCount < 3)
			{
				LOGGER.severe("Retryable Exception in ESIndexer.deleteByQuery: indexName: " + Arrays.toString(indexName) + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestHighLevelClient restHighLevelClient1 = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying deleteIndex " + Arrays.toString(indexName));
				deleteByQuery(restHighLevelClient1, alwaysRetry, retriedCount, query, indexName);
				ESUtil.closeClient(restHighLevelClient1);
			}
			else
			{
				LOGGER.severe("Exception in ESIndexer.deleteByQuery: stopRetrying: " + stopRetrying + " Stacktrace:\n" + LogWriter.getStackTrace(e));
			}
		}
	}
	
	public static boolean deleteIndex(String... indexName)
	{
		return deleteIndex(ESUtil.getRestHighLevelClient(), false, 0, indexName);
	}
	
	/**
	 * Runs the same retrying delete as deleteIndex but throws away its boolean result.
	 */
	public static void deleteIndexWithRetry(String... indexName)
	{
		deleteIndex(ESUtil.getRestHighLevelClient(), true, 0, indexName);
	}
	
	/**
	 * Returns true once any attempt gets a response without an exception. It returns false after
	 * the final failure, or when the health check stops the retries.
	 */
	private static boolean deleteIndex(RestHighLevelClient restHighLevelClient, boolean alwaysRetry, int retriedCount, String... indexName)
	{
		try
		{
			LOGGER.info("Deleting index - " + Arrays.toString(indexName));
			DeleteIndexRequest request = new DeleteIndexRequest(indexName);
			restHighLevelClient.indices().delete(request, RequestOptions.DEFAULT);
			return true;
		}
		catch (Exception e)
		{
			boolean isRetryableException = ESUtil.isRetryableException(e);
			boolean stopRetrying = ESUtil.checkHealthAndStopRetrying(alwaysRetry, indexName);
			if(!stopRetrying && (isRetryableException || alwaysRetry) && retriedCount < 3)
			{
				LOGGER.severe("Retryable Exception in ESIndexer.deleteIndex: indexName: " + Arrays.toString(indexName) + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestHighLevelClient restHighLevelClient1 = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying deleteIndex " + Arrays.toString(indexName));
				boolean indexdeleted = deleteIndex(restHighLevelClient1, alwaysRetry, retriedCount, indexName);
				ESUtil.closeClient(restHighLevelClient1);
				return indexdeleted;
			}
			else
			{
				LOGGER.severe("Exception in ESIndexer.deleteIndex: stopRetrying: " + stopRetrying + " Stacktrace:\n" + LogWriter.getStackTrace(e));
			}
		}
		return false;
	}
	
	/**
	 * Sends the delete without waiting for it; the listener only logs the outcome, and failures
	 * are logged at info level. There is no retry. The catch only covers errors raised while the
	 * request is being built or submitted.
	 */
	public static void deleteIndexAsync(String indexName)
	{
		try
		{
			DeleteIndexRequest request = new DeleteIndexRequest(indexName);
			ActionListener<AcknowledgedResponse> listener = new ActionListener<AcknowledgedResponse>()
			{
				
				@Override
				public void onResponse(AcknowledgedResponse deleteIndexResponse)
				{
					LOGGER.info("Deleted index " + indexName);
				}
				
				@Override
				public void onFailure(Exception e)
				{
					LOGGER.info("Failed to delete index: " + indexName + " Exception: " + LogWriter.getStackTrace(e));
				}
			};
			ESUtil.getRestHighLevelClient().indices().deleteAsync(request, RequestOptions.DEFAULT, listener);
		}
		catch (Exception e)
		{
			LOGGER.severe("Exception in ESIndexer.deleteIndexAsync: " + LogWriter.getStackTrace(e));
		}
	}
	
	public static boolean indexExits(String indexName)
	{
		return indexExits(ESUtil.getRestClient(), false, 0, indexName);
	}
	
	public static boolean indexExitsWithRetry(String indexName)
	{
		return indexExits(ESUtil.getRestClient(), true, 0, indexName);
	}
	
	/**
	 * Sends a HEAD request for the index name and treats any status other than 200 as absent. A
	 * final exception also returns false, so callers cannot tell a missing index from an
	 * unreachable cluster.
	 */
	private static boolean indexExits(RestClient restClient, boolean alwaysRetry, int retriedCount, String indexName)
	{
		try
		{
			Response response = restClient.performRequest("HEAD", indexName);
			if(response.getStatusLine().getStatusCode() != 200)
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3)
			{
				LOGGER.severe("Retryable Exception in ESIndexer.indexExits: indexName: " + indexName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying indexExits " + indexName);
				boolean returnValue = indexExits(restClient1, alwaysRetry, retriedCount, indexName);
				ESUtil.closeClient(restClient1);
				return returnValue;
			}
			else
			{
				LOGGER.severe("Exception in ESIndexer.indexExits: " + LogWriter.getStackTrace(e));
				return false;
			}
		}
	}
	
	public static ArrayList<String> getIndices(String pattern)
	{
		return getIndices(ESUtil.getRestClient(), false, 0, pattern);
	}
	
	public static ArrayList<String> getIndicesWithRetry(String pattern)
	{
		return getIndices(ESUtil.getRestClient(), true, 0, pattern);
	}
	
	/**
	 * Reads _cat/indices for the pattern as JSON and collects the "index" field of each row, in
	 * the order the server returns them.
	 */
	private static ArrayList<String> getIndices(RestClient restClient, boolean alwaysRetry, int retriedCount, String pattern)
	{
		try
		{
			ArrayList<String> returnValue = new ArrayList<String>();
			Response response = restClient.performRequest("GET", "_cat/indices/" + pattern + "?format=json");
			String responseString = EntityUtils.toString(response.getEntity());
			JSONArray responseArray = new JSONArray(responseString);
			for(int i=0; i<responseArray.length(); i++) {
				returnValue.add(responseArray.getJSONObject(i).getString("index"));
			}
			return returnValue;
		}
		catch (Exception e)
		{
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3)
			{
				LOGGER.severe("Retryable Exception in ESIndexer.getIndices: pattern: " + pattern + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying getIndices " + pattern);
				ArrayList<String> returnValue = getIndices(restClient1, alwaysRetry, retriedCount, pattern);
				ESUtil.closeClient(restClient1);
				return returnValue;
			}
			else
			{
				LOGGER.severe("Exception in ESIndexer.getIndices: " + LogWriter.getStackTrace(e));
				// Null, rather than an empty list, marks a failed lookup.
				// getIndicesStringFromArray relies on this to skip the pattern.
				return null;
			}
		}
	}

	/**
	 * The codes rise with health (red 0, yellow 1, green 2), so callers can compare them
	 * numerically.
	 */
	public static final int HEALTH_STATUS_RED = 0;
	public static final int HEALTH_STATUS_YELLOW = 1;
	public static final int HEALTH_STATUS_GREEN = 2;
	
	private static final String READ_ONLY_ALLOW_DELETE_SETTING = "index.blocks.read_only_allow_delete";

	/**
	 * Reads only the index.blocks.read_only_allow_delete setting for one index, using the retrying
	 * settings call. The result is false when the setting is absent, when the settings call
	 * returns null, or when any step throws.
	 */
	public static boolean checkReadOnlyAllowDelete(String indexName){
		boolean readOnlyAllowDelete = false;
		try{
			GetSettingsResponse resp = getSettingsWithRetry(indexName, READ_ONLY_ALLOW_DELETE_SETTING);
			if(resp != null){
				// If the response has no entry under this exact name, indexSetting is null. The
				// next line then throws, and the catch reports false.
				Settings indexSetting = resp.getIndexToSettings().get(indexName);
				readOnlyAllowDelete = indexSetting.getAsBoolean(READ_ONLY_ALLOW_DELETE_SETTING, false);
			}
		}catch(Exception ex){
			LOGGER.severe("Exception in ESIndexer.checkReadOnlyAllowDelete for indexName : " + indexName + "Exception: " + ex );
		}
		return readOnlyAllowDelete;
	}
	
	/**
	 * Collects, for each shard of the index, the data directory of its first listed copy, cut just
	 * before "nodes". Nothing removes duplicates, so shards that share a directory add the same
	 * path more than once. If any step throws, the paths gathered so far are returned.
	 */
	public static ArrayList<String> getShardsDataPaths(String indexName){
		ArrayList<String> dataPaths = new ArrayList<String>();
		try{
			JSONObject indexShardPath = ESIndexer.getIndexShardPath(indexName);
			if(indexShardPath != null){
				JSONObject shardsInfo = indexShardPath.getJSONObject("indices").getJSONObject(indexName).getJSONObject("shards");
				Iterator iter = shardsInfo.keys();
				while(iter.hasNext()){
					JSONArray shardPath = shardsInfo.getJSONArray(iter.next().toString());
					// Each shard key maps to an array of copies; only element 0 is read.
					String dataPath = shardPath.getJSONObject(0).getJSONObject("shard_path").getString("data_path");
					// For example, "/var/data/nodes/0" becomes "/var/data/". If "nodes" is
					// missing, indexOf gives -1 and substring throws, which ends the loop through
					// the outer catch.
					dataPath = dataPath.substring(0, dataPath.indexOf("nodes"));
					dataPaths.add(dataPath);
				}
			}
		}catch(Exception ex){
			LOGGER.severe("Exception in ESIndexer.getShardsDataPaths for indexName : " + indexName + "Exception: " + ex );
		}
		return dataPaths;
	}
	
	public static JSONObject getIndexShardPath(String indexName) {
		return getIndexShardPath(ESUtil.getRestClient(), false, 0, indexName);
	}
	
	public static JSONObject getIndexShardPathWithRetry(String indexName) {
		return getIndexShardPath(ESUtil.getRestClient(), true, 0, indexName);
	}
	
	/**
	 * Asks _stats at shard level and uses filter_path, so the JSON holds only
	 * indices.<name>.shards.*.shard_path.data_path. The whole parsed object is returned, or null
	 * after the final failure.
	 */
	private static JSONObject getIndexShardPath(RestClient restClient, boolean alwaysRetry, int retriedCount, String indexName) {
		try {
			Response response = restClient.performRequest(new Request("GET", indexName + "/_stats/?level=shards&filter_path=indices." + indexName + ".shards.*.shard_path.data_path"));
			JSONObject responseObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			return responseObject;
		}
		catch (Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				LOGGER.severe("Retryable Exception in ESIndexer.getIndexShardPath: indexName:  " + indexName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying getIndexShardPath " + indexName);
				JSONObject returnValue = getIndexShardPath(restClient1, alwaysRetry, retriedCount, indexName);
				ESUtil.closeClient(restClient1);
				return returnValue;
			}
			else {
				LOGGER.severe("Exception in ESIndexer.checkIndicesHealth indexName: " + indexName + "Exception: " + e);
				return null;
			}
		}
	}
	
	public static int checkIndicesHealth(String indices[])
	{
		return checkIndicesHealth(ESUtil.getRestClient(), false, 0, indices);
	}
	
	public static int checkIndicesHealthWithRetry(String indices[])
	{
		return checkIndicesHealth(ESUtil.getRestClient(), true, 0, indices);
	}
	
	/**
	 * Maps the cluster-health status of the existing indices to the HEALTH_STATUS codes. An empty
	 * index list, a timeout, an unknown status and a final failure all give HEALTH_STATUS_RED.
	 */
	private static int checkIndicesHealth(RestClient restClient, boolean alwaysRetry, int retriedCount, String indices[])
	{
		try
		{
			// alwaysRetry also decides whether the existence and wildcard lookups used in the
			// expansion are the retrying ones.
			String indicesString = getIndicesStringFromArray(indices, alwaysRetry);
			// When no requested index exists, the result is red and no health request is sent.
			if(indicesString.equalsIgnoreCase("")) {
				return HEALTH_STATUS_RED;
			}
			// Red is the lowest status, so any reported status satisfies the wait condition. The
			// server timeout grows with each retry: 60*0+60-10 gives 50s on the first attempt,
			// then 110s, 170s and 230s.
			Response response = restClient.performRequest("GET", "/_cluster/health/" + indicesString + "?wait_for_status=red&timeout=" + ((60 * retriedCount) + 60 - 10) + "s");
			JSONObject responseObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			if(responseObject.getBoolean("timed_out"))
			{
				return HEALTH_STATUS_RED;
			}
			if(responseObject.getString("status").equalsIgnoreCase("red"))
			{
				return HEALTH_STATUS_RED;
			}
			else if(responseObject.getString("status").equalsIgnoreCase("yellow"))
			{
				return HEALTH_STATUS_YELLOW;
			}
			else if(responseObject.getString("status").equalsIgnoreCase("green"))
			{
				return HEALTH_STATUS_GREEN;
			}
			// Any status other than red, yellow or green is treated as red.
			return HEALTH_STATUS_RED;
		}
		catch (Exception e)
		{
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3)
			{
				LOGGER.severe("Retryable Exception in ESIndexer.checkIndicesHealth: indices:  " + Arrays.toString(indices) + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying checkIndicesHealth " + Arrays.toString(indices));
				int returnValue = checkIndicesHealth(restClient1, alwaysRetry, retriedCount, indices);
				ESUtil.closeClient(restClient1);
				return returnValue;
			}
			else
			{
				LOGGER.severe("Exception in ESIndexer.checkIndicesHealth indices: " + Arrays.toString(indices) + "Exception: " + e);
				return HEALTH_STATUS_RED;
			}
		}
	}
	
	/**
	 * Blocks on the cluster-health API until the indices turn green or the timeout passes. It
	 * returns true only when the response is not timed out and reports green. The dedicated client
	 * is closed in finally, even when the request throws.
	 */
	public static boolean waitForHealthToBecomeGreen(String indices[], Integer waitTimeInMinutes)
	{
		LOGGER.info("ESIndexer.waitForHealthToBecomeGreen(" + Arrays.toString(indices) + ", " + waitTimeInMinutes + ") called");
		// Expansion happens outside the try, so an exception there propagates to the caller
		// instead of returning false.
		String indicesString = getIndicesStringFromArray(indices, true);
		boolean returnValue = false;
		RestClient restClient1 = null;
		try
		{
			restClient1 = ESUtil.getRestClientForRetry(waitTimeInMinutes, true, 0, 3);
			// The timeout is waitTimeInMinutes * 60 seconds; for example, 5 minutes gives
			// timeout=300s.
			Response response = restClient1.performRequest("GET", "/_cluster/health/" + indicesString + "?wait_for_status=green&timeout=" + (waitTimeInMinutes * 60) + "s");
			JSONObject responseObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			if(responseObject.getBoolean("timed_out"))
			{
				returnValue = false;
			}
			else if(responseObject.getString("status").equalsIgnoreCase("green"))
			{
				returnValue = true;
			}
		}
		catch (Exception e)
		{
			LOGGER.severe("Exception in ESIndexer.waitForHealthToBecomeGreen: " + LogWriter.getStackTrace(e));
		}
		finally
		{
			if(restClient1 != null)
			{
				ESUtil.closeClient(restClient1);
			}
			LOGGER.info("ESIndexer.waitForHealthToBecomeGreen() returning " + returnValue);
		}
		return returnValue;
	}

	public static Long getIndexedDocsCount(String ...indices)
	{
		return getIndexedDocsCount(ESUtil.getRestClient(), false, 0, indices);
	}
	
	public static Long getIndexedDocsCountWithRetry(String ...indices)
	{
		return getIndexedDocsCount(ESUtil.getRestClient(), true, 0, indices);
	}
	
	/**
	 * Counts documents across the existing indices, or returns null if health is red, the health
	 * check times out, or any attempt finally fails. An empty index list gives 0.
	 */
	private static Long getIndexedDocsCount(RestClient restClient, boolean alwaysRetry, int retriedCount, String indices[])
	{
		try
		{
			Long count = 0L;
			int batchSize = 500;
			// More than 500 names are split into slices of at most 500 to keep the URL bounded.
			// For example, 1200 names become [0,500), [500,1000) and [1000,1200), and their counts
			// are summed. A null from any slice makes the whole result null.
			if(indices.length > batchSize) {
				for(int fromIndex = 0; fromIndex < indices.length; fromIndex = fromIndex + batchSize) {
					int toIndex = fromIndex + batchSize;
					if(toIndex > indices.length) {
						toIndex = indices.length;
					}
					// Slices reuse this call's client and retriedCount, so a slice that is already
					// on a retry client gets fewer retries left.
					Long batchCount = getIndexedDocsCount(restClient, alwaysRetry, retriedCount, Arrays.copyOfRange(indices, fromIndex, toIndex));
					if(batchCount == null) {
						return null;
					}
					count = count + batchCount;
				}
				return count;
			}
			String indicesString = getIndicesStringFromArray(indices, alwaysRetry);
			if(indicesString.equalsIgnoreCase("")) {
				return 0L;
			}
			
			RestClient restClient1 = null;
			try {
				// The health gate uses its own client, which is always closed in finally. Its
				// failures return null straight away and never reach the outer retry logic.
				restClient1 = ESUtil.getRestClientForRetry(10, true, 0, 3);
				Response healthResponse = restClient1.performRequest("GET", "/_cluster/health/" + indicesString + "?wait_for_status=red&timeout=" + 60 + "s");
				JSONObject responseObject = new JSONObject(EntityUtils.toString(healthResponse.getEntity()));
				if(responseObject.getBoolean("timed_out") || responseObject.getString("status").equalsIgnoreCase("red")) {
					LOGGER.severe("ESIndexer.getIndexedDocsCount2 indices: " + Arrays.toString(indices) + " Health status - red");
					return null;
				}
			}
			catch (Exception e)
			{
				LOGGER.severe("Exception in ESIndexer.getIndexedDocsCount1 indices: " + Arrays.toString(indices) + " Exception: " + LogWriter.getStackTrace(e));
				return null;
			}
			finally
			{
				if(restClient1 != null)
				{
					ESUtil.closeClient(restClient1);
				}
			}

			// _cat/count over the comma-joined list returns a single row holding the total for all
			// listed indices.
			Response response = restClient.performRequest("GET", "/_cat/count/" + indicesString + "?format=json");
			String responseString = EntityUtils.toString(response.getEntity());
			JSONArray responseArray = new JSONArray(responseString);
			// Only the first row is read, which holds the combined count.
			return responseArray.getJSONObject(0).getLong("count");
		}
		catch (Exception e)
		{
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3)
			{
				LOGGER.severe("Retryable Exception in ESIndexer.getIndexedDocsCount: indices:  " + Arrays.toString(indices) + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying getIndexedDocsCount " + Arrays.toString(indices));
				Long returnValue = getIndexedDocsCount(restClient1, alwaysRetry, retriedCount, indices);
				ESUtil.closeClient(restClient1);
				return returnValue;
			}
			else
			{
				LOGGER.severe("Exception in ESIndexer.getIndexedDocsCount indices: " + Arrays.toString(indices) + "Exception: " + LogWriter.getStackTrace(e));
				return null;
			}
		}
	}
	
	public static boolean waitForTemplateIndexing(String templateName)
	{
		return waitForTemplateIndexing(templateName, false);
	}
	
	/**
	 * Asks ESTemplateIndexer to index the template, passing the update flag through, then waits
	 * for it to appear. The result is the final existence check.
	 */
	public static boolean waitForTemplateIndexing(String templateName, boolean update)
	{
		ESTemplateIndexer.checkForUnindexedTemplates(templateName, update);
		long startTime = System.currentTimeMillis();
		
		// Polls once a second for up to 5 minutes of wall-clock time. An interrupted sleep is
		// swallowed and polling simply continues.
		while(!templateExists(templateName) && ((System.currentTimeMillis() - startTime) / 1000.0 / 60.0) < 5.0)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
			}
		}
		return templateExists(templateName);
	}
	
	public static boolean templateExists(String templateName)
	{
		return templateExists(ESUtil.getRestClient(), false, 0, templateName);
	}
	
	public static boolean templateExistsWithRetry(String templateName)
	{
		return templateExists(ESUtil.getRestClient(), true, 0, templateName);
	}
	
	/**
	 * Sends a HEAD request to _template/<name>; any status other than 200, or the final exception,
	 * means false.
	 */
	private static boolean templateExists(RestClient restClient, boolean alwaysRetry, int retriedCount, String templateName)
	{
		try
		{
			Response response = restClient.performRequest("HEAD", "_template/" + templateName);
			if(response.getStatusLine().getStatusCode() != 200)
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3)
			{
				LOGGER.severe("Retryable Exception in ESIndexer.templateExists: templateName: " + templateName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying templateExists " + templateName);
				boolean returnValue = templateExists(restClient1, alwaysRetry, retriedCount, templateName);
				ESUtil.closeClient(restClient1);
				return returnValue;
			}
			else
			{
				LOGGER.severe("Exception in ESIndexer.templateExists: " + LogWriter.getStackTrace(e));
				return false;
			}
		}
	}

	public static void indexTemplate(String templateName, JSONObject template)
	{
		indexTemplate(ESUtil.getRestClient(), false, 0, templateName, template);
	}
	
	public static void indexTemplateWithRetry(String templateName, JSONObject template)
	{
		indexTemplate(ESUtil.getRestClient(), true, 0, templateName, template);
	}
	
	/**
	 * Unlike the other workers, this one is public, so callers can supply their own client and
	 * starting retry count. It PUTs the template JSON as the request body. Retry clients are still
	 * closed after each nested attempt.
	 */
	public static void indexTemplate(RestClient restClient, boolean alwaysRetry, int retriedCount, String templateName, JSONObject template) {
		try
		{
			Map<String, String> params = Collections.emptyMap();
			HttpEntity entity = new NStringEntity(template.toString(), ContentType.APPLICATION_JSON);
			restClient.performRequest("PUT", "/_template/" + templateName, params, entity);
			LOGGER.info("Indexed template - " + templateName);
		}
		catch (Exception e)
		{
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3)
			{
				LOGGER.severe("Retryable Exception in ESIndexer.indexTemplate: templateName: " + templateName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying indexTemplate " + templateName);
				indexTemplate(restClient1, alwaysRetry, retriedCount, templateName, template);
				ESUtil.closeClient(restClient1);
			}
			else
			{
				LOGGER.severe("Exception in ESIndexer.indexTemplate templateName: " + templateName + "Exception stacktrace: " + e);
			}
		}
	}
	
	public static void deleteTemplate(String templateName) 
	{
		deleteTemplate(ESUtil.getRestClient(), false, 0, templateName);
	}
	
	public static void deleteTemplateWithRetry(String templateName) 
	{
		deleteTemplate(ESUtil.getRestClient(), true, 0, templateName);
	}
	
	/**
	 * Sends DELETE for the named template with the same retry scheme. The final failure is only
	 * logged.
	 */
	private static void deleteTemplate(RestClient restClient, boolean alwaysRetry, int retriedCount, String templateName)
	{
		try 
		{
			Request request = new Request("DELETE", "/_template/" + templateName);
			restClient.performRequest(request);
			LOGGER.info("Deleted template - " + templateName);
		} 
		catch (Exception e) 
		{
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3)
			{
				LOGGER.severe("Retryable Exception in ESIndexer.deleteTemplate: templateName: " + templateName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying deleteTemplate " + templateName);
				deleteTemplate(restClient1, alwaysRetry, retriedCount, templateName);
				ESUtil.closeClient(restClient1);
			}
			else
			{
				LOGGER.severe("Exception in ESIndexer.indexTemplate deleteTemplate: " + templateName + "Exception stacktrace: " + e);
			}
		}
	}
	
	/**
	 * Passes update=true into the template check and then waits, as waitForTemplateIndexing does.
	 */
	public static void updateTemplate(String templateName)
	{
		waitForTemplateIndexing(templateName, true);
	}
	
	public static GetResponse getResponse(String indexName, String type, String documentId, String includes[], String excludes[])
	{
		return getResponse(ESUtil.getRestHighLevelClient(), false, 0, indexName, type, documentId, includes, excludes);
	}
	
	public static GetResponse getResponseWithRetry(String indexName, String type, String documentId, String includes[], String excludes[])
	{
		return getResponse(ESUtil.getRestHighLevelClient(), true, 0, indexName, type, documentId, includes, excludes);
	}
	
	/**
	 * Fetches one document by index, type and id. The result is null after the final failure or
	 * when the health check stops the retries.
	 */
	private static GetResponse getResponse(RestHighLevelClient restHighLevelClient, boolean alwaysRetry, int retriedCount, String indexName, String type, String documentId, String includes[], String excludes[])
	{
		try
		{
			GetRequest request = new GetRequest(indexName, type, documentId);
			// Source filtering is set only if at least one of the arrays is given; otherwise the
			// request uses the default source behaviour.
			if(includes != null || excludes != null)
			{
				request.fetchSourceContext(new FetchSourceContext(true, includes, excludes));
			}
			GetResponse response = restHighLevelClient.get(request);
			return response;
		}
		catch (Exception e)
		{
			boolean isRetryableException = ESUtil.isRetryableException(e);
			boolean stopRetrying = ESUtil.checkHealthAndStopRetrying(alwaysRetry, indexName);
			if(!stopRetrying && (isRetryableException || alwaysRetry) && retriedCount < 3)
			{
				LOGGER.severe("Retryable Exception in ESIndexer.getResponse: indexName: " + indexName + " type: " + type + " documentId: " + documentId + " includes: " + Arrays.toString(includes) + " excludes: " + Arrays.toString(excludes) + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestHighLevelClient restHighLevelClient1 = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying getResponse: indexName: " + indexName + " type: " + type + " documentId: " + documentId + " includes: " + Arrays.toString(includes) + " excludes: " + Arrays.toString(excludes));
				GetResponse returnValue = getResponse(restHighLevelClient1, alwaysRetry, retriedCount, indexName, type, documentId, includes, excludes);
				ESUtil.closeClient(restHighLevelClient1);
				return returnValue;
			}
			else
			{
				LOGGER.severe("Exception in ESIndexer.getResponse: indexName: " + indexName + " type: " + type + " documentId: " + documentId + " includes: " + Arrays.toString(includes) + " excludes: " + Arrays.toString(excludes) + " stopRetrying: " + stopRetrying + " Stacktrace:\n" + LogWriter.getStackTrace(e));
				return null;
			}
		}
	}
	
	public static GetSettingsResponse getSettings(String indexName, String ...settings)
	{
		return getSettings(ESUtil.getRestHighLevelClient(), false, 0, indexName, settings);
	}
	
	public static GetSettingsResponse getSettingsWithRetry(String indexName, String ...settings)
	{
		return getSettings(ESUtil.getRestHighLevelClient(), true, 0, indexName, settings);
	}
	
	/**
	 * Fetches the settings of one index, limited to the given setting names, with the health-gated
	 * retry scheme used by getResponse. The result is null after the final failure.
	 */
	private static GetSettingsResponse getSettings(RestHighLevelClient restHighLevelClient, boolean alwaysRetry, int retriedCount, String indexName, String ...settings)
	{
		try
		{
			GetSettingsRequest request = new GetSettingsRequest().indices(indexName);
			request.names(settings);
			return restHighLevelClient.indices().getSettings(request, RequestOptions.DEFAULT);
		}
		catch (Exception e)
		{
			boolean isRetryableException = ESUtil.isRetryableException(e);
			boolean stopRetrying = ESUtil.checkHealthAndStopRetrying(alwaysRetry, indexName);
			if(!stopRetrying && (isRetryableException || alwaysRetry) && retriedCount < 3)
			{
				LOGGER.severe("Retryable Exception in ESIndexer.getSettings: indexName: " + indexName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestHighLevelClient restHighLevelClient1 = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying getSettings: indexName: " + indexName);
				GetSettingsResponse returnValue = getSettings(restHighLevelClient1, alwaysRetry, retriedCount, indexName, settings);
				ESUtil.closeClient(restHighLevelClient1);
				return returnValue;
			}
			else
			{
				LOGGER.severe("Exception in ESIndexer.getSettings: indexName: " + indexName + " stopRetrying: " + stopRetrying + " Stacktrace:\n" + LogWriter.getStackTrace(e));
				return null;
			}
		}
	}
	
	public static void updateSettings(String indexName, JSONObject settings)
	{
		updateSettings(ESUtil.getRestClient(), false, 0, indexName, settings);
	}
	
	public static void updateSettingsWithRetry(String indexName, JSONObject settings)
	{
		updateSettings(ESUtil.getRestClient(), true, 0, indexName, settings);
	}
	
	/**
	 * PUTs the JSON object as the body of /<index>/_settings/. It retries like the others and only
	 * logs the final failure.
	 */
	private static void updateSettings(RestClient restClient, boolean alwaysRetry, int retriedCount, String indexName, JSONObject settings)
	{
		try
		{
			Map<String, String> params = Collections.emptyMap();
			HttpEntity entity = new NStringEntity(settings.toString(), ContentType.APPLICATION_JSON);
			restClient.performRequest("PUT", "/" + indexName + "/_settings/", params, entity);
			LOGGER.info("Updated settings for index - " + indexName);
		}
		catch (Exception e)
		{
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3)
			{
				LOGGER.severe("Retryable Exception in ESIndexer.updateSettings: indexName: " + indexName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				RestClient restClient1 = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying updateSettings: indexName: " + indexName);
				updateSettings(restClient1, alwaysRetry, retriedCount, indexName, settings);
				ESUtil.closeClient(restClient1);
			}
			else
			{
				LOGGER.severe("Exception in ESIndexer.updateSettings: indexName: " + indexName + " Exception:\n" + LogWriter.getStackTrace(e));
			}
		}
	}
	
	/**
	 * Builds a mapping body step by step. Field definitions collect in properties and dynamic
	 * templates in dynamicTemplates, while any other top-level keys go in mappingObject; toString
	 * assembles all three.
	 */
	public static class Mapping
	{
		private JSONObject properties = new JSONObject();
		
		private JSONArray dynamicTemplates = new JSONArray();
		
		private JSONObject mappingObject = new JSONObject();
		
		/**
		 * Builds {"type": fieldType} merged with mappingParameters, then attaches the properties
		 * of another Mapping as "properties" (nested object) and/or "fields" (multi-fields). For
		 * example, addField("name", "text", null, null, kw), where kw holds a keyword field "raw",
		 * stores {"type":"text","fields":{"raw":{"type":"keyword"}}}. Reusing a field name
		 * replaces the earlier entry.
		 */
		public Mapping addField(String fieldName, String fieldType, JSONObject mappingParameters, Mapping nestedFieldMapping, Mapping multiFields)
		{
			try
			{
				JSONObject fieldObject = new JSONObject().put("type", fieldType);
				if(mappingParameters != null)
				{
					fieldObject = JSONObjectUtil.merge(fieldObject, mappingParameters);
				}
				if(nestedFieldMapping != null)
				{
					fieldObject.put("properties", nestedFieldMapping.properties);
				}
				if(multiFields != null)
				{
					fieldObject.put("fields", multiFields.properties);
				}
				properties.put(fieldName, fieldObject);
			}
			catch (Exception e)
			{
				LOGGER.severe("Exception in ESIndexer.Mapping.addField: " + LogWriter.getStackTrace(e));
			}
			return this;
		}
		
		/**
		 * Puts a key and value at the top level of the mapping body. toString later overwrites any
		 * value placed under "properties" or "dynamic_templates" here.
		 */
		public Mapping addDynamicMapping(String fieldName, Object fieldValue)
		{
			try
			{
				mappingObject.put(fieldName, fieldValue);
			}
			catch (Exception e)
			{
				LOGGER.severe("Exception in ESIndexer.Mapping.addDynamicMapping: " + LogWriter.getStackTrace(e));
			}
			return this;
		}
		
		/**
		 * Appends {templateName: {"match_mapping_type": matchMappingType, "mapping": {"type":
		 * mappingType}}}. Templates keep the order in which they were added.
		 */
		public void addDynamicTemplate(String templateName, String matchMappingType, String mappingType)
		{
			try
			{
				JSONObject dynamicTemplateObj = new JSONObject();
				dynamicTemplateObj.put(templateName, new JSONObject()
						.put("match_mapping_type", matchMappingType)
						.put("mapping", new JSONObject()
								.put("type", mappingType)));
				dynamicTemplates.put(dynamicTemplateObj);
				LOGGER.info(dynamicTemplateObj.toString());
			}
			catch (Exception e)
			{
				LOGGER.severe("Exception in ESIndexer.Mapping.addDynamicMapping: " + LogWriter.getStackTrace(e));
			}
		}
		
		/**
		 * Writes properties and dynamic_templates into mappingObject itself, so the object changes
		 * on each call. Repeated calls give the same text because the same keys are replaced. An
		 * empty string means serialisation failed.
		 */
		@Override
		public String toString()
		{
			try
			{
				return mappingObject.put("properties", properties).put("dynamic_templates", dynamicTemplates).toString();
			}
			catch (Exception e)
			{
				LOGGER.severe("Exception in ESIndexer.Mapping.toString: " + LogWriter.getStackTrace(e));
			}
			return "";
		}
	}
	
	/**
	 * PUTs the mapping JSON to /<index>/_mapping/<type> on the shared client. There is no retry,
	 * and errors are logged without a stack trace.
	 */
	public static void updateMapping(String indexName, String type, Mapping mapping)
	{
		try
		{
			Map<String, String> params = Collections.emptyMap();
			HttpEntity entity = new NStringEntity(mapping.toString(), ContentType.APPLICATION_JSON);
			ESUtil.getRestClient().performRequest("PUT", "/" + indexName + "/_mapping/" + type, params, entity);
		}
		catch (Exception e)
		{
			LOGGER.severe("Exception in ESIndexer.updateMapping(): " + e);
		}
	}
	
	/**
	 * Describes one write for the bulk pipeline: target index, type, optional id, source map and
	 * optional extra arguments. Its fields are read directly by the request builders below.
	 */
	public static class Document
	{
		private String indexName = "";
		
		private String type = "";
		
		/**
		 * An empty string means no id, so index requests let the server assign one.
		 */
		private String documentId = "";
		
		private Map<String, Object> source = null;
		
		private JSONObject optionalArguments = null;
		
		public Document(String indexName, String type) 
		{
			this.indexName = indexName;
			this.type = type;
		}
		
		/**
		 * When generateID is true, the id comes from UniqueIDGenerator; otherwise it stays empty.
		 */
		public Document(String indexName, String type, boolean generateID) 
		{
			this.indexName = indexName;
			this.type = type;
			if(generateID)
			{
				this.documentId = UniqueIDGenerator.getInstance().getNextId();
			}
		}
		
		public Document(String indexName, String type, String documentId) 
		{
			this.indexName = indexName;
			this.type = type;
			this.documentId = documentId;
		}
		
		public Document setSource(Map<String, Object> source) 
		{
			this.source = source;
			return this;
		}
		
		public Document setOptionalArguments(JSONObject optionalArguments)
		{
			this.optionalArguments = optionalArguments;
			return this;
		}
		
		public String getDocumentId() 
		{
			return this.documentId;
		}
	}
	
	/**
	 * Called from the static block, so every *Bulk static method shares one listener named
	 * "StaticIndexer".
	 */
	static void initStaticIndexer()
	{
		staticIndexer = new ESIndexer("StaticIndexer");
	}
	
	public static void closeStaticIndexer()
	{
		LOGGER.info("Closing static indexer...");
		// Closing the processor sends any queued requests but does not wait for them through the
		// listener, and later *Bulk calls go to the closed processor.
		staticIndexer.close();
	}
	
	public static void flushStaticIndexer()
	{
		staticIndexer.flush();
	}

	/**
	 * Turns a Document into an IndexRequest. Null is returned if building fails, and indexDocument
	 * then drops the document silently.
	 */
	private static IndexRequest getIndexRequest(Document document)
	{
		try
		{
			// An empty id selects the two-argument constructor, so the server generates the id.
			IndexRequest indexRequest = document.documentId.equals("") ? new IndexRequest(document.indexName, document.type) : new IndexRequest(document.indexName, document.type, document.documentId);
			indexRequest.source(document.source);
			if(document.optionalArguments != null)
			{
				JSONObject optionalArguments = document.optionalArguments;
				// Only the "version" key of the optional arguments is used; other keys are
				// ignored.
				if(optionalArguments.has("version"))
				{
					indexRequest.version(optionalArguments.getLong("version"));
				}
			}
			return indexRequest;
		}
		catch (Exception e)
		{
			LOGGER.severe("Exception in ESIndexer.getIndexRequest: " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public static void indexDocumentBulk(Document document)
	{
		staticIndexer.indexDocument(document);
	}

	/**
	 * A partial update: the source map is sent as the "doc" to merge into the existing document
	 * with this id.
	 */
	private static UpdateRequest getUpdateRequest(Document document)
	{
		try
		{
			return new UpdateRequest(document.indexName, document.type, document.documentId).doc(document.source);
		}
		catch (Exception e)
		{
			LOGGER.severe("Exception in ESIndexer.getUpdateRequest: " + LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public static void updateDocumentBulk(Document document)
	{
		staticIndexer.updateDocument(document);
	}
	
	private static DeleteRequest getDeleteRequest(Document document)
	{
		return new DeleteRequest(document.indexName, document.type, document.documentId);
	}
	
	public static void deleteDocumentBulk(Document document)
	{
		staticIndexer.deleteDocument(document);
	}
	
	/**
	 * Replaced by initBulkProcessor each time a retry round or a failed wait rebuilds the
	 * pipeline. All access goes through bulkProcessorLock.
	 */
	private BulkProcessor bulkProcessor = null;
	
	private final Object bulkProcessorLock = new Object();
	
	/**
	 * Not final, because waitForCompletion swaps in a new listener with the same name when a wait
	 * times out.
	 */
	private BulkProcessorListener listener;
	
	/**
	 * hasFailures and failureMessage are sticky across rounds. Once set, they stay set, and the
	 * first message recorded is kept.
	 */
	private boolean hasFailures = false;
	
	private String failureMessage = null;
	
	/**
	 * Running totals gathered from the listener after each wait; the listener's own counters are
	 * cleared between rounds.
	 */
	private final AtomicLong successfulItemsCount = new AtomicLong(0);
	
	private final AtomicLong failedItemsCount = new AtomicLong(0);
	
	/**
	 * Number of requests added since the last automatic wait. It is read and reset only while
	 * bulkProcessorLock is held.
	 */
	private int docsBeforeWait = 0;
	
	/**
	 * When false, batches that failed with timeouts are counted as failed and are not re-sent.
	 */
	private boolean retryEnabled = true;
	
	/**
	 * Counts bulk executions going in and out so waitForCompletion can tell when nothing is in
	 * flight. It also tallies item successes and failures, and keeps batches that failed with a
	 * timeout or a stopped I/O reactor for re-sending. State changes in the callbacks happen under
	 * lock.
	 */
	public static class BulkProcessorListener implements BulkProcessor.Listener
	{
		/**
		 * The gap between these two counters is the number of bulk executions started but not yet
		 * reported back.
		 */
		private int executionIdsIn = 0;
		
		private int executionIdsOut = 0;

		private boolean waitForCompletionFailed = false;

		private boolean hasFailures = false;

		private String failureMessage = null;

		private final AtomicInteger successfulItemsCount = new AtomicInteger(0);

		private final AtomicInteger failedItemsCount = new AtomicInteger(0);
		
		private final Object lock = new Object();
		
		private final String name;
		
		/**
		 * Whole batches whose transport failed in a way judged retryable. The owning ESIndexer
		 * re-queues their requests.
		 */
		private final List<BulkRequest> bulkRequestsToBeRetried = new ArrayList<BulkRequest>();
		
		BulkProcessorListener(String name) {
			this.name = name;
		}
		
		@Override
		public void beforeBulk(long executionId, BulkRequest bulkRequest)
		{
			synchronized(lock)
			{
				executionIdsIn++;
			}
		}
		
		/**
		 * Called when a bulk returns a response. Item failures set hasFailures and are counted one
		 * by one; a null failure message leads to logging the cause's stack trace.
		 */
		@Override
		public void afterBulk(long executionId, BulkRequest bulkRequest, BulkResponse bulkResponse)
		{
			synchronized(lock)
			{
				executionIdsOut++;
				if(bulkResponse.hasFailures())
				{
					
					BulkItemResponse[] bulkItemResponses = bulkResponse.getItems();
					for(BulkItemResponse bulkItemResponse: bulkItemResponses)
					{
						if(bulkItemResponse.isFailed())
						{
							hasFailures = true;
							// Each failing item overwrites the message, so the last failure in the
							// batch is the one kept.
							failureMessage = "ES Failure: " + bulkItemResponse.getFailureMessage();
							if(bulkItemResponse.getFailureMessage() == null)
							{
								try
								{
									LOGGER.severe("ES bulk failure 1: " + LogWriter.getStackTrace(bulkItemResponse.getFailure().getCause()));
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								
							}
							failedItemsCount.incrementAndGet();
						}
						else
						{
							successfulItemsCount.incrementAndGet();
						}
					}
				}
				else
				{
					// Without failures, every item in the response counts as a success.
					successfulItemsCount.addAndGet(bulkResponse.getItems().length);
				}
			}
		}
		
		/**
		 * Called when the whole bulk failed to execute. Every action in the batch counts as
		 * failed, even when the batch is queued to be retried, so a later successful re-send does
		 * not remove these failures.
		 */
		@Override
		public void afterBulk(long executionId, BulkRequest bulkRequest, Throwable throwable)
		{
			synchronized(lock)
			{
				executionIdsOut++;
				hasFailures = true;
				failureMessage = "ES Failure: " + throwable.getMessage();
				boolean retryRequest = false;
				if(throwable.getMessage() == null)
				{
					try
					{
						// A timeout is recognised by type or by a stack trace that starts with the
						// SocketTimeoutException class name; only this path marks the batch for
						// retry.
						if(throwable instanceof SocketTimeoutException || LogWriter.getStackTrace(throwable).startsWith("java.net.SocketTimeoutException"))
						{
							retryRequest = true;
						}
						else
						{
							LOGGER.severe("ES bulk failure 2: " + LogWriter.getStackTrace(throwable));
						}
					}
					catch (Exception e)
					{
						LOGGER.severe("ES bulk failure 3: " + LogWriter.getStackTrace(throwable));
					}
				}
				failedItemsCount.addAndGet(bulkRequest.numberOfActions());
				// ESUtil.handleIOReactorStoppedException also marks the batch for retry when it
				// returns true.
				if(ESUtil.handleIOReactorStoppedException(throwable))
				{
					retryRequest = true;
				}
				if(retryRequest)
				{
					bulkRequestsToBeRetried.add(bulkRequest);
				}
			}
		}
		
		/**
		 * Polls once a second until every started bulk has reported back. If this takes longer
		 * than the limit, it records a failure and sets waitForCompletionFailed so the owner
		 * rebuilds its pipeline instead of reusing this listener.
		 */
		void waitForCompletion()
		{
			try
			{
				long startTime = System.currentTimeMillis();
				long maxTimeToWait = 1000 * 60 * 60; // 1 hour limit to avoid infinite suspension.
				while(executionIdsIn > executionIdsOut)
				{
					Thread.sleep(1000);
					if(System.currentTimeMillis() - startTime > maxTimeToWait)
					{
						hasFailures = true;
						failureMessage = "Time limit exceeded.";
						throw new Exception(failureMessage);
					}
				}

			}
			catch(Exception e)
			{
				LOGGER.severe("Exception in ESIndexer.BulkProcessorListener.waitForCompletion - " + name + ": " + LogWriter.getStackTrace(e));
				waitForCompletionFailed = true;
			}
		}
		
		/**
		 * Clears counters, flags and pending retries for the next round. The name is kept.
		 */
		void reset()
		{
			executionIdsIn = 0;
			executionIdsOut = 0;
			waitForCompletionFailed = false;
			hasFailures = false;
			failureMessage = null;
			successfulItemsCount.set(0);
			failedItemsCount.set(0);
			bulkRequestsToBeRetried.clear();
		}
	}

	/**
	 * Runs when the class is loaded, so the shared bulk pipeline exists before any static *Bulk
	 * method can be called.
	 */
	static
	{
		initStaticIndexer();
	}

	/**
	 * Builds a named listener first and then the processor, because the processor builder needs
	 * the listener.
	 */
	public ESIndexer(String listenerName)
	{
		this.listener = new BulkProcessorListener(listenerName);
		initBulkProcessor();
		
	}
	
	public ESIndexer(String listenerName, boolean retryEnabled)
	{
		// The processor is built before retryEnabled is set; this is harmless because the flag is
		// read only when waiting.
		this(listenerName);
		this.retryEnabled = retryEnabled;
	}
	
	public void initBulkProcessor()
	{
		synchronized(bulkProcessorLock)
		{
			RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClient();
			// A batch is sent after 500 actions, 64 MB or 30 seconds, whichever comes first. Zero
			// concurrent requests means one bulk runs at a time. Rejected bulks are retried up to
			// three times, one second apart.
			this.bulkProcessor = BulkProcessor.builder(restHighLevelClient::bulkAsync, this.listener)
					.setBulkActions(500)
					.setBulkSize(new ByteSizeValue(64, ByteSizeUnit.MB))
					.setConcurrentRequests(0)
					.setFlushInterval(TimeValue.timeValueSeconds(30L))
					.setBackoffPolicy(BackoffPolicy.constantBackoff(TimeValue.timeValueSeconds(1L), 3))
					.build();
		}
	}

	/**
	 * Queues an index request and, once 500 requests have been added since the last wait, blocks
	 * in waitForCompletion. A document whose request could not be built is skipped and not
	 * counted.
	 */
	public void indexDocument(Document document)
	{
		IndexRequest request = getIndexRequest(document);
		if(request != null)
		{
			synchronized(bulkProcessorLock)
			{
				bulkProcessor.add(request);
				docsBeforeWait++;
				checkFlushAndWait();
			}
		}
	}

	/**
	 * getDeleteRequest never returns null, so unlike the index and update paths there is no null
	 * check here.
	 */
	public void deleteDocument(Document document) 
	{
		DeleteRequest request = getDeleteRequest(document);
		synchronized(bulkProcessorLock)
		{
			bulkProcessor.add(request);
			docsBeforeWait++;
			checkFlushAndWait();
		}
	}

	public void updateDocument(Document document)
	{
		UpdateRequest request = getUpdateRequest(document);
		if(request != null)
		{
			synchronized(bulkProcessorLock)
			{
				bulkProcessor.add(request);
				docsBeforeWait++;
				checkFlushAndWait();
			}
		}
	}
	
	public void flush() 
	{
		synchronized(bulkProcessorLock)
		{
			// Sends queued requests now without waiting for their results; use waitForCompletion
			// to wait and collect counts.
			bulkProcessor.flush();
		}
	}
	
	public void close()
	{
		synchronized(bulkProcessorLock)
		{
			bulkProcessor.close();
		}
	}
	
	/**
	 * The 500 threshold matches setBulkActions, so the automatic wait comes after about one full
	 * batch. It runs inside the caller's bulkProcessorLock, which is reentrant.
	 */
	private void checkFlushAndWait() 
	{
		if(docsBeforeWait >= 500)
		{
			waitForCompletion();
			docsBeforeWait = 0;
		}
	}
	
	/**
	 * Flushes, waits, re-sends retryable batches, and then adds this round's results to the
	 * instance totals. After a timed-out wait, the processor is closed and rebuilt with a new
	 * listener; otherwise the listener is reset and reused.
	 */
	public void waitForCompletion()
	{
		synchronized(bulkProcessorLock)
		{
			long successfulItems = waitForCompletion(0);
			LOGGER.info("ESIndexer - " + listener.name + ": waitForCompletion done. BulkSuccess: " + successfulItems + " BulkFailure: " + listener.failedItemsCount.get() + (listener.hasFailures ? " BulkFailureMessage: " + listener.failureMessage : ""));
			this.hasFailures = this.hasFailures || listener.hasFailures;
			if(this.failureMessage == null)
			{
				this.failureMessage = listener.failureMessage;
			}
			this.successfulItemsCount.addAndGet(successfulItems);
			// Because the listener is reset at each retry round, only the failures counted in the
			// last round are added here.
			this.failedItemsCount.addAndGet(listener.failedItemsCount.get());
			if(listener.waitForCompletionFailed)
			{
				close();
				this.listener = new BulkProcessorListener(listener.name);
				initBulkProcessor();
			}
			else
			{
				this.listener.reset();
			}
		}
	}
	
	/**
	 * Returns the successes summed over this round and any retry rounds, with up to three retry
	 * rounds. For example, 400 successes, then a retry round re-sending one timed-out batch of 100
	 * that all succeed, returns 400 + 100 = 500.
	 */
	private long waitForCompletion(int retryCount)
	{
		bulkProcessor.flush();
		this.listener.waitForCompletion();
		long successfulItemsCount = this.listener.successfulItemsCount.get();
		if(this.retryEnabled && this.listener.bulkRequestsToBeRetried.size() > 0 && retryCount < 3) 
		{
			LOGGER.severe("ESIndexer - " + listener.name + ": Retryable exception during Bulk indexing. Going to sleep for 1 min.");
			try 
			{
				// Waits one minute before re-sending to give the cluster time to recover; an
				// interruption is swallowed.
				Thread.sleep(1000*60);
			}
			catch (Exception e) 
			{
			}
			
			LOGGER.info("ESIndexer - " + listener.name + ": Retrying " + (retryCount+1));
			// The batches are copied first because the reset below clears the listener's list.
			List<BulkRequest> timedOutBulkRequests = new ArrayList<BulkRequest>(this.listener.bulkRequestsToBeRetried);
			// The old processor is closed before a new one is built; re-added requests go only to
			// the new processor.
			close();
			if(this.listener.waitForCompletionFailed)
			{
				this.listener = new BulkProcessorListener(listener.name);
			}
			else
			{
				this.listener.reset();
			}
			initBulkProcessor();
			for (BulkRequest bulkRequest : timedOutBulkRequests)
			{
				for(DocWriteRequest<?> docWriteRequest : bulkRequest.requests())
				{
					bulkProcessor.add(docWriteRequest);
				}
			}
			timedOutBulkRequests.clear();
			return successfulItemsCount + waitForCompletion(retryCount+1);
		}
		return successfulItemsCount;
	}
	
	/**
	 * True if any round so far has recorded a failure, including a wait that went past its limit.
	 */
	public boolean isFailed()
	{
		return this.hasFailures;
	}

	public String getFailureMessage()
	{
		return this.failureMessage;
	}

	public long getSuccessfulItemsCount()
	{
		return this.successfulItemsCount.get();
	}

	public long getFailedItemsCount()
	{
		return this.failedItemsCount.get();
	}
}
