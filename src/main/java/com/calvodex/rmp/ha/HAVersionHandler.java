/*
 * Builds a JSON descriptor of the running build (build number as a long, the current time as
 * backupTime, product name) and compares such descriptors to decide whether a backup may be
 * restored. isCompatible parses its own current descriptor and the backup's descriptor, rejects a
 * build number mismatch first, then a database name mismatch only when both sides carry dbName,
 * and prints the reason to the console.
 */
package com.calvodex.rmp.ha;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Properties;

import org.json.JSONObject;

public class HAVersionHandler implements VersionHandler {	
	/**
	 * Returns null when the build number is missing or not numeric, because the exception is
	 * caught. For example, build_number "6100" yields versionNo 6100.
	 */
	public String getCurrentVersion() {
		String versionProperties = null;
		try {
			JSONObject result = new JSONObject();
			Properties productDetails = CommonUtil.getProductDetails();
			result.put("versionNo", Long.parseLong(productDetails.getProperty("product.build_number").toString()));
			result.put("backupTime", System.currentTimeMillis());
			result.put("productName", productDetails.getProperty("product.name"));
			versionProperties = result.toString();
		} catch (Exception excep) {
			excep.printStackTrace();
		}

		return versionProperties;
	}

	public boolean isCompatible( String buildNumberZip) { 
		 String buildNumberConf = this.getCurrentVersion();

		 String dbNameConf = "", dbNameZip = "";
		 try {
			 JSONObject buildNoConfFile = new JSONObject(buildNumberConf);

			 buildNumberConf = buildNoConfFile.get("versionNo").toString();
			 // getCurrentVersion never writes dbName, so dbNameConf ends up null here and the
			 // database check below is skipped.
			 dbNameConf = buildNoConfFile.has("dbName")?buildNoConfFile.getString("dbName"):null; 

			 JSONObject buildNoZip = new JSONObject(buildNumberZip);

			 buildNumberZip = buildNoZip.get("versionNo").toString();
			 dbNameZip = buildNoZip.has("dbName")?buildNoZip.getString("dbName"):null;

		 } catch (Exception e) {
			 e.printStackTrace();
		 }

		 // Build numbers are compared as strings, so "6100" matches "6100". The backupTime values
		 // are ignored.
		 if (buildNumberConf == null || !buildNumberConf.equalsIgnoreCase(buildNumberZip)) {
			 ConsoleOut.println("\n Cannot restore backup.\n Expected build number: " + buildNumberConf + "\tBuild Number found in backup: " + buildNumberZip );
			 return false;

		 }

		 if (dbNameConf != null && dbNameZip != null && !dbNameConf.equalsIgnoreCase(dbNameZip)) {
			 ConsoleOut.println("\n Cannot restore backup.\n Expected Database: " + dbNameConf + "\tDatabase found in backup: " + dbNameZip );
			 return false;

		 }

		 return true;
	}

	public long getCurrentBuildNumber() {
		return Long.parseLong(CommonUtil.getBuildNumber());
	}

}
