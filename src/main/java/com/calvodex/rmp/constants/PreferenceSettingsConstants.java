/*
 * Static lookup tables for group-policy preference settings, with no state that changes after
 * class loading. Masks 5107–5122 resolve to Machine categories and 5123–5141 to User categories
 * through three parallel switches, which give a display name, a file name with its scope, and an
 * array of grouped names. A category's file name, lowercased, keys extensionsMap to a bracketed
 * GUID pair, and getSingleGuidExtension cuts the second GUID out of that pair. Separate lists mark
 * XML attributes to exclude and preferences that need special handling.
 */
package com.calvodex.rmp.constants;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * All members are static and the class is used without instances; extensionsMap is the only
 * non-final field, filled once by the static initializer when the class loads.
 */
public class PreferenceSettingsConstants {

	public static final String PREFERENCE_SETTING_ID = "SETTING_ID";
	public static final String PREFERENCE_UNIQUE_ID = "UNIQUE_ID";
	public static final String PREFERENCE_STATUS_ID = "STATUS_ID";
	public static final String PREFERENCE_STATUS_VALUE = "STATUS_VALUE";
	public static final String PREFERENCE_SETTING_TYPE = "SETTING_TYPE";
	public static final String PREFERENCE_XML_ATTRIBUTE = "XML_ATTRIBUTE";
	public static final String PREFERENCE_DISPLAY_NAME = "DISPLAY_NAME";
	
	/**
	 * Each array is returned whole by getPreferenceSettings; categories that exist under both
	 * scopes, such as Files for 5108 and 5126, hand back the same array instance, so callers share
	 * it.
	 */
	private static final String[] ENVIRONMENTVARIABLES = {"EnvironmentVariable"};
	private static final String[] FILES = {"File"};
	private static final String[] FOLDERS = {"Folder"};
	private static final String[] INIFILES = {"Ini"};
	private static final String[] REGISTRYSETTINGS = {"Registry","Collection"};
	private static final String[] NETWORKSHARESETTINGS = {"NetShare"};
	private static final String[] SHORTCUTS = {"Shortcut"};
	private static final String[] DATASOURCES = {"DataSource"};
	private static final String[] DEVICES = {"Device"};
	private static final String[] FOLDEROPTIONS = {"FileType","GlobalFolderOptions","OpenWith","GlobalFolderOptionsVista"};
	private static final String[] GROUPS = {"Group","User"};
	private static final String[] NETWORKOPTIONS = {"VPN","DUN"};
	private static final String[] POWEROPTIONS = {"PowerScheme","GlobalPowerOptionsV2","GlobalPowerOptions"};
	private static final String[] PRINTERS = {"PortPrinter","SharedPrinter","LocalPrinter"};
	private static final String[] SCHEDULEDTASKS = {"ImmediateTask","Task","TaskV2","ImmediateTaskV2"};
	private static final String[] NTSERVICES = {"NTService"};
	private static final String[] APPLICATIONS = {"Application"};
	private static final String[] DRIVES = {"Drive"};
	private static final String[] INTERNETSETTINGS = {"IE10", "IE7", "Internet","IE8"};
	private static final String[] REGIONAL = {"RegionalOptions"};
	private static final String[] STARTMENUTASKBAR ={"StartMenu","StartMenuVista"};
	
	public static final String CORE_GPP = "{00000000-0000-0000-0000-000000000000}";

	/**
	 * Keys are stored lowercase, because getPairGuidExtension lowercases its argument before
	 * lookup; an entry with a mixed-case key would never be found.
	 */
	private static HashMap<String, String> extensionsMap = null;

	/**
	 * Attribute names matched exactly and case-sensitively by checkGPPExcludeAttributess, so
	 * "Filters" and "filters" are treated differently.
	 */
	private static final ArrayList<String> EXCLUDEATTRIBUTES = new ArrayList<>(
			Arrays.asList("changed","clsid","uid","image","cpassword","extid","Filters","pidl","deviceType","deviceTypeID",
					 "subAuthority","removeAccounts","customSettings","nameGuid"
					));

	/**
	 * Both names also appear in FOLDEROPTIONS; isSpecialHandlingNeeded matches them by exact,
	 * case-sensitive comparison.
	 */
	private static final ArrayList<String> SPECIAL_PREFERENCES = new ArrayList<>(
			Arrays.asList("GlobalFolderOptionsVista","GlobalFolderOptions"
						));
	 
	/**
	 * Each entry, lowercased, is a key of extensionsMap and equals a User fileName from
	 * getPreferenceSettingFileDetails, so these names can be fed straight to getPairGuidExtension.
	 */
	private static final ArrayList<String> USER_CONFIGURATION_PREFERENCES = new ArrayList<>(
			Arrays.asList("Applications","Drives","EnvironmentVariables","Files","Folders","IniFiles","Registry","Shortcuts","DataSources",
							"Devices","FolderOptions","InternetSettings","Groups","NetworkOptions","PowerOptions","Printers",
							"RegionalOptions","ScheduledTasks","StartMenuTaskbar"
						));
	
