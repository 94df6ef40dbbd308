/* Stand-in for the maker's framework class com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil: the
 * local Elasticsearch node's name, node.name of its elasticsearch.yml. */
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

public class ESClusterUtil {

	public static String getLocalhostNodeName() {
		return ESUtils.getESProperty("node.name");
	}
}
