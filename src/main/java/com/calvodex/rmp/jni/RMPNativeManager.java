/*
 * Declares native routines for registry reads, remote file access, domain controller and endpoint
 * discovery, backups, file and VM level recovery, and repository checks. The static block loads
 * the library and initializes class IDs, logging link errors and exceptions without rethrowing.
 * Most methods are direct native calls. checkCredentials wraps the private checkCredentialsNative
 * with a per-path counter, so several users of one network path share a single connection.
 */
package com.calvodex.rmp.jni;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class RMPNativeManager {

	static
	{
		try 
		{
			LogWriter.rmpJni.info("NativeManager loadLibrary : RMPNativeManager.dll");
			System.loadLibrary("RMPNativeManager");
			LogWriter.rmpJni.info("Calling Initialize classIDs from java in Static Block..");
			JNIInitializeClassIDs();
			LogWriter.rmpJni.info("Called Initialize classIDs from java in Static Block..");
		} 
		catch (UnsatisfiedLinkError e) {
			LogWriter.rmpJni.severe("Unsatisfied link error : "+LogWriter.getStackTrace(e));
		}
		catch(Exception e)
		{
			LogWriter.rmpJni.severe("EX : "+LogWriter.getStackTrace(e));
		}
	}
	
	private native static void JNIInitializeClassIDs();
	public native static Properties GetDotNetFrameworkRegValue();
	public native static String getRegistryValues(String PrdtRegPath, String regKeyValueName);
	public native static int getDWordRegistryValues(String PrdtRegPath, String regKeyValueName);
	public native static int remoteFileAccessAdd(String share, String uName, String pWord, String sPath);
	public native static int RemoteFileAccessClose(String sPath);
	public native static ArrayList getAllDCs(String domain, String domainControllers, String cType, String configPsCmdlet, String errMsg);
	public native static ArrayList getAllServers(String domain, String users, String secGroups, String errMsg);
	public native static ArrayList getAllEndPoints(String domain, String ou, String ebpOu, String domainCollectionPsCmdlet);
	
	/**
	 * This is private and reached only through checkCredentials, which decides whether the native
	 * call happens.
	 */
	private native static Properties checkCredentialsNative(String networkPath, String username, String password, String connectDisconnect);
	public native static Properties triggerBackup(String errMsg, String osName, String exePath, String compName, String bitType, String intType, String option, String dirName, String payLoad, int backupId, String fileOnlyBACID);
	public native static int getCurrentDiskCnt(String hvParentPwd, String hvParentUnm, String hvSP, String hvParentPath);
	public native static int performFLR(int recoveryNum, int recovertCancelledStatus, String eeExe, String destStr, String uname, String pwd, String type, String verNum, String opType, String Id, String depthValue, String restorePath, String rpName, String rpHost, String rpIsDomain, String rpDomainName, boolean overwrite, String logPath);
	public native static Properties performVLR(String vmName, String vhdName, String esxUsername, String esxPassword, String esxHost, String hvUsername, String hvPassword, String hvHost, int recoveryStatus, String recoveryPath, String recoverName, String configPath, String clientip, int tempVmNum, String operationId);
	public native static ArrayList getDCOsInfo(String domain, String psCmdlet, String ou, String fileName);
	public native static int validateLocalRepository(String path, String drive, String username);
	
	/**
	 * Counts connect and disconnect calls per network path; the native disconnect runs only when
	 * the count drops back to zero. Synchronized so that the count and the native call of one
	 * caller are not interleaved with another's.
	 */
	public static synchronized Properties checkCredentials(String networkPath, String username, String password, String connectDisconnect)
	{
		Properties response = new Properties();
		// A trailing backslash is dropped so that "\\\\srv\\share\\" and "\\\\srv\\share" share
		// one counter. An empty networkPath makes both sides -1, so the substring call throws.
		if(networkPath.lastIndexOf("\\")==networkPath.length()-1) //No I18N
		{
			networkPath = networkPath.substring(0, networkPath.length()-1);
		}
		
		// An unseen path starts at 0.
		Integer runningOperations =  checkCredPaths.containsKey(networkPath) ? checkCredPaths.get(networkPath) : new Integer(0);
		// Only "connect" increments, in any letter case. Every other value decrements, so a
		// disconnect with no prior connect yields -1.
		runningOperations = connectDisconnect.equalsIgnoreCase("connect") ?  runningOperations.intValue()+1 : runningOperations.intValue()-1; //No I18N
		// Trace for one path: connect gives 1 and calls native, connect gives 2 and calls native,
		// disconnect gives 1 and is skipped, disconnect gives 0 and calls native. A value that is
		// neither connect nor disconnect never calls native.
		if(connectDisconnect.equalsIgnoreCase("connect") || (connectDisconnect.equalsIgnoreCase("disconnect") && runningOperations.equals(new Integer(0)))) //No I18N
		{
			// When the native call is skipped, the caller gets the empty Properties created above.
			response = checkCredentialsNative(networkPath, username, password, connectDisconnect);			
		}
		// The method's lock already covers the read, the native call and this write.
		synchronized(CHECK_CRED_LOCK)
		{
			// The count is stored even at 0 or below, so the entry stays in the map after the last
			// disconnect.
			checkCredPaths.put(networkPath, runningOperations);
		}
		return response;
	}
	
	/**
	 * This maps each trimmed network path to its current connect-minus-disconnect count.
	 */
	private static ConcurrentHashMap<String, Integer> checkCredPaths = new ConcurrentHashMap();
	/**
	 * This guards only the put in checkCredentials.
	 */
	private static final Object CHECK_CRED_LOCK = new Object();
	
	
}