	/**
	 * Differs from the User list by including NetworkShares and Services and omitting
	 * Applications, Drives, InternetSettings, RegionalOptions and StartMenuTaskbar; every entry
	 * also has an extensionsMap key.
	 */
	private static final ArrayList<String> MACHINE_CONFIGURATION_PREFERENCES = new ArrayList<>(
			Arrays.asList("EnvironmentVariables","Files","Folders","IniFiles","Registry","NetworkShares","Shortcuts",
						  "DataSources","Devices","FolderOptions","Groups","NetworkOptions","PowerOptions","Printers",
						  "ScheduledTasks","Services"
						));

	static {
		// Every value is a bracketed pair of braced GUIDs except "applications", whose plain value
		// has no braces or brackets, so getSingleGuidExtension yields "" for it.
		extensionsMap = new HashMap<>();
		extensionsMap.put("environmentvariables", "[{0E28E245-9368-4853-AD84-6DA3BA35BB75}{35141B6B-498A-4CC7-AD59-CEF93D89B2CE}]");
		extensionsMap.put("files", "[{7150F9BF-48AD-4DA4-A49C-29EF4A8369BA}{3BAE7E51-E3F4-41D0-853D-9BB9FD47605F}]");
		extensionsMap.put("folders", "[{6232C319-91AC-4931-9385-E70C2B099F0E}{3EC4E9D3-714D-471F-88DC-4DD4471AAB47}]");
		extensionsMap.put("inifiles", "[{74EE6C03-5363-4554-B161-627540339CAB}{516FC620-5D34-4B08-8165-6A06B623EDEB}]");
		extensionsMap.put("registry", "[{B087BE9D-ED37-454F-AF9C-04291E351182}{BEE07A6A-EC9F-4659-B8C9-0B1937907C83}]");
		extensionsMap.put("networkshares", "[{6A4C88C6-C502-4F74-8F60-2CB23EDC24E2}{BFCBBEB0-9DF4-4C0C-A728-434EA66A0373}]");
		extensionsMap.put("shortcuts", "[{C418DD9D-0D14-4EFB-8FBF-CFE535C8FAC7}{CEFFA6E2-E3BD-421B-852C-6F6A79A59BC1}]");
		extensionsMap.put("datasources", "[{728EE579-943C-4519-9EF7-AB56765798ED}{1612B55C-243C-48DD-A449-FFC097B19776}]");
		extensionsMap.put("devices", "[{1A6364EB-776B-4120-ADE1-B63A406A76B5}{1B767E9A-7BE4-4D35-85C1-2E174A7BA951}]");
		extensionsMap.put("folderoptions", "[{A3F3E39B-5D83-4940-B954-28315B82F0A8}{3BFAE46A-7F3A-467B-8CEA-6AA34DC71F53}]");
		extensionsMap.put("groups", "[{17D89FEC-5C44-4972-B12D-241CAEF74509}{79F92669-4224-476C-9C5C-6EFB4D87DF4A}]");
		extensionsMap.put("networkoptions", "[{3A0DBA37-F8B2-4356-83DE-3E90BD5C261F}{949FB894-E883-42C6-88C1-29169720E8CA}]");
		extensionsMap.put("poweroptions", "[{E62688F0-25FD-4C90-BFF5-F508B9D2E31F}{9AD2BAFE-63B4-4883-A08C-C3C6196BCAFD}]");
		extensionsMap.put("printers", "[{BC75B1ED-5833-4858-9BB8-CBF0B166DF9D}{A8C42CEA-CDB8-4388-97F4-5831F933DA84}]");
		extensionsMap.put("scheduledtasks", "[{AADCED64-746C-4633-A97C-D61349046527}{CAB54552-DEEA-4691-817E-ED4A4D1AFC72}]");
		extensionsMap.put("services", "[{91FBB303-0CD5-4055-BF42-E512A681B325}{CC5746A9-9B74-4BE5-AE2E-64379C86E0E4}]");
		extensionsMap.put("applications", "Application");
		extensionsMap.put("drives", "[{5794DAFD-BE60-433F-88A2-1A31939AC01F}{2EA1A81B-48E5-45E9-8BB7-A6E3AC170006}]");
		extensionsMap.put("internetsettings", "[{E47248BA-94CC-49C4-BBB5-9EB7F05183D0}{5C935941-A954-4F7C-B507-885941ECE5C4}]");
		extensionsMap.put("regionaloptions", "[{E5094040-C46C-4115-B030-04FB2E545B00}{B9CCA4DE-E2B9-4CBD-BF7D-11B6EBFBDDF7}]");
		extensionsMap.put("startmenutaskbar", "[{E4F48E54-F38D-4884-BFB9-D4D2E5729C18}{CF848D48-888D-4F45-B530-6A201E62A605}]");
	}

