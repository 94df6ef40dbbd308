/*
 * Declares the Java entry points of a native SharePoint library. The static block loads the
 * library and calls initialize when the class first initializes, before any native method here can
 * be reached. Every native method except downloadFileDecrypted and loadPFXFile takes a JSONObject
 * of input data. The sync, restore and enumeration methods also receive the thread or enumerator
 * objects from the backup, restore and sites packages as parameters.
 */
package com.calvodex.rmp.sharepoint;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.sharepoint.backup.ListBackupThread;
import com.calvodex.rmp.sharepoint.backup.SiteBackupThread;
import com.calvodex.rmp.sharepoint.backup.WebBackupThread;
import com.calvodex.rmp.sharepoint.restore.WebRestoreThread;
import com.calvodex.rmp.sharepoint.sites.SiteEnumerator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPManagedNative {
	static {
		try
		{
			LogWriter.spJni.info("Loading SPManagedNative dll...");
			System.loadLibrary("SPManagedNative");
			SPManagedNative.initialize();
			LogWriter.spJni.info("Successfully loaded SPManagedNative dll...");
		}
		catch(Throwable t)
		{
			LogWriter.spJni.severe("Exception in SPManagedNative static block : " + LogWriter.getStackTrace(t));

			// If the first load or initialize throws anything, installVC2015Redistributable is
			// called and the load is repeated once. That second attempt is not caught, so if it
			// also fails, class initialization fails and every later use of SPManagedNative fails
			// with it.
			ServerManager.installVC2015Redistributable();

			LogWriter.spJni.info("Reloading SPManagedNative dll...");
			System.loadLibrary("SPManagedNative");
			SPManagedNative.initialize();
			LogWriter.spJni.info("Successfully reloaded SPManagedNative dll...");
		}
	}

	/**
	 * The static block invokes this right after each load attempt.
	 */
	public static native void initialize();

	public static native void testConnection(JSONObject inputData, String logPrefix, boolean isOnPrem);
	public static native boolean checkSiteCollectionAdminPermissions(JSONObject inputData, String logPrefix, String siteUrl);
	public static native boolean removeSiteCollectionAdminPermissions(JSONObject inputData, String logPrefix, String siteUrl);

	public static native void syncSiteProperties(JSONObject inputData, SiteBackupThread backupThread, String logPrefix);
	public static native void syncWebProperties(JSONObject inputData, WebBackupThread backupThread, String logPrefix);
	public static native void syncListProperties(JSONObject inputData, String rootWebId, ListBackupThread backupThread, String siteId, String webId);

	public static native void restoreSiteMeta(JSONObject inputData, String siteId, String logPrefix, JSONObject metaData);
	public static native void restoreWebAndListsMeta(JSONObject inputData, String backupTime, WebRestoreThread webRestoreThread, ArrayList metaItems, int restoreOptions, String logPrefix);
	public static native void restoreListItems(JSONObject inputData, String backupTime, WebRestoreThread webRestoreThread, String siteId, String webId, String listId, ArrayList metaItems, int restoreOptions, String logPrefix);

	public static native void getSites(JSONObject inputData, String siteUrl, int siteType, SiteEnumerator siteEnumerator);
	public static native HashMap createSubsites(JSONObject inputData, String logPrefix, JSONArray subsitesInfo);
	public static native JSONArray getLiveLists(JSONObject inputData, String siteId);

	public static native void downloadFileDecrypted(String backupFileName, String backupTime, String destinationFolder, Object listRestoreThread, Object fileList, Object fileId);

	public static native String loadPFXFile(String pfxFilePath, String certPassword);
}
