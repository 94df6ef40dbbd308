/* Stand-in for the maker's framework class com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils: the settings
 * of the local Elasticsearch node, read from its config/elasticsearch.yml ("key: value" lines). The framework's
 * name node.transport.clustername is the yml's cluster.name. */
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ESUtils {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private static Properties readSettings() {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml")) {
			settings.load(in);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ESUtils: elasticsearch.yml not read", e);
		}
		return settings;
	}

	/** The setting's value, or null. */
	public static String getESProperty(String key) {
		String name = "node.transport.clustername".equals(key) ? "cluster.name" : key;
		String value = readSettings().getProperty(name);
		return (value == null) ? null : value.trim();
	}

	/** The node's HTTP port (http.port, 9200 when unset). */
	public static int getHttpPort() {
		String port = getESProperty("http.port");
		return (port == null) ? 9200 : Integer.parseInt(port);
	}
}