	/**
	 * Display names can differ from the file names in getPreferenceSettingFileDetails: 5111 gives
	 * "RegistrySettings" against "Registry", 5122 "NTServices" against "Services", 5139 "Regional"
	 * against "RegionalOptions". Any mask outside 5107–5141 falls through to "".
	 */
	public static String getPreferenceSettingName(int attrMask){
		switch(attrMask){
			case 5107:return "EnvironmentVariables";
			case 5108:return "Files";
			case 5109:return "Folders";
			case 5110:return "IniFiles";
			case 5111:return "RegistrySettings";
			case 5112:return "NetworkShareSettings";
			case 5113:return "Shortcuts";
			case 5114:return "DataSources";
			case 5115:return "Devices";
			case 5116:return "FolderOptions"; 
			case 5117:return "Groups"; 
			case 5118:return "NetworkOptions"; 
			case 5119:return "PowerOptions"; 
			case 5120:return "Printers"; 
			case 5121:return "ScheduledTasks";
			case 5122:return "NTServices";

			case 5123:return "Applications";
			case 5124:return "Drives";
			case 5125:return "EnvironmentVariables";
			case 5126:return "Files";
			case 5127:return "Folders";
			case 5128:return "IniFiles";
			case 5129:return "RegistrySettings";
			case 5130:return "Shortcuts";
			case 5131:return "DataSources";
			case 5132:return "Devices";
			case 5133:return "FolderOptions"; 
			case 5134:return "InternetSettings"; 
			case 5135:return "Groups"; 
			case 5136:return "NetworkOptions"; 
			case 5137:return "PowerOptions"; 
			case 5138:return "Printers"; 
			case 5139:return "Regional";
			case 5140:return "ScheduledTasks";
			case 5141:return "StartMenuTaskbar";
		}
		return "";
	}

	// Maps an attribute mask to the preference XML file name and whether it lives under Machine or User
	public static JSONObject getPreferenceSettingFileDetails(int attrMask){
		// Both fields start empty, so an unmatched mask takes the default branch and still returns
		// an object holding "fileName" and "gpoUserMach" as empty strings, never an empty object.
		JSONObject fileDetails = new JSONObject();
		String fileName = "";
		String userOrMach = "";
		try{
			switch(attrMask){
				case 5107:fileName = "EnvironmentVariables";userOrMach = "Machine";break;
				case 5108:fileName = "Files";userOrMach = "Machine";break;
				case 5109:fileName = "Folders";userOrMach = "Machine";break;
				case 5110:fileName = "IniFiles";userOrMach = "Machine";break;
				case 5111:fileName = "Registry";userOrMach = "Machine";break;
				case 5112:fileName = "NetworkShares";userOrMach = "Machine";break;
				case 5113:fileName = "Shortcuts";userOrMach = "Machine";break;
				case 5114:fileName = "DataSources";userOrMach = "Machine";break;
				case 5115:fileName = "Devices";userOrMach = "Machine";break;
				case 5116:fileName = "FolderOptions";userOrMach = "Machine";break;
				case 5117:fileName = "Groups";userOrMach = "Machine";break;
				case 5118:fileName = "NetworkOptions";userOrMach = "Machine";break;
				case 5119:fileName = "PowerOptions";userOrMach = "Machine";break;
				case 5120:fileName = "Printers";userOrMach = "Machine";break;
				case 5121:fileName = "ScheduledTasks";userOrMach = "Machine";break;
				case 5122:fileName = "Services";userOrMach = "Machine";break;

				case 5123:fileName = "Applications";userOrMach = "User";break;
				case 5124:fileName = "Drives";userOrMach = "User";break;
				case 5125:fileName = "EnvironmentVariables";userOrMach = "User";break;
				case 5126:fileName = "Files";userOrMach = "User";break;
				case 5127:fileName = "Folders";userOrMach = "User";break;
				case 5128:fileName = "IniFiles";userOrMach = "User";break;
				case 5129:fileName = "Registry";userOrMach = "User";break;
				case 5130:fileName = "Shortcuts";userOrMach = "User";break;
				case 5131:fileName = "DataSources";userOrMach = "User";break;
				case 5132:fileName = "Devices";userOrMach = "User";break;
				case 5133:fileName = "FolderOptions";userOrMach = "User";break;
				case 5134:fileName = "InternetSettings";userOrMach = "User";break;
				case 5135:fileName = "Groups";userOrMach = "User";break;
				case 5136:fileName = "NetworkOptions";userOrMach = "User";break;
				case 5137:fileName = "PowerOptions";userOrMach = "User";break;
				case 5138:fileName = "Printers";userOrMach = "User";break;
				case 5139:fileName = "RegionalOptions";userOrMach = "User";break;
				case 5140:fileName = "ScheduledTasks";userOrMach = "User";break;
				case 5141:fileName = "StartMenuTaskbar";userOrMach = "User";break;
				default:break;
			}
			fileDetails.put("fileName", fileName);
			fileDetails.put("gpoUserMach", userOrMach);
		}catch(Exception e){
			e.printStackTrace();
			LogWriter.general.severe("getPreferenceSettingFileDetails  : " + e);
		}
		return fileDetails;
	}

