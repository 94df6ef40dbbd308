/*
 * Binds native Exchange and Office 365 routines to Java and prepares the native side once, during
 * class initialization. These cover folder and item sync, PST parsing, restore, attachment and
 * body access, connection tests and PowerShell commands. The static block reads the
 * POWERSHELL_VERSION system parameter and loads the library only when the reported .NET version is
 * "4.5". It then passes the PowerShell version and the full .NET version to initializeJNIIDs. If
 * anything in that sequence throws, it calls ServerManager.installVC2015Redistributable and
 * retries the load and initialization without a guard.
 */
package com.calvodex.rmp.jni;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.GroupLinkEnumerator;
import com.calvodex.rmp.office365.NativeException;
import com.calvodex.rmp.office365.RecipientEnumerator;
import com.calvodex.rmp.office365.flowhandler.mailbox.IFolderBackup;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxExportThread;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxRestoreThread;
import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public class ExchangeManagedNative 
{
	static
	{
		// These are declared outside the try so the catch can reuse them. If the failure comes
		// before they are set, the retry passes 0.0 and an empty string.
		String psVersion 			= null;
		Float powershellVersion 	= new Float(0);
		String fullDotNetVersion 	= ""; //No i18N
		try 
		{
			psVersion = GeneralUtil.getSystemParamsValue("POWERSHELL_VERSION");
			// A null or blank parameter becomes "0.0" so Float.valueOf gets a number. A
			// non-numeric value throws NumberFormatException, which lands in the catch with
			// powershellVersion still 0.
			psVersion = psVersion != null && !psVersion.trim().isEmpty() ? psVersion : "0.0"; //No i18N
			powershellVersion = Float.valueOf(psVersion);
			LogWriter.o365Jni.info("ExchangeManagedNative Static Begin");
			String dotNetVersion = ServerManager.getDotNetVersion();
			LogWriter.o365Jni.info("Dot Net Version " + dotNetVersion);
			// Any other value skips the load. A null result from getDotNetVersion throws
			// NullPointerException here, which goes to the catch.
			if(dotNetVersion.equalsIgnoreCase("4.5"))
			{
				LogWriter.o365Jni.info("Loading Win8 ExchangeManagedNative dll");
				System.loadLibrary("ExchangeManagedNative");
			}
			else
			{
				LogWriter.o365Jni.info("Dot net version found is less than 4.5");
			}
            LogWriter.o365Jni.info("DLL Loaded..");
            fullDotNetVersion = ServerManager.getFullDotNetVersion();
            LogWriter.o365Jni.info("Called Initialize classIDs from java in Static Block..");
            // On the path where this block loaded nothing, this native call can throw
            // UnsatisfiedLinkError. The catch below handles that by installing the redistributable
            // and loading the library.
            initializeJNIIDs(powershellVersion, fullDotNetVersion);
		} 
		catch(Throwable t) 
		{
			// Throwable is caught so that link errors reach this recovery. Anything thrown by the
			// retry lines escapes the static initializer, so class initialization fails with
			// ExceptionInInitializerError.
			LogWriter.general.severe("Exception in ExchangeManagedNative static block : " + LogWriter.getStackTrace(t));
			ServerManager.installVC2015Redistributable();
			LogWriter.general.info("Reloading ExchangeManagedNative dll...");
			System.loadLibrary("ExchangeManagedNative");
			initializeJNIIDs(powershellVersion, fullDotNetVersion);
			LogWriter.general.info("Successfully reloaded ExchangeManagedNative dll...");
		}
	}
	public native static void initializeJNIIDs(float pshellVersion, String dotNetVersion);
	public native static HashMap connectToOrganization(Properties prop, String orgName, long jobId, int port);
	public native static HashMap syncFolders(Properties prop, String orgName, long jobId, int port, boolean fullSync, int folderSyncNum);
	public native static HashMap syncItems(Properties prop, String orgName, long jobId, int port, HashMap folders, String folderId, String orgType, String pstPath, int syncNum, IFolderBackup folderExportThread);
	public native static HashMap parseDataStream(HashMap map);
	public native static ArrayList parseDataStreamForPst(ArrayList folderList, String pstPath, MailboxExportThread folderExportThread);
	
	public native static ArrayList parseDataStreamForPstMinimal(ArrayList folderList, String pstPath, MailboxExportThread folderExportThread);
	public native static ArrayList checkAndUpdateFolderStatus(Properties prop, String orgName, long jobId, int port, ArrayList folderList);
	public native static void restoreItems(Properties prop, String orgName, long jobId, int port, ArrayList folderMaps, HashMap idMap, String emailId, HashMap eData, MailboxRestoreThread folderExportThread, long folderExportId);
	public native static boolean checkAndSaveAttachment(HashMap dbMap);
	public native static String getAttachmentContent(HashMap dbMap);
	public native static String getEmbeddedRtfBody(HashMap dbMap);
	public native static String getBodyContent(HashMap dbMap);
    /**
     * A synchronized static method locks ExchangeManagedNative.class. So testConnection,
     * checkImpersonation, getUsersAndGroups, getGroupLinks, executePowerShellCmd and
     * closeExchangePowerShellRunspaces run one at a time across threads, while the other natives
     * are not serialized.
     */
    public synchronized native static JSONObject testConnection(String userName, String password, String destinationServer, int impersonationAuthFlag, int port, long jobID);
    public synchronized native static boolean checkImpersonation(String userName, String password, String destinationServer, int impersonationAuthFlag, boolean isHttps) throws NativeException;
    public synchronized native static boolean getUsersAndGroups(String userName, String password, String destinationServer, int impersonationAuthFlag, RecipientEnumerator enumerator, int maxRecipCount, long jobId, boolean isGroupRestore);
    public synchronized native static void getGroupLinks(String hostName, String userName, String password, int port, GroupLinkEnumerator updateCallback, String groupLegDN, int searchStatus, int userLimit, long jobId);
    public synchronized native static boolean executePowerShellCmd(String userName, String password, String destinationServer, int exchangeVersion, String cmdlet);
    public native static boolean hasInternetConnection();
    public synchronized native static void closeExchangePowerShellRunspaces();
    public native static String authenticateO365User(String ewsUrl, String userName, String password, int derbyLoginId, int port, long currentTime);
}
