/*
 * Static helpers shared across the product: session lookups, reading values out of Properties maps
 * whose entries are ArrayLists of attribute values, reading and writing name/value rows in the
 * SystemParams table through the persistence layer, migration-history queries on
 * RMPDataMigrationInfo, size and duration formatting, file and directory helpers, URL decoding of
 * request values, and network probes. Many methods catch their own exceptions, then log or print
 * them and return null, false, zero or a default, so callers get a fallback value instead of an
 * exception. The persistence helpers each build and run their own query per call. The only
 * non-final static field is the cached is32Bit flag; every other method works only on its
 * arguments, the database, the file system or the network.
 */
package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.backup.BackupImpl;
import com.calvodex.rmp.ad.rangedattributes.LinkedAttributesUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.patch.MigrationConstants;
import com.calvodex.rmp.patch.PatchManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.json.JSONObject;

public class GeneralUtil {

    /**
     * Stays null until is32BitProcess first reads product.conf, then holds that answer. It is
     * public and unsynchronized, so concurrent first calls may each read the file and assign it.
     */
    public static Boolean is32Bit = null;

    /**
     * @param request
     * @return
     */
    public static String getLoggedInUser(HttpServletRequest request) {
		// getSession() with no argument creates a session if none exists. A missing LOGIN_NAME
		// attribute makes toString throw NullPointerException, so call this only on requests that
		// have already logged in.
		return request.getSession().getAttribute("LOGIN_NAME").toString();
    }

    /**
     * getSessionId
     * 
     * @param request
     * @return
     */
    public static String getSessionId(HttpServletRequest request) {
		// Because getSession() creates a session when none exists, this returns an ID even for a
		// first request, and that request then gets a new session.
		return request.getSession().getId();
    }

    /**
     * isMasked
     * 
     * @param typeMask
     * @param typeMasks
     * @return
     */
    public static Boolean isMasked(Long typeMask, Long typeMasks) {
		// Bitwise AND: true when any bit of typeMask is also set in typeMasks. For example, 4
		// (100) against 6 (110) gives 4, so true; 1 against 6 gives 0, so false. A null argument
		// throws when it is unboxed.
		return ((typeMasks & typeMask) != 0);
    }

    /**
     * getADProperty
     * 
     * @param prop
     * @param propertyName
     * @return
     */
    public static String getADProperty(Properties prop, String propertyName) {
		// Each property value is an ArrayList of attribute values, and only the first element is
		// returned, cast to String. A missing key gives an empty string rather than null.
		if (prop.containsKey(propertyName)) {
		    return (String) ((ArrayList) prop.get(propertyName)).get(0);
		}
		return "";
    }

    /**
     * getI18NValueWithParams
     * 
     * @param value
     * @param args
     * @return
     */
    public static String getI18NValueWithParams(String value, String... args) {
	// Placeholders are numbered from zero, and args[i] replaces every literal "{i}" with no regex
	// involved. For example, "Deleted {0} of {1}" with "3" and "5" gives "Deleted 3 of 5".
	// Substitution runs in index order, so text brought in by an earlier argument is scanned by
	// later passes.
	for (int i = 0;i < args.length;i++) {
	    value = value.replace("{" + i + "}", args[i]);
	}
	return value;
    }

    /**
     * getStringAsArrayList
     * 
     * @param attribute
     * @return
     */

    public static ArrayList getStringAsArrayList(String attribute) {
		ArrayList<String> temp = new ArrayList<String>();
		// Null gives null rather than an empty list. Any other value gives a one-element list, the
		// same shape as the property values read by getADProperty.
		if (attribute != null) {
		    temp.add(attribute);
		    return temp;
		}
		return null;
    }

    /**
     * getByteArrayADProperty
     * 
     * @param prop
     * @param propertyName
     * @return
     */
    public static Byte[] getByteArrayADProperty(Properties prop, String propertyName) {
		if (prop.containsKey(propertyName)) {
		    // The first list element must be a Byte[] wrapper array; a primitive byte[] would fail
		    // the cast with ClassCastException. A missing key gives null.
		    return (Byte[]) ((ArrayList) prop.get(propertyName)).get(0);
		}
		return null;
    }

    /**
     * getBoolADProperty
     * 
     * @param prop
     * @param propertyName
     * @return
     */
    public static Boolean getBoolADProperty(Properties prop, String propertyName) {
		if (prop.containsKey(propertyName)) {
		    // A missing key gives false, so an absent attribute cannot be told apart from one
		    // stored as false.
		    return (Boolean) ((ArrayList) prop.get(propertyName)).get(0);
		}
		return false;
    }

    /**
	 * @return status of RMP Integration with ADMP The method returns the boolean value of IS_RMP_INTEGRATED_TO_ADMP
	 */
    public static boolean isRMPIntegratedToADMP() {
		// parseBoolean is true only for "true" in any letter case. An unset system property yields
		// null, which parses to false.
		return Boolean.parseBoolean(System.getProperty("IS_RMP_INTEGRATED_TO_ADMP"));
    }

    /**
     * RMPIntegrationParams is consulted only in integrated mode. Outside that mode, or when no row
     * matches param, defaultValue is returned. Persistence errors are not caught here; they reach
     * the caller.
     */
    public static String getIntegrationParam(final String param, final String defaultValue) throws Exception {
		if (isRMPIntegratedToADMP()) {
		    final Criteria paramCriteria = new Criteria(Column.getColumn("RMPIntegrationParams", "PARAM_NAME"), param, QueryConstants.EQUAL);
		    final DataObject dataObject = CommonUtil.getPersistence().get("RMPIntegrationParams", paramCriteria);
		    if (!dataObject.isEmpty()) {
			final Row oldRow = dataObject.getRow("RMPIntegrationParams");
			return (String) oldRow.get("PARAM_VALUE");
		    }
		}
		return defaultValue;
    }

    /**
     * getParentGuid
     * 
     * @param prop
     * @param ouNam
     * @return
     */
    public static UUID getParentGuid(Properties prop, String ouNam, Long domainId, BackupImpl backupImpl) throws DataAccessException {
		try {
		    // The first list element holds the GUID with one extra character at each end, which
		    // substring drops. For example, a 38-character stored value yields the 36-character
		    // UUID text.
		    if (prop.containsKey("parentGUID")) {
			String temp = ((String) ((ArrayList) prop.get("parentGUID")).get(0));
			return UUID.fromString(temp.substring(1, temp.length() - 1));
		    }
		    // Without a parentGUID attribute, the parent is resolved from its DN through
		    // LinkedAttributesUtil.
		    return LinkedAttributesUtil.getGuidForDN(ouNam, domainId, backupImpl);
		} catch (Exception e) {
		    // Any failure is logged and null returned, including malformed UUID text and lookup
		    // errors. Every Exception is caught, so nothing propagates from this body.
		    LogWriter.backup.severe("Error in getParentGuid " + LogWriter.getStackTrace(e));
		}
		return null;
    }

    /**
     * displayDeprecatedTabs
     * 
     * @return
     */

