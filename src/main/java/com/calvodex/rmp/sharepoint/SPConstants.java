/*
 * Holds the SharePoint module's shared constants and enums, plus a few helpers. Enums with fromInt
 * and getId translate between stored integer codes and Java values, and restoreOptionsHasFlag
 * tests RestoreOption bits packed into one int. When the class initializes, the static block reads
 * the common worker thread count from the SystemParams table through setSharePointThreadsCount and
 * then builds COMMON_WORKER_THREAD_POOL with that count. fillAuditDetails packs an audit record as
 * JSON for RMPAuditHandler, and the i18n helpers resolve resource keys.
 */
package com.calvodex.rmp.sharepoint;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPConstants {

    public static final int SPO_MAX_ITEM_VERSIONS_COUNT = 25000;

    public static final Integer SP_SITES_IN_FREE_EDITION = 2;
    public static final Integer OD_SITES_IN_FREE_EDITION = 10;

    /**
     * Arrays.asList gives a fixed-size list backed by an array, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<Integer> unsupportedListTemplatesForRestore = Arrays.asList(401, 425, 600, 1221, 420, 530, 544, 550, 880, 3100, 1305, 1309);
    public static final List<String> indexedDateTimeFields = Arrays.asList(new String[]{"FieldValuesAsText.Created", "FieldValuesAsText.Modified", "CreatedTime", "ModifiedTime"});
    public static final String indexedSizeField = "FieldValuesAsText.File_x0020_Size";

    /**
     * These are the defaults used when SystemParams has no row for the matching ThreadType. They
     * are not final, so setSharePointThreadsCount can overwrite them at runtime.
     */
    public static int COMMON_WORKER_THREAD_POOL_COUNT = 5;
    public static int WEB_BACKUP_THREAD_POOL_COUNT = 4;
    public static int LIST_BACKUP_THREAD_POOL_COUNT = 3;
    public static int WEB_DOWNLOAD_THREAD_POOL_COUNT = 1;

    public static final String BACKUP_FILE_EXT = ".dat";

    /**
     * Static initializers run in source order, so this null is assigned first and the static block
     * further down replaces it with the real pool.
     */
    public static WorkerThreadPool COMMON_WORKER_THREAD_POOL = null;

    public static final List<String> unsupportedListForDownload = Arrays.asList(new String[]{"Master Page Gallery", "Site Pages", "Form Templates", "Social", "Style Library"});

    public enum SiteType
    {
        SharePoint,
        OneDrive,
    }

    public enum SiteConfigurationSettings
    {
        AUTO_LICENSE_NEW_SP_SITES,
        AUTO_LICENSE_NEW_OD_SITES,
    }

    public enum BaseType
    {
        GenericList,
        DocumentLibrary,
        Unused,
        DiscussionBoard,
        Survey,
        Issue;

        /**
         * Maps a stored code to the constant with that ordinal; for example, 3 gives
         * DiscussionBoard. Code 2 (Unused) and any unknown code fall back to GenericList.
         */
        public static BaseType fromInt(int type)
        {
            switch (type)
            {
                case 0:
                    return GenericList;
                case 1:
                    return DocumentLibrary;
                case 3:
                    return DiscussionBoard;
                case 4:
                    return Survey;
                case 5:
                    return Issue;
                default:
                    return GenericList;
            }
        }   // End of fromInt()
    }

    public enum FileSystemObjectType
    {
        File,
        Folder,
    }

    public enum DataRetrievalType
    {
        PRE_RESTORE,
        UI,
        BACKUP,
        RESTORE,
        DOWNLOAD,
    }

    public enum BackupExplorationType
    {
        ORGANIZATION_VIEW,
        BACKUP_JOB_VIEW,
    }

    public enum SPOperationType
    {
        BACKUP,
        RESTORE,
        DOWNLOAD,
    }

    public enum SPRestoreHistoryItemType
    {
        LIST,
        LIST_ITEM,
    }

    /**
     * statusId is the stored code and does not follow declaration order; for example, RUNNING is
     * -1 and SKIPPED is 13.
     */
    public enum OperationStatus
    {
        QUEUED(6),
        SUCCESS(1),
        RUNNING(-1),
        FAILED(0),
        WARNING(2),
        INTERRUPTED(3),
        SKIPPED(13);

        int statusId;

        OperationStatus(int statusId)
        {
            this.statusId = statusId;
        }

        public int getId()
        {
            return statusId;
        }

        /**
         * Reverses getId, except that 4 also maps to FAILED, so fromInt(4).getId() returns 0.
         * Unlisted codes such as 5 return null, which callers have to handle.
         */
        public static OperationStatus fromInt(int s)
        {
            switch (s)
            {
                case 1:
                    return SUCCESS;
                case -1:
                    return RUNNING;
                case 0:
                    return FAILED;
                case 4:
                    return FAILED;
                case 2:
                    return WARNING;
                case 3:
                    return INTERRUPTED;
                case 6:
                    return QUEUED;
                case 13:
                    return SKIPPED;
                default:
                    return null;
            }
        }
    }

    public enum SPObjectType
    {
        SITE,
        WEB,
        LIST,
        NONE
    }

    public enum SPFileType
    {
        SITE_PROPERTIES,
        WEB_PROPERTIES,
        WEB_ROLE_ASSIGNMENTS,
        LIST_PROPERTIES,
        LIST_PROPERTIES_CT,
        LIST_DEFAULT_VIEW_DATA,
        LIST_ROLE_ASSIGNMENTS,
        LIST_VIEW,
        LIST_ITEMS;

        /**
         * Only codes 4 and 8 are recognized, matching the ordinals of LIST_PROPERTIES_CT and
         * LIST_ITEMS. Every other code, including valid ordinals such as 3, returns
         * SITE_PROPERTIES.
         */
        public static SPFileType fromInt(int type)
        {
            switch (type)
            {
                case 4:
                    return LIST_PROPERTIES_CT;
                case 8:
                    return LIST_ITEMS;
                default:
                    return SITE_PROPERTIES;
            }
        }
    }

    public enum ListItemSyncType
    {
        ChangeToken,
        PagingInfo
    }

    public enum ESItemType
    {
        LIST_ITEM,
        ATTACHMENT,
        WEB_PART;

        /**
         * Codes 0 to 2 match the ordinals; any other code returns null.
         */
        public static ESItemType fromInt(int type)
        {
            switch (type)
            {
                case 0:
                    return LIST_ITEM;
                case 1:
                    return ATTACHMENT;
                case 2:
                    return WEB_PART;
                default:
                    return null;
            }
        }
    }

    public enum RestoreType
    {
        SITE,
        LIST,
        LIST_ITEM_VERSION,
    }

    public enum UISearchType
    {
        KEYWORD,
        DATETIME;

        /**
         * Only 1 selects DATETIME; 0 and every other value give KEYWORD.
         */
        public static UISearchType fromInt(int type)
        {
            if (type == 0)
            {
                return KEYWORD;
            }
            else if (type == 1)
            {
                return DATETIME;
            }
            else
            {
                return KEYWORD;
            }
        }

        /**
         * The match ignores case, so "DateTime" gives DATETIME. Unknown text gives KEYWORD, and a
         * null argument throws NullPointerException.
         */
        public static UISearchType fromString(String type)
        {
            if (type.equalsIgnoreCase("keyword"))
            {
                return KEYWORD;
            }
            else if (type.equalsIgnoreCase("datetime"))
            {
                return DATETIME;
            }
            else
            {
                return KEYWORD;
            }
        }
    }

    public static final int DAYS = 1;
    public static final int MONTHS = 2;
    public static final int YEARS = 3;
    public static final int FOREVER = 4;

    /**
     * Each value is a distinct power of two from 2 to 512, so several options combine with bitwise
     * OR into one int.
     */
    @SuppressWarnings("unused")
    public enum RestoreOption
    {
        CHANGED_ITEMS(2),
        MISSING_ITEMS(4),
        ALL_VERSIONS(8),
        ONLY_CURRENT_VERSION(16),
        OVERWRITE(32),
        MERGE(64),
        PERMISSIONS(128),
        SUBSITES(256),
        VIEWS(512);

        private int value;

        RestoreOption(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * OR-ing the flag in leaves options unchanged only when that bit is already set. Example:
     * options 34 (CHANGED_ITEMS 2 | OVERWRITE 32) tested with OVERWRITE gives 34 | 32 = 34, so
     * true. Tested with MERGE it gives 34 | 64 = 98, so false.
     */
    public static boolean restoreOptionsHasFlag(int options, RestoreOption flag)
    {
        return (options | flag.getValue()) == options;
    }

    /**
     * Each value holds the PARAM_NAME that setSharePointThreadsCount looks up in SystemParams for
     * its thread count.
     */
    public enum ThreadType
    {
        COMMON_THREAD("SP_COMMON_WORKER_THREAD_POOL_COUNT"),
        WEB_THREAD("SP_WEB_BACKUP_THREAD_POOL_COUNT"),
        LIST_THREAD("SP_LIST_BACKUP_THREAD_POOL_COUNT"),
        DOWNLOAD_THREAD("SP_DOWNLOAD_THREAD_POOL_COUNT");

        private String value;

        ThreadType(String val)
        {
            this.value = val;
        }
        public String getValue()
        {
            return value;
        }
    }

    /**
     * Looks the key up in the bundle for I18NUtil's default locale.
     */
    public static String getI18NString(String s)
    {
        return ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale()).getString(s);
    }

    /**
     * Ids -1 to 3 and 6 use the same numbers as OperationStatus. OperationStatus.fromInt turns 4,
     * this enum's FAILED_BEFORE_SITE_ENUMERATION, into FAILED. There are no constants for ids 13
     * and 14 here.
     */
    public enum BackupJobStatus
    {
        NOBACKUPS(-2),
        RUNNING(-1),
        FAILED(0),
        COMPLETED(1),
        WARNING(2),
        INTERRUPTED(3),
        FAILED_BEFORE_SITE_ENUMERATION(4),
        FAILED_BEFORE_SITE_ENUMERATION_AND_INTERRUPTED(5),
        IN_QUEUE(6),
        INTERRUPTED_IN_QUEUE(7),
        CHANGE_REPOSITORY_IN_QUEUE(8),
        REPOSITORY_DELETED(9),
        CHANGE_REPOSITORY_SUCCESS(10),
        CHANGE_REPOSITORY_FAILED(11),
        CHANGE_REPOSITORY_INTERRUPTED(12),
        REPOSITORY_CHANGED(15);


        int statusId;

        BackupJobStatus(int statusId)
        {
            this.statusId = statusId;
        }

        public int getId()
        {
            return statusId;
        }
    }

    /**
     * final fixes only the array reference, so its elements can still be overwritten. The ids are
     * read through getId when this class initializes.
     */
    public static final int[] UNREVIEWABLE_BACKUP_STATUS_IDS = {
        BackupJobStatus.INTERRUPTED_IN_QUEUE.getId(),
        BackupJobStatus.CHANGE_REPOSITORY_IN_QUEUE.getId(),
        BackupJobStatus.REPOSITORY_DELETED.getId(),
        BackupJobStatus.REPOSITORY_CHANGED.getId(),
        BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION.getId(),
        BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION_AND_INTERRUPTED.getId(),
        BackupJobStatus.CHANGE_REPOSITORY_FAILED.getId(),
        BackupJobStatus.CHANGE_REPOSITORY_INTERRUPTED.getId()
    };

    /**
     * Besides COMPLETED, this set includes WARNING and all four interrupted states.
     */
    public static final int[] SUCCESSFUL_BACKUP_STATUS_IDS = {
        BackupJobStatus.COMPLETED.getId(),
        BackupJobStatus.INTERRUPTED_IN_QUEUE.getId(),
        BackupJobStatus.CHANGE_REPOSITORY_INTERRUPTED.getId(),
        BackupJobStatus.INTERRUPTED.getId(),
        BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION_AND_INTERRUPTED.getId(),
        BackupJobStatus.WARNING.getId(),
    };

    /**
     * Every id here comes from a CHANGE_REPOSITORY_* or REPOSITORY_* status.
     */
    public static final int[] NON_BACKUP_STATUS_IDS = {
        BackupJobStatus.CHANGE_REPOSITORY_IN_QUEUE.getId(),
        BackupJobStatus.CHANGE_REPOSITORY_SUCCESS.getId(),
        BackupJobStatus.CHANGE_REPOSITORY_INTERRUPTED.getId(),
        BackupJobStatus.CHANGE_REPOSITORY_FAILED.getId(),
        BackupJobStatus.REPOSITORY_DELETED.getId(),
        BackupJobStatus.REPOSITORY_CHANGED.getId()
    };

    public static final String SP_DATA_1_PREFIX = "spdata_1";
    public static final String SP_DATA_3_PREFIX = "spdata_3";
    public static final String SP_RESTORED_DATA_PREFIX = "sp_restored_data";

    /**
     * Overload that records no extra audit parameters.
     */
    public static long fillAuditDetails(long categoryId, String activityObject, int activityType, String status) {
        return fillAuditDetails(categoryId, activityObject, activityType, status, null);
    }

    /**
     * Builds the audit JSON from the current login id, the SharePoint module id and the given
     * values. When extra parameters are given, they are nested as AUDIT_PARAMS.NORMAL. Any
     * exception, including one from reading the user credential, is printed, and 0 is returned in
     * place of the handler's result.
     */
    public static long fillAuditDetails(long categoryId, String activityObject, int activityType, String status, JSONObject jsonObject) {
        try {
            JSONObject aObj = new JSONObject();

            aObj.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
            aObj.put("MODULE_ID", RMPAuditHandler.SHAREPOINT);
            aObj.put("CATEGORY_ID", categoryId);
            aObj.put("ACTIVITY_OBJECT", activityObject);
            aObj.put("ACTIVITY_TYPE_ID", activityType);
            aObj.put("STATUS", status);

            if(jsonObject != null)
                aObj.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", jsonObject));
            

            return RMPAuditHandler.fillAuditDetails(aObj, false);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Only the common count is loaded here, and it has to be loaded before the pool is built,
     * because the pool constructor receives the count's value at that moment. The web, list and
     * download counts keep their defaults until a caller invokes setSharePointThreadsCount with
     * their type.
     */
    static
    {
        setSharePointThreadsCount(ThreadType.COMMON_THREAD);
        COMMON_WORKER_THREAD_POOL = new WorkerThreadPool(COMMON_WORKER_THREAD_POOL_COUNT);
    }

    /**
     * Reads the SystemParams row whose PARAM_NAME equals the thread type's key and parses its
     * PARAM_VALUE into the matching count field. With no row, the field is left unchanged. A query
     * error or a non-numeric value is logged at info level and also leaves the field unchanged.
     */
    public static void setSharePointThreadsCount(ThreadType threadType) {
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SystemParams"));
            sq.addSelectColumn(Column.getColumn("SystemParams", "*"));
            Criteria cri = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), threadType.getValue(), QueryConstants.EQUAL);
            sq.setCriteria(cri);
            DataObject dao = CommonUtil.getPersistence().get(sq);
            if (dao.size("SystemParams") > 0) {
                Row row = dao.getFirstRow("SystemParams");
                String paramName = row.get("PARAM_NAME").toString();
                if (paramName.equals(ThreadType.COMMON_THREAD.getValue())) {
                    COMMON_WORKER_THREAD_POOL_COUNT = Integer.parseInt(row.get("PARAM_VALUE").toString());
                } else if (paramName.equals(ThreadType.WEB_THREAD.getValue())) {
                    WEB_BACKUP_THREAD_POOL_COUNT = Integer.parseInt(row.get("PARAM_VALUE").toString());
                } else if (paramName.equals(ThreadType.LIST_THREAD.getValue())) {
                    LIST_BACKUP_THREAD_POOL_COUNT = Integer.parseInt(row.get("PARAM_VALUE").toString());
                } else {
                    // Any name other than the three checked above lands here, and that includes
                    // DOWNLOAD_THREAD's key.
                    WEB_DOWNLOAD_THREAD_POOL_COUNT = Integer.parseInt(row.get("PARAM_VALUE").toString());
                }
            }

        }
        catch(Exception e) {
            LogWriter.sharepoint.info("Exception in setSharePointThreadsCount(): " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns localized names in SiteType declaration order, so index 0 is SharePoint and index 1
     * is OneDrive.
     */
    public static JSONArray getSiteTypes()
    {
        JSONArray siteTypes = new JSONArray();
        siteTypes.put(O365Constants.getI18NString("rmp.sharepoint.site_type.sharepoint"));
        siteTypes.put(O365Constants.getI18NString("rmp.sharepoint.site_type.onedrive"));

        return siteTypes;
    }
}
