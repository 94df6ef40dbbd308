/*
 * Background worker that mirrors a team's member list into RMPWDUsers for one account.
 * WDAccount.enumerate starts it on a new thread. lockResource and releaseResource tie it to the
 * account's enumeration lock, and runTask drives enumerateUsers. That method marks the account,
 * tests the connection, loads the stored users into a zuid-keyed map and a set of deletion
 * candidates, and then pages through the team's users 50 at a time. Each active or invited user is
 * updated or added and dropped from the candidates. finish marks the leftovers and writes all
 * changes in one update, and finishDBUpdate stores 1 or 0 according to isSuccessful.
 */
package com.calvodex.rmp.workdrive.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.util.workerthreadutil.WDWorkerThread;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WDTeamEnumerator extends WDWorkerThread {

    /**
     * Snapshot taken once in the constructor; the account ID, team ID and data center used
     * throughout the run all come from it.
     */
    final WDAccountProperties accountProp;

    //For User Import Operation
    private DataObject existingUsersDataObject = null;
    /**
     * Stored rows keyed by USER_ZUID. They belong to existingUsersDataObject, so edits made to
     * them are written by the single update in finish.
     */
    private final HashMap<String, Row> existingUserRowsHash = new HashMap<>();
    /**
     * Starts as every stored zuid. addUser removes each zuid seen in the listing, so whatever
     * remains at finish was not returned by the team.
     */
    private final HashSet<String> deletedUsers = new HashSet<>();

    /**
     * WDAccountManager.getAccount returns null for an account without a configuration row;
     * getAccount().getAccountId() then throws here.
     */
    public WDTeamEnumerator(long accountId, String sessionId) {
        setAccount(WDAccountManager.getAccount(accountId));
        setSessionId(sessionId);
        this.accountProp = WDAccountProperties.getProperties(getAccount().getAccountId());
    }

    @Override
    public void lockResource() {
        getAccount().enumerationLockCheck();
    }

    @Override
    public void releaseResource() {
        getAccount().enumerationLockRelease();
    }

    @Override
    public void runTask() {
        try {
            WDUtil.getLogger().logMessage("info", this + " started");
            enumerateUsers();
        } finally {
            // Runs whether the enumeration succeeded, failed or threw, because it sits in the
            // finally block.
            LicenseUtil.checkAndUpdateLicense(Environment.workdrive);
            WDUtil.getLogger().logMessage("info", this + " completed. Status: " + getStatusString());
        }
    }

    private void enumerateUsers() {
        try {
            // A worker that was terminated before it starts returns here, before any status is
            // written.
            if (isForceTerminated()) {
                return;
            }

            startPeriodicUpdates();

            // -1 is stored in both status columns before the connection test; finishDBUpdate later
            // overwrites them with 1 or 0.
            WDAccountUtil.updateStatus(accountProp.getAccountId(), -1,
                    "rmp.gsuite.configuration.enumerating_users");
            WDAccountUtil.updateEnumerationStatus(accountProp.getAccountId(), -1);

            boolean isConnSuccess = WDAccountUtil.testConnection(accountProp);
            if (isConnSuccess) {
                initializeExistingUsers();

                String teamId = accountProp.getTeamId();
                WDDataCenter dataCenter = accountProp.getDataCenter();

                String url = dataCenter.getBaseUrl() + "api/v1/teams/" + teamId + "/users";
                Map<String, String> query = new HashMap<>();
                // Offset paging: a full page of 50 moves the offset on by 50, and a shorter page
                // ends the loop. For example, 120 users are read at offsets 0, 50 and 100, the
                // last page holding 20. With exactly 100 users, a third request at offset 100
                // returns an empty data array and stops the loop.
                int offset = 0;
                while (true) {
                    query.put("page[offset]", Integer.toString(offset));
                    query.put("page[limit]", Integer.toString(50));
                    JSONObject response = WDRestAPIHandler.processRequest(accountProp.getAccountId(), dataCenter, url, "GET", null, query, null);

                    if (response.has("data")) {
                        JSONArray data = response.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject user = data.getJSONObject(i);
                            JSONObject attributes = user.getJSONObject("attributes");
                            String status = attributes.getString("status");
                            // only active (1) and invite-pending (2) users are imported
                            if ((status.equalsIgnoreCase(WDConstants.UserStatus.getStatusString(1))
                                    || status.equalsIgnoreCase(WDConstants.UserStatus.getStatusString(2)))
                                    && attributes.has("email_id")) {

                                // One extra request per imported user. getMyFolderId returns null
                                // both when the user has no private space and after it has called
                                // terminate on an error.
                                String myFolderId = getMyFolderId(user.getString("id"), dataCenter);
                                addUser(attributes.getString("email_id"), attributes.getString("zuid"), user.getString("id"),
                                        attributes.getInt("role_id"), myFolderId, status);
                            }
                        }
                        if (data.length() < 50) {
                            break;
                        }
                        offset += 50;
                    } else if (response.has("errors")) {
                        throw new Exception(((JSONObject) response.getJSONArray("errors").get(0)).getString("title"));
                    } else {
                        throw new Exception("Unexpected response while listing team users");
                    }
                }
                // finish runs only after the last page, so nothing is written to RMPWDUsers when
                // listing stops partway.
                finish();
            } else {
                terminate("rmp.workdrive.configuration.status.connection_failed");
            }
        } catch (Exception ex) {
            terminate(ex);
        }
    }

    /**
     * Returns the id of the first private-space entry, or null when the list is empty or the body
     * has neither data nor errors.
     */
    private String getMyFolderId(String memberId, WDDataCenter dataCenter) {
        try {
            String url = dataCenter.getBaseUrl() + "api/v1/users/" + memberId + "/privatespace";
            JSONObject response = WDRestAPIHandler.processRequest(accountProp.getAccountId(), dataCenter, url, "GET", null, null, null);
            if (!response.has("data")) {
                if (response.has("errors")) {
                    throw new Exception(((JSONObject) response.getJSONArray("errors").get(0)).getString("title"));
                }
                return null;
            }
            JSONArray data = response.getJSONArray("data");
            if(data.isEmpty()) {
                return null;
            }
            return data.getJSONObject(0).getString("id");
        } catch (Exception ex) {
            terminate(ex);
        }
        return null;
    }

    private void addUser(String name, String zuid, String memberId, int role, String myFolderId, String status) {
        try {
            // The zuid is removed from the deletion candidates before the row is touched, so
            // finish will not mark this user even if the update below fails.
            deletedUsers.remove(zuid);
            if (existingUserRowsHash.containsKey(zuid)) {
                Row row = existingUserRowsHash.get(zuid);
                row.set("USER_NAME", name);
                row.set("USER_ZUID", zuid);
                row.set("TEAM_MEMBER_ID", memberId);
                row.set("MY_FOLDER_ID", myFolderId);
                row.set("ROLE", role);
                // Any status other than the one for value 1 is stored as 2; the caller passes only
                // the two imported statuses.
                if(status.equalsIgnoreCase(WDConstants.UserStatus.getStatusString(1))) {
                    row.set("STATUS", 1);
                } else {
                    row.set("STATUS", 2);
                }
                existingUsersDataObject.updateRow(row);
            } else {
                // New users are added to the same data object as the loaded rows, so finish
                // persists additions and changes together.
                Row row = new Row("RMPWDUsers");
                DataAccess.generateValues(row);// generates the primary key values for the new row
                row.set("USER_NAME", name);
                row.set("USER_ZUID", zuid);
                row.set("TEAM_MEMBER_ID", memberId);
                row.set("MY_FOLDER_ID", myFolderId);
                row.set("ROLE", role);
                row.set("ACCOUNT_ID", accountProp.getAccountId());
                if(status.equalsIgnoreCase(WDConstants.UserStatus.getStatusString(1))) {
                    row.set("STATUS", 1);
                } else {
                    row.set("STATUS", 2);
                }
                existingUsersDataObject.addRow(row);
            }
        } catch (Exception ex) {
            terminate(ex);
        }
    }

    private void initializeExistingUsers() {
        try {
            if (isForceTerminated()) {
                return;
            }
            // Runs only after the connection test passes. If this query fails, terminate is called
            // and existingUsersDataObject stays null.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDUsers",
                    "ACCOUNT_ID"), accountProp.getAccountId(), QueryConstants.EQUAL));
            existingUsersDataObject = CommonUtil.getPersistence().get(selectQuery);
            // An empty result leaves the map and set empty, so every listed user is added as a new
            // row.
            if (!existingUsersDataObject.isEmpty()) {
                Iterator<Row> rows = existingUsersDataObject.getRows("RMPWDUsers");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    existingUserRowsHash.put(row.get("USER_ZUID").toString(), row);
                    deletedUsers.add(row.get("USER_ZUID").toString());
                }
            }
        } catch (Exception ex) {
            terminate(ex);
        }
    }

    private void finish() {
        try {
            if (isForceTerminated()) {
                return;
            }
            // users no longer returned by the team are marked with status 3
            for (String userId : existingUserRowsHash.keySet()) {
                Row row = existingUserRowsHash.get(userId);
                if (deletedUsers.contains(userId)) {
                    row.set("STATUS", 3);
                    existingUsersDataObject.updateRow(row);
                }
            }
            // A single update writes the changed, added and marked rows together; a failure here
            // is passed to terminate.
            CommonUtil.getPersistence().update(existingUsersDataObject);
        } catch (Exception ex) {
            terminate(ex);
        }
    }

    @Override
    public void finishDBUpdate() {
        // Success writes 1 to STATUS and LAST_ENUMERATION_STATUS, which
        // isLastEnumerationSuccessful checks. Failure writes 0 and passes getFailureMessage as an
        // argument of the status message.
        if (isSuccessful()) {
            WDAccountUtil.updateStatus(accountProp.getAccountId(), 1, "rmp.common.text.success");
            WDAccountUtil.updateEnumerationStatus(accountProp.getAccountId(), 1);
        } else {
            WDAccountUtil.updateStatus(accountProp.getAccountId(), 0, "rmp.workdrive.configuration.enumeration_failed", getFailureMessage());
            WDAccountUtil.updateEnumerationStatus(accountProp.getAccountId(), 0);
        }
    }
}
