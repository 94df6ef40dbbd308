/*
 * Downloads one WorkDrive file for a team-folder or my-folder backup on a worker thread, writes it
 * to a temp file with a generated name, then hands it to a parser. Each read of the response body
 * runs on a single-thread executor with a 60-second limit. A timed-out or failed read restarts the
 * download after 10 seconds, for at most six attempts. HTTP 422 ends the task with nothing
 * downloaded and nothing recorded. Any other error, or running out of attempts, records the file
 * through the owner's failedFilesHandler and deletes the partial file. If recording fails, the
 * owner thread is terminated.
 */
package com.calvodex.rmp.workdrive.backup.resource;

import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.util.FileNameGenerator;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupWorkerThread;
import com.calvodex.rmp.workdrive.backup.WDFolderBackupThread;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.json.JSONObject;

public class WDFilesDownloader extends WDBackupWorkerThread {

    private final WDTeamFolderBackupThread teamFolderBackupThread;

    private final WDMyFolderBackupThread myFolderBackupThread;

    final WDFolderBackupThread folderBackupThread;

    private WDResourceProperties resourceProp;

    private final WDResourceParser parser;

    private final FileNameGenerator fileNameGenerator;

    /**
     * Directory taken from the owner thread; every downloaded file is written here under a name
     * from fileNameGenerator.
     */
    final String filesDataBackupPathTemp;

    private boolean isTeamFolder;

    public WDFilesDownloader(WDTeamFolderBackupThread teamFolderBackupThread, WDResourceProperties resourceProp){
        this.teamFolderBackupThread = teamFolderBackupThread;
        this.myFolderBackupThread = null;
        this.isTeamFolder = true;
        this.resourceProp = resourceProp;
        this.folderBackupThread = teamFolderBackupThread.folderBackupThread;
        this.filesDataBackupPathTemp = teamFolderBackupThread.filesDataBackupPathTemp;
        this.fileNameGenerator = teamFolderBackupThread.getFileNameGenerator();
        this.parser = new WDResourceParser(teamFolderBackupThread);
    }

    public WDFilesDownloader(WDMyFolderBackupThread myFolderBackupThread, WDResourceProperties resourceProp){
        this.myFolderBackupThread = myFolderBackupThread;
        this.teamFolderBackupThread = null;
        this.isTeamFolder = false;
        this.resourceProp = resourceProp;
        this.folderBackupThread = myFolderBackupThread.folderBackupThread;
        this.filesDataBackupPathTemp = myFolderBackupThread.filesDataBackupPathTemp;
        this.fileNameGenerator = myFolderBackupThread.getFileNameGenerator();
        this.parser = new WDResourceParser(myFolderBackupThread);
    }

