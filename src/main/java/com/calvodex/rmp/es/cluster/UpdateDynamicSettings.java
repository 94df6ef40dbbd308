package com.calvodex.rmp.es.cluster;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESUtil;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Changes the dynamic settings of indices, index templates and the cluster; mostly the node that
 * the shards of a module's indices are allocated to when its repository changes.
 * The results carry "Status" (Success or Failure) and "Message": "Success" when indices were
 * changed, NO_INDEX when the pattern matched none (nothing to wait for), else the error.
 */
public class UpdateDynamicSettings {

    private static final Logger logger = LogWriter.elasticsearch;

    public static final String indexRoutingAllocationInclude = "index.routing.allocation.include._name";
    public static final String clusterRoutingAllocationExclude = "cluster.routing.allocation.exclude._name";

    static final String NO_INDEX = "No index matches";
    /** Above the templates that hold the mappings, so that these settings win where both set one. */
    private static final int TEMPLATE_ORDER = 10;

    /**
     * Applies the settings to the existing indices that match the pattern ("_all" for every index).
     */
    public static JSONObject updateSettings(String indexPattern, JSONObject settings) {
        try {
            RestClient client = ESUtil.getRestClient();
            // "_all" needs no check. For a pattern that matches nothing, no PUT is sent and the
            // result is still Success, with NO_INDEX as its message.
            if (!"_all".equals(indexPattern) && !hasIndices(client, indexPattern)) {
                return result(true, NO_INDEX);
            }
            put(client, "/" + indexPattern + "/_settings", settings);
            logger.info("Updated the settings of " + indexPattern + ": " + settings);
            return result(true, "Success");
        } catch (Exception e) {
            logger.severe("UpdateDynamicSettings.updateSettings " + indexPattern + ": " + LogWriter.getStackTrace(e));
            // String.valueOf turns a null message into "null", so the Message key is always
            // present; putting a null value would drop the key.
            return result(false, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Writes the settings into the template of that name for the given index patterns, so that the
     * indices created later get them too.
     */
    public static JSONObject updateSettings(String templateName, JSONObject settings, JSONArray indexPatterns) {
        try {
            JSONObject template = new JSONObject();
            // A PUT to /_template/<name> replaces the whole template of that name. Settings
            // written there before and missing from this call are lost.
            template.put("index_patterns", indexPatterns);
            template.put("order", TEMPLATE_ORDER);
            template.put("settings", settings);
            put(ESUtil.getRestClient(), "/_template/" + templateName, template);
            logger.info("Updated the template " + templateName + ": " + settings);
            return result(true, "Success");
        } catch (Exception e) {
            logger.severe("UpdateDynamicSettings.updateSettings template " + templateName + ": " + LogWriter.getStackTrace(e));
            return result(false, String.valueOf(e.getMessage()));
        }
    }

    public static JSONObject updateSettings(String templateName, String settingName, String value, JSONArray indexPatterns) {
        return updateSettings(templateName, new JSONObject().put(settingName, value), indexPatterns);
    }

    /**
     * Sets a transient cluster setting; an empty value clears it.
     */
    public static void updateClusterSetting(String settingName, String value) {
        try {
            JSONObject transientSettings = new JSONObject();
            // A JSON null for a cluster setting resets it to its default.
            transientSettings.put(settingName, (value == null || value.isEmpty()) ? JSONObject.NULL : value);
            put(ESUtil.getRestClient(), "/_cluster/settings", new JSONObject().put("transient", transientSettings));
            logger.info("Updated the cluster setting " + settingName + " to " + value);
        } catch (Exception e) {
            logger.severe("UpdateDynamicSettings.updateClusterSetting " + settingName + ": " + LogWriter.getStackTrace(e));
        }
    }

    private static boolean hasIndices(RestClient client, String indexPattern) throws Exception {
        try {
            // h=index returns only the index names, so an empty array means the pattern matched
            // nothing.
            Response response = client.performRequest("GET", "/_cat/indices/" + indexPattern + "?format=json&h=index", new Header[0]);
            return new JSONArray(EntityUtils.toString(response.getEntity())).length() > 0;
        } catch (ResponseException e) {
            // A 404 (a plain name with no such index) counts as no index. Other errors reach the
            // caller's catch and become a Failure.
            if (e.getResponse().getStatusLine().getStatusCode() == 404) {
                return false;
            }
            throw e;
        }
    }

    private static void put(RestClient client, String endpoint, JSONObject body) throws Exception {
        Map<String, String> params = Collections.emptyMap();
        HttpEntity entity = new NStringEntity(body.toString(), ContentType.APPLICATION_JSON);
        client.performRequest("PUT", endpoint, params, entity);
    }

    private static JSONObject result(boolean success, String message) {
        JSONObject result = new JSONObject();
        result.put("Status", success ? "Success" : "Failure");
        result.put("Message", message);
        return result;
    }
}
