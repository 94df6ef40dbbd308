/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.XMLHandler: reads and edits one of
 * the product's conf XML files (server.xml, web.xml) under <server.home>/conf. The web server's connectors are
 * the Connector elements of server.xml; the one named "SSL" is the HTTPS connector, and the keystore it names
 * (conf/server.keystore) is made self-signed when the connector is added. Only the members the program calls. */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.ssl.SSLImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLHandler {
	private static final Logger LOGGER = Logger.getLogger(XMLHandler.class.getName());
	private final File file;
	private Document xmlDocument;

	/** The name is taken under <server.home>/conf ("server.xml", "..\\conf\\web.xml"). A file that can't be read
	 * leaves the handler empty: it has no connector and changes nothing. */
	public XMLHandler(String xmlFileName) {
		File name = new File(xmlFileName.replace('\\', File.separatorChar));
		this.file = name.isAbsolute() ? name : new File(System.getProperty("server.home") + File.separator + "conf", name.getPath());
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream(new byte[0])));
			xmlDocument = builder.parse(file);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "XMLHandler: cannot read " + file, e);
		}
	}

	private Element getConnector(boolean ssl) {
		if (xmlDocument == null) {
			return null;
		}
		NodeList connectors = xmlDocument.getElementsByTagName("Connector");
		for (int i = 0; i < connectors.getLength(); i++) {
			Element connector = (Element) connectors.item(i);
			if (isSSLConnector(connector) == ssl) {
				return connector;
			}
		}
		return null;
	}

	private static boolean isSSLConnector(Element connector) {
		return "SSL".equalsIgnoreCase(connector.getAttribute("name")) || "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled"));
	}

	/** HTTP: the plain connector's port; HTTPS: the SSL connector's port or "NOT_SET"; SSL: whether there is one. */
	public JSONObject getConnectionSettings() {
		JSONObject settings = new JSONObject();
		Element http = getConnector(false);
		Element https = getConnector(true);
		if (http != null) {
			settings.put("HTTP", http.getAttribute("port"));
		}
		settings.put("HTTPS", https != null ? https.getAttribute("port") : "NOT_SET");
		settings.put("SSL", https != null);
		return settings;
	}

	/** Sets the HTTP port, and adds the SSL connector on the HTTPS port or removes it; the file is written. */
	public void updateConnectionSettings(boolean sslEnabled, String httpPort, String httpsPort) {
		if (xmlDocument == null) {
			return;
		}
		Element http = getConnector(false);
		Element https = getConnector(true);
		if (http != null) {
			http.setAttribute("port", httpPort);
			http.setAttribute("redirectPort", httpsPort);
		}
		if (sslEnabled) {
			if (https == null) {
				https = xmlDocument.createElement("Connector");
				https.setAttribute("name", "SSL");
				https.setAttribute("SSLEnabled", "true");
				https.setAttribute("scheme", "https");
				https.setAttribute("secure", "true");
				https.setAttribute("protocol", "org.apache.coyote.http11.Http11NioProtocol");
				https.setAttribute("keystoreFile", "conf/server.keystore");
				https.setAttribute("keystorePass", "${RMP.keystorePass}");
				(http != null ? http.getParentNode() : xmlDocument.getDocumentElement()).appendChild(https);
				createKeystore(new File(System.getProperty("server.home"), https.getAttribute("keystoreFile")));
			}
			https.setAttribute("port", httpsPort);
		} else if (https != null) {
			https.getParentNode().removeChild(https);
		}
		writeToFile();
	}

	/** The product's default keystore, made self-signed for this host when there is none. Its password is the one the
	 * product keeps for it (RMP.keystorePass, SSLImpl's stored password), made and kept here when none is kept. */
	private static void createKeystore(File keystore) {
		if (keystore.exists()) {
			return;
		}
		try {
			SSLImpl ssl = new SSLImpl();
			String password = ssl.getEncryptedKeystorePass();
			if (password == null) {
				password = new BigInteger(130, new SecureRandom()).toString(32);
				ssl.initalize(keystore.getPath(), password, null, null);
				ssl.setEncryptedKeystorePass();
			}
			ProcessBuilder keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-alias", "tomcat", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + InetAddress.getLocalHost().getHostName(),
					"-keystore", keystore.getPath(), "-storepass:env", "KEYSTORE_PASS").redirectErrorStream(true);
			keytool.environment().put("KEYSTORE_PASS", password);
			Process process = keytool.start();
			String output = new String(process.getInputStream().readAllBytes());
			if (process.waitFor() != 0) {
				LOGGER.severe("XMLHandler: cannot make " + keystore + ": " + output);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "XMLHandler: cannot make " + keystore, e);
		}
	}

	/** On each Connector whose attribute matchName is matchValue, sets the attribute name to value; the file is written. */
	public void updateConnectionSettings(String matchName, String matchValue, String name, String value) {
		if (xmlDocument == null) {
			return;
		}
		NodeList connectors = xmlDocument.getElementsByTagName("Connector");
		for (int i = 0; i < connectors.getLength(); i++) {
			Element connector = (Element) connectors.item(i);
			if (matchValue.equalsIgnoreCase(connector.getAttribute(matchName))) {
				connector.setAttribute(name, value);
			}
		}
		writeToFile();
	}

	/** Protocols (SSL_ENABLED_PROTOCOLS_LIST) and, when IS_CIPHERS_ENABLED, ciphers (CIPHERS_LIST) of the SSL connector. */
	public boolean updateAdvancedConnectionSettings(JSONObject settings) {
		try {
			Element https = getConnector(true);
			if (https == null) {
				return false;
			}
			if (settings.has("SSL_ENABLED_PROTOCOLS_LIST")) {
				https.setAttribute("sslEnabledProtocols", join(settings.get("SSL_ENABLED_PROTOCOLS_LIST")));
			}
			if (settings.optBoolean("IS_CIPHERS_ENABLED", false) && settings.has("CIPHERS_LIST")) {
				https.setAttribute("ciphers", join(settings.get("CIPHERS_LIST")));
			} else if (settings.has("IS_CIPHERS_ENABLED")) {
				https.removeAttribute("ciphers");
			}
			writeToFile();
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "XMLHandler.updateAdvancedConnectionSettings", e);
			return false;
		}
	}

	private static String join(Object list) {
		if (list instanceof JSONArray) {
			StringBuilder sb = new StringBuilder();
			for (Object item : (JSONArray) list) {
				sb.append(sb.length() > 0 ? "," : "").append(item);
			}
			return sb.toString();
		}
		return String.valueOf(list);
	}

	/** The attributes of the SSL connector, as they stand in server.xml. */
	public JSONObject getSSLConnectorAttributes() {
		JSONObject attributes = new JSONObject();
		Element https = getConnector(true);
		for (int i = 0; https != null && i < https.getAttributes().getLength(); i++) {
			attributes.put(https.getAttributes().item(i).getNodeName(), https.getAttributes().item(i).getNodeValue());
		}
		return attributes;
	}

	/** web.xml: every transport-guarantee becomes CONFIDENTIAL or NONE; the file is written. */
	public void updateConfidential(boolean sslEnabled) {
		if (xmlDocument == null) {
			return;
		}
		NodeList guarantees = xmlDocument.getElementsByTagName("transport-guarantee");
		for (int i = 0; i < guarantees.getLength(); i++) {
			guarantees.item(i).setTextContent(sslEnabled ? "CONFIDENTIAL" : "NONE");
		}
		writeToFile();
	}

	/** A product adds or changes the attributes of a connector entry here; the framework itself adds none. */
	public void updateProductSpecificConnectionSettings(JSONObject connectorAttributes) {
	}

	public void writeToFile() {
		if (xmlDocument == null) {
			return;
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(xmlDocument), new StreamResult(file));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "XMLHandler: cannot write " + file, e);
		}
	}
}
