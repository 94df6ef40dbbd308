/*
 * Probes the Windows host for installed PowerShell and .NET Framework versions through registry
 * reads, checks them against a minimum for a given exchange type, and tests internet reachability.
 * getEnvironmentDetails combines getPSVersion, getDotNetVersion and getFullDotNetVersion into a
 * JSON object whose connection flag isInternetConnected reads. installVC2015Redistributable runs
 * the bundled VC++ 2015 installer silently. Every method except the installer logs failures and
 * returns a default instead of throwing.
 */
package com.calvodex.rmp.server;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.jni.powershellmanager.PowershellHandler;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.util.Properties;

import org.json.JSONObject;

public class ServerManager {

	public static String getDotNetVersion() {
		String retVal = "";
		try {
			Properties props = RMPNativeManager.GetDotNetFrameworkRegValue();
			if(props.get("is4.5Install") != null) {
				retVal = "4.5";
			} else if(props.get("is3.5Install") != null) {
				retVal = "3.5";
			}
			LogWriter.general.info("ServerManager.getDotNetVersion"+retVal);
		} catch (Exception ex) {
			LogWriter.general.severe(LogWriter.getStackTrace(ex));
		}
		return retVal;
	}

	public static Float getPSVersion() {
		Float powershellVersion = new Float("0");

		try {

			// The PowerShell 3 engine key is read first and the 1 key only when it yields nothing;
			// a missing value becomes "0.0".
			String psVersion = RMPNativeManager.getRegistryValues("SOFTWARE\\Microsoft\\PowerShell\\3\\PowerShellEngine", "PowerShellVersion");
			if (psVersion == null || psVersion.trim().equals("")) {
				psVersion = RMPNativeManager.getRegistryValues("SOFTWARE\\Microsoft\\PowerShell\\1\\PowerShellEngine", "PowerShellVersion");
			}
			psVersion = (psVersion != null && !psVersion.trim().isEmpty()) ? psVersion : "0.0";
			// Only the major and minor parts are kept, so "5.1.14393.0" becomes 5.1; a value
			// without a dot makes index 1 throw, which is caught and leaves 0.
			powershellVersion = new Float(psVersion.split("\\.")[0] + "." + psVersion.split("\\.")[1]);
			LogWriter.general.info("ServerManager.PowershellVersion = " + powershellVersion);

		} catch (Exception ex) {
			LogWriter.general.severe(LogWriter.getStackTrace(ex));
		}

		return powershellVersion;
	}

	public static JSONObject getEnvironmentDetails(int exchangeType) {
		JSONObject envDetails = new JSONObject();
		Float powershellVersion = new Float("0");
		Float minimumVersion = new Float("0");

		try {
			powershellVersion = getPSVersion();

			// Exchange type 1 requires PowerShell 5.1; any other value, including the -1 passed by
			// isInternetConnected, requires 2.0.
			minimumVersion = (exchangeType == 1) ? 5.1f : 2.0f;

			boolean hasReqPsVersion = Float.compare(powershellVersion, minimumVersion) >= 0;
			envDetails.put("HAS_REQUIRED_PSVERSION", hasReqPsVersion);
			GeneralUtil.setSystemParamsValue("POWERSHELL_VERSION", String.valueOf(powershellVersion));

			String dotNetVersion = getDotNetVersion();
			LogWriter.general.info("ServerManager.DotNetVersion = " + dotNetVersion);
			boolean hasRequiredDotNetVersion = dotNetVersion.equals("4.5");

			// Exchange type 1 additionally needs .NET 4.7.1
			if (exchangeType == 1) {
				// getFullDotNetVersion maps every Release of 461308 or more to "4.7.1", so this
				// check passes for all of them and fails below, e.g. 460798 gives "4.7".
				hasRequiredDotNetVersion = hasRequiredDotNetVersion ? getFullDotNetVersion().equals("4.7.1") : hasRequiredDotNetVersion;
			}

			envDetails.put("HAS_REQUIRED_DOTNETVERSION", hasRequiredDotNetVersion);

			// The && short-circuits, so PowershellHandler.checkInternetConnection runs only when
			// both version requirements are met.
			if (hasReqPsVersion && hasRequiredDotNetVersion && PowershellHandler.checkInternetConnection()) {
				envDetails.put("HAS_INTERNET_CONNECTION", true);
			} else {
				// Fall back to the Java check when the PowerShell requirements or its connection check fail
				envDetails.put("HAS_INTERNET_CONNECTION", GeneralUtil.hasInternetConnection());
			}
		} catch (Exception ex) {
			LogWriter.general.severe(LogWriter.getStackTrace(ex));
		}

		return envDetails;
	}

