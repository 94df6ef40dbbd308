/*
 * Reads the Active Directory schema through a native query helper and registers the optional
 * (mayContain) attributes of each object class, and of the classes it lists as auxiliary, as
 * custom attributes when they are not yet stored. Every schema query is rooted at the forest's
 * schema naming context, read from the ADSForestConfiguration table. For each new attribute the
 * chain is: an ADSIAMADAttributes row through ADAttributes, then an RMPAttributeDetails row
 * holding the first free mask index, then sync configuration rows, and finally the collected masks
 * are set as bits in every RMPBackupSettings ATTRIBUTES array. getAttributeData resolves one
 * attribute by name and passes it to ConfigureCustomAttributes. Failures are logged or printed and
 * usually end as null or partial results rather than thrown exceptions.
 */
package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.iamapps.onpremise.ad.ADAttributes;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.adsync.ADSyncAttributesConfig;
import com.calvodex.rmp.ad.adsync.ADSyncConfigForBackup;
import com.calvodex.rmp.ad.adsync.ADSyncObjectsConfig;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.AttributeDataType;
import com.calvodex.rmp.constants.CustomAttributeStatus;
import com.calvodex.rmp.constants.ObjectSearchFilter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.settings.customattributes.ConfigureCustomAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Holds no fields; every method is static and all state lives in AD or the database tables it
 * reads and writes.
 */
public class AttributeHandler
{

