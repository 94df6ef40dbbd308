/*
 * Runs a full online database backup into the repository's Backup/DBBackupTask folder, and gathers
 * database facts (engine, version, size, install root) as JSON. The backup path reads the GDPR
 * flag and password settings from the SystemParams table and picks the archive password. It
 * records that password and the file name through BackupPasswordProvider and DBBackupManager, then
 * drives the adapter's BackupHandler and cleans up after it. The info methods each open their own
 * connection, run a query written for postgres or mssql, and close it in finally. Failures are
 * logged and swallowed, so callers get empty or partial results rather than exceptions.
 */
package com.calvodex.rmp.util.backupdb;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbmanager.dbchange.ChangeDBServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONObject;

public class DBUtil {

    public static void executeDBBackupOperation()
    {
        LogWriter.general.info("ESBackupUtil.executeDBBackupOperation started...");
        Hashtable repositoryDetails = DBBackupManager.getRepositoryDetails();        
        try {
            // The repository path comes from DBBackupManager's details table, and the folder is
            // created below it if absent.
            String backupDir = repositoryDetails.get("REPOSITORY_PATH") + File.separator + "Backup" + File.separator +"DBBackupTask" +File.separator;
            LogWriter.virtual.info("DB Backup Directory :"+backupDir);
            File file = new File(backupDir);
		 	if (!file.exists() && !file.isDirectory()) {
		 			file.mkdirs();
		 	}
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm");
	        // The name is "RMP_", then year, month and day, a dash, hour and minute, then ".ezip".
	        // Two runs in the same minute produce the same name.
	        String backupFile = "RMP_"+sdf.format(calendar.getTime())+".ezip";
                String pwd = "";
                boolean isgdprEnabled = false;
                Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_GDPR_ENABLED", QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistenceLite().get("SystemParams", criteria);     
                if(!dataObject.isEmpty())
                {
                    Row row = dataObject.getFirstRow("SystemParams");
                    // Boolean.valueOf is true only for the text "true" in any case, so any other
                    // stored value leaves GDPR off.
                    isgdprEnabled = Boolean.valueOf(row.get("PARAM_VALUE").toString());
                }
                if(isgdprEnabled)
                {
                    criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "DB_BACKUP_PASSWORD", QueryConstants.EQUAL);
                    dataObject = CommonUtil.getPersistenceLite().get("SystemParams", criteria); 
                    // When GDPR is on but no DB_BACKUP_PASSWORD row exists, pwd keeps its initial
                    // value.
                    if(!dataObject.isEmpty())
                    {
                        Row row = dataObject.getFirstRow("SystemParams");
                        pwd = AuthUtil.decryptString(row.get("PARAM_VALUE").toString());
                    }
                }
                else
                {
                    // Without GDPR the archive password is the install's own secret, kept in its configuration
                    pwd = BackupPasswordProvider.getPassword();
                }
                // The password and file name are recorded before doBackup runs, so they are
                // already updated even when the backup then throws.
                BackupPasswordProvider.setPassword(pwd);
                DBBackupManager.setDBBackupFileName(backupFile);
                DBBackupManager.updateBackupFileName();
		BackupDBParams params = new BackupDBParams();
		params.incrementalBackupEnabled = false;
		params.backupStartTime = System.currentTimeMillis();
		params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP;
		params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
		params.backupFolder = new File(backupDir);
		params.backupLabelWaitDuration = 20;
		params.backupMode = BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP;
                params.zipFileName = backupFile;
                params.archivePassword = pwd;
                // mssql overrides the DUMP content type set above with BINARY; other engines keep
                // DUMP.
                if (DBBackupManager.getdbServerName().equalsIgnoreCase("mssql")) {
                    params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.BINARY;
                } 
		BackupHandler backupHandler = RelationalAPI.getInstance().getDBAdapter().getBackupHandler();
		BackupResult backupResult = backupHandler.doBackup(params);
                // The handler reports which files to clean, and they are passed straight back to
                // its doCleanup.
                backupHandler.doCleanup(backupResult.getFilesToBeCleaned());
                // Retention runs only for postgres.
                if(DBBackupManager.getdbServerName().equalsIgnoreCase("postgres"))
                {
                    DBBackupManager.doRetention(5);
                }
                
        }
        catch (Exception ex) {
            LogWriter.virtual.severe(LogWriter.getStackTrace(ex));
            DBBackupManager.updateErrorMsg(ex.getMessage());
        }
        LogWriter.general.info("ESBackupUtil.executeDBBackupOperation completed...");
    }
    public static String getDBVersion()
    {
        DataSet dataSet = null;
        Connection connection = null;
        String versionQuery = null;
        // Stays empty if the query fails or returns no row.
        String dbVersion = "";
        try 
        {
            String dbType = ChangeDBServer.getActiveDB();
            switch(dbType)
            {
                case "postgres":versionQuery = "SELECT VERSION()";
                                    break;
                case "mssql":  versionQuery = "SELECT SUBSTRING(@@VERSION, 0 ,CHARINDEX('Copyright',@@VERSION))";
                                    break;
            }
            connection = RelationalAPI.getInstance().getConnection();
            dataSet =  RelationalAPI.getInstance().executeQuery(versionQuery, connection);
            if(dataSet.next())
            {
                dbVersion = dataSet.getAsString(1);  
            }
            
        }
        catch(Exception ex)
        {
            LogWriter.virtual.severe(LogWriter.getStackTrace(ex));
        }
        finally {
					// Runs in finally, so the connection is released even when the query throws.
					com.calvodex.rmp.db.dbutil.DBUtil.closeDataSetAndConnection(dataSet,connection);
        } 
        return dbVersion;
    }
    /**
     * Declares Exception but catches everything itself, returning 0 on failure.
     */
    private static long getDatabaseSize() throws Exception
    {
        String dbType = ChangeDBServer.getActiveDB();
        String sizeQuery = "";
        long dbSize = 0L;
        DataSet dataSet = null;
        Connection connection = null;
        try 
        {
            switch(dbType)
            {
                case "postgres":sizeQuery = "SELECT PG_DATABASE_SIZE('rmpdb')";
                                 break;
                // SQL Server reports file size in 8 KB pages, so 1280 pages become 1280 * 8 * 1024
                // = 10,485,760 bytes. TYPE = 0 limits the query to data files.
                case "mssql":  sizeQuery = "SELECT CAST(SIZE AS BIGINT) * 8 * 1024 FROM sys.database_files WHERE TYPE = 0";
                                 break;
            }
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(sizeQuery, connection);
            // Each row overwrites dbSize, so the value of the last row returned is the one kept.
            while(dataSet.next())
            {
               dbSize = dataSet.getAsLong(1); 
            }
        }
        catch(Exception e)
        {
            LogWriter.virtual.severe(LogWriter.getStackTrace(e));
        }
        finally {
            com.calvodex.rmp.db.dbutil.DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return dbSize;
    }
    public static JSONObject getDatabaseInfo()
    {
        JSONObject databaseInfo = new JSONObject();
        try
        {
            databaseInfo.put("DATABASE", ChangeDBServer.getActiveDB());
            String dbVersion = getDBVersion();
            // The version is cut right after an "X64" or "X86" marker plus one character,
            // otherwise kept whole. For "... 15.0 (X64) Sep 24 ...", indexOf lands on X, and +4
            // ends the text at the closing ")". The check is case-sensitive.
            databaseInfo.put("DB_VERSION",dbVersion.substring(0, dbVersion.contains("X64") ? dbVersion.indexOf("X64")+4 : (dbVersion.contains("X86") ? dbVersion.indexOf("X86")+4 : dbVersion.length())));
            databaseInfo.put("ROOT_DIRECTORY", RmpPaths.RMP_ROOT_DIR);        
            // The raw byte count is passed to GeneralUtil.formatSize for display.
            databaseInfo.put("DATABASE_SIZE", GeneralUtil.formatSize(getDatabaseSize()));
        }
        catch(Exception e)
        {
            LogWriter.virtual.severe(LogWriter.getStackTrace(e));
        }
        // If a step throws, the keys put before it remain and the rest are absent.
        return databaseInfo;
    }
    
   
}