	public static boolean isInternetConnected() {
		try {
			JSONObject envDetails = getEnvironmentDetails(-1);
			// An exception inside getEnvironmentDetails can leave this flag absent; has guards
			// that case, which yields false.
			return envDetails.has("HAS_INTERNET_CONNECTION") && envDetails.getBoolean("HAS_INTERNET_CONNECTION");
		} catch (Exception e) {
			LogWriter.general.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	public static void installVC2015Redistributable() throws RuntimeException {
		try {
			LogWriter.general.info("Trying to install VC++ 2015 Redistributable..");
			boolean is32Bit = GeneralUtil.is32BitProcess();

			String executableName = System.getProperty("server.home") + File.separator + "bin" + File.separator + "vc_redist.x" + (is32Bit ? "86" : "64") + ".exe";
			LogWriter.general.info("Executable path: " + executableName);

			ProcessBuilder builder = new ProcessBuilder(executableName, "/install", "/quiet", "/norestart");
			Process process = builder.start();
			process.waitFor();
			int exitCode = process.exitValue();
			LogWriter.general.info("Installation command exited with code: " + exitCode);
			// Exit codes 0 and 3010 are logged as a successful install and 1638 as already
			// installed; any other code raises the localized error.
			if (exitCode == 0 || exitCode == 3010) {
				LogWriter.general.info("Successfully installed VC++ 2015 Redistributable..");
			} else if (exitCode == 1638) {
				LogWriter.general.info("VC++ 2015 Redistributable is already installed..");
			} else {
				throw new Exception(ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale()).getString("rmp.sharepoint.configuration.cannot_install_vc_redist"));
			}
		} catch (Exception e) {
			// The exception for an unknown exit code is caught here too; callers get a
			// RuntimeException carrying only the message text.
			throw new RuntimeException(e.getMessage());
		}
	}

	public static String getFullDotNetVersion() {
		String dotNetVersion = "";
		try {

			int releaseVersion = RMPNativeManager.getDWordRegistryValues("SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Client", "Release");
			// A Release of 0 from the Client key counts as absent and the Full key is read
			// instead; 0 from both leaves the empty string.
			if (releaseVersion == 0) {
				releaseVersion = RMPNativeManager.getDWordRegistryValues("SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full", "Release");
			}
			LogWriter.general.info("ServerManager.getFullDotNetVersion Release Version= " + releaseVersion);
			if (releaseVersion != 0) {
				// Thresholds run from highest down, so the first match wins: 394802 gives "4.6.2",
				// 379000 gives "4.5.1", and any nonzero value below 378675 gives "4.5".
				if (releaseVersion >= 461308) {
					dotNetVersion = "4.7.1";
				} else if (releaseVersion >= 460798) {
					dotNetVersion = "4.7";
				} else if (releaseVersion >= 394802) {
					dotNetVersion = "4.6.2";
				} else if (releaseVersion >= 394254) {
					dotNetVersion = "4.6.1";
				} else if (releaseVersion >= 393295) {
					dotNetVersion = "4.6";
				} else if (releaseVersion >= 379893) {
					dotNetVersion = "4.5.2";
				} else if (releaseVersion >= 378675) {
					dotNetVersion = "4.5.1";
				} else {
					dotNetVersion = "4.5";
				}
			}
			LogWriter.general.info("ServerManager.getFullDotNetVersion = " + dotNetVersion);
		} catch (Exception ex) {
			LogWriter.general.severe(LogWriter.getStackTrace(ex));
		}
		return dotNetVersion;
	}
}
