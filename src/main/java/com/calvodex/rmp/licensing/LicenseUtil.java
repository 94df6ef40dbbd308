package com.calvodex.rmp.licensing;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.azure.settings.BackupSettingsUtil;
import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.common.AppData;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.LoginAction;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.constants.UserNotification;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.domaincontroller.DCBackupConfiguration;
import com.calvodex.rmp.domaincontroller.DCUtil;
import com.calvodex.rmp.gsuite.licensemanager.GLicenseManagerServer;
import com.calvodex.rmp.metracker.MeTrackFormName;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.export.O365ExportServer;
import com.calvodex.rmp.server.memory.MemoryConfig;
import com.calvodex.rmp.settings.ConfigureBackupSettings;
import com.calvodex.rmp.settings.DomainSettingsAction;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.sites.SPLicenseManagerServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.virtual.configuration.LicenseHandler;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;
import com.calvodex.rmp.workdrive.licensemanager.WDLicenseManagerServer;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Struts picks getDetails, register or upgradeLicense by the request's dispatch parameter. Each of
 * them writes straight to the response or redirects, then returns a null ActionForward, so no
 * forward is ever used. The remaining public methods are static and are called without an
 * instance.
 */
public class LicenseUtil extends DispatchAction {
  	/**
  	 * Cached Wield instance, filled lazily only by the no-argument getDaysToExpire; every other
  	 * place that needs Wield calls Wield.getInstance() afresh.
  	 */
  	private static Wield wield = null;
  	/**
  	 * Keys of the JSON returned by LicenseManager.getComponentDetails(). Each value there is
  	 * itself a JSON string whose properties, such as NumberOfObjects or NumberOfHosts, hold either
  	 * a count or the word unlimited.
  	 */
  	public static final String ADOBJECTS_COMPONENT = "Objects";
	public static final String VSPHEREHOSTS_COMPONENT = "VSPHEREHOSTS";
	public static final String WINDOWSSERVERS_COMPONENT = "WINDOWSSERVERS";
	public static final String OFFICE365_MAILBOXES_COMPONENT = "MAILBOXES";
	public static final String SHAREPOINT_COMPONENT = "SHAREPOINT";
	public static final String ONEDRIVE_COMPONENT = "ONEDRIVE";
	public static final String EXPORT_TO_PST_COMPONENT = "EXPORTTOPST";
	public static final String ADMP_RMP_DOMAINS_COMPONENT = "Domains";
 	public static final String AZURE_COMPONENT = "AZURE";
 	public static final String GSUITE_USERS_COMPONENT = "GOOGLEWORKSPACE";
 	public static final String ZOHO_USERS_COMPONENT = "ZOHOWORKDRIVE";
 	
 	/**
 	 * Product name from the Wield license object; the product switches in this class match on this
 	 * string.
 	 */
 	public static String getProductName(){
 		Wield licenseObj = Wield.getInstance();
 		return licenseObj.getProductName();
 	}
 	
 	/**
 	 * Returns true only when the product name is one of the four names in the second group and the
 	 * row's MENU_NAME is one of the three listed menus. Those cases fall through to the final
 	 * return false when the menu does not match, and any other product name also gets false. For
 	 * example, MENU_NAME EXCHANGE_EXPORT under one of those four names gives true.
 	 */
 	public static boolean isTabExclusionNeeded(Row row)
	{
		switch(getProductName())
		{
		case "ADManager Plus":
			return false;
		case "CalvoDex Office365 Manager Plus":
		case "Office365 Manager Plus":
		case "O365 Manager Plus":
		case "O365 Management":
			if(row.get("MENU_NAME").equals("EXCHANGE_PST_EXPORT") 
					|| row.get("MENU_NAME").equals("EXCHANGE_LICENSE_MANAGEMENT")
					|| row.get("MENU_NAME").equals("EXCHANGE_EXPORT"))
			{
				return true;
			}	
		}
		
		return false;
	}
    
 	/**
 	 * Answers the license page with a JSON object: LicenseManager's details plus a numeric edition
 	 * code, the days left, the product name and the architecture, then extra fields that depend on
 	 * which product name is licensed. As a side effect it overwrites
 	 * ProductSubscriptionInfo.subscriptionType, which later notification and limit checks read.
 	 */
 	public ActionForward getDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
        	// The encoding is set before getWriter is called at the end, as the servlet API
        	// requires for it to apply to the writer.
        	response.setCharacterEncoding("UTF8");
            Wield licenseObj = Wield.getInstance();
            String productName = licenseObj.getProductName();
        	
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            ProductSubscriptionInfo.subscriptionType = getSubscriptionType(licenseDetails);
            // getDaysToExpire may already rewrite DAYS_TO_EXPIRE in this same object for an
            // extended trial, and this put then replaces it with the returned value. For example,
            // a stored 10 becomes 25 inside that call, the call returns 26, and 26 is what the
            // client receives.
            licenseDetails.put("DAYS_TO_EXPIRE", getDaysToExpire(licenseDetails));
            // Maps the edition ordinal to a numeric code: Free 0, Trial 1, Standard 2,
            // ExtendedTrial 3. An unknown type of -1 leaves LICENSE_TYPE_CODE as LicenseManager
            // gave it. After this the code is no longer the letter that getSubscriptionType reads,
            // so this object must not be passed back to it.
            if(ProductSubscriptionInfo.subscriptionType == EditionType.Free.ordinal()){
            	licenseDetails.put("LICENSE_TYPE_CODE", "0");
            } else if(ProductSubscriptionInfo.subscriptionType == EditionType.Trial.ordinal()){
            	licenseDetails.put("LICENSE_TYPE_CODE", "1");
            } else if(ProductSubscriptionInfo.subscriptionType == EditionType.ExtendedTrial.ordinal()){
            	licenseDetails.put("LICENSE_TYPE_CODE", "3");
            } else if(ProductSubscriptionInfo.subscriptionType == EditionType.Standard.ordinal()){
            	licenseDetails.put("LICENSE_TYPE_CODE", "2");
            }
            licenseDetails.put("PRODUCT_NAME", productName);
            // PRODUCT_ARCH is the letter x followed by the architecture that MemoryConfig reads
            // from the conf folder under the server.home system property.
            licenseDetails.put("PRODUCT_ARCH", "x"+ (MemoryConfig.getBuildProcessorArchitecture(System.getProperty("server.home")+File.separator+"conf")));
            
            JSONObject componentDetails = LicenseManager.getComponentDetails();
            
            // Only the three product-name groups below add fields; any other name sends the common
            // fields alone.
            switch(productName){
            case "ADManager Plus":
            case "CalvoDex ADManager Plus":
            case "AdventNet CalvoDex ADManager Plus":
            	 // The Domains component value is parsed as JSON, and its NumberOfDomains text
            	 // becomes the integer ADMP_ADDON_TENANTS.
            	 JSONObject admpAddonComponentDetails = componentDetails.has(ADMP_RMP_DOMAINS_COMPONENT) ? new JSONObject(componentDetails.getString(ADMP_RMP_DOMAINS_COMPONENT)) : null;
            	 String numOfDomainsString = admpAddonComponentDetails != null ? admpAddonComponentDetails.getString("NumberOfDomains") : null;
            	 licenseDetails.put("ADMP_ADDON_TENANTS",Integer.parseInt(numOfDomainsString));
                 break;
            	 	
             case "CalvoDex Office365 Manager Plus":
            	 // OMP_ADDON_TENANTS comes from the O365BackupAddon component's NumberOfTenants.
            	 // CURRENT_TENANTS is the count of enabled account configurations from
            	 // getCurrentOMPAddonUsage.
            	 JSONObject ompAddonComponentDetails = componentDetails.has("O365BackupAddon") ? new JSONObject(componentDetails.getString("O365BackupAddon")) : null;
            	 String numOfTenantsString = ompAddonComponentDetails != null ? ompAddonComponentDetails.getString("NumberOfTenants") : null;
            	 licenseDetails.put("OMP_ADDON_TENANTS",Integer.parseInt(numOfTenantsString));
            	 licenseDetails.put("CURRENT_TENANTS", getCurrentOMPAddonUsage());
                 break;
             case "RecoveryManager Plus" :
             case "CalvoDex RecoveryManager Plus" :
	             // To handle Export To PST license : When Manage Exchange License is apply, the free export limit is modified into other license. 
	             // Ex : When apply 50 mailbox license, this size is added with existing limit(50). Else size is replaced by latest(From export to pst license) 
            	JSONObject backupComponentDetails = componentDetails.has("MAILBOXES") ? new JSONObject(componentDetails.getString("MAILBOXES")) : null;
            	// The export limit starts as the mailbox component's count, skipped when that
            	// component is absent or unlimited. The PST_EXPORT_LICENSED_COUNT system parameter
            	// is then added, taken as 0 when unset. With MAILBOXES 50 and a stored 20 the
            	// limit is 70.
            	String backupComponentLicensesCountStr = (backupComponentDetails != null) ? backupComponentDetails.getString("NumberOfMailboxes") : null;
            	int finalExportLicenseCount = 0;
             	String exportLicenseCount = GeneralUtil.getSystemParamsValue("PST_EXPORT_LICENSED_COUNT") != null? GeneralUtil.getSystemParamsValue("PST_EXPORT_LICENSED_COUNT") : "0";
             	if(backupComponentLicensesCountStr != null && !backupComponentLicensesCountStr.equalsIgnoreCase("unlimited")) {
             		finalExportLicenseCount += Integer.parseInt(backupComponentLicensesCountStr);
             	}
             	finalExportLicenseCount += Integer.parseInt(exportLicenseCount);
             	// A free edition with nothing stored replaces the sum with the EXPORTTOPST
             	// component's NumberOfExports, or 0 without that component. So a free edition with
             	// MAILBOXES 50 and no stored count ignores the 50. Any other case that is not
             	// Standard and whose sum is 0 or less, such as a trial with neither value, gets
             	// 10.
             	if (ProductSubscriptionInfo.subscriptionType == EditionType.Free.ordinal() && Integer.parseInt(exportLicenseCount) <= 0) {
             	    JSONObject exportComponentDetails = componentDetails.has(EXPORT_TO_PST_COMPONENT)? new JSONObject(componentDetails.getString(EXPORT_TO_PST_COMPONENT)) : null;
             	    finalExportLicenseCount = exportComponentDetails != null ? Integer.parseInt(exportComponentDetails.getString("NumberOfExports")) : 0; 
             	} else if (ProductSubscriptionInfo.subscriptionType != EditionType.Standard.ordinal() && finalExportLicenseCount <= 0) {
             	    finalExportLicenseCount = 10;
             	}
             	// The derived limit replaces the EXPORTTOPST entry as a JSON string under the same
             	// NumberOfExports key the license uses. The page therefore reads this limit
             	// through COMPONENT_DETAILS in the same way as any other component.
             	componentDetails.put("EXPORTTOPST", new JSONObject().put("NumberOfExports", Integer.toString(finalExportLicenseCount)).toString());
             	//Set the current usage
             	licenseDetails.put("CURRENT_TRACKING", Integer.toString(getEnableUserCount()));
             	// COMPONENT_DETAILS is replaced with the altered component map only for this
             	// product group. Each CURRENT_ usage field below comes from a getter that reports
             	// 0, or the count reached so far, when its source fails, so a failing count shows
             	// as low usage rather than as an error.
             	licenseDetails.put("COMPONENT_DETAILS", componentDetails);
           		licenseDetails.put("CURRENT_HOSTS",getVMHostUsage(false));
                licenseDetails.put("CURRENT_SERVERS",getWindowsServersUsage(false));
                licenseDetails.put("CURRENT_MAILBOXES",getMailboxesUsage());
                licenseDetails.put("CURRENT_SP_SITES", getSitesUsage(SPConstants.SiteType.SharePoint));
                licenseDetails.put("CURRENT_OD_SITES",getSitesUsage(SPConstants.SiteType.OneDrive));
                licenseDetails.put("CURRENT_EXPORTTOPST",getExportToPstUsage());
                licenseDetails.put("CURRENT_OBJECTS", getAzureObjectsUsage());
                licenseDetails.put("CURRENT_GOOGLE_USERS", getGoogleUsersUsage());
                licenseDetails.put("CURRENT_ZOHO_USERS", getZohoWorkDriveUsersUsage());
             }
            // Any exception is only printed, so nothing is written and the client receives an
            // empty body; the method returns null on every path.
            response.getWriter().print(RMPCommonUtil.getResponseStream(licenseDetails));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    
    /**
     * Days left on the license. When isRMPIntegratedToADMP() is true, the value is Wield's
     * evaluation days, or 1 when its evaluation expiry date reads never, with no +1 added.
     * Otherwise the method defers to the JSON overload, using fresh details from LicenseManager.
     */
    public static int getDaysToExpire() 
    {
    	if (GeneralUtil.isRMPIntegratedToADMP ()) {
    		
    		if(wield==null)
            	wield = Wield.getInstance();
    		
    		String productExpiryDate = wield.getEvaluationExpiryDate();
    		Long expiryDate = 0L;
    		if (productExpiryDate.equalsIgnoreCase("never")) {
    			expiryDate = 1L;
    		} else {
    			expiryDate =  wield.getEvaluationDays();
    		}
    		return expiryDate.intValue();
    	}
        return getDaysToExpire(LicenseManager.getLicenseDetails());
    }
    
