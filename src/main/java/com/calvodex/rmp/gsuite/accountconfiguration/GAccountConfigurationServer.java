/*
 * Adds, updates, deletes, refreshes and lists mail accounts kept in the
 * RMPGSuiteAccountConfiguration table, and pages through their synced users in RMPGSuiteUsers. To
 * add an account, addNewAccount first checks for an existing match, then one of two insert methods
 * writes a row marked as validating and starts a background thread that validates and, on success,
 * enumerates the account. The listing methods share one pattern: an optional TOTAL counted over
 * the full range, then a page fetched with Range(from, size) only when size is nonzero. When the
 * product is integrated, account listings are filtered to domains delegated to the caller's login
 * id. Exceptions are caught rather than thrown, and most are logged.
 */
package com.calvodex.rmp.gsuite.accountconfiguration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.common.Starter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.gsuite.account.GAccount;
import com.calvodex.rmp.gsuite.account.GAccountManager;
import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.account.GUserUtil;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.JSONObjectMapConversionUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GAccountConfigurationServer {

    /**
     * Keys that updateAccount never copies from the request onto the row, so the account id, type,
     * storage folder and status fields stay under this class's control. SESSION_ID is listed
     * because callers pass it alongside the column values.
     */
    private static final List<String> SERVER_MANAGED_COLUMNS = Arrays.asList(
            "SESSION_ID", "ACCOUNT_ID", "TYPE", "DIRECTORY_PATH", "STATUS", "STATUS_MESSAGE", "LAST_ENUMERATION_STATUS");

    /**
     * Starts the search with the bare account id as the folder name and no numeric suffix.
     */
    private static File checkAndGetDirectoryPath(final long accountId) {
        return checkAndGetDirectoryPath(accountId, 0);
    }

    /**
     * Builds a candidate under RmpPaths.GSUITE named after the account id, with "_counter"
     * appended once counter is above zero. If something already exists there, it tries to delete
     * it; when File.delete fails, for example on a non-empty folder, it recurses with the next
     * suffix. Example: for account 42 with an undeletable "42" and no "42_1", the result is
     * ".../42_1". The File is returned whether or not it exists on disk afterwards.
     */
    private static File checkAndGetDirectoryPath(final long accountId, final int counter) {
        String directoryPath = RmpPaths.GSUITE + File.separator + accountId;
        if (counter > 0)
            directoryPath += "_" + counter;

        if (new File(directoryPath).exists()) {
            if (!new File(directoryPath).delete())
                return checkAndGetDirectoryPath(accountId, counter + 1);
        }

        return new File(directoryPath);
    }

    /**
     * Inserts a domain-wide account (TYPE 1), seeds its backup automation settings, and reports
     * success as soon as the row is stored. Validation and enumeration happen later on a separate
     * thread.
     */
    public static GResponse addNewDomainUserAccount(JSONObject params) {
        GResponse response = new GResponse();
        try {
            GUtil.getLogger().logAPICall(DataMaskUtil.maskData(params.getString("USER_ID"), DataMaskUtil.MaskObjectTypes.MAIL.ordinal()));
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("RMPGSuiteAccountConfiguration");
            // Fills ACCOUNT_ID before the insert so the id can be written back into params for the
            // caller and used for the folder name.
            DataAccess.generateValues(row);
            params.put("ACCOUNT_ID", row.get("ACCOUNT_ID"));
            row.set("TYPE", 1);
            row.set("USER_ID", params.getString("USER_ID"));
            row.set("SERVICE_ACCOUNT_USER_ID", params.getString("SERVICE_ACCOUNT_USER_ID"));
            // A credentials file location takes precedence; otherwise the raw CREDENTIALS_FILE
            // value from the request is stored as given.
            if (params.has("CREDENTIALS_FILE_LOCATION"))
                row.set("CREDENTIALS_FILE", GeneralUtil.getFileFromLocation(params.getString("CREDENTIALS_FILE_LOCATION")));
            else
                row.set("CREDENTIALS_FILE", params.get("CREDENTIALS_FILE"));
            // Only the folder name, such as "42" or "42_1", is stored, not the full path.
            row.set("DIRECTORY_PATH", checkAndGetDirectoryPath((Long) row.get("ACCOUNT_ID")).getName());
            row.set("STATUS", -1);
            row.set("STATUS_MESSAGE", ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.configuration.status.validating_account"));
            row.set("LAST_ENUMERATION_STATUS", -3);
            dataObject.addRow(row);
            // The row must be persisted before the thread below starts, because
            // GAccountManager.getAccount looks the account up by this id.
            CommonUtil.getPersistence().add(dataObject);
            // Only the domain-wide path seeds backup automation settings; addNewSingleUserAccount
            // does not.
            GAccountUtil.populateBackupAutomationSettings((Long) row.get("ACCOUNT_ID"));
            response.success("rmp.gsuite.configuration.account_configured_successfully");
            // The outcome of validation and enumeration never reaches the returned response; it
            // only shows up in the account's own state and in the log. Enumeration runs only when
            // validateAccount(false) succeeds. SESSION_ID is read inside the thread, so a missing
            // key surfaces there as a logged exception.
            new Thread(() -> {
                try {
                    GAccount account = GAccountManager.getAccount((Long) row.get("ACCOUNT_ID"));
                    GResponse response1 = account.validateAccount(false);
                    if (response1.isSuccessful()) {
                        account.enumerate(params.getString("SESSION_ID"));
                    }
                } catch (Exception e) {
                    GUtil.getLogger().logExceptionStackTrace(e);
                }
            }).start();
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            // Runs on both the success and the exception path, so every call leaves one status
            // line in the log.
            GUtil.getLogger().logInfo("Status: " + (response.isSuccessful() ? "Success" : "Failed " + response.getStatusMessage()));
        }
        return response;
    }

    /**
     * Works like addNewDomainUserAccount, but stores TYPE 0, leaves SERVICE_ACCOUNT_USER_ID null,
     * accepts credentials only from CREDENTIALS_FILE, and skips backup automation setup.
     */
    public static GResponse addNewSingleUserAccount(JSONObject params) {
        GResponse response = new GResponse();
        try {
            GUtil.getLogger().logAPICall(DataMaskUtil.maskData(params.getString("USER_ID"), DataMaskUtil.MaskObjectTypes.MAIL.ordinal()));
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("RMPGSuiteAccountConfiguration");
            DataAccess.generateValues(row);
            params.put("ACCOUNT_ID", row.get("ACCOUNT_ID"));
            row.set("TYPE", 0);
            row.set("USER_ID", params.getString("USER_ID"));
            row.set("SERVICE_ACCOUNT_USER_ID", null);
            row.set("CREDENTIALS_FILE", params.get("CREDENTIALS_FILE"));
            row.set("DIRECTORY_PATH", checkAndGetDirectoryPath((Long) row.get("ACCOUNT_ID")).getName());
            row.set("STATUS", -1);
            row.set("STATUS_MESSAGE", ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.configuration.status.validating_account"));
            row.set("LAST_ENUMERATION_STATUS", -3);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            response.success("rmp.gsuite.configuration.account_configured_successfully");
            new Thread(() -> {
                try {
                    GAccount account = GAccountManager.getAccount((Long) row.get("ACCOUNT_ID"));
                    GResponse response1 = account.validateAccount(false);
                    if (response1.isSuccessful()) {
                        account.enumerate(params.getString("SESSION_ID"));
                    }
                } catch (Exception e) {
                    GUtil.getLogger().logExceptionStackTrace(e);
                }
            }).start();
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            GUtil.getLogger().logInfo("Status: " + (response.isSuccessful() ? "Success" : "Failed " + response.getStatusMessage()));
        }
        return response;
    }

    /**
     * Prevents duplicate accounts, then hands off to the matching insert method. A request counts
     * as domain-wide whenever SERVICE_ACCOUNT_USER_ID is present, even if its value is null.
     */
    public static GResponse addNewAccount(JSONObject params) {
        try {
            boolean isDomainUser = params.has("SERVICE_ACCOUNT_USER_ID");
            String emailId = isDomainUser ? params.getString("USER_ID").substring(params.getString("USER_ID").lastIndexOf("@")) : params.getString("USER_ID");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteAccountConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteAccountConfiguration", "ACCOUNT_ID"));
            // Domain-wide lookups use comparison code 11 and are also restricted to TYPE 1 rows.
            // Single-user lookups use code 0 against the whole USER_ID and match rows of any type.
            Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "USER_ID"), emailId, isDomainUser ? 11 : 0);
            if (isDomainUser)
                criteria = criteria.and(new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "TYPE"), 1, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty()) {
                return isDomainUser ? GAccountConfigurationServer.addNewDomainUserAccount(params) : GAccountConfigurationServer.addNewSingleUserAccount(params);
            } else {
                // Returns the id of the existing account through params so the caller can point to
                // it alongside the failure message.
                params.put("ACCOUNT_ID", dataObject.getFirstRow("RMPGSuiteAccountConfiguration").get("ACCOUNT_ID"));
                return new GResponse().failed("rmp.gsuite.configuration.account_already_exists");
            }
        } catch (Exception e) {
            // Nothing is logged on this path; the caller receives a freshly constructed GResponse.
            return new GResponse();
        }
    }

    /**
     * Stops running operations on the account, copies every request key not in
     * SERVER_MANAGED_COLUMNS onto its row, saves the row, and then enumerates synchronously with
     * SESSION_ID. Every other key must be a column of the table, or row.set throws and the
     * exception is logged without success being set.
     */
    public static GResponse updateAccount(JSONObject params) {
        GResponse response = new GResponse();
        try {
            GUtil.getLogger().logAPICall(String.valueOf(params.getLong("ACCOUNT_ID")));
            DataObject dataObject = GAccountUtil.getDataObject(params.getLong("ACCOUNT_ID"));
            Row row = dataObject.getFirstRow("RMPGSuiteAccountConfiguration");
            GAccount account = GAccountManager.getAccount((Long) row.get("ACCOUNT_ID"));
            // The running operations are stopped before any column changes, so nothing keeps
            // running while the row is being rewritten.
            account.killRunningOperations(false, false, "rmp.gsuite.configuration.account_credentials_updated");
            Iterator<String> it = params.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (SERVER_MANAGED_COLUMNS.contains(key))
                    continue;
                row.set(key, params.get(key));
            }
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
            account.enumerate(params.getString("SESSION_ID"));
            response.success("rmp.gsuite.configuration.account_updated_successfully");
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            GUtil.getLogger().logInfo("Status: " + (response.isSuccessful() ? "Success" : "Failed " + response.getStatusMessage()));
        }
        return response;
    }

    /**
     * Converts the stored account details into the response and removes the credentials file, the
     * last enumeration status and the folder name before returning.
     */
    public static GResponse getAccountDetails(long accountId) {
        GResponse response = new GResponse();
        try {
            response = new GResponse(JSONObjectMapConversionUtil.convertMapToJSONObject(GAccountUtil.getAccountDetails(accountId)));
            response.remove("CREDENTIALS_FILE");
            response.remove("LAST_ENUMERATION_STATUS");
            response.remove("DIRECTORY_PATH");
            response.success();
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        return response;
    }

    /**
     * Collects USER_ID from every GoogleAppsAuthConfig row. The list is empty when there are no
     * rows or when the query fails.
     */
    public static ArrayList<String> allGoogleDomains() {
        ArrayList<String> googleDomains = new ArrayList<String>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("GoogleAppsAuthConfig"));
            query.addSelectColumn(Column.getColumn("GoogleAppsAuthConfig", "*"));
            DataObject datObj = CommonUtil.getPersistence().get(query);
            if (!datObj.isEmpty()) {
                Iterator iterator = datObj.getRows("GoogleAppsAuthConfig");
                while (iterator.hasNext()) {
                    Row tableRow = (Row) iterator.next();
                    googleDomains.add((String) tableRow.get("USER_ID"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return googleDomains;
    }

    /**
     * Returns the GoogleAppsAuthConfig USER_IDs followed by every O365_ACCOUNT value from
     * O365AccountConfiguration, without removing duplicates. If the second query fails, the
     * entries gathered from the first are still returned.
     */
    public static ArrayList<String> allWaadDomains() {
        ArrayList<String> domains = new ArrayList<String>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("GoogleAppsAuthConfig"));
            query.addSelectColumn(Column.getColumn("GoogleAppsAuthConfig", "*"));
            DataObject datObj = CommonUtil.getPersistence().get(query);
            if (!datObj.isEmpty()) {
                Iterator iterator = datObj.getRows("GoogleAppsAuthConfig");
                while (iterator.hasNext()) {
                    Row tableRow = (Row) iterator.next();
                    domains.add((String) tableRow.get("USER_ID"));
                }
            }
            query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "*"));
            DataObject dataObject = DataAccess.get(query);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("O365AccountConfiguration");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String tenantName = row.get("O365_ACCOUNT").toString();
                    domains.add(tenantName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return domains;
    }

    public static ArrayList<String> delegatedGoogleDomains(long loginId) {
        ArrayList<String> googleDomains = new ArrayList<String>();
        try {
            if (loginId == 1) {
                googleDomains = allWaadDomains();
            } else {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersWAADAccDetailsMapping"));
                query.addSelectColumn(Column.getColumn("ADMPUsersWAADAccDetailsMapping", "*"));
                query.setCriteria(new Criteria(Column.getColumn("ADMPUsersWAADAccDetailsMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
                DataObject datObj = CommonUtil.getPersistence().get(query);
                if (!datObj.isEmpty()) {
                    Iterator iterator = datObj.getRows("ADMPUsersWAADAccDetailsMapping");
                    while (iterator.hasNext()) {
                        Row tableRow = (Row) iterator.next();
                        String domain = (String) tableRow.get("WAAD_TENANT_ID");
                        if (!googleDomains.contains(domain)) {
                            if (domain.contains("@")) {
                                domain = domain.split("@", 2)[1];
                            }
                            googleDomains.add(domain);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return googleDomains;
    }

    /**
     * Checks for a fixed library jar under the product's lib folder. If the jar is absent, it
     * calls Starter.updateAsposeLicense once and checks again. It returns true only if the jar is
     * present by then, and false on any exception.
     */
    public static boolean isAsposeAvailable() {
        try {
            File asposeEmail = new File(Starter.getProductHome() + File.separator + "lib" + File.separator + "aspose-email-19.10-jdk16.jar");
            if (Starter.isFileExists(asposeEmail)) {
                return true;
            } else {
                Starter.updateAsposeLicense();
                if (!Starter.isFileExists(asposeEmail))
                    return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a page of configured accounts. ACCOUNT_TYPE -1 means any type, and FROM and SIZE
     * default to 0. HAS_RUNNING_ENUMERATIONS tells the caller whether any account is still
     * enumerating.
     */
    public static GResponse getConfiguredAccounts(JSONObject params) {
        GResponse response = new GResponse();
        try {
            int accountType = params.optInt("ACCOUNT_TYPE", -1);
            int from = params.optInt("FROM");
            int size = params.optInt("SIZE");
            boolean needTotal = params.optBoolean("NEED_TOTAL");
            long loginId = 1;
            // In a non-integrated demo, the caller's NEED_TOTAL and ACCOUNT_TYPE are overridden,
            // so the total is always returned and every type is listed.
            if (!GeneralUtil.isRMPIntegratedToADMP() && LicenseUtil.isDemo()) {
                needTotal = true;
                accountType = -1;
            }
            if (params.has("loginId")) {
                // The cast needs the value to be stored as a Long; a boxed Integer would throw
                // ClassCastException and land in the catch.
                loginId = (long) params.get("loginId");
            }
            if (needTotal)
                response.put("TOTAL", 0);
            response.put("ACCOUNTS", new JSONArray());
            response.put("HAS_RUNNING_ENUMERATIONS", false);
            response.put("HAS_RUNNING_ENUMERATIONS", GAccountUtil.hasRunningEnumerations());
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteAccountConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteAccountConfiguration", "ACCOUNT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteAccountConfiguration", "TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteAccountConfiguration", "USER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteAccountConfiguration", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteAccountConfiguration", "STATUS_MESSAGE"));
            selectQuery.addSortColumn(new SortColumn("RMPGSuiteAccountConfiguration", "ACCOUNT_ID", false));
            // Without a total, only rows with STATUS 1 are listed. With a total, rows of every
            // status are listed and only the optional type filter applies.
            if (!needTotal) {
                Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "STATUS"), 1, QueryConstants.EQUAL);
                if (accountType != -1) {
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "TYPE"), accountType, QueryConstants.EQUAL));
                }
                selectQuery.setCriteria(criteria);
            } else if (accountType != -1) {
                Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "TYPE"), accountType, QueryConstants.EQUAL);
                selectQuery.setCriteria(criteria);
            }
            // The count uses the same criteria over DBUtil.FULL_RANGE before the page range is
            // set, so TOTAL ignores FROM and SIZE.
            if (needTotal) {
                selectQuery.setRange(DBUtil.FULL_RANGE);
                response.put("TOTAL", DBUtil.getCVTableModel(selectQuery).getRowCount());
            }
            ArrayList<String> delegatedGoogleDomains = null;
            // Only integrated mode computes delegated domains and checks for the library jar;
            // otherwise IS_ASPOSE_AVAILABE is reported as true.
            if (GeneralUtil.isRMPIntegratedToADMP()) {
                delegatedGoogleDomains = delegatedGoogleDomains(loginId);
                response.put("IS_ASPOSE_AVAILABE", isAsposeAvailable());
            } else {
                response.put("IS_ASPOSE_AVAILABE", true);
            }
            // A SIZE of 0 skips the row fetch entirely, so the response carries only TOTAL, the
            // flags and an empty ACCOUNTS array.
            if (size != 0) {
                selectQuery.setRange(new Range(from, size));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Iterator<Row> rows = dataObject.getRows("RMPGSuiteAccountConfiguration");
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        JSONObject account = new JSONObject()
                                .put("ACCOUNT_ID", row.get("ACCOUNT_ID"))
                                .put("TYPE", row.get("TYPE"))
                                .put("USER_ID", row.get("USER_ID"))
                                .put("STATUS", row.get("STATUS"))
                                .put("STATUS_MESSAGE", ResourceBundleUtil.parseI18NJSONArray(row.get("STATUS_MESSAGE")));
                        String googleDomain = (String) row.get("USER_ID");
                        if (googleDomain.contains("@") && loginId != 1) {
                            googleDomain = googleDomain.split("@", 2)[1];
                        }
                        // This filter runs after the page is fetched, so a page can hold fewer
                        // than SIZE accounts, and TOTAL still counts the rows that are skipped
                        // here.
                        if (GeneralUtil.isRMPIntegratedToADMP() && !delegatedGoogleDomains.contains(googleDomain)) {
                            continue;
                        }
                        // A user count is added only for domain-wide accounts.
                        if ((int) row.get("TYPE") == 1) {
                            account.put("USERS_COUNT", GUserUtil.getUsersCount((long) row.get("ACCOUNT_ID")));
                        }
                        response.getJSONArray("ACCOUNTS").put(account);
                    }
                }
            }
            response.success();
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        return response;
    }

    /**
     * Deletes the backup schedules first and returns early, with the account left in place, if
     * that step fails. Otherwise it stops operations, deletes the configuration row, and removes
     * the account from GAccountManager. The finally block logs on the early return as well.
     */
    public static GResponse deleteAccount(long accountId) {
        GResponse returnValue = new GResponse();
        try {
            GUtil.getLogger().logAPICall(String.valueOf(accountId));
            // The account object is fetched before anything is removed, because the later steps
            // need it after the row is gone.
            GAccount account = GAccountManager.getAccount(accountId);
            returnValue = GBackupUtil.deleteAllBackupSchedules(accountId, true, true, false);
            // ACCOUNT_NAME is added before the success check, so even a failed schedule deletion
            // tells the UI which account it concerned.
            returnValue.put("ACCOUNT_NAME", GAccountUtil.getAccountNameForUI(accountId));
            if (!returnValue.isSuccessful())
                return returnValue;
            account.killRunningOperations(true, false, "");
            DeleteQuery query = new DeleteQueryImpl("RMPGSuiteAccountConfiguration");
            query.setCriteria(new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "ACCOUNT_ID"), account.getAccountId(), QueryConstants.EQUAL));
            DataAccess.delete(query);
            GAccountManager.deleteAccount(account);
            returnValue.success("rmp.gsuite.configuration.deleted_account_successfully");
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            GUtil.getLogger().logInfo("Status: " + (returnValue.isSuccessful() ? "Success" : "Failed " + returnValue.getStatusMessage()));
        }
        return returnValue;
    }

    /**
     * Starts an enumeration with the given session id. Success here only means enumerate returned
     * without throwing.
     */
    public static GResponse refreshAccount(long accountId, String sessionId) {
        GResponse returnValue = new GResponse();
        try {
            GUtil.getLogger().logAPICall(String.valueOf(accountId));
            GAccount account = GAccountManager.getAccount(accountId);
            account.enumerate(sessionId);
            returnValue.success();
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        return returnValue;
    }

    /**
     * Pages through users who are not deleted, sorted by DISPLAY_NAME ascending, with the same
     * TOTAL and paging rules as getConfiguredAccounts. Passing column names restricts the
     * selection to those columns, and USER_UNIQUE_ID is then always added.
     */
    public static GResponse getUsers(JSONObject params, String... includeColumns) {
        GResponse response = new GResponse();
        try {
            int from = params.optInt("FROM");
            int size = params.optInt("SIZE");
            boolean needTotal = params.optBoolean("NEED_TOTAL", false);
            response.put("USERS", new JSONArray());
            // optString returns an empty string when the key is absent, so the check below skips
            // the search filter.
            String searchCritera = params.optString("SEARCH_CRITERIA");
            if (needTotal)
                response.put("TOTAL", 0);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteUsers"));
            if (includeColumns.length > 0) {
                selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"));
                for (String column : includeColumns) {
                    selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", column));
                }
            } else {
                selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "*"));
            }
            selectQuery.addSortColumn(new SortColumn("RMPGSuiteUsers", "DISPLAY_NAME", true));
            Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteUsers", "IS_DELETED"), false, QueryConstants.EQUAL);
            // The account filter applies only when ACCOUNT_ID is present and not JSON null;
            // otherwise users from every account are listed.
            if (params.has("ACCOUNT_ID") && !params.isNull("ACCOUNT_ID"))
                criteria = criteria.and(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"), params.getLong("ACCOUNT_ID"), QueryConstants.EQUAL);
            if (searchCritera != null && !searchCritera.isEmpty())
                criteria = criteria.and(Column.getColumn("RMPGSuiteUsers", "DISPLAY_NAME"), QueryUtil.mickeyCriteriaEscape(searchCritera), QueryConstants.CONTAINS, false);
            selectQuery.setCriteria(criteria);
            if (needTotal) {
                selectQuery.setRange(DBUtil.FULL_RANGE);
                response.put("TOTAL", DBUtil.getCVTableModel(selectQuery).getRowCount());
            }
            if (size != 0) {
                selectQuery.setRange(new Range(from, size));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Iterator<Row> rows = dataObject.getRows("RMPGSuiteUsers");
                    while (rows.hasNext()) {
                        // Each row is converted as a whole by DBUtil.getAsJSON, so the fields
                        // returned follow the selected columns.
                        response.getJSONArray("USERS").put(DBUtil.getAsJSON(rows.next()));
                    }
                }
            }
            response.success();
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        return response;
    }
}
