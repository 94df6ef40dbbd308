/*
 * Holds the shared numeric and string constants for the code that backs up and restores Google
 * mail, contacts, calendar and Drive data, plus a few small helpers that map between them. The
 * concurrency limits start from their *_DEFAULT values but are plain static fields that other code
 * can reassign at runtime. Operation statuses are ints grouped into running, failed and warning
 * arrays, which getOperationStatusForUIStepsPopupComponent folds into the few states the UI shows,
 * while getStatusString turns any status into a label. getDefaultExportFormat relies on
 * getFileCategory to sort Drive mime types. The Elasticsearch item-type and field constants feed
 * the two Tuple helpers at the end.
 */
package com.calvodex.rmp.gsuite.util;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.util.tuple.Tuple;

import java.util.Arrays;

public class GConstants
{
    /**
     * Fixed defaults; the non-final limits below are initialised from them, so restoring a limit
     * means assigning its matching default back.
     */
    public final static int COMMON_THREAD_POOL_SIZE_DEFAULT = 5;
    public final static int MAX_CONCURRENT_USERS_DEFAULT = 5;
    public final static int MAX_CONCURRENT_DRIVE_FILES_DOWNlOAD_UPLOAD_DEFAULT = 3;
    public final static int MAX_CONCURRENT_BATCH_REQUESTS_DEFAULT = 3;
    public static final int MAX_CONCURRENT_UI_COUNT_UPDATES = 3;

    /**
     * Non-final, so code elsewhere can change these limits after class load, and every reader
     * shares the one static value.
     */
    public static int commonThreadPoolSize = COMMON_THREAD_POOL_SIZE_DEFAULT;
    public static int maxConcurrentUsers = MAX_CONCURRENT_USERS_DEFAULT;
    public static int maxConcurrentDriveFilesDownloadUpload = MAX_CONCURRENT_DRIVE_FILES_DOWNlOAD_UPLOAD_DEFAULT;
    public static int maxConcurrentBatchRequests = MAX_CONCURRENT_BATCH_REQUESTS_DEFAULT;
    public static int maxConcurrentUICountUpdates = MAX_CONCURRENT_UI_COUNT_UPDATES;

    /**
     * 10 * 60 * 1000 = 600000 ms, which means one stats log line every ten minutes.
     */
    public static final int BACKUP_AND_RESTORE_STATS_LOGGING_FREQUENCY_IN_MILLI_SECS = 10 * 60 * 1000;
    public static final int FREE_LICENSE_LIMIT = 10;

    /**
     * Batch sizes and retry counts carry their value in the name, so a different size needs a new
     * constant rather than an edited value.
     */
    public static final int BATCH_SIZE_10 = 10;
    public static final int BATCH_SIZE_100 = 100;
    public static final int BATCH_SIZE_500 = 500;
    public static final int RETRY_COUNT_3 = 3;
    public static final int RETRY_COUNT_5 = 5;
    public static final int RETRY_COUNT_10 = 10;
    public static final int RETRY_COUNT_60 = 60;
    /**
     * The units are in the names, seconds for the sleep and minutes for the timeout, so convert
     * before passing either to a millisecond-based call.
     */
    public static final int SLEEP_TIME_IN_SECONDS = 30;
    public static final int TIMEOUT_IN_MINUTES = 10;
    /**
     * 4 * 1024 * 1024 = 4194304 bytes, a 4 MiB chunk for Drive transfers.
     */
    public static final int DRIVE_CHUNK_SIZE = 4 * 1024 * 1024;

    public abstract static class AccountType
    {
        /**
         * ALL is -1, kept apart from the two concrete types 0 and 1.
         */
        public static final int ALL = -1;
        public static final int SINGLE_USER = 0;
        public static final int DOMAIN_USER = 1;
    }

    public abstract static class UserType
    {
        public static final int USER = 0;
        public static final int TEAM_DRIVE = 1;
    }

