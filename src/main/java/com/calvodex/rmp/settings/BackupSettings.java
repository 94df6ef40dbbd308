/*
 * Serves backup-schedule settings to the UI as JSON and offers static helpers that read and
 * rewrite RMPBackupSettings rows. A GET to the archive-repositories URI returns the archive
 * repository list. Any other GET left-joins backup settings with domain configuration and ADS
 * domain configuration, and narrows the rows to a requested domain id or to the domains delegated
 * to the session's login. It then writes one positional array for each domain the caller's role
 * may see. The static methods read the configured flag, a settings object or the domain ids bound
 * to a repository, and repoint repository ids in bulk.
 */
package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.settings.dataobjects.BackupSettingsObject;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.Reflector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupSettings extends HttpServlet {

    /**
     * Both branches write JSON straight to the response writer; any exception is only logged and
     * printed, so no error status is set and the client gets whatever was written before the
     * failure.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            resp.setContentType("application/json;charset=utf-8");
            // This is an exact match on the full request URI, so a context path or a trailing
            // slash sends the request to the settings branch instead.
            if (req.getRequestURI().equals("/backupSettingsShow/getArchiveRepositories")) {
                JSONArray repoDetails = RepositoryUtil.getArchiveRepositories();
                resp.getWriter().print(repoDetails);
            } else {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                // Left joins keep settings rows whose domain has no configuration row; the loop
                // below skips such rows when it finds no RMPDomainConfiguration match.
                Join join = new Join("RMPBackupSettings", "RMPDomainConfiguration", new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), QueryConstants.EQUAL), Join.LEFT_JOIN);
                sq.addJoin(join);
                Join join2 = new Join("RMPDomainConfiguration", "ADSDomainConfiguration", new String[]{"DOMAIN_NAME"}, new String[]{"DOMAIN_NAME"}, Join.LEFT_JOIN);
                sq.addJoin(join2);

                // The "dashboard" parameter must hold a JSON object; otherwise parsing throws and
                // the request ends in the catch block with nothing written.
                JSONObject requestData = new JSONObject(req.getParameter("dashboard"));
                // An explicit domainId takes priority; otherwise, in ADMP-integrated mode, rows
                // are limited to domains delegated to the session's login. With neither, no
                // criteria is set and every settings row is fetched.
                if (requestData.has("domainId")) {
                    sq.setCriteria(new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), requestData.getLong("domainId"), QueryConstants.EQUAL));
                } else if (GeneralUtil.isRMPIntegratedToADMP()) {
                    HttpSession session = req.getSession();
                    Long sessionLoginId = (Long) session.getAttribute("SESSION_LOGIN_ID");

                    // The delegation method is invoked with a null target, so it is static; it
                    // takes the session login id, and its domain list is turned into ids for an IN
                    // criteria.
                    ArrayList domainList = (ArrayList) Reflector.domainDelegationMethod.invoke(null, sessionLoginId);
                    ArrayList domainIds = RMPDomainHandler.getDomainIDList(domainList);
                    Criteria crit = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainIds.toArray(), QueryConstants.IN);
                    sq.setCriteria(crit);
                }
                DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);

                Iterator backupSettingsIterator = dataObj.getRows("RMPBackupSettings");
                ArrayList domainarray = new ArrayList();
                // This is read once before the loop because it is a system-wide flag appended
                // unchanged to every domain's array.
                boolean isDailyFullBackupEnabled = Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_DAILY_FULLBACKUP_ENABLED"));
                while (backupSettingsIterator.hasNext()) {
                    JSONArray dm = new JSONArray();

                    Row backupSettingsInfo = (Row) backupSettingsIterator.next();

                    Long domainId = Long.parseLong(backupSettingsInfo.get("DOMAIN_ID").toString());
                    // The domain row is looked up inside the already joined DataObject, so no
                    // extra query is made here.
                    Row domainConfig = dataObj.getRow("RMPDomainConfiguration", new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
                    if (domainConfig == null) {
                        continue;
                    }
                    String domainName = domainConfig.get("DOMAIN_NAME").toString();
                    Row adsDomainConfig = dataObj.getRow("ADSDomainConfiguration", new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));

                    // A role id of 0 leaves the domain out of the response entirely, so
                    // displayDomain is always true for every domain that is emitted.
                    Long roleId = RMPTechnicianHandler.getRoleIdByDomainName(domainName, req);
                    boolean displayDomain = true;
                    if (roleId.compareTo(0l) != 0) {
                        String ous = backupSettingsInfo.get("SELECTED_OU_COUNT").toString();
                        int objectTypes = Integer.parseInt(backupSettingsInfo.get("OBJECT_TYPES").toString());
                        String times = backupSettingsInfo.get("TIMES").toString();
                        String fullTimes = backupSettingsInfo.get("FULL_TIMES").toString();
                        int backupFrequency = Integer.parseInt(backupSettingsInfo.get("BACKUP_FREQUENCY").toString());
                        int fullBackupFrequency = Integer.parseInt(backupSettingsInfo.get("FULL_BACKUP_FREQUENCY").toString());

                        boolean isPaused = Boolean.parseBoolean(backupSettingsInfo.get("IS_PAUSED").toString());
                        boolean replicate = Boolean.parseBoolean(backupSettingsInfo.get("REPLICATE").toString());
                        boolean trackDisabled = Boolean.parseBoolean(backupSettingsInfo.get("TRACK_DISABLED").toString());
                        boolean excludeChild = Boolean.parseBoolean(backupSettingsInfo.get("EXCLUDE_CHILD").toString());
                        boolean isPaExecEnabled = Boolean.parseBoolean(backupSettingsInfo.get("ENABLE_PAEXEC").toString());
                        String weekyMask = backupSettingsInfo.get("WEEKLY_MASK").toString();
                        String fullMask = backupSettingsInfo.get("FULL_MASK").toString();
                        String selectedAttributes = backupSettingsInfo.get("ATTRIBUTES").toString();
                        int delretention = Integer.parseInt(backupSettingsInfo.get("DELETED_OBJECT_RETENTION").toString());
                        // These ids are cast rather than parsed, so a null column stays null
                        // instead of throwing.
                        Long repositoryId = (Long) backupSettingsInfo.get("REPOSITORY_ID");
                        Long archiveRepositoryId = (Long) backupSettingsInfo.get("ARCHIVE_REPOSITORY_ID");

                        JSONObject lastRunStatus = ESRepositoryMigration.getLastRunStatus(RepositoryMapper.Modules.AD_REPOSITORY_CHANGE.moduleId,domainId);

                        // This runs a separate query per domain for IS_BACKUP_CONFIGURED and
                        // yields false if that lookup fails.
                        boolean isBackupConfigured = isBackupConfigured(domainId);
                        String isPausedString = "";
                        // The paused state is sent as the string "1" or "0", while the other flags
                        // are added as JSON booleans.
                        if (isPaused) {
                            isPausedString = "1";
                        } else {
                            isPausedString = "0";
                        }

                        // The array is positional, with 23 entries from domainId at index 0 to
                        // isBackupConfigured at index 22, so the client reads fields by index.
                        // Reordering breaks it, while appending keeps existing indexes valid.
                        dm.put(domainId);
                        dm.put(domainName);
                        dm.put(ous);
                        dm.put(objectTypes);
                        dm.put(backupFrequency);
                        dm.put(isPausedString);
                        dm.put(selectedAttributes);
                        dm.put(times);
                        dm.put(weekyMask);
                        dm.put(replicate);
                        dm.put(trackDisabled);
                        dm.put(displayDomain);
                        dm.put(excludeChild);
                        dm.put(fullBackupFrequency);
                        dm.put(fullTimes);
                        dm.put(fullMask);
                        dm.put(isPaExecEnabled);
                        dm.put(repositoryId);
                        dm.put(lastRunStatus);
                        dm.put(delretention);
                        dm.put(isDailyFullBackupEnabled);
                        dm.put(archiveRepositoryId);
                        dm.put(isBackupConfigured);

                        // A default domain is inserted at index 0 so it is listed first; for rows
                        // A, B (default) and C the list becomes [B, A, C]. If several rows are
                        // default, the last one seen ends up first.
                        if (adsDomainConfig != null && Boolean.parseBoolean(adsDomainConfig.get("IS_DEFAULT_DOMAIN").toString())) {
                            domainarray.add(0, dm);
                        } else {
                            domainarray.add(dm);
                        }
                    }
                }
                // The response shape is [{}, [domain arrays...]], with an empty object at index 0
                // followed by the domain list.
                JSONArray retval = new JSONArray();
                JSONObject temp = new JSONObject();
                retval.put(temp);
                retval.put(new JSONArray(domainarray));
                resp.getWriter().print(retval.toString());
            }
        } catch (Exception ex) {
            Logger.getLogger("BackupSettings").log(Level.SEVERE, ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the domain configuration row by id. Any failure, such as no matching row, a null
     * flag that fails unboxing or a query error, is caught and yields false.
     */
    public static boolean isBackupConfigured(Long domainId) {
        boolean isConfigured = false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
            Row row = dataObj.getFirstRow("RMPDomainConfiguration");
            isConfigured = (Boolean) row.get("IS_BACKUP_CONFIGURED");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConfigured;
    }

    /**
     * This is the same lookup keyed by domain name, with the same false fallback on any failure.
     */
    public static boolean isBackupConfigured(String domainName) {
        boolean isConfigured = false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            query.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
            Row row = dataObj.getFirstRow("RMPDomainConfiguration");
            isConfigured = (Boolean) row.get("IS_BACKUP_CONFIGURED");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConfigured;
    }

    /**
     * Reads through getPersistence rather than the cached persistence used by the methods above,
     * and takes the first matching row. With no row or on error it returns a default-constructed
     * object, never null.
     */
    public static BackupSettingsObject getBackupSettings(long domainId) {
        BackupSettingsObject backupSettings = new BackupSettingsObject();
        DataObject dataObject;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("RMPBackupSettings");
                backupSettings.set(new RowHelper(row));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return backupSettings;
    }

    /**
     * Collects the DOMAIN_ID of every settings row that points at the given repository; it returns
     * an empty array when none match or the query fails.
     */
    public static JSONArray getConfiguredDomains(long repositoryId) {
        JSONArray domainIds = new JSONArray();
        DataObject dataObject;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Iterator iter = dataObject.getRows("RMPBackupSettings");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    domainIds.put((Long) row.get("DOMAIN_ID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainIds;
    }

    /**
     * Moves every settings row from the old repository id to the new one in a single update.
     * Failures are only logged, so callers cannot tell whether it succeeded.
     */
    public static void updateRepositoryId(Long oldRepositoryId, Long changeRepositoryId) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPBackupSettings");

            updateQuery.setUpdateColumn("REPOSITORY_ID", changeRepositoryId);

            Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "REPOSITORY_ID"), oldRepositoryId, QueryConstants.EQUAL);

            updateQuery.setCriteria(criteria);

            CommonUtil.getPersistence().update(updateQuery);
            LogWriter.general.info("Successfully updated RMPBackupSettings table : respoitoryId for oldRepositoryId - " + oldRepositoryId + " with repositoryId - " + changeRepositoryId);
        } catch (Exception ex) {
            LogWriter.general.severe("Exception in updating RMPBackupSettings table :respoitoryId for oldRepositoryId - " + oldRepositoryId + " with repositoryId - " + changeRepositoryId + ": " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Works like updateRepositoryId but matches rows against a null REPOSITORY_ID instead of an
     * old id; errors are likewise only logged.
     */
    public static void updateAllRepositoryIds(Long changeRepositoryId) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPBackupSettings");

            updateQuery.setUpdateColumn("REPOSITORY_ID", changeRepositoryId);

            Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "REPOSITORY_ID"), null, QueryConstants.EQUAL);

            updateQuery.setCriteria(criteria);

            CommonUtil.getPersistence().update(updateQuery);
            LogWriter.general.info("Successfully updated RMPBackupSettings table : with repositoryId - " + changeRepositoryId);
        } catch (Exception ex) {
            LogWriter.general.severe("Exception in updating RMPBackupSettings table :with repositoryId - " + changeRepositoryId + ": " + LogWriter.getStackTrace(ex));
        }
    }
}
