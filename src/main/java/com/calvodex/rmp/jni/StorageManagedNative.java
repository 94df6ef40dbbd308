/*
 * Declares native storage routines for block read and write, file path generation, encryption,
 * block merging, decrypted download, deletion and Azure storage operations. Most results come back
 * as JSONObject or String. The static block loads the library and calls initializeJNI, catching
 * any Throwable. On failure it calls ServerManager.installVC2015Redistributable and retries both
 * steps once.
 */
package com.calvodex.rmp.jni;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.server.ServerManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class StorageManagedNative
{
    static 
    {
        try 
        {
            LogWriter.general.info("Loading StorageManagedNative dll...");
            // initializeJNI runs only after the load succeeds, because a failed loadLibrary throws
            // first and skips it.
            System.loadLibrary("StorageManagedNative");
            initializeJNI();
            LogWriter.general.info("Successfully loaded StorageManagedNative dll...");
        }
        catch(Throwable t) 
        {
            // If the retry below throws, nothing catches it. The error escapes the static
            // initializer as ExceptionInInitializerError, and later uses of the class fail with
            // NoClassDefFoundError.
            LogWriter.general.severe("Exception in StorageManagedNative static block : " + LogWriter.getStackTrace(t));
            ServerManager.installVC2015Redistributable();
            LogWriter.general.info("Reloading StorageManagedNative dll...");
            // If the first load succeeded and only initializeJNI failed, this repeated loadLibrary
            // for the same name is ignored, so only the initialization is retried.
            System.loadLibrary("StorageManagedNative");
            initializeJNI();
            LogWriter.general.info("Successfully reloaded StorageManagedNative dll...");
        }
    }
    public native static void initializeJNI();
    public native static void reloadStorageConfig();
    public native static void pauseForRead(Long blockId, Long timeout);
    public native static void pauseForWrite(Long blockId, Long timeout);
    public native static JSONObject writeData(Long blockId, String source, String destPath, String options);
    public native static JSONObject readData(Long blockId, Long fileLength, String sourcePath, String options);
    public native static JSONObject generateFilePath(Long backupConfigId, String relativePath);
    public native static String getMetaFilePath(Long backupConfigId);
    public native static JSONObject encryptAndMoveFile(Long blockId, String source, String destination, String options);
    public native static void mergeBlocks(Long blockId, String destinationFilePath, HashMap<Integer, String> blocksToMerge, String destinationDataPath);
    public native static void downloadFileDecrypted(Long blockId, String destinationFilePath, Long createdOn, Long size, String backupKey, String tempFolder);
    public native static String encryptString(String keyEncryptionKey);
    public native static String decryptString(String keyEncryptionKey);
    public native static void deleteData(Long backupConfig,HashMap<String,ArrayList<String>> pathAndFileList);
    public native static void  removePathData(String path);
    
    /**
     * Most Azure methods take accountName, accountKey, endPoint and containerPath first.
     * moveDataBetweenAzure differs: it puts the destination account first and the source endpoint,
     * name and key last, so arguments in the usual order would swap the accounts.
     */
    public native static JSONObject validateAzureStorage(String accountName, String accountKey, int endPoint, String containerPath);
    public native static JSONObject calculateAzureUsage(String accountName, String accountKey, int endPoint, String containerPath);
    public native static JSONObject createAzureFileDirectory(String accountName, String accountKey, int endPoint, String containerPath, String relativePath);
    public native static JSONObject deleteAzureDirectory(String accountName, String accountKey, int endPoint, String containerPath, String relativePath);
    public native static JSONObject moveDataFromWindows(String accountName, String accountKey, int endPoint, String containerPath, String source, String destination);
    public native static JSONObject moveDataToWindows(String accountName, String accountKey, int endPoint, String containerPath, String source, String destination);
    public native static JSONObject moveDataBetweenAzure(String destAccountName, String destAccountKey, int destEndPoint, String destContainerPath, String source, String destination, int srcEndPoint, String srcAccountName, String srcAccountKey);
}
