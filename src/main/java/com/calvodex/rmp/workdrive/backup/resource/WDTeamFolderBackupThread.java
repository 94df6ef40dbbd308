/*
 * Backs up the folders and files of one team into a temporary directory, as a worker started by a
 * folder backup thread. Each run first retries files that failed before. It then does a full walk
 * when the parent holds no change token for the team or an empty one, and an incremental pass over
 * the change feed otherwise. Listing, token and version requests go through the REST handler, and
 * pages of resources are handed to full or incremental backup objects. Change tokens gathered
 * during the run are held in teamFolderChangeTokens and pushed to the parent thread when runTask
 * ends, after which the temporary directory is deleted.
 */
package com.calvodex.rmp.workdrive.backup.resource;

import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.rmp.util.FileNameGenerator;
import com.calvodex.rmp.workdrive.backup.WDBackupCollector;
import com.calvodex.rmp.workdrive.backup.WDBackupWorkerThread;
import com.calvodex.rmp.workdrive.backup.WDFolderBackupThread;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The collector, parent thread, failed-files handler and temp path are package-private, so helpers
 * in the same package can reach them through this object.
 */
public class WDTeamFolderBackupThread extends WDBackupWorkerThread
{
    final WDBackupCollector backupCollector;
    final WDFolderBackupThread folderBackupThread;

    private final String teamId;
    /**
     * Stays null until a backup method assigns it. It maps the team id and team folder ids to
     * their change tokens, and runTask copies each entry to the parent thread.
     */
    private JSONObject teamFolderChangeTokens;
    /**
     * Set by any listing call that gets a response without data or links, including every level of
     * the recursive walk. Once true, the team token is not stored for this run.
     */
    private boolean listingFailed;
    final WDFailedFilesHandler failedFilesHandler;

    /**
     * Temporary directory for this team, built from the repository id, backup id, backup
     * identifier and team id. runTask deletes it in its finally block whatever the outcome.
     */
    final String filesDataBackupPathTemp;
    private final FileNameGenerator fileNameGenerator;

    /**
     * The failed-files handler receives this object while the constructor is still running, before
     * filesDataBackupPathTemp and fileNameGenerator are assigned, so it must not read them during
     * its own construction.
     */
    public WDTeamFolderBackupThread(WDFolderBackupThread folderbackupThread)
    {
        this.backupCollector = folderbackupThread.getBackupCollector();
        this.folderBackupThread = folderbackupThread;
        this.teamId = folderbackupThread.getFolderProperties().getString("TEAM_ID");
        this.failedFilesHandler = new WDFailedFilesHandler(this);

        this.filesDataBackupPathTemp = WDFolderBackupThread.getFilesDataBackupPathTemp(backupCollector.getRepositoryId(), backupCollector.getBackupId(), backupCollector.getBackupIdentifier(), teamId);
        this.fileNameGenerator = new FileNameGenerator(filesDataBackupPathTemp);

        this.doNotSetUserInterruptionErrorMessage();
    }

