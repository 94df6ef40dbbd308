/*
 * Declares native routines for group policy, remote PowerShell and PsExec commands, Hyper-V and
 * SCVMM checkpoint backup, restore and VM moves, and proxy settings. The static block chooses one
 * of two library builds from the reported .NET version, loads it, and then initializes the native
 * class IDs. Only Exception is caught there.
 */
package com.calvodex.rmp.jni;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.util.psexecutil.PSExecResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class RMPManagedNative {
	
	static
	{
		try
		{
			LogWriter.rmpJni.info("RMPManagedNative Static Begin");
			String dotNetVersion = ServerManager.getDotNetVersion();
			LogWriter.rmpJni.info("Dot Net Version " + dotNetVersion);
			// The match ignores case. Only "4.5" selects RMPManagedNativeWin8, and every other
			// value, including an empty string, loads RMPManagedNative.
			if(dotNetVersion.equalsIgnoreCase("4.5"))
			{
				LogWriter.rmpJni.info("Loading Win8 RmpManagedNative dll");
				System.loadLibrary("RMPManagedNativeWin8");
			}
			else
			{
				LogWriter.rmpJni.info("Loading RmpManagedNative dll");
				System.loadLibrary("RMPManagedNative");
			}
			LogWriter.rmpJni.info("DLL Loaded..");
			// This runs only after a load succeeded, because a failed loadLibrary throws before
			// reaching here.
			JNIInitializeClassIDs();
			LogWriter.rmpJni.info("Called Initialize classIDs from java in Static Block..");
		}
		catch(Exception e)
		{
			// UnsatisfiedLinkError is an Error, not an Exception. So a failed load is not caught
			// here and escapes the static initializer, failing class initialization. A null .NET
			// version, by contrast, throws NullPointerException, which is logged and swallowed.
			LogWriter.rmpJni.severe("EX : "+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * This is private and is called within this class only from the static block.
	 */
	private native static void JNIInitializeClassIDs();
	public native static boolean checkInternetConnection();
	public native static int groupPolicy(String managedOU, String dcList, String authenticationType, String isDomain, String domain, String useCustomOU, String customOU, int rmpPort);
	public native static int RunRemotePsCmdlet(String domain, String leadDC, String managedOULDAPPath, String errMsg, String exePath);
	public native static String runRemotePsCmdletAndReturnResults(String domain, String leadDC, String managedOULDAPPath, String errMsg, String exePath);
	public native static int runRemotePsScriptAndReturnResults(String leadDC, String exePath, String managedOULDAPPath, String hypervisorCmds[], String errMsg);
	public native static ArrayList<HashMap<String, String>> getHypervScvmmDetails(String hvDetails, String isDomain, String domainName);
	public native static int performhvcheckpointbackup(String errMsg, String osName, String exePath, String vmNm, String scvmmSer, String scvmmProxy, String scvmmProxyPort, String imexFileFullPath, String scvmmTvrGuid, String hypervisorPassword, String checkpointNm, String scvmmMachineRoles, String rmpAgentUUID);//No i18n
	public native static int performhvcheckpointrestore(String errMsg, String osName, String exePath, String vmNm, String checkpointNm, String hvCurrentRestore,String isModifiedVHDMap, String scvmmSer, String scvmmProxy, String sclibSer, String scvmmProxyPort, String imexFileFullPath, String scvmmTvrGuid, String hypervisorId, String hypervisorPassword, String vmMachineRolePos);//No i18n
	public native static int performhvmovevm(String errMsg, String onlineVMs, String exePath, String scvmmSer, String scvmmProxy, String scvmmProxyPort, String hypervisorPassword, String rmpAgentUUID);//No i18n
	public native static boolean updateProxySettings(String proxySettings);
	
	public native static boolean runRemotePSExecCommand(String machine, String userName, String password, String domain, String command, String additionalArgs, boolean copyFile, PSExecResponse response);
	public native static boolean runRemotePSExecCopyCommand(String machine, boolean nonSimpleSharingEnabled, PSExecResponse response);
}