    /**
     * Every status in this array is negative (-4 to -1), and these are the only negative
     * OperationStatus values, but the UI mapping below checks membership in this array rather than
     * the sign.
     */
    public static final Integer[] RUNNING_OPERATION_STATUSES = new Integer[]{OperationStatus.STOPPING, OperationStatus.NOT_STARTED, OperationStatus.QUEUED, OperationStatus.RUNNING};

    /**
     * Not consulted by getOperationStatusForUIStepsPopupComponent, where any status outside the
     * running and warning arrays maps to FAILED anyway.
     */
    public static final Integer[] FAILED_OPERATION_STATUSES = new Integer[]{OperationStatus.FAILED, OperationStatus.INTERRUPTED};

    /**
     * WARNING, REPOSITORY_CHANGED and BACKUP_DELETED (2, 4, 5) all surface as WARNING in the UI,
     * while SKIPPED (3), which lies between them numerically, is not in this list.
     */
    public static final Integer[] WARNING_OPERATION_STATUSES = new Integer[]{OperationStatus.WARNING, OperationStatus.REPOSITORY_CHANGED, OperationStatus.BACKUP_DELETED};

    public static final String DRIVE_SHARED_FOLDER_ROOT = "-1";

    public abstract static class OperationStatus
    {
        /**
         * Values -4 to -1 are in-progress states and 0 to 6 are end states, and SUCCESS, FAILED
         * and SKIPPED share their numbers with RestoredType.
         */
        public static final int STOPPING = -4;
        public static final int NOT_STARTED = -3;
        public static final int QUEUED = -2;
        public static final int RUNNING = -1;
        public static final int FAILED = 0;
        public static final int SUCCESS = 1;
        public static final int WARNING = 2;
        public static final int SKIPPED = 3;
        public static final int REPOSITORY_CHANGED = 4;
        public static final int BACKUP_DELETED = 5;
        public static final int INTERRUPTED = 6;

        /**
         * Maps a status to its display label through the switch; a value without a case, such as
         * 7, keeps the initial empty string, and that is what gets returned.
         */
        public static String getStatusString(int status)
        {
            String statusString = "";
            switch (status)
            {
                case STOPPING:
                    statusString = "Stopping";
                    break;

                case NOT_STARTED:
                    statusString = "Not started";
                    break;

                case QUEUED:
                    statusString = "Queued";
                    break;

                case RUNNING:
                    statusString = "Running";
                    break;

                case FAILED:
                    statusString = "Failed";
                    break;

                case SUCCESS:
                    statusString = "Success";
                    break;

                case WARNING:
                    statusString = "Warning";
                    break;

                case SKIPPED:
                    statusString = "Skipped";
                    break;

                case REPOSITORY_CHANGED:
                    statusString = "Repository changed";
                    break;

                case BACKUP_DELETED:
                    statusString = "Backup Deleted";
                    break;

                case INTERRUPTED:
                    // No break is needed because this is the last case of the switch.
                    statusString = "Interrupted";
            }
            return statusString;
        }
    }

    // Operation status and UI status differ: all running statuses (stopping, not_started, queued, running) are shown as running, warning-like statuses as warning and everything else as failed.
    // The below function will give the status which could be shown in the UI.
    public static int getOperationStatusForUIStepsPopupComponent(int actualOperationStatus)
    {
        int operationStatus = OperationStatus.FAILED; // failed for all statuses which are not listed below

        // SUCCESS is checked first and passed through unchanged as 1.
        if (actualOperationStatus == GConstants.OperationStatus.SUCCESS)
        {
            operationStatus = actualOperationStatus;
        }
        else if (Arrays.asList(GConstants.RUNNING_OPERATION_STATUSES).contains(actualOperationStatus))
        {
            // Example: QUEUED (-2) or STOPPING (-4) becomes RUNNING (-1); contains works because
            // the int is boxed to an Integer and compared by value.
            operationStatus = OperationStatus.RUNNING;
        }
        else if (Arrays.asList(WARNING_OPERATION_STATUSES).contains(actualOperationStatus))
        {
            // Example: BACKUP_DELETED (5) becomes WARNING (2), while SKIPPED (3) and INTERRUPTED
            // (6) reach no branch and stay FAILED (0).
            operationStatus = OperationStatus.WARNING;
        }

        return operationStatus;
    }

