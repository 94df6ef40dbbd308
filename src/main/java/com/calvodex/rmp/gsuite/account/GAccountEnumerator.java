/*
 * Reconciles an account's rows in RMPGSuiteUsers with the live directory. enumerateAccount marks
 * the account in progress and validates it, then records only the authorizing user for a Gmail
 * account, or pages through the Directory users list otherwise. initializeExistingUsers loads the
 * stored rows and seeds the deleted sets with every known id; addUserOrTeamDrive removes each id
 * it sees and updates or adds a row; finish flags whatever is left as deleted and writes the
 * DataObject back. The newIds and deletedIds gathered on the way feed updateBackupObjects, and
 * finishDBUpdate records the final status.
 */
package com.calvodex.rmp.gsuite.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GServicesHandler;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.workerthreadutil.GWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class GAccountEnumerator extends GWorkerThread
{
    /**
     * Keyed by USER_ID; each value is a row owned by existingUsersDataObject, so edits made to it
     * are staged in that DataObject for the single update in finish.
     */
    private final HashMap<String, Row> existingUserRowsHash = new HashMap<>();
    /**
     * Starts with every stored user id; ids still here after the listing were not returned by the
     * server and are flagged deleted in finish.
     */
    private final HashSet<String> deletedUsers = new HashSet<>();

    private final HashMap<String, Row> existingDriveRowsHash = new HashMap<>();
    private final HashSet<String> deletedDrives = new HashSet<>();

    private DataObject existingUsersDataObject = null;
    private final GAccountProperties accountProperties;
    /**
     * USER_UNIQUE_ID values of rows added or revived in this run, passed to the backup settings in
     * updateBackupObjects.
     */
    private final ArrayList<Long> newIds = new ArrayList<>();
    /**
     * USER_UNIQUE_ID values of rows flagged deleted in finish, removed from backups when
     * REMOVE_DELETED_USERS is set.
     */
    private final ArrayList<Long> deletedIds = new ArrayList<>();

    public GAccountEnumerator(long accountId, String sessionId)
    {
        this.setAccount(GAccountManager.getAccount(accountId));
        this.setSessionId(sessionId);
        this.accountProperties = GAccountProperties.getProperties(getAccount().getAccountId());
        GUtil.getLogger().logMessage("info", this + "[" + DataMaskUtil.maskData(accountProperties.getUserMail(), DataMaskUtil.MaskObjectTypes.MAIL.ordinal()) + "] object created");
    }

    @Override
    public void lockResource()
    {
        // Blocks until no other thread holds this account's enumeration lock, so two enumerators
        // of the same account run one after the other.
        this.getAccount().enumerationLockCheck();
    }

    @Override
    public void releaseResource()
    {
        this.getAccount().enumerationLockRelease();
    }

    @Override
    public void runTask()
    {
        try
        {
            GUtil.getLogger().logMessage("info", this + " started");
            enumerateAccount();
        }
        finally
        {
            // Runs in finally, so the status and stored count are logged after an early return or
            // an exception as well.
            GUtil.getLogger().logMessage("info", this + " completed. Status: " + getStatusString() + " (Users / Team Drives: " + GUserUtil.getUsersCount(accountProperties.getAccountId()) + ")");
        }
    }

    @Override
    public void updateRunningStatus()
    {
        //Do nothing
    }

    @Override
    public void finishDBUpdate()
    {
        // status: 1 = completed, 0 = failed
        if (isSuccessful())
        {
            // The failure branch passes getFailureMessage along with the message key so the stored
            // status carries the reason.
            GAccountUtil.updateStatus(accountProperties.getAccountId(), 1, "rmp.common.text.success");
            GAccountUtil.updateEnumerationStatus(accountProperties.getAccountId(), 1);
        }
        else
        {
            GAccountUtil.updateStatus(accountProperties.getAccountId(), 0, "rmp.gsuite.configuration.enumeration_failed", getFailureMessage());
            GAccountUtil.updateEnumerationStatus(accountProperties.getAccountId(), 0);
        }
    }

    private void initializeExistingUsers()
    {
        try
        {
            // On early return existingUsersDataObject stays null, and no later step uses it
            // because each one checks the same termination flag first.
            if (isForceTerminated())
            {
                return;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteUsers"));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "*"));
            // Selects every row of this account, including rows already flagged IS_DELETED, so a
            // user who comes back is revived instead of being added twice.
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"), accountProperties.getAccountId(), QueryConstants.EQUAL));
            existingUsersDataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!existingUsersDataObject.isEmpty())
            {
                Iterator<Row> rows = existingUsersDataObject.getRows("RMPGSuiteUsers");
                while (rows.hasNext())
                {
                    Row row = rows.next();
                    // TYPE 0 is a user, anything else a team drive
                    if ((int) row.get("TYPE") == 0)
                    {
                        existingUserRowsHash.put(row.get("USER_ID").toString(), row);
                        // Every known id is assumed deleted until the listing shows it again.
                        deletedUsers.add(row.get("USER_ID").toString());
                    }
                    else
                    {
                        existingDriveRowsHash.put(row.get("USER_ID").toString(), row);
                        deletedDrives.add(row.get("USER_ID").toString());
                    }
                }
            }
        }
        catch (Exception e)
        {
            terminate(e);
        }
    }

    private void enumerateAccount()
    {
        try
        {
            if (isForceTerminated())
            {
                return;
            }
            // Status -1 is written before the validation call, so the in-progress state is visible
            // while that call runs.
            startPeriodicUpdates();
            // status -1 = in progress; account type 0 = Gmail account
            GAccountUtil.updateStatus(accountProperties.getAccountId(), -1, accountProperties.getAccountType() == 0 ? "rmp.gsuite.configuration.status.validating_account" : "rmp.gsuite.configuration.enumerating_users");
            GAccountUtil.updateEnumerationStatus(accountProperties.getAccountId(), -1);

            //Authorizing account
            GResponse validationResult = GAccountValidator.validateAccount(accountProperties, true);
            if (validationResult.isSuccessful())
            {
                //Add gmail account as gmail user. No further enumerations
                if (accountProperties.getAccountType() == 0)
                {
                    initializeExistingUsers();
                    // A Gmail account is stored as one user row with id "me", and the account's
                    // user id serves as both PRIMARY_EMAIL and DISPLAY_NAME.
                    addUserOrTeamDrive("me", accountProperties.getUserId(), accountProperties.getUserId(), 0);
                    finish();
                    return;
                }
                Credential credential = (Credential) validationResult.get("Credential");
                Directory directoryService = GServicesHandler.getDirectoryService(credential);

                //get users list from server
                Directory.Users.List usersListRequest = directoryService.users().list().setProjection("basic").setCustomer("my_customer");
                Users usersResponse = GRequestUtil.execute(usersListRequest, null);

                //get existing users list from db for reconciliation
                initializeExistingUsers();

                //users list is not immediate process. stop if process is requested to stop
                while (usersResponse.getUsers() != null && usersResponse.getUsers().size() > 0)
                {
                    if (isForceTerminated())
                    {
                        return;
                    }
                    List<User> users = usersResponse.getUsers();
                    for (User user : users)
                    {
                        addUserOrTeamDrive(user.getId(), user.getPrimaryEmail(), user.getName().getFullName(), 0);
                    }

                    //   Next page of users
                    if (usersResponse.getNextPageToken() == null)
                    {
                        break;
                    }
                    // setPageToken changes the same request object and returns it, so each call
                    // fetches the page after the last.
                    usersResponse = GRequestUtil.execute(usersListRequest.setPageToken(usersResponse.getNextPageToken()), null);
                }
                // finish comes first because it fills deletedIds, which updateBackupObjects then
                // reads.
                finish();
                updateBackupObjects();
            }
            else
            {
                terminate("rmp.gsuite.configuration.status.validation_failed");
            }
        }
        catch (Exception e)
        {
            terminate(e);
        }
    }

    private void finish()
    {
        try
        {
            if (isForceTerminated())
            {
                return;
            }
            // Any row whose id is still in deletedUsers was absent from every page returned.
            for (String userId : existingUserRowsHash.keySet())
            {
                Row row = existingUserRowsHash.get(userId);
                if (deletedUsers.contains(userId))
                {
                    row.set("IS_DELETED", true);
                    existingUsersDataObject.updateRow(row);
                    deletedIds.add((long) row.get("USER_UNIQUE_ID"));
                }
            }

            // Team drives are not listed by this enumeration, so none of them is marked deleted.
            deletedDrives.clear();
            for (String driveId : existingDriveRowsHash.keySet())
            {
                Row row = existingDriveRowsHash.get(driveId);
                if (deletedDrives.contains(driveId))
                {
                    row.set("IS_DELETED", true);
                    existingUsersDataObject.updateRow(row);
                    deletedIds.add((long) row.get("USER_UNIQUE_ID"));
                }
            }
            // One update persists all adds and edits staged by addUserOrTeamDrive and this method;
            // if termination was requested, the early return above leaves the database untouched.
            CommonUtil.getPersistence().update(existingUsersDataObject);
        }
        catch (Exception e)
        {
            terminate(e);
        }
    }

    private void updateBackupObjects()
    {
        try
        {
            // Gmail accounts never reach backup handling, matching the early return in
            // enumerateAccount.
            if (isForceTerminated() || accountProperties.getAccountType() == 0)
            {
                return;
            }
            HashMap<String, Object> backupAutomationSettings = GAccountUtil.getBackupAutomationSettings(accountProperties.getAccountId());
            // Without a BACKUP_ID the new and revived ids are not added to any backup.
            if (backupAutomationSettings.get("BACKUP_ID") != null)
            {
                GBackupUtil.addBackupObjects((long) backupAutomationSettings.get("BACKUP_ID"), newIds);
            }
            if ((boolean) backupAutomationSettings.get("REMOVE_DELETED_USERS"))
            {
                // A null backup id is passed, so the deleted ids are removed without naming a
                // particular backup.
                GBackupUtil.removeBackupObjects(null, deletedIds);
            }
        }
        catch (Exception e)
        {
            terminate(e);
        }
    }

    private void addUserOrTeamDrive(String id, String primaryEmail, String displayName, int type)
    {
        try
        {
            // type 0 = user, 1 = team drive
            if (type == 0)
            {
                // The id leaves the deleted set before any row work, so it counts as seen even if
                // the update below throws.
                deletedUsers.remove(id);
            }
            else
            {
                deletedDrives.remove(id);
            }

            if (type == 0 && existingUserRowsHash.containsKey(id))
            {
                Row row = existingUserRowsHash.get(id);
                // A row that was flagged deleted and is listed again goes into newIds, so backup
                // handling treats it like a new user.
                if ((boolean) row.get("IS_DELETED"))
                {
                    newIds.add((long) row.get("USER_UNIQUE_ID"));
                }
                row.set("USER_ID", id);
                row.set("PRIMARY_EMAIL", primaryEmail);
                row.set("DISPLAY_NAME", displayName);
                row.set("TYPE", type);
                row.set("IS_DELETED", false);
                existingUsersDataObject.updateRow(row);
            }
            else if (type == 1 && existingDriveRowsHash.containsKey(id))
            {
                Row row = existingDriveRowsHash.get(id);
                if ((boolean) row.get("IS_DELETED"))
                {
                    newIds.add((long) row.get("USER_UNIQUE_ID"));
                }
                row.set("USER_ID", id);
                row.set("PRIMARY_EMAIL", primaryEmail);
                row.set("DISPLAY_NAME", displayName);
                row.set("TYPE", type);
                row.set("IS_DELETED", false);
                existingUsersDataObject.updateRow(row);
            }
            else
            {
                // No existing row of this type matches, so a new row is created; generateValues
                // runs first so that USER_UNIQUE_ID holds a value when it is read at the end of
                // this branch.
                Row row = new Row("RMPGSuiteUsers");
                DataAccess.generateValues(row);
                row.set("USER_ID", id);
                row.set("PRIMARY_EMAIL", primaryEmail);
                row.set("DISPLAY_NAME", displayName);
                row.set("TYPE", type);
                row.set("ACCOUNT_ID", accountProperties.getAccountId());
                existingUsersDataObject.addRow(row);
                newIds.add((long) row.get("USER_UNIQUE_ID"));
            }
        }
        catch (Exception e)
        {
            terminate(e);
        }
    }

    @Override
    public String toString()
    {
        return "Enumerator " + this.getAccount().toString();
    }
}
