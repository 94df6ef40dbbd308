/*
 * Builds one search-index document for each backed-up drive resource, a file or a folder; for a
 * file it first has native code encrypt the downloaded copy and move it into the backup
 * repository. A parser is bound to one owner thread, either a team-folder thread or a my-folder
 * thread, and reads the backup identifier, content dumper, repository, secret key and counters
 * from that owner. Callers reset the batch state with initializeBatch, pass each resource to
 * parseResource, then read isBatchSuccessful and getFailureMessage. Parse failures are recorded
 * there instead of being thrown; only write failures reach the caller.
 */
package com.calvodex.rmp.workdrive.backup.resource;

import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.workdrive.util.WDESDumper;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class WDResourceParser
{
    private final WDTeamFolderBackupThread teamFolderBackupThread;
    private final WDMyFolderBackupThread myFolderBackupThread;

    /**
     * Picks which owner field each method uses; the two constructors set exactly one of the two
     * thread fields and leave the other null.
     */
    private boolean isTeamFolder;
    /**
     * Batch result; parseResource only ever sets it to false, so it stays false until
     * initializeBatch runs again.
     */
    private boolean batchSuccessful = true;
    private String failureMessage = null;

    WDResourceParser( WDTeamFolderBackupThread teamFolderBackupThread )
    {
        this.teamFolderBackupThread = teamFolderBackupThread;
        myFolderBackupThread = null;
        isTeamFolder = true;
    }

    WDResourceParser( WDMyFolderBackupThread myFolderBackupThread )
    {
        this.myFolderBackupThread = myFolderBackupThread;
        teamFolderBackupThread = null;
        isTeamFolder = false;
    }

    /**
     * Must run before each batch, because nothing else resets the flag or the message after a
     * failure.
     */
    void initializeBatch()
    {
        batchSuccessful = true;
        failureMessage = null;
    }

    boolean isBatchSuccessful()
    {
        return batchSuccessful;
    }

    String getFailureMessage()
    {
        return failureMessage;
    }

    /**
     * Sends folders to parseFolder and everything else to parseFile, using the flag set on the
     * properties object.
     */
    public void parseResource( WDResourceProperties resourceProp ) throws Exception
    {
        try
        {
            if ( resourceProp.isFolder() )
            {
                parseFolder( resourceProp );
            }
            else
            {
                parseFile( resourceProp );
            }
        }
        catch ( Exception e )
        {
            WDUtil.getLogger().logExceptionStackTrace( e );
            // The write-failure key is matched as a substring of the message, and that exception
            // is rethrown instead of being counted as a batch failure; any other exception, such
            // as a missing JSON key, only marks the batch.
            if ( e.getMessage().contains( "rmp.gsuite.backup.failure_message.failed_to_write" ) )
            {
                throw e;
            }
            // Each caught failure overwrites the last, so only the most recent message in a batch
            // is kept.
            failureMessage = e.toString();
            batchSuccessful = false;
        }
    }

    public void parseFile( WDResourceProperties fileProp ) throws Exception
    {
        HashMap<String, Object> source = new HashMap<>();
        JSONObject attributes = fileProp.getAttributes();

        long userUniqueId;
        long backupIdentifier;
        WDESDumper resourceContentDumper;

        // When the owner's retentionCheck returns true for the file's modified time, the method
        // returns at once: nothing is written, indexed or counted.
        if ( isTeamFolder )
        {
            if ( teamFolderBackupThread.retentionCheck( attributes.getLong( "modified_time_in_millisecond" ) ) )
            {
                return;
            }
            // Team-folder documents always carry -1 as user_unique_id; my-folder documents carry
            // the owning thread's user id.
            userUniqueId = -1;
            backupIdentifier = teamFolderBackupThread.backupCollector.getBackupIdentifier();
            resourceContentDumper = teamFolderBackupThread.backupCollector.getResourceContentDumper();
            source.put( "root_folder_id", teamFolderBackupThread.getTeamId() );
        }
        else
        {
            if ( myFolderBackupThread.retentionCheck( attributes.getLong( "modified_time_in_millisecond" ) ) )
            {
                return;
            }
            userUniqueId = myFolderBackupThread.getUserId();
            backupIdentifier = myFolderBackupThread.backupCollector.getBackupIdentifier();
            resourceContentDumper = myFolderBackupThread.backupCollector.getResourceContentDumper();
            source.put( "root_folder_id", myFolderBackupThread.getMyFolderId() );
        }

        source.put( "resource_id", fileProp.getResourceId() );
        source.put( "user_unique_id", userUniqueId );
        source.put( "backup_identifier", backupIdentifier );

        JSONObject writeResult;
        if ( isTeamFolder )
        {
            // The native call returns a JSON object, and an errorMessage key marks failure. The
            // error is logged with the owner thread, then raised as the write-failure key that
            // parseResource rethrows; no document is indexed for that file.
            writeResult = StorageManagedNative.encryptAndMoveFile( teamFolderBackupThread.backupCollector.getRepositoryId(), teamFolderBackupThread.folderBackupThread.getBackupPath(), fileProp.getFilePath(), teamFolderBackupThread.backupCollector.getSecretKey() );
            if ( writeResult.has( "errorMessage" ) )
            {
                WDUtil.getLogger().logMessage( "severe", teamFolderBackupThread + " Error while writing backup data - " + writeResult.get( "errorMessage" ) );
                throw new Exception( "rmp.gsuite.backup.failure_message.failed_to_write" );
            }
        }
        else
        {
            writeResult = StorageManagedNative.encryptAndMoveFile( myFolderBackupThread.backupCollector.getRepositoryId(), myFolderBackupThread.folderBackupThread.getBackupPath(), fileProp.getFilePath(), myFolderBackupThread.backupCollector.getSecretKey() );
            if ( writeResult.has( "errorMessage" ) )
            {
                WDUtil.getLogger().logMessage( "severe", myFolderBackupThread + " Error while writing backup data - " + writeResult.get( "errorMessage" ) );
                throw new Exception( "rmp.gsuite.backup.failure_message.failed_to_write" );
            }
        }
        // On success the stored path and path id come from the native write result, not from the
        // local downloaded path.
        source.put( "file_path", writeResult.getString( "FILE_PATH" ) );
        source.put( "path_id", writeResult.getLong( "PATH_ID" ) );
        source.put( "parent_folder_id", attributes.getString( "parent_id" ) );
        source.put( "resource_name", attributes.getString( "name" ) );
        source.put( "description", attributes.getString( "description" ) );
        source.put( "version", fileProp.getVersion() );
        JSONObject storageInfo = attributes.getJSONObject( "storage_info" );
        long fileSize = fileProp.getFileSize();
        source.put( "size", fileSize );
        source.put( "storage_used", storageInfo.getLong( "storage_used_in_bytes" ) );
        source.put( "created_by", attributes.getString( "created_by" ) );
        // Unlike parseFolder, file documents require the created and modified times, the modifier
        // and the permalink; getLong and getString throw if any is missing.
        source.put( "time_created", attributes.getLong( "created_time_in_millisecond" ) );
        source.put( "type", "file" );
        source.put( "file_type", attributes.getString( "type" ) );
        source.put( "modified_by", attributes.getString( "modified_by" ) );
        source.put( "last_modified_time", attributes.getLong( "modified_time_in_millisecond" ) );
        source.put( "permalink", attributes.getString( "permalink" ) );
        // Shift binds tighter than or, so the backup identifier is doubled with the low bit set;
        // for example, identifier 5 gives 5 << 1 | 1 = 11.
        source.put( "deletion_indicator_flag", backupIdentifier << 1 | 1L );
        source.put( "is_deleted", false );

        ESIndexer.Document document = new ESIndexer.Document( resourceContentDumper.getIndexName(), "_doc", true ).setSource( source );

        // The counters move only after indexDocument returns, so a failure while indexing leaves
        // the file and size totals unchanged.
        if ( isTeamFolder )
        {
            resourceContentDumper.indexDocument( document, teamFolderBackupThread.folderBackupThread.indexedDocsCountResource );
            teamFolderBackupThread.setSuccessfulFilesCount( 1L );
            // Adds the downloaded size, not the storage_used value from the attributes.
            teamFolderBackupThread.setSuccessfulFilesSize( fileSize );
        }
        else
        {
            resourceContentDumper.indexDocument( document, myFolderBackupThread.folderBackupThread.indexedDocsCountResource );
            myFolderBackupThread.setSuccessfulFilesCount( 1L );
            myFolderBackupThread.setSuccessfulFilesSize( fileSize );
        }
    }

    /**
     * Folders skip the retention check and storage write; only an index document is produced, and
     * storage_info must hold folder, file, size and storage-used counts or the getLong calls
     * throw.
     */
    public void parseFolder( WDResourceProperties fileProp ) throws Exception
    {
        JSONObject attributes = fileProp.getAttributes();
        JSONObject storageInfo = attributes.getJSONObject( "storage_info" );
        long foldersCount = storageInfo.getLong( "folders_count" );
        long filesCount = storageInfo.getLong( "files_count" );

        HashMap<String, Object> source = new HashMap<>();

        long userUniqueId;
        long backupIdentifier;
        WDESDumper resourceContentDumper;

        if ( isTeamFolder )
        {
            userUniqueId = -1;
            backupIdentifier = teamFolderBackupThread.backupCollector.getBackupIdentifier();
            resourceContentDumper = teamFolderBackupThread.backupCollector.getResourceContentDumper();
            source.put( "root_folder_id", teamFolderBackupThread.getTeamId() );
        }
        else
        {
            userUniqueId = myFolderBackupThread.getUserId();
            backupIdentifier = myFolderBackupThread.backupCollector.getBackupIdentifier();
            resourceContentDumper = myFolderBackupThread.backupCollector.getResourceContentDumper();
            source.put( "root_folder_id", myFolderBackupThread.getMyFolderId() );
        }

        source.put( "resource_id", fileProp.getResourceId() );
        source.put( "user_unique_id", userUniqueId );
        source.put( "backup_identifier", backupIdentifier );
        source.put( "parent_folder_id", attributes.getString( "parent_id" ) );
        source.put( "resource_name", attributes.getString( "name" ) );
        source.put( "description", attributes.getString( "description" ) );
        source.put( "created_by", attributes.getString( "created_by" ) );
        // optLong yields 0 when the creation or modified time is absent, whereas parent_id, name,
        // description and created_by are still required.
        source.put( "time_created", attributes.optLong( "created_time_in_millisecond" ) );
        // The API's type is used when present; otherwise the document is typed as folder.
        source.put( "type", attributes.optString( "type", "folder" ) );
        source.put( "size", storageInfo.getLong( "size_in_bytes" ) );
        source.put( "storage_used", storageInfo.getLong( "storage_used_in_bytes" ) );
        source.put( "folder_count", foldersCount );
        source.put( "file_count", filesCount );
        source.put( "modified_by", attributes.optString( "modified_by", "" ) );
        source.put( "last_modified_time", attributes.optLong( "modified_time_in_millisecond" ) );
        source.put( "permalink", attributes.optString( "permalink", "" ) );
        source.put( "deletion_indicator_flag", backupIdentifier << 1 | 1L );
        source.put( "is_deleted", false );

        ESIndexer.Document document = new ESIndexer.Document( resourceContentDumper.getIndexName(), "_doc", true ).setSource( source );

        if ( isTeamFolder )
        {
            resourceContentDumper.indexDocument( document, teamFolderBackupThread.folderBackupThread.indexedDocsCountResource );
            // Only the folder count grows; a folder adds nothing to the successful-file totals.
            teamFolderBackupThread.setSuccessfulFoldersCount( 1L );
        }
        else
        {
            resourceContentDumper.indexDocument( document, myFolderBackupThread.folderBackupThread.indexedDocsCountResource );
            myFolderBackupThread.setSuccessfulFoldersCount( 1L );
        }
    }
}
