/*
 * Reads domain configuration from the cached persistence layer and flattens it into Properties.
 * getCachedDomains loads the domain table, left-joined with the forest and credential tables.
 * getConfiguredValues(Long) picks one domain's row and merges the non-null columns of that
 * domain's row, its forest row and its credential row into a single Properties. It then derives
 * the user name parts, the SSL flag and the ordered domain-controller list from getDCList.
 * getConfiguredValues(String) calls the Long version and copies a fixed set of keys from it,
 * catching every error and returning whatever it managed to fill.
 */
package com.calvodex.rmp.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;

public class GetDomainDetails {
		
	/**
	 * Left joins keep domains that have no forest or credential row. Returns null if building or
	 * running the query throws, since the exception is only printed.
	 */
	public static DataObject getCachedDomains() throws Exception {
		DataObject dataObj = null;
		  try{
			  SelectQuery sq = new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableName));
			  Column c1 = new Column(ADSDomainHandler.tableName,"*");
			  Column c2 = new Column(ADSDomainHandler.credentialsTableName,"*");
			  Column c3 = new Column(ADSDomainHandler.tableForestName,"*");
			  
			  ArrayList colList = new ArrayList();
			  colList.add(c1);
			  colList.add(c2);
			  colList.add(c3);
			  
			  sq.addSelectColumns(colList); 
			  