	/**
	 * Adds the New Attributes From AD Schema to the database table
	 * Filters out attributes via LDAP name which are already present in the database
	 * attributes in mayContain -- Optional attributes
	 * attributes in mustContain -- Mandatory attributes
	 */
	public static void loadOptionalAttributes(JSONObject domainDetails)
	{
		// One try wraps the whole loop, so an exception for one object class also skips every
		// later class.
		try
		{			
			// Get the AD baseDN
			String domainName = domainDetails.get("DOMAIN_NAME").toString();
			
			// A non-numeric FOREST_ID makes parseLong throw here, which the outer catch logs
			// before any class is processed.
			String baseDN = getSchemaNamingContext(Long.parseLong
						      (domainDetails.get("FOREST_ID").toString()));
			LogWriter.general.info("baseDN: "+baseDN);
			
			// The index runs from 1 to highValue inclusive and serves both as the search-filter
			// selector and as the object type stored with each attribute.
			for(int i=1;i<=ObjectSearchFilter.highValue;i++)
			{
				LogWriter.general.info("Object cn: "+ObjectSearchFilter.getSearchFilter(i));
				
				// Get the list of optional attributes associated with the object
				ArrayList<Properties> list = executeQuery(domainName,
						new String[] {"mayContain"}, ObjectSearchFilter.getSearchFilter(i), baseDN);
				// executeQuery returns null on failure; a null or empty result skips this object
				// class without touching the tables.
				if(list!=null && !list.isEmpty())
				{
				
					// Get the exact schema information of the obtained optional attributes
					Properties prop = list.get(0);
					// Only the first entry of the class query is read, and its mayContain value is
					// taken as a list of attribute names.
					ArrayList attr = (ArrayList)prop.get("mayContain");
					LogWriter.general.info("mayContain: "+attr);
					// A class without optional attributes only contributes its auxiliary class attributes.
					String filter = attr == null ? null : formFilter(attr);
					String[] attrList = new String[]{"lDAPDisplayName",
							"Name", "isSingleValued",
							"oMSyntax"};
					ArrayList<Properties> attribData = attr == null ? new ArrayList<Properties>() : executeQuery(domainName,
							attrList, filter, baseDN);
					
					// Get the auxiliary class information
					attribData.addAll(getAuxiliaryClassAttributes(domainName,
							attrList, baseDN, i));	
				
					// Add the obtained details to the database
					addAttributesToTables(attribData, i);
				}
			}
			LogWriter.general.info("\n");
		}
		catch (Exception e)
		{
			LogWriter.general.severe("Exception at loadOptionalAttributes(): "
					+ LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Gets the attributes of the auxiliary classes of the given object
	 */
	public static ArrayList<Properties> getAuxiliaryClassAttributes(
			String domainName, String[] attrDataCheckList, String baseDN, int objId)
	{
		try
		{
			// Only the first entry is read; an empty or null result ends in the catch block, so
			// the method returns null.
			Properties objClassProp = (Properties) executeQuery(domainName, new String[] {"auxiliaryClass"},
					ObjectSearchFilter.getSearchFilter(objId), baseDN).get(0);
		
			ArrayList<String> auxClasses = new ArrayList<String>();
			if(objClassProp!=null && objClassProp.get("auxiliaryClass")!=null)
			{
				auxClasses.addAll((ArrayList) objClassProp.get("auxiliaryClass"));
			}
			LogWriter.general.info("Aux classes: "+auxClasses);
			
			ArrayList<Properties> attrData = new ArrayList<Properties>();
			// Only one level is followed: the auxiliary classes of an auxiliary class are not
			// queried.
			for(int i = 0;i < auxClasses.size(); i++)
			{
				String classFilter = String.format("(lDAPDisplayName=%1$s)", auxClasses.get(i));
				ArrayList<Properties> auxClassProps = executeQuery(domainName, new String[] {"mayContain"},
						classFilter, baseDN);
				LogWriter.general.info("Optnl. attrs: "+auxClassProps);
				if(!auxClassProps.isEmpty() && auxClassProps.get(0)!=null && auxClassProps.get(0).get("mayContain")!=null)
				{
					ArrayList attrList = (ArrayList) auxClassProps.get(0).get("mayContain");
					String attrFilter = formFilter(attrList);
					// The attribute filter comes from formFilter, so only attributes whose
					// oMSyntax is listed in AttributeDataType are returned.
					attrData.addAll(executeQuery(domainName,
							attrDataCheckList, attrFilter, baseDN));														
				}				
			}		
			return attrData;
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Exception at getAuxiliaryClassAttributes(): "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Gets the attribute details for the given ldapname
	 */
	public static JSONObject getAttributeData(JSONObject domainDetails, String ldapName, int objectType)
	{
		// Starts empty, so an exception before any put leaves the caller with an empty object.
		JSONObject result = new JSONObject();
		try
		{
			String domainName = domainDetails.get("DOMAIN_NAME").toString();
			String baseDN = getSchemaNamingContext(Long.parseLong(domainDetails.get("FOREST_ID").toString()));
			String[] attrDataCheckList = new String[]{"lDAPDisplayName", "Name",
		 		"isSingleValued", "oMSyntax"};
			// Wrapping the single name in a list lets formFilter build the filter, e.g. "info"
			// gives
			// "(&(ObjectCategory=attributeSchema)(|(lDAPDisplayName=info))(|(oMSyntax=...)...))",
			// which also limits it to supported syntaxes.
			ArrayList stringArray = new ArrayList<String>(Arrays.asList(new String[]{ldapName}));
			String filter = formFilter(stringArray);
			ArrayList<Properties> attribData = executeQuery(domainName, attrDataCheckList, filter, baseDN);
			//Handling the attributes of auxillary classes
			if(attribData.size()==0)
			{
				Properties objClassProp = (Properties) executeQuery(domainName, new String[] {"auxiliaryClass"},
						ObjectSearchFilter.getSearchFilter(objectType), baseDN).get(0);
			
				ArrayList<String> auxClasses = new ArrayList<String>();
				if(objClassProp!=null && objClassProp.get("auxiliaryClass")!=null)
				{
					auxClasses.addAll((ArrayList) objClassProp.get("auxiliaryClass"));
				}
				LogWriter.general.info("Aux classes: "+auxClasses);
				
				ArrayList<Properties> attrData = new ArrayList<Properties>();
				for(int i = 0;i < auxClasses.size(); i++)
				{
					String classFilter = String.format("(lDAPDisplayName=%1$s)", auxClasses.get(i));
					ArrayList<Properties> auxClassProps = executeQuery(domainName, new String[] {"mayContain"},
							classFilter, baseDN);
					LogWriter.general.info("Optnl. attrs: "+auxClassProps);
					if(!auxClassProps.isEmpty() && auxClassProps.get(0).get("mayContain")!=null && ((ArrayList) auxClassProps.get(0).get("mayContain")).contains(ldapName))
					{
						attrData.addAll(executeQuery(domainName,
								attrDataCheckList, filter, baseDN));														
					}				
				}
			}
			// Only the first matching schema entry is used; isMultivalued is the inverse of the
			// schema's isSingleValued.
			if (attribData.size() > 0)
			{
				JSONObject data = new JSONObject();
				Properties prop = attribData.get(0);
				int dataType = BackupUtil.getInteger(prop, "oMSyntax");
				boolean isSingleValued = BackupUtil.getBoolean(prop, "isSingleValued");
				data.put("ldapName", BackupUtil.getString(prop, "lDAPDisplayName"));
				data.put("displayName", BackupUtil.getString(prop, "Name"));
				data.put("dataType", AttributeDataType.getDataHandlerType(dataType));
				data.put("associatedObject", objectType);
				data.put("isMultivalued", !isSingleValued);
				// The result of addCustomAttributes replaces the whole response, so displayName
				// and isMultivalued are copied back onto it afterwards.
				result = ConfigureCustomAttributes.addCustomAttributes(data);
				result.put("displayName",data.get("displayName"));
				result.put("isMultivalued",data.get("isMultivalued"));
			}
			else
			{
				// No schema match is reported under the "d" key with the NotFound status id.
				result.put("d", CustomAttributeStatus.NotFound.statusId);
			}
		}
		catch(Exception e)
		{
			// Exceptions are only printed; the caller receives result as it stood when the failure
			// happened.
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Method to execute the AD query with native API
	 * @return List of properties containing the attribute details
	 */
	public static ArrayList executeQuery(String domainName,
			String[] attributeList, String searchFilter, String baseDN)
	{
		try 
		{
			// The list is returned untyped; callers cast each element to Properties keyed by the
			// requested attribute names.
			return ADSNativeHandler.executeADQuery(domainName, attributeList, searchFilter, baseDN);
		}
		catch (Exception e)
		{
			LogWriter.general.severe("AttributeHandler.loadAttributes " + e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 *Method to get the Schema Naming Context From Forest Configuration
	 * @param forestId
	 * @return the SchemaNamingContext
	 */
	public static String getSchemaNamingContext(Long forestId)
	{    	
    	String baseDN = null;
    	try
    	{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSForestConfiguration"));
			selectQuery.addSelectColumn(Column.getColumn("ADSForestConfiguration", "FOREST_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSForestConfiguration", "SCHEMA_NAMING_CONTEXT"));
			// Selects the single forest row whose FOREST_ID equals the given id.
			Criteria criteria = new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_ID"), forestId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dObject = CommonUtil.getPersistence().get(selectQuery);
			// With no matching row the lookup fails inside the try, the stack trace is printed and
			// null is returned.
			Row row = dObject.getFirstRow("ADSForestConfiguration");
			baseDN = row.get("SCHEMA_NAMING_CONTEXT").toString();
		}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
		return baseDN;
	}	
	
	/**
	 * Method to form the filter from the results of the AD schema base DN
	 */
	public static String formFilter(ArrayList attributes)
	{
		// Builds an AND of three parts; with names [a, b] and typeIds 2 and 64 the result is
		// "(&(ObjectCategory=attributeSchema)(|(lDAPDisplayName=a)(lDAPDisplayName=b))(|(oMSyntax=2)(oMSyntax=64)))".
		// An empty list yields an empty "(|)" clause.
		String filter = "(&(ObjectCategory=attributeSchema)(|";
		for(int i=0;i<attributes.size();i++)
		{	
			filter += "(lDAPDisplayName="+escapeFilterValue(attributes.get(i).toString())+")";
		}
		filter += ")(|";	
		for(int j=0;j<AttributeDataType.attrValues.length;j++)
		{
			filter += "(oMSyntax="+AttributeDataType.attrValues[j].typeId+")";
		}
		filter += "))";
		return filter;			
	}
	
	/**
	 * Method to form the filter from the results of the AD schema base DN
	 * Which has no restricitions on the dataType
	 */
	public static String formAllDataTypeFilter(ArrayList attributes)
	{
		// Same name clause as formFilter but without the oMSyntax clause, so attributes of any
		// syntax match.
		String filter = "(&(ObjectCategory=attributeSchema)(|";
		for(int i=0;i<attributes.size();i++)
		{	
			filter += "(lDAPDisplayName="+escapeFilterValue(attributes.get(i).toString())+")";
		}
		filter += "))";
		return filter;			
	}
	
	/**
	 * Escapes the LDAP filter special characters in the given value
	 */
	private static String escapeFilterValue(String value)
	{
		// Each character is mapped on its own, so order does not matter; "a*b" becomes "a\2ab" and
		// "x(y)" becomes "x\28y\29". Only attribute names pass through here, not the fixed parts
		// of the filter.
		StringBuilder escaped = new StringBuilder();
		for(char c : value.toCharArray())
		{
			switch(c)
			{
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Updates the record into ADSIAMADAttributes table
	 */
	private static Long updateAttributesTable(JSONObject attrDetails)
	{
		try
		{
			ADAttributes custAttr = new ADAttributes();
			// The id returned by addCustomAttribute becomes attrId; a null return on failure makes
			// the caller skip the mask and sync steps.
			return custAttr.addCustomAttribute(attrDetails);
		}
		catch(Exception e)
		{
			LogWriter.general.severe("AttributeHandler updateAttributesTable : "+e+LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Adds the record into RMPAttributeDetails table
	 */
	private static void addRMPAttributesTable (JSONObject customAttribute, ArrayList<Integer> attrMaskList)
	{
		try
		{
			// A null mask means no free slot or a failed lookup; returning without setting
			// attrMask also stops the caller from creating sync rows.
			Integer newAttrMask = getAttributeMask(customAttribute.getInt("OBJECT_TYPE"));
			if (newAttrMask == null)
			{
				return;
			}
			// Stored on the caller's JSON object so addAttributesToTables can test for it
			// afterwards.
			customAttribute.put("attrMask",newAttrMask);
			DataObject addRow = new WritableDataObject();
			Row rmpAttributes = new Row("RMPAttributeDetails");
			rmpAttributes.set("ATTR_ID", customAttribute.getInt("attrId"));
			rmpAttributes.set("BACKUP_DATATYPE", customAttribute.getInt("DATA_HANDLER_TYPE"));
			rmpAttributes.set("TAB_NAME", "CustomAttributes");
			rmpAttributes.set("ATTRIB_MASK_INDEX", customAttribute.getInt("attrMask"));
			// Collects the masks of this batch for the single backup-settings update at its end.
			attrMaskList.add(customAttribute.getInt("attrMask"));
			addRow.addRow(rmpAttributes);
			// The row is persisted before the next attribute asks for a mask, so getAttributeMask
			// sees it and successive attributes in one batch get distinct masks.
			CommonUtil.getPersistence().add(addRow);
		}
		catch(Exception e)
		{
			LogWriter.general.severe("AttributeHandler addRMPAttributesTable : "+e+LogWriter.getStackTrace(e));
		}
	}

	/**
	 * This will retreive the attribute mask for given Object
	 * @param objectType  - The object type
	 * @return The corresponding maskid to be used for the attribute
	 */
	public static Integer getAttributeMask(int objectType)
	{
		// Two steps: collect the ATTRIB_IDs of this object type, then read the mask indexes
		// already given to those ids in RMPAttributeDetails; the free slot is searched against
		// that second set.
		try
		{
			SelectQuery lastCustomAttribute = new SelectQueryImpl(Table.getTable("ADSIAMADAttributes"));
			lastCustomAttribute.addSelectColumn(Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"));
			Criteria criteria = new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"), objectType, QueryConstants.EQUAL);
			lastCustomAttribute.setCriteria(criteria);
			ArrayList<Integer> attrMasks = new ArrayList<Integer>();
			DataObject obj = CommonUtil.getPersistence().get(lastCustomAttribute);
			Iterator iterator = obj.getRows("ADSIAMADAttributes");
			while(iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				// ATTRIB_ID is read as a Long and narrowed to int to match the ATTR_ID criteria.
				Integer attMask = ((Long)row.get("ATTRIB_ID")).intValue();
				attrMasks.add(attMask);
			}
			SelectQuery mask = new SelectQueryImpl(Table.getTable("RMPAttributeDetails"));
			mask.addSelectColumn(Column.getColumn("RMPAttributeDetails", "ATTR_ID"));
			mask.addSelectColumn(Column.getColumn("RMPAttributeDetails", "ATTRIB_MASK_INDEX"));
			Criteria crit = new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"), attrMasks.toArray(new Integer[attrMasks.size()]), QueryConstants.IN);
			mask.setCriteria(crit);
			ArrayList<Integer> attributeMasks = new ArrayList<Integer>();
			DataObject dObj = CommonUtil.getPersistence().get(mask);
			Iterator iter = dObj.getRows("RMPAttributeDetails");
			while(iter.hasNext())
			{
				Row row = (Row) iter.next();
				Integer attMask = (Integer) row.get("ATTRIB_MASK_INDEX");
				attributeMasks.add(attMask);
			}
			// The range is from the custom-attribute start mask up to, but not including, the mask
			// ObjectType gives for 2048. If start is S and S and S+1 are taken, S+2 is returned;
			// if every slot is taken the loop ends and null is returned.
			Integer maxValue = ObjectType.getAttrMask(objectType, 2048);
			Integer startValue = ObjectType.getAttrMask(objectType, LdapAttribute.customAttributeStart.ldapAttributeId);
			while (startValue < maxValue)
			{
				if (!(attributeMasks.contains(startValue)))
					return startValue;
				startValue++;
			}
		}
		catch(Exception e)
		{
			LogWriter.general.severe("AttributeHandler getCustomAttributeMask : "+e+LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Adds and configures the attributes
	 * @param attributes - Retrieves the attributes information from AD
	 * @param objectType - The object it belongs
	 */
	public static void addAttributesToTables(ArrayList attributes, int objectType)
	{
		try
		{
			// Shared by every attribute in this call, so backup settings are updated once for the
			// whole batch.
			ArrayList<Integer> attrMaskList = new ArrayList<Integer>();
			for(int i=0;i<attributes.size();i++)
			{
				Properties attrProp = (Properties) attributes.get(i);
				String lDAPName = BackupUtil.getString(attrProp, "lDAPDisplayName");
				String displayName = BackupUtil.getString(attrProp, "Name");
				int syntax = BackupUtil.getInteger(attrProp, "oMSyntax");
				boolean isSingleValued = BackupUtil.getBoolean(attrProp, "isSingleValued");
				// isUniqueLdapName also returns false on a query error, so such an attribute is
				// skipped rather than added twice.
				boolean isUniqueLdap = isUniqueLdapName(lDAPName, objectType);
				// A null type means the oMSyntax is not supported, and the attribute is skipped.
				String attributeType = AttributeDataType.getDataType(syntax);
				if (isUniqueLdap && (attributeType != null))
				{
					LogWriter.general.info("oMSyntax: "+syntax+"; displayName: "+displayName+"; lDAPName: "+lDAPName
							+"; isSingleValued: "+isSingleValued);
					JSONObject attrDetails = new JSONObject();
					attrDetails.put("ATTRIB_NAME",lDAPName);
					// Spaces in the schema Name become underscores, e.g. "Employee Number" gives
					// "rmp.common.disp_name.Employee_Number".
					attrDetails.put("DISPLAY_NAME", "rmp.common.disp_name."+displayName.replace(" ", "_"));
					// Stored as a string; the later getInt call on OBJECT_TYPE parses it back to a
					// number.
					attrDetails.put("OBJECT_TYPE", String.valueOf(objectType));
					attrDetails.put("DATA_HANDLER_TYPE", AttributeDataType.getDataHandlerType(syntax));
					attrDetails.put("IS_CUSTOM", "true");
					attrDetails.put("IS_MULTI_VALUED", !isSingleValued);
					attrDetails.put("DATA_TYPE", attributeType);
					Long attrId = updateAttributesTable(attrDetails);
					if (attrId != null)
					{
						attrDetails.put("attrId",attrId);
						addRMPAttributesTable(attrDetails,attrMaskList);
					}
					// attrMask is only present when addRMPAttributesTable found a free mask, and
					// sync rows are created only for those attributes.
					if (attrDetails.has("attrMask"))
					{
						// Sync rows are added for every object id of this type, for both the
						// object and attribute sync configuration.
						ArrayList<Long> objectIds = ADSyncConfigForBackup.getAllObjectIds(objectType);
						ADSyncObjectsConfig.addCustomAttributesSyncRows(objectIds,objectType, lDAPName);
						ADSyncAttributesConfig.addSyncConfigRows(objectIds,lDAPName);
					}
				}
			}
			// Skipped when no attribute got a mask, so an empty batch leaves the backup settings
			// untouched.
			if (!attrMaskList.isEmpty())
			{
				addAttrToBackupSettings(attrMaskList,objectType);
			}
		}
		catch(Exception e)
		{
			LogWriter.general.severe("AttributeHandler.addAttributesToTables "+e);
			e.printStackTrace();
		}
	}
	/**
	 * Checks whether the attribute being added is a new one or not
	 * @return if already there returns false or else true
	 */
	private static boolean isUniqueLdapName(String ldapName, int objectType) throws Exception
	{
		// True only when no ADSIAMADAttributes row has the same object type and ATTRIB_NAME.
		try
		{
			SelectQuery customAttributeId = new SelectQueryImpl(Table.getTable("ADSIAMADAttributes"));
			customAttributeId.addSelectColumn(Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"));
			Criteria objectTypeCriteria = new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"), objectType, QueryConstants.EQUAL);
			Criteria nameCriteria = null;
			nameCriteria = new Criteria(Column.getColumn("ADSIAMADAttributes", "ATTRIB_NAME"), ldapName, QueryConstants.EQUAL, false);
			customAttributeId.setCriteria(objectTypeCriteria.and(nameCriteria));
			DataObject obj = CommonUtil.getPersistence().get(customAttributeId);
			Iterator iterator = obj.getRows("ADSIAMADAttributes");
			if(iterator.hasNext())
			{
				return false;
			}
			return true;
		}
		catch (Exception e) 
		{
			LogWriter.general.severe("AttributeHandler checkLdapName : "+e);
			e.printStackTrace();
		}
		// Reached only after an exception; reporting "not unique" keeps the attribute from being
		// added.
		return false;
	}
	/**
	 * Adds the custom attribute to attribute list to be backed up
	 * @param attrMaskList - Custom attribute's mask id
	 * @param objectType -  The object it belongs to
	 */
	public static void addAttrToBackupSettings(ArrayList<Integer> attrMaskList,int objectType)
	{
		try {
			if (attrMaskList != null)
			{
				// Only settings rows whose OBJECT_TYPES is greater than 0 are updated.
				Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "OBJECT_TYPES"), 0L, QueryConstants.GREATER_THAN);
				DataObject dobj = CommonUtil.getPersistence().get("RMPBackupSettings", criteria);
				Iterator iterator = dobj.getRows("RMPBackupSettings");
				while(iterator.hasNext())
				{
					Row settingsRow = (Row) iterator.next();
					String data = (String) settingsRow.get("ATTRIBUTES");
					// ATTRIBUTES is stored as text like "[0, 8, 0]"; brackets are stripped and the
					// rest split on commas.
					String[] list = data.replaceAll("\\[", "").replaceAll("\\]", "").split(",");
					// Fixed at 3072 entries, so the stored array is always rewritten at this
					// length whatever its previous size.
					int[] attributes = new int[3072];
					for(int i=0;i < list.length; i++)
					{
						try
						{
							// The index i is kept even when parsing fails, so positions are
							// preserved and a bad entry becomes 0.
							attributes[i] = Integer.parseInt(list[i].trim());
						} catch (NumberFormatException e) {
							// Non-numeric entries are skipped
						}
					}
					for (Integer attrMask : attrMaskList) {
						// Each mask sets one bit: mask 1027 gives element 128 and bit 3, so
						// attributes[128] |= 8.
						int iBit = attrMask % 8;
						int nBit = attrMask / 8;
						attributes[nBit] |= (1 << iBit);
					}
					// Written back in the same "[a, b, ...]" form that the parse above expects.
					settingsRow.set("ATTRIBUTES", Arrays.toString(attributes));
					dobj.updateRow(settingsRow);
				}
				// All changed rows are saved together in one update after the loop.
				CommonUtil.getPersistence().update(dobj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