    @Override
    public void runTask() {
        try{
            // Terminated before starting: returns without downloading or recording a failure.
            if (isForceTerminated()) {
                return;
            }

            File file = new File(this.filesDataBackupPathTemp, fileNameGenerator.generateFileName());
            String filePath = file.getAbsolutePath();
            // The path is stored before downloading so the failure path can find and delete a
            // partial file.
            resourceProp.setFilePath(filePath);

            String resourceId = resourceProp.getResourceId();
            JSONObject attributes = resourceProp.getAttributes();
            String fileUrl = folderBackupThread.getDataCenter().getDownloadUrl() + "v1/workdrive/download/" + resourceId;

            long startTime = System.currentTimeMillis();
            JSONObject storageInfo = attributes.getJSONObject("storage_info");
            // The reported size is used only in the log; the size stored later is the count of
            // bytes actually written.
            long fileSize = storageInfo.getLong("size_in_bytes");
            boolean success;
            String resName = attributes.getString("name");
            WDUtil.getLogger().logInfo("Incoming request for resourceId - "+resourceId+", fileName - "+resName+", Size - "+GeneralUtil.formatSize(fileSize)+", isTeamFolder - "+isTeamFolder);

            // No upper bound in the condition: the loop ends only on a 422 break, a successful
            // parse, or an exception.
            for (int retryCounter = 1; ; retryCounter++) {
                if (retryCounter > 1) {
                    try {
                        // A 10-second pause before every attempt after the first; an interrupt is
                        // logged and the retry goes ahead.
                        Thread.sleep(TimeUnit.SECONDS.toMillis(10));
                        WDUtil.getLogger().logInfo("Retrying request for resourceId - "+resourceId+", fileName - "+resName);
                    }catch (InterruptedException e){
                        WDUtil.getLogger().logExceptionStackTrace(e);
                    }
                }
                success = false;

                FileOutputStream fileOutputStream;
                // try-with-resources closes the HTTP response on every attempt, including the
                // continue and exception paths.
                try(CloseableHttpResponse response = WDRestAPIHandler.invokeRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), fileUrl, "GET", null, null, null)) {
                    int httpStatus = response.getStatusLine().getStatusCode();
                    // Leaves the loop with success false, so the file is neither parsed nor
                    // recorded as failed. No other status code is checked here.
                    if(httpStatus == 422){
                        WDUtil.getLogger().logInfo("Process skipped for resourceId - "+resourceId+", fileName - "+resName+" returned with status code : "+httpStatus);
                        break;
                    }

                    fileOutputStream = null;

                    // A fresh executor per attempt runs the blocking read, so this thread can stop
                    // waiting after 60 seconds; it is shut down in the finally block.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    long size = 0L;
                    try {
                        try(InputStream in = response.getEntity().getContent()) {
                            fileOutputStream = new FileOutputStream(filePath);
                            // Starts at 1 only so the loop body runs once; read returns -1 at end
                            // of stream, which ends the loop.
                            int nRead = 1;
                            byte[] data = new byte[16384];
                            while (nRead >= 0) {
                                Future<Integer> handler = executor.submit(() -> in.read(data));
                                // A read taking longer than 60 seconds raises TimeoutException; an
                                // IOException inside the read arrives wrapped in
                                // ExecutionException.
                                nRead = handler.get(60_000, TimeUnit.MILLISECONDS);
                                if (nRead >= 0) {
                                    size += nRead;
                                    fileOutputStream.write(data, 0, nRead);
                                }
                            }
	                        // The size is the number of bytes written; for example, three full
	                        // 16384-byte reads plus 100 bytes give 49252.
	                        resourceProp.setFileSize(size);
                            success = true;
                            WDUtil.getLogger().logInfo("Process completed for resourceId - "+resourceId+", fileName - "+resName+", Size - "+GeneralUtil.formatSize(size) +", Time taken - " + DateUtil.millisecondsToTime(System.currentTimeMillis() - startTime));
                        } catch (TimeoutException | ExecutionException t){
                            WDUtil.getLogger().logExceptionStackTrace(t);
                            // The first five failed attempts go on to retry; a failure on the
                            // sixth attempt (retryCounter 6) is rethrown to the outer catch.
                            if(retryCounter > 5){
                                throw t;
                            }
                            // continue passes through the finally block, which shuts down the
                            // executor and closes the stream, and through the response close.
                            // Reopening the same path then truncates the partial file.
                            continue;
                        } catch (Exception e) {
                            WDUtil.getLogger().logSevere("Error :" + response);
                            WDUtil.getLogger().logExceptionStackTrace(e);
                            // Any other error is not retried; it goes straight to the failure
                            // path.
                            throw e;
                        }
                    } finally {
                        executor.shutdown();
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    }
                }


                // Parsing happens only after the whole body has been written and the stream
                // closed.
                if(success){
                    // Hand the downloaded file over to the parser
                    parser.parseFile(resourceProp);
                    break;
                }
            }
        }
        catch(Exception e){
            WDUtil.getLogger().logExceptionStackTrace(e);
            try {
                if(isTeamFolder) {
                    WDUtil.getLogger().logMessage("severe",teamFolderBackupThread+" Failed to download file "+resourceProp.getResourceId()+", fileName - "+resourceProp.getAttributes().getString("name"));
                    // -1 as the user id matches how the handler queries team-folder warnings.
                    teamFolderBackupThread.failedFilesHandler.addToFailedFiles(-1L, resourceProp.getResourceId(),  resourceProp.getAttributes().getString("name"), e.getMessage());
                }else{
                    WDUtil.getLogger().logMessage("severe",myFolderBackupThread+" Failed to download file "+resourceProp.getResourceId()+", fileName - "+resourceProp.getAttributes().getString("name"));
                    myFolderBackupThread.failedFilesHandler.addToFailedFiles(myFolderBackupThread.getUserId(), resourceProp.getResourceId(), resourceProp.getAttributes().getString("name"), e.getMessage());
                }
                // Removes the partial or unparsed temp file so a failed download leaves nothing
                // behind.
                File tempFilePath = new File(this.resourceProp.getFilePath());
                if(tempFilePath.exists()){
                    tempFilePath.delete();
                }
            }catch (Exception ex){
                if(isTeamFolder) {
                    teamFolderBackupThread.terminate(ex);
                }else{
                    myFolderBackupThread.terminate(ex);
                }
            }
        }
    }

    /**
     * Read by WDFailedFilesHandler.waitForCompletion to decide which downloaders to terminate.
     */
    public boolean checkTeamFolder(){
        return isTeamFolder;
    }

}