			  Join join1 = new Join(ADSDomainHandler.tableName, ADSDomainHandler.tableForestName, new String[]{"FOREST_ID"}, new String[]{"FOREST_ID"}, Join.LEFT_JOIN);
	    	     Join join2 = new Join(ADSDomainHandler.tableName, ADSDomainHandler.credentialsTableName, new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN);

	    	     
			  sq.addJoin(join1);
			  sq.addJoin(join2);
			  dataObj = CommonUtil.getCachedPersistence().get(sq);
			}catch(Exception e) {
				e.printStackTrace();
			}
	   return dataObj;
	}
	
	/**
	 * Copies run in the order domain, forest, credentials. When a column name appears in more than
	 * one table, the later table's value overwrites the earlier one.
	 */
	public static Properties getConfiguredValues(Long domainId) throws Exception {
		int error_code = 0;
		Properties p = new Properties();
		try{
			DataObject obj = getCachedDomains();
			Criteria crit = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			Row domainRow = obj.getRow(ADSDomainHandler.tableName, crit);
			
			Long forestId = (Long)domainRow.get("FOREST_ID");
			Long credentialId = (Long)domainRow.get("CREDENTIAL_ID");
			
			Row forestRow = obj.getRow(ADSDomainHandler.tableForestName, new Criteria(Column.getColumn(ADSDomainHandler.tableForestName, "FOREST_ID"), forestId, QueryConstants.EQUAL));
			Row credentialRow = obj.getRow(ADSDomainHandler.credentialsTableName, new Criteria(Column.getColumn(ADSDomainHandler.credentialsTableName, "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
			List columnNames = domainRow.getColumns();
			 for(int i=0;i<columnNames.size();i++){
				 String columnName = (String) columnNames.get(i);
				 if(domainRow.get(columnName) != null){
					 p.put(columnName,domainRow.get(columnName));
				 }
			 }
			 
			 // The forest row is merged only when the domain row carried a non-null FOREST_ID.
			 if(p.get("FOREST_ID") != null){
				 columnNames = forestRow.getColumns();
				 for(int i=0;i<columnNames.size();i++){
					 String columnName = (String) columnNames.get(i);
					 if(forestRow.get(columnName) != null){
						 p.put(columnName,forestRow.get(columnName));
					 }
				 }
			 }
			 String userDomain = (String)p.get("DOMAIN_NAME");
			 // Credential columns are copied only when this flag reads "true" in any case.
			 // Otherwise USER_NAME, USER_DISTINGUISHED_NAME and PASSWORD are set to "****".
			 if(p.getProperty("IS_AUTHENTICATION_REQUIRED").equalsIgnoreCase("true")){
					  
				 columnNames = credentialRow.getColumns();
				 for(int i=0;i<columnNames.size();i++){
					 String columnName = (String) columnNames.get(i);
					 if(credentialRow.get(columnName) != null){
						 p.put(columnName,credentialRow.get(columnName));
					 }
				 }
				 String encryptedPassword = (String)p.get("PASSWORD");
				 String userName =(String)p.get("USER_NAME");
				 p.put("USER_DISTINGUISHED_NAME", userName);
				 int backSlashindex =  userName.indexOf("\\");
				 int atIndex = userName.indexOf("@");
				 if(backSlashindex !=-1){
					 userDomain = userName.substring(0,backSlashindex);
					 userName = userName.substring(backSlashindex+1);
				 }else if(atIndex !=-1 ){
					 userDomain = userName.substring(atIndex+1);
					 userName = userName.substring(0,atIndex);
				 }
				 
				 p.put("USER_NAME", userName);
			 }else{
				 p.put("USER_NAME", "****");
				 p.put("USER_DISTINGUISHED_NAME", "****");
				 p.put("PASSWORD", "****");
			 }
			 p.put("DOMAIN_CONTROLLER_LIST", getDCList(domainId));
			 p.put("USER_DOMAIN_NAME", userDomain);
			 
			 if (GeneralUtil.isLdapSSLEnabled()) {
				 p.put("SSL", "true");
			 }else{
				 p.put("SSL", "false");
			 }
			 
		}catch(Exception e){
			
			e.printStackTrace();
			// After printing, the caught exception is rethrown unless error_code is 1. In that
			// case an exception carrying a message key replaces it.
			if(error_code==1)
				throw new Exception("ads.error.product_settings.general.sso.no_credentials_found");			
			else
				throw e;
		}	
		return p;
	}
	
	/**
	 * Loads every domain-controller row, keeps those for this domain and orders their names by
	 * ascending PRIORITY_ID through the TreeMap. Rows with the same priority keep only the last
	 * name seen. Names are added only after the map is built, so an error while reading rows
	 * returns an empty list.
	 */
	public static List<String> getDCList(Long domainId) {
		List <String>dcList= new ArrayList<String>();
		try{
			DataObject dataObject = CommonUtil.getCachedPersistence().get(ADSDomainHandler.tableDCName,(Criteria)null);
			Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableDCName,"DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			Iterator iterator = dataObject.getRows(ADSDomainHandler.tableDCName,criteria);
			TreeMap map = new TreeMap();
	    	while(iterator.hasNext())
			{
	    		Row row = (Row) iterator.next();	    		
	    		map.put(row.get("PRIORITY_ID"), row.get("DOMAIN_CONTROLLER_NAME"));
			}
	    	 Set keys = map.keySet();
	    	 Iterator it = keys.iterator();
	    	 while(it.hasNext()){
	    		 dcList.add((String) map.get(it.next()));
	    	 }
		}catch(Exception e){
			e.printStackTrace();
		}
		return dcList;
	}
	/**
	 * A non-numeric id makes parseLong throw, which returns empty Properties. Hashtable-backed put
	 * throws NullPointerException on a null value, so a missing source key stops the copying here.
	 * The result then holds only the keys put before it.
	 */
	public static Properties getConfiguredValues(String domainId) {
		Properties domainDetails = new Properties();
		try {
			
			Properties domainProp = getConfiguredValues(Long.valueOf(Long.parseLong(domainId)));
			domainDetails.put("DOMAIN_NAME",domainProp.get("DOMAIN_NAME"));
			domainDetails.put("DOMAIN_FUNCTIONAL_LEVEL",domainProp.getProperty("DOMAIN_FUNCTIONAL_LEVEL", "")); 
			domainDetails.put("IS_AUTHENTICATION_REQUIRED",domainProp.get("IS_AUTHENTICATION_REQUIRED"));
			// Falls back to USER_NAME when the full lookup did not set a distinguished name.
			if(domainProp.containsKey("USER_DISTINGUISHED_NAME")){
				domainDetails.put("USER_DISTINGUISHED_NAME",domainProp.get("USER_DISTINGUISHED_NAME"));
			}else{
				domainDetails.put("USER_DISTINGUISHED_NAME",domainProp.get("USER_NAME"));
			}
			domainDetails.put("DOMAIN_FLAT_NAME",domainProp.get("DOMAIN_FLAT_NAME"));
			// ROOT_DOMAIN_NAMING_CONTEXT and DEFAULT_NAMING_CONTEXT both take the same
			// DEFAULT_NAMING_CONTEXT value. USER_DOMAIN_DNS_NAME likewise repeats
			// USER_DOMAIN_NAME.
			domainDetails.put("ROOT_DOMAIN_NAMING_CONTEXT",domainProp.get("DEFAULT_NAMING_CONTEXT"));
			domainDetails.put("DOMAIN_DNS_NAME",domainProp.get("DOMAIN_DNS_NAME"));
			domainDetails.put("IS_DEFAULT_DOMAIN",domainProp.get("IS_DEFAULT_DOMAIN"));
			domainDetails.put("PASSWORD",domainProp.get("PASSWORD"));
			domainDetails.put("USER_NAME",domainProp.get("USER_NAME"));
			domainDetails.put("USER_DOMAIN_NAME",domainProp.get("USER_DOMAIN_NAME"));
			domainDetails.put("DEFAULT_NAMING_CONTEXT",domainProp.get("DEFAULT_NAMING_CONTEXT"));
			domainDetails.put("CONFIGURATION_NAMING_CONTEXT",domainProp.get("CONFIGURATION_NAMING_CONTEXT"));
			domainDetails.put("USER_DOMAIN_DNS_NAME",domainProp.get("USER_DOMAIN_NAME"));
			domainDetails.put("SCHEMA_NAMING_CONTEXT",domainProp.get("SCHEMA_NAMING_CONTEXT"));
			domainDetails.put("ADMIN_STATUS",domainProp.get("ADMIN_STATUS"));
			domainDetails.put("STATUS_MESSAGE",domainProp.get("STATUS_MESSAGE"));
			if(domainProp.containsKey("FOREST_NAME")) {
				domainDetails.put("FOREST_NAME",domainProp.get("FOREST_NAME"));
			} 
			if (GeneralUtil.isLdapSSLEnabled()) {
				domainDetails.put("SSL", "true");
			}else{
				domainDetails.put("SSL", "false");
			}
			
			// The DC list is queried again here rather than taken from the list domainProp already
			// holds.
			List dcList = getDCList(Long.parseLong(domainId));
			domainDetails.put("DOMAIN_CONTROLLER_LIST", dcList);

		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return domainDetails;
	}
}
