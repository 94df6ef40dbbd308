/*
 * Drives installs, removals and status checks of a named agent on a domain controller, and
 * rewrites stored agent configuration rows. installAgent first runs a service-removal batch file
 * on the controller. Both installAgent and uninstallAgent then go through agentAction, which
 * builds a one-entry workstation list from the domain credentials, starts the job, polls its
 * status once a second until it ends, and reads the controller's agent error. isAgentInstalled
 * builds a similar record with a different credential format and asks CheckAgentStatus.
 * updateAgentDetails stands apart and patches ADSAgentConfiguration rows.
 */
package com.calvodex.rmp.domaincontroller.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.agent.installation.AgentExecutionHandler;
import com.calvodex.ads.fw.agent.installation.InstallationUtil;
import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.bmr.agent.CheckAgentStatus;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.winutil.WindowsUtil;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentUtil {
	
	/**
	 * Returns a Properties holding only STATUS, set to the error message reported for the
	 * controller; when that error is "No Error", or any step throws, errorMsg keeps its initial
	 * value and the exception is only printed.
	 */
	private static Properties agentAction(Properties domainDetails, String domainController,String agentName, boolean isInstall){
		Properties result = new Properties();
		String error = null;
		String errorMsg = "";
		int retVal = -1;
		LogWriter.bmr.info("agent isInstall: "+ isInstall +"; server: "+domainController);
		try{
			ArrayList<Properties> workstation = new ArrayList<Properties>();
			Properties wrkstn = new Properties();
			String domainName = domainDetails.getProperty("DOMAIN_NAME");
			String flatName = domainDetails.getProperty("USER_DOMAIN_NAME");
			String pwd = domainDetails.getProperty("PASSWORD");
			String uname = domainDetails.getProperty("USER_NAME");
			String dcName = domainController;
			wrkstn.setProperty("WORKSTATION_NAME", dcName);
			wrkstn.setProperty("OBJECT_GUID", dcName);
			wrkstn.setProperty("DOMAIN_NAME", domainName);		
			wrkstn.setProperty("USERNAME", "\"" + flatName + "\\" + uname + "\"" + "###" + pwd);
			wrkstn.setProperty("PASSWORD", "*");
			wrkstn.setProperty("OS", "windows");
			workstation.add(wrkstn);
			if(isInstall){
				LogWriter.bmr.info("Installing agent..");
				// The returned value is the job id passed to getStatus in the polling loop below.
				retVal = AgentExecutionHandler.installAgent(workstation, agentName, true, null, null, null, false);
			}
			else{
				LogWriter.bmr.info("Uninstalling agent..");
				retVal = AgentExecutionHandler.uninstallAgent(workstation, agentName, true, null, null, null, false);
			}
			LogWriter.bmr.info("Getting agent status...");
			// Poll until the agent action reaches a final state
			boolean check = false;
			while(!check){
				// Only the first result and its first status entry are read; any value other than
				// the four final codes keeps the loop going, and the one-second sleep still runs
				// once after a final code is seen.
				JSONObject resultObj = AgentExecutionHandler.getStatus(retVal).getJSONObject(0);
				JSONArray statusArray = resultObj.getJSONArray("status");
				JSONObject statusObj = statusArray.getJSONObject(0);
				String status = statusObj.get("status").toString();
				if(status.equals("ads.agent.install_failed") || status.equals("ads.agent.install_success")||
						status.equals("ads.agent.uninstall_failed") || status.equals("ads.agent.uninstall_success")){
					check = true;
				}
				Thread.sleep(1000);
			}
			// The error is looked up by controller name, not by job id, and only after polling has
			// ended.
			JSONObject errorObject = GeneralUtil.getAgentErrorMessage(domainController);
			if(!errorObject.get("error").toString().equalsIgnoreCase("No Error")){
				error = errorObject.get("error").toString();
				errorMsg = errorObject.get("errorMsg").toString();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		LogWriter.bmr.info("Agent action error -> "+error);
		LogWriter.bmr.info("Agent action errorMsg -> "+errorMsg);
		result.setProperty("STATUS", errorMsg!=null?errorMsg:"No Error");
		return result;
	}
	
	public static Properties installAgent(Properties domainDetails, String domainController, String agentName){
		LogWriter.bmr.info("deleting agent service...");
		try {
			// A failure of the batch run is logged and does not stop the install that follows.
			WindowsHandler.executeCommand(domainController, agentName, "*", "C:\\Program Files\\CalvoDex\\RMP\\DeleteService.bat", true);
		} catch (Exception ex) {
			LogWriter.bmr.severe("Exception at installAgent: "+ ex.getMessage());
			ex.printStackTrace();
		}
		return agentAction(domainDetails, domainController, agentName, true);
	}
	
	public static Properties uninstallAgent(Properties domainDetails, String domainController,String agentName){
		return agentAction(domainDetails, domainController, agentName, false);
	}
	
	/**
	 * Returns true only when CheckAgentStatus reports the agent installed; any exception, such as
	 * a missing PASSWORD property, yields false.
	 */
	public static boolean isAgentInstalled(Properties domainDetails, String dcName, String agentName){
		try {
			Properties wrkstn = new Properties();
			String domainname = domainDetails.getProperty("DOMAIN_NAME");
			String flatname = domainDetails.getProperty("USER_DOMAIN_NAME");
			String pwd = domainDetails.getProperty("PASSWORD");
			String uname = domainDetails.getProperty("USER_NAME");
			// Double quotes in the password are backslash-escaped, so a"b becomes a\"b; unlike
			// agentAction, the username here is unquoted and the real password goes in PASSWORD.
			if (pwd.contains("\"")) { // No I18N
				pwd = pwd.replaceAll("\"","\\\\\""); // No I18N
			}

		    wrkstn.setProperty("WORKSTATION_NAME", dcName);
			wrkstn.setProperty("OBJECT_GUID", dcName); 
			wrkstn.setProperty("DOMAIN_NAME", domainname);
			wrkstn.setProperty("USERNAME", flatname + "\\" + uname);
			wrkstn.setProperty("PASSWORD",pwd);
			wrkstn.setProperty("OS", "windows");			
			Properties agentProperties = InstallationUtil.getAgentDetails(agentName);
			CheckAgentStatus agentStatusChecker = new CheckAgentStatus(wrkstn, agentProperties);
			boolean status= agentStatusChecker.isStatusInstalled();
			LogWriter.bmr.info("AgentStatus: "+status);
			return status;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * When ADSAgentConfiguration has any rows, BMR64 rows are renamed to RMPAgent64 with a new
	 * GUID and MSI location, and BMR32 rows get only a new GUID; when the table is empty,
	 * WindowsUtil.agentDetails() runs instead. Exceptions are logged and swallowed.
	 */
	public static void updateAgentDetails(){
		try{
			LogWriter.bmr.info("updateAgentDetails called");
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSAgentConfiguration"));
			query.addSelectColumn(Column.getColumn("ADSAgentConfiguration","*"));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()){
				LogWriter.bmr.info("updating agent details...");
				Criteria criteria64 = new Criteria(Column.getColumn("ADSAgentConfiguration","AGENT_NAME"),"BMR64",QueryConstants.EQUAL);
				UpdateQuery upQuery64 = new UpdateQueryImpl("ADSAgentConfiguration");
				upQuery64.setUpdateColumn("AGENT_GUID", "{CFDE979F-E065-4B88-A77B-C24627FE09D2}");
				upQuery64.setUpdateColumn("AGENT_NAME", "RMPAgent64");
				upQuery64.setUpdateColumn("AGENT_LOCATION", "RMPAgent64.msi");
				upQuery64.setCriteria(criteria64);
				CommonUtil.getPersistence().update(upQuery64);
				Criteria criteria32 = new Criteria(Column.getColumn("ADSAgentConfiguration","AGENT_NAME"),"BMR32",QueryConstants.EQUAL);
				UpdateQuery upQuery32 = new UpdateQueryImpl("ADSAgentConfiguration");
				upQuery32.setUpdateColumn("AGENT_GUID","{262D8F15-C2E3-4B7E-AA5E-F17FF549CAF9}" );
				upQuery32.setCriteria(criteria32);
				CommonUtil.getPersistence().update(upQuery32);
			}
			else{
				WindowsUtil.agentDetails();
			}
		}
		catch(Exception e){
			LogWriter.bmr.severe("Exception at updateAgentDetails(): "+e.getMessage());
			e.printStackTrace();
		}
	} 
}
