/*
 * Struts dispatch actions behind the database backup settings. Each writes a JSON reply straight
 * to the response and returns null, so no forward is followed. configureDBBackup validates the
 * chosen repository and writes the ES file. It then creates or edits the backup schedule, points
 * the archive repository configuration at the repository when a remote node is set up, and records
 * an audit entry. Finally it replies with the current backup details. The other actions report
 * backup details, the backup list, whether a backup is running, product details and database
 * details; backupNow starts a backup under the archive lock the scheduled task uses.
 */
package com.calvodex.rmp.util.backupdb;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.esarchive.BackupArchive;
import com.calvodex.rmp.esarchive.BackupArchiveUtil;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.ls.LSStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.File;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class DBBackupClient extends DispatchAction {

    public ActionForward configureDBBackup(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                           HttpServletResponse resp) {
        LogWriter.general.info("API called: DBBackupClient.configureDBBackup()");
        try {
            resp.setContentType("application/json;charset=utf-8");
            // All settings arrive as one JSON string in the req parameter. A malformed value
            // throws before the inner handler, so the outer catch only prints the trace and the
            // client gets an empty body.
            JSONObject input = new JSONObject(request.getParameter("req"));

            String auditStatus = null ;
            // This read also sits outside the inner handler, so a missing
            // selectedRepositoryIdentifier produces no reply at all.
            Long repositoryId = input.getLong("selectedRepositoryIdentifier");

            try {
                // When enabling, the repository must be selected, reachable and accepted by
                // writeESfile before the schedule is saved. When disabling, these checks are
                // skipped and writeESfile is called with true instead of false.
                if(input.getBoolean("isEnabled")) {
                    //Check whether the user given repository is valid or not.
                    if (repositoryId == -1) {
                        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
                        resp.getWriter().print(new JSONObject().put("ERROR_MSG", resourceBundle.getString("rmp.admin.dbdump.please_select_repository")));
                        return null;
                    }

                    int repositoryType = RepositoryUtil.getRepositoryType(repositoryId);
                    // Each early return writes an ERROR_MSG reply and skips saving the schedule
                    // and the audit entry.
                    if (!isRepositoryConnected(repositoryId, repositoryType)) {
                        resp.getWriter().print(new JSONObject().put("ERROR_MSG", "Unable to connect to the selected repository"));
                        return null;
                    }

                    JSONObject jsonObject = ESBackupUtil.writeESfile(input.getLong("selectedRepositoryIdentifier"), false, "");
                    if (jsonObject.has("ERROR_MSG")) {
                        resp.getWriter().print(jsonObject);
                        return null;
                    }
                }else{
                    JSONObject jsonObject = ESBackupUtil.writeESfile(input.getLong("selectedRepositoryIdentifier"), true, "");
                    if (jsonObject.has("ERROR_MSG")) {
                        resp.getWriter().print(jsonObject);
                        return null;
                    }
                }

                // Whether the DB_BACKUP_SCHEDULE_ID row exists decides between create and edit.
                // The first save creates the schedule and later saves modify it; DBBackUpTask
                // reads this same row to find the schedule.
                Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "DB_BACKUP_SCHEDULE_ID", QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistenceLite().get("SystemParams", criteria);
                if(dataObject.isEmpty()) {
                    DBBackupManager.createDBBackupSchedule(input);
                    auditStatus = "Configured";
                }else{
                    DBBackupManager.editDBBackupOperation(input);
                    auditStatus = "Modified";
                }

                // Runs only when a remote node is configured and backup is enabled. For example, a
                // repository path of D:\Repo gives D:\Repo\es_backup_archive on Windows. mkdir
                // creates only that last folder, so the repository path itself must already exist.
                if(Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED")) && input.getBoolean("isEnabled")){
                    Hashtable repoDetails = RevertUtil.getRepositoryDetails(input.getLong("selectedRepositoryIdentifier"));
                    String snapshotRepoPath = repoDetails.get("REPOSITORY_PATH").toString() + File.separator + "es_backup_archive";
                    File repoFolder = new File(snapshotRepoPath);
                    if (!repoFolder.exists()) {
                        repoFolder.mkdir();
                    }
                    BackupArchiveUtil.updateArchiveRepoInESConf(snapshotRepoPath, false);
                }
                // If LOGIN_NAME is absent from the session, the exception lands in the catch
                // below. The client then gets the generic error even though the schedule was
                // already saved.
                String technicianName = request.getSession().getAttribute("LOGIN_NAME").toString();
                JSONObject auditParams = null;

                // Audit parameters are built only when enabling. Disabling overrides Configured or
                // Modified with Disabled and leaves auditParams null.
                if(input.getBoolean("isEnabled")) {
                    auditParams = new JSONObject();
                    String frequency = input.getString("frequency");
                    auditParams.put("Repository", input.getString("selectedRepositoryName"));
                    auditParams.put("Frequency", frequency);
                    String scheduleString = null;
                    // Example: Weekly with day 2, hours "10" and mins "30" gives "On <weekday from
                    // getWeekDay(2)> At 10 hrs 30 mins". A frequency matching none of the three
                    // branches leaves the schedule string null.
                    if (frequency.equalsIgnoreCase("Daily")) {
                        scheduleString = "At " + input.getString("hours") + " hrs " + input.getString("mins") + " mins";
                    } else if (frequency.equalsIgnoreCase("Weekly")) {
                        scheduleString = "On " + GeneralUtil.getWeekDay(input.getInt("day")) + " At " + input.getString("hours") + " hrs " + input.getString("mins") + " mins";
                    } else if (frequency.equalsIgnoreCase("Monthly")) {
                        scheduleString = "On " + input.getInt("date") + " At " + input.getString("hours") + " hrs " + input.getString("mins") + " mins";
                    }
                    auditParams.put("Schedule", scheduleString);
                }else{
                    auditStatus = "Disabled";
                }
                RMPAuditHandler.prepareSettingsAuditObject(technicianName, 48, "RecoveryManager Plus", auditStatus, auditParams);

            }catch (Exception e){
                e.printStackTrace();
                resp.getWriter().print(new JSONObject().put("ERROR_MSG", "Unable to configure database backup"));
                return null;
            }
            // The success reply is the full backup details rather than a status flag.
            resp.getWriter().print(DBBackupManager.getDBBackupDetails().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Loads the stored path and credentials for the repository and validates them; the last
     * argument is true only for local repositories. The repository counts as connected only when
     * retVal equals "Success" exactly, case included. Exceptions propagate to configureDBBackup's
     * inner handler.
     */
    private boolean isRepositoryConnected(Long repositoryId, int repositoryType) {
        JSONObject selectedRepositoryDetails = LSStorageUtil
                .getStorageDetails(repositoryId, true);
        String username = selectedRepositoryDetails.getString("REPOSITORY_USERNAME");
        String password = selectedRepositoryDetails.getString("REPOSITORY_PASSWORD");
        //Validating the given repository path
        JSONObject response = VMRepositoryServer.validateBackupRepository(
                selectedRepositoryDetails.getString("REPOSITORY_PATH"), username, password,
                repositoryType == RepositoryConstants.RepositoryTypes.LOCAL.ordinal());


        return response.getString("retVal").equals("Success");
    }

    public ActionForward getDBBackupDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp){
        LogWriter.general.info("API called: DBBackupClient.getDBBackupDetails()");
        try {
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().print(DBBackupManager.getDBBackupDetails().toString());

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replies with the result of DBBackupManager.getDatabaseBackups as text. Errors are only
     * printed, leaving the response body empty.
     */
    public ActionForward getDatabaseBackups(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp){
        LogWriter.general.info("API called: DBBackupClient.getDBBackupDetails()");
        try {
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().print(DBBackupManager.getDatabaseBackups().toString());

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * The check and the start happen under ARCHIVE_LOCK, as in DBBackUpTask, so a scheduled run
     * and this request cannot overlap. A busy reply carries ERROR_OCCURRED true; otherwise an
     * empty object is written after doBackup returns.
     */
    public ActionForward backupNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp){
        LogWriter.general.info("API called: DBBackupClient.getDBBackupDetails()");
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject retObj = new JSONObject();
            synchronized (BackupArchive.ARCHIVE_LOCK) {
                if(DBBackupManager.isBackupRunning()){
                    retObj.put("ERROR_OCCURRED",true);
                }else {
                    DBBackupManager.doBackup();
                }
                resp.getWriter().print(retObj.toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replies with {"RESULT": true or false} from DBBackupManager.isBackupRunning; the check is
     * made without taking ARCHIVE_LOCK.
     */
    public ActionForward isBackupRunning(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp){
        LogWriter.general.info("API called: DBBackupClient.getDBBackupDetails()");
        try {
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().print(new JSONObject().put("RESULT", DBBackupManager.isBackupRunning()).toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public ActionForward getProductDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp){
        LogWriter.general.info("API called: DBBackupClient.getProductDetails()");
        try {
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().print(CommonUtil.getADSProductDetails("CalvoDex RecoveryManager Plus"));
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes DBUtil.getDatabaseInfo as the reply body; errors are only printed.
     */
    public ActionForward getDatabaseDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp){
        LogWriter.general.info("API called: DBBackupClient.getDatabaseDetails()");
        try {
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().print(DBUtil.getDatabaseInfo());
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
