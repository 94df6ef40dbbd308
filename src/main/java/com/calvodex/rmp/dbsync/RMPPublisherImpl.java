/*
 * Turns local database changes into sync events for subscribers. It overrides the base publisher
 * for mail settings, domain configuration and technician login and status tables, and hands every
 * other table to the base class. Each event is built in a fixed order: createRow opens a row for a
 * module, addColumn calls fill it, and addRowtoEvent adds it to the event. One overload publishes
 * from a full row. The other overload publishes only the changed columns it is given.
 */
package com.calvodex.rmp.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.PublisherImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.technician.RMPTechnicianHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class RMPPublisherImpl extends PublisherImpl {
	/**
	 * Maps table names to sync module names; it is loaded once when the class is initialised.
	 */
	private static Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();

	@Override
	public void addRow(Row row) throws Exception
	{
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		if(tableName.equalsIgnoreCase("ADSMailSettings"))
		{
			String moduleName = tableModuleMap.get(tableName);
			createRow(moduleName,operation);
			List<Object> columnList = row.getColumns();

			for(Object columnName : columnList)
			{
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
				if(columnSyncDetails != null)
				{
					JSONObject column = constructColumn(row,columnSyncDetails);
					// Numeric connection security IDs are replaced by their entry in the
					// MailHandler mapping, and an ID missing from the mapping is sent as an empty
					// string.
					if(columnName.equals("CONNECTION_SECURITY_ID") && StringUtils.isNumeric(column.optString("VALUE")))
					{
						JSONObject jSecurityIDs = MailHandler.getConnectionSecurity();
						addColumn(column.optString("NAME",null), jSecurityIDs.optString(column.optString("VALUE")), jSecurityIDs.optString(column.optString("ORIGINAL_VALUE")));
					}
					else
					{
						addColumn(column.optString("NAME",null), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
					}

				}
			}
			addRowtoEvent();
		}		
		else if(tableName.equalsIgnoreCase("RMPDomainConfiguration"))
		{
			// Only operation code 1 publishes a domain row; other codes on this table produce no
			// event.
			if(operation == 1){
				String moduleName = tableModuleMap.get(tableName);
				JSONObject domainDetails = ADSDomainHandler.getDomainDetails(row.get("DOMAIN_NAME").toString());
				Iterator itr = domainDetails.keys();
				createRow(moduleName,operation);
				// Iterates the keys of the handler's domain details, not the row's columns, but
				// constructColumn still reads values from the row.
				while (itr.hasNext()){
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, itr.next().toString());
					if(columnSyncDetails != null){
						JSONObject column = constructColumn(row,columnSyncDetails);
						addColumn(column.get("NAME").toString(), column.get("VALUE").toString(),column.get("ORIGINAL_VALUE").toString());
					}
				}
				// com.calvodex.ads : additional columns in domain table for ads
				addColumn("DomainFlatName", domainDetails.get("DOMAIN_FLAT_NAME").toString(), null);
				// These extra columns are the properties that RMPExecutorImpl.getDomainDetails
				// reads on the receiving side, such as IsAuthRequired, UserName, Password,
				// IsDefaultDomain and DCList.
				addColumn("DomainDN", domainDetails.get("DEFAULT_NAMING_CONTEXT").toString(), null);
				addColumn("DomainDNSName", domainDetails.get("DOMAIN_DNS_NAME").toString(), null);
				addColumn("DomainFunctionalLevel", domainDetails.get("DOMAIN_FUNCTIONAL_LEVEL").toString(), null);
				addColumn("IsAuthRequired", domainDetails.get("IS_AUTHENTICATION_REQUIRED").toString(), null);
				// UserName and Password are sent as empty strings when the domain has no stored
				// credentials.
				addColumn("UserName", domainDetails.has("USER_NAME") ? domainDetails.get("USER_NAME").toString() : "", null);
				addColumn("Password", domainDetails.has("PASSWORD") ? domainDetails.get("PASSWORD").toString() : "", null);
				addColumn("IsDefaultDomain", domainDetails.get("IS_DEFAULT_DOMAIN").toString(), null);
				addColumn("DCList", getDCList(row.get("DOMAIN_NAME").toString()), null);
				addRowtoEvent();
			}
		}
		else if(tableName.equalsIgnoreCase("AaaLogin"))
		{
			// Operation code 3 builds the TechnicianSync row from the login row itself. Every
			// other code is handed to RMPTechnicianHandler with the USER_ID.
			if (operation == 3) {
				createRow("TechnicianSync", operation);
				String domainName = (String) row.get("DOMAINNAME");
				// IS_PRODUCT_USER is "true" only when the domain name matches the fixed local
				// authentication domain, ignoring case; a null domain gives "false".
				String isProductUser = "RecoveryManager Plus Authentication".equalsIgnoreCase(domainName) ?
						"true" : "false";
				addColumn("NAME", (String)row.get("NAME"), null);
				addColumn("IS_PRODUCT_USER", isProductUser, null);
				addColumn("DOMAINNAME", domainName, null);
				addRowtoEvent();
			} else {
				RMPTechnicianHandler.publishTechnician((Long) row.get("USER_ID"), operation);
			}
		}
		else
		{
			super.addRow(row);
		}
	}
	
	@Override
	public void addRow(Row row,List<String> columnList) throws Exception
	{
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		if(tableName.equalsIgnoreCase("ADSMailSettings"))
		{
			String moduleName = tableModuleMap.get(tableName);
			// The module's unique columns are appended even if unchanged, so the receiver can
			// identify the row; this changes the caller's list.
			List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
			for(String uniqueColumn:uniqueColumns)
			{
				if(!columnList.contains(uniqueColumn))
					columnList.add(uniqueColumn);
			}

			createRow(moduleName,operation);

			for(String columnName : columnList)
			{
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
				if(columnSyncDetails != null)
				{
					JSONObject column = constructColumn(row,columnSyncDetails);
					if(columnName.equals("CONNECTION_SECURITY_ID") && StringUtils.isNumeric(column.optString("VALUE")))
					{
						JSONObject jSecurityIDs = MailHandler.getConnectionSecurity();
						addColumn(column.optString("NAME",null), jSecurityIDs.optString(column.optString("VALUE")), jSecurityIDs.optString(column.optString("ORIGINAL_VALUE")));
					}
					else
					{
						addColumn(column.optString("NAME",null), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
					}

				}
			}
			addRowtoEvent();
		}

		else if( tableName.equalsIgnoreCase("ADSDomainConfiguration") )
		{
			String moduleName = tableModuleMap.get(tableName);
			List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
			for(String uniqueColumn:uniqueColumns)
			{
				if(!columnList.contains(uniqueColumn))
					columnList.add(uniqueColumn);
			}
			String[] authColumns = new String[] {"IS_AUTHENTICATION_REQUIRED","USER_DISTINGUISHED_NAME","PASSWORD"};
			boolean containsAuthChanges = false;
			for(String authColumn : authColumns){
				if(columnList.contains(authColumn)){
					containsAuthChanges = true;
					break;
				}
			}
			// Authentication columns travel together. For example, if only PASSWORD changed,
			// IS_AUTHENTICATION_REQUIRED and USER_DISTINGUISHED_NAME are added as well.
			if(containsAuthChanges)
			{
				for(String authColumn : authColumns){
					if(!columnList.contains(authColumn)){
						columnList.add(authColumn);
					}
				}
			}
			createRow(moduleName,operation);

			for(String columnName : columnList)
			{
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
				if(columnSyncDetails != null){
					JSONObject column = constructColumn(row,columnSyncDetails);
					addColumn(column.get("NAME").toString(), column.get("VALUE").toString(), column.get("ORIGINAL_VALUE").toString());
				}
			}
			// DCList is always taken from the handler's current controller list, even when no
			// controller column changed.
			addColumn("DCList", getDCList(row.get("DOMAIN_NAME").toString()), null);
			addRowtoEvent();
		}
		else if(tableName.equalsIgnoreCase("AaaUserStatus"))
		{
				String moduleName = tableModuleMap.get(tableName);
				createRow(moduleName,operation);
				Long userId = (Long) row.get("USER_ID");
				addColumn("TECHNICIAN_STATUS", (String)row.get("STATUS"), null);
				// Must run between createRow and addRowtoEvent, because it adds the login name and
				// domain columns to the open row.
				handleTechnicianStatusSync(userId);
				addRowtoEvent();
		}
		else
			super.addRow(row,columnList);
	}

	/**
	 * Method to fetch the dc list of the domain as a comma separated string
	 */
	private static String getDCList(String domainName)
	{
		String result = null;
		try
		{
			// Joins the controllers with commas, e.g. ["dc1","dc2"] gives "dc1,dc2", which the
			// executor splits back apart. An empty list returns null, and an exception is logged
			// and returns whatever was joined before it.
			List<String> dcList = ADSDomainHandler.getDCList(domainName);

			for(String dc : dcList)
			{
				if(result == null)
				{
					result = dc;
				}
				else
				{
					result = result +","+dc;
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.adsDBSyncLogger.severe("RMPPublisherImpl.getDCList:"+e);
		}

		return result;
	}

	/**
	 * Method to fill the credential details of the row into the event
	 */
	private void setCredentailDetails(Row row){
		try{

			Long credentialId = (Long)row.get("CREDENTIAL_ID");
			if(credentialId != null)
			{
				JSONObject credential = ADSDomainHandler.getCredential(credentialId);
				if(credential != null)
				{
					addColumn("UserName", credential.get("USER_NAME").toString(),null);
					addColumn("Password", credential.get("PASSWORD").toString(),null);
				}
			}
			else
			{
				addColumn("UserName","",null); // user name and password are empty when no credential is set for the domain
				addColumn("Password","",null);
			}
		}
		catch(Exception e){
			LogWriter.adsDBSyncLogger.severe("RMPPublisherImpl.setCredentailDetails:"+e);
		}
	}
	private void handleTechnicianStatusSync(Long userId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
		// Looks up the login row for this user to fill the product user flag, the name and the
		// domain.
		Row aaaLoginRow = DBUtil.getFirstRow("AaaLogin", criteria);
		String domainName = (String) aaaLoginRow.get("DOMAINNAME");
		addColumn("IS_PRODUCT_USER", "RecoveryManager Plus Authentication".equalsIgnoreCase(domainName) ?
				"true" : "false", null);
		addColumn("NAME", (String)aaaLoginRow.get("NAME"), null);
		addColumn("DOMAINNAME", (String)aaaLoginRow.get("DOMAINNAME"), null);
	}
}