    public static boolean displayDeprecatedTabs() {

	boolean isTabsDisplayed = false;
	try {
	    SelectQuery selQuery = new SelectQueryImpl(Table.getTable("RMPDataMigrationInfo"));
	    // Only migration records with OPERATION_TYPE 0 are considered. The ascending sort on
	    // PREVIOUS_VERSION makes the first row the lowest version ever migrated from.
	    selQuery.setCriteria(new Criteria(Column.getColumn("RMPDataMigrationInfo", "OPERATION_TYPE"), 0L, QueryConstants.EQUAL));
	    selQuery.addSortColumn(new SortColumn(new Column("RMPDataMigrationInfo", "PREVIOUS_VERSION"), true));
	    selQuery.addSelectColumn(new Column("RMPDataMigrationInfo", "*"));
	    DataObject dObj = CommonUtil.getPersistence().get(selQuery);
	    if (!dObj.isEmpty()) {

		Row row = dObj.getFirstRow("RMPDataMigrationInfo");
		long previousVersion = (long) row.get("PREVIOUS_VERSION");
		// For example, records with PREVIOUS_VERSION 5200 and 5400 give 5200 as the first row, so
		// the tabs are shown. With only 5400 they are hidden.
		isTabsDisplayed = previousVersion < 5350;
	    }
	    else {

		// With no migration history, the current build from product.conf decides. If that property
		// is missing, Long.valueOf(null) throws, the catch below runs, and the method returns
		// false.
		long buildNum = Long.valueOf(getBuildProperty("product.build_number"));
		if (buildNum < 5350) {
		    isTabsDisplayed = true;
		}
		else {

		    // For builds at or above 5350 with no history, the tabs are shown only if adsactions
		    // holds an action of type 1 whose DISPLAY_NAME is the key
		    // rmp.common.Virtual_Environment.
		    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("adsactions"));
		    selectQuery.addSelectColumn(new Column("adsactions", "ACTION_ID"));
		    Criteria actionTypeIdCrit = new Criteria(Column.getColumn("adsactions", "ACTION_TYPE_ID"), 1, QueryConstants.EQUAL);
		    Criteria virtualEnvironmentCrit = new Criteria(Column.getColumn("adsactions", "DISPLAY_NAME"), "rmp.common.Virtual_Environment", QueryConstants.EQUAL);
		    selectQuery.setCriteria(actionTypeIdCrit.and(virtualEnvironmentCrit));
		    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		    isTabsDisplayed = !dataObject.isEmpty();
		}
	    }

	}
	catch (Exception ex) {
	    ex.printStackTrace();

	}
	return isTabsDisplayed;
    }

    /**
     * getObjectDnFromGuid
     * 
     * @param objId
     * @param domainId
     * @param bitLockerGuidVsComDN
     * @return
     */
    public static String getObjectDnFromGuid(String objId, Long domainId, HashMap<String, String> bitLockerGuidVsComDN) {
		try {
		    LogWriter.backup.info("--dn from guid start");
		    // The result comes only from the caller's map, and null is returned when objId is not
		    // a key. A null map throws inside the try, which logs the error and returns null.
		    if (!bitLockerGuidVsComDN.containsKey(objId)) {
			return null;
		    }
		    LogWriter.backup.info("--bitlocker get dn from guid");
		    return bitLockerGuidVsComDN.get(objId);
		} catch (Exception e) {
		    LogWriter.backup.severe("Error in getObjectDnFromGuid " + LogWriter.getStackTrace(e));
		}
		return null;
    }

    /**
     * getBuildProperty
     * 
     * @param property
     * @return
     */
    public static String getBuildProperty(String property) {
		try {
		    // Reads <server.home>/conf/product.conf afresh on each call, with no caching. If
		    // server.home is unset, the path begins with "null" and the file-missing branch
		    // returns null.
		    String fileHome = System.getProperty("server.home") + File.separator + "conf";
		    Properties installProp = new Properties();
		    File installFile = new File(fileHome + File.separator + "product.conf");
		    if (!installFile.exists()) {
			return null;
		    }
		    installProp.load(new FileInputStream(installFile));
		    if (!installProp.containsKey(property)) {
			return null;
		    }
		    return installProp.getProperty(property);
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
		return null;
    }

    /**
     * getPreviousBuildNumber
     * 
     * @return
     */
    public static String getPreviousBuildNumber() {

		String previousBuildNumber = null;
		try {
		    SelectQuery selQuery = new SelectQueryImpl(Table.getTable("RMPDataMigrationInfo"));
		    // Unlike displayDeprecatedTabs, this applies no operation-type filter and sorts
		    // descending, so the first row carries the highest PREVIOUS_VERSION across all
		    // records. It returns null when the table is empty or the query fails.
		    selQuery.addSortColumn(new SortColumn(new Column("RMPDataMigrationInfo", "PREVIOUS_VERSION"), false));
		    selQuery.addSelectColumn(new Column("RMPDataMigrationInfo", "*"));
		    DataObject dObj = CommonUtil.getPersistence().get(selQuery);
		    if (!dObj.isEmpty()) {
			Row row = dObj.getFirstRow("RMPDataMigrationInfo");
			previousBuildNumber = String.valueOf(row.get("PREVIOUS_VERSION"));
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return previousBuildNumber;

	    }

    /**
     * hexToInt
     * 
     * @param hex
     * @return
     */
    public static ArrayList hexToInt(ArrayList hex) {
		ArrayList retval = new ArrayList();
		for (int i = 0; i < hex.size(); i++) {
		    String val = (String) hex.get(i);
		    // Each input string is read two hex digits at a time and becomes a bracketed,
		    // comma-separated list of decimal byte values. For example, "0aff" gives "0a"→10, then
		    // "ff"→255 with "]" because j equals length-2, so the result is "[10,255]".
		    String numval = "[";
		    for (int j = 0; j < val.length(); j += 2) {
			// An empty string leaves just "[", because the loop never runs. An odd length makes
			// the last substring run past the end and throw.
			String sub = val.substring(j, j + 2);
			Integer num = Integer.parseInt(sub, 16);
			numval = numval + num.toString();
			if (j != (val.length() - 2))
			    numval = numval + ",";
			else
			    numval = numval + "]";
		    }
		    retval.add(numval);

		}
		return retval;
    }

    /**
     * mergeProperties
     * 
     * @param prop1
     * @param prop2
     */
    public static void mergeProperties(Properties prop1, Properties prop2) {
		// propertyNames is used to walk prop2, and each of its values is merged into prop1.
		Enumeration propnames = prop2.propertyNames();
		while (propnames.hasMoreElements()) {
		    String propname = (String) propnames.nextElement();
		    // A new key stores prop2's own list object in prop1, so a later merge into prop1 for
		    // that key also grows the list seen through prop2.
		    if (!prop1.containsKey(propname)) {

			prop1.put(propname, prop2.get(propname));
		    }
		    else {
			ArrayList newValue = (ArrayList) prop2.get(propname);
			ArrayList templist = (ArrayList) prop1.get(propname);
			// Shared keys append prop2's values to prop1's existing list in place, and duplicates
			// are kept. For example, [a] merged with [a,b] gives [a,a,b].
			templist.addAll(newValue);
			prop1.put(propname, templist);
		    }
		}

    }

    /**
     * replaceChar
     * 
     * @param obj
     * @param searchText
     * @return
     */
    public static String replaceChar(JSONObject obj, String searchText) {
		try {
		    // Percent must be escaped before plus; in the other order the "%2B" produced for a
		    // plus would become "%252B". For example, "50%+x" becomes "50%25%2Bx". A missing key
		    // makes JSONObject.get throw, and null is returned.
		    return obj.get(searchText).toString().replaceAll("%", "%25").replaceAll("\\+", "%2B");
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return null;
	    }

    /**
     * getFileFromRequest
     * 
     * @param request
     * @param paramName
     * @return
     */
    public static ByteArrayInputStream getFileFromRequest(final HttpServletRequest request, final String paramName) {
		File file = null;
		try {
		    // The uploaded file is read fully into memory, and the temporary file from LicenseUtil
		    // is then deleted, so only the in-memory copy is returned. Any failure returns null.
		    file = LicenseUtil.getFileFromRequest(request, paramName);
		    ByteArrayInputStream returnValue = new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
		    if (file != null) {
			com.calvodex.ads.fw.onpremise.util.FileUtil.deleteFile(file);
		    }
		    return returnValue;
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return null;
    }

    /**
     * One generator is shared by all calls; it produces names for files under
     * RmpPaths.FORM_FILE_TEMP used by getFileFromLocation.
     */
    private static final FileNameGenerator FILE_NAME_GENERATOR = new FileNameGenerator(RmpPaths.FORM_FILE_TEMP);

    /**
     * getFileFromLocation
     * 
     * @param fileLocation
     * @return
     */
    public static ByteArrayInputStream getFileFromLocation(String fileLocation) {
		File file = null;
		try {
		    InputStream inputStream = null;
		    FileOutputStream fileOutputStream = null;
		    byte fileByte[] = null;
		    try {
			// The source is copied to a generated temp file first, and that copy is then read back
			// into memory for the returned stream.
			inputStream = new FileInputStream(new File(fileLocation));
			fileByte = new byte[inputStream.available()];
			inputStream.read(fileByte);
			// The temp file name comes from the shared FILE_NAME_GENERATOR.
			file = new File(FILE_NAME_GENERATOR.generateFileName());
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(fileByte);
		    } finally {
			// The two closes have separate try blocks, so a failure closing the output stream
			// still lets the input stream be closed.
			try {
			    if (fileOutputStream != null) {
				fileOutputStream.close();
			    }
			} catch (Exception e) {
			    e.printStackTrace();
			}
			try {
			    if (inputStream != null) {
				inputStream.close();
			    }
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    }
		    // If opening or reading the source fails, file is still null here; the exception has
		    // already left the inner try and the outer catch returns null.
		    ByteArrayInputStream returnValue = new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
		    return returnValue;
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return null;
    }

	 /**
	  * getArrayList prepare the arraylist and return the arraylist
	  * @param value value of the array string
	  * @return the array of the string
	  */
	 public static ArrayList getArrayList(String value){
	 	 // Unlike getStringAsArrayList, null input gives a one-element list holding null rather
	 	 // than returning null.
	 	 ArrayList array = new ArrayList();
	 	 array.add(value);
	 	 return array;
	 }	 


    /**
     * getAgentErrorMessage
     * 
     * @param machineName
     * @return
     */

    public static JSONObject getAgentErrorMessage(String machineName){
		JSONObject returnObject = new JSONObject();        
		String error = "No Error";        
		String errorMsg = "No Error";
		try{
		    SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSAgentWorkstationAudit"));
		    query.addSelectColumn(Column.getColumn("ADSAgentWorkstationAudit", "*"));
		    // The descending sort on COMPLETED_TIME makes the first row the latest audit run for
		    // the machine.
		    query.addSortColumn(new SortColumn("ADSAgentWorkstationAudit", "COMPLETED_TIME", false));
		    Criteria dcCriteria = new Criteria(Column.getColumn("ADSAgentWorkstationAudit", "MACHINE_NAME"), machineName, QueryConstants.EQUAL);
		    query.setCriteria(dcCriteria);
		    DataObject dobj = CommonUtil.getPersistence().get(query);
		    if(!dobj.isEmpty()){
			Row row =  dobj.getFirstRow("ADSAgentWorkstationAudit");
			// A successful run leaves both values as "No Error". A null IS_SUCCESS fails on
			// unboxing and is reported through the "Exception" branch.
			boolean status = (Boolean)(row.get("IS_SUCCESS"));
			if(!status){
			    error = (String)(row.get("STATUS_MESSAGE"));
			    // STATUS_MESSAGE holds a numeric code as text that picks the message. For example,
			    // "25" gives "Error : Install Service Failure", and any code not listed gives
			    // "Error: Unknown error".
			    if(error.equals("17"))
			    {
			    	errorMsg = "Error : Network not accessible or invalid credentials ; Configure a Domain Admin as the RecoveryManager Plus service log on account and retry";
			    }
			    else if(error.equals("18"))
			    {   
			        // With errorMsg null, org.json's put removes the key, so the result for code
			        // 18 carries only "error".
			        errorMsg = null;
			    }
			    else if(error.equals("19"))
			    {  
			        errorMsg = "Error : Execution failed";
			    }
			    else if(error.equals("21"))
			    {   
			        errorMsg = "Error : Time exceeded";
			    }
			    else if(error.equals("22"))
			    {   
			        errorMsg = "Error : Reboot required";
			    }
			    else if(error.equals("23"))
			    {   
			        errorMsg = "Error : Invalid Data";
			    }
			    else if(error.equals("24"))
			    {   
			        errorMsg = "Error : Invalid Parameter";
			    }
			    else if(error.equals("25"))
			    {
			        errorMsg = "Error : Install Service Failure";
			    }
			    else if(error.equals("26"))
			    {	
			        errorMsg = "Error : User Exit";
			    }
			    else if(error.equals("27"))
			    {	
			        errorMsg = "Error : Installation failure ; Check if .NET Framework 4 is installed in machine";
			    }
			    else if(error.equals("28"))
			    {	
			        errorMsg = "Error : Installation Suspended";
			    }
			    else if(error.equals("29"))
			    {	
			        errorMsg = "Error : Unknown Feature";
			    }
			    else if(error.equals("30"))
			    {	
			        errorMsg = "Error : Unknown Component";
			    }
			    else if(error.equals("31"))
			    {	
			        errorMsg = "Error : Unknown Property";
			    }
			    else if(error.equals("32"))
			    {	
			        errorMsg = "Error : Invalid Handle state";
			    }
			    else if(error.equals("33"))
			    {
			        errorMsg = "Error : Bad Configuration";
			    }
			    else if(error.equals("34"))
			    {   
			        errorMsg = "Error : Index Absent";
			    }
			    else if(error.equals("35"))
			    {	
			        errorMsg = "Error : Source Absent";
			    }
			    else if(error.equals("36"))
			    {	
			        errorMsg = "Error : Package Version";
			    }
			    else if(error.equals("37"))
			    {	
			        errorMsg = "Error : Product Uninstalled";
			    }
			    else if(error.equals("38"))
			    {	
			        errorMsg = "Error : Bad Query Syntax";
			    }
			    else if(error.equals("39"))
			    {	
			        errorMsg = "Error : Invalid Field";
			    }
			    else if(error.equals("40"))
			    {   
			        errorMsg = "Error : Already Running";
			    }
			    else if(error.equals("41"))
			    {	
			        errorMsg = "Error : Package Open Failed";
			    }
			    else if(error.equals("42"))
			    {	
			        errorMsg = "Error : Invalid Package";
			    }
			    else if(error.equals("43"))
			    {	
			        errorMsg = "Error : UI Failure";
			    }
			    else if(error.equals("44"))
			    {	
			        errorMsg = "Error : Log failure";
			    }
			    else if(error.equals("45"))
			    {	
			        errorMsg = "Error : Language unsupported";
			    }
			    else if(error.equals("46"))
			    {	
			        errorMsg = "Error : Transform Failure";
			    }
			    else if(error.equals("47"))
			    {	
			        errorMsg = "Error : Package rejected";
			    }
			    else if(error.equals("48"))
			    {	
			        errorMsg = "Error : Function not called";
			    }
			    else if(error.equals("49"))

			    {	
			        errorMsg = "Error : Function failed";
			    }
			    else if(error.equals("50"))
			    {	
			        errorMsg = "Error : Invalid Table";
			    }
			    else if(error.equals("51"))
			    {	
			        errorMsg = "Error : Datatype Mismatch";
			    }
			    else if(error.equals("52"))
			    {	
			        errorMsg = "Error : Unsupported type";
			    }
			    else if(error.equals("53"))
			    {	
			        errorMsg = "Error : Create failed";
			    }
			    else if(error.equals("54"))
			    {	
			        errorMsg = "Error : Temp unwritable";
			    }
			    else if(error.equals("55"))
			    {	
			        errorMsg = "Error : Platform unsupported";
			    }
			    else if(error.equals("56"))
			    {	
			        errorMsg = "Error : Not used";
			    }
			    else if(error.equals("57"))
			    {	
			        errorMsg = "Error : Patch package open failed";
			    }
			    else if(error.equals("58"))
			    {	
			        errorMsg = "Error : Patch package invalid";
			    }
			    else if(error.equals("59"))
			    {	
			        errorMsg = "Error : Patch package unsupported";
			    }
			    else if(error.equals("60"))
			    {	
			        errorMsg = "Error : Invalid command line";
			    }
			    else if(error.equals("61"))
			    {	
			        errorMsg = "Error : Remote disallowed";
			    }
			    else if(error.equals("62"))
			    {	
			        errorMsg = "Error : Reboot initiated";
			    }
			    else if(error.equals("63"))
			    {	
			        errorMsg = "Error : Patch target not found";
			    }
			    else{
			        errorMsg = "Error: Unknown error";
			    }
			}
		    }
		    else{
			// A machine with no audit rows gets these fixed values rather than an empty object.
			error = "No rows Found";
			errorMsg = "Error: Unknown error";
		    }

		    returnObject.put("error",error);
		    returnObject.put("errorMsg",errorMsg);
		}catch(Exception e){
		    e.printStackTrace();
		    try{
			// Any failure during the query or mapping replaces both fields with generic values, so
			// callers always get an object back.
			returnObject.put("error","Exception");
			returnObject.put("errorMsg","Error: Unknown error");
		    }catch(Exception ex){
			ex.printStackTrace();
		    }
		}
		return returnObject;
    }

    /**
     * Fixed probe host, test URLs and expected reply used by hasInternetConnection; the reply must
     * match the body exactly.
     */
    private static final String DNSSERVER_CHECK_URL = "dns.msftncsi.com";
    private static final String CONNECTION_CHECK_URL = "http://www.msftconnecttest.com/connecttest.txt";
    private static final String CONNECTION_CHECK_URL_V6 = "http://ipv6.msftconnecttest.com/connecttest.txt";
    private static final String CHECK_RESPONSE_TEXT = "Microsoft Connect Test";
    /**
     * Timeouts are in milliseconds and are applied to every connection opened by
     * getResponseFromURL.
     */
    private static final int CONNECTION_TIMEOUT = 5 * 1000; //5 sec
    private static final int READ_TIMEOUT = 2 * 1000; //2 sec
	
    /**
     * formatTimeUnit
     * 
     * @return
     */
    public static String formatTimeUnit(Long seconds) {
		// English unit words are the defaults. The bundle lookups overwrite them in order, so a
		// failure part way through leaves the earlier words localized and the later ones in
		// English.
		String hoursString = "hours";
		String hourString = "hour";
		String minutesString = "minutes";
		String minuteString = "minute";
		String secondsString = "seconds";
		String secondString = "second";
		try {
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
			hoursString = resBundle.handleGetObject("rmp.common.hours").toString();
			hourString = resBundle.handleGetObject("rmp.common.hour").toString();
			minutesString = resBundle.handleGetObject("rmp.common.minutes").toString();
			minuteString = resBundle.handleGetObject("rmp.common.minute").toString();
			secondsString = resBundle.handleGetObject("rmp.common.seconds").toString();
			secondString = resBundle.handleGetObject("rmp.common.second").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	TimeUnit tseconds = TimeUnit.SECONDS;
	long hrs, mins, secs;
	// Zero returns an empty string. A null argument throws on unboxing, and a negative value falls
	// through to the seconds branch, for example "-5 second".
	if (seconds == 0) {
	    return "";
	}    else if ((hrs = tseconds.toHours(seconds)) >= 1) {
	    String hours = (hrs + (hrs > 1 ? " " + hoursString + " " : " " + hourString + " "));
	    mins = tseconds.toMinutes(seconds) % 60;
	    return hours.concat(mins + (mins > 1 ? " " + minutesString : " " + minuteString));
	}   else if ((mins = tseconds.toMinutes(seconds)) >= 1) {
	    String minutes = (mins + (mins > 1 ? " " + minutesString + " " : " " + minuteString + " "));
	    secs = seconds % 60;
	    return minutes.concat(secs + (secs > 1 ? " " + secondsString : " " + secondString));
	}

	    return seconds + (seconds > 1 ? " " + secondsString : " " + secondString);
	}

    /**
     * formatSize
     * 
     * @param size
     * @return
     */
    public static String formatSize(Long size) {
	// Uses two fixed decimal places, for example "1.50 KB".
	return formatSize("0.00", size);
    }

    /**
     * formatSize
     * 
     * @param format
     * @param size
     * @return
     */
    public static String formatSize(String format, Long size) {
	// Locale.US symbols keep '.' as the decimal separator whatever the default locale is. Unit
	// steps are powers of 1024, computed in float.
	DecimalFormat formatter = new DecimalFormat(format, new DecimalFormatSymbols(Locale.US));
	float sizeKb = 1024.0f;
	float sizeMb = sizeKb * sizeKb;
	float sizeGb = sizeMb * sizeKb;
	float sizeTerra = sizeGb * sizeKb;
	// Bytes are shown only when the value in KB would print as zero. With "0.00", 5 bytes gives
	// 0.0049, which prints "0.00", so "5.00 B". 6 bytes gives 0.0059, which rounds to "0.01", so
	// 600 bytes shows as "0.59 KB".
	if (size < sizeKb && formatter.format(size / sizeKb).equals(formatter.format(0L))) {
	    return formatter.format(size) + " B";
	}
	else if (size < sizeMb) {
	    return formatter.format(size / sizeKb) + " KB";
	}
	else if (size < sizeGb) {
	    return formatter.format(size / sizeMb) + " MB";
	}
	else if (size < sizeTerra) {
	    return formatter.format(size / sizeGb) + " GB";
	}
	else {
	    return formatter.format(size / sizeTerra) + " TB";
	}
    }

    /**
     * formatSize
     * 
     * @param size
     * @return
     */
    public static Float formatSize(String size) {

	// Reverses formatSize for KB to TB suffixes, which are case-sensitive. parseFloat ignores the
	// space before the unit, so "1.5 MB" gives 1.5 × 1048576 = 1572864.
	size = size.trim();
	if (size.endsWith("KB")) {
	    return Float.parseFloat(size.substring(0, size.indexOf("KB"))) * 1024;
	}
	else if (size.endsWith("MB")) {
	    return Float.parseFloat(size.substring(0, size.indexOf("MB"))) * 1024 * 1024;
	}
	else if (size.endsWith("GB")) {
	    return Float.parseFloat(size.substring(0, size.indexOf("GB"))) * 1024 * 1024 * 1024;
	}
	else if (size.endsWith("TB")) {
	    return Float.parseFloat(size.substring(0, size.indexOf("TB"))) * 1024 * 1024 * 1024 * 1024;
	}
	else {
	    // A plain "B" suffix, a lower-case unit or a missing unit all give 0. Non-numeric text
	    // before a known unit throws NumberFormatException.
	    return 0f;
	}
    }

    /**
     * isGDPREnabled
     * 
     * @return
     */
    public static boolean isGDPREnabled() {

	boolean isEnabled = false;

	try {
	    SelectQuery query = new SelectQueryImpl(Table.getTable("SystemParams"));
	    // Boolean.valueOf is true only for "true" in any case. A missing row or a failed query
	    // gives false, which matches the value setGDPRStats stores as text.
	    query.setCriteria(new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_GDPR_ENABLED", QueryConstants.EQUAL));
	    query.addSelectColumn(new Column("SystemParams", "*"));
	    DataObject dObj = CommonUtil.getPersistence().get(query);
	    if (!dObj.isEmpty()) {
		Row row = dObj.getFirstRow("SystemParams");
		isEnabled = Boolean.valueOf(row.get("PARAM_VALUE").toString());
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	return isEnabled;
    }

    /**
     * isLdapSSLEnabled
     * 
     * @return
     */
    public static boolean isLdapSSLEnabled() {
	// Same lookup as isGDPREnabled, for the LDAP_SSL row; a missing row or any failure gives
	// false.
	boolean isEnabled = false;
	try {
	    SelectQuery query = new SelectQueryImpl(Table.getTable("SystemParams"));
	    query.setCriteria(new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "LDAP_SSL", QueryConstants.EQUAL));
	    query.addSelectColumn(new Column("SystemParams", "*"));
	    DataObject dObj = CommonUtil.getPersistence().get(query);
	    if (!dObj.isEmpty()) {
		Row row = dObj.getFirstRow("SystemParams");
		isEnabled = Boolean.valueOf(row.get("PARAM_VALUE").toString());
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	return isEnabled;
    }

    /**
     * Upsert of the IS_GDPR_ENABLED row: an existing row is updated through an UpdateQuery on
     * PARAM_NAME, otherwise a new row is added. The value is stored as "true" or "false" text.
     */
    public static void setGDPRStats(boolean isEnabled) {
	try {
	    Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_GDPR_ENABLED", QueryConstants.EQUAL);
	    DataObject dataObj = CommonUtil.getPersistence().get("SystemParams", criteria);

	    if (!dataObj.isEmpty()) {
		Criteria sysParamcriteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_GDPR_ENABLED", QueryConstants.EQUAL);
		UpdateQuery updateQuery = new UpdateQueryImpl("SystemParams");
		updateQuery.setCriteria(sysParamcriteria);
		updateQuery.setUpdateColumn("PARAM_VALUE", String.valueOf(isEnabled));
		CommonUtil.getPersistence().update(updateQuery);
	    }
	    else {
		DataObject dObj = new WritableDataObject();
		Row row = new Row("SystemParams");
		row.set("PARAM_NAME", "IS_GDPR_ENABLED");
		row.set("PARAM_VALUE", String.valueOf(isEnabled));
		dObj.addRow(row);
		CommonUtil.getPersistence().add(dObj);
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Same upsert as setGDPRStats, for the LDAP_SSL row that isLdapSSLEnabled reads.
     */
    public static void setLdapSSL(boolean isEnabled) {
	try {
	    Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "LDAP_SSL", QueryConstants.EQUAL);
	    DataObject dataObj = CommonUtil.getPersistence().get("SystemParams", criteria);

	    if (!dataObj.isEmpty()) {
		Criteria sysParamcriteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "LDAP_SSL", QueryConstants.EQUAL);
		UpdateQuery updateQuery = new UpdateQueryImpl("SystemParams");
		updateQuery.setCriteria(sysParamcriteria);
		updateQuery.setUpdateColumn("PARAM_VALUE", String.valueOf(isEnabled));
		CommonUtil.getPersistence().update(updateQuery);
	    }
	    else {
		DataObject dObj = new WritableDataObject();
		Row row = new Row("SystemParams");
		row.set("PARAM_NAME", "LDAP_SSL");
		row.set("PARAM_VALUE", String.valueOf(isEnabled));
		dObj.addRow(row);
		CommonUtil.getPersistence().add(dObj);
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public static void setDomainLdapSSL(boolean isEnabled) {
	try {
	    UpdateQuery query = new UpdateQueryImpl("ADSDomainConfiguration");
	    query.setUpdateColumn("IS_LDAP_SSL_ENABLED", isEnabled);
	    // A null criteria puts no filter on the update, so every ADSDomainConfiguration row gets
	    // the flag. It is stored as a boolean, not as text.
	    query.setCriteria(null);
	    CommonUtil.getPersistence().update(query);
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }
    /**
     * Copies the global LDAP_SSL setting onto every domain row. When that setting is absent,
     * isLdapSSLEnabled returns false and false is written everywhere.
     */
    public static void setAllDomainsSSL() {
	try {
		setDomainLdapSSL(isLdapSSLEnabled());
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * This method is used to check if the given port is available or not
     * @param portNum
     * @return boolean
     */
    public static boolean checkPortAvailability(int portNum){
    	// Negative ports are refused at once. A port above 65535 makes the ServerSocket
    	// constructor throw, which the catch turns into false.
    	if(portNum < 0){
    		return false;
    	}
	    	try{
	    		// Binding succeeds only if nothing else holds the port, and the socket is closed
	    		// right away, so the answer reflects only the moment of the check. Port 0 binds
	    		// any free port and so returns true.
	    		ServerSocket sock = new ServerSocket(portNum);
	    		sock.close();
	    		return true;
	    	}
	    	catch(Exception ex){
	    		return false;
	    	}		
    	}

    public static String decodeString(String value) {
    	try {
    		// Every % and + is escaped before decoding, so URLDecoder turns them back into
    		// themselves and other escape sequences stay literal. For example, "a+b%20c" comes
    		// back as "a+b%20c". Null input is caught and gives null.
    		return URLDecoder.decode(value.replaceAll("%", "%25").replaceAll("\\+", "%2B"), "UTF-8");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		return null;
    }
    
    /**
     * Each key has its own try, so a failure on one key does not stop the rest, and keys that are
     * absent are skipped.
     */
    public static void decodeJsonValues(JSONObject jsonObject, String... keys) {
        for (String key : keys) {
            try {
                if (jsonObject.has(key)) {
                    // The value is converted with toString before decoding, so a non-string value
                    // is replaced in place by its decoded string form.
                    jsonObject.put(key, URLDecoder.decode(jsonObject.get(key).toString().replaceAll("%", "%25").replaceAll("\\+", "%2B"),"UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void decodeJsonValues(JSONObject jsonObject, List<String> keys) {
        // Delegates to the varargs overload; an empty list changes nothing.
        decodeJsonValues(jsonObject, keys.toArray(new String[0]));
    }
    
    public static String getIPv4Address(String host) {
		String ipAddress = null;
		try {
		  // Despite the name, the result is the text of whichever address getByName returns, which
		  // may be IPv6. A literal IP is returned in normalized form, and failure gives null.
		  InetAddress address = InetAddress.getByName(host);
		  ipAddress = address.getHostAddress();
		} catch (Exception e) { 
			LogWriter.general.severe("Exception at getIPv4Address: "+e.getMessage());
			e.printStackTrace();
		}
		return ipAddress;
    }

	 /**
	  * This method is used to check the given host is pingable or not
	  * @param host String
	  * @return boolean true if the host is pingable - false otherwise
	  */
	 public static boolean isPingable(String host) {
		 try {
			 // Waits up to 1000 ms for a reply. An unknown host raises UnknownHostException, an
			 // IOException, so the first catch returns false.
			 InetAddress inet = InetAddress.getByName(host);
			 // The reachability result is returned, and false is returned when an exception is
			 // thrown.
			 return inet.isReachable(1000);
		 } catch (IOException e) {
			 LogWriter.bmr.severe("IOException thrown when accessing host...");
			 e.printStackTrace();
			 return false;
		 } catch (Exception e) {
			 LogWriter.bmr.severe("Exception in reaching host..."); 	   
			 e.printStackTrace();
			 return false;
		 } 
	 }
	 
	 /**
	  * Method to check if a request is from a remote client or client in the same serverside
	  * 
	  * @param request
	  * @return
	  */
	 public static boolean isRemoteRequest(HttpServletRequest request) {
		 
		 try {
			 // With no remote address available, the request is treated as remote.
			 String ipAddress = request.getRemoteAddr();
			 if(ipAddress == null) {
				 return true;
			 }
			 
			 LogWriter.general.info("Received IP of the Client = "+DataMaskUtil.maskData(ipAddress, DataMaskUtil.MaskObjectTypes.IP.ordinal()));
			 
			 // Only these two loopback spellings are matched directly. Other forms, such as "::1",
			 // reach the comparison against the server's own addresses below.
			 if(ipAddress.equals("127.0.0.1") || ipAddress.equals("0:0:0:0:0:0:0:1")){
				 return false;
			 }else{
				 // The server's addresses are found by resolving its own host name and are split
				 // by family for the comparison.
				 InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName()); //Gets the IpAddresses of the server
				 List <String> ipv4Addresses = new ArrayList<String>();
				 List <String> ipv6Addresses = new ArrayList<String>();
				 for (InetAddress address : addresses) {
					 if (address instanceof Inet6Address) {
						 ipv6Addresses.add(address.getHostAddress());
					 }
					 if (address instanceof Inet4Address) {
						 ipv4Addresses.add(address.getHostAddress());
					 }
				 }
				 InetAddressValidator validator = InetAddressValidator.getInstance();
				 // The first test also requires the client address to pass the format validator
				 // for its family. The second test drops that check, so any exact text match with
				 // a server address counts as local.
				 if((validator.isValidInet4Address(ipAddress) && ipv4Addresses.contains(ipAddress)) || (validator.isValidInet6Address(ipAddress) && ipv6Addresses.contains(ipAddress))){ 
					 //Checks if the remote ip address equals any of the ServerSide Local Ip addresses
					 return false;
				 }
				 else if(ipv4Addresses.contains(ipAddress) || ipv6Addresses.contains(ipAddress)){
					 //Checks if the remote ip address equals any of the ServerSide network Ip addresses of server
					 return false;
				 }
			 }
			 
		 }catch(Exception ex) {
			 // Any lookup failure is logged, and the method falls through to true, treating the
			 // client as remote.
			 LogWriter.general.severe(LogWriter.getStackTrace(ex));
		 }
		 
		 return true;
	 }
	 
	 public static boolean is32BitProcess() { 
	    	try {
	    		if(is32Bit==null){
	    			// A missing property makes getBuildProperty return null, so equals throws and
	    			// the catch returns true. is32Bit then stays null, and the next call tries
	    			// again.
	    			is32Bit =  getBuildProperty("product.processor_architecture").equals("32");
	    		}
	    		return is32Bit;
	    	} catch (Exception e) {
	    		return true;
	    	}
	 }

    /**
     * @return weekDay
     */
    public static String getWeekDay(int weekNo) {

	String returnString = null;
	try {
	    // Numbering runs 1 = Sunday to 7 = Saturday, with English names. Any other number leaves
	    // null.
	    switch (weekNo) {

	    case 1:
		returnString = "Sunday";
		break;

	    case 2:
		returnString = "Monday";
		break;

	    case 3:
		returnString = "Tuesday";
		break;

	    case 4:
		returnString = "Wednesday";
		break;

	    case 5:
		returnString = "Thursday";
		break;

	    case 6:
		returnString = "Friday";
		break;

	    case 7:
		returnString = "Saturday";
		break;
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	return returnString;
    }
    
    /**
	 * Method to create a directory for the given path if it is not present.
	 * Missing parent directories are created recursively.
	 * 
	 * @param file
	 * @return null on success, otherwise the i18n key of the error
	 */
	public static String createDirectory(File file) {
		// Relative paths and null are refused. An existing path counts as success even when it is
		// a regular file.
		if(file == null || !file.isAbsolute()) {
			return "rmp.common.error.invalid_directory";
		} else if(!file.exists()) {
			if(file.mkdir()) {
				return null;
			} else {
	            // When mkdir fails, the parent is created first by recursion and then mkdir is
	            // retried. For example, /a/b/c with only /a present recurses to create /a/b, then
	            // creates c. A root with no parent returns the invalid_directory key from the
	            // recursion.
	            String errorMessage = createDirectory(file.getParentFile());
	            if(errorMessage == null) {
	                if(file.mkdir() && file.exists()) {
	                	return null;
	                } else if(file.getParentFile().exists() && !checkPermissions(file.getParentFile())) {
	                    return "rmp.common.error.permission_denied_to_create_directory";
	                } else if(file.getName().matches("^.*[\\/?%*:|\"<>]+.*$")) {
	                	return "rmp.common.error.folder_name_cannot_contain_special_chars";
	                } 
	                return "rmp.common.error.could_not_create_directory";
	            } else {
	            	return errorMessage;
	            }
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Tests write permissions for the given directory
	 * by creating and deleting a temporary file in it.
	 * 
	 * @param directory
	 * @return
	 */
	public synchronized static boolean checkPermissions(File directory) {
		try {
			// The probe file name is "text" plus the current milliseconds plus ".txt". The method
			// is static synchronized, so calls from different threads cannot overlap.
			File testFile = new File(directory.getPath() + File.separator + "text" + new Date().getTime() + ".txt");
			if(testFile.exists()) {
		        if(!testFile.delete()) {
		            return false;
		        }
			}
			// Write access counts only when the probe file can be both created and deleted.
			// createNewFile returns false if the file already exists, and any exception gives
			// false.
			return (testFile.createNewFile() && testFile.delete());
		} catch(Exception e) {			
		}
		return false;
	}
    
    /**
	 * @param loginId
	 * @param domainName
	 * @return boolean
	 */
	public static Boolean checkForAdminImpersonation(Long loginId, String domainName) {
		
		LogWriter.general.info("API Called checkForAdminImpersonation() with login id:"+loginId+" and domainName:"+domainName);
		Boolean returnResult = false;
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
			query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "*"));
			
			// A role row matches this login when its domain is either "All Domains" or the given
			// domain. No sort is set, so when both kinds exist the query does not fix which one is
			// read first.
			Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			Criteria domainCriteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), "All Domains", QueryConstants.EQUAL);
			domainCriteria = domainCriteria.or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			criteria = criteria.and(domainCriteria);
			
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADMPUsersRoleMapping");
				// USER_CREDENTIAL is parsed as text, so only "true" in any case gives true. No
				// matching row or any failure gives false.
				returnResult =  Boolean.parseBoolean( row.get("USER_CREDENTIAL").toString() );
			}
			
		} catch (Exception e) {
			LogWriter.general.info("Exception in checkForAdminImpersonation()");
			e.printStackTrace();
		}
		return returnResult;
	}	
	
	public static long getLoginIdFromSession(final HttpSession session) {
		try {
			if (isRMPIntegratedToADMP()) {
				// The session attribute used depends on integration mode. A missing attribute
				// fails on unboxing, is caught, and 0 is returned, so 0 means no login ID was
				// found.
				return (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			} else {
				return (Long) session.getAttribute("LOGIN_ID");
			}
		} catch (Exception e) {
			LogWriter.general.info("Exception in getLoginIdFromSession()");
			e.printStackTrace();
		}
		return 0;
	}
    public static void checkForDataMigration() { 
    	try {
    		LogWriter.general.info("Waiting for data migration to complete");
    		// Blocks the calling thread, polling every 5 seconds with no time limit, until
    		// migration is reported finished.
    		while (PatchManager.getDataMigrationStatus()) {
    			try {
    				Thread.sleep(5000); //Sleep for 5000 milliseconds (5seconds)
    			} catch (final InterruptedException e) {
    				// Thread.sleep clears the interrupt flag, and the loop goes on, so an
    				// interrupt does not end the wait.
    				LogWriter.general.log(Level.SEVERE, "Thread interrupted: Waiting for data migration to complete,  exception{0}", e);
    			}
    		}
    	} catch (Exception e) {
    		LogWriter.general.info(String.format("GeneralUtil.checkForDataMigration %s", e));
    	}
	}
    
    // To get the ADMP Session Login Password from DB
    public static String getPasswordFromDB(final long loginId) {
		// Reads the stored session password for the login. Any failure is logged at info level on
		// the recovery logger, and null is returned.
		String password = null;
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADMPUSERSPERSONAL"));
			query.addSelectColumn(Column.getColumn("ADMPUSERSPERSONAL", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("ADMPUSERSPERSONAL", "ADMP_SESSION_LOGIN_PWD"));
			Criteria criteria = new Criteria(Column.getColumn("ADMPUSERSPERSONAL", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (dataObject != null) {
				password = dataObject.getFirstRow("ADMPUSERSPERSONAL").get("ADMP_SESSION_LOGIN_PWD").toString();
			}
		} catch (final Exception e) {
			LogWriter.recovery.info("Restore.getPasswordFromDB " + e);
		}
		
		return password;
	}
    
    public static void checkForDataMigration(final int operationId, final long oldVersion) { 
    	try {
    		LogWriter.general.info("Waiting for data migration to complete "+operationId + " " + oldVersion);
    		// Keeps waiting only while all three hold: migration is running, the version being
    		// migrated from is below oldVersion, and this operation is not at Finish. For example,
    		// an install migrated from a version at or above oldVersion returns at once.
    		while (PatchManager.getDataMigrationStatus() && PatchManager.oldVersion < oldVersion && PatchManager.checkIfToDoOperation(new Long(operationId)) != MigrationConstants.Finish.id) {
    			try {
    				Thread.sleep(5000); //Sleep for 5000 milliseconds (5seconds)
    			} catch (final InterruptedException e) {
    				LogWriter.general.log(Level.SEVERE, "Thread interrupted: Waiting for data migration to complete,  exception{0}", e);
    			}
    		}
    	} catch (Exception e) {
    		LogWriter.general.info(String.format("GeneralUtil.checkForDataMigration1 %s", e));
    	}
	}
    
    /**
	 * To get the response from the given URL
	 */
	public static String getResponseFromURL(String urlString) {
		final StringBuilder sbuilder = new StringBuilder();		 
		URLConnection connection = null;
		InputStreamReader reader = null;
		try {
			URL url = new URL(urlString);
			connection = url.openConnection();
			if(connection != null) {
				// Connect and read timeouts are set before the stream is opened; without them a
				// silent host could block this call indefinitely.
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
			}

			if (connection != null && connection.getInputStream() != null) {
				reader = new InputStreamReader(connection.getInputStream());
				BufferedReader bufferedReader = new BufferedReader(reader);
				if (bufferedReader != null) {
					int character;
					// Reads one character at a time using the platform default charset. An empty
					// body gives "".
					while ((character = bufferedReader.read()) != -1) {
						sbuilder.append((char) character);
					}
					bufferedReader.close();
				}
				reader.close();
			}
		} catch (Exception e) {
			// Every failure is rethrown unchecked with only its message text and no cause
			// attached, so callers must catch RuntimeException.
			throw new RuntimeException("Exception while calling URL "+e.toString());
		}

		return sbuilder.toString();
	}
	
	/**
	 * To check if internet connection is available
	 * @return
	 */
	public static boolean hasInternetConnection() {
		// The expected probe addresses come from the default-locale resource bundle, not from
		// constants in this class.
		RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(com.calvodex.ads.fw.common.i18n.I18NUtil.getDefaultLocale());
		try {
			// First probe: the DNS name must resolve to an address equal to the bundle's IPv4 or
			// IPv6 value. A failure is logged and the HTTP probes follow.
			InetAddress[] addresses = InetAddress.getAllByName(DNSSERVER_CHECK_URL);
			for(InetAddress address : addresses){
				if(address instanceof Inet4Address && (address.getHostAddress().equals(resBundle.getString("rmp.common.active_dns_probe_content")))){
					return true;
				} else if(address instanceof Inet6Address && (address.getHostAddress().equals(resBundle.getString("rmp.common.active_dns_probe_contentv6")))){
					return true;
				}
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in GeneralUtil.hasInternetConnection : "+LogWriter.getStackTrace(e));
		}
		
		try {
			// Second probe over IPv4. A thrown error is ignored, so the IPv6 probe still runs.
			String output = getResponseFromURL(CONNECTION_CHECK_URL);		    	
			if(output.equals(CHECK_RESPONSE_TEXT)){
				return true;
			} 
		} catch (Exception e) {
		}
		try {
			// Last probe over IPv6; only here does an exception end the check with false.
			String output = getResponseFromURL(CONNECTION_CHECK_URL_V6);		    	
			if(output.equals(CHECK_RESPONSE_TEXT)){
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public static String getClassName(Class classInstance) {
		// Returns the text after the last dot of the binary name. For example, a nested class
		// gives "Outer$Inner", and a class in the default package gives its whole name.
		return classInstance.getName().split("\\.")[classInstance.getName().split("\\.").length - 1];
	}

    /**
     * Fetches value for the key from SystemParams table.
     * 
     * @param key
     * @return
     */
    public static String getSystemParamsValue(String key){
		try{
		    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SystemParams"));
		    selectQuery.addSelectColumn(Column.getColumn("SystemParams", "*"));
		    Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), key, QueryConstants.EQUAL);
		    selectQuery.setCriteria(criteria);
		    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		    // A missing key, a stored null and a failed query all return null and cannot be told
		    // apart.
		    if(dataObject.isEmpty()){
		    	return null;
		    }
		    return (String) dataObject.getFirstRow("SystemParams").get("PARAM_VALUE");
		} catch(Exception e) {
		    LogWriter.general.severe("Exception in GeneralUtil.getSystemParamsValue: "+LogWriter.getStackTrace(e));
		}
		return null;
     }
    
    /**
     * Deletes record for the key from SystemParams table.
     * 
     * @param key
     */
    public static void deleteSystemParamsValue(String key){
	    LogWriter.general.info("deleteSystemParamsValue - "+key);
		try{    	   
			// Deletes every row with this PARAM_NAME; a missing key is a no-op.
			DeleteQuery deleteQuery = new DeleteQueryImpl("SystemParams");
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), key, QueryConstants.EQUAL);
			deleteQuery.setCriteria(criteria);			
			CommonUtil.getPersistence().delete(deleteQuery);	         
		} catch(Exception e) {
			LogWriter.general.severe("Exception in GeneralUtil.deleteSystemParamsValue: "+LogWriter.getStackTrace(e));
		}
	}
    /**
     * Inserts (key, value) record if key is not present in the table.
     * Otherwise updates new value of the key if key is already there in the table.
     * 
     * @param key
     * @param value
     */
	public static void setSystemParamsValue(String key, Object value) {
		LogWriter.general.info("setSystemParamsValue - ("+key+", "+value+")");
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SystemParams"));
			selectQuery.addSelectColumn(Column.getColumn("SystemParams", "*"));
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), key, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// Only the first matching row is changed. The value is stored through toString, and a
			// null value stores null.
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("SystemParams");
				row.set("PARAM_VALUE", (value == null) ? null : value.toString());
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			} else {
				// For a new key, a fresh DataObject from the persistence layer carries the
				// inserted row.
				dataObject = CommonUtil.getPersistence().constructDataObject();
				Row row = new Row("SystemParams");
				row.set("PARAM_NAME", key);
				row.set("PARAM_VALUE", (value == null) ? null : value.toString());
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in GeneralUtil.setSystemParamsValue: "+LogWriter.getStackTrace(e));
		}
	}
	
	 /**
	  * To Test whether the Destination Path entered by User is correct or not.
	  * @param destinationPath
	  * @return boolean
	  */
	 public static boolean testFilePath(String destinationPath){
	 	 // A path must start with a drive letter and colon or with a backslash, then have one or
	 	 // more "\name" parts made of letters, digits, underscore, hyphen, whitespace or dots.
	 	 // "C:\Backups\daily" and "\\server\share" match. "C:\", "D:/data" and "C:\dir(1)" do not.
	 	 // [\w] also lets a digit or underscore stand as the drive.
	 	 Pattern pattern = Pattern.compile("^(?:[\\w]\\:|\\\\)(\\\\[A-Za-z_\\-\\s0-9\\.]+)+\\.*$");
	 	 Matcher matcher = pattern.matcher(destinationPath);
	 	 return matcher.matches();
	 }

	public static String getEscapedValue(String fieldValue) {
		// Backticks are doubled first so the backticks inserted for later characters are not
		// doubled again. For example, a"b becomes a`"b and `x becomes ``x. Null input throws.
		return fieldValue.replace("`", "``").replace("\"", "`\"").replace("$", "`$").replace("&", "`&").replace("'", "`'")
				.replace(";", "`;").replace("#", "`#").replace("|", "`|").replace("{", "`{").replace("}", "`}")
				.replace("(", "`(").replace(")", "`)").replace("\u201c", "`\u201c")
				.replace("\u201d", "`\u201d").replace("\u201e", "`\u201e");
	}
	
	public static String firstInstalledVersion() {
		String firstBuildNumber = "";
		try {
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable("RMPDataMigrationInfo"));
			// Same query as displayDeprecatedTabs but filtered by
			// MigrationConstants.DataMigration.value; the ascending sort makes the first row the
			// earliest version migrated from.
			selQuery.setCriteria(new Criteria(Column.getColumn("RMPDataMigrationInfo", "OPERATION_TYPE"), MigrationConstants.DataMigration.value, QueryConstants.EQUAL));
			selQuery.addSortColumn(new SortColumn(new Column("RMPDataMigrationInfo", "PREVIOUS_VERSION"), true));
			selQuery.addSelectColumn(new Column("RMPDataMigrationInfo", "*"));
			DataObject dObj = CommonUtil.getPersistence().get(selQuery);
			if(!dObj.isEmpty()){
			    	Row row = dObj.getFirstRow("RMPDataMigrationInfo");
			    	firstBuildNumber = row.get("PREVIOUS_VERSION").toString();
			    }else{
			    	// With no history, the current build is used, and null is returned if
			    	// product.conf lacks it. A failed query leaves the initial empty string.
			    	firstBuildNumber = getBuildProperty("product.build_number");
			    }
		} catch (Exception ex) {
			LogWriter.general.severe("Exception in GeneralUtil.firstInstalledVersion: "+LogWriter.getStackTrace(ex));
		}
		return firstBuildNumber;
	}

	public static long getFolderSize(File folder) {

		// A missing path counts as 0 bytes, and a plain file returns its own length.
		if (!folder.exists()) {
			return 0;
		}

		if (folder.isFile()) {
			return folder.length();
		}
		
		long size = 0;

		// listFiles returns null for an unreadable directory, which then adds 0. Subfolders are
		// summed by recursion.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				size = size + getFolderSize(file);
			}
		}
		return size;
	}

	public static boolean systemParamHasKey(String key){
		try{
		    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SystemParams"));
		    selectQuery.addSelectColumn(Column.getColumn("SystemParams", "*"));
		    Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), key, QueryConstants.EQUAL);
		    selectQuery.setCriteria(criteria);
		    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		    // True when at least one row has this key; a failed query gives false, the same answer
		    // as a missing key.
		    return !dataObject.isEmpty();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