	/**
	 * Uses the same mask ranges as the two methods above; an unmatched mask returns a new
	 * zero-length array rather than null, so callers can loop over the result without a check.
	 */
	public static String[] getPreferenceSettings(int attrMask){
		switch(attrMask){
			case 5107:return ENVIRONMENTVARIABLES;
			case 5108:return FILES;
			case 5109:return FOLDERS;
			case 5110:return INIFILES;
			case 5111:return REGISTRYSETTINGS;
			case 5112:return NETWORKSHARESETTINGS;
			case 5113:return SHORTCUTS;
			case 5114:return DATASOURCES;
			case 5115:return DEVICES;
			case 5116:return FOLDEROPTIONS;
			case 5117:return GROUPS;
			case 5118:return NETWORKOPTIONS;
			case 5119:return POWEROPTIONS;
			case 5120:return PRINTERS;
			case 5121:return SCHEDULEDTASKS;
			case 5122:return NTSERVICES;

			case 5123:return APPLICATIONS;
			case 5124:return DRIVES;
			case 5125:return ENVIRONMENTVARIABLES;
			case 5126:return FILES;
			case 5127:return FOLDERS;
			case 5128:return INIFILES;
			case 5129:return REGISTRYSETTINGS;
			case 5130:return SHORTCUTS;
			case 5131:return DATASOURCES;
			case 5132:return DEVICES;
			case 5133:return FOLDEROPTIONS;
			case 5134:return INTERNETSETTINGS;
			case 5135:return GROUPS;
			case 5136:return NETWORKOPTIONS;
			case 5137:return POWEROPTIONS;
			case 5138:return PRINTERS;
			case 5139:return REGIONAL;
			case 5140:return SCHEDULEDTASKS;
			case 5141:return STARTMENUTASKBAR;
		}
		return new String[0];
	}

	public static ArrayList<String> getGPPExcludeAttributess(){
		return EXCLUDEATTRIBUTES;
	}

	/**
	 * Delegates to List.contains, so the match is exact and case-sensitive, and a null argument
	 * simply returns false.
	 */
	public static boolean checkGPPExcludeAttributess(String xmlAttribute){
		return EXCLUDEATTRIBUTES.contains(xmlAttribute);
	}

	/**
	 * True only for the exact strings "GlobalFolderOptionsVista" and "GlobalFolderOptions"; other
	 * folder-option names such as "FileType" return false.
	 */
	public static boolean isSpecialHandlingNeeded(String preferenceName){
		return SPECIAL_PREFERENCES.contains(preferenceName);
	}

	/**
	 * Only a case-insensitive "User" selects the User list; "Machine", any other string and "" all
	 * return the Machine list, and a null configType throws before either list is chosen.
	 */
	public static ArrayList<String> getPreferenceFileNames(String configType){
		if(configType.equalsIgnoreCase("User")){
			return USER_CONFIGURATION_PREFERENCES;
		}
		return MACHINE_CONFIGURATION_PREFERENCES;
	}

	/**
	 * The name is lowercased, so "Files" and "FILES" both find the "files" entry. An unknown name
	 * makes get return null, and the toString call then throws; a null prefName throws as well.
	 * The catch turns both cases into "".
	 */
	public static String getPairGuidExtension(String prefName){
		try{
			return extensionsMap.get(prefName.toLowerCase()).toString();
		}catch(Exception e){
			return "";
		}
	}

	// Returns the second GUID of the pair, e.g. "{...}" between the first '}' and the closing ']'
	public static String getSingleGuidExtension(String prefName){
		try{
			String extension = getPairGuidExtension(prefName);
			// For "[{A}{B}]" the first '}' is at index 3 and ']' at index 7, so substring(4, 7)
			// yields "{B}". For the "Application" value both indexOf calls return -1, substring(0,
			// -1) throws, and the catch returns "". An empty extension fails the same way.
			return extension.substring(extension.indexOf('}') + 1, extension.indexOf(']'));
		}catch(Exception e){
			return "";
		}
	}
}