    public abstract static class RetentionTypes
    {
        public static final int FOREVER = -1;
        public static final int DAY = 0;
        public static final int MONTH = 1;
        public static final int YEAR = 2;
    }

    /**
     * ServicesString holds property keys and Services holds int codes; both list MAIL, CONTACTS,
     * CALENDAR and DRIVE in the same order, numbered 0 to 3 in Services.
     */
    public abstract static class ServicesString
    {
        public static final String MAIL = "rmp.gsuite.services.mail";
        public static final String CONTACTS = "rmp.gsuite.services.contacts";
        public static final String CALENDAR = "rmp.gsuite.services.calendar";
        public static final String DRIVE = "rmp.gsuite.services.drive";
    }

    public abstract static class Services
    {
        public static final int MAIL = 0;
        public static final int CONTACTS = 1;
        public static final int CALENDAR = 2;
        public static final int DRIVE = 3;
    }

    public abstract static class ESTemplates
    {
        public static final String GSUITE_MAILBOX_CONTENT = "gsuitemailboxcontent";
        public static final String GSUITE_TREE_CONTENT = "gsuitetreecontent";
    }

    /**
     * Each of the first two prefixes equals the matching ESTemplates name plus a trailing
     * underscore, e.g. gsuitemailboxcontent and gsuitemailboxcontent_, while the two restore
     * prefixes have no template constant here.
     */
    public abstract static class ESIndexPrefix
    {
        public static final String GSUITE_MAILBOX_CONTENT = "gsuitemailboxcontent_";
        public static final String GSUITE_TREE_CONTENT = "gsuitetreecontent_";
        public static final String GSUITE_RESTORE_MAILBOX_CONTENT = "gsuiterestoremailboxcontent_";
        public static final String GSUITE_RESTORE_TREE_CONTENT = "gsuiterestoretreecontent_";
    }

    /**
     * Type strings that getParentTypeAndFieldName and getDependentTypeAndFieldName switch on, and
     * that those helpers also return as parent or dependent types.
     */
    public abstract static class ESIndexedItemTypes
    {
        public static final String MAIL_LABEL = "mail_label";
        public static final String MAIL = "mail";
        public static final String CONTACT_GROUP = "contact_group";
        public static final String CONTACT = "contact";
        public static final String CALENDAR = "calendar";
        public static final String EVENT = "event";
        public static final String ROOT_FOLDER = "root_folder";
        public static final String FILE = "file";
        public static final String REVISION = "revision";
        public static final String FILE_BINARY_DATA = "file_binary_data";
        public static final String REVISION_BINARY_DATA = "revision_binary_data";
    }

    public abstract static class DriveFileType
    {
        /**
         * GSUITE_DOC_STARTS_WITH is also a prefix of FOLDER, SHORTCUT and THIRD_PARTY_SHORTCUT,
         * which is why getFileCategory tests those three exact values before the prefix.
         */
        public static final String FOLDER = "application/vnd.google-apps.folder";
        public static final String SHORTCUT = "application/vnd.google-apps.shortcut";
        public static final String THIRD_PARTY_SHORTCUT = "application/vnd.google-apps.drive-sdk";
        public static final String GSUITE_DOC_STARTS_WITH = "application/vnd.google-apps.";
    }

    public abstract static class DriveFileCategory
    {
        public static final int METADATA_ONLY_FILES = 0;
        public static final int GSUITE_DOCUMENT = 1;
        public static final int FILES_WITH_BINARY_DATA = 2;
    }