    /**
     * Computes days left from a details object and mutates that object, because for an extended
     * trial DAYS_TO_EXPIRE is rewritten first. The result is DAYS_TO_EXPIRE + 1, or 1 when
     * EXPIRY_DATE reads never, and 0 when anything throws, such as a missing DAYS_TO_EXPIRE. It
     * also resets ProductSubscriptionInfo.subscriptionType.
     */
    public static int getDaysToExpire(JSONObject licenseDetails) 
    {
        int daysToExpire = 0;
        try 
        {
            ProductSubscriptionInfo.subscriptionType = getSubscriptionType(licenseDetails);
            // An extended trial gets 15 more days on top of the license's own DAYS_TO_EXPIRE; for
            // example 10 becomes 25, and the method returns 26.
            if(ProductSubscriptionInfo.subscriptionType == EditionType.ExtendedTrial.ordinal()){
            	if(licenseDetails.has("DAYS_TO_EXPIRE"))
            	{
            		licenseDetails.put("DAYS_TO_EXPIRE",licenseDetails.getInt("DAYS_TO_EXPIRE") + 15);
            	}
            	else
            	{
            		// Without a stored value, the days are derived from the install and
            		// registration dates held in ProductSubscriptionInfo, in whole days by integer
            		// division of milliseconds. Installed 35 days ago gives 45 - 35 = 10.
            		// Installed 20 days ago and registered 3 days ago gives 15 - 3 = 12. Exactly
            		// 30 or 45 days since install fall to the registration branch.
            		Date today = new Date();
            		int daysSinceInstalled = (int)((today.getTime() - ProductSubscriptionInfo.installedDate.getTime())/86400000);
            		int daysSinceRegistered = (int)((today.getTime() - ProductSubscriptionInfo.registeredDate.getTime())/86400000);
            		if(daysSinceInstalled > 30 && daysSinceInstalled < 45){
            			licenseDetails.put("DAYS_TO_EXPIRE", 45 - daysSinceInstalled);
            		}else{
            			licenseDetails.put("DAYS_TO_EXPIRE", 15 - daysSinceRegistered);
            		}
            	}
            }
            // A license that never expires yields 1, so the result stays positive whatever
            // DAYS_TO_EXPIRE holds.
            if(licenseDetails.has("EXPIRY_DATE") && licenseDetails.get("EXPIRY_DATE").toString().equalsIgnoreCase("never")){
            	daysToExpire = 1;
            } else {
            	daysToExpire = licenseDetails.getInt("DAYS_TO_EXPIRE") + 1;
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return daysToExpire;
    }
    
    /**
     * Marks the product registered. It sets the in-memory flag first, then changes the stored
     * IS_REGISTERED value from false to true, or from 0 to 1 for the older form, and writes
     * REGISTERED_DATE through updateSystemParams. A value that is already registered writes
     * nothing but still recomputes the edition and redirects to the site root. With no
     * IS_REGISTERED row, nothing is written and no redirect is sent, though the in-memory flag
     * stays true.
     */
    public ActionForward register(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) 
    {
        try 
        {
        	ProductSubscriptionInfo.isRegistered = true;
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_REGISTERED", 0, false);
            DataObject dataObject = CommonUtil.getPersistence().get("SystemParams", criteria);
            if(!dataObject.isEmpty())
            {
                // Only the first IS_REGISTERED row is read and updated.
                Row row = dataObject.getFirstRow("SystemParams");
                String paramValue = row.get("PARAM_VALUE").toString();
                if(paramValue.equals("false"))
                {
                	updateSystemParams(request, row, dataObject,"true");
                }
                //Older entries store the registered flag as 0/1
                else if(paramValue.equals("0"))
                {
                	updateSystemParams(request, row, dataObject,"1");
                }
                // The edition is recomputed after the flag and the date are in place, because
                // getSubscriptionType's registered branch reads registeredDate. A stored value of
                // true or 1 relies on the date that setLicenseData loaded earlier.
                ProductSubscriptionInfo.subscriptionType = getSubscriptionType();
                response.sendRedirect("/");
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    
    // Marks the product as registered and records the registration date
    private void updateSystemParams(HttpServletRequest request, Row row, DataObject dataObject, String paramValue) 
    {
    	// Updates the IS_REGISTERED row first, then adds a separate REGISTERED_DATE row with add
    	// rather than update. It sets the in-memory date so getSubscriptionType can use it at
    	// once. Errors are printed and swallowed, so register still goes on to redirect when a
    	// write fails.
    	try
    	{
    		java.util.Date date = new java.util.Date();     
			// Dates are stored as yyyy-MM-dd, the format setLicenseData parses. After a reload,
			// registeredDate is therefore midnight of that day, while the in-memory value set
			// below keeps the time of day.
			java.text.DateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
			
			row.set("PARAM_VALUE", paramValue);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
            
			row = new Row("SystemParams");
			row.set("PARAM_NAME", "REGISTERED_DATE");
			row.set("PARAM_VALUE", sdf.format(date));
			dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			ProductSubscriptionInfo.registeredDate = date;
			
	        //update the current session object with new attributes. (Otherwise the changes will not be reflected until session logout)
	        HttpSession session = request.getSession();
			session.setAttribute("notification", getNotification().toString());
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
	}

	/**
	 * Upload handler: takes the multipart field uploadedfile, copies it into the license folder
	 * with storeFile and applies it with the static upgradeLicense. On success the body is the
	 * text Success. In every other case, including a missing upload, which fails when storeFile
	 * opens a null file, the localized failure message is written. Both paths return null.
	 */
	public ActionForward upgradeLicense(ActionMapping mapping, ActionForm form,
                                       HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html;charset=utf-8");
        try 
        {
        	File file = getFileFromRequest(request,"uploadedfile");
        	String fileName = null;
            if(file != null) {
            	fileName = file.getName();
            }
        	String licensePath = storeFile(fileName,file);
         	Boolean isSuccess = upgradeLicense(request, licensePath);
         	if(isSuccess)
         	{
         		response.getWriter().print("Success");
         		return null;
         	}
        } catch (Exception e) {
        	LogWriter.general.severe("Error in upgradeLicense"+e);
            e.printStackTrace();
        }
        response.getWriter().print(ResourceBundleUtil.parseI18NKey("rmp.license.upload_failure"));
        
        return null;
    }

    /**
     * Chooses the product name a license file is for. An entry equal to CommonUtil's product name
     * wins and ends the search. Otherwise, an entry containing either of the two product
     * substrings maps to a fixed canonical name, and a later entry overrides an earlier one. With
     * no match the method throws, and upgradeLicense then rejects the license.
     */
    public static String getProductName(LicenseXMLParser xmlParser) throws Exception {
        String productName = CommonUtil.getProductName();
        JSONArray productNames = xmlParser.getAllProductNames();
        String product = null;
        for (int i = 0; i < productNames.length(); i++) {
            if (productNames.getString(i).equals(productName)) {
                product = productName;
                break;
            } else if (productNames.getString(i).contains("Office365 Manager Plus")) {
                product = "CalvoDex Office365 Manager Plus";
            } else if (productNames.getString(i).contains("ADManager Plus")) {
                product = "AdventNet CalvoDex ADManager Plus";
            }
        }
        if (product != null) {
            return product;
        }
        throw new Exception("Unsupported product license");
    }
	
	/**
	 * Applies a stored license file and returns true on success, false on any failure. The order
	 * matters. The integration check runs before anything is applied. The old key is read from the
	 * installed license file before upgrade replaces it. setLicenseData reloads the shared state
	 * before the session, the usage-tracking record and the free-edition cut-backs read it.
	 */
	public static boolean upgradeLicense(HttpServletRequest request, String licensePath)
    {
        try
        {
            boolean isSuccess = false;
            // For the integrated product names this throws unless the file carries the required
            // add-on component, so such a license is refused before it is applied; for other
            // products the result is false.
            boolean integrationComponentPresent = checkIntegrationLicense(licensePath);
            String filePath = null;
            String serverHomePath = System.getProperty("server.dir");
            // A license folder of . means the license XML sits directly under the server.dir
            // system property; otherwise it sits in that subfolder.
            if(LUtil.getLicenseDir().equals("."))
            {
            	filePath = serverHomePath + File.separator + "AdventNetLicense.xml";
            }
            else
            {
            	filePath = serverHomePath + File.separator + LUtil.getLicenseDir() + File.separator + "AdventNetLicense.xml";
            }
            // The installed key is read before upgrade replaces the file. An empty key on either
            // side later skips the export-count merge.
            String oldLicenseKey = getLicenseKey(filePath);
            int subscriptionType = getSubscriptionType();
            isSuccess = upgrade(licensePath);
            // When direct validation fails, the file is tried as a combined license that carries
            // this product as an embedded component.
            isSuccess = isSuccess ? isSuccess : upgradeAD360License(licensePath);
            if(!isSuccess)
            {
            	return false;
            }
            String newLicenseKey = getLicenseKey(licensePath);
            subscriptionType = getSubscriptionType();
            JSONObject componentDetails = LicenseManager.getComponentDetails();
            JSONObject exportComponentDetails =  componentDetails.has(EXPORT_TO_PST_COMPONENT)? new JSONObject(componentDetails.getString(EXPORT_TO_PST_COMPONENT)) : null;
            int exportComponentLicensesCountStr = (exportComponentDetails != null)? Integer.parseInt(exportComponentDetails.getString("NumberOfExports")) : 0;
            int oldExportLicenseCount =0;
            int finalExportLicenseCount=0;
            // For a standard edition, the EXPORTTOPST exports in the new license are added to the
            // stored PST_EXPORT_LICENSED_COUNT. This happens only when both keys are known and
            // differ, so applying the same file twice counts it once. With 20 stored and a new
            // license carrying 30 exports, the parameter becomes 50; applying that file again
            // leaves 50.
            if(subscriptionType == EditionType.Standard.ordinal()){
            	 oldExportLicenseCount = GeneralUtil.getSystemParamsValue("PST_EXPORT_LICENSED_COUNT") != null? Integer.parseInt(GeneralUtil.getSystemParamsValue("PST_EXPORT_LICENSED_COUNT")) : 0;
            	if (oldLicenseKey.equals("") || newLicenseKey.equals("") || oldLicenseKey.equals(newLicenseKey)) {
            		// Do nothing. If old and new licenses are of same license, get the details from email
            		// or same license has been applied twice. Either way ignore.
            	} else {
	            	finalExportLicenseCount += oldExportLicenseCount;
	            	if(exportComponentDetails != null) {
	            		finalExportLicenseCount += exportComponentLicensesCountStr;
	            	} 
	            	GeneralUtil.setSystemParamsValue("PST_EXPORT_LICENSED_COUNT", String.valueOf(finalExportLicenseCount));
            	}
            }
            // Reloads ProductSubscriptionInfo from the new license and may unlicense items over
            // the new limits. The steps below depend on the fresh subscription type and counts.
            setLicenseData();
			// Only a license that passed checkIntegrationLicense with its add-on reaches this
			// block. handleExchangeForOMPLicense trims tenants and passes 0 to disableAllExceptN,
			// while handleExchangeForADMPLicense passes NumberOfDomains to it. A missing count
			// throws JSONException, and the method then returns false although the license is
			// already applied.
			if(integrationComponentPresent)
			{
				switch(getProductName())
				{
				case "CalvoDex Office365 Manager Plus":
				case "Office365 Manager Plus":
				case "O365 Manager Plus":
				case "O365 Management":
					handleExchangeForOMPLicense();
					break;
				case "CalvoDex ADManager Plus":
				case "ADManager Plus":
				case "AdventNet CalvoDex ADManager Plus":
					handleExchangeForADMPLicense();
					break;
				}
			}
            HttpSession session = request.getSession();
            // Session attributes are refreshed so the current session sees the new edition and
            // notification without logging in again.
            session.setAttribute("subscriptionType", Integer.toString(ProductSubscriptionInfo.subscriptionType));
            session.setAttribute("notification", getNotification().toString());
            updateLicenseDetailsToMetracker();
            // This method only ever sets the limit flag to true, never back to false. The check is
            // skipped when the object count is unlimited (-1). For example, 120 tracked against
            // 100 subscribed sets the flag.
            if(ProductSubscriptionInfo.subscribedObjectCt != -1 && (ProductSubscriptionInfo.trackedObjectCt > ProductSubscriptionInfo.subscribedObjectCt)){
            	ProductSubscriptionInfo.isObjectLimitExceeded = true;
            }
            
            // A free edition is cut back through the domain and backup settings helpers; the
            // domain-controller steps are skipped when isRMPIntegratedToADMP() is true.
            if(ProductSubscriptionInfo.subscriptionType == EditionType.Free.ordinal())
            {
            	DomainSettingsAction.disableAllExcept1();
            	ConfigureBackupSettings.configureSettingsforFreeEdition();
            	if(!GeneralUtil.isRMPIntegratedToADMP()) {
	            	DCUtil.disableAllExceptOneDC();
	            	DCBackupConfiguration.configureSettingsForFreeEdition();
            	}
            	BackupSettingsUtil.disableAllExcept1();
            	BackupSettingsUtil.configureSettingsforFreeEdition();
            }
            return true;
        }
        catch(Exception e)
        {
        	LogWriter.general.severe("Error in upgradeLicense"+e);
            e.printStackTrace();
            return false;
        }
    }

/**
 * Returns false for any product name outside the two integrated groups. For those groups it
 * returns true, or throws an exception whose message is the invalid-component i18n key. It also
 * throws through getProductName when the file names no supported product.
 */
private static boolean checkIntegrationLicense(String licensePath) throws Exception {
    boolean isIntegratedComponentPresent = false;
    LicenseXMLParser licenseXMLParser = new LicenseXMLParser(licensePath);
    String productName = getProductName(licenseXMLParser);
    switch (productName) {
        case "CalvoDex Office365 Manager Plus":
        	isIntegratedComponentPresent = isComponentPresent(licensePath,"O365BackupAddon");
        	if(!isIntegratedComponentPresent) {
        		throw new Exception("ads.header.tab_component.license.invalid_component_license");
        	}
        	break;
        case "CalvoDex ADManager Plus":
        case "AdventNet CalvoDex ADManager Plus":
        	isIntegratedComponentPresent = isComponentPresent(licensePath,"Backup");
        	if(!isIntegratedComponentPresent) {
        		throw new Exception("ads.header.tab_component.license.invalid_component_license");
        	}
        	break;
        default:
            return false;
    }
    return isIntegratedComponentPresent;
}

/**
 * Parses the license file with SecurityUtil's document builder. It compares componentName,
 * ignoring case, with the value of the first attribute of each Component element and stops at the
 * first match. No Component element gives false.
 */
private static boolean isComponentPresent(String licensePath, String componentName) throws ParserConfigurationException, IOException, SAXException {
	boolean isComponentPresent =  false;
    DocumentBuilder dBuilder = SecurityUtil.getDocumentBuilder();
    Document doc = dBuilder.parse(licensePath);
    NodeList nodeList = (NodeList) doc.getElementsByTagName("Component");
    for (int i = 0; i < nodeList.getLength(); i++) 
    {
    	Node node = nodeList.item(i);
    	isComponentPresent = componentName.equalsIgnoreCase(node.getAttributes().item(0).getNodeValue());
    	if(isComponentPresent) {
    		break;
    	}
    }
	return isComponentPresent;
}    
	
	/**
	 * Takes the tenant count from the O365BackupAddon component, lets O365Util disable tenants
	 * beyond it, then calls disableAllExceptN with 0.
	 */
	private static void handleExchangeForOMPLicense() throws JSONException {
		long licenseCount = getTotalOMPAddonLicenseCount();
		O365Util.disableTenantsForOMPLicense(licenseCount);		
		DomainSettingsAction.disableAllExceptN(0L); 
	}
	
	/**
	 * Passes the Domains component's NumberOfDomains to DomainSettingsAction.disableAllExceptN.
	 */
	private static void handleExchangeForADMPLicense() throws JSONException  {
		long licenseCount = getTotalADMPAddonLicenseCount();
		DomainSettingsAction.disableAllExceptN(licenseCount); 
	}	

	/**
	 * Both count getters read a component by a fixed key and throw JSONException when the key or
	 * its count is absent; neither falls back to a default.
	 */
	public static Long getTotalOMPAddonLicenseCount() throws JSONException {
		JSONObject licenseDetails = LicenseManager.getComponentDetails();
		return (new JSONObject( licenseDetails.getString("O365BackupAddon"))).getLong("NumberOfTenants");
	}
	
	public static Long getTotalADMPAddonLicenseCount() throws JSONException {
		JSONObject licenseDetails = LicenseManager.getComponentDetails();
		return (new JSONObject(licenseDetails.getString("Domains"))).getLong("NumberOfDomains");
	}	
	
	/**
	 * Counts RMPO365AccountConfiguration rows filtered on IS_ENABLED true. A DataAccessException
	 * is logged and gives 0, and a size of -1 from the returned data is also reported as 0.
	 */
	public static Long getCurrentOMPAddonUsage() {
		Long licenseUsage =0L;
		try {	        
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "IS_ENABLED"));
			Criteria isEnabledCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_ENABLED"), true, 0);
			selectQuery.setCriteria(isEnabledCriteria);
			licenseUsage = (long) CommonUtil.getPersistenceLite().get(selectQuery).size("RMPO365AccountConfiguration");
		} catch (DataAccessException e) {
			LogWriter.general.severe("Exception in getCurrentOMPAddonUsage -> " + LogWriter.getStackTrace(e));
		}
		return (licenseUsage == -1) ? 0 : licenseUsage;
	}
	
	/**
	 * Parses the file with a factory set to refuse DOCTYPE declarations, skip external general and
	 * parameter entities, skip external DTD loading, and turn off XInclude and entity expansion.
	 * It returns true when parsing succeeds. Any failure, including a feature the parser does not
	 * support, is logged with the file name and rethrown, so the method never returns false.
	 */
	public static Boolean isXmlSafe(String xmlFilePath) throws Exception
    {
        File xmlFile = new File(xmlFilePath);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = null;
        Boolean isSafe = false;
        String feature = null;
        try
        {
        	feature = "http://apache.org/xml/features/disallow-doctype-decl";
            dbf.setFeature(feature, true);
            feature = "http://xml.org/sax/features/external-general-entities";
            dbf.setFeature(feature, false);
            feature = "http://xml.org/sax/features/external-parameter-entities";
            dbf.setFeature(feature, false);
            feature = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
            dbf.setFeature(feature, false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            documentBuilder = dbf.newDocumentBuilder();
            documentBuilder.parse(xmlFile);
            isSafe = true;
        }
        catch (Exception e)
        {
            LogWriter.general.log(Level.SEVERE, "XML is not safe to parse. "+ e.getMessage()+" File Name : "+xmlFile.getName());
            throw e;
        }
        return isSafe;
}
	
	/**
	 * Validates a license file with Wield.doValidation, using the first user listed in the file.
	 * On success it hands the file and the server path to Validation.copyLicenseFile. It returns
	 * true only when validation passes. A failed validation calls validateInvoke, and any
	 * exception, such as a file with no users, gives false.
	 */
	private static boolean upgrade(String filePath)
    {
        try
        {
            //validate and upgrade
            String serverHomePath = System.getProperty("server.dir");
            CMDClass cmd = new CMDClass();
            String user = (String)cmd.getUserList(filePath).elementAt(0);
            Wield wieldObj = Wield.getInstance();
            Validation validationObj = Validation.getInstance();

            JSONObject jsonNotif = getNotification();
			
			if(wieldObj.doValidation(serverHomePath,user,filePath,false,true)) {
				Boolean.valueOf(validationObj.copyLicenseFile(serverHomePath, filePath));
	            jsonNotif.put(UserNotification.UserNotificationType.notifyDisappear.ordinal()+"", UserNotification.UserNotificationID.licApplySuccess.id);
	            return true;
			} else {
				wieldObj.validateInvoke("RMP");
	            jsonNotif.put(UserNotification.UserNotificationType.notifyDisappear.ordinal()+"", UserNotification.UserNotificationID.licApplyFailed.id);
	            return false;
			}
        }
        catch (Exception e)
        {
        	LogWriter.general.severe("Error in upgrading License"+e);
            e.printStackTrace();
            return false;
        }
    }
	
	/**
	 * Sends one usage-tracking record of license facts through METrack: edition, object limit,
	 * tracked users, expiry and generation dates, and for each component its subscribed count next
	 * to current usage. Only the country lookup has its own catch. Any other missing key or
	 * non-string value aborts the whole record, which is then logged.
	 */
	public static void updateLicenseDetailsToMetracker()
	{
		try{
			Properties metrackerData = new Properties();
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
			metrackerData.put("licensetype", (String)licenseDetails.get("LICENSE_TYPE"));
			metrackerData.put("noofobjects",(String)((new JSONObject((String)componentDetails.get(LicenseUtil.ADOBJECTS_COMPONENT))).get("NumberOfObjects")));
			metrackerData.put("currenttracking", Integer.toString(getEnableUserCount()));
			try{
				if(componentDetails.has("LicenseDetails")){
					metrackerData.put("country",(String)((new JSONObject((String)componentDetails.get("LicenseDetails"))).get("country")));
				}
			}
			catch(Exception e){
				LogWriter.general.severe("Error in getting Country details from license"+e);
				e.printStackTrace();
			}
			if(componentDetails.has("LicenseDetails")){
				metrackerData.put("generationdate",(String)((new JSONObject((String)componentDetails.get("LicenseDetails"))).get("GenerationDate")));
			}
			if(licenseDetails.has("EXPIRY_DATE")){
				metrackerData.put("expirydate",(String)licenseDetails.get("EXPIRY_DATE"));
			}
			
			metrackerData.put("licensetypecode", (String)licenseDetails.get("LICENSE_TYPE_CODE"));
			metrackerData.put("version", (String) licenseDetails.get("BUILD_NO"));
			metrackerData.put("MAILBOXES_SUBSCRIBED_COUNT", 
					new JSONObject(
							componentDetails.optString(LicenseUtil.OFFICE365_MAILBOXES_COMPONENT) != null 
							? componentDetails.optString(LicenseUtil.OFFICE365_MAILBOXES_COMPONENT) 
							: "-1"
							).getString("NumberOfMailboxes")
					);
			metrackerData.put("MANAGED_MAILBOXES_COUNT",Integer.toString(LicenseUtil.getMailboxesUsage()));
			metrackerData.put("EXPORT_TO_PST_SUBSCRIBED_COUNT",
					new JSONObject(
							componentDetails.optString(LicenseUtil.EXPORT_TO_PST_COMPONENT) != null 
							? componentDetails.optString(LicenseUtil.EXPORT_TO_PST_COMPONENT) 
							: "-1"
							).getString("NumberOfExports")
					);
			metrackerData.put("EXPORTED_MAILBOXES_COUNT",Integer.toString(LicenseUtil.getExportToPstUsage()));
			metrackerData.put("SUBSCRIBED_SP_SITES_COUNT",
					new JSONObject(
							componentDetails.optString(LicenseUtil.SHAREPOINT_COMPONENT) != null 
							? componentDetails.optString(LicenseUtil.SHAREPOINT_COMPONENT) 
							: "-1"
							).getString("NumberOfSharePointSites")
					);
			metrackerData.put("MANAGED_SP_SITES_COUNT",Integer.toString(LicenseUtil.getSitesUsage(SPConstants.SiteType.SharePoint)));
			metrackerData.put("SUBSCRIBED_OD_SITES_COUNT",
					new JSONObject(
							componentDetails.optString(LicenseUtil.ONEDRIVE_COMPONENT) != null 
							? componentDetails.optString(LicenseUtil.ONEDRIVE_COMPONENT) 
							: "-1"
							).getString("NumberOfOneDriveSites")
					);
			metrackerData.put("MANAGED_OD_SITES_COUNT",Integer.toString(LicenseUtil.getSitesUsage(SPConstants.SiteType.OneDrive)));
			metrackerData.put("SUBSCRIBED_GOOGLE_USERS_COUNT", new JSONObject(
					componentDetails.optString(LicenseUtil.GSUITE_USERS_COMPONENT) != null 
					? componentDetails.optString(LicenseUtil.GSUITE_USERS_COMPONENT) : "-1"
							).getString("NumberOfGoogleUsers")
					);
			metrackerData.put("MANAGED_GOOGLE_USERS_COUNT",Integer.toString(LicenseUtil.getGoogleUsersUsage()));
			metrackerData.put("SUBSCRIBED_WD_USERS_COUNT", licenseSubscriptionCount(Environment.workdrive));
			metrackerData.put("MANAGED_WD_USERS_COUNT",Integer.toString(LicenseUtil.getZohoWorkDriveUsersUsage()));

			METrack.updateRecord(metrackerData,MeTrackFormName.licenseDetails,null);
		}
		catch(Exception e){
			LogWriter.general.severe("Error in updateLicenseDetailsToMetracker"+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Sums COUNT_TRACKED over the user rows of RMPADObjectsInfo whose domain appears in a
	 * sub-select of domains filtered on ADMIN_STATUS 1. It returns 0 when no rows match and -1 on
	 * any error. Unlike getEnableUserCount, it relies on stored counts rather than counting users
	 * in the per-domain tables.
	 */
	public static int getCurrentUsage()
	{
		try
		{
			SelectQuery enabledDomains = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			enabledDomains.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
			enabledDomains.setCriteria(new Criteria(Column.getColumn("ADSDomainConfiguration", "ADMIN_STATUS"), 1, 0));
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPADObjectsInfo")); 
			query.addSelectColumn(Column.getColumn(null, "*"));
			
			// OBJECT_TYPE is compared with ObjectType.User.id, not with the mask value that
			// getEnabledUsersCount uses.
			Criteria objTypeCriteria = new Criteria(Column.getColumn("RMPADObjectsInfo", "OBJECT_TYPE"), (int)ObjectType.User.id.longValue(), 0);
			Criteria enabledDomainCriteria = new Criteria(Column.getColumn("RMPADObjectsInfo", "DOMAIN_ID"), new DerivedColumn("DOMAIN_ID", enabledDomains), 8);
			
			query.setCriteria(objTypeCriteria.and(enabledDomainCriteria));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			int currentUsage = 0;
			if(!dataObject.isEmpty())
			{
				Iterator rmpADObjectDetailsIterator = dataObject.getRows("RMPADObjectsInfo");			
				while(rmpADObjectDetailsIterator.hasNext()) 
				{
					Row rmpADObjectRow = (Row)rmpADObjectDetailsIterator.next();
					currentUsage += Integer.parseInt(String.valueOf(rmpADObjectRow.get("COUNT_TRACKED")));
				}
			}
			return currentUsage;
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Totals enabled users across domains that have backup configured in RMPDomainConfiguration
	 * and ADMIN_STATUS 1 in ADSDomainConfiguration, adding getEnabledUsersCount for each domain.
	 * On an error, the sum reached so far is returned. The data set and connection are closed on
	 * every path. The result becomes trackedObjectCt and the CURRENT_TRACKING figure.
	 */
	public static int getEnableUserCount()
	{
		int trackingCount = 0;
		String adsDomainTable = "ADSDomainConfiguration";
		String rmpDomainTable = "RMPDomainConfiguration";
		Connection connection = null;
		DataSet dataSet = null;
		
		try 
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(rmpDomainTable));
			// The join on DOMAIN_ID lets a single criteria test columns from both tables in one
			// query.
			Join linkIdjoin = new Join(rmpDomainTable, adsDomainTable, new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, 2);

			query.addSelectColumn(Column.getColumn(rmpDomainTable, "DOMAIN_ID"));

			
			Criteria criteria = new Criteria(Column.getColumn(rmpDomainTable, "IS_BACKUP_CONFIGURED"), true, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(adsDomainTable, "ADMIN_STATUS"), 1, 0));
			query.addJoin(linkIdjoin);

			query.setCriteria(criteria);
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			// Column 1 is DOMAIN_ID, the only selected column.
			while (dataSet.next()) {
					//Add the enabled users count of this domain
					trackingCount += getEnabledUsersCount(dataSet.getAsLong(1));
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}	
		return trackingCount;
	}
	
	/**
	 * Counts user objects in the per-domain table named RMPObjCurrentInfo_ plus the domain id, for
	 * example RMPObjCurrentInfo_3 for domain 3. A table that does not exist gives 0, and errors
	 * are printed and leave 0.
	 */
	public static int getEnabledUsersCount(long domainId) {
		Connection connection = null;
		DataSet dataSet = null;
		int trackingCount = 0;
		String currentInfoTable = "RMPObjCurrentInfo_" + domainId;
		try {
			if (RMPCommonUtil.checkIsTableExist(currentInfoTable)) {
			
				// Each flag test first masks its column with AND_OPERATOR, so only the listed bits
				// take part and other bits in IS_BACKUP_SET or SYNC_STATUS are ignored.
				Column isBackupSet = Column.createFunction("AND_OPERATOR",
						new Object[] { Column.getColumn(currentInfoTable, "IS_BACKUP_SET"),
								RMPCommonFlags.IsBackupSet.maskValue });
				isBackupSet.setType(4);
				Column syncStatus = Column.createFunction("AND_OPERATOR",
						new Object[] { Column.getColumn(currentInfoTable, "SYNC_STATUS"),
								RMPCommonFlags.IsDeleted.maskValue | RMPCommonFlags.IsNotPresentInDC.maskValue
										| RMPCommonFlags.IsDisabled.maskValue | RMPCommonFlags.HasHistory.maskValue});
				syncStatus.setType(4);
				Criteria objectTypeCriteria = new Criteria(Column.getColumn(currentInfoTable, "OBJECT_TYPE"),
						ObjectType.User.maskValue, 0);
				Criteria backupSetCriteria = new Criteria(isBackupSet, 0, 5);
				// The masked SYNC_STATUS must equal the HasHistory mask exactly. A row with
				// HasHistory set and the other three flags clear passes. Any of those three flags
				// whose bits differ from HasHistory's excludes the row.
				Criteria syncStatusCriteria = new Criteria(syncStatus, RMPCommonFlags.HasHistory.maskValue, 0);

				Criteria criteria = objectTypeCriteria.and(backupSetCriteria).and(syncStatusCriteria);

				SelectQuery query = new SelectQueryImpl(Table.getTable(currentInfoTable));
				query.setCriteria(criteria);
				query.addSelectColumn(Column.getColumn(currentInfoTable, "OBJECT_GUID").count());
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
				// The count query yields one row, and the loop keeps its single value.
				while (dataSet.next()) {
					trackingCount = (Integer) dataSet.getValue(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return trackingCount;
	}
	
	/**
	 * Like getCurrentUsage, sums COUNT_TRACKED over user rows of domains filtered on ADMIN_STATUS
	 * 1. It also sums COUNT_DISABLED for rows whose domain has TRACK_DISABLED true in
	 * RMPBackupSettings. For example, domains tracking 100 and 50, where the second tracks
	 * disabled users with COUNT_DISABLED 8, give trackCount 150 and disabledCorrector 8. On any
	 * error, trackCount is -1 and disabledCorrector 0.
	 */
	public static JSONObject getAllCurrentUsage()
	{
		JSONObject usageDetails = new JSONObject();
		try
		{
			SelectQuery enabledDomains = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			enabledDomains.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
			enabledDomains.setCriteria(new Criteria(Column.getColumn("ADSDomainConfiguration", "ADMIN_STATUS"), 1, 0));
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPADObjectsInfo")); 
			query.addSelectColumn(Column.getColumn(null, "*"));
			
			Criteria objTypeCriteria = new Criteria(Column.getColumn("RMPADObjectsInfo", "OBJECT_TYPE"), (int)ObjectType.User.id.longValue(), 0);
			Criteria enabledDomainCriteria = new Criteria(Column.getColumn("RMPADObjectsInfo", "DOMAIN_ID"), new DerivedColumn("DOMAIN_ID", enabledDomains), 8);
			
			query.setCriteria(objTypeCriteria.and(enabledDomainCriteria));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			//getting the disabled users count in backup domains
			SelectQuery bsQuery = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
			// All backup-settings rows are loaded once and filtered in memory for each object row,
			// rather than queried per row.
			bsQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject bsDataObject = CommonUtil.getPersistence().get(bsQuery);
			
			int currentUsage = 0;
			int disabledCorrector = 0;
			if(!dataObject.isEmpty())
			{
				Iterator rmpADObjectDetailsIterator = dataObject.getRows("RMPADObjectsInfo");			
				while(rmpADObjectDetailsIterator.hasNext()) 
				{
					Row rmpADObjectRow = (Row)rmpADObjectDetailsIterator.next();
					Long domainId = Long.valueOf(rmpADObjectRow.get("DOMAIN_ID").toString());
					Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, 0);
					bsQuery.setCriteria(criteria);
					Iterator iter = bsDataObject.getRows("RMPBackupSettings", criteria);
					if(iter.hasNext()){
						Row row = (Row)iter.next();
						// Boolean.valueOf gives true only for the text true in any case, so any
						// other stored value leaves that domain's disabled count out.
						Boolean backupDisabled = Boolean.valueOf(row.get("TRACK_DISABLED").toString());
						if(backupDisabled)
							disabledCorrector += Integer.parseInt(String.valueOf(rmpADObjectRow.get("COUNT_DISABLED")));
					}
					currentUsage += Integer.parseInt(String.valueOf(rmpADObjectRow.get("COUNT_TRACKED")));
				}
			}
			usageDetails.put("trackCount", currentUsage);
			usageDetails.put("disabledCorrector", disabledCorrector);
		}
		catch(Exception e)
		{
			try{
				e.printStackTrace();
				usageDetails.put("trackCount", -1);
				usageDetails.put("disabledCorrector", 0);
			}catch(JSONException ex) {
				ex.printStackTrace();
			}
		}
		
		return usageDetails;
	}
	
	
	/**
	 * Chooses at most one banner. Every branch writes the same notifyAlways key, so the object
	 * holds zero or one entry mapping to a UserNotificationID. The choice depends on the edition,
	 * on registration and on whole days since installedDate, which only setLicenseData's
	 * non-integrated path sets. Any exception, including a missing date, returns null rather than
	 * an empty object.
	 */
	public static JSONObject getNotification() 
	{
		try
		{
			int currentUsage = getEnableUserCount();
	
			java.util.Date today = new java.util.Date();
			JSONObject notifObj = new JSONObject();

			JSONObject licenseDetails = LicenseManager.getLicenseDetails();

			if (ProductSubscriptionInfo.isRegistered) {
				int i = (int) ((ProductSubscriptionInfo.registeredDate.getTime() - today.getTime()) / 86400000);
			}
			int daysSinceInstalled = (int) ((today.getTime() - ProductSubscriptionInfo.installedDate.getTime()) / 86400000);
			// Trial and extended trial: up to day 5 the banner depends only on registration. Up to
			// day 45, an unregistered user is asked to register, and a registered one sees
			// extendedTrial from day 30, with days 6 to 29 showing nothing. Past day 45 the trial
			// is shown as expired.
			if ((ProductSubscriptionInfo.subscriptionType == EditionType.Trial.ordinal()) || (ProductSubscriptionInfo.subscriptionType == EditionType.ExtendedTrial.ordinal())) 
			{
				if ((daysSinceInstalled) <= 5) 
				{
					if (!ProductSubscriptionInfo.isRegistered) 
					{
						notifObj.put(UserNotification.UserNotificationType.notifyAlways.ordinal() + "",
								UserNotification.UserNotificationID.trialFirst5Days.id);
					} 
					else 
					{
						notifObj.put(UserNotification.UserNotificationType.notifyAlways.ordinal() + "",
								UserNotification.UserNotificationID.trialAboutToExpire.id);
					}
				} 
				else if ((daysSinceInstalled) <= 45) 
				{
					if (!ProductSubscriptionInfo.isRegistered) 
					{
						notifObj.put(UserNotification.UserNotificationType.notifyAlways.ordinal() + "",
								UserNotification.UserNotificationID.trialRegisterToExtend.id);
					} 
					else 
					{
						if (daysSinceInstalled >= 30) {
							notifObj.put(UserNotification.UserNotificationType.notifyAlways.ordinal() + "",
									UserNotification.UserNotificationID.extendedTrial.id);
						}
					}
				} 
				else 
				{
					notifObj.put(UserNotification.UserNotificationType.notifyAlways.ordinal() + "",
							UserNotification.UserNotificationID.trialExpire.id);
				}

			} 
			else if (ProductSubscriptionInfo.subscriptionType == EditionType.Free.ordinal()) {
				// Free edition: within 45 days, an unregistered install is invited to register for
				// a trial, and a registered one sees extendedTrial from day 30. After 45 days
				// trialExpire shows, registered or not.
				if ((daysSinceInstalled) <= 45) 
				{
					if(!ProductSubscriptionInfo.isRegistered)
					{
						notifObj.put(UserNotification.UserNotificationType.notifyAlways.ordinal() + "",
								UserNotification.UserNotificationID.registerForTrial.id);
					}
					else if (daysSinceInstalled >= 30) 
					{
						notifObj.put(UserNotification.UserNotificationType.notifyAlways.ordinal() + "",
								UserNotification.UserNotificationID.extendedTrial.id);
					}
				}
				else
				{
					notifObj.put(UserNotification.UserNotificationType.notifyAlways.ordinal() + "",
							UserNotification.UserNotificationID.trialExpire.id);
				}
			} 
			else 
			{//Standard edition
				// This branch covers the standard edition and also an unknown type of -1. When
				// EXPIRY_DATE reads never, DAYS_TO_EXPIRE picks the renewal warning: negative for
				// expired, 0 for today, 1 for tomorrow, and 2 to 29 for a days count. 30 or more
				// adds nothing. For example, 12 gives amsRenewalDaysWarn.
				if (licenseDetails.has("EXPIRY_DATE") && licenseDetails.get("EXPIRY_DATE").toString().equalsIgnoreCase("never")) {
					if (licenseDetails.getInt("DAYS_TO_EXPIRE") < 0) {
						notifObj.put(UserNotification.UserNotificationType.notifyAlways.ordinal() + "",
								UserNotification.UserNotificationID.amsRenewalExpireWarn.id);
					} else if (licenseDetails.getInt("DAYS_TO_EXPIRE") == 0) {
						notifObj.put(UserNotification.UserNotificationType.notifyAlways.ordinal() + "",
								UserNotification.UserNotificationID.amsRenewalTodayWarn.id);
					} else if (licenseDetails.getInt("DAYS_TO_EXPIRE") == 1) {
						notifObj.put(UserNotification.UserNotificationType.notifyAlways.ordinal() + "",
								UserNotification.UserNotificationID.amsRenewalTomorrowWarn.id);
					} else if (licenseDetails.getInt("DAYS_TO_EXPIRE") < 30) {
						notifObj.put(UserNotification.UserNotificationType.notifyAlways.ordinal() + "",
								UserNotification.UserNotificationID.amsRenewalDaysWarn.id);
					}
				} else {
					// The object-count banner needs a positive subscribed count, so unlimited (-1)
					// and 0 never raise it. The comparison uses the trackedObjectCt stored by
					// setLicenseData, not the count computed at the top. Failing that, a false
					// from BackupSettingsUtil.isLicenseAvailable raises the other upgrade banner.
					if ((currentUsage != -1)
							&&//When enabled users count exceeds the subscribed object count
							(ProductSubscriptionInfo.trackedObjectCt > ProductSubscriptionInfo.subscribedObjectCt)
							&& ProductSubscriptionInfo.subscribedObjectCt >0) {
						int notifyId = UserNotification.UserNotificationID.upgradeObjectCt.id;
						notifObj.put(UserNotification.UserNotificationType.notifyAlways.ordinal() + "", notifyId);
					} else if(!BackupSettingsUtil.isLicenseAvailable()) {
						int notifyId = UserNotification.UserNotificationID.upgradeAzureObjectCt.id;
						notifObj.put(UserNotification.UserNotificationType.notifyAlways.ordinal() + "", notifyId);
					}
				}
			}
			return notifObj;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Loads the license state into ProductSubscriptionInfo and brings stored settings in line with
     * it. When isRMPIntegratedToADMP() is false, it reads the install and registration parameters,
     * or creates them on a first start, trims each environment to its limit, and sets the object,
     * tracked and host counts. When true, it takes the object limit from the Backup add-on
     * instead. An error partway through leaves the remaining fields as they were and is only
     * logged.
     */
    public static void setLicenseData() 
    {
    	LogWriter.general.info("API called: LicenseUtil.setLicenseData()");
    	try
    	{
    			if(!GeneralUtil.isRMPIntegratedToADMP ()) {
    			// Fetches all four bookkeeping parameters in one query; an empty result is taken
    			// as a first start.
    			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "INSTALLED_DATE", 0, false).or(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_REGISTERED", 0, false).or(Column.getColumn("SystemParams", "PARAM_NAME"), "REGISTERED_DATE", 0, false).or(Column.getColumn("SystemParams", "PARAM_NAME"), "INSTALLED_TIME", 0, false);
    			DataObject obj = CommonUtil.getPersistence().get("SystemParams",criteria);
				Iterator iter;
				java.util.Date date = new java.util.Date();     
				java.text.DateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
				if(!obj.isEmpty())
				{
					iter = obj.getRows("SystemParams");
					boolean isInstalledTimeRowAdded = false;
					while(iter.hasNext()){
						Row row = (Row)iter.next();
						if(String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("INSTALLED_DATE")){
							ProductSubscriptionInfo.installedDate = sdf.parse(String.valueOf(row.get("PARAM_VALUE")));
						}else if(String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("IS_REGISTERED")){
						    // IS_REGISTERED holds either a single character, where only 1 means
						    // registered, or a boolean text for Boolean.parseBoolean, where true
						    // in any case means registered and anything else does not.
						    String paramValue = String.valueOf(row.get("PARAM_VALUE"));
						    if(paramValue.length() == 1) {
	                            ProductSubscriptionInfo.isRegistered = paramValue.equals("1") ? true : false;
	                        } else {
	                            ProductSubscriptionInfo.isRegistered = Boolean.parseBoolean(paramValue);
	                        }
						}else if(String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("REGISTERED_DATE")){
							ProductSubscriptionInfo.registeredDate = sdf.parse(String.valueOf(row.get("PARAM_VALUE")));
						}else if(String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("INSTALLED_TIME")){
							isInstalledTimeRowAdded = true;
						}						
					}
					// An install whose parameters predate INSTALLED_TIME gets that row now,
					// holding the current epoch milliseconds.
					if(!isInstalledTimeRowAdded){
						DataObject dobj = new WritableDataObject();
						Row row = new Row("SystemParams");
						row.set("PARAM_NAME", "INSTALLED_TIME");
						row.set("PARAM_VALUE", System.currentTimeMillis());
						dobj.addRow(row);
						Persistence per = (Persistence) BeanUtil.lookup("Persistence");
						per.add(dobj);
					}
					
					// Each environment is checked against its limit, and surplus items are
					// unlicensed. exporttopst and admp_rmp are not checked here, and azure has no
					// reframe step, so its check changes nothing. This trimming does not run on a
					// first start.
					checkAndUpdateLicense(Environment.virtual);
					checkAndUpdateLicense(Environment.windows_server);
					checkAndUpdateLicense(Environment.office365);
					checkAndUpdateLicense(Environment.sharepoint);
					checkAndUpdateLicense(Environment.onedrive);
					checkAndUpdateLicense(Environment.azure);
					checkAndUpdateLicense(Environment.gsuite_user);
					checkAndUpdateLicense(Environment.workdrive);
				}
				else
				{
					// First start: writes the default parameters in one add, marking the product
					// unregistered and setting the VM and Windows-server flags to true.
					// reframeLicensesVM and reframeLicensesWindowsServer later set those flags to
					// false. BASE_BUILD_NUMBER is written only when the build property exists.
					DataObject dobj = new WritableDataObject();
					Row row1 = new Row("SystemParams");
					row1.set("PARAM_NAME", "INSTALLED_DATE");
					row1.set("PARAM_VALUE",sdf.format(date));
					
					Row row2 = new Row("SystemParams");
					row2.set("PARAM_NAME", "IS_REGISTERED");
					row2.set("PARAM_VALUE",false);
					
					Row row3 = new Row("SystemParams");
					row3.set("PARAM_NAME", "IS_MAILSERVER_CONFIGURED");
					row3.set("PARAM_VALUE", false);
					
					Row row5 = new Row("SystemParams");
					row5.set("PARAM_NAME", "IS_VM_CONFIGURED");
					row5.set("PARAM_VALUE", true);
					
					Row row6 = new Row("SystemParams");
					row6.set("PARAM_NAME", "IS_WINDOWSSERVER_CONFIGURED");
					row6.set("PARAM_VALUE", true);
					
					Row row7 = new Row("SystemParams");
					row7.set("PARAM_NAME", "INSTALLED_TIME");
					row7.set("PARAM_VALUE", System.currentTimeMillis());
					
					String baseBuild = GeneralUtil.getBuildProperty("product.build_number");
					if(baseBuild != null) {
						Row row4 = new Row("SystemParams");
						row4.set("PARAM_NAME", "BASE_BUILD_NUMBER");
						row4.set("PARAM_VALUE", baseBuild);
						dobj.addRow(row4);
					} 
					dobj.addRow(row1);
					dobj.addRow(row2);
					dobj.addRow(row3);
					dobj.addRow(row5);
					dobj.addRow(row6);
					dobj.addRow(row7);
					
					Persistence per = (Persistence) BeanUtil.lookup("Persistence");
					per.add(dobj);
					ProductSubscriptionInfo.installedDate = date;
					ProductSubscriptionInfo.isRegistered = false;
				}

    			JSONObject jObj = LicenseManager.getComponentDetails();
				ProductSubscriptionInfo.subscriptionType = getSubscriptionType();
				
				
				// The Objects component is required here. Without it, a JSONException ends the
				// method before the tracked count, host count and password flag are set. Unlimited
				// stores -1, which the limit checks treat as no limit; NumberOfObjects 500 stores
				// 500.
				String numberOfObjects = (new JSONObject(jObj.get("Objects").toString())).get("NumberOfObjects").toString();
				if(numberOfObjects.equalsIgnoreCase("unlimited")){
					ProductSubscriptionInfo.subscribedObjectCt= -1;
				}else{
					ProductSubscriptionInfo.subscribedObjectCt= Integer.parseInt(((new JSONObject( jObj.get("Objects").toString())).get("NumberOfObjects")).toString());
				}
    			
				// trackedObjectCt is recounted from the per-domain tables on each load; the
				// notification and limit checks compare it with subscribedObjectCt.
				ProductSubscriptionInfo.trackedObjectCt = LicenseUtil.getEnableUserCount();
				
				ProductSubscriptionInfo.checkingPPM = 888;
    			
				/***VM - number of hosts***/
    			String licensedHosts = jObj.has("VSPHEREHOSTS") ? (new JSONObject(jObj.get("VSPHEREHOSTS").toString())).get("NumberOfHosts").toString() : getSubscriptionType() == EditionType.Free.ordinal() ? "0" : "1";
    			ProductSubscriptionInfo.subscribedSocketCount = -1;
    			if(!licensedHosts.equalsIgnoreCase("unlimited"))
    			{
					ProductSubscriptionInfo.subscribedSocketCount = Integer.parseInt(licensedHosts);
				}
            
				AppData.isDefaultPassword = LoginAction.checkIsDefaultPassword();
    		} else {
    			JSONObject licenseObj = LicenseManager.getComponentDetails();
    			ProductSubscriptionInfo.subscriptionType = getSubscriptionType();
    			
    			ProductSubscriptionInfo.isADMPBackupAddon = false;
    			ProductSubscriptionInfo.subscribedObjectCt= -1;
    			// The object limit applies only when the Backup component's own Backup property
    			// reads true, in which case it is NumberOfActiveUser. Otherwise subscribedObjectCt
    			// stays -1 and no limit applies.
    			if(licenseObj.has("Backup") && Boolean.parseBoolean( (new JSONObject(licenseObj.get("Backup").toString())).get("Backup").toString())) {
    				ProductSubscriptionInfo.isADMPBackupAddon = true;
    				ProductSubscriptionInfo.subscribedObjectCt = Integer.parseInt((new JSONObject(licenseObj.get("Backup").toString())).get("NumberOfActiveUser").toString());
    			}
    			
    			ProductSubscriptionInfo.trackedObjectCt = LicenseUtil.getEnableUserCount();
    			// Unlike the non-integrated path, which does not touch this flag, it is recomputed
    			// here in both directions: 120 tracked against 100 gives true, and a limit of -1
    			// gives false.
    			ProductSubscriptionInfo.isObjectLimitExceeded = (ProductSubscriptionInfo.trackedObjectCt > ProductSubscriptionInfo.subscribedObjectCt) && (ProductSubscriptionInfo.subscribedObjectCt != -1);
    			// A free edition, or a standard one without the add-on, gets the free-edition
    			// backup configuration.
    			if (ProductSubscriptionInfo.subscriptionType == EditionType.Free.ordinal() || 
    					(ProductSubscriptionInfo.subscriptionType == EditionType.Standard.ordinal() && !ProductSubscriptionInfo.isADMPBackupAddon)) { 
    				ConfigureBackupSettings.configureSettingsforFreeEdition();
    			}
    			LogWriter.general.info(String.format("tracked obj count: %d", ProductSubscriptionInfo.trackedObjectCt));
    		}
    	}
    	catch (Exception e) 
    	{
    		LogWriter.general.severe("Error in setLicense"+e);
    		e.printStackTrace();
    	}
    }

    /**
     * Returns true only when demo.conf exists in the conf folder under server.dir and its
     * demo.isDemo property is exactly true. A missing file or property ends in the catch and gives
     * false.
     */
    public static boolean isDemo() {
        String isDemo = null;
        try {

            String fileHome = new String(System.getProperty("server.dir") + File.separator + "conf");
            Properties installProp = new Properties();
            File installFile = new File(fileHome + File.separator + "demo.conf");
            if (installFile.exists()) {
                installProp.load(new FileInputStream(installFile));
                isDemo = installProp.getProperty("demo.isDemo");
            }
            if(isDemo.equals("true")){
              return true;
            } else {
            	return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return false;
    }

    /**
     * Convenience overload using fresh details from LicenseManager; like the other overload, it
     * reads the registration and install dates held in ProductSubscriptionInfo.
     */
    public static int getSubscriptionType() {
        return getSubscriptionType(LicenseManager.getLicenseDetails());
    }
    
    /**
     * Turns the first letter of LICENSE_TYPE_CODE into an EditionType ordinal: F is free, T is
     * trial, R is standard, and anything else or any error gives -1. A registered, non-integrated
     * install with T always counts as an extended trial, and with F only within the windows tested
     * below.
     */
    public static int getSubscriptionType(JSONObject licenseDetails) {
        try {
            char licenseTypeCode = ((String) licenseDetails.get("LICENSE_TYPE_CODE")).charAt(0);
            if(((licenseTypeCode == 'T') || (licenseTypeCode == 'F')) && (!GeneralUtil.isRMPIntegratedToADMP()) && ProductSubscriptionInfo.isRegistered){
            	java.util.Date today = new java.util.Date();
            	
            	if (GeneralUtil.isRMPIntegratedToADMP ())
            	{
            		if (licenseTypeCode == 'T') {
            			return EditionType.ExtendedTrial.ordinal();
            		} else {
            			return EditionType.Free.ordinal();
            		}
            	}
                // With F, the extended trial applies when the install is 31 to 44 days old. It
                // also applies when registration came within 30 days of install and at most 15
                // days ago. Installed 20 days ago and registered 5 days ago: 20 - 5 = 15 and 5 is
                // at most 15, so extended trial. Installed 60 days ago and registered 20 days ago:
                // 40 exceeds 30 and day 60 is outside 31 to 44, so free.
                int daysSinceRegistered = (int)((today.getTime() - ProductSubscriptionInfo.registeredDate.getTime())/86400000);
                int daysSinceInstalled = (int)((today.getTime() - ProductSubscriptionInfo.installedDate.getTime())/86400000);
                //Extended trial: registered within 30 days of installation and for 15 days after registering
                if((licenseTypeCode == 'T') || (daysSinceInstalled > 30 && daysSinceInstalled < 45) || ((daysSinceInstalled - daysSinceRegistered) <= 30 && daysSinceRegistered <= 15)){
                	return EditionType.ExtendedTrial.ordinal();
                } else{
                	return EditionType.Free.ordinal();
                }
            } else{
            	if(licenseTypeCode == 'F') {
            		return EditionType.Free.ordinal();
            	} else if(licenseTypeCode == 'T') {
            		return EditionType.Trial.ordinal();
            	} else if(licenseTypeCode == 'R') {
            		return EditionType.Standard.ordinal();
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Builds the fixed set of product, help, community and contact links the UI shows. Only
     * ADMP_ADDON_GET_QUOTE varies: the ZMONIT_ENABLED parameter chooses between two addresses, and
     * a missing or non-true value picks the second. Returns null if building the object throws.
     */
    public static JSONObject getLicensingLinks() {
        try {
        	String isZmonitEnabled = GeneralUtil.getSystemParamsValue("ZMONIT_ENABLED");
        	JSONObject linksObj = new JSONObject();
            linksObj.put("PURCHASE_LINK", "//store.vendor.example/ad-recovery-manager/index.html");
            linksObj.put("HELP_LINK", "/help/index.html");
            linksObj.put("HELP_LINK_OLD", "/help_old/index.html");
            linksObj.put("HELP_LINK_ONLINE", "https://www.vendor.example/ad-recovery-manager/help/");
            linksObj.put("HELP_LINK_ONLINE_OLD", "https://www.vendor.example/ad-recovery-manager/rmp-help/");
            linksObj.put("DOCUMENTS_LINK", "https://www.vendor.example/ad-recovery-manager/document.html?topMenu");
            linksObj.put("VIDEOS_LINK", "https://www.vendor.example/ad-recovery-manager/recovery-manager-plus-videos.html?topMenu");
            linksObj.put("PRIVACY_POLICY" , "//www.vendor.example/ad-recovery-manager/privacy.html");
            linksObj.put("TERMS_OF_SERVICE", "//www.vendor.example/ad-recovery-manager/license-agreement.html");
            linksObj.put("SUPPORT_FORM", "//www.vendor.example/ad-recovery-manager/request-support.html");
            linksObj.put("DEMO_FORM", "//www.vendor.example/ad-recovery-manager/demo.html");
            linksObj.put("FEATURE_REQUEST_FORM", "//www.vendor.example/ad-recovery-manager/need-features.html");
            linksObj.put("PRICING_LINK", "//www.vendor.example/ad-recovery-manager/pricing-details.html");
            linksObj.put("REGISTER_LINK", "//vendor.example/ad-recovery-manager/extend-trial.html?path=##UserHostAddress##/License.do?methodToCall=register");
            linksObj.put("GET_QUOTE_LINK", "https://store.vendor.example/ad-recovery-manager/get-quote.html#tabs");
            linksObj.put("ADMP_ADDON_GET_QUOTE", isZmonitEnabled != null && Boolean.parseBoolean(isZmonitEnabled) ? "https://www.partner.example/contact.html" : "https://www.vendor.example/products/ad-manager/get-quote.html?src=admanagerplusproduct");
            linksObj.put("ADMP_ADDON_FAQ", "https://www.vendor.example/products/ad-manager/admanager-kb/admanager-plus-backup-add-on-faq.html");
            linksObj.put("SUPPORT_MAIL", "support@vendor.example");
            linksObj.put("TOLL_FREE_NUMBER", "+1-800-555-0100");
            linksObj.put("DIRECT_DIALLING_NUMBER" , "US : +1-555-555-0100");
            linksObj.put("COMPARE_EDITIONS", "https://www.vendor.example/ad-recovery-manager/compare-editions.html");
            linksObj.put("FORUM_URL", "https://forums.vendor.example/recoverymanager-plus");
            linksObj.put("FORUM_POSTS_URL", "https://discussions.vendor.example/api/json/gettopiclist?portalurl=vendor&forumurl=recoverymanager-plus");
            linksObj.put("FORUM_ANNOUNCEMENTS_URL", "https://discussions.vendor.example/api/json/gettopiclist?portalurl=vendor&forumurl=recoverymanager-plus&topicfilter=announcement");
            linksObj.put("LIVE_CHAT_LINK", "https://chat.vendor.example/adsolutions/drawchat.ls?embedname=recoverymanagerplus");
            linksObj.put("SERVICE_PACK_LINK","https://www.vendor.example/ad-recovery-manager/service-pack.html");
            return linksObj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Rebuilds the notification and reports whether any of its values is 101. A null notification
     * or a non-Integer value ends in the catch and gives false. Each call runs the full
     * getNotification, including its per-domain user counting.
     */
    public static boolean isObjectLimitExceeded() {
        JSONObject jObject = getNotification();
        try {
            Iterator<?> keys = jObject.keys();
            String key;
            do {
                if(!keys.hasNext()) {
                    return false;
                }
                key = (String)keys.next();
            }while(((Integer) jObject.get(key)) != 101);
            return true;
        }catch(Exception e) {
        	return false;
        }
    }
	/**
	 * True when the component key is present, whatever count it carries, including 0.
	 */
	public static boolean hasComponent(String componentName)
	{
		return LicenseManager.getComponentDetails().has(componentName);
	}
	
	/**
	 * Reads one property of a component as text. Returns null when the component is absent, and
	 * also when the property is missing or parsing fails, since the exception is caught here.
	 */
	private static String getComponentProperty(String componentName, String propertyName)
	{
		try
		{
			String returnValue = null;
			JSONObject componentDetails = LicenseManager.getComponentDetails();
			if(componentDetails.has(componentName))
			{
				returnValue = (new JSONObject(componentDetails.get(componentName).toString())).get(propertyName).toString();
			}
			return returnValue;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Limit for one environment: the component count, or -1 for unlimited. When the property is
	 * absent, the default is 0 on a free edition and 1 otherwise. Free editions get fixed counts
	 * for mailboxes (10), SharePoint and OneDrive sites, Google users (10) and the work drive (1).
	 * Text that is neither a number nor unlimited throws NumberFormatException out of this method.
	 */
	public static int licenseSubscriptionCount(Environment environment )
	{
		int subscriptionType = getSubscriptionType();
		int licensedServers = subscriptionType == EditionType.Free.ordinal() ? 0 : 1;
		String licensedServersString = null;
		
		if(environment == Environment.virtual)
		{
			licensedServersString = getComponentProperty(VSPHEREHOSTS_COMPONENT, "NumberOfHosts"); 	
		}
		else if(environment == Environment.windows_server)
		{
			licensedServersString = getComponentProperty(WINDOWSSERVERS_COMPONENT, "NumberOfServers");
			
		}
		else if(environment == Environment.office365)
		{
			licensedServersString = subscriptionType == EditionType.Free.ordinal() ? String.valueOf(10) : getComponentProperty(OFFICE365_MAILBOXES_COMPONENT, ("NumberOfMailboxes"));
		}
		else if(environment == Environment.exporttopst)
		{
			String o365Mailboxes = getComponentProperty(OFFICE365_MAILBOXES_COMPONENT, ("NumberOfMailboxes"));
			// licensedServersString is still null at this point, so this first sum is only the
			// mailbox count, taken as 0 when absent or unlimited.
			licensedServersString =  Integer.toString((licensedServersString != null && !(licensedServersString.equalsIgnoreCase("unlimited")) ? Integer.parseInt(licensedServersString) : 0) + (o365Mailboxes != null && !o365Mailboxes.equalsIgnoreCase("unlimited") ? Integer.parseInt(o365Mailboxes) : 0));
			String exportLicenseCount = GeneralUtil.getSystemParamsValue("PST_EXPORT_LICENSED_COUNT") != null? GeneralUtil.getSystemParamsValue("PST_EXPORT_LICENSED_COUNT") : "0";
			// The stored PST_EXPORT_LICENSED_COUNT is added, and an edition that is not standard
			// with a total of 0 or less gets 10. With 50 mailboxes and 20 stored, the limit is 70;
			// unlimited mailboxes and 20 stored give 20. Unlike getDetails, the EXPORTTOPST
			// component itself is not read here.
			licensedServersString = Integer.toString((licensedServersString != null && !(licensedServersString.equalsIgnoreCase("unlimited")) ? Integer.parseInt(licensedServersString) : 0) + Integer.parseInt(exportLicenseCount));
			if (subscriptionType != EditionType.Standard.ordinal() && Integer.parseInt(licensedServersString) <= 0) {
				licensedServersString = String.valueOf(10);	
			}
		} 
		else if(environment == Environment.sharepoint)
		{
			licensedServersString = subscriptionType == EditionType.Free.ordinal() ? SPConstants.SP_SITES_IN_FREE_EDITION.toString() : getComponentProperty(SHAREPOINT_COMPONENT, ("NumberOfSharePointSites"));
		}
		else if(environment == Environment.onedrive)
		{
			licensedServersString = subscriptionType == EditionType.Free.ordinal() ? SPConstants.OD_SITES_IN_FREE_EDITION.toString() : getComponentProperty(ONEDRIVE_COMPONENT, ("NumberOfOneDriveSites"));
		}
		else if(environment == Environment.admp_rmp)
		{
			licensedServersString = getComponentProperty(ADMP_RMP_DOMAINS_COMPONENT, ("NumberOfDomains"));
		}
		else if(environment == Environment.azure)
		{
			// When integrated, the Azure object limit defaults to 1000000. It takes
			// NumberOfActiveUser from the Backup component only when that component's Backup
			// property reads true.
			if (GeneralUtil.isRMPIntegratedToADMP ()) {
				String isRMPAddon = getComponentProperty("Backup", ("Backup"));
				String noOfAzureeUsers = "1000000"; //10 Lakhs is for giving unlimited users for ADMP.
				if(isRMPAddon != null && isRMPAddon.equalsIgnoreCase("true")) {
				 noOfAzureeUsers = getComponentProperty("Backup", ("NumberOfActiveUser"));
				 if(noOfAzureeUsers == null)
				 {
					 //No user count in the add-on, so fall back to the max value
					 noOfAzureeUsers = "1000000";
				 }
				}
				licensedServersString = noOfAzureeUsers;
			} else {
			licensedServersString = getComponentProperty(AZURE_COMPONENT, ("NumberOfObjects"));
			}
		} else if(environment == Environment.gsuite_user)
		{
			// The integrated Google-user limit follows the same rule, with a default of 5.
			if (GeneralUtil.isRMPIntegratedToADMP ()) {
				String isRMPAddon = getComponentProperty("Backup", ("Backup"));
				String noOfGoogleUsers = "5"; //5 is for g suite google users.
				if(isRMPAddon != null && isRMPAddon.equalsIgnoreCase("true")) {
				 noOfGoogleUsers = getComponentProperty("Backup", ("NumberOfActiveUser"));
				 if(noOfGoogleUsers == null)
				 {
					 //No user count in the add-on, so fall back to the default value
					 noOfGoogleUsers = "5";
				 }
				}
				licensedServersString = noOfGoogleUsers;
			} else {
			licensedServersString = subscriptionType == EditionType.Free.ordinal() ? String.valueOf(10) : getComponentProperty(GSUITE_USERS_COMPONENT, ("NumberOfGoogleUsers"));
			}
		} else if(environment == Environment.workdrive) {
			// A free edition allows 1 work-drive user. Otherwise the limit is the component's
			// count, or, when that is absent, unlimited for an edition that is not standard and 0
			// for a standard one.
			licensedServersString = subscriptionType == EditionType.Free.ordinal() 
					? String.valueOf(1) : (getComponentProperty(ZOHO_USERS_COMPONENT, ("NumberOfZohoUsers")) != null ? getComponentProperty(ZOHO_USERS_COMPONENT, ("NumberOfZohoUsers")) : ((subscriptionType != EditionType.Standard.ordinal()) ? "unlimited" : String.valueOf(0)));		
		}
		// A null text keeps the edition default chosen at the top; unlimited becomes -1.
		if(licensedServersString != null)
		{
			if(!licensedServersString.equalsIgnoreCase("unlimited"))
			{
				licensedServers = Integer.valueOf(licensedServersString);
			}
			else
			{
				licensedServers = -1;
			}
		}			
		return licensedServers;
	}
	
	/**
	 * Compares the limit with the items now licensed and reframes when usage is higher. A limit of
	 * 5 with 7 in use gives -2 and calls reframeLicenses(environment, 5). An unlimited limit
	 * leaves the available count at 0, so it never reframes. Errors are printed and swallowed.
	 */
	public static void checkAndUpdateLicense(Environment environment)
	{
		LogWriter.general.info("API called: LicenseUtil.checkAndUpdateLicense()");
		try
		{
			int licensedCount = LicenseUtil.licenseSubscriptionCount(environment);
			int usedCount = LicenseUtil.getLicenseAppliedCount(environment);
			int availableCount = 0;
			
			if(licensedCount != -1)
			{
				availableCount = licensedCount - usedCount;
			}
			if(availableCount<0)
			{
				LicenseUtil.reframeLicenses(environment,licensedCount);
			}
			// Windows servers also depend on the Objects component. A missing or 0 count marks the
			// AD component as absent and turns any NotRequired machines into Unlicensed. Any other
			// count, including unlimited as -1, marks the DCs NotRequired.
			if(environment == Environment.windows_server) {
				String adObjectsCount = "0";
				if(LicenseUtil.hasComponent("Objects")) {
					adObjectsCount = getComponentProperty("Objects",("NumberOfObjects"));
					if(adObjectsCount == null) {
						adObjectsCount = "0";
					} else if(adObjectsCount.equalsIgnoreCase("unlimited")) {
						adObjectsCount = "-1";
 					}
				}
				boolean isADComponentPresent = Integer.parseInt(adObjectsCount) == 0 ? false : true;
				int notRequiredCount = LicenseUtil.getNotRequiredMachinesCountBMR();
				if(!isADComponentPresent && notRequiredCount > 0) {
					LicenseUtil.reframeLicensesBMRNotRequiredList();
				} 
					
				if(isADComponentPresent) {
					// DCs need no separate license when the AD objects component is present
					LicenseUtil.setLicenseTypeForBMRDCs(LicenseType.NotRequired.ordinal());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Routes to the trimming routine for the environment; azure, exporttopst and admp_rmp have no
	 * routine here and are left unchanged.
	 */
	public static void reframeLicenses(Environment environment, int licensedCount)
	{
		if(environment == Environment.virtual)
		{
			reframeLicensesVM(licensedCount);		
		}
		else if(environment == Environment.windows_server)
		{
			reframeLicensesWindowsServer(licensedCount);
		}
		else if(environment == Environment.office365)
		{
			reframeLicensesO365(licensedCount);
		}
		else if(environment == Environment.sharepoint)
		{
			reframeLicensesSP(licensedCount,SPConstants.SiteType.SharePoint);
		} 
		else if(environment == Environment.onedrive)
		{
			reframeLicensesSP(licensedCount,SPConstants.SiteType.OneDrive);
		}
		else if(environment == Environment.gsuite_user)
		{
			GLicenseManagerServer.reframeLicenses(licensedCount);
		} else if(environment == Environment.workdrive) {
			WDLicenseManagerServer.reframeLicenses(licensedCount);
		}
	}
	
	/**
	 * Keeps the first licensedHosts licensed hosts, in the order getVspheres returns them, and
	 * collects the rest. With a limit of 2 and four licensed hosts, the third and fourth are
	 * unlicensed. IS_VM_CONFIGURED is then set to false whether or not any host was collected.
	 */
	private static void reframeLicensesVM(int licensedHosts)
	{
		LogWriter.virtual.info("API called: LicenseUtil.reframeLicensesVM("+licensedHosts+")");
		try
		{
			ArrayList toDisable = new ArrayList();

			JSONArray vspheres = VirtualConfigurationServerUtil.getVspheres(0L);
			for(int j=0; j< vspheres.length(); j++)
			{
				JSONObject vsphereObject = vspheres.getJSONObject(j);
				
				long vsphereid = Long.parseLong(vsphereObject.get("vsphereid").toString());
				Boolean isLicensed = (Boolean)vsphereObject.get("islicensed");
				
				if(isLicensed)
				{
					licensedHosts -= 1;
					
					if(licensedHosts < 0)
					{
						toDisable.add(vsphereid);
					}
				}
			}

			disableLicenseForVMServers(toDisable);

			UpdateQuery query = new UpdateQueryImpl("SystemParams");
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_VM_CONFIGURED", 0);
			query.setCriteria(criteria);
			query.setUpdateColumn("PARAM_VALUE", "false");
			CommonUtil.getPersistence().update(query);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes false into IS_LICENSED for the collected host ids, then has LicenseHandler remove
	 * their host entries.
	 */
	private static void disableLicenseForVMServers(ArrayList serverIds)
	{
		LogWriter.virtual.info("API called: LicenseUtil.disableLicenseForVMServers("+serverIds+")");
		try
		{
			UpdateQuery query = new UpdateQueryImpl("RMPVSPHEREDetails");
			Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"),serverIds.toArray(),8);
			query.setCriteria(criteria);
			query.setUpdateColumn("IS_LICENSED",  Boolean.toString(false));
			CommonUtil.getPersistence().update(query);
			
			LicenseHandler.removeHostEntries(serverIds,true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same first-come rule for Windows servers. Only machines already Licensed use up the count,
	 * and those beyond it are collected by serverID and set Unlicensed through the DC_ID column.
	 * IS_WINDOWSSERVER_CONFIGURED is then set to false.
	 */
	private static void reframeLicensesWindowsServer(int licensedServersCount)
	{
		LogWriter.bmr.info("API called: LicenseUtil.reframeLicensesWindowsServer("+licensedServersCount+")");
		try
		{
			ArrayList toDisable = new ArrayList();
			JSONArray windowsServers = BMRDatabase.getBMRMachineDetails(null);

			for(int j=0; j< windowsServers.length(); j++)
			{
				JSONObject serverDetails = windowsServers.getJSONObject(j);

				long serverId = Long.parseLong(serverDetails.get("serverID").toString());
				int isLicensed = (Integer) serverDetails.get("isLicensed");
				if(isLicensed == LicenseType.Licensed.ordinal())
				{
					licensedServersCount -= 1;
					if(licensedServersCount < 0)
					{
						toDisable.add(serverId);
					}
				}
			}
			Criteria disableCriteria =  new Criteria(Column.getColumn("BMRDomainControllers", "DC_ID"),toDisable.toArray(), 8);

			disableLicenseForBMRMachines(disableCriteria);

			UpdateQuery query = new UpdateQueryImpl("SystemParams");
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_WINDOWSSERVER_CONFIGURED", 0);
			query.setCriteria(criteria);
			query.setUpdateColumn("PARAM_VALUE", "false");
			CommonUtil.getPersistence().update(query);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns machines marked NotRequired into Unlicensed through disableLicenseForBMRMachines.
	 * checkAndUpdateLicense calls it when the Objects count is missing or 0.
	 */
	private static void reframeLicensesBMRNotRequiredList()
	{
		Criteria disableCriteria = new Criteria(Column.getColumn("BMRDomainControllers", "IS_LICENSED"), LicenseType.NotRequired.ordinal(), 0);
		disableLicenseForBMRMachines(disableCriteria);
	}
	
	/**
	 * Sets IS_LICENSED to the Unlicensed ordinal on the rows the given criteria select; errors are
	 * printed and swallowed.
	 */
	private static void disableLicenseForBMRMachines(Criteria criteria) {
		LogWriter.bmr.info("API called: LicenseUtil.disableLicenseForBMRMachines()");
		try {
			UpdateQuery query = new UpdateQueryImpl("BMRDomainControllers");
			query.setCriteria(criteria);
			query.setUpdateColumn("IS_LICENSED", LicenseType.Unlicensed.ordinal());
			CommonUtil.getPersistence().update(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the mailbox limit to MailboxManagerServer.unmanageMailboxesForFreeEdition whatever
	 * the edition; errors are printed.
	 */
	private static void reframeLicensesO365(int licensedCount)
	{
		try {
			MailboxManagerServer.unmanageMailboxesForFreeEdition(licensedCount);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Passes the site limit and site type to SPLicenseManagerServer.unmanageSitesForFreeEdition
	 * whatever the edition; errors are printed.
	 */
	private static void reframeLicensesSP(int licensedCount, SPConstants.SiteType siteType)
	{
		try {
			SPLicenseManagerServer.unmanageSitesForFreeEdition(licensedCount, siteType);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes licenseType into IS_LICENSED for rows with OBJECT_TYPE DC, filtered further by a
	 * second criterion on IS_LICENSED against the same value. Errors are printed and swallowed.
	 */
	private static void setLicenseTypeForBMRDCs(int licenseType) {
		try {
			UpdateQuery query = new UpdateQueryImpl("BMRDomainControllers");
			Criteria criteria =  new Criteria(Column.getColumn("BMRDomainControllers", "OBJECT_TYPE"), "DC", 0);
			criteria = criteria.and(new Criteria(Column.getColumn("BMRDomainControllers", "IS_LICENSED"), licenseType, 1));
			query.setCriteria(criteria);
			query.setUpdateColumn("IS_LICENSED", licenseType);
			CommonUtil.getPersistence().update(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Current usage for an environment, taken from the matching getter; admp_rmp and any other
	 * value give 0.
	 */
	public static int getLicenseAppliedCount(Environment environment)
	{
		if(environment == Environment.virtual)
		{
			return getVMHostUsage(false);
		}
		else if(environment == Environment.windows_server)
		{
			return getWindowsServersUsage(false);
		}
		else if(environment == Environment.office365)
		{
			return getMailboxesUsage();
		}
		else if(environment == Environment.exporttopst)
		{
			return getExportToPstUsage();
		}
		else if(environment == Environment.sharepoint)
		{
			return getSitesUsage(SPConstants.SiteType.SharePoint);
		}
		else if(environment == Environment.onedrive)
		{
			return getSitesUsage(SPConstants.SiteType.OneDrive);
		}
		else if(environment == Environment.azure)
		{
			return getAzureObjectsUsage();
		}
		else if(environment == Environment.gsuite_user)
		{
			return getGoogleUsersUsage();
		} 
		else if(environment == Environment.workdrive) {
			return getZohoWorkDriveUsersUsage();
		}
		return 0;
	}
	
	/**
	 * Counts hosts marked islicensed, or every host when needTotalCount is true; on an error, the
	 * count reached so far is returned.
	 */
	public static int getVMHostUsage(Boolean needTotalCount) {
		int retVal = 0;
		try {
			JSONArray vspheres = VirtualConfigurationServerUtil.getVspheres(0L);
			for (int j = 0; j < vspheres.length(); j++) {
				JSONObject vsphereObject = vspheres.getJSONObject(j);
				Boolean isLicensed = (Boolean) vsphereObject.get("islicensed");
				if (isLicensed || needTotalCount) {
					retVal += 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;

	}
	
	/**
	 * Counts machines whose isLicensed holds the Licensed ordinal, or every machine when
	 * needTotalCount is true; on an error, the count reached so far is returned.
	 */
	public static int getWindowsServersUsage(boolean needTotalCount)
	{
		int returnValue = 0;
		try
		{			
			JSONArray windowsServers = BMRDatabase.getBMRMachineDetails(null);
			for(int j=0; j< windowsServers.length(); j++)
			{
				JSONObject serverDetails = windowsServers.getJSONObject(j);

				int isLicensed = (Integer) serverDetails.get("isLicensed");

				if((isLicensed == LicenseType.Licensed.ordinal()) || needTotalCount) {
					returnValue++;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return returnValue;
	}
	
	/**
	 * Licensed mailbox count from MailboxManagerServer; errors give 0, so usage fields never fail
	 * their caller.
	 */
	public static int getMailboxesUsage() {
		try {
			return MailboxManagerServer.getLicensedMailboxCount(null,-1);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Export usage as O365ExportServer reports it, narrowed to int; an error is logged and gives
	 * 0.
	 */
	public static int getExportToPstUsage() {
		try {
			// Exchange - Export Requests
		   return (int) O365ExportServer.getLicenseConsumed(-1, -2, 1);
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getExportToPstUsage, "+e.toString());
			return 0;
		}
	}
	
	/**
	 * Licensed site count for the given type from SPLicenseManagerServer; errors are logged and
	 * give 0.
	 */
	public static int getSitesUsage(SPConstants.SiteType siteType) {
		try {
			return SPLicenseManagerServer.getLicensedSitesCount (siteType);
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getSitesUsage, "+e.toString());
			return 0;
		}
	}
	
	/**
	 * Object usage from AzureBackupUtil; errors are logged and give 0.
	 */
	public static int getAzureObjectsUsage() {
		try {
			return AzureBackupUtil.getObjectsUsage();
		} catch (Exception e) {
			LogWriter.azure.severe("Exception in getAzureObjectsUsage, "+e.toString());
			return 0;
		}
	}
	
	/**
	 * optInt gives 0 when LICENSED_USERS_COUNT is absent, and errors also give 0.
	 */
	public static int getGoogleUsersUsage() {
		try {
			return GLicenseManagerServer.getLicenseDetails().optInt("LICENSED_USERS_COUNT");
		} catch (Exception e) {
			LogWriter.azure.severe("Exception in getAzureObjectsUsage, "+e.toString());
			return 0;
		}
	}
	
	/**
	 * optInt gives 0 when LICENSED_USERS_COUNT is absent, and errors also give 0.
	 */
	public static int getZohoWorkDriveUsersUsage() {
		try {
			return WDLicenseManagerServer.getLicenseDetails().optInt("LICENSED_USERS_COUNT");
		} catch (Exception e) {
			LogWriter.workdrive.severe("Exception in getZohoWorkDriveUsersUsage, "+e.toString());
			return 0;
		}
	}
	
	/**
	 * Counts machines whose isLicensed holds the NotRequired ordinal; errors leave the count
	 * reached so far.
	 */
	public static int getNotRequiredMachinesCountBMR() {
		int returnValue = 0;
		try
		{			
			JSONArray machines = BMRDatabase.getBMRMachineDetails(null);
			for(int j=0; j< machines.length(); j++) {
				JSONObject machine = machines.getJSONObject(j);
				int isLicensed = (Integer) machine.get("isLicensed");
				if(isLicensed == LicenseType.NotRequired.ordinal()) {
					returnValue++;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return returnValue;
	}
	
	/**
	 * Copies the uploaded file into a license folder under the user.dir system property, creating
	 * the folder when needed, and returns the copy's absolute path. A file with the same name is
	 * overwritten. Read and write errors are logged and rethrown, and both streams are closed in
	 * finally.
	 */
	public static String storeFile(String fileName, File formFile) throws Exception
    {
       FileOutputStream fout = null;
       File saveFile = null;
       InputStream fileInput =null;
        try
        {
            fileInput = new FileInputStream(formFile);
            byte[] file = new byte[fileInput.available()];
            fileInput.read(file);
            String currentPath = System.getProperty("user.dir");
            String directory = currentPath + File.separator + "license";
            File saveDir = new File(directory);
            if (!saveDir.exists())
            {
                saveDir.mkdirs();
            }
            saveFile = new File(directory + File.separator + fileName);
            fout = new FileOutputStream(saveFile);
            fout.write(file);
            fout.close();
            LogWriter.general.log(Level.INFO, "The License File " + fileName + " stored successfully...");
        }
        catch (FileNotFoundException ex)
        {
            LogWriter.general.log(Level.WARNING, "Exception while storing the licence file under license directory ", ex);
            throw ex;
        }
        catch (IOException ex)
        {
            LogWriter.general.log(Level.WARNING, "Exception while storing the licence file under license directory ", ex);
            throw ex;
        }
        finally
        {
           try{
               if(fout != null){
                   fout.close();
               }
           }catch(Exception e){
               e.printStackTrace();
           }
           try{
               if(fileInput != null){
                   fileInput.close();
               }
           }catch(Exception e){
               e.printStackTrace();
           }
            
         }  
           return saveFile.getAbsolutePath();
    }
	/**
	 * Tries the file as a combined license. If it contains a component named for this product,
	 * that component's license is given to a new LicenseManager, and the file at its license
	 * location is applied with upgrade. Returns false when the component is absent or anything
	 * fails.
	 */
	private static boolean upgradeAD360License(String licensePath) {
        boolean upgradeStatus = false;
        try {
            LicenseXMLParser xmlParser = new LicenseXMLParser(licensePath);
            if (xmlParser.isComponentPresent("CalvoDex RecoveryManager Plus"))
            {
                LogWriter.general.info("AD360 License : RMP License is available! Going to upgrade RMP");
                String rmpLicense = xmlParser.getComponentLicense("CalvoDex RecoveryManager Plus");
                LicenseManager licenseManager = new LicenseManager("CalvoDex RecoveryManager Plus",rmpLicense);
                upgradeStatus = upgrade(licenseManager.getLicenseFileLocation());
            }
        } catch (Exception e) {
            LogWriter.general.info("Error while applying AD360 license : " + e.getMessage());
            e.printStackTrace();
        }
        return upgradeStatus;
    }
	
	 /**
	  * Returns the named multipart field, or null. A statusProps request attribute turns into an
	  * IAMSecurityException carrying its STATUS_MESSAGE, rethrown as a new exception with the same
	  * message. Any other error is printed and gives null.
	  */
	 public static UploadedFileItem getUploadedItemFromRequest(HttpServletRequest request, String paramName) throws IAMSecurityException {
			UploadedFileItem uploadedFileItem = null;
			try {
				Properties statusProps = (Properties) request.getAttribute("statusProps");
				if(statusProps != null){
					throw new IAMSecurityException((String) statusProps.get("STATUS_MESSAGE"));
				}
				uploadedFileItem = SecurityRequestWrapper.getInstance(request).getMultipartParameter(paramName);
			} catch(IAMSecurityException iamEx) {
				throw new IAMSecurityException(iamEx.getMessage());
			} catch(Exception e) {
				e.printStackTrace();
			}
			return uploadedFileItem;
	}
	
	/**
	 * Unwraps the uploaded item to its file, or null when the field is absent; security exceptions
	 * pass through to the caller.
	 */
	public static File getFileFromRequest(HttpServletRequest request, String paramName) throws IAMSecurityException {
			File file = null;
			try{
				UploadedFileItem item = getUploadedItemFromRequest(request, paramName);
				if(item != null){
					file = item.getUploadedFile();
				}
			}catch(IAMSecurityException iamEx) {
				throw iamEx;
			}catch(Exception e) {
				e.printStackTrace();
			}
			return file;
	}
	
	/**
	 * Reads the key recorded in a license file through InputFileParser. Exceptions propagate, so
	 * upgradeLicense returns false when either file cannot be read. upgradeLicense compares the
	 * installed and new keys to tell a new license from one applied again.
	 */
	private static String getLicenseKey(String licensePath) throws Exception {
		String licenseKey;
		InputFileParser parser = new InputFileParser(licensePath); 
		DataClass data = parser.getDataClass();
	    licenseKey = data.getLicenseFileKey();
		return licenseKey;
	}
	
	
}
