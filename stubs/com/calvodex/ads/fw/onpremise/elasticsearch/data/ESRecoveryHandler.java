/* Stand-in for the maker's framework class com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRecoveryHandler:
 * whether the local Elasticsearch has recovered its data after a start, asked of the cluster health through the
 * program's own REST client: done when every primary shard is active (green or yellow) and none is initializing. */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import com.calvodex.rmp.es.ESUtil;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.json.JSONObject;

public class ESRecoveryHandler {

	public static boolean isESRecoveryDone() throws Exception {
		RestClient client = ESUtil.getRestClient();
		Response response = client.performRequest(new Request("GET", "/_cluster/health"));
		JSONObject health = new JSONObject(EntityUtils.toString(response.getEntity()));
		String status = health.optString("status");
		return ("green".equals(status) || "yellow".equals(status)) && health.optInt("initializing_shards") == 0;
	}
}