    /**
     * Sorts a Drive mime type in three steps: exact folder and shortcut types first, then any
     * other google-apps type, then everything else. mimeType must be non-null because equals is
     * called on it.
     */
    public static int getFileCategory(String mimeType)
    {
        int bucket;

        if (mimeType.equals(DriveFileType.FOLDER) || mimeType.equals(DriveFileType.SHORTCUT) || mimeType.equals(DriveFileType.THIRD_PARTY_SHORTCUT))
        {
            bucket = DriveFileCategory.METADATA_ONLY_FILES;
        }
        else if (mimeType.startsWith(DriveFileType.GSUITE_DOC_STARTS_WITH))
        {
            // Example: application/vnd.google-apps.spreadsheet misses the three exact matches and
            // hits the prefix, so it gives GSUITE_DOCUMENT (1).
            bucket = DriveFileCategory.GSUITE_DOCUMENT;
        }
        else
        {
            // Example: application/pdf matches neither test and lands in FILES_WITH_BINARY_DATA
            // (2).
            bucket = DriveFileCategory.FILES_WITH_BINARY_DATA;
        }

        return bucket;
    }

    /**
     * Returns the mime type to export a Google-native document as. Only types in the
     * GSUITE_DOCUMENT bucket reach the switch; every other type, and any native type that has no
     * case, falls through and comes back unchanged.
     */
    public static String getDefaultExportFormat(String mimeType)
    {
        LogWriter.gsuite.severe("mimeType");
        LogWriter.gsuite.severe(mimeType);
        // The category check keeps folders and shortcuts out of the switch, so they come back as
        // their own mime type.
        if (getFileCategory(mimeType) == GConstants.DriveFileCategory.GSUITE_DOCUMENT)
        {
            switch (mimeType)
            {
                case "application/vnd.google-apps.document":
                    return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

                case "application/vnd.google-apps.spreadsheet":
                    return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

                case "application/vnd.google-apps.jam":
                    return "application/pdf";

                case "application/vnd.google-apps.script":
                    return "application/vnd.google-apps.script+json";

                case "application/vnd.google-apps.presentation":
                    return "application/vnd.openxmlformats-officedocument.presentationml.presentation";

                case "application/vnd.google-apps.form":
                    return "application/zip";

                case "application/vnd.google-apps.drawing":
                    return "image/jpeg";

                case "application/vnd.google-apps.site":
                    return "text/plain";
            }
        }

        // Example: application/pdf, application/vnd.google-apps.folder or an unlisted google-apps
        // type is returned exactly as given.
        return mimeType;
    }

    public abstract static class ESFields
    {
        public static final String FILE_PATH = "file_path";
        public static final String FILE_PATH_1 = "file_path_1";
        public static final String PATH_ID = "path_id";
        public static final String PATH_ID_1 = "path_id_1";

        public static final String CALENDAR_FILE = "calendar_file";
        public static final String CALENDAR_LIST_FILE = "calendar_list_file";

        public static final String USER_UNIQUE_ID = "user_unique_id";

        public static final String BACKUP_IDENTIFIER = "backup_identifier";

        public static final String IS_DELETED = "is_deleted";
        public static final String TYPE = "type";
        public static final String ID = "id";
        public static final String DELETION_INDICATOR_FLAG = "deletion_indicator_flag";

        public static final String SIZE = "size";
        public static final String NAME = "name";
        public static final String LABEL_LIST_VISIBILITY = "label_list_visibility";
        public static final String MESSAGE_LIST_VISIBILITY = "message_list_visibility";
        public static final String BACKGROUND_COLOR = "background_color";
        public static final String TEXT_COLOR = "text_color";
        public static final String LABEL_IDS = "label_ids";
        public static final String LABEL_NAMES = "label_names";
        public static final String HISTORY_ID = "history_id";
        public static final String SUBJECT = "subject";
        public static final String FROM = "from";
        public static final String TO = "to";
        public static final String CC = "cc";
        public static final String BCC = "bcc";
        public static final String DISPLAY_NAME = "display_name";
        public static final String ADDRESS = "address";
        public static final String INTERNAL_DATE = "internal_date";
        public static final String BODY = "body";
        public static final String ETAG = "etag";

