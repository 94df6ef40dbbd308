/*
 * Serves the configured domains as a JSON array and offers static helpers for the other domain
 * tasks. Those tasks are tracking domain discovery state in the first RMPProductConfig row,
 * checking domain credentials, deleting a domain with everything tied to it, and keeping the
 * IS_DEFAULT_DOMAIN flag in ADSDomainConfiguration. doGet writes the result of get, and get builds
 * one array per listed domain through getDomainDetailsFromProperties. The String form of
 * deleteDomain removes technician groups and technicians before schedules, rows, indexes and
 * tables. It then asks updateDefaultDomain to promote a remaining domain when none is default.
 */
package com.calvodex.rmp.settings;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.Starter;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.domaincontroller.DCBackupScheduler;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.esarchive.ADBackupArchive;
import com.calvodex.rmp.scheduler.BackupScheduler;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.DomainDiscovery;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.RMPDomainNativeImpl;
import com.calvodex.rmp.util.winutil.WindowsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainSettings extends HttpServlet
{
	/**
	 * Incremented by getDomainDetailsFromProperties for each domain that is either not configured
	 * for backup or has no wrong-password message. No method here resets or reads it, so the count
	 * keeps growing across requests for as long as the class is loaded.
	 */
	static int succeededDomainCount = 0;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		try 
		{
			// The content type is set before anything is written. If get or the writer throws, the
			// exception is only logged and the response body stays empty.
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(get(req));
		} 
		catch (Exception ex)
		{
			Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Response shape: index 0 is the literal "{}", 1 is the per-domain arrays, 2 is
	 * the number of listed domains without a wrong password, 3 is the DC status array. On any exception the partly filled array is
	 * returned.
	 */
	public static Object get(HttpServletRequest req) throws JSONException
	{
		JSONArray jsonObj = new JSONArray();
		try 
		{
			ArrayList<Properties> domainDetails = null;
			int succeededCount = 0;
			HttpSession session 				= req.getSession();
			Long sessionLoginId = null;
			// The session login id is read only in integrated mode; otherwise null is passed, and
			// the domain list and DC status are fetched without a login filter.
			if(GeneralUtil.isRMPIntegratedToADMP())
			{
				sessionLoginId					= (Long) session.getAttribute("SESSION_LOGIN_ID");
			}
			domainDetails						= RMPDomainHandler.getRMPDomainDetails(sessionLoginId);
			JSONArray jsonDomainList 			= new JSONArray();
			JSONArray dcStatus					= new JSONArray();
				for (Properties prop : domainDetails) 
				{
					boolean displayDomain 		= true;
					boolean isBMRBackupConfigured 	= false;
					boolean isBMRBackupDone 	= false;
					String domainName 			= (prop.get("DOMAIN_NAME")).toString();
					// A role id of 0 drops the domain entirely: it is neither listed nor counted
					// in succeededCount.
					Long roleId 				= RMPTechnicianHandler.getRoleIdByDomainName(domainName,req);
					if(roleId.compareTo(0L)!=0){
						if(!GeneralUtil.isRMPIntegratedToADMP()){
							// Each flag becomes true when its BMRDatabase check returns false. In
							// integrated mode neither check runs, so both stay false.
							if(!BMRDatabase.isBMRConfigured(domainName))
							{			
								isBMRBackupConfigured	= true;
							}
							if(!BMRDatabase.isBMRBackupDone(domainName))
							{
								isBMRBackupDone		= true;
							}
						}	
					
						JSONArray jsondomain 		= getDomainDetailsFromProperties(prop);
						// Indexes 7 to 9 fill the gap that getDomainDetailsFromProperties leaves
						// between 6 and 10. JSONArray.put(int, ...) pads any missing lower index
						// with null, so a partly built array still takes these values.
						jsondomain.put(7, displayDomain);
						jsondomain.put(8, isBMRBackupConfigured);
						jsondomain.put(9, isBMRBackupDone);
						jsonDomainList.put(jsondomain);
						// Index 3 holds statusMsg, where 1 means wrong password and 0 or 3 count
						// as succeeded. A missing index 3 defaults to 1, so a domain whose details
						// failed to build is not counted.
						if (jsondomain.optInt(3, 1) != 1)
						{
							succeededCount++;
						}
					}
				}
				// DC status is fetched once for the whole list, after every domain has been
				// processed.
				dcStatus						  	= RMPDomainHandler.getDcStatus(sessionLoginId);
			jsonObj.put(0, "{}");
			jsonObj.put(1, jsonDomainList);
			jsonObj.put(2, succeededCount);
			jsonObj.put(3, dcStatus);
		}
		catch (Exception e) 
		{
			Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
		}
		return jsonObj;
	}

	/**
	 * Builds indexes 0 to 6, 10 and 11 of a domain's array; the caller adds 7 to 9. For example,
	 * ADMIN_STATUS 1, IS_BACKUP_CONFIGURED "true" and STATUS_MESSAGE "ok" give status 6 and
	 * statusMsg 3. Any ADMIN_STATUS other than 0 or 1 leaves status at 0.
	 */
	public static JSONArray getDomainDetailsFromProperties(Properties prop)
	{
		JSONArray jsondomain = new JSONArray();
		try
		{
			int status = 0;
			int statusMsg = 3;
			String username = prop.getProperty("USER_DISTINGUISHED_NAME");
			// A masked user name of "****" is shown as an empty string. A null user name throws
			// here, before any put, so an empty array is returned.
			if (username.equals("****"))
			{
				username = "";
			}
			int admin_status = (Integer) prop.get("ADMIN_STATUS");
			if (admin_status == 0)
			{
				status = 4;
			}
			else if (admin_status == 1)
			{
				status = 6;
			}
			// A domain with no backup configured gets statusMsg 0 no matter what its status
			// message says.
			if (prop.getProperty("IS_BACKUP_CONFIGURED").equals("false"))
			{
				statusMsg = 0;
				succeededDomainCount++;
			}
			else
			{
				if (prop.getProperty("STATUS_MESSAGE").contains("username/password.wrong"))
				{
					statusMsg = 1;
				}
				else
				{
					
					succeededDomainCount++;
				}
			}
			// Index 2 holds only the first DC of the list, or an error text when the list is
			// empty.
			ArrayList dcList 	=(ArrayList) prop.get("DOMAIN_CONTROLLER_LIST");

			jsondomain.put(0, prop.get("DOMAIN_ID"));
			jsondomain.put(1, prop.get("DOMAIN_NAME"));
			boolean isAutoSwitchEnabled = RMPDomainHandler.isAutoSwitchEnabled(Long.parseLong(prop.get("DOMAIN_ID").toString()));
			if (dcList.size() > 0)
				jsondomain.put(2, dcList.get(0));
			else
				jsondomain.put(2, "Error in getting DC(s)");
			jsondomain.put(3, statusMsg);
			jsondomain.put(4, status);
			jsondomain.put(5, username);
			jsondomain.put(6, prop.get("TIME_ZONE_OFFSET"));
			jsondomain.put(10,isAutoSwitchEnabled);
			jsondomain.put(11, prop.get("IS_DEFAULT_DOMAIN"));
		}
		catch (Exception e)
		{
			// The array is returned with whatever indexes were set before the failure, and callers
			// get no other sign of the error.
			e.printStackTrace();
		}
		return jsondomain;
	}

	/**
	 * Works as a state machine over the RMPProductConfig row, and only while the status is
	 * DomainDiscoveryYetToStart. The first call records agent details, marks discovery started,
	 * counts one attempt and starts discovery. Later calls retry and count again until COUNTER
	 * reaches RepeatMaxCounter. The call after that resets COUNTER to RepeatMinCounter and marks
	 * discovery completed without starting it. Each counter change is persisted before
	 * DomainDiscovery.start runs, so the attempt stays counted even if start throws.
	 */
	public static void checkForDomainDiscovery()
	{
		
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get("RMPProductConfig", (Criteria) null);
			Row row = dataObject.getFirstRow("RMPProductConfig");
			if(((Integer) row.get("DOMAIN_DISCOVERY_STATUS")).intValue() == RMPCommonFlags.DomainDiscoveryYetToStart.value)
			{
				if((Boolean) row.get("DOMAIN_DISCOVERY_STARTED"))
				{
					if((Integer) row.get("COUNTER") < RMPCommonFlags.RepeatMaxCounter.value)
					{
						row.set("COUNTER", ((Integer) row.get("COUNTER")).intValue()+1);
						dataObject.updateRow(row);
						CommonUtil.getPersistence().update(dataObject);
						DomainDiscovery.start();	
					}
					else 
					{
						row.set("COUNTER", RMPCommonFlags.RepeatMinCounter.value);
						row.set("DOMAIN_DISCOVERY_STATUS", RMPCommonFlags.DomainDiscoveryCompleted.value);
						dataObject.updateRow(row);
						CommonUtil.getPersistence().update(dataObject);
					}
				}
				else
				{
					WindowsUtil.agentDetails();
					row.set("DOMAIN_DISCOVERY_STARTED", true);
					row.set("COUNTER", ((Integer) row.get("COUNTER")).intValue()+1);
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
					DomainDiscovery.start();
				}
			}
		}
		catch(Exception e)
		{
			Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
		}
	}
	
	/**
	 * Returns false both when discovery is not completed and when reading the row fails.
	 */
	public static boolean isDomainDiscoveryCompleted()
	{
		boolean isCompleted = false;
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get("RMPProductConfig", (Criteria) null);
			Row row = dataObject.getFirstRow("RMPProductConfig");
			if(((Integer) row.get("DOMAIN_DISCOVERY_STATUS")).intValue() == RMPCommonFlags.DomainDiscoveryCompleted.value )
			{
				isCompleted = true;
         	}
		}
		catch(Exception e)
		{
			Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
		}
		return isCompleted;
	}
	
	/**
	 * Counts domains whose ADMIN_STATUS is 1. It returns -1 on failure so that a failure can be
	 * told apart from a count of zero.
	 */
	public static int getEnabledDomainsCount()
	{
		try
		{
			int ct = 0;
			ArrayList<Properties> domainDetails 	= RMPDomainHandler.getRMPDomainDetails();
			for(int i=0;i<domainDetails.size();i++)
			{
				Properties prop = domainDetails.get(i);
				if(((Integer)prop.get("ADMIN_STATUS"))==1)
				{
					ct++;
				}
			}
			return ct;
		}
		catch(Exception e)
		{
			Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
		}
		return -1;
	}
	
	/**
	 * Returns true only when the status still equals DomainDiscoveryYetToStart. Any other status,
	 * or an exception, gives false.
	 */
	public static boolean isDomainDiscovered()
	{
		try 
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPProductConfig"));
			query.addSelectColumn(Column.getColumn("RMPProductConfig", "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Row row = dataObject.getFirstRow("RMPProductConfig");
			int status = (Integer) row.get("DOMAIN_DISCOVERY_STATUS");
			if(status != RMPCommonFlags.DomainDiscoveryYetToStart.value)
			{
				return false;
			}
		} 
		catch (Exception e) 
		{
			Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
			return false;
		} 
		return true;
	}
	
	/**
	 * Runs a live check through checkCredentials and matches substrings of its message. A wrong
	 * password takes precedence. The built-in-admin check then keeps the full message, and the
	 * domain-admin check can replace it with the bare no_adminprivilege key. For example, a
	 * no-privilege message with both flags set and domain-admin rights returns the full message.
	 * An exception still yields "success".
	 */
	public static String checkForCredentialError(Long domainId, boolean checkForBuiltInAdmin, boolean checkForDomainAdmin)
	{
		String credentialError = "success";
		try 
		{
			String statusMessage = checkCredentials(domainId);
			LogWriter.general.info(String.format("checkForCredentialError(%d, %s, %s): %s", domainId, checkForBuiltInAdmin, checkForDomainAdmin, statusMessage));
			if (statusMessage.contains("username/password.wrong")) 
			{
				credentialError = "username/password.wrong";
			} 
			else 
			{
				if (checkForBuiltInAdmin && statusMessage.contains("user/system.no_adminprivilege")) 
				{
					credentialError = statusMessage;
				}
				if (checkForDomainAdmin) 
				{
					if (!LdapUtil.hasDomainAdminPrivilege(domainId, null)) 
					{
						credentialError = "user/system.no_adminprivilege";
					}
				}
			}
		} 
		catch (Exception e) 
		{
			Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
		}
		return credentialError;
	}
	
	/**
	 * Tests the supplied admin name and password by passing them, with the stored domain details,
	 * to RMPDomainNativeImpl.getDomainDetails. Success means that call returned; otherwise the
	 * exception message is returned, including one from a missing JSON key. That message can be
	 * null if the exception has none.
	 */
	public static String checkForCredentialError(JSONObject obj)
	{
		String errormsg = "success";
		try
		{
			Long domainId 				= obj.getLong("domainId");
			Properties prop 			= RMPDomainHandler.getDomainDetailsById(domainId);
			prop.put("IGNORE_ADMIN_CRED", false);
			prop.put("USER_DISTINGUISHED_NAME", obj.get("admin"));
			prop.put("PASSWORD", obj.get("password"));
			RMPDomainNativeImpl domainImpl 	= new RMPDomainNativeImpl();
			domainImpl.getDomainDetails(prop);
		}
		catch(Exception e)
		{
			errormsg 				= e.getMessage();
		}
		return errormsg;
	}
	
	/**
	 * Tests the stored credentials of the domain, with IGNORE_ADMIN_CRED set to false. It returns
	 * "success" or the exception message, which the Long overload searches for key substrings.
	 */
	public static String checkCredentials(Long domainId)
	{
		String errormsg 			= "success";
		try
		{
			Properties prop 		= RMPDomainHandler.getDomainDetailsById(domainId);
			prop.put("IGNORE_ADMIN_CRED", false);
			RMPDomainNativeImpl domainImpl 	= new RMPDomainNativeImpl();
			domainImpl.getDomainDetails(prop);
		}
		catch(Exception e)
		{
			errormsg = e.getMessage();
		}
		return errormsg;
	}
	
	/**
	 * Uses only the STATUS_MESSAGE stored for the domain, with no live check. Here
	 * no_adminprivilege is tested before the wrong-password key, the opposite order from the Long
	 * overload.
	 */
	public static String checkForCredentialError(String domainName)
	{
		String credentialError = "success";
		try 
		{
			Properties prop = RMPDomainHandler.getDomainDetailsByName(domainName);
			String statusMessage = prop.getProperty("STATUS_MESSAGE");
			if(statusMessage.contains("user/system.no_adminprivilege"))
			{
				credentialError = statusMessage;
			}
			else if(statusMessage.contains("username/password.wrong"))
			{
				credentialError = "username/password.wrong";
			} 	 
		} 
		catch (Exception e) 
		{
			Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
		}
		return credentialError;
	}

	/**
	 * Returns the stored ADMIN_STATUS, or 0 on failure, which cannot be told apart from a stored
	 * 0.
	 */
	public static int getDomainStatus(Long domainId)
	{
		int status = 0;
		try 
		{
			Properties prop =  RMPDomainHandler.getDomainDetailsById(domainId);
			status = (Integer) prop.get("ADMIN_STATUS");
		} 
		catch (Exception e) 
		{
			Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
		}
		return status;
	}

	/**
	 * Deletes in this order: technician groups, technicians, backup schedules, then the domain's
	 * data through the private overload. Groups and technicians go first while the domain row can
	 * still be found.
	 */
	public static void deleteDomain(String domainName)
	{
		try 
		{
			String tableName 	= "RMPDomainConfiguration";
			Criteria domainCriteria = new Criteria(
					Column.getColumn(tableName, "DOMAIN_NAME"), (Object) domainName, QueryConstants.EQUAL, false);
			DataObject dataObj 	= CommonUtil.getPersistence().get(tableName, domainCriteria);
			// getRow gives the first matching row; when there is none, the name is only logged.
			Row domainRow 		= dataObj.getRow(tableName);
			if (domainRow != null) 
			{
				Long domainId = Long.valueOf(domainRow.get("DOMAIN_ID").toString());
				boolean isBackupConfigured = (Boolean) domainRow
						.get("IS_BACKUP_CONFIGURED");
				deleteTechnicianGroup(domainId, domainName);
				deleteTechnicians(domainName);
				BackupScheduler scheduler = new BackupScheduler(domainId, false);
				scheduler.deleteSchedules();
				deleteDomain(domainId,isBackupConfigured);
				if(!GeneralUtil.isRMPIntegratedToADMP())
				{
					ADSyncHandler.deleteDomainData(domainName);
				}
				// After the ADSDomainConfiguration row is gone, the first remaining domain becomes
				// default, but only if no remaining domain is already flagged.
				if(!GeneralUtil.isRMPIntegratedToADMP())
				{
					DataObject remainingObj = CommonUtil.getPersistence().get("ADSDomainConfiguration", (Criteria) null);
					if(!remainingObj.isEmpty())
					{
						updateDefaultDomain((String) remainingObj.getFirstRow("ADSDomainConfiguration").get("DOMAIN_NAME"));
					}
				}
			} else {
				LogWriter.general.info(
						"No rows exist with the domain name : " + domainName);
			}
		} 
		catch (DataAccessException e) 
		{
			// Only DataAccessException is caught here, so runtime exceptions from the steps above
			// reach the caller.
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes archives, DC schedules when not integrated, and the configuration rows by id. It
	 * then drops Elasticsearch indexes and per-domain tables, named with the table plus "_" plus
	 * the id, when backup was configured. Otherwise it drops only the technician info table.
	 */
	private static void deleteDomain(long domainId,boolean isBackupConfigured)
	{
		try
		{
			LogWriter.general.info("Starting deletion of domain");
			ADBackupArchive.deleteArchives(domainId);
			if(!GeneralUtil.isRMPIntegratedToADMP())
			{
				DCBackupScheduler.deleteAllSchedulesByDomain(domainId);
			}
			String tableName = "RMPDomainConfiguration";
			Criteria domainIDCriteria = new Criteria(
					Column.getColumn(tableName, "DOMAIN_ID"),
					(Object) domainId,
					QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(domainIDCriteria);
			
			domainIDCriteria = null;
			tableName = "ADSDomainConfiguration";
			domainIDCriteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), (Object) domainId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(domainIDCriteria);
			
			if (isBackupConfigured)
			{
				// Each prefix is deleted with the domain id, an underscore and a wildcard, so every
				// index of this domain (prefix, id, "_", full backup id) goes. For example, id 3
				// gives "rangedattr_3_*".
				String[] indices = { "rangedattr_",
						"versioninfo_", "gplinkattr_",
						"bitlockerkey_" };
				String[] tables	= {	"RMPRangedAttributesNew",
									"RMPObjCurrentInfo",
									"RMPGPOLinkAttributesNew",
									"RMPBitLockerAttribute",
									"RMPADTechnicianInfo"
								};
				for(String index:indices)
				{
					try {
						ESIndexer.deleteIndex(index+domainId + "_*");
					} catch (Exception e) 
					{
						LogWriter.general.info("DomainSettings.deleteDomain, index pattern "+index+domainId+" is not present. "+e+LogWriter.getStackTrace(e));	
					}
					
				}
				// Each drop is tried on its own, so one missing table is logged and the loop goes
				// on to the next.
				for (String table : tables)
				{
					try 
					{
						// RMPADTechnicianInfo is checked for existence first only in integrated
						// mode; every other table is dropped directly, and a failure is logged.
						if (table.equalsIgnoreCase("RMPADTechnicianInfo") && GeneralUtil.isRMPIntegratedToADMP()) {
							if (DBUtil.isTableExists(table+ "_" + domainId)) {
								DBUtil.dropTable(table + "_" + domainId);
							}
						} else {
							DBUtil.dropTable(table + "_" + domainId);
						}
					} 
					catch (Exception e)
					{
						LogWriter.general.info("DomainSettings.deleteDomain, table "+table+"_"+domainId+" is not present. "+e+LogWriter.getStackTrace(e));	
					}
				}
			}
			else
			{
				try 
				{
					if (DBUtil.isTableExists("RMPADTechnicianInfo" + "_" + domainId)) {
						DBUtil.dropTable("RMPADTechnicianInfo" + "_" + domainId);
					}
				} 
				catch (Exception e)
				{
					LogWriter.general.info("DomainSettings.deleteDomain, table "+"RMPADTechnicianInfo" + "_"+domainId+" is not present. "+e+LogWriter.getStackTrace(e));
				}
			}
			// Only the contents of the in-memory entry for this domain are cleared; the key stays
			// in Starter.allObjectsInfo.
			if(Starter.allObjectsInfo.containsKey(Long.valueOf(domainId)))
			{
				Starter.allObjectsInfo.get(Long.valueOf(domainId)).clear();
			}
			LogWriter.general.info("Finished deletion of domain");
			}
		catch(Exception e)
		{
			LogWriter.general.warning("Exception occured while deleting domain");
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes every AaaLogin user whose DOMAINNAME matches. A failure for one user is logged and
	 * the loop continues with the rest.
	 */
	private static void deleteTechnicians(String domainName)
	{
		try
		{
			SelectQueryImpl query 		= new SelectQueryImpl(Table.getTable("AaaLogin"));
			Criteria criteria 			= new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			DataObject dObj 			= CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty())
			{
				Iterator itr 			= dObj.getRows("AaaLogin");
				for(; itr.hasNext();)
				{
					Row row 			= (Row) itr.next();
					Long userId 		= (Long) row.get("USER_ID");
					try
					{
						TechnicianHandler.deleteTechnician(userId);
					}
					catch(Exception e)
					{
						LogWriter.general.info("Exception occured while deleting domain technicians"+e);
					}
				}
			}
				
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Deletes each delegation group of the domain together with its login ids. A group that
	 * contains the current user's own id is skipped, so that group survives the domain deletion.
	 */
	private static void deleteTechnicianGroup(Long domainId,String domainName)
	{
		try
		{
			SelectQueryImpl query 		= new SelectQueryImpl(Table.getTable("RMPGroupBasedDelegation"));
			Criteria criteria 			= new Criteria(Column.getColumn("RMPGroupBasedDelegation", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("RMPGroupBasedDelegation", "*"));
			DataObject dObj 			= CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty())
			{
				Iterator itr 			= dObj.getRows("RMPGroupBasedDelegation");
				for(; itr.hasNext();)
				{
					Row row 			= (Row) itr.next();
					Long groupId 		= (Long) row.get("GROUP_ID");
					try
					{
						ArrayList<Long> loginIdsOfGroupUser = RMPTechnicianHandler.getLoginIdsForGroupId(groupId, domainName);
						Credential cred 							= AuthUtil.getUserCredential();
						Long loggedOnUserId 						= cred.getUserId();
						if(loginIdsOfGroupUser.contains(loggedOnUserId))
						{
							LogWriter.general.info("Cannot delete logged on user");
						}
						else
						{
							RMPTechnicianHandler.deleteTechnicianGroup(groupId, loginIdsOfGroupUser);
						}
					}
					catch(Exception e)
					{
						LogWriter.general.info("Exception occured while deleting domain technicians"+e);
					}
				}
			}
				
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the given domain as default only when no row has IS_DEFAULT_DOMAIN "true". An empty
	 * table changes nothing, and a null flag throws and is printed.
	 */
	public static void updateDefaultDomain(String domainName)
	{
		try
		{
			String tableName 		= "ADSDomainConfiguration";
			DataObject dataObj 		= CommonUtil.getPersistence().get(tableName, (Criteria) null);
			if(!dataObj.isEmpty())
			{
				Boolean hasDefaultDomain 	= false;
				for (Iterator iterator = dataObj.getRows(tableName); iterator.hasNext();) 
				{
					Row row 			= (Row) iterator.next();
					String tempdomain 	= (String) row.get("DOMAIN_NAME");
					String isDefaultDomain 	= (String) row.get("IS_DEFAULT_DOMAIN");
					if (isDefaultDomain.equals("true"))
					{
						hasDefaultDomain = true;
						break;
					}
				}
				if(!hasDefaultDomain)
				{
					RMPDomainHandler.setDefaultDomain(domainName);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Clears the flag on the first row matching the name. When no row matches, getRow yields null
	 * and the resulting exception is only printed.
	 */
	public static void nonDefaultDomain(String domainName)
	{
		try
		{
			String tableName 	= "ADSDomainConfiguration";
			Column col 			= Column.getColumn(tableName, "DOMAIN_NAME");
			Criteria criteria 	= new Criteria(col, (Object) domainName, QueryConstants.EQUAL);
			DataObject dataObj 	= CommonUtil.getPersistence().get(tableName, criteria);
			Row row 			= dataObj.getRow(tableName);
			row.set("IS_DEFAULT_DOMAIN", "false");
			dataObj.updateRow(row);
			CommonUtil.getPersistence().update(dataObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Every "true" flag is cleared in one update before updateDefaultDomain runs. Because none is
	 * then default, the given domain is set. Reversing the two steps would leave the old default
	 * in place.
	 */
	public static void changeDefaultDomain(String domainName)
	{
		try
		{
			String tableName 	= "ADSDomainConfiguration";
			UpdateQuery updateObj = new UpdateQueryImpl(tableName);
			updateObj.setUpdateColumn("IS_DEFAULT_DOMAIN", "false");
			Criteria criteria	= new Criteria(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL);
			updateObj.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateObj);
			updateDefaultDomain(domainName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
