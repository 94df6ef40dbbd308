/*
 * Builds, once at class loading, the fixed file-system locations the product uses, all derived
 * from one root directory taken from the first set of the server.dir, server.home and product.home
 * system properties. Most paths join parts with File.separator, but BIN_DIR and DATA_DIR use a
 * literal backslash, and a few entries (ES_DATA_RELATIVE_PATH, WORKDRIVE_BACKUP_TEMP_DIR, and
 * ES_ARCHIVE_DIR when ISADMP is false) are relative. ISADMP, read from the build's product name,
 * picks the web application folder and the archive location.
 */
package com.calvodex.rmp.util;

import com.calvodex.rmp.common.LogWriter;

import java.io.File;

public final class RmpPaths {

	//Root directory
	private static String rmpRootDir;
	public static final String RMP_ROOT_DIR;

	//Server directory
	public static final String BIN_DIR;
	public static final String RMP_BIN_DIR;
	public static final String DATA_DIR;

	public static final String REM_CMD_EXEC = "RemCmdExe.vbs";
	public static final String PS_EXEC_PATH;
	
	//Local elastic search related paths
	public static final String ES_PATH;
	public static final String ES_EXCLUDE_PATH;
	public static final String ES_CONF_PATH;
	public static final String ES_HEAP_DUMP;
	public static final String ES_DATA_PATH;
	public static final String ES_DATA_RELATIVE_PATH;
	public static final String EXCHANGE_DATA_FOLDER = "exchangedata";
	public static final String ES_LOGS_PATH;
	public static final String ES_BIN;
	public static final String ES_EXEC = "elasticsearch.bat";
	public static final String ES_SERVER_PATH = "https://downloads.vendor.example/product/ES.zip";

	public static final String SP_DATA_FOLDER = "spdata";

	//storage config paths
	public static final String STORAGE_CONFIG_PATH;
	public static final String STORAGE_CONFIG_XML;

	//GSuite Config Paths
	public static final String GSUITE_DATA_FOLDER = "gsuite";
	public static final String GSUITE;

	public static final String FORM_FILE_TEMP;
	
	public static final boolean ISADMP;
	//Gsuite Attachment path
	public static final String GSUITE_TEMP_ATTACHMENTS;

	public static final String ES_ARCHIVE_DIR;

	public static final String WORKDRIVE_DATA_FOLDER = "workdrive";
	public static final String WORKDRIVE_TEMP_ATTACHMENTS;

	public static final String WORKDRIVE_BACKUP_TEMP_DIR;

	static{
		try{
			if(System.getProperty("server.dir")!=null){
				rmpRootDir = System.getProperty("server.dir");
			}
			else if(System.getProperty("server.home")!=null){
				rmpRootDir = System.getProperty("server.home");
			}
			else {
				rmpRootDir = System.getProperty("product.home");
			}
		}catch (Exception e){
			LogWriter.general.severe(LogWriter.getStackTrace(e));
			rmpRootDir = System.getProperty("server.dir");
		}
		// If none of the properties is set, the root is null and every path built from it starts
		// with the text "null".
		RMP_ROOT_DIR = rmpRootDir;
		BIN_DIR = RMP_ROOT_DIR + "\\Bin";
		// For a root of C:\App this gives C:\App\Bin\RMP, and PS_EXEC_PATH becomes
		// C:\App\Bin\RMP\RemoteExec.exe on Windows.
		RMP_BIN_DIR = BIN_DIR + "\\RMP";
		DATA_DIR = RMP_ROOT_DIR + "\\Data";
		PS_EXEC_PATH= RMP_BIN_DIR + File.separator + "RemoteExec.exe";
		ES_PATH = RMP_ROOT_DIR + File.separator + "ES";
		ES_EXCLUDE_PATH = ES_PATH + File.separator + "Exclude.txt";
		ES_CONF_PATH = ES_PATH + File.separator + "config";
		ES_HEAP_DUMP = ES_PATH + File.separator + "heapdump";
		ES_DATA_PATH = RMP_ROOT_DIR + File.separator + "esdata";
		// Resolved against the process's working directory, not against RMP_ROOT_DIR.
		ES_DATA_RELATIVE_PATH = "."+ File.separator + ".."+ File.separator + "esdata";
		ES_LOGS_PATH = RMP_ROOT_DIR + File.separator + "logs" + File.separator + "eslogs";
		ES_BIN = ES_PATH + File.separator + "bin";
		STORAGE_CONFIG_PATH = RMP_ROOT_DIR + File.separator + "conf" + File.separator + "BackupStorage";
		STORAGE_CONFIG_XML = STORAGE_CONFIG_PATH + File.separator + "StorageConfig.xml";
		GSUITE = RMP_ROOT_DIR + File.separator +"gsuite";
		FORM_FILE_TEMP = RMP_ROOT_DIR + File.separator + "formfiles";
		// True only when the build's product.name equals that fixed name, ignoring case.
		ISADMP = GeneralUtil.getBuildProperty("product.name").equalsIgnoreCase("CalvoDex ADManager Plus");
		
		// The webapp folder is "adsm" when ISADMP is true and "admp_rmp" otherwise.
		GSUITE_TEMP_ATTACHMENTS = RMP_ROOT_DIR + File.separator + "webapps" + File.separator + ( ISADMP ? "adsm" : "admp_rmp") + File.separator + "gsuite" + File.separator +"tempAttachments";

		ES_ARCHIVE_DIR = ISADMP ? (ES_PATH + File.separator + "es_backup_archive") : ("./../es_backup_archive");
		
		// Unlike the GSuite path, this one always uses the admp_rmp folder whatever ISADMP says.
		WORKDRIVE_TEMP_ATTACHMENTS = RMP_ROOT_DIR + File.separator + "webapps" + File.separator + "admp_rmp" + File.separator + WORKDRIVE_DATA_FOLDER + File.separator + "tempAttachments";

		// Relative to the working directory with no root prefix, giving workdrive\temp on Windows.
		WORKDRIVE_BACKUP_TEMP_DIR = WORKDRIVE_DATA_FOLDER + File.separator +"temp";

	}
}