        public static final String EMAIL_ADDRESS = "email_address";
        public static final String PHONE = "phone";
        public static final String VALUE = "value";
        public static final String BIRTHDAY = "birthday";
        public static final String DAY = "day";
        public static final String MONTH = "month";
        public static final String YEAR = "year";
        public static final String TEXT = "text";
        public static final String ORGANIZATION = "organization";
        public static final String TITLE = "title";
        public static final String DEPARTMENT = "department";
        public static final String LOCATION = "location";
        public static final String START_DATE = "start_date";
        public static final String END_DATE = "end_date";
        public static final String PHOTO = "photo";
        public static final String LAST_MODIFIED_TIME = "last_modified_time";
        public static final String CALENDAR_ID = "calendar_id";
        public static final String ORGANIZER = "organizer";
        public static final String ATTENDEES = "attendees";
        public static final String ATTACHMENTS = "attachments";

        //Drive fields
        public static final String HIDDEN = "hidden";
        public static final String EMBEDDED = "embedded";
        public static final String MIME_TYPE = "mime_type";
        public static final String FILE_CATEGORY = "file_category";
        public static final String PARENT = "parent";
        public static final String FILE_ID = "file_id";
        public static final String HEAD_REVISION = "head_revision";
        public static final String REVISIONS_COUNT = "revisions_count";
        public static final String CREATED_TIME = "created_time";
        public static final String LAST_MODIFIED_USER = "last_modified_user";
        public static final String OWNER = "owner";
        public static final String TRASHED = "trashed";


        public static final String RESTORE_STATUS = "restore_status";
        public static final String ERROR_MESSAGE = "error_message";
    }

    public abstract static class RestoredType
    {
        /**
         * Numerically equal to OperationStatus.SKIPPED, SUCCESS and FAILED (3, 1, 0), so
         * getStatusString yields Skipped, Success and Failed for these values too.
         */
        public static final int SKIPPED = 3;
        public static final int SUCCESS = 1;
        public static final int FAILED = 0;
    }

    /**
     * Returns true only when both templates report done. The && short-circuits, so if the wait for
     * the tree template returns false, the mailbox template is not waited on.
     */
    public static boolean waitForTemplatesIndexing()
    {
        return ESIndexer.waitForTemplateIndexing(GConstants.ESTemplates.GSUITE_TREE_CONTENT) && ESIndexer.waitForTemplateIndexing(GConstants.ESTemplates.GSUITE_MAILBOX_CONTENT);
    }

    /**
     * For a child item type, returns the parent item type paired with a field name. Files pair
     * with FILE itself through PARENT, and mail and contacts both use LABEL_IDS. Any other type,
     * such as CALENDAR, yields null, and a null itemType throws because a switch on a null String
     * does.
     */
    public static Tuple<String, String> getParentTypeAndFieldName(String itemType)
    {
        switch (itemType)
        {
            case ESIndexedItemTypes.MAIL:
                return new Tuple<>(ESIndexedItemTypes.MAIL_LABEL, ESFields.LABEL_IDS);

            case ESIndexedItemTypes.CONTACT:
                return new Tuple<>(ESIndexedItemTypes.CONTACT_GROUP, ESFields.LABEL_IDS);

            case ESIndexedItemTypes.EVENT:
                return new Tuple<>(ESIndexedItemTypes.CALENDAR, ESFields.CALENDAR_ID);

            case ESIndexedItemTypes.FILE:
                return new Tuple<>(ESIndexedItemTypes.FILE, ESFields.PARENT);

            default:
                return null;
        }
    }

    /**
     * Only EVENT has a pair, namely (EVENT, PARENT); every other input, including null, returns
     * null because equals is called on the constant.
     */
    public static Tuple<String, String> getDependentTypeAndFieldName(String itemType)
    {
        if (ESIndexedItemTypes.EVENT.equals(itemType))
        {
            return new Tuple<>(ESIndexedItemTypes.EVENT, ESFields.PARENT);
        }
        else
        {
            return null;
        }
    }
}
