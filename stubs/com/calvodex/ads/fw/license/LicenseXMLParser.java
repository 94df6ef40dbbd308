/* Stand-in for the maker's product framework class com.calvodex.ads.fw.license.LicenseXMLParser: reads the
 * products a suite's licence file names (the name attribute of its Product elements) and hands out the part of
 * the file for one of them. It verifies nothing and makes no licence valid. */
package com.calvodex.ads.fw.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LicenseXMLParser {
	private final NodeList products;

	public LicenseXMLParser(String licensePath) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream(new byte[0])));
		Document document = builder.parse(new File(licensePath));
		products = document.getElementsByTagName("Product");
	}

	public JSONArray getAllProductNames() {
		JSONArray names = new JSONArray();
		for (int i = 0; i < products.getLength(); i++) {
			names.put(((Element) products.item(i)).getAttribute("name"));
		}
		return names;
	}

	private Element getProduct(String name) {
		for (int i = 0; i < products.getLength(); i++) {
			if (name.equals(((Element) products.item(i)).getAttribute("name"))) {
				return (Element) products.item(i);
			}
		}
		return null;
	}

	public boolean isComponentPresent(String name) {
		return getProduct(name) != null;
	}

	/** The product's Product element as text, or null when the file names no such product. */
	public String getComponentLicense(String name) throws Exception {
		Element product = getProduct(name);
		if (product == null) {
			return null;
		}
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(product), new StreamResult(writer));
		return writer.toString();
	}
}
