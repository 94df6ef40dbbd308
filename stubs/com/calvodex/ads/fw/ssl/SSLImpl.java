/* Stand-in for the maker's product framework class com.calvodex.ads.fw.ssl.SSLImpl: the keystore of the web
 * server's HTTPS connector (keystoreFile, keystorePass and keystoreType of server.xml). The keystore password
 * the product keeps for it is stored in the product parameter KEYSTORE_PASS as it is given: this stand-in has
 * no key to encrypt it with. Only the members the program calls. */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.json.JSONObject;

public class SSLImpl {
	private String keystoreFile;
	private String keystorePass;
	private String keystoreType;

	/** Null values are taken from server.xml's HTTPS connector. */
	public void initalize(String keystoreFile, String keystorePass, String keystoreType, String alias) {
		JSONObject connector = new XMLHandler("server.xml").getSSLConnectorAttributes();
		this.keystoreFile = keystoreFile != null ? keystoreFile : connector.optString("keystoreFile", null);
		this.keystorePass = keystorePass;
		this.keystoreType = keystoreType != null ? keystoreType : connector.optString("keystoreType", KeyStore.getDefaultType());
	}

	/** Whether the keystore opens with the password. */
	public boolean verifyKeystorePass() {
		if (keystoreFile == null || keystorePass == null) {
			return false;
		}
		File file = new File(keystoreFile);
		if (!file.isAbsolute()) {
			file = new File(System.getProperty("server.home"), keystoreFile);
		}
		try (InputStream in = new FileInputStream(file)) {
			KeyStore.getInstance(keystoreType).load(in, keystorePass.toCharArray());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void setEncryptedKeystorePass() {
		CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "KEYSTORE_PASS", keystorePass);
	}

	public String getEncryptedKeystorePass() {
		return CommonUtil.getProductParamValue("KEYSTORE_PASS");
	}

	/** The keystorePass of server.xml's HTTPS connector. */
	public String getKeystorePass() {
		return new XMLHandler("server.xml").getSSLConnectorAttributes().optString("keystorePass", null);
	}
}
