/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.FeedParserUtil: reads a news feed.
 * Only the members the program calls. */
package com.calvodex.ads.fw.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedParserUtil {

	/** The feed at the address: a JSON answer as it is, an RSS answer as an array of its items (title, link,
	 * pubDate, description). */
	public static Object getRSSAsJSON(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		String body;
		try (InputStream in = connection.getInputStream()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} finally {
			connection.disconnect();
		}
		if (body.startsWith("{")) {
			return new JSONObject(body);
		}
		if (body.startsWith("[")) {
			return new JSONArray(body);
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList items = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("item");
		JSONArray feeds = new JSONArray();
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			JSONObject feed = new JSONObject();
			for (String tag : new String[] {"title", "link", "pubDate", "description"}) {
				NodeList values = item.getElementsByTagName(tag);
				feed.put(tag, values.getLength() > 0 ? values.item(0).getTextContent() : "");
			}
			feeds.put(feed);
		}
		return feeds;
	}
}
