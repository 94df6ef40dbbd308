package com.calvodex.rmp.domaincontroller;

import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.BMRIso;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.winutil.UNCAccess;

import java.io.File;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The recovery media of the bare-metal backup: a bootable ISO built from the Windows PE image of
 * the Windows ADK (winpe.wim), kept under the product's BMR folder.
 */
public class BMRISOUtil {

	public static String getIsoPath() {
		return RmpPaths.RMP_ROOT_DIR + File.separator + "BMR" + File.separator + "RMPRecoveryMedia.iso";
	}

	/** isExists, isoPath, lastModified (millis) and, once tried, isDllLoaded. */
	public static JSONObject checkForIso() {
		JSONObject result = new JSONObject();
		File iso = new File(getIsoPath());
		result.put("isExists", iso.isFile());
		result.put("isoPath", iso.getPath());
		// -1 when there is no ISO.
		result.put("lastModified", iso.isFile() ? iso.lastModified() : -1L);
		if (BMRDatabase.isDLLLoaded() != null) {
			result.put("isDllLoaded", BMRDatabase.isDLLLoaded());
		}
		return result;
	}

	/**
	 * isExists and wimPath of the Windows PE image below the ADK folder; a share is opened with the
	 * credentials ("user", "pwd") when they are given.
	 */
	public static JSONObject checkForWimFile(String adkPath, JSONObject credentials) {
		JSONObject result = new JSONObject();
		String wimPath = getWimPath(adkPath);
		boolean opened = false;
		try {
			// Only a UNC path (starting \\) gets a connection; a local path is checked directly.
			if (credentials != null && adkPath.startsWith("\\\\")) {
				String user = credentials.getString("user");
				String domain = "";
				// "dom\admin" gives domain "dom" and user "admin"; with no backslash the domain
				// stays empty.
				if (user.contains("\\")) {
					domain = user.substring(0, user.indexOf('\\'));
					user = user.substring(user.indexOf('\\') + 1);
				}
				// Return 0 means the connection opened; only then is it closed in finally.
				opened = UNCAccess.openRemoteConnection(adkPath, user, credentials.getString("pwd"), domain, false) == 0;
			}
			result.put("isExists", new File(wimPath).isFile());
		} catch (Throwable e) {
			LogWriter.bmr.severe("BMRISOUtil.checkForWimFile " + e);
			result.put("isExists", false);
		} finally {
			if (opened) {
				UNCAccess.closeRemoteConnection(adkPath, false);
			}
		}
		result.put("wimPath", wimPath);
		return result;
	}

	private static String getWimPath(String adkPath) {
		// A separator is added only when missing: "C:\ADK" becomes "C:\ADK\" before the suffix.
		String base = adkPath.endsWith("\\") || adkPath.endsWith("/") ? adkPath : adkPath + "\\";
		return base + DCConstants.WIM_FILE_LOCATION_SUFFIX;
	}

	/**
	 * Builds the ISO from the ADK's Windows PE image; 0 when the ISO was written, else the native
	 * error code (1 when the native library is not there).
	 */
	public static int createISO(String adkPath) {
		try {
			File iso = new File(getIsoPath());
			iso.getParentFile().mkdirs();
			BMRIso.loadIsoLibrary();
			Properties result = BMRIso.createIso(getWimPath(adkPath), iso.getPath());
			int errorCode = 0;
			// A missing ERROR_CODE counts as success; a non-numeric one throws and gives 1.
			if (result != null && result.getProperty("ERROR_CODE") != null) {
				errorCode = Integer.parseInt(result.getProperty("ERROR_CODE").trim());
			}
			// The native call reporting success without writing the file counts as failure 1.
			if (errorCode == 0 && !iso.isFile()) {
				errorCode = 1;
			}
			return errorCode;
		} catch (Throwable e) {
			LogWriter.bmr.severe("BMRISOUtil.createISO " + e);
			// This includes a native library that cannot be loaded.
			return 1;
		}
	}
}