    @Override
    public void runTask()
    {
        try
        {
            WDUtil.getLogger().logMessage("info", this + " started");

            // retry previous failed files
            failedFilesHandler.retryPreviousFailedFiles();

            // A missing or empty entry for the team means a full walk. For example, {teamId: {}},
            // left when the team token lookup failed, still leads to a full backup.
            if (folderBackupThread.getPrevChangeTokens().has(teamId))
            {
                if (folderBackupThread.getPrevChangeTokens().getJSONObject(teamId).isEmpty())
                {
                    doFirstFullBackup(); 
                }
                else
                {
                    doIncrementalBackup(folderBackupThread.getPrevChangeTokens().getJSONObject(teamId));
                }
            }
            else
            {
                doFirstFullBackup();
            }
            // The backup methods catch their own exceptions and call terminate, so this call is
            // still reached after their failures. It is skipped only when something in this try
            // block throws.
            failedFilesHandler.finish();
        }
        catch (Exception ex)
        {
            terminate(ex);
        }
        finally
        {
            // check for failed backups
            if (failedFilesHandler.failedFilesCount > 0)
            {
                // The finally block runs even after termination, so a partial run with failed
                // files still reports the failed-to-download status.
                WDUtil.getLogger().logMessage("info", this + " - failed to download " + failedFilesHandler.failedFilesCount + " files");

                this.updateStatus(2, "rmp.gsuite.backup.failed_to_download_some_files");
            }

            // Tokens are pushed only when a backup method assigned a non-empty object. The
            // incremental path assigns nothing after a listing failure, so no token reaches the
            // parent from that run.
            if (teamFolderChangeTokens != null && !teamFolderChangeTokens.isEmpty())
            {
                Set<String> keySet = teamFolderChangeTokens.keySet();
                Iterator<String> keys = keySet.iterator();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    // Entries are set one key at a time. After an incomplete full backup the map
                    // lacks the team key, so the parent receives folder tokens only.
                    folderBackupThread.setChangeTokens(key, (JSONObject) teamFolderChangeTokens.get(key));
                }
            }

            // delete the temporary directory and its children
            FileUtil.deleteDir(new File(filesDataBackupPathTemp));
        }
    }
    
    /**
     * Lists the team's folders in offset pages of 50 and walks each non-empty one through
     * addFoldersAndFiles into a single WDFirstFullBackup, collecting a fresh change token for
     * every team folder kept.
     */
    private void doFirstFullBackup()
    {
        JSONObject childChangeTokens = new JSONObject();
        boolean tokensUpdated= false;
        try 
        { 
            if (isForceTerminated())
            {
                return;
            }
            WDUtil.getLogger().logAPICall(this.toString());
            // The team token is fetched before any listing, so the next incremental run starts
            // from a point no later than the start of this walk.
            JSONObject changeToken = getChangeToken(teamId);
            String url = folderBackupThread.getDataCenter().getBaseUrl()+"api/v1/teams/"+teamId+"/teamfolders";
            WDFirstFullBackup backupObject = new WDFirstFullBackup(this); 
            int offset = 0;
            Map<String, String> query = new HashMap<>();
            WDUtil.getLogger().logMessage("info","Getting Team folders list for team:"+teamId);
            do
            {
                query.put("page[offset]", Integer.toString(offset));
                query.put("page[limit]", Integer.toString(50));

                JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, query, null);
                if (response.has("data"))
                {
                    JSONArray data = response.getJSONArray("data");
                    
                    ArrayList<WDResourceProperties> files = new ArrayList<>();
                    for(int i=0;i<data.length();i++)
                    {
                        JSONObject resourceDetails = data.getJSONObject(i);
                        JSONObject attributes = resourceDetails.getJSONObject("attributes");
                        String resourceId = resourceDetails.getString("id");
                        // storage_info is read before the status test, so every entry, skipped or
                        // not, must carry both counts.
                        int childFolderCount = attributes.getJSONObject("storage_info").getInt("folders_count");
                        int childFileCount = attributes.getJSONObject("storage_info").getInt("files_count");
                        // Entries with status 41 are left out entirely: they get no token, no walk
                        // and no place in the page list.
                        if(attributes.getLong("status") == 41)
                        {
                            continue;
                        }
                        WDResourceProperties properties = new WDResourceProperties(resourceDetails);
                        // A failed lookup yields an empty token. backupSubFolders later gives such
                        // a folder a new token without scanning its changes.
                        JSONObject childChangeToken = getChangeToken(resourceId);
                        if(childFolderCount > 0 || childFileCount > 0)
                        {
                            // The subtree is queued before this page's list, so a team folder's
                            // descendants reach backupObject ahead of the folder itself.
                            addFoldersAndFiles(backupObject, true, resourceId);
                        }
                        properties.setResourceType(true);
                        files.add(properties);
                        childChangeTokens.put(resourceId, childChangeToken);
                    }
                    backupObject.addFilesToBeBackedUp(files);
                    
                    // With 120 team folders the requests use offsets 0, 50 and 100, and the third
                    // page of 20 ends the loop. With exactly 100, the third request returns 0
                    // entries and ends it.
                    if (data.length() < 50)
                    {
                        break;
                    }

                    offset = offset + 50;
                }
                else
                {
                    // A response without data stops the walk and sets listingFailed, which keeps
                    // the team token from being stored.
                    WDUtil.getLogger().logSevere("Error :" + response);
                    listingFailed = true;
                    break;
                }
            }while(true);

            // finish is called even after a listing failure or force termination, covering
            // whatever was queued up to then.
            backupObject.finish();
            if (!isForceTerminated() && !listingFailed)
            {
                // The team token is added only when the whole walk finished without force
                // termination or a listing error. Otherwise the next run finds no team key and
                // does a full backup again.
                teamFolderChangeTokens = new JSONObject(childChangeTokens.toString());
                // The team token is added after the copy. Because the copy parses
                // childChangeTokens' text, the finally block's check on childChangeTokens reads
                // the original, unchanged map.
                teamFolderChangeTokens.put(teamId, changeToken);
                tokensUpdated = true;
            }
        }
        catch(Exception ex)
        {
            terminate(ex);
        }
        finally
        {
            // On termination or listing failure, only the folder tokens gathered so far are kept.
            // A force-terminated start leaves childChangeTokens empty, so nothing is assigned.
            if(!tokensUpdated && !childChangeTokens.isEmpty())
            teamFolderChangeTokens = new JSONObject(childChangeTokens.toString());
        }
    }

    /**
     * Reads the team's change feed from the stored token and hands every changed item to
     * WDIncrementalBackup. Each item whose action category matches WDConstants.Action.getAction(2)
     * is also walked in full into a separate WDFirstFullBackup.
     */
    private void doIncrementalBackup(JSONObject changeToken)
    {
        try
        {
            if(isForceTerminated())
            {
               return;
            }
            WDUtil.getLogger().logAPICall(this.toString());
            // The new team token is taken before the feed is read, as in the full backup.
            JSONObject newChangeToken = getChangeToken(teamId);
            String url = folderBackupThread.getDataCenter().getBaseUrl()+"api/v1/changes";
            WDIncrementalBackup backupObject = new WDIncrementalBackup(this);
            WDFirstFullBackup fullBackup =  new WDFirstFullBackup(this);
            // The cursor is the segment after the first '=' of the stored token string: "p=abc"
            // gives "abc" and "a=b=c" gives "b". A token with no '=' throws
            // ArrayIndexOutOfBoundsException, which ends in terminate.
            String startPageToken = changeToken.getString("token").split("=")[1];
            Map<String, String> query = new HashMap<>();
            boolean fullBackupDone = false;
            JSONObject newTeamFolderTokens = new JSONObject();
            do 
            {
                query.put("page[next]",startPageToken);
                
                JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, query, null);
                if (response.has("data"))
                {
                    JSONArray data = response.getJSONArray("data");
                    // The whole page goes to the incremental backup, including the items that are
                    // walked in full below.
                    backupObject.addFilesToBeBackedUp(data);
                    
                    for(int i = 0;i<data.length();i++)
                    {
                        JSONObject changeResourceDetails = data.getJSONObject(i);
                        String resourceId = changeResourceDetails.getString("id");
                        JSONObject changeAttributes = changeResourceDetails.getJSONObject("attributes");
                        // Matching items get their own new token here, and those tokens are stored
                        // alongside the other folder tokens at the end.
                        if(changeAttributes.getString("action_category").equalsIgnoreCase(WDConstants.Action.getAction(2)))
                        {
                            newTeamFolderTokens.put(resourceId, getChangeToken(resourceId));
                            addFoldersAndFiles(fullBackup, true, resourceId);
                        }
                    }
                    if(response.has("links"))
                    {
                        JSONObject cursor = response.getJSONObject("links").getJSONObject("cursor");
                        // fullBackupDone holds the cursor's has_next flag. The loop repeats while
                        // more pages exist, each time with the next link's token as
                        // startPageToken.
                        fullBackupDone = cursor.getBoolean("has_next");
                        
                        if (fullBackupDone)
                        {
                            startPageToken = cursor.getString("next").split("=")[1];
                        }
                    }
                    else
                    {
                        WDUtil.getLogger().logSevere("Error in getting links");
                        // A page without links counts as a failed listing: the loop stops and no
                        // tokens are stored for the run.
                        listingFailed = true;
                        break;
                    }
                }
                else
                {
                    WDUtil.getLogger().logSevere("Error :" + response);
                    listingFailed = true;
                    break;
                }
            } while (fullBackupDone);

            // fullBackup is finished before the subfolder scan. backupObject stays open because
            // backupSubFolders adds more changes to it, and it is finished only afterwards.
            fullBackup.finish();
            // Scans every non-team key of the previous tokens, not only the ids seen in this feed.
            JSONObject childChangeTokens = backupSubFolders(folderBackupThread.getPrevChangeTokens(), backupObject);
            backupObject.finish();
            // There is no finally block here, so on listing failure or an exception
            // teamFolderChangeTokens stays null and runTask pushes nothing.
            if (!isForceTerminated() && !listingFailed)
            {
                teamFolderChangeTokens = new JSONObject(childChangeTokens.toString());
                teamFolderChangeTokens.put(teamId, newChangeToken);
                // The new team-folder tokens are put last, so they replace any token
                // backupSubFolders returned for the same id.
                Iterator iterator = newTeamFolderTokens.keys();
                while (iterator.hasNext())
                {
                    String key = iterator.next().toString();
                    teamFolderChangeTokens.put(key, newTeamFolderTokens.get(key));
                }
            }

        }
        catch(Exception ex)
        {
            terminate(ex);
        }
    }

    /**
     * Returns a fresh token for every stored non-team key, except that a folder whose change feed
     * fails keeps its stored token. Folders whose stored token is empty get a new token but no
     * change scan.
     */
    private JSONObject backupSubFolders(JSONObject changeTokens, WDIncrementalBackup backupObject)
    {
        JSONObject childChangeTokens = new JSONObject();
        try
        {
            String url = folderBackupThread.getDataCenter().getBaseUrl()+"api/v1/changes";
            Set<String> keySet = changeTokens.keySet();
            Iterator<String> keys = keySet.iterator();
            while (keys.hasNext())
            {
                String key = keys.next();
                if(!key.equalsIgnoreCase(teamId))
                {
                    // The fresh token is fetched before the stored feed is read. If the feed
                    // returns no data or no links, it is replaced by the stored token, so that
                    // folder is read from the same point next time.
                    childChangeTokens.put(key, getChangeToken(key));
                    JSONObject changeToken = (JSONObject) changeTokens.get(key);
                    if (!changeToken.isEmpty())
                    {
                        String startPageToken = changeToken.getString("token").split("=")[1];
                        Map<String, String> query = new HashMap<>();
                        boolean fullBackupDone = false;
                        do
                        {
                            query.put("page[next]", startPageToken);
                            JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, query, null);
                            if (response.has("data"))
                            {
                                JSONArray data = response.getJSONArray("data");
                                backupObject.addFilesToBeBackedUp(data);
                                if (response.has("links"))
                                {
                                    JSONObject cursor = response.getJSONObject("links").getJSONObject("cursor");
                                    fullBackupDone = cursor.getBoolean("has_next");
                                    if (fullBackupDone)
                                    {
                                        startPageToken = cursor.getString("next").split("=")[1];
                                    }
                                    else
                                    {
                                        // This loop ends by break rather than by its condition;
                                        // has_next false finishes the current folder.
                                        break;
                                    }
                                }
                                else
                                {
                                    WDUtil.getLogger().logSevere("Error in getting links");
                                    childChangeTokens.put(key, changeToken);
                                    break;
                                }
                            }
                            else
                            {
                                WDUtil.getLogger().logSevere("Error :" + response);
                                childChangeTokens.put(key, changeToken);
                                break;
                            }
                        } while (true);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // An exception stops the scan of all remaining keys. The map is still returned,
            // without the keys not yet reached, while keys already visited keep the token fetched
            // for them.
            terminate(ex);
        }
        return childChangeTokens;
    }
    /**
     * Depth-first walk of one folder. Each page of children is fetched by cursor, and every child
     * with folders or files inside is walked first by a recursive call. The page's folders, and
     * the files that pass the retention check, are then handed to backupObject. Team folders and
     * ordinary folders differ only in the listing URL.
     */
    private void addFoldersAndFiles(WDFirstFullBackup backupObject, boolean isTeamFolder, String parentFolderId)
    {
        try
        {
            // Force termination is checked once per call, on entry, so it stops descent into
            // further folders.
            if(isForceTerminated())
            {
                return;
            }
            WDUtil.getLogger().logAPICall(this.toString() +" for resourceId : "+parentFolderId);
            String url = "";
            if(isTeamFolder)
            {
                url = folderBackupThread.getDataCenter().getBaseUrl()+"api/v1/teamfolders/"+parentFolderId+"/files";
            }
            else
            {
                url = folderBackupThread.getDataCenter().getBaseUrl() +"api/v1/files/"+parentFolderId+"/files";
            }
            Map<String, String> query = new HashMap<>();
            boolean fullBackupDone = false;
            // The first page uses cursor "0"; later pages use the segment after '=' of the
            // cursor's next link.
            String startPageToken = "0";
            do
            {
                query.put("page[next]",startPageToken);
                
                JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, null, query, null);
                if (response.has("data"))
                {
                    JSONArray data = response.getJSONArray("data");
                    
                    ArrayList<WDResourceProperties> files = new ArrayList<>();
                    for(int i=0;i<data.length();i++)
                    {
                        JSONObject resourceDetails = data.getJSONObject(i);
                        JSONObject attributes = resourceDetails.getJSONObject("attributes");
                        String resourceId = resourceDetails.getString("id");
                        int childFolderCount = attributes.getJSONObject("storage_info").getInt("folders_count");
                        int childFileCount = attributes.getJSONObject("storage_info").getInt("files_count");
                        WDResourceProperties properties = new WDResourceProperties(resourceDetails);
                        // Recursion depth follows folder nesting, and every level shares
                        // listingFailed, so a failure deep in the tree blocks token storage for
                        // the whole run.
                        if(childFolderCount > 0 || childFileCount > 0)
                        {
                            addFoldersAndFiles(backupObject, false, resourceId);
                        }
                        if(attributes.getString("type").equalsIgnoreCase(WDConstants.FolderTypes.folder.name()))
                        {
                            properties.setResourceType(true);
                            files.add(properties);
                        }
                        else
                        {
                            // check retention policy
                            if(retentionCheck(attributes.getLong("modified_time_in_millisecond")))
                            {
                                // A file caught by retention is dropped from the list, but the
                                // subtree walk above has already run for it.
                                continue;
                            }
                            // The version stays 1 when the versions call returns no data or an
                            // empty list. Otherwise the first entry's version_number is used, so a
                            // first entry with 3.0 gives 3.0.
                            double versionNumber = 1;
                            String versionUrl = folderBackupThread.getDataCenter().getBaseUrl()+"api/v1/files/"+resourceId+"/versions";
                            JSONObject versionResponse =  WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), versionUrl, "GET", null, null, null, null);
                            if (versionResponse.has("data"))
                            {
                               JSONArray versionData = versionResponse.getJSONArray("data");
                               if(!versionData.isEmpty())
                               {
                                   versionNumber = (versionData.getJSONObject(0).getJSONObject("attributes").getDouble("version_number"));
                               }
                            }
                            properties.setResourceType(false);
                            properties.setVersion(versionNumber);
                            files.add(properties);
                        }
                    }
                    // The page list is queued only after all its subtrees, so a folder's contents
                    // reach backupObject before the folder itself.
                    backupObject.addFilesToBeBackedUp(files);
                    
                    if(response.has("links"))
                    {
                        JSONObject cursor = response.getJSONObject("links").getJSONObject("cursor");
                        fullBackupDone = cursor.getBoolean("has_next");
                        if (fullBackupDone)
                        {
                            startPageToken = cursor.getString("next").split("=")[1];
                        }
                    }
                    else
                    {
                        WDUtil.getLogger().logSevere("Error in getting links");
                        listingFailed = true;
                        break;
                    }
                }
                else
                {
                    WDUtil.getLogger().logSevere("Error :" + response);
                    listingFailed = true;
                    break;
                }
            } while (fullBackupDone);
        }
        catch(Exception e)
        {

            // Unlike the other catch blocks in this class, this one logs the stack trace before
            // calling terminate.
            WDUtil.getLogger().logExceptionStackTrace(e);
            terminate(e);
        }
    }

    /**
     * Asks the changes endpoint for the latest token of one folder and returns the attributes of
     * the response data. A response without data, or an exception after terminate, yields an empty
     * object, which runTask and backupSubFolders treat as no usable token.
     */
    private JSONObject getChangeToken(String folderId)
    {
        try
        {
            String url = folderBackupThread.getDataCenter().getBaseUrl() + "api/v1/changes" + "/" + folderId;
            Map<String, String> query = new HashMap<>();
            query.put("page[token]", "latest");
            JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, query, null);
            if (response.has("data"))
            {
                JSONObject data = response.getJSONObject("data");
                return data.getJSONObject("attributes");
            }
        }
        catch (Exception e)
        {
            terminate(e);
        }
        return new JSONObject();
    }

    /**
     * Returns the data object for one resource, or null when the response lacks data or the call
     * throws; an exception is also passed to terminate.
     */
    private JSONObject getResourceData(String resourceId)
    {
        try
        {
            JSONObject response = WDRestAPIUtil.getResourceData(resourceId, folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter());
            if (!response.has("data"))
            {
                return null;
            }
            return response.getJSONObject("data");
        }
        catch (Exception e)
        {
            terminate(e);
        }
        return null;
    }
    public String getTeamId()
    {
        return teamId;
    }
    /**
     * Returns null when no backup method assigned tokens during this run.
     */
    public JSONObject getTeamFolderChangeTokens()
    {
        return teamFolderChangeTokens;
    }

    /**
     * Each value is forwarded unchanged to both the parent folder thread and the collector.
     */
    public void setSuccessfulFoldersCount(long count)
    {
        this.folderBackupThread.setFolderCount(count);
        this.backupCollector.setFolderCount(count);
    }

    /**
     * Files count, forwarded to the same two receivers as the folder count.
     */
    public void setSuccessfulFilesCount(long count)
    {
        this.folderBackupThread.setFilesCount(count);
        this.backupCollector.setFilesCount(count);
    }

    /**
     * Total size, forwarded to the same two receivers.
     */
    public void setSuccessfulFilesSize(long size)
    {
        this.folderBackupThread.setFilesSize(size);
        this.backupCollector.setFilesSize(size);
    }


    /**
     * The generator is rooted at this team's temporary directory, which runTask deletes at the end
     * of the run.
     */
    public FileNameGenerator getFileNameGenerator()
    {
        return fileNameGenerator;
    }
    
    /**
     * Converts epoch milliseconds to a Date for the collector; a true result makes
     * addFoldersAndFiles skip the file. The caller passes a primitive long, so the argument is
     * never null there.
     */
    boolean retentionCheck(Long modifiedTime)
    {
        return backupCollector.retentionCheck(new Date(modifiedTime));
    }
}
