/*
 * Static pass-through wrappers that forward group policy operations, remote PowerShell cmdlet and
 * script runs, proxy updates and connectivity checks to native methods of RMPManagedNative,
 * returning each native result unchanged. The four group policy methods all call the same native
 * groupPolicy entry and differ only in the operation id taken from PsOperations. No state is kept
 * between calls. Every wrapper except the group policy ones writes an info line to the general log
 * before the native call.
 */
package com.calvodex.rmp.jni.powershellmanager;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.PsOperations;
import com.calvodex.rmp.jni.RMPManagedNative;

public class PowershellHandler {	
public static int groupPolicyBackup(String forest, String server, String dc, String username, String password, String gposrc, String gpodest){
		int ret=RMPManagedNative.groupPolicy(forest, server, dc,username, password, gposrc, gpodest, PsOperations.GpoBackup.operId);
		return ret;
	}
	/**
	 * Parameters are declared destination first and passed through in that order, so the native
	 * call receives gpodest in the slot where groupPolicyBackup passes gposrc.
	 */
	public static int groupPolicyRestore(String forest, String server, String dc, String username, String password, String gpodest, String gposrc){		
		int ret=RMPManagedNative.groupPolicy(forest, server, dc,username, password, gpodest, gposrc, PsOperations.GpoRestore.operId);
		return ret;
	}
	public static int groupPolicyDelete(String forest, String server, String dc, String username, String password, String gpodest, String gposrc){		
		int ret=RMPManagedNative.groupPolicy(forest, server, dc,username, password, gpodest, gposrc, PsOperations.GpoDelete.operId);
		return ret;
	}
	/**
	 * The operation id is read from the caller's PsOperations value, so a null operation throws
	 * NullPointerException before any native call.
	 */
	public static int groupPolicyChange(String forest, String server, String dc, String username, String password, String gpodest, String gposrc,PsOperations operation){		
		int ret=RMPManagedNative.groupPolicy(forest, server, dc,username, password, gpodest, gposrc, operation.operId);
		return ret;
	}
	
	public static int forceReplicate(String forest, String host, String username, String password, String moduledind){		
		LogWriter.general.info("Replicte from DCs");
		int ret = RMPManagedNative.RunRemotePsCmdlet(forest, host, username, password, "Your Cmdlet Here");
		return ret;
	}
	
	public static int netDomCmdlet(String server, String host, String username, String password, String cmdlet) {		
		LogWriter.general.info("netdom command execution");
		// The native int status is returned as is; server goes in the slot that forceReplicate
		// fills with forest.
		return RMPManagedNative.RunRemotePsCmdlet(server, host, username, password, cmdlet);		
	}

	public static String netDomHVCmdlet(String host, String username, String password, String cmdlet, String servername) {
		LogWriter.general.info("netDomHVCmdlet command execution");
		// Unlike netDomCmdlet, this returns the cmdlet's output text rather than a status code,
		// with servername as the last native argument.
		String result = RMPManagedNative.runRemotePsCmdletAndReturnResults(host, username, password, cmdlet, servername);		
		return result;		
	}


	public static int createNFSShare(String hostName, String userName, String pwd, String[] commandArray, String method) {
		LogWriter.general.info("AddWindowsNFSFeatureCmdlet command execution");
		// Runs the command array as one remote script through the same native entry that
		// handleRegItemProperty uses; only the log text differs.
		return RMPManagedNative.runRemotePsScriptAndReturnResults(hostName, userName, pwd, commandArray, method);
	}

	public static int handleRegItemProperty(String hostName, String userName, String pwd, String[] commandArray, String method) {
		LogWriter.general.info("Handling Registry Property command execution in module:" + method);
		return RMPManagedNative.runRemotePsScriptAndReturnResults(hostName, userName, pwd, commandArray, method);
	}

	public static boolean updateProxySettings(String proxysettings){
		LogWriter.general.info("updateProxySettings command execution");
		// The boolean comes straight from the native call.
		return RMPManagedNative.updateProxySettings(proxysettings);
	}
	
	public static boolean checkInternetConnection(){
		LogWriter.general.info("checkInternetConnection command execution");
		return RMPManagedNative.checkInternetConnection();
	}
	
}
